/*
 * Builds the shrine around a stored origin, the floor block under the sword stone. The generation
 * constructor takes the origin and a seed, and the tag constructor restores both when a saved
 * piece loads. postProcess is called once for each chunk the bounding box touches and writes only
 * columns inside that chunk's box. Every random choice comes from roll, hashed from the seed, an
 * offset and a salt, so separate chunks agree on the same layout.
 */
package com.oblelin.shrine;

import com.oblelin.item.SwordStone;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The sword shrine: a small rounded stone clearing with the sword stone at its centre,
 * slabs beside it and four crumbled pillars on the diagonals.
 */
public class SwordShrinePiece extends StructurePiece {

    /** Half-width of the shrine on the horizontal grid. */
    public static final int REACH = 3;

    /** How many blocks above the floor are cleared. */
    private static final int TOP = 5;

    /** How far down the footing may reach so the floor does not float. */
    private static final int FOOTING = 6;

    private final BlockPos origin;
    private final long seed;

    public SwordShrinePiece(BlockPos origin, long seed) {
        // The box spans 7 by 7 columns (REACH 3 each way) and runs from one below the origin to
        // TOP above it.
        super(ModStructures.SHRINE_PIECE.get(), 0, reach(origin));
        this.origin = origin;
        this.seed = seed;
    }

    public SwordShrinePiece(CompoundTag tag) {
        super(ModStructures.SHRINE_PIECE.get(), tag);
        // These key names must match the ones written in addAdditionalSaveData, or a reloaded
        // shrine moves or reshuffles.
        this.origin = new BlockPos(tag.getInt("StoneX"), tag.getInt("StoneY"), tag.getInt("StoneZ"));
        this.seed = tag.getLong("Seed");
    }

    private static BoundingBox reach(BlockPos origin) {
        return new BoundingBox(origin.getX() - REACH, origin.getY() - 1, origin.getZ() - REACH,
                origin.getX() + REACH, origin.getY() + TOP, origin.getZ() + REACH);
    }

