/*
 * Defines a block with an attached block entity whose SWORD state records whether the sword is
 * still in the stone. While SWORD is set, using the block with an empty hand passes the player,
 * level, position and state to SwordStone.pull on the server, and mining never progresses. Once
 * SWORD is cleared, use passes through and mining follows the block's normal hardness. The outline
 * is a fixed box slightly narrower and lower than a full block.
 */
package com.oblelin.block;

import com.oblelin.item.SwordStone;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SwordStoneBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its properties alone and is returned by codec().
     */
    public static final MapCodec<SwordStoneBlock> CODEC = simpleCodec(SwordStoneBlock::new);
    /**
     * Measured in pixels: 14 by 14 across, centred, and 13 high.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 13, 15);

    public SwordStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh block starts with the sword in it.
        registerDefaultState(this.stateDefinition.any().setValue(SwordStone.SWORD, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SwordStone.SWORD);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock otherwise renders nothing, so MODEL is needed for the block model to be
        // drawn.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity carries no data of its own.
        return new SwordStoneEntity(pos, state);
    }

    /** While the sword is still in the stone, using it hands the pull over to {@link SwordStone#pull}. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // PASS lets other interaction handling go ahead once the sword is gone.
        if (!state.getValue(SwordStone.SWORD)) return InteractionResult.PASS;
        // The pull happens only on the server and only for a server player, while both sides still
        // report success.
        if (player instanceof ServerPlayer swordMan && level instanceof ServerLevel world) {
            SwordStone.pull(swordMan, world, pos, state);
        }
        // Reports SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter getter, BlockPos pos) {
        // Cannot be broken while the sword is still in it.
        return state.getValue(SwordStone.SWORD) ? 0 : super.getDestroyProgress(state, player, getter, pos);
    }
}
