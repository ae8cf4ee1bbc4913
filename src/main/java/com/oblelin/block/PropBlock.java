/*
 * Defines one block type per Prop whose state properties are chosen from that prop. FACING is
 * always present; a part index is added when the prop spans several cells, a style index when it
 * has several styles, and LIT when it glows. Construction must go through make, because the state
 * definition is built inside the super constructor and reads the static making slot. Placement
 * checks that every extra cell is free, onPlace fills in the other cells from cell 0, and onRemove
 * clears the sibling cells, so the prop appears and disappears as a whole. Outline and collision
 * shapes come from the prop, per facing and part.
 */
package com.oblelin.block;

import com.oblelin.boss.CityMender;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block standing for a {@link Prop}, which may span several cells, each one a block whose state names its part.
 */
public class PropBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Indexed by the prop's cell count. Entries 0 and 1 are null because a one-cell prop has no
     * part property, so a multi-cell prop must have 2 or 3 cells. Both arrays hold shared
     * instances, so all props with the same count reuse one property.
     */
    private static final IntegerProperty[] PART = {
        null,
        null,
        IntegerProperty.create("part", 0, 1),
        IntegerProperty.create("part", 0, 2)
    };
    /**
     * Indexed by the prop's style count in the same way, so a prop with several styles must have 2
     * to 4 of them.
     */
    private static final IntegerProperty[] STYLE = {
        null,
        null,
        IntegerProperty.create("style", 0, 1),
        IntegerProperty.create("style", 0, 2),
        IntegerProperty.create("style", 0, 3)
    };
    /**
     * The prop under construction. The state definition is built inside the super constructor, before {@link #prop} is set, so
     * {@link #make} parks the prop here for it.
     */
    private static Prop making;

    /**
     * Read by every state, shape and placement method below. It is still null while the super
     * constructor runs.
     */
    public final Prop prop;

    /**
     * Private so that every instance is built through make, which fills the making slot first.
     */
    private PropBlock(Prop prop) {
        super(properties(prop));
        this.prop = prop;
        // The default state faces north, is cell 0, uses style 0 and is lit. getStateForPlacement
        // builds on it, so a hand-placed prop starts as its first cell and lit.
        registerDefaultState(state(Direction.NORTH, 0, 0, true));
    }

    /**
     * Synchronized because making is one static slot shared by every construction. The finally
     * block clears it even when construction throws.
     */
    public static synchronized PropBlock make(Prop prop) {
        making = prop;
        try {
            return new PropBlock(prop);
        } finally {
            making = null;
        }
    }

    /**
     * Hardness comes from prop.hard, blast resistance is fixed at 3, there is no loot table, and a
     * piston push destroys the block. An unrecognised sound name falls back to METAL.
     */
    private static BlockBehaviour.Properties properties(Prop prop) {
        BlockBehaviour.Properties props =
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(prop.hard, 3f).noOcclusion().noLootTable().pushReaction(PushReaction.DESTROY);
        SoundType sound = switch (prop.sound) {
            case "stone" -> SoundType.STONE;
            case "wood" -> SoundType.WOOD;
            case "wool" -> SoundType.WOOL;
            case "glass" -> SoundType.GLASS;
            default -> SoundType.METAL;
        };
        props = props.sound(sound);
        // The light function reads LIT, which only glowing props have, so it is attached only for
        // them. For example, light 12 gives 12 when lit and 0 when unlit.
        if (prop.glow) props = props.lightLevel(state -> state.getValue(LIT) ? prop.light : 0);
        return props;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Uses the parked prop rather than this.prop, which is not yet assigned when the builder
        // runs.
        Prop prop = PropBlock.making;
        builder.add(FACING);
        if (prop.cells.length > 1) builder.add(PART[prop.cells.length]);
        if (prop.styles > 1) builder.add(STYLE[prop.styles]);
        if (prop.glow) builder.add(LIT);
    }

    /**
     * Null for a one-cell prop. Callers check for null before reading or setting it.
     */
    private IntegerProperty part() {
        return prop.cells.length > 1 ? PART[prop.cells.length] : null;
    }

    private IntegerProperty style() {
        return prop.styles > 1 ? STYLE[prop.styles] : null;
    }

    /**
     * The style is wrapped with floorMod, so any int is accepted: with 3 styles, -1 becomes 2 and
     * 5 becomes 2. The cell is not wrapped and must lie between 0 and cells.length - 1.
     */
    public BlockState state(Direction facing, int cell, int style, boolean lit) {
        BlockState state = stateDefinition.any().setValue(FACING, facing);
        if (part() != null) state = state.setValue(part(), cell);
        if (style() != null) state = state.setValue(style(), Math.floorMod(style, prop.styles));
        if (prop.glow) state = state.setValue(LIT, lit);
        return state;
    }

    /** The cell a state stands for, 0 for a one-cell prop. */
    public int partOf(BlockState state) {
        return part() == null ? 0 : state.getValue(part());
    }

    /** Lays a whole prop down, starting from its first cell. */
    public void place(LevelAccessor level, BlockPos first, Direction facing, int style, boolean lit) {
        // Writes every cell, including the first, without checking what is already there.
        // UPDATE_CLIENTS sends the changes to clients without updating neighbours.
        for (int cell = 0; cell < prop.cells.length; cell++) {
            level.setBlock(prop.cell(first, facing, cell), state(facing, cell, style, lit), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return prop.outline(state.getValue(FACING), partOf(state));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return prop.solid(state.getValue(FACING), partOf(state));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // By default the prop faces back towards the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // A wall prop faces away from the side of the block it was placed against.
        if (prop.kind.equals("wall") && context.getClickedFace().getAxis().isHorizontal()) facing = context.getClickedFace();
        // Cell 0 is the clicked position itself, so only the extra cells are checked. Returning
        // null cancels the placement.
        for (int cell = 1; cell < prop.cells.length; cell++) {
            BlockPos at = prop.cell(context.getClickedPos(), facing, cell);
            if (context.getLevel().isOutsideBuildHeight(at) || !context.getLevel().getBlockState(at).canBeReplaced()) return null;
        }
        // Starts from the default state, so the placed block is part 0, style 0 and lit.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Only the first cell of a fresh placement spreads. The old.is(this) check skips pure
        // state changes such as toggling LIT. Cells placed below have a nonzero part, so their own
        // onPlace returns here and the fill does not recurse.
        if (prop.cells.length < 2 || partOf(state) != 0 || old.is(this) || CityMender.mending || level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        for (int cell = 1; cell < prop.cells.length; cell++) {
            BlockPos at = prop.cell(pos, facing, cell);
            // A cell occupied since the placement check is left as it is rather than aborting the
            // rest.
            if (!level.getBlockState(at).canBeReplaced()) continue;
            // Deriving each cell from this state keeps the first cell's facing, style and lit
            // values.
            level.setBlock(at, state.setValue(part(), cell), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        super.onRemove(state, level, pos, replacement, moving);
        // Leaves early when the block is swapped for another state of itself, so the siblings
        // survive state changes.
        if (prop.cells.length < 2 || replacement.is(this) || !(level instanceof ServerLevel server)) return;
        // Checked before the other cells are removed.
        boolean mended = CityMender.waits(server, pos);
        Direction facing = state.getValue(FACING);
        // Walks back from whichever cell was broken to the first cell, so breaking any part
        // removes the whole prop.
        BlockPos first = prop.first(pos, facing, partOf(state));
        for (int cell = 0; cell < prop.cells.length; cell++) {
            BlockPos at = prop.cell(first, facing, cell);
            BlockState there = level.getBlockState(at);
            // Facing as well, so a touching prop of the same kind is not taken for a cell of this one.
            if (at.equals(pos) || !there.is(this) || partOf(there) != cell || there.getValue(FACING) != facing) continue;
            if (mended) CityMender.lost(server, at, there, false);
            // Replaces the cell with the block form of its fluid state, which is air when the cell
            // holds no fluid.
            level.setBlock(at, there.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
            // Plays the break particles by hand, since setBlock alone shows none.
            level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, at, Block.getId(there));
        }
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; part, style and lit are kept.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