    /**
     * Saves the origin and seed, which is all postProcess needs to redraw the identical shrine.
     */
    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("StoneX", this.origin.getX());
        tag.putInt("StoneY", this.origin.getY());
        tag.putInt("StoneZ", this.origin.getZ());
        tag.putLong("Seed", this.seed);
    }

    /**
     * A deterministic per-block roll in [0, 100). Position and salt are hashed rather than drawn
     * from the random source so that every chunk the shrine touches makes the same decision
     * about every block.
     */
    private int roll(int dx, int dz, int salt) {
        // The int offsets and salt are widened to long before multiplying. Each decision uses its
        // own salt (1 to 4, then 11 to 13 for pillar heights), so the same column draws
        // independent numbers for different choices.
        long hash = this.seed ^ (dx * -7046029254386353131L) ^ (dz * -4417276706812531889L)
                ^ (salt * 1609587929392839161L);
        // The xor-shift and multiply steps spread the high bits into the low bits before taking
        // the remainder.
        hash ^= hash >>> 31;
        hash *= 9202493588570546565L;
        hash ^= hash >>> 27;
        // floorMod keeps a negative hash in 0 to 99.
        return Math.floorMod(hash, 100);
    }

    /** The ground of the clearing: mossed stone, picked per block. */
    private BlockState floor(int dx, int dz) {
        // The bands give roughly 35% mossy cobblestone, 23% cobblestone, 20% mossy stone bricks,
        // 16% stone bricks and 6% moss blocks.
        int n = roll(dx, dz, 1);
        if (n < 35) return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        if (n < 58) return Blocks.COBBLESTONE.defaultBlockState();
        if (n < 78) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        if (n < 94) return Blocks.STONE_BRICKS.defaultBlockState();
        return Blocks.MOSS_BLOCK.defaultBlockState();
    }

    /** A pillar block: plain, mossy or cracked stone brick, picked per block. */
    private BlockState pillar(int dx, int dz, int height) {
        // The bands are 40% plain, 35% mossy and 25% cracked. The salt varies with height, so
        // stacked blocks differ.
        int n = roll(dx, dz, 10 + height);
        if (n < 40) return Blocks.STONE_BRICKS.defaultBlockState();
        if (n < 75) return Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager,
                            ChunkGenerator chunkGenerator, RandomSource random, BoundingBox chunkBox,
                            ChunkPos chunkPos, BlockPos referencePos) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The footing loop stops above this, so it never writes at or below the world's lowest
        // level.
        int minY = level.getMinBuildHeight();

        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                int x = this.origin.getX() + dx;
                int z = this.origin.getZ() + dz;

                // A rounded clearing, not a square one, softened further by thinning the rim.
                double radius = Math.sqrt(dx * dx + dz * dz);
                // A cutoff of 3.4 keeps (3,1) at about 3.16 but drops (3,2) at about 3.61 and the
                // corner (3,3) at about 4.24.
                if (radius > REACH + 0.4) continue;
                // Only the x and z of the floor height are tested, so a column belongs to the
                // chunk whose box contains that floor block.
                if (!chunkBox.isInside(cursor.set(x, this.origin.getY(), z))) continue;
                // A radius above 2.9 marks the twelve outermost columns, such as (3,0) and (3,1).
                // Each of them is skipped when its roll is under 30, about 30% of the time.
                boolean rim = radius > REACH - 0.1;
                if (rim && roll(dx, dz, 2) < 30) continue;

                // The floor itself.
                level.setBlock(cursor.set(x, this.origin.getY(), z), floor(dx, dz), Block.UPDATE_CLIENTS);

                // Footing in cobblestone, filled down until solid ground is reached.
                for (int y = this.origin.getY() - 1; y > minY && y > this.origin.getY() - FOOTING; y--) {
                    // With FOOTING 6, at most five blocks are filled, from origin-1 down to
                    // origin-5. The loop stops at the first block that is solid: not air, not
                    // liquid and not replaceable.
                    BlockState there = level.getBlockState(cursor.set(x, y, z));
                    if (!there.isAir() && !there.liquid() && !there.canBeReplaced()) break;
                    // The cursor still points at the block just tested.
                    level.setBlock(cursor, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                }

                // Keep the air directly overhead clear.
                for (int y = 1; y <= TOP; y++) level.setBlock(cursor.set(x, this.origin.getY() + y, z), air,
                        Block.UPDATE_CLIENTS);

                // The clearing loop left the cursor at the top of the column, so it is reset to
                // the block just above the floor.
                cursor.set(x, this.origin.getY() + 1, z);

                // The sword stands in the centre.
                if (dx == 0 && dz == 0) {
                    // The centre column gets the sword stone with SWORD set to true. It then skips
                    // the decoration below.
                    level.setBlock(cursor, ModBlocks.SWORD_STONE.get().defaultBlockState()
                            .setValue(SwordStone.SWORD, true), Block.UPDATE_CLIENTS);
                    continue;
                }

                // Slabs beside the stone, crumbled pillars on the diagonals, scattered moss elsewhere.
                if (Math.abs(dx) + Math.abs(dz) == 1) {
                    // The four orthogonal neighbours, where |dx|+|dz| is 1, each get a slab.
                    level.setBlock(cursor, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                } else if (Math.abs(dx) == REACH - 1 && Math.abs(dz) == REACH - 1) {
                    // Pillars stand at (±2,±2). A radius of about 2.83 keeps them inside the rim,
                    // so they are never thinned. The height is 1 to 3, since roll % 3 gives 0 to
                    // 2.
                    int height = 1 + (roll(dx, dz, 3) % 3);
                    for (int y = 1; y <= height; y++) {
                        // Only a pillar that reaches the full height of 3 gets a chiselled cap.
                        // Shorter ones end in an ordinary pillar block.
                        boolean cap = y == height && height == 3;
                        level.setBlock(cursor.set(x, this.origin.getY() + y, z),
                                cap ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                                        : pillar(dx, dz, y), Block.UPDATE_CLIENTS);
                    }
                } else {
                    // Each remaining floor column gets a moss carpet with about a 16% chance.
                    if (roll(dx, dz, 4) < 16) {
                        level.setBlock(cursor, Blocks.MOSS_CARPET.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }
}
