// Stand-in for Minecraft's client: draws one block state as a unit cube in its chunk layer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private static final ModelPart CUBE = new ModelPart(List.of(new float[] {0, 0, 0, 16, 16, 16}), Map.of());

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (state.isAir()) return;
        CUBE.render(pose, buffers.getBuffer(ItemBlockRenderTypes.getChunkRenderType(state)), light, overlay);
    }
}
