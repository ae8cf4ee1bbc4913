/*
 * Stamps a city plan, or a plan holding only the altar, into the world as a single structure
 * piece. The constructor fixes the altar origin, the plan seed and whether only the altar is
 * built, and sizes the bounding box from them. The tag constructor and addAdditionalSaveData carry
 * those same three values under matching keys. postProcess runs for each chunk the box touches: it
 * rebuilds the plan from the seed, copies the cells falling in that chunk and fills stone footings
 * under the lowest layer. It then marks the altar and fills any chest that lies in that chunk.
 */
package com.oblelin.city;

import com.oblelin.BossHooks;
import com.oblelin.block.AltarBlockEntity;
import com.oblelin.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * One piece carries the whole city. Every chunk it touches stamps whatever part of the plan lies in that chunk.
 *
 * The bounding box is sized to the plan, not to the ground around it.
 */
public class CityPiece extends StructurePiece {
    /** How far below the bottom of the plan a column is filled down through. */
    private static final int FOOTING = 40;

    /** Half the width of the footprint when only the altar is built. */
    public static final int ALONE = 6;

    private final BlockPos origin;
    private final long seed;
    private final boolean alone;

    public CityPiece(BlockPos origin, long seed, boolean alone) {
        super(ModStructures.CITY_PIECE.get(), 0, reach(origin, alone));
        this.origin = origin;
        this.seed = seed;
        this.alone = alone;
    }

    /**
     * The keys read here must match the ones written in addAdditionalSaveData, or a saved piece
     * comes back with the wrong origin, seed or mode.
     */
    public CityPiece(CompoundTag tag) {
        super(ModStructures.CITY_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("AltarX"), tag.getInt("AltarY"), tag.getInt("AltarZ"));
        this.seed = tag.getLong("Seed");
        this.alone = tag.getBoolean("Alone");
    }

    public long seed() {
        return seed;
    }

    public boolean alone() {
        return alone;
    }

    /**
     * Alone, an origin at (100, 64, 200) gives a box from (94, 63, 194) to (106, 67, 206); for the
     * city the box spans HALF each way and runs from BELOW layers under the origin's own height up
     * to its TOP - 1 layer.
     */
    private static BoundingBox reach(BlockPos origin, boolean alone) {
        if (alone) {
            return new BoundingBox(origin.getX() - ALONE, origin.getY() - 1, origin.getZ() - ALONE,
                    origin.getX() + ALONE, origin.getY() + 3, origin.getZ() + ALONE);
        }
        return new BoundingBox(
                origin.getX() - CityPlan.HALF, origin.getY() - CityPlan.BELOW, origin.getZ() - CityPlan.HALF,
                origin.getX() + CityPlan.HALF, origin.getY() + CityPlan.TOP - 1, origin.getZ() + CityPlan.HALF);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("AltarX", origin.getX());
        tag.putInt("AltarY", origin.getY());
        tag.putInt("AltarZ", origin.getZ());
        tag.putLong("Seed", seed);
        tag.putBoolean("Alone", alone);
    }

    @Override
    public void postProcess(
            WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox chunk, ChunkPos chunkPosition, BlockPos pivot) {
        // The plan is rebuilt from the stored seed on every call rather than kept, which is why
        // only origin, seed and alone are saved.
        CityPlan plan = alone ? Shibuya.alone(seed) : Shibuya.plan(seed);
        int half = alone ? ALONE : CityPlan.HALF;
        // bottom is the lowest plan layer that is stamped: one below the altar when alone, BELOW
        // layers down for the city.
        int bottom = alone ? -1 : -CityPlan.BELOW;
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockPos.MutableBlockPos there = new BlockPos.MutableBlockPos();
        int low = level.getMinBuildHeight();
        int high = level.getMaxBuildHeight();

        // The x and z ranges are the overlap of this chunk's box with the footprint, so each call
        // writes only inside its own chunk; with the altar at x 100 and half 6, a chunk spanning x
        // 96 to 111 walks x 96 to 106.
        for (int x = Math.max(chunk.minX(), origin.getX() - half);
             x <= Math.min(chunk.maxX(), origin.getX() + half); x++) {
            for (int z = Math.max(chunk.minZ(), origin.getZ() - half);
                 z <= Math.min(chunk.maxZ(), origin.getZ() + half); z++) {
                int lx = x - origin.getX();
                int lz = z - origin.getZ();

                for (int ly = bottom; ly < CityPlan.TOP; ly++) {
                    BlockState state = plan.get(lx, ly, lz);
                    // Null cells are ones the plan leaves alone, so the world keeps its block
                    // there; air cells still clear it.
                    if (state == null) {
                        continue;
                    }
                    int y = origin.getY() + ly;
                    // Layers at or below the minimum build height, or at or above the maximum, are
                    // skipped rather than set.
                    if (y <= low || y >= high) {
                        continue;
                    }
                    level.setBlock(there.set(x, y, z), state, 18);
                }

                // Everything under the dig has to rest on something, so the column is filled down into the ground
                // rather than stopping where the plan did.
                if (plan.get(lx, bottom, lz) == null) {
                    continue;
                }
                // Starts one under the lowest plan layer and stops before FOOTING layers below it
                // or at the minimum build height; with the altar at y 70 and bottom -8 it fills
                // from 61 down to 23 at most.
                for (int y = origin.getY() + bottom - 1;
                     y > low && y > origin.getY() + bottom - FOOTING; y--) {
                    BlockState under = level.getBlockState(there.set(x, y, z));
                    // The first block that is neither air, liquid nor replaceable ends the column,
                    // so existing ground is never overwritten.
                    if (!under.isAir() && !under.liquid() && !under.canBeReplaced()) {
                        break;
                    }
                    level.setBlock(there, stone, 18);
                }
            }
        }

        // Tell the altar it stands without a city around it.
        if (alone && chunk.isInside(origin) && level.getBlockEntity(origin) instanceof AltarBlockEntity altar) {
            altar.markAlone();
        }

        // Fill the chests the plan names from the city's loot table.
        for (int[] chest : plan.chests) {
            // Chest offsets are relative to the altar, and only the chunk whose box contains a
            // chest fills it, even though every chunk walks the whole list.
            BlockPos at = origin.offset(chest[0], chest[1], chest[2]);
            if (chunk.isInside(at)) {
                BossHooks.loot(level, random, at, "chests/shibuya");
            }
        }
    }
}
