/*
 * Carves a meadow around a tree's trunk during world generation, one chunk at a time. carveMeadow
 * walks every column of the chunk plus a margin and tests it against the wavering edge from
 * edgeRadius. It strips forest growth and, for flat meadows, levels the ground toward the tree's
 * floor height with a smoothstep border. It then dresses the floor and adds standing stones and
 * dark oak edge trees, each placed by the chunk holding its spot. Every random choice hashes the
 * trunk position with fixed slot indices, so neighbouring chunks agree, and the tree piece's
 * ownsPlace and plannedState are checked to leave its own blocks alone.
 */
package com.oblelin.flora;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockPos.MutableBlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The clearing a {@link FloraTreePiece} sits in, carved into the chunk terrain: cleared forest
 * growth, an optionally levelled floor with a sloped border, flowers and ferns, a ring of standing
 * stones and dark oaks near the edge.
 *
 * <p>The shape is seeded from the owning tree's trunk position, so every carve of the same tree
 * produces the same clearing.
 */
public final class FloraMeadow {
    /** Block-update flags: send to clients, skip neighbour shape updates. */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** The carve extends this many blocks past the chunk on every side. */
    private static final int CLEAR_MARGIN_BLOCKS = 8;

    /** How far above the trunk foot the clearing reaches. */
    private static final int CLEAR_ABOVE_TRUNK = 64;

    /** How far below the trunk foot the clearing reaches. */
    private static final int CLEAR_BELOW_TRUNK = 24;

    /**
     * How far, in blocks, the meadow's edge wavers around the nominal radius: a two-harmonic
     * wobble keyed to the trunk's position, so each tree's clearing has its own shape.
     */
    public static final int EDGE_WAVER_BLOCKS = 5;
    /**
     * Two harmonics of 3 and 7 lobes around the circle, so the edge has a few broad bulges with
     * finer ripples on top.
     */
    private static final int EDGE_FIRST_WAVES = 3;
    private static final int EDGE_SECOND_WAVES = 7;
    /**
     * The two shares sum to 1.0, so the combined wobble stays within [-1, 1] before it is scaled
     * by EDGE_WAVER_BLOCKS.
     */
    private static final double EDGE_FIRST_SHARE = 0.6;
    private static final double EDGE_SECOND_SHARE = 0.4;

    /** Flower and fern shares on meadow grass: most squares stay bare. */
    private static final double FLOWER_SHARE = 0.07;
    /**
     * A column roll below 0.07 gives a flower and one from 0.07 up to 0.12 gives a fern, so about
     * 88% of grass columns stay bare.
     */
    private static final double FERN_SHARE = 0.05;

    /** The flowers scattered over the meadow floor. */
    private static final Block[] FLOWERS = {
        Blocks.DANDELION, Blocks.POPPY, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.AZURE_BLUET
    };

    /** How many standing stones ring the clearing. */
    private static final int STANDING_STONE_COUNT = 9;

    /**
     * Stones sit between 78% and 92% of the nominal radius, not the wavering edge; with radius 20
     * that is 15.6 to 18.4 blocks from the trunk.
     */
    private static final double STONE_NEAREST_SHARE = 0.78;
    private static final double STONE_FARTHEST_SHARE = 0.92;

    /**
     * Multiplies a [0, 1) roll or sector fraction into an angle in radians.
     */
    private static final double FULL_TURN = 2 * Math.PI;

    /** How far inside the wavering edge the edge trees stand, as a seeded range. */
    private static final double EDGE_TREE_NEAREST_INSET = 2.0;

    /**
     * With the 2.0 lower bound, each edge tree stands 2 to 7 blocks inside the wavering edge along
     * its own ray.
     */
    private static final double EDGE_TREE_FARTHEST_INSET = 7.0;

    /** Half-width, in blocks, of the room kept around each edge tree's trunk. */
    private static final int EDGE_TREE_ROOM_BLOCKS = 6;

    /** Edge-tree rolls use indices far above the standing stones', so the two never share a roll. */
    private static final int EDGE_TREE_ROLL_OFFSET = 1000;

    /** Depth of dirt laid under the levelled grass top. */
    private static final int LEVELLED_DIRT_DEPTH = 2;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private FloraMeadow() {}

