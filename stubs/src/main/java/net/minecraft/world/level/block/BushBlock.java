// Stand-in for Minecraft: a plant that stands on the ground (flowers, ferns).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {
    /** Stands only on a solid block. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return level.getBlockState(pos.below()).blocksMotion(); }

    public BushBlock(Properties properties) { super(properties); }
}
