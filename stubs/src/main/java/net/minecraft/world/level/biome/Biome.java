// Stand-in for Minecraft: a biome; the stand-in world is one temperate biome where it rains.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    public Precipitation getPrecipitationAt(BlockPos pos) { return Precipitation.RAIN; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
