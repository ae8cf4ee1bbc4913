/*
 * Exercises one generated Flora tree through four scenarios that run in a fixed order set by
 * @Order. All four share the structure built lazily by tree(). They find Flora, the resting armour
 * and the vault bars inside the tree's bounding box through the WorldStructuresTest helpers.
 * Players are logged in beside Flora and act through their connection or game mode, and the day
 * time is set for each step. What each player was told is read back from the system chat packets
 * recorded on their connection.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.entity.ApostleEntity;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.FloraEntity;
import com.oblelin.entity.RestingArmorEntity;
import com.oblelin.flora.FloraActivity;
import com.oblelin.flora.FloraTreePiece;
import com.oblelin.flora.FloraVault;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 43 to 46 at one Flora tree: it stands, her talk and routine, the trial night, the vault. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldFloraTest {
    /**
     * Kept for the whole JVM, so every scenario, and any other class calling tree(), sees the same
     * structure.
     */
    private static StructureStart tree;

    /** The one Flora tree of this JVM, generated on first use. */
    static synchronized StructureStart tree() {
        // Synchronized and null-checked, so the generation runs at most once. The tree is
        // generated at x TREE_X on a floor at height 130.
        if (tree == null) tree = WorldStructuresTest.generate("flora_tree", WorldStructuresTest.TREE_X, 130);
        return tree;
    }

    static FloraEntity flora() {
        // Returns the first Flora in the tree's box; the first scenario asserts that there is
        // exactly one.
        return WorldStructuresTest.inside(FloraEntity.class, tree().getBoundingBox()).get(0);
    }

    /** A player logged in beside Flora, without laying any floor over the tree. */
    static ServerPlayer visitor(String name, int dx) {
        // dx shifts only x. The player copies Flora's y and z, so they stand level with her, dx
        // blocks away.
        FloraEntity flora = flora();
        ServerPlayer player = Host.server().login(name);
        player.moveTo(flora.getX() + dx, flora.getY(), flora.getZ(), 0, 0);
        return player;
    }

    /** Every translation key sent to the player as chat or action bar, with the keys of its arguments. */
    static String heard(ServerPlayer player) {
        // Keeps only system chat packets and skips every other packet on the connection. The
        // assertions then search the joined text for translation key substrings.
        StringBuilder out = new StringBuilder();
        for (var packet : player.connection.sentStandIn())
            if (packet instanceof ClientboundSystemChatPacket chat) out.append(chat.content()).append('\n');
        return out.toString();
    }

    static boolean holds(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Checks each slot index below getContainerSize and stops at the first matching stack.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) return true;
        return false;
    }

    /**
     * Runs first, so the later scenarios can count on one Flora, one resting armour and the two
     * vault bars they search for.
     */
    @Test
    @Order(0)
    void treeStandsWithFloraAndTheRestingArmour() {
        var box = tree().getBoundingBox();
        assertEquals(1, WorldStructuresTest.inside(FloraEntity.class, box).size());
        assertTrue(FloraVault.treeAt(Host.level(), flora().home()).isPresent());
        assertEquals(1, WorldStructuresTest.inside(RestingArmorEntity.class, box).size());
        assertEquals(2, WorldStructuresTest.find(box, s -> s.is(ModBlocks.VAULT_BARS.get())).size());
    }

    @Test
    @Order(1)
    void floraTalksThenKeepsHerRoutine() {
        FloraEntity flora = flora();
        // A day is 24000 ticks, so day 40 plus 14000 falls at night. That is why she answers with
        // the not-day key.
        Host.level().setDayTime(24000L * 40 + 14000);
        ServerPlayer player = visitor("FloraListener", 2);
        player.connection.interact(flora, InteractionHand.MAIN_HAND);
        assertEquals(FloraActivity.TALKING, flora.activity());
        assertTrue(heard(player).contains("flora.trial.not_day"), heard(player));
        Vec3 start = flora.position();
        double farthest = 0;
        // Waits up to 1200 ticks for her to move at least 2 blocks from where the talk began,
        // keeping the farthest distance seen.
        for (int i = 0; i < 1200 && farthest < 2; i++) {
            Host.tick(1);
            farthest = Math.max(farthest, flora.position().distanceTo(start));
        }
        assertNotEquals(FloraActivity.TALKING, flora.activity());
        assertTrue(farthest >= 2, "Flora kept still: " + farthest);
        Host.logout(player);
    }

    @Test
    @Order(2)
    void trialNightIsWonAtDawnAfterTheApostleFalls() {
        FloraEntity flora = flora();
        // Day 41 plus 2000 is morning. A crouched interaction at that time starts the trial, puts
        // her in CASTING and awards the struggler advancement.
        Host.level().setDayTime(24000L * 41 + 2000);
        ServerPlayer player = visitor("Branded", 2);
        player.setGameMode(GameType.CREATIVE);
        player.setShiftKeyDown(true);
        player.connection.interact(flora, InteractionHand.MAIN_HAND);
        assertEquals(FloraActivity.CASTING, flora.activity());
        assertTrue(heard(player).contains("flora.trial.begins"));
        assertTrue(BossHooks.has(player, FloraVault.STRUGGLER_ADVANCEMENT));

        // Set ten ticks short of 20000 within day 41. Within the next two ticks the trial's
        // nightfall message must have been sent.
        Host.level().setDayTime(24000L * 41 + 19990);
        Host.tick(2);
        assertTrue(heard(player).contains("flora_trial.nightfall"));
        // While the trial night runs, sleeping is refused with OTHER_PROBLEM, even at the player's
        // own spot.
        assertEquals(Player.BedSleepingProblem.OTHER_PROBLEM, player.startSleepInBed(player.blockPosition()));
        // Fiends and the apostle are searched for 40 blocks beyond the tree's box. The apostle
        // must appear within 20 more ticks, and exactly one is expected.
        assertFalse(WorldStructuresTest.inside(FiendEntity.class, WorldStructuresTest.grow(tree().getBoundingBox(), 40)).isEmpty());
        Host.tick(20);
        List<ApostleEntity> apostles = WorldStructuresTest.inside(ApostleEntity.class, WorldStructuresTest.grow(tree().getBoundingBox(), 40));
        assertEquals(1, apostles.size());
        // Fires land on random tree blocks, so a pass may light none; later passes follow.
        for (int i = 0; i < 600 && WorldStructuresTest.find(tree().getBoundingBox(), s -> s.is(Blocks.FIRE)).isEmpty(); i++)
            Host.tick(1);
        assertFalse(WorldStructuresTest.find(tree().getBoundingBox(), s -> s.is(Blocks.FIRE)).isEmpty(), "no fires");
        // Felling the apostle does not win at once. The won advancement arrives only after a wait
        // of up to 3100 ticks, and the won message comes with it.
        apostles.get(0).hurt(player.damageSources().playerAttack(player), 100_000);
        assertFalse(BossHooks.has(player, FloraVault.WON_ADVANCEMENT));
        for (int i = 0; i < 3100 && !BossHooks.has(player, FloraVault.WON_ADVANCEMENT); i++) Host.tick(1);
        assertTrue(BossHooks.has(player, FloraVault.WON_ADVANCEMENT));
        assertTrue(heard(player).contains("flora_trial.won"));
        Host.logout(player);
    }

    /**
     * Runs after the trial, but grants the won advancement to the winner directly, so it does not
     * depend on the previous scenario's result.
     */
    @Test
    @Order(3)
    void vaultOpensToWinnersAndTheArmourGoesToThem() {
        RestingArmorEntity armour = WorldStructuresTest.inside(RestingArmorEntity.class, tree().getBoundingBox()).get(0);
        BlockPos bars = WorldStructuresTest.find(tree().getBoundingBox(), s -> s.is(ModBlocks.VAULT_BARS.get())).get(0);
        ServerPlayer stranger = visitor("Stranger", 3), winner = visitor("Winner", 4);
        BossHooks.award(winner, FloraVault.WON_ADVANCEMENT);
        FloraTreePiece piece = FloraVault.treeAt(Host.level(), bars).orElseThrow();

        // One hit on the centre of the bars, facing south, is reused for both players' use of the
        // bars.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(bars), net.minecraft.core.Direction.SOUTH, bars, false);
        // The stranger, with an empty hand and no advancement, is told the vault is shut and stays
        // outside. The same use moves the winner inside the vault piece.
        stranger.gameMode.useItemOn(stranger, Host.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        assertTrue(heard(stranger).contains("flora_vault.shut"));
        assertFalse(piece.insideVault(stranger.blockPosition()));
        winner.gameMode.useItemOn(winner, Host.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        assertTrue(piece.insideVault(winner.blockPosition()), "the winner stayed outside");

        // The armour refuses the stranger and stays in the world. On the winner's interaction it
        // is removed and its pieces go to the winner.
        stranger.connection.interact(armour, InteractionHand.MAIN_HAND);
        assertTrue(heard(stranger).contains("armor_refused"));
        assertFalse(armour.isRemoved());
        winner.connection.interact(armour, InteractionHand.MAIN_HAND);
        assertTrue(armour.isRemoved());
        // Each of the four armour pieces must end up in the winner's inventory; the item id is
        // used as the failure message.
        for (var piece4 : List.of(ModItems.BERSERKER_HELMET, ModItems.BERSERKER_CHESTPLATE, ModItems.BERSERKER_LEGGINGS, ModItems.BERSERKER_BOOTS))
            assertTrue(holds(winner, piece4.get()), piece4.getId().toString());
        Host.logout(stranger);
        Host.logout(winner);
    }
}
