/*
 * Decides, for the chunk being tried, whether the city or the altar alone is placed, and where. It
 * checks the config flags, samples surface heights at nine points around the chunk middle, and
 * rejects the chunk when their spread is too wide or their median too low. Otherwise it returns a
 * stub that adds one CityPiece at the chunk middle, one block above the median ground.
 */
package com.oblelin.city;

import com.oblelin.BossConfig;
import com.oblelin.boss.BossKey;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds where the city stands: the middle of a chunk whose ground, sampled at the centre and at eight points around
 * it, is flat enough and not below sea level.
 */
public final class CityStart {
    /** How far from the centre the ground is sampled, short of half the city. */
    private static final int REACH = 38;

    /**
     * Largest allowed gap between the highest and lowest sample, for the city and for the altar
     * alone.
     */
    private static final int STEEPEST = 18;
    private static final int STEEPEST_ALONE = 4;

    private CityStart() {}

    public static Optional<Structure.GenerationStub> find(Structure.GenerationContext context) {
        if (!BossConfig.flag(BossKey.GENERATE_CITY)) {
            return Optional.empty();
        }
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        // ALTAR_ONLY is read here and stored in the piece, so the choice stays with the piece
        // after saving.
        boolean alone = BossConfig.flag(BossKey.ALTAR_ONLY);
        int reach = alone ? CityPiece.ALONE : REACH;

        int[][] spots = {{0, 0}, {-reach, -reach}, {reach, -reach}, {-reach, reach}, {reach, reach},
                {0, -reach}, {0, reach}, {-reach, 0}, {reach, 0}};
        int[] ground = new int[spots.length];
        for (int i = 0; i < spots.length; i++) {
            ground[i] = context.chunkGenerator().getFirstOccupiedHeight(x + spots[i][0], z + spots[i][1],
                    Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        }
        Arrays.sort(ground);
        // Of the nine sorted heights, index 4 is the median, so a single deep hole or spike cannot
        // move the origin.
        int middle = ground[ground.length / 2];
        // Samples from 64 to 80 give a spread of 16, which passes for the city but not alone; with
        // sea level 63 a median of 61 fails and 62 passes.
        if (ground[ground.length - 1] - ground[0] > (alone ? STEEPEST_ALONE : STEEPEST)
                || middle < context.chunkGenerator().getSeaLevel() - 1) {
            return Optional.empty();
        }

        BlockPos origin = new BlockPos(x, middle + 1, z);
        // Drawn once here and carried by the piece, so every chunk rebuilds the plan from the same
        // seed.
        long seed = context.random().nextLong();
        return Optional.of(new Structure.GenerationStub(origin, builder -> builder.addPiece(new CityPiece(origin, seed, alone))));
    }
}
