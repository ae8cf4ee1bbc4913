// Stand-in for Minecraft: the terrain source structures measure; it reads the ground of its level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final LevelReader level;

    public ChunkGenerator(LevelReader level) { this.level = level; }

    /** The y of the top block of the column that the heightmap counts. */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return level.getHeight(type, x, z) - 1;
    }

    public int getSeaLevel() { return 63; }
}