    /**
     * The clearing's outer boundary as a radius, in blocks, for a ray leaving the trunk at
     * {@code angleRad}: the nominal radius wobbled by two harmonics, each with its own seeded phase.
     * Always within ±{@link #EDGE_WAVER_BLOCKS} of {@code meadowRadius}.
     */
    public static double edgeRadius(BlockPos trunkFoot, int meadowRadius, double angleRad) {
        long seed = trunkSeed(trunkFoot);
        // The low 16 bits and the next 16 bits of the trunk seed give two independent phases;
        // dividing by 65535 maps 0 to 0 and 0xFFFF to a full turn.
        double phase1 = (seed & 0xFFFFL) / 65535D * FULL_TURN;
        double phase2 = ((seed >>> 16) & 0xFFFFL) / 65535D * FULL_TURN;
        // Since the shares sum to 1 the wobble lies in [-1, 1]; with meadowRadius 20 the edge
        // ranges from 15 to 25 blocks, reaching 25 only where both sines peak together.
        double wobble = EDGE_FIRST_SHARE * Math.sin(EDGE_FIRST_WAVES * angleRad + phase1)
                + EDGE_SECOND_SHARE * Math.sin(EDGE_SECOND_WAVES * angleRad + phase2);
        return meadowRadius + EDGE_WAVER_BLOCKS * wobble;
    }

    /**
     * Carves the clearing around {@code tree.trunkFoot()} into this chunk's slice of it: strips
     * unplanned forest growth, levels the floor and its sloped border when the tree wants a flat
     * meadow, dresses the floor, rings the edge with standing stones and grows the edge trees.
     */
    public static void carveMeadow(
            WorldGenLevel level,
            ChunkGenerator generator,
            BoundingBox chunk,
            FloraTreePiece tree,
            int meadowRadius) {
        // A non-positive radius carves nothing and places no stones or edge trees.
        if (meadowRadius <= 0) {
            return;
        }
        BlockPos trunkFoot = tree.trunkFoot();
        MutableBlockPos cursor = new MutableBlockPos();
        // The vertical range is clamped inside the build limits; a trunk at y 70 in a world from
        // -64 to 319 gives yHigh 134 and yLow 46.
        int yHigh = Math.min(level.getMaxBuildHeight() - 1, trunkFoot.getY() + CLEAR_ABOVE_TRUNK);
        int yLow = Math.max(level.getMinBuildHeight() + 1, trunkFoot.getY() - CLEAR_BELOW_TRUNK);
        // With zero slope blocks no column can be in the slope band, because inSlope needs dist
        // above the boundary but not above it.
        int slopeBlocks = tree.edgeSlopeBlocks();
        // Edge-tree spots are computed once, before the column loop, because each column must know
        // whether it lies in an edge tree's room.
        List<BlockPos> edgeTrees = edgeTreePlaces(tree, meadowRadius);

        // The 8-block margin means a 16-wide chunk scans 32 columns per axis; margin columns are
        // cleared and, inside the clearing, levelled, while dressing, stones and trees stay inside
        // the chunk.
        for (int x = chunk.minX() - CLEAR_MARGIN_BLOCKS; x <= chunk.maxX() + CLEAR_MARGIN_BLOCKS; x++) {
            for (int z = chunk.minZ() - CLEAR_MARGIN_BLOCKS; z <= chunk.maxZ() + CLEAR_MARGIN_BLOCKS; z++) {
                double dx = x - trunkFoot.getX();
                double dz = z - trunkFoot.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // atan2(dz, dx) matches the cos/sin convention used for edge-tree and stone spots,
                // so every placement reads the same edge along the same ray.
                double boundary = edgeRadius(trunkFoot, meadowRadius, Math.atan2(dz, dx));
                boolean inClear = dist <= boundary;
                // The slope band: a strip just past the boundary, where the levelled ground blends
                // back into the natural terrain.
                boolean inSlope = !inClear && dist <= boundary + slopeBlocks;
                if (!inClear && !inSlope) {
                    continue;
                }
                // Columns around an edge tree keep their growth.
                if (!isNearEdgeTree(edgeTrees, x, z)) {
                    // Only growth with no planned state in the tree is removed, across the whole
                    // yLow..yHigh range.
                    clearColumn(level, tree, cursor, x, z, yLow, yHigh);
                }
                boolean ownColumn = x >= chunk.minX() && x <= chunk.maxX() && z >= chunk.minZ() && z <= chunk.maxZ();
                // Slope columns are only levelled inside this chunk; meadow columns also in the margin.
                if (tree.flatMeadow() && (ownColumn || inClear)) {
                    // The slope runs from 0 at the boundary to 1 at boundary + slopeBlocks; with 4
                    // slope blocks a column 1 block past the boundary gets 0.25, and Math.max
                    // guards the division.
                    double slope = inClear ? 0.0 : (dist - boundary) / Math.max(1, slopeBlocks);
                    levelColumn(level, tree, cursor, x, z, slope, yLow, yHigh);
                }
                // Only the clearing proper within this chunk gets dressed.
                if (ownColumn && inClear) {
                    dressGround(level, tree, cursor, x, z, yLow, yHigh);
                }
            }
        }

        // Stones and edge trees come after the column loop so findGroundTop sees the cleared and
        // levelled ground.
        placeStandingStones(level, chunk, tree, meadowRadius, cursor, yLow, yHigh);
        growEdgeTrees(level, generator, chunk, tree, edgeTrees, cursor, yLow, yHigh);
    }

