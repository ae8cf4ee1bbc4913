// Stand-in for Minecraft's client: the chunk layer of a block state (translucent when the block does not occlude).
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    public static RenderType getChunkRenderType(BlockState state) {
        return state.canOcclude() || state.isAir() ? RenderType.solid() : RenderType.translucent();
    }
}
