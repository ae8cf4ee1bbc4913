/*
 * An invisible filler block for the cells around an altar. Its PART value is the cell's index, and
 * Altars turns that into the cell's outline, its collision shape and the altar's central position.
 * Using a part opens the same ritual as the altar. A part turns to air on any neighbour change
 * once no altar stands at its centre. Breaking a part removes the altar, and the other parts then
 * clear themselves as those neighbour changes reach them.
 */
package com.oblelin.block;

import com.oblelin.boss.Altars;
import com.oblelin.boss.Rituals;
import com.oblelin.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AltarPartBlock extends Block {

    /**
     * allows up to eight cells around one altar, indexed 0 to 7.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 7);

    public AltarPartBlock(BlockBehaviour.Properties properties) {
        super(properties);

        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {

        builder.add(PART);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {

        // nothing is drawn for a part; the altar's animated model covers the whole footprint.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {

        // the outline is what the cursor highlights, and it can differ from the collision shape
        // below for the same part.
        return Altars.outline(state.getValue(PART));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position,
                                           CollisionContext context) {

        return Altars.solid(state.getValue(PART));
    }

    private static BlockPos altar(BlockState state, BlockPos position) {

        return Altars.centre(position, state.getValue(PART));
    }

    //  opens the altar it belongs to
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {

        BlockPos altar = altar(state, position);

        // the check is needed because a part can outlast its altar until a neighbour update
        // removes it.
        if (player instanceof ServerPlayer serverPlayer && Altars.is(level, altar))
            Rituals.open(serverPlayer, altar);

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor levelAccessor, BlockPos position,
                                     BlockPos neighbourPosition) {

        //  if the altar has gone, this goes too
        return Altars.is(levelAccessor, altar(state, position)) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement,
                            boolean moving) {

        super.onRemove(state, level, position, replacement, moving);

        BlockPos altar = altar(state, position);

        // a part replaced by another PART value of this same block leaves the altar alone;
        // removing the altar then runs its onRemove, which reports it to Altars.
        if (!replacement.is(this) && Altars.is(level, altar))
            level.removeBlock(altar, false);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos position, BlockState state) {

        // picking a part with middle-click gives the altar item, since a part has no item of its
        // own.
        return new ItemStack(ModBlocks.ALTAR.get());
    }
}
