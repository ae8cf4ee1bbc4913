/*
 * Server-side rules for the flora tree's vault, all built on treeAt, which finds the
 * FloraTreePiece a position lies in. VaultBarsBlock passes clicks and hits on the bars to useDoor
 * and hitDoor. useDoor teleports a player holding the won advancement between the vault's inside
 * and its landing, using FloraTreePlan marks that the piece converts to world space. guard acts
 * every tenth player tick: it awards the found advancement and throws anyone without the won
 * advancement out of the vault. takeArmor hands out the four berserker pieces and discards the
 * placeholder entity.
 */
package com.oblelin.flora;

import com.oblelin.BossHooks;
import com.oblelin.ObleLinCommon;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModSounds;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The flora tree's vault: its barred doorway and the armor it holds. */
public final class FloraVault {
  /** Granted to a player on first standing in the spirit tree. */
  public static final String FOUND_ADVANCEMENT = "berserk/spirit_tree";
  public static final String STRUGGLER_ADVANCEMENT = "berserk/struggler";
  /** Marks a player who has won and may use the vault. */
  public static final String WON_ADVANCEMENT = "berserk/black_swordsman";

  /**
   * Registry key of the flora tree structure, which treeAt looks up in the level's registry on
   * each call.
   */
  private static final ResourceKey<Structure> TREE =
      ResourceKey.create(Registries.STRUCTURE, ObleLinCommon.id("flora_tree"));

  /** How often, in ticks, a player in the tree is checked. */
  private static final int GUARD_EVERY_TICKS = 10;

  /** Prefix of every message key of the vault. */
  private static final String MESSAGE = "message.hyper_n_hieis_shenanigans.flora_vault.";

  /**
   * These are plan-space yaws, passed through the piece's worldYaw before use. A yaw of 0 faces
   * into the vault and 180 faces out.
   */
  private static final float FACING_INTO_VAULT_YAW = 0.0f;
  private static final float FACING_OUT_OF_VAULT_YAW = 180.0f;
  /**
   * Entering puts the player this many blocks south of the door mark, counted in plan space before
   * toWorld converts it.
   */
  private static final int INSIDE_STEPS_PAST_DOOR = 4;

  private FloraVault() {}

  /** The one flora tree generated at this position, if it stands here. */
  public static Optional<FloraTreePiece> treeAt(ServerLevel level, BlockPos position) {
    Structure structure = level.registryAccess()
        .registryOrThrow(Registries.STRUCTURE).get(TREE);
    // A missing registry entry gives an empty result instead of an exception.
    if (structure == null) {
      return Optional.empty();
    }
    // getStructureWithPieceAt matches only when the position lies inside one of the start's
    // pieces, not merely inside its outer bounds. An invalid start means no piece contains the
    // position.
    StructureStart start = level.structureManager().getStructureWithPieceAt(position, structure);
    if (!start.isValid()) {
      return Optional.empty();
    }
    // The first FloraTreePiece found is returned, and the builder in FloraTreeStart adds exactly
    // one.
    for (StructurePiece piece : start.getPieces()) {
      if (piece instanceof FloraTreePiece tree) {
        return Optional.of(tree);
      }
    }
    return Optional.empty();
  }

  /** True once this player has earned the won advancement. */
  public static boolean hasWon(ServerPlayer player) {
    return BossHooks.has(player, WON_ADVANCEMENT);
  }

  /** True when a block is part of the vault's shell, which nothing may remove. */
  public static boolean refusesBreaking(BlockState state) {
    return state.getBlock() instanceof VaultRootBlock || state.getBlock() instanceof VaultBarsBlock;
  }

