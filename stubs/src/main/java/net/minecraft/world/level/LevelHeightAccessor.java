// Stand-in for Minecraft: the vertical extent of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * Fixed bounds here; Minecraft takes them from the dimension type.
     */
    default int getMinBuildHeight() { return -64; }

    default int getHeight() { return 384; }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }
}
