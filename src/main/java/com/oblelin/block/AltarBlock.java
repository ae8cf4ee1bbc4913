/*
 * Makes the central block of an altar. It only goes down where Altars.fits accepts the clicked
 * position, and it turns its front toward the player placing it. Its look comes from an animated
 * block entity rather than a block model. Using it opens a ritual for server players. It reports
 * to Altars when it is added or taken away, but a state change of the same block counts as
 * neither.
 */
package com.oblelin.block;

import com.oblelin.boss.Altars;
import com.oblelin.boss.Rituals;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AltarBlock extends BaseEntityBlock {

    /**
     * built from the constructor and handed back by codec(), which BaseEntityBlock subclasses must
     * provide.
     */
    public static final MapCodec<AltarBlock> CODEC = simpleCodec(AltarBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    //  a 12-high base
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 0.0, 16.0, 12.0, 16.0);

    public AltarBlock(BlockBehaviour.Properties properties) {
        super(properties);

        // north is only the default; getStateForPlacement always sets a facing from the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {

        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {

        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {

        // a null state cancels the placement, so nothing is put down and the item is not used.
        if (!Altars.fits(context.getLevel(), context.getClickedPos()))
            return null;

        // the opposite of the player's horizontal look, so the front faces them; a player looking
        // north gets an altar facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {

        // the block model is skipped and all drawing is left to the block entity's renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {

        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {

        return new AltarBlockEntity(position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {

        // the ritual is opened only on the server, but both sides report success so the client
        // also sees the hand swing.
        if (player instanceof ServerPlayer serverPlayer)
            Rituals.open(serverPlayer, position);

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos position, BlockState old, boolean moving) {

        super.onPlace(state, level, position, old, moving);

        // comparing block types means a change of FACING on the same altar does not count as a new
        // placement.
        if (!old.is(state.getBlock()))
            Altars.placed(level, position);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement,
                            boolean moving) {

        // done before super.onRemove, which discards the block entity when the block type changes,
        // so Altars.removed runs while the entity still exists.
        if (!replacement.is(state.getBlock()))
            Altars.removed(level, position);

        super.onRemove(state, level, position, replacement, moving);
    }
}