    /**
     * Levels one column toward the clearing floor {@link FloraTreePiece#groundTopY()}, blended
     * toward the natural ground by {@code slope}: air above the new top, a grass top, and up to
     * {@link #LEVELLED_DIRT_DEPTH} blocks of dirt below it.
     */
    private static void levelColumn(
            WorldGenLevel level,
            FloraTreePiece tree,
            MutableBlockPos cursor,
            int x,
            int z,
            double slope,
            int yLow,
            int yHigh) {
        int groundY = findGroundTop(level, cursor, x, z, yLow, yHigh);
        // A column with no solid dry ground in range is left untouched.
        if (groundY < yLow) {
            return;
        }
        int target = tree.groundTopY();
        double blend = slope * slope * (3.0 - 2.0 * slope); // smoothstep: a face, not a wall
        // Example: target 64, natural ground 72, slope 0.25 gives blend 0.15625 and top round(64 +
        // 8 × 0.15625) = round(65.25) = 65; in the clearing slope is 0 so top equals the target.
        int top = (int) Math.round(target + (groundY - target) * blend);
        BlockState air = Blocks.AIR.defaultBlockState();
        // Everything above the new top becomes air except forest growth, which clearColumn
        // handles, and places the tree owns.
        for (int y = yHigh; y > top; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            if (!state.isAir() && !isForestGrowth(state) && !tree.ownsPlace(cursor)) {
                level.setBlock(cursor, air, PLACE_FLAGS);
            }
        }
        BlockState grassDirt = Blocks.DIRT.defaultBlockState();
        // When raising ground 60 to top 64, min(61, 62) = 61 fills 63 down to 61 and closes the
        // gap; when lowering ground 72 to top 65, min(73, 63) = 63 lays just two dirt blocks at 64
        // and 63.
        int floorLow = Math.max(yLow, Math.min(groundY + 1, top - LEVELLED_DIRT_DEPTH));
        for (int y = top - 1; y >= floorLow; y--) {
            cursor.set(x, y, z);
            if (tree.ownsPlace(cursor)) {
                break; // a place owned by the tree stops the fill
            }
            BlockState existing = level.getBlockState(cursor);
            // Existing dirt is left as it is, and growth is not buried.
            if (!existing.is(Blocks.DIRT) && !isForestGrowth(existing)) {
                level.setBlock(cursor, grassDirt, PLACE_FLAGS);
            }
        }
        cursor.set(x, top, z);
        // The grass top is skipped on tree-owned places and forest growth.
        if (!tree.ownsPlace(cursor) && !isForestGrowth(level.getBlockState(cursor))) {
            level.setBlock(cursor, Blocks.GRASS_BLOCK.defaultBlockState(), PLACE_FLAGS);
        }
    }

