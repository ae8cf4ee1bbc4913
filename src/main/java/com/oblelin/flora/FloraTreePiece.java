/*
 * Places one rotated copy of the shared tree plan into the world, one chunk at a time. The
 * constructor fixes the trunk position, the rotation and the meadow settings and derives a
 * bounding box from them. A new piece reads those settings from config and a saved piece reads
 * them from NBT. postProcess walks the chunk's columns and maps each world column back to plan
 * coordinates. It then writes planned blocks, carved air and the cleared space, fills a dirt
 * footing, carves the meadow and spawns Flora and her armour once. The public conversion and query
 * methods let other code ask the same rotated plan what belongs at a world position.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.entity.FloraEntity;
import com.oblelin.entity.RestingArmorEntity;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One placed Flora's Tree: where its trunk stands and which way it is turned. The blocks, the clearing, the vault and
 * the marks for Flora and her armour all come from the shared {@link FloraTreePlan}. */
public class FloraTreePiece extends StructurePiece {

    /** {@code setBlock}'s flags: notify clients, and keep the shape (no neighbour updates). */
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    /** The top of the ground under the trunk, where the dirt footing starts, and how deep it may go. */
    private static final int GROUND_TOP_Y = -1, FOOTING_START_Y = -5, FOOTING_DEEPEST = 16;

    /** The plan marks where Flora and her armour are placed. */
    private static final String FLORA_MARK = "flora", ARMOR_MARK = "armor";

    /** One rotation step, in degrees. */
    private static final float QUARTER_TURN_DEGREES = 90;

    /** The yaw Flora and her armour face in the plan. */
    private static final float FACING_DOOR_YAW = 180;

    /**
     * NBT keys for the meadow settings; they must match between addAdditionalSaveData and the tag
     * constructor, or a loaded piece reads them as zero or false.
     */
    private static final String MEADOW_TAG = "Meadow", FLAT_MEADOW_TAG = "FlatMeadow",
            EDGE_SLOPE_TAG = "EdgeSlope", EDGE_TREES_TAG = "EdgeTrees";

    /**
     * Plan origin in world coordinates; every plan offset is added to this position after
     * rotation.
     */
    private final BlockPos trunkFoot;
    /**
     * Saved by ordinal, so the order of the Rotation constants decides what a loaded piece turns
     * to.
     */
    private final Rotation rotation;
    /** Saved with the piece, so a loaded world keeps the shape it was generated with rather than the current config. */
    private final int meadowRadius;
    /** Whether the meadow is levelled flat. Saved like {@link #meadowRadius}. */
    private final boolean flatMeadow;
    /** Width of the slope at the meadow's edge; it only counts when the meadow is flat. Saved like
     * {@link #meadowRadius}. */
    private final int edgeSlopeBlocks;
    /** How many trees stand at the meadow's edge. Saved like {@link #meadowRadius}. */
    private final int edgeTreeCount;

    /**
     * Config is read once, here, so every later postProcess call for this piece uses the same
     * values even if the config changes while the structure is still generating.
     */
    public FloraTreePiece(BlockPos trunkFoot, Rotation rotation) {
        this(trunkFoot, rotation, configuredBlocks(BerserkerKey.TREE_MEADOW_RADIUS),
                BerserkerConfig.flag(BerserkerKey.TREE_FLAT_MEADOW),
                configuredBlocks(BerserkerKey.TREE_EDGE_SLOPE),
                configuredBlocks(BerserkerKey.TREE_EDGE_TREES));
    }

    private FloraTreePiece(BlockPos trunkFoot, Rotation rotation, int meadowRadius, boolean flatMeadow,
                           int edgeSlopeBlocks, int edgeTreeCount) {
        // One piece per tree, with a box that covers the tree and its meadow.
        super(ModStructures.FLORA_TREE_PIECE.get(), 0,
                reach(trunkFoot, meadowRadius, flatMeadow ? edgeSlopeBlocks : 0));
        this.trunkFoot = trunkFoot;
        this.rotation = rotation;
        this.meadowRadius = meadowRadius;
        this.flatMeadow = flatMeadow;
        this.edgeSlopeBlocks = edgeSlopeBlocks;
        this.edgeTreeCount = edgeTreeCount;
    }

    /** A config number rounded to whole blocks. */
    private static int configuredBlocks(BerserkerKey key) {
        // Math.round rounds halves up, so 2.5 gives 3 and 2.4 gives 2; the long result is then
        // cast down to int.
        return (int) Math.round(BerserkerConfig.number(key));
    }

