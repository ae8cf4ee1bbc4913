/*
 * Grades the ground and builds the workshop ruin's single piece, one chunk at a time.
 * WorkshopStart creates the piece with a middle and a rotation. The game saves those two values
 * through addAdditionalSaveData and rebuilds the piece from the same tag keys. Each postProcess
 * call only touches columns and blocks inside the chunk box it is given, so the whole ruin appears
 * over several calls that all read the one shared WorkshopPlan. Within a call, the ground is
 * shaped first, then the plan's blocks, then its air, then the chest, so each later step
 * overwrites the earlier ones.
 */
package com.oblelin.workshop;

import com.oblelin.BossHooks;
import com.oblelin.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** The workshop ruin's single piece.
 *
 *  Terrain first, building second: the ground around the middle is graded into a flat plain of
 *  radius 15 at the placement height, and a ring out to 19 blends that plain into the land's own
 *  height, so the grounds meet the surrounding terrain instead of ending at a cliff. Above the new
 *  ground everything is cleared, grass is laid on it, and up to six blocks of dirt are filled below
 *  it until solid ground is met. Then the plan's blocks, its air and the loot chest are placed,
 *  rotated around the middle. */
public class WorkshopPiece extends StructurePiece {
    /**
     * Block flag 2 sends each change to clients, and 16 skips shape updates to neighbours, so
     * placing one block does not reshape the blocks next to it.
     */
    private static final int PLACE_FLAGS = 2 | 16;

    /**
     * How far above the middle the plain is cleared, and how deep the dirt footing may go.
     */
    private static final int CLEAR_HIGH = 12;
    private static final int FOOTING_DEEPEST = 6;
    /**
     * The radius of the flat ground around the placement point.
     */
    private static final int LEVEL_RADIUS = 15;
    /**
     * The width of the ring that blends the plain into the surrounding land.
     */
    private static final int BLEND = 4;

    /**
     * Loot table path handed to BossHooks.loot when the chest is filled.
     */
    public static final String LOOT = "chests/crescent_rose_workshop";

    private final BlockPos middle;
    private final Rotation rotation;

    /**
     * Used at generation time; the bounding box depends on the middle alone, because the square
     * bounds already cover every rotation.
     */
    public WorkshopPiece(BlockPos middle, Rotation rotation) {
        super(ModStructures.WORKSHOP_PIECE.get(), 0, reach(middle));
        this.middle = middle;
        this.rotation = rotation;
    }

    public WorkshopPiece(CompoundTag tag) {
        super(ModStructures.WORKSHOP_PIECE.get(), tag);
        // Reads the keys written by addAdditionalSaveData; getInt gives 0 for a missing key, so
        // such a tag puts the middle at the origin and the rotation at NONE.
        this.middle = new BlockPos(tag.getInt("MiddleX"), tag.getInt("MiddleY"), tag.getInt("MiddleZ"));
        this.rotation = Rotation.values()[tag.getInt("Rotation")];
    }

