// Stand-in for Minecraft: the liquid in a block, or none.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Block block;

    public FluidState(Block block) { this.block = block; }

    public boolean isEmpty() { return block == null; }

    /** The block this liquid stands as; air for none. */
    public BlockState createLegacyBlock() { return (block == null ? Blocks.AIR : block).defaultBlockState(); }
}
