/*
 * Decides, for one chunk, whether the workshop ruin goes there, and at what height and rotation. A
 * config flag gates it. It samples the generator's surface at five points and rejects water, steep
 * ground, land below sea level and spots too near the world's bottom. It returns a stub that
 * constructs the WorkshopPiece only when the structure is assembled.
 */
package com.oblelin.workshop;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.item.CrescentRoseKey;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Where the workshop ruin gets built.
 *
 *  The chunk's middle and four corners around it are sampled; the ruin only goes down where none of
 *  them is under water, the samples differ by at most a few blocks, the median is at or above sea
 *  level, and the build's lowest point stays above the world's bottom. */
public final class WorkshopStart {
    /** How far from the middle the corners are sampled. */
    private static final int SAMPLE_REACH = 12;
    /** The largest height difference allowed between the samples. */
    private static final int STEEPEST = 3;

    private WorkshopStart() {}

    public static Optional<Structure.GenerationStub> find(Structure.GenerationContext context) {
        // With the flag off every chunk returns empty, so the ruin never generates.
        if (!CrescentRoseConfig.flag(CrescentRoseKey.WORKSHOP_GENERATE)) return Optional.empty();
        ChunkPos chunk = context.chunkPos();
        int middleX = chunk.getMiddleBlockX();
        int middleZ = chunk.getMiddleBlockZ();

        // The middle and the four corners.
        int[][] offsets = {
                {0, 0}, {-SAMPLE_REACH, -SAMPLE_REACH}, {SAMPLE_REACH, -SAMPLE_REACH},
                {-SAMPLE_REACH, SAMPLE_REACH}, {SAMPLE_REACH, SAMPLE_REACH}
        };
        int[] heights = new int[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            int x = middleX + offsets[i][0];
            int z = middleZ + offsets[i][1];
            int ground = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            int bed = context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                    context.heightAccessor(), context.randomState());
            // The two heightmaps differ only where fluid fills the space above the floor, so a
            // single wet sample rejects the chunk.
            if (bed != ground) return Optional.empty(); // Water stands over the ground here.
            heights[i] = ground;
        }

        Arrays.sort(heights);
        // The median of five after sorting. Example: 64, 65, 66, 66, 67 has a spread of 3, which
        // is still allowed, and puts the middle at 66.
        int middleGround = heights[heights.length / 2];
        if (heights[heights.length - 1] - heights[0] > STEEPEST || middleGround < context.chunkGenerator().getSeaLevel()) {
            return Optional.empty();
        }
        // The build's lowest block must stay above the world's bottom.
        if (middleGround + WorkshopPlan.get().lowestY - 1 <= context.heightAccessor().getMinBuildHeight()) {
            return Optional.empty();
        }

        BlockPos middle = new BlockPos(middleX, middleGround, middleZ);
        // Drawn from the context's random, so the same seed and chunk give the same rotation.
        Rotation rotation = Rotation.getRandom(context.random());
        return Optional.of(new Structure.GenerationStub(middle, builder -> builder.addPiece(new WorkshopPiece(middle, rotation))));
    }
}
