// Stand-in for Minecraft's client: a baked model's quads and display transforms.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        // Pose is left untouched here; NeoForge's default applies the context's display transform
        // first.
        return this;
    }
}