    /**
     * Derives the edge-tree spots: angles evenly spaced and then jittered, radii pulled in from the
     * wavering edge by a seeded per-tree inset. A pure function of the tree.
     */
    private static List<BlockPos> edgeTreePlaces(FloraTreePiece tree, int meadowRadius) {
        List<BlockPos> places = new ArrayList<>();
        int treeCount = tree.edgeTreeCount();
        BlockPos trunkFoot = tree.trunkFoot();
        long seed = trunkSeed(trunkFoot);
        for (int treeIndex = 0; treeIndex < treeCount; treeIndex++) {
            // Tree i uses roll slots 1000 + 2i for its angle and 1001 + 2i for its inset.
            int base = EDGE_TREE_ROLL_OFFSET + treeIndex * 2;
            // Each tree gets an equal sector, jittered within it; with 4 trees, tree 1 and roll
            // 0.5 give 1.5 / 4 × 2π = 0.75π. A count of zero yields an empty list.
            double angle = (treeIndex + unitRoll(seed, base)) / treeCount * FULL_TURN;
            double inset = EDGE_TREE_NEAREST_INSET + (EDGE_TREE_FARTHEST_INSET - EDGE_TREE_NEAREST_INSET) * unitRoll(
                    seed, base + 1);
            double radius = edgeRadius(trunkFoot, meadowRadius, angle) - inset;
            int x = trunkFoot.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = trunkFoot.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // The y is only the trunk's; growEdgeTrees finds the real ground height for each spot.
            places.add(new BlockPos(x, trunkFoot.getY(), z));
        }
        return places;
    }