    public FloraTreePiece(CompoundTag tag) {
        super(ModStructures.FLORA_TREE_PIECE.get(), tag);
        // CompoundTag.getInt returns 0 and getBoolean returns false for a missing key, so a tag
        // without these entries loads a zero radius, no flat meadow and rotation NONE.
        trunkFoot = new BlockPos(tag.getInt("TrunkX"), tag.getInt("TrunkY"), tag.getInt("TrunkZ"));
        meadowRadius = tag.getInt(MEADOW_TAG);
        flatMeadow = tag.getBoolean(FLAT_MEADOW_TAG);
        edgeSlopeBlocks = tag.getInt(EDGE_SLOPE_TAG);
        edgeTreeCount = tag.getInt(EDGE_TREES_TAG);
        // The index is the ordinal written by addAdditionalSaveData; a value outside the four
        // rotations throws.
        rotation = Rotation.values()[tag.getInt("Rotation")];
    }

    /** The piece's bounding box: the tree's reach or the meadow's, whichever is wider, from the plan's top down past its
     * lowest block by the footing depth. */
    private static BoundingBox reach(BlockPos trunkFoot, int meadowRadius, int edgeSlopeBlocks) {
        FloraTreePlan plan = FloraTreePlan.get();
        // With a meadow, its half-width is the radius plus six plus the slope: radius 12 and slope
        // 3 give 21. Without a meadow the plan's reach alone decides.
        int meadowReach = meadowRadius > 0 ? meadowRadius + FloraMeadow.EDGE_WAVER_BLOCKS + 1 + edgeSlopeBlocks : 0;
        int side = Math.max(plan.farthestReach, meadowReach);
        // The box extends FOOTING_DEEPEST below the plan's lowest cell to leave room for the dirt
        // footing; its top is the plan's highest cell.
        return new BoundingBox(trunkFoot.getX() - side, trunkFoot.getY() + plan.lowestY - FOOTING_DEEPEST,
                trunkFoot.getZ() - side, trunkFoot.getX() + side, trunkFoot.getY() + plan.highestY,
                trunkFoot.getZ() + side);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Every field set by the constructors is written here, so the tag constructor can rebuild
        // the same piece and the same box.
        tag.putInt("TrunkX", trunkFoot.getX());
        tag.putInt("TrunkY", trunkFoot.getY());
        tag.putInt("TrunkZ", trunkFoot.getZ());
        tag.putInt("Rotation", rotation.ordinal());
        tag.putInt(MEADOW_TAG, meadowRadius);
        tag.putBoolean(FLAT_MEADOW_TAG, flatMeadow);
        tag.putInt(EDGE_SLOPE_TAG, edgeSlopeBlocks);
        tag.putInt(EDGE_TREES_TAG, edgeTreeCount);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPosition, BlockPos pivot) {
        FloraTreePlan plan = FloraTreePlan.get();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();

        // One mutable position is reused for every block in this pass, including inside
        // fillFooting.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();

        // Only the columns that land in this chunk.
        int minX = Math.max(chunk.minX(), trunkFoot.getX() - plan.farthestReach);
        // The piece is post-processed once for each chunk it overlaps, so the plan's square is
        // clipped to this chunk: a trunk at x 100 with reach 20, in a chunk spanning 112 to 127,
        // walks x 112 to 120.
        int maxX = Math.min(chunk.maxX(), trunkFoot.getX() + plan.farthestReach);
        int minZ = Math.max(chunk.minZ(), trunkFoot.getZ() - plan.farthestReach);
        int maxZ = Math.min(chunk.maxZ(), trunkFoot.getZ() + plan.farthestReach);

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int worldDx = x - trunkFoot.getX();
                int worldDz = z - trunkFoot.getZ();
                // The world offset is turned back into plan coordinates so the unrotated grid can
                // be read directly.
                int dx = planX(worldDx, worldDz);
                int dz = planZ(worldDx, worldDz);
                // Computed once per column, because clearing membership depends only on x and z.
                boolean inClearing = plan.insideClearing(dx, dz);
                for (int dy = plan.lowestY; dy <= plan.highestY; dy++) {
                    int y = trunkFoot.getY() + dy;
                    // Cells at or below the minimum build height and at or above the maximum are
                    // skipped, so a tree near the floor or ceiling of the world is cut off.
                    if (y <= minY || y >= maxY) continue;
                    at.set(x, y, z);
                    short code = plan.cellAt(dx, dy, dz);
                    // Carved air is written even where terrain exists, hollowing rooms through the
                    // ground.
                    if (code == FloraTreePlan.ROOM_AIR) {
                        // Air the plan carved out.
                        level.setBlock(at, air, PLACE_FLAGS);
                    } else if (code > 0) {
                        // Grid codes hold the palette index plus one, so code 1 is palette entry
                        // 0.
                        int index = code - 1;
                        // Fill-only blocks never overwrite ground that is already there.
                        if (!plan.fillOnly[index] || !isGround(level.getBlockState(at))) {
                            // Rotating the state turns the block's directional properties to match
                            // the piece.
                            level.setBlock(at, plan.palette[index].rotate(rotation), PLACE_FLAGS);
                        }
                    } else if (inClearing && dy > GROUND_TOP_Y && !level.getBlockState(at).isAir()) {
                        // The clearing: anything above the ground that the plan says nothing about is removed.
                        level.setBlock(at, air, PLACE_FLAGS);
                    }
                }
                // Runs after this column's plan cells are written, so plan blocks in the footing's
                // range already count as ground and stop it.
                if (inClearing) fillFooting(level, plan, at, x, z, dx, dz, dirt, minY);
            }
        }

        // Carved after this chunk's tree columns are written; the piece itself is passed along
        // with the saved radius.
        FloraMeadow.carveMeadow(level, generator, chunk, this, meadowRadius);
        // Entities come last, after every block change for this chunk.
        placeFlora(level, chunk, plan);
        placeArmor(level, chunk, plan);
    }

    /** Fills dirt under the clearing, from below the trunk downward, until it meets ground, the plan's carved air or the
     * depth limit, so the tree does not float. */
    private void fillFooting(WorldGenLevel level, FloraTreePlan plan, BlockPos.MutableBlockPos at, int x, int z,
                             int dx, int dz, BlockState dirt, int minY) {
        // With the trunk at y 70, the footing runs from y 65 down to y 50, sixteen blocks, unless
        // it stops earlier.
        int from = trunkFoot.getY() + FOOTING_START_Y;
        for (int y = from; y > from - FOOTING_DEEPEST && y > minY; y--) {
            at.set(x, y, z);
            // Stopping at carved air keeps the footing from filling rooms the plan hollowed below
            // ground.
            if (plan.cellAt(dx, y - trunkFoot.getY(), dz) == FloraTreePlan.ROOM_AIR) return;
            if (isGround(level.getBlockState(at))) return;
            level.setBlock(at, dirt, PLACE_FLAGS);
        }
    }

    /** Spawns Flora at her mark, only from the chunk that holds it, so she is placed once. */
    private void placeFlora(WorldGenLevel level, BoundingBox chunk, FloraTreePlan plan) {
        BlockPos at = toWorld(plan.mark(FLORA_MARK));
        // Every chunk's pass calls this, but only the chunk whose box holds the mark gets past
        // this check, so Flora is spawned once per tree.
        if (!chunk.isInside(at)) return;
        FloraEntity flora = ModEntities.FLORA.get().create(level.getLevel());
        // When create gives null, no Flora is spawned and nothing else changes.
        if (flora == null) return;
        float yaw = worldYaw(FACING_DOOR_YAW);
        // Adding 0.5 centres her on the block; pitch is zero.
        flora.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        flora.setYHeadRot(yaw);
        flora.setHome(at);
        level.addFreshEntity(flora);
    }

    /** Spawns the resting armour at its mark, a quarter block low, only from the chunk that holds it. */
    private void placeArmor(WorldGenLevel level, BoundingBox chunk, FloraTreePlan plan) {
        BlockPos at = toWorld(plan.mark(ARMOR_MARK));
        if (!chunk.isInside(at)) return;
        RestingArmorEntity armor = ModEntities.RESTING_ARMOR.get().create(level.getLevel());
        if (armor == null) return;
        float yaw = worldYaw(FACING_DOOR_YAW);
        // The armour is centred and sits a quarter block below the mark; body rotation is set as
        // well as head rotation so both face the same way.
        armor.moveTo(at.getX() + 0.5, at.getY() - 0.25, at.getZ() + 0.5, yaw, 0);
        armor.setYHeadRot(yaw);
        armor.setYBodyRot(yaw);
        level.addFreshEntity(armor);
    }

    public BlockPos trunkFoot() { return trunkFoot; }

    /** The top of the ground the trunk stands on. */
    public int groundTopY() { return trunkFoot.getY() + GROUND_TOP_Y; }

    public boolean flatMeadow() { return flatMeadow; }

    /** The edge slope, or zero when the meadow is not flat. */
    public int edgeSlopeBlocks() { return flatMeadow ? edgeSlopeBlocks : 0; }

    public int edgeTreeCount() { return edgeTreeCount; }

    /** Whether the plan puts its carved air or one of its own non-fill blocks at this position. */
    public boolean ownsPlace(BlockPos worldPosition) {
        // A position outside the plan grid reads as NOTHING, so the result is false.
        BlockPos at = toPlan(worldPosition);
        short code = FloraTreePlan.get().cellAt(at.getX(), at.getY(), at.getZ());
        // The && binds tighter than ||, so this reads as carved air, or a block code whose palette
        // entry is not fill-only.
        return code == FloraTreePlan.ROOM_AIR || code > 0 && !FloraTreePlan.get().fillOnly[code - 1];
    }

    /** Where a plan point lands after the rotation and the trunk offset. */
    public BlockPos toWorld(BlockPos at) {
        // The plan's y is used unchanged; only x and z turn.
        return trunkFoot.offset(worldOffsetX(at.getX(), at.getZ()), at.getY(),
                worldOffsetZ(at.getX(), at.getZ()));
    }

    /** The inverse of {@link #toWorld}: where a world position falls in the plan's grid. */
    public BlockPos toPlan(BlockPos at) {
        int worldDx = at.getX() - trunkFoot.getX();
        int worldDz = at.getZ() - trunkFoot.getZ();
        // Example with CLOCKWISE_90: toWorld sends plan (2, 3) to world offset (-3, 2), and this
        // method sends world offset (-3, 2) back to (2, 3).
        return new BlockPos(planX(worldDx, worldDz), at.getY() - trunkFoot.getY(),
                planZ(worldDx, worldDz));
    }

    /** A yaw from the plan, turned with the piece. */
    public float worldYaw(float planYaw) {
        // Ordinals 0 to 3 add 0, 90, 180 or 270 degrees, so FACING_DOOR_YAW under CLOCKWISE_180
        // gives 360; the sum is not wrapped into a range.
        return planYaw + QUARTER_TURN_DEGREES * rotation.ordinal();
    }

    /** Whether this world position is inside the plan's vault or its doorway. */
    public boolean insideVault(BlockPos worldPosition) {
        BlockPos at = toPlan(worldPosition);
        return FloraTreePlan.get().insideVault(at.getX(), at.getY(), at.getZ());
    }

    /** The block the plan puts here, rotated, or null where it puts none of its own. */
    public BlockState plannedState(BlockPos worldPosition) {
        BlockPos at = toPlan(worldPosition);
        short code = FloraTreePlan.get().cellAt(at.getX(), at.getY(), at.getZ());
        // Empty cells, carved air and fill-only blocks all give null, so callers only see blocks
        // the plan always places.
        if (code <= 0 || FloraTreePlan.get().fillOnly[code - 1]) return null;
        return FloraTreePlan.get().palette[code - 1].rotate(rotation);
    }

    /** Solid ground: not air, not replaceable and without fluid. */
    private static boolean isGround(BlockState state) {
        // Replaceable blocks such as grass and snow layers, and blocks holding fluid, including
        // waterlogged ones, are not ground, so fill-only blocks overwrite them and the footing
        // fills through them.
        return !state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    // Four rotations, so each switch covers every case.
    private int worldOffsetX(int dx, int dz) {
        // For CLOCKWISE_90, plan +x becomes world +z and plan +z becomes world -x.
        return switch (rotation) {
            case NONE -> dx;
            case CLOCKWISE_90 -> -dz;
            case CLOCKWISE_180 -> -dx;
            case COUNTERCLOCKWISE_90 -> dz;
        };
    }

    private int worldOffsetZ(int dx, int dz) {
        return switch (rotation) {
            case NONE -> dz;
            case CLOCKWISE_90 -> dx;
            case CLOCKWISE_180 -> -dz;
            case COUNTERCLOCKWISE_90 -> -dx;
        };
    }

    /**
     * Each case here undoes the matching case of worldOffsetX and worldOffsetZ.
     */
    private int planX(int worldDx, int worldDz) {
        return switch (rotation) {
            case NONE -> worldDx;
            case CLOCKWISE_90 -> worldDz;
            case CLOCKWISE_180 -> -worldDx;
            case COUNTERCLOCKWISE_90 -> -worldDz;
        };
    }

    private int planZ(int worldDx, int worldDz) {
        return switch (rotation) {
            case NONE -> worldDz;
            case CLOCKWISE_90 -> -worldDx;
            case CLOCKWISE_180 -> -worldDz;
            case COUNTERCLOCKWISE_90 -> worldDx;
        };
    }
}