    /**
     * Down to the footing or the plan's own lowest point, whichever is deeper; up to the cleared headroom
     * or the plan's own tallest point, whichever is higher. The bounds are square, so they cover the plan
     * under any rotation, and wide enough for the graded ground.
     */
    private static BoundingBox reach(BlockPos middle) {
        WorkshopPlan plan = WorkshopPlan.get();
        // Example: a plan reach of 10 gives max(11, 19) = 19, so the box is 39 blocks across and
        // centred on the middle.
        int reach = Math.max(plan.reach + 1, LEVEL_RADIUS + BLEND);
        // With lowestY -2 the floor is six below the middle, since min(-2, -6) = -6; with highestY
        // 9 the top is twelve above it.
        return new BoundingBox(middle.getX() - reach, middle.getY() + Math.min(plan.lowestY, -FOOTING_DEEPEST),
                middle.getZ() - reach,
                middle.getX() + reach, middle.getY() + Math.max(plan.highestY, CLEAR_HIGH),
                middle.getZ() + reach);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("MiddleX", this.middle.getX());
        tag.putInt("MiddleY", this.middle.getY());
        tag.putInt("MiddleZ", this.middle.getZ());
        tag.putInt("Rotation", this.rotation.ordinal());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                            BoundingBox chunk, ChunkPos chunkPosition, BlockPos pivot) {
        WorkshopPlan plan = WorkshopPlan.get();

        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int far = LEVEL_RADIUS + BLEND; // The graded circle: the flat plain plus the blend ring.
        for (int deltaX = -far; deltaX <= far; deltaX++) {
            for (int deltaZ = -far; deltaZ <= far; deltaZ++) {
                // Distance from the middle; columns beyond far are skipped, so the square loop
                // grades a disc.
                double r = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
                int worldX = middle.getX() + deltaX;
                int worldZ = middle.getZ() + deltaZ;
                // Only columns inside this call's chunk box are graded; neighbouring chunks grade
                // their own columns in their own calls.
                if (r > far || worldX < chunk.minX() || worldX > chunk.maxX() || worldZ < chunk.minZ() || worldZ > chunk.maxZ()) {
                    continue;
                }
                // The heightmap gives the first free Y above the surface, so minus one is the top
                // surface block.
                int land = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldX, worldZ) - 1;
                // share is 0 across the plain and rises linearly to 1 at the outer edge of the
                // ring.
                double share = r <= LEVEL_RADIUS ? 0 : (r - LEVEL_RADIUS) / (double) BLEND;
                share = share * share * (3 - 2 * share); // Smoothstep from the placement height to the land's height.
                // Example: middle Y 70, land 78, r 17 gives a share of 0.5 after smoothstep, so
                // the ground is 74; at r 19 the share is 1 and the ground equals the land.
                int ground = (int) Math.round(middle.getY() + (land - middle.getY()) * share);
                // On the plain, the air is cleared up to CLEAR_HIGH above the middle, or higher
                // where the land rises above that. In the ring, only land standing above the new
                // ground is cut away. Where the ground sits above the land, the clearing loop runs
                // zero times.
                int clearTo = Math.max(land, r <= LEVEL_RADIUS ? middle.getY() + CLEAR_HIGH : ground);
                // Clear everything above the new ground, lay grass on it, and fill up to six blocks of
                // dirt below it.
                for (int y = ground + 1; y <= clearTo; y++) {
                    position.set(worldX, y, worldZ);
                    if (!level.getBlockState(position).isAir()) {
                        level.setBlock(position, air, PLACE_FLAGS);
                    }
                }
                // Grass is set even where the column already had a block at this height.
                position.set(worldX, ground, worldZ);
                level.setBlock(position, grass, PLACE_FLAGS);
                // Goes at most FOOTING_DEEPEST blocks down from just under the grass; gaps, fluids
                // and replaceable blocks become dirt until something solid is reached.
                for (int y = ground - 1; y >= ground - FOOTING_DEEPEST; y--) {
                    position.set(worldX, y, worldZ);
                    // Stop once solid ground is reached.
                    if (isGround(level.getBlockState(position))) {
                        break;
                    }
                    level.setBlock(position, dirt, PLACE_FLAGS);
                }
            }
        }

        // Plan entries are four ints each, with the palette index fourth.
        for (int i = 0; i < plan.blocks.length; i += 4) {
            BlockPos at = toWorld(plan.blocks[i], plan.blocks[i + 1], plan.blocks[i + 2]);
            if (!chunk.isInside(at)) continue;
            // The state's own facing is turned with the building, so directional blocks keep their
            // orientation relative to it.
            level.setBlock(at, plan.palette[plan.blocks[i + 3]].rotate(this.rotation), PLACE_FLAGS);
        }

        // Runs after the blocks, so an air entry at the same spot as a block wins; it can also
        // hollow out the freshly graded ground.
        for (int i = 0; i < plan.air.length; i += 3) {
            BlockPos at = toWorld(plan.air[i], plan.air[i + 1], plan.air[i + 2]);
            if (chunk.isInside(at)) {
                level.setBlock(at, air, PLACE_FLAGS);
            }
        }

        // Only the call whose chunk box holds the chest fills it, so the loot is placed once.
        BlockPos chest = toWorld(plan.chest.getX(), plan.chest.getY(), plan.chest.getZ());
        if (chunk.isInside(chest)) {
            BossHooks.loot(level, random, chest, LOOT);
        }
    }

    public BlockPos middle() { return this.middle; }

    /** Where the loot is, in the world. */
    public BlockPos chest() {
        // Uses the same toWorld mapping as postProcess, so the result matches where the chest is
        // actually filled.
        WorkshopPlan plan = WorkshopPlan.get();
        return toWorld(plan.chest.getX(), plan.chest.getY(), plan.chest.getZ());
    }

    /** Rotate a plan-space offset into the world around the middle. */
    private BlockPos toWorld(int x, int y, int z) {
        // Example with CLOCKWISE_90: plan (3, y, 1) maps to (-1, y, 3). NONE falls to default and
        // keeps x and z as they are; y is never changed.
        int worldX = switch (this.rotation) {
            case CLOCKWISE_90 -> -z;
            case CLOCKWISE_180 -> -x;
            case COUNTERCLOCKWISE_90 -> z;
            default -> x;
        };
        int worldZ = switch (this.rotation) {
            case CLOCKWISE_90 -> x;
            case CLOCKWISE_180 -> -z;
            case COUNTERCLOCKWISE_90 -> -x;
            default -> z;
        };
        return this.middle.offset(worldX, y, worldZ);
    }

    /** The ground the footing stops at: anything but air, replaceable blocks, or fluids. */
    private static boolean isGround(BlockState state) {
        // Replaceable blocks and anything holding a fluid, including waterlogged blocks, do not
        // count, so the footing fills through them.
        return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
    }
}
