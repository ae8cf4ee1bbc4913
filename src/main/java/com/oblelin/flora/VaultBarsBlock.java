/*
 * An iron-bars block whose use and attack hooks forward to FloraVault on the server. A right click
 * goes to useDoor, which may move the player through, and a left click goes to hitDoor, which only
 * sends a message.
 */
package com.oblelin.flora;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The vault's wall of bars: solid to everyone, a door only to those who have
    won. */
public class VaultBarsBlock extends IronBarsBlock {
  public VaultBarsBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
      Player player, BlockHitResult hit) {
    if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
      FloraVault.useDoor(server, position, serverPlayer);
    }
    // Success is reported on both sides although only the server acts, so the client still plays
    // the hand swing.
    return InteractionResult.sidedSuccess(level.isClientSide);
  }

  @Override
  protected void attack(BlockState state, Level level, BlockPos position, Player player) {
    // Only a server player gets the message; on the client the hook does nothing.
    if (player instanceof ServerPlayer serverPlayer) {
      FloraVault.hitDoor(serverPlayer);
    }
  }
}