    /** True when a column sits inside any edge tree's reserved room. */
    private static boolean isNearEdgeTree(List<BlockPos> edgeTrees, int x, int z) {
        for (BlockPos place : edgeTrees) {
            // The room is a square, not a circle: 13 by 13 columns centred on the spot.
            if (Math.abs(place.getX() - x) <= EDGE_TREE_ROOM_BLOCKS && Math.abs(place.getZ() - z) <= EDGE_TREE_ROOM_BLOCKS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grows a dark oak on each edge-tree spot inside this chunk: clears the growth around it, lays
     * grass under the 2×2 trunk and places the vanilla {@code dark_oak} feature on it.
     */
    private static void growEdgeTrees(
            WorldGenLevel level,
            ChunkGenerator generator,
            BoundingBox chunk,
            FloraTreePiece tree,
            List<BlockPos> edgeTrees,
            MutableBlockPos cursor,
            int yLow,
            int yHigh) {
        // Looks up the vanilla dark oak configured feature in the level's registry; if it is
        // missing no edge trees grow, though stones were already placed.
        Optional<? extends Holder<ConfiguredFeature<?, ?>>> darkOak = level
                .registryAccess()
                .registryOrThrow(Registries.CONFIGURED_FEATURE)
                .getHolder(TreeFeatures.DARK_OAK);
        if (darkOak.isEmpty()) {
            return;
        }
        long seed = trunkSeed(tree.trunkFoot());
        for (int treeIndex = 0; treeIndex < edgeTrees.size(); treeIndex++) {
            BlockPos place = edgeTrees.get(treeIndex);
            // Using minY only makes this an x/z test for the spot's column.
            if (!chunk.isInside(place.getX(), chunk.minY(), place.getZ())) {
                continue; // grown by the chunk that holds the spot
            }
            // Pulls a spot on the chunk's last column back by one, so the 2x2 footprint at corner
            // and corner + 1 stays inside the chunk.
            int cornerX = Math.min(place.getX(), chunk.maxX() - 1);
            int cornerZ = Math.min(place.getZ(), chunk.maxZ() - 1);
            // The 13x13 room is cleared of growth again here, which can reach up to 6 columns past
            // the chunk edge.
            for (int x = cornerX - EDGE_TREE_ROOM_BLOCKS; x <= cornerX + EDGE_TREE_ROOM_BLOCKS; x++) {
                for (int z = cornerZ - EDGE_TREE_ROOM_BLOCKS; z <= cornerZ + EDGE_TREE_ROOM_BLOCKS; z++) {
                    clearColumn(level, tree, cursor, x, z, yLow, yHigh);
                }
            }
            int rootY = findGroundTop(level, cursor, cornerX, cornerZ, yLow, yHigh);
            if (rootY < yLow) {
                continue;
            }
            // The 2x2 root footprint and the layer above it must be free of the tree's own places.
            boolean roomy = true;
            // Each of the four footprint columns is checked at the root layer and the layer above;
            // any owned place skips this tree.
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    cursor.set(cornerX + dx, rootY, cornerZ + dz);
                    roomy &= !tree.ownsPlace(cursor);
                    cursor.set(cornerX + dx, rootY + 1, cornerZ + dz);
                    roomy &= !tree.ownsPlace(cursor);
                }
            }
            if (!roomy) {
                continue;
            }
            // Grass under the trunk, and replaceable blocks above it cleared.
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    cursor.set(cornerX + dx, rootY, cornerZ + dz);
                    level.setBlock(cursor, Blocks.GRASS_BLOCK.defaultBlockState(), PLACE_FLAGS);
                    cursor.set(cornerX + dx, rootY + 1, cornerZ + dz);
                    // Only replaceable blocks above the root are cleared; anything solid is left
                    // in place.
                    if (level.getBlockState(cursor).canBeReplaced()) {
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), PLACE_FLAGS);
                    }
                }
            }
            // Each tree's random source is derived from the trunk seed and its index, so the same
            // tree always grows the same dark oak.
            RandomSource treeRandom = RandomSource.create(seed + treeIndex * 7146057691288625177L);
            // The feature's origin is the north-west corner of the footprint, one block above the
            // grass; its result is not checked.
            darkOak.get()
                    .value()
                    .place(level, generator, treeRandom, new BlockPos(cornerX, rootY + 1, cornerZ));
        }
    }

    /**
     * Removes the natural forest growth from one column, top down. Blocks with a planned state in
     * the tree stay.
     */
    private static void clearColumn(
            WorldGenLevel level,
            FloraTreePiece tree,
            MutableBlockPos cursor,
            int x,
            int z,
            int yLow,
            int yHigh) {
        BlockState air = Blocks.AIR.defaultBlockState();
        // Scans top down over the whole range regardless of ground height.
        for (int y = yHigh; y >= yLow; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            if (isForestGrowth(state) && tree.plannedState(cursor) == null) {
                level.setBlock(cursor, air, PLACE_FLAGS);
            }
        }
    }

    /**
     * Dresses the meadow floor of one column where it is open above: forest soils turn to grass,
     * and grass gets a seeded flower or fern.
     */
    private static void dressGround(
            WorldGenLevel level, FloraTreePiece tree, MutableBlockPos cursor, int x, int z, int yLow, int yHigh) {
        int groundY = findGroundTop(level, cursor, x, z, yLow, yHigh);
        if (groundY < yLow) {
            return;
        }
        cursor.set(x, groundY, z);
        // The ground block is checked against the plan; the flower spot above it is only checked
        // for air.
        if (tree.plannedState(cursor) != null) {
            return; // a planned place is the tree's own ground
        }
        BlockState ground = level.getBlockState(cursor);
        cursor.set(x, groundY + 1, z);
        boolean open = level.getBlockState(cursor).isAir();
        if (!open) {
            return;
        }
        cursor.set(x, groundY, z);
        // The local state is updated too, so the grass check below also passes for soil just
        // converted.
        if (turnsToGrass(ground)) {
            level.setBlock(cursor, Blocks.GRASS_BLOCK.defaultBlockState(), PLACE_FLAGS);
            ground = Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (!ground.is(Blocks.GRASS_BLOCK)) {
            return;
        }
        cursor.set(x, groundY + 1, z);
        double roll = columnRoll(tree.trunkFoot(), x, z);
        if (roll < FLOWER_SHARE) {
            // The roll is rescaled from [0, 0.07) to a flower index; roll 0.03 gives 0.03 / 0.07 ×
            // 5 ≈ 2.14, so index 2, the oxeye daisy.
            Block flower = FLOWERS[(int) (roll / FLOWER_SHARE * FLOWERS.length) % FLOWERS.length];
            level.setBlock(cursor, flower.defaultBlockState(), PLACE_FLAGS);
        } else if (roll < FLOWER_SHARE + FERN_SHARE) {
            level.setBlock(cursor, Blocks.FERN.defaultBlockState(), PLACE_FLAGS);
        }
    }

    /** Rings the clearing with mossy standing stones at seeded angles and radii; some get a wall on top. */
    private static void placeStandingStones(
            WorldGenLevel level,
            BoundingBox chunk,
            FloraTreePiece tree,
            int meadowRadius,
            MutableBlockPos cursor,
            int yLow,
            int yHigh) {
        BlockPos trunkFoot = tree.trunkFoot();
        long seed = trunkSeed(trunkFoot);
        for (int stone = 0; stone < STANDING_STONE_COUNT; stone++) {
            // Same sector-and-jitter scheme as the edge trees, using slots 2 × stone for the angle
            // and 2 × stone + 1 for the radius share, slots 0 to 17.
            double angle = (stone + unitRoll(seed, stone * 2)) / STANDING_STONE_COUNT * FULL_TURN;
            double share = STONE_NEAREST_SHARE + (STONE_FARTHEST_SHARE - STONE_NEAREST_SHARE) * unitRoll(seed, stone * 2 + 1);
            int x = trunkFoot.getX() + (int) Math.round(Math.cos(angle) * meadowRadius * share);
            int z = trunkFoot.getZ() + (int) Math.round(Math.sin(angle) * meadowRadius * share);
            // A stone outside this chunk's columns is skipped here.
            if (x < chunk.minX() || x > chunk.maxX() || z < chunk.minZ() || z > chunk.maxZ()) {
                continue; // placed by the chunk that holds the column
            }
            int groundY = findGroundTop(level, cursor, x, z, yLow, yHigh);
            if (groundY < yLow) {
                continue;
            }
            cursor.set(x, groundY + 1, z);
            // A stone never goes on a place the tree has planned.
            if (tree.plannedState(cursor) != null) {
                continue;
            }
            level.setBlock(cursor, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), PLACE_FLAGS);
            // Slots 27 to 35 decide height, apart from the angle and share slots; about half the
            // stones get a wall block on top.
            boolean tall = unitRoll(seed, stone + 27) < 0.5;
            if (tall) {
                cursor.set(x, groundY + 2, z);
                level.setBlock(cursor, Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState(), PLACE_FLAGS);
            }
        }
    }

    /** The y of the column's topmost solid, dry, non-growth block, or {@code yLow - 1} if there is none. */
    private static int findGroundTop(WorldGenLevel level, MutableBlockPos cursor, int x, int z, int yLow, int yHigh) {
        for (int y = yHigh; y >= yLow; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            // Air, replaceable blocks such as grass plants, any fluid and forest growth are all
            // passed over, so ground under water or leaves is the first solid block below.
            if (!state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty() && !isForestGrowth(state)) {
                return y;
            }
        }
        return yLow - 1;
    }

    /** Logs, leaves and other tree and mushroom growth. */
    private static boolean isForestGrowth(BlockState state) {
        return state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES)
                || state.is(Blocks.VINE)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.RED_MUSHROOM_BLOCK)
                || state.is(Blocks.MUSHROOM_STEM)
                || state.is(Blocks.BAMBOO)
                || state.is(Blocks.COCOA);
    }

    /** Soils that the meadow floor turns into grass. */
    private static boolean turnsToGrass(BlockState state) {
        return state.is(Blocks.PODZOL)
                || state.is(Blocks.MYCELIUM)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.MUD);
    }

    /**
     * Hashes the packed trunk position into a 64-bit seed by multiplying and folding the high bits
     * down, so nearby trunks get unrelated seeds.
     */
    private static long trunkSeed(BlockPos trunkFoot) {
        long mixed = trunkFoot.asLong() * -7046029254386353131L; // splitmix64's golden ratio
        return mixed ^ (mixed >>> 31);
    }

    /** A seeded roll in [0, 1) for slot {@code index} of {@code seed} — same seed, same rolls, always. */
    private static double unitRoll(long seed, int index) {
        // Spreads the slot index over the seed, multiplies and xor-shifts, so neighbouring indices
        // give unrelated rolls.
        long mixed = (seed + index * -4658895280553007687L) * -7723592293110705685L;
        mixed ^= mixed >>> 29;
        // The top 53 bits over 2^53 give a double in [0, 1), every value exactly representable.
        return (mixed >>> 11) / (double) (1L << 53);
    }

    /**
     * A per-column roll unique to both the column and the tree, used for flower and fern choice.
     */
    private static double columnRoll(BlockPos trunkFoot, int x, int z) {
        // x fills the high 32 bits and z the low 32, so every column gets a distinct index before
        // it is mixed into the trunk seed.
        long columnIndex = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        return unitRoll(trunkSeed(trunkFoot) ^ columnIndex, 0);
    }
}
