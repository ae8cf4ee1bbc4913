/*
 * Decides whether a chunk gets a shrine, and where. It samples the centre of the chunk and four
 * points REACH blocks out along each axis. All five must be dry, within STEEPEST of each other and
 * at or above sea level. If they pass, it returns a stub whose piece is centred on the chunk's
 * middle at surface height, with a seed drawn from the context's random source. Any failed check
 * returns empty, and no shrine is placed.
 */
package com.oblelin.shrine;

import com.oblelin.ExcaliburConfig;
import com.oblelin.item.ExcaliburKey;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds a spot for the sword shrine: dry, level ground at or above sea level, sampled at the
 * chunk's middle and at four points around it.
 */
public final class SwordShrineStart {

    /** Largest height difference allowed between the sampled spots. */
    private static final int STEEPEST = 2;

    private SwordShrineStart() {}

    public static Optional<Structure.GenerationStub> find(Structure.GenerationContext context) {
        if (!ExcaliburConfig.flag(ExcaliburKey.SHRINE_GENERATE)) return Optional.empty();

        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        int reach = SwordShrinePiece.REACH;

        // The side samples sit at the edge of the shrine's reach, so the whole floor rests near
        // the sampled ground.
        int[][] spots = {{0, 0}, {-reach, 0}, {reach, 0}, {0, -reach}, {0, reach}};

        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int[] spot : spots) {
            int surface = context.chunkGenerator().getFirstOccupiedHeight(
                    x + spot[0], z + spot[1], Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            int seabed = context.chunkGenerator().getFirstOccupiedHeight(
                    x + spot[0], z + spot[1], Heightmap.Types.OCEAN_FLOOR_WG,
                    context.heightAccessor(), context.randomState());

            // The two heightmaps differ where water or another non-blocking block lies above the
            // ground, so such a spot counts as not dry.
            if (seabed != surface) return Optional.empty();
            lowest = Math.min(lowest, surface);
            highest = Math.max(highest, surface);
        }

        // For example, heights 64, 65 and 66 pass with a spread of 2, while 64 to 67 fails.
        if (highest - lowest > STEEPEST) return Optional.empty();

        // Stay at or above sea level.
        if (lowest < context.chunkGenerator().getSeaLevel()) return Optional.empty();

        // The same query as the centre sample, so y equals that spot's surface height.
        int y = context.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        BlockPos pos = new BlockPos(x, y, z);
        // This seed is stored in the piece and drives every roll.
        long seed = context.random().nextLong();

        return Optional.of(new Structure.GenerationStub(pos, builder ->
                builder.addPiece(new SwordShrinePiece(pos, seed))));
    }
}
