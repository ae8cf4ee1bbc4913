/*
 * Decides whether the flora tree may start in a chunk by sampling nine ground heights in a square
 * around the chunk's middle block. The spot is rejected if the config turns the tree off, if any
 * sample is under water, if the ground rises more than the configured limit, or if the median
 * ground lies below sea level. On success it returns a generation stub at the median height, and
 * that stub's builder adds a single FloraTreePiece with a random rotation. FloraTreeStructure
 * calls find from its findGenerationPoint.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Decides whether the tree generates where a structure generation starts. */
public final class FloraTreeStart {
  // The ground is read this many blocks out from the chunk's middle block — far
  // enough to catch a slope or hillside that the middle block alone would miss.
  private static final int GROUND_SAMPLE_REACH = 30;

  private FloraTreeStart() {}

  /** Reads the ground around this chunk's middle block and, if it passes the flat,
      dry, above-the-waves rules, starts the tree; otherwise nothing generates. */
  public static Optional<Structure.GenerationStub> find(Structure.GenerationContext context) {
    // The config can switch the tree off, so none of the tree generates.
    if (!BerserkerConfig.flag(BerserkerKey.TREE_GENERATE)) {
      return Optional.empty();
    }
    ChunkPos chunk = context.chunkPos();
    int middleX = chunk.getMiddleBlockX();
    int middleZ = chunk.getMiddleBlockZ();
    int reach = GROUND_SAMPLE_REACH;
    // Nine points make up the sample: the middle, the four corners and the four edge midpoints of
    // a square 2 × 30 = 60 blocks across. Because a chunk is 16 blocks wide, most samples fall in
    // neighbouring chunks.
    int[][] sampleOffsets = {
            {0, 0}, {-reach, -reach}, {reach, -reach}, {-reach, reach}, {reach, reach},
            {0, -reach}, {0, reach}, {-reach, 0}, {reach, 0}
    };
    int[] groundHeights = new int[sampleOffsets.length];
    for (int sampleIndex = 0; sampleIndex < sampleOffsets.length; sampleIndex++) {
      int sampleX = middleX + sampleOffsets[sampleIndex][0];
      int sampleZ = middleZ + sampleOffsets[sampleIndex][1];
      int ground = context.chunkGenerator().getFirstOccupiedHeight(sampleX, sampleZ,
              Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
              context.randomState());
      // Two heightmaps agree on the same top cell exactly when the spot is dry land;
      // the seabed map stops short of water, so a difference means there is water here.
      int bed = context.chunkGenerator().getFirstOccupiedHeight(sampleX, sampleZ,
              Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(),
              context.randomState());
      boolean underWater = bed != ground;
      // One wet sample rejects the whole spot at once, and the remaining samples are never read.
      if (underWater) {
        return Optional.empty();
      }
      groundHeights[sampleIndex] = ground;
    }
    // Sorting lets the median and the range be read straight off the array. With nine samples the
    // median is index 4, and the rise is the last value minus the first. For heights 64 to 70 the
    // rise is 6, so a steepness setting of 5 rejects the spot.
    Arrays.sort(groundHeights);
    int middleGround = groundHeights[groundHeights.length / 2];
    int groundRise = groundHeights[groundHeights.length - 1] - groundHeights[0];
    // The config number is truncated toward zero, so a setting of 4.9 allows a rise of at most 4.
    int steepestGround = (int) BerserkerConfig.number(BerserkerKey.TREE_STEEPEST);
    if (groundRise > steepestGround) {
      return Optional.empty();
    }
    // The median is tested here, not the middle sample alone.
    if (middleGround < context.chunkGenerator().getSeaLevel()) {
      return Optional.empty();
    }
    // The trunk starts one block above the median ground height.
    BlockPos trunkFoot = new BlockPos(middleX, middleGround + 1, middleZ);
    // The rotation is drawn once from the context's random source and handed to the piece along
    // with the trunk foot.
    Rotation rotation = Rotation.getRandom(context.random());
    return Optional.of(new Structure.GenerationStub(trunkFoot,
            builder -> builder.addPiece(new FloraTreePiece(trunkFoot, rotation))));
  }
}