  /** The barred door: moves a player who has won through it, out when he is inside
      the vault and in otherwise; anyone else is told it is shut. */
  public static void useDoor(ServerLevel level, BlockPos door, ServerPlayer player) {
    Optional<FloraTreePiece> found = treeAt(level, door);
    if (found.isEmpty()) {
      return;
    }
    // The tree lookup comes first, so bars outside any tree do nothing at all, and the refusal is
    // shown only at a real vault.
    if (!hasWon(player)) {
      player.displayClientMessage(Component.translatable(MESSAGE + "shut"), true);
      return;
    }
    FloraTreePiece tree = found.get();
    FloraTreePlan plan = FloraTreePlan.get();
    // The direction follows where the player stands. Inside the vault means going out to the
    // landing; anywhere else means going in to four blocks south of the door.
    boolean goingOut = tree.insideVault(player.blockPosition());
    BlockPos planTarget = goingOut
        ? plan.mark("vault_landing") : plan.mark("vault_door").south(INSIDE_STEPS_PAST_DOOR);
    BlockPos target = tree.toWorld(planTarget);
    float yaw = tree.worldYaw(goingOut ? FACING_OUT_OF_VAULT_YAW : FACING_INTO_VAULT_YAW);
    // Adding 0.5 to x and z centres the player on the target block, and the pitch is set level.
    player.connection.teleport(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, yaw, 0.0f);
    // Only entering plays the opening sound.
    if (!goingOut) {
      TrialSounds.playAt(level, door, ModSounds.VAULT_OPEN, SoundSource.AMBIENT);
    }
    player.displayClientMessage(Component.translatable(
        MESSAGE + (goingOut ? "leave" : "enter")), true);
  }

  /** A hit on the bars: a player who has won is told how to use the door; anyone
      else is told it is shut. */
  public static void hitDoor(ServerPlayer player) {
    player.displayClientMessage(Component.translatable(MESSAGE
        + (hasWon(player) ? "door_hint" : "shut")), true);
  }

  /** The vault's gift: the full berserker set, put into the inventory or dropped
      where it does not fit.
      @param armor The placeholder the click struck, consumed by the gift.
      @param player The one claiming. */
  public static void takeArmor(Entity armor, ServerPlayer player) {
    if (!hasWon(player)) {
      player.displayClientMessage(Component.translatable(MESSAGE + "armor_refused"), true);
      return;
    }
    Item[] pieces = {
        ModItems.BERSERKER_HELMET.get(), ModItems.BERSERKER_CHESTPLATE.get(),
        ModItems.BERSERKER_LEGGINGS.get(), ModItems.BERSERKER_BOOTS.get()
    };
    for (Item piece : pieces) {
      ItemStack stack = new ItemStack(piece);
      // Each stack holds a single item, so it either fits whole or is dropped at the player.
      if (!player.getInventory().add(stack)) {
        player.drop(stack, false);
      }
    }
    // The placeholder is consumed so the gift cannot be claimed twice.
    armor.discard();
    player.sendSystemMessage(Component.translatable(MESSAGE + "armor_taken"));
  }

  /** Checks a player standing in the tree: awards the found advancement, and throws
      a player who has not won out of the vault. */
  public static void guard(ServerPlayer player) {
    // The check runs only when the player's tick count is a multiple of 10, which at 20 ticks a
    // second means twice a second. The pattern match also supplies the server level.
    if (player.tickCount % GUARD_EVERY_TICKS != 0
        || !(player.level() instanceof ServerLevel level)) {
      return;
    }
    Optional<FloraTreePiece> found = treeAt(level, player.blockPosition());
    if (found.isEmpty()) {
      return;
    }
    // Standing anywhere in the tree counts as finding it.
    if (!BossHooks.has(player, FOUND_ADVANCEMENT)) {
      BossHooks.award(player, FOUND_ADVANCEMENT);
    }
    FloraTreePiece tree = found.get();
    // The found advancement is awarded before this test, so even a player about to be thrown out
    // still earns it.
    if (!tree.insideVault(player.blockPosition()) || hasWon(player)) {
      return;
    }
    // Ejection uses the same landing mark and outward yaw as leaving through the door.
    BlockPos landing = tree.toWorld(FloraTreePlan.get().mark("vault_landing"));
    float yaw = tree.worldYaw(FACING_OUT_OF_VAULT_YAW);
    player.connection.teleport(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
        yaw, 0.0f);
    player.displayClientMessage(Component.translatable(MESSAGE + "thrown_out"), true);
  }
}
