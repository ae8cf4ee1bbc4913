// Stand-in for Minecraft: the part of a level a path search may read.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements BlockGetter {
    private final Level level;
    private final BlockPos min, max;

    public PathNavigationRegion(Level level, BlockPos min, BlockPos max) {
        this.level = level;
        this.min = min;
        this.max = max;
    }

    /**
     * Bounds are exact columns here; Minecraft's region reads the whole chunks spanning them.
     */
    private boolean inside(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return inside(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return inside(pos) ? level.getBlockEntity(pos) : null; }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public int getHeight() { return level.getHeight(); }
}
