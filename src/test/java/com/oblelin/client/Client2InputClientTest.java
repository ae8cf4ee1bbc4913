/*
 * Shared client-test helpers together with tests showing that keys pressed on the client make the
 * server act. at() sends the viewer to its own column of floor, fiend() spawns a target, press()
 * taps a key, and titan() and leave() drive a ridden Attack Titan from forming to letting go.
 * back() undoes what a test changed: keys, camera, hands, curios, casting, the Black form, mobs
 * near the test columns, effects, health and spell cooldowns. Two RenderGuiEvent.Post listeners,
 * at the highest and lowest priority, record the blit count before other HUD listeners run and the
 * frame's GuiGraphics after them. Comparing hud.blits with blitsBefore then shows whether anything
 * blitted during the Post stage.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.FiendEntity;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanPhase;
import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

/** Job 52 with the titan hearts: the client's keys become payloads the server acts on. */
class Client2InputClientTest {
    /** The HUD of the last frame, and its blits before the mod's HUD was drawn. */
    static GuiGraphics hud;
    /**
     * Blit count taken before other Post listeners run; a larger hud.blits means some later
     * listener blitted in that frame.
     */
    static int blitsBefore;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderGuiEvent.Post.class, e -> blitsBefore = e.getGuiGraphics().blits);
        // Lowest priority, so the stored GuiGraphics already holds every other Post listener's
        // draws, including its last texture.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Post.class, e -> hud = e.getGuiGraphics());
    }

    /** The viewer teleported onto a floor at (x, 0) facing south. */
    static ServerPlayer at(int x) {
        ServerPlayer viewer = ClientRenderClientTest.home();
        // A viewer killed in an earlier test would fail every later check, so this is asserted up
        // front.
        assertTrue(viewer.isAlive(), "the viewer lives");
        Host.floor(x, 0, 16);
        // The viewer is centred on the block at y 64 with yaw 0, which faces +Z, the way fiend()
        // spawns its targets.
        viewer.connection.teleport(x + 0.5, 64, 0.5, 0, 0);
        // One tick so the move reaches the client before the caller checks anything.
        Host.tick(1);
        return viewer;
    }

    /** The stack in the viewer's main hand. */
    static void hold(ServerPlayer viewer, ItemStack stack) {
        viewer.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    static FiendEntity fiend(ServerPlayer near, double ahead) {
        FiendEntity fiend = ModEntities.BERSERK_FIEND.get().create(Host.level());
        // Placed ahead blocks along +Z from the player with yaw 180, so it faces back towards a
        // viewer placed by at().
        fiend.moveTo(near.getX(), 64, near.getZ() + ahead, 180, 0);
        // The maximum is raised first because setHealth caps health at the maximum, so 300 health
        // needs a maximum of 300; tests count any value below 300 as a hit.
        fiend.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300);
        fiend.setHealth(300);
        Host.level().addFreshEntity(fiend);
        return fiend;
    }

    /**
     * One tick held and one tick released, so the client sees a full press and release; it costs
     * two ticks.
     */
    static void press(KeyMapping key) {
        key.setDown(true);
        Host.tick(1);
        key.setDown(false);
        Host.tick(1);
    }

    /** Empties hands and curio slots, drops what was left in this helper's range and puts the viewer back home. */
    static void back(ServerPlayer viewer) {
        var mc = Minecraft.getInstance();
        // Keys a test left down would keep acting in the next test, so all four are released.
        for (KeyMapping key : new KeyMapping[] {mc.options.keyAttack, mc.options.keyUse, mc.options.keyShift, mc.options.keyJump}) key.setDown(false);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        hold(viewer, ItemStack.EMPTY);
        // Every stack of every curio slot is emptied, which removes worn serums and grimoires.
        CuriosStandIn.inventory(viewer).getCurios().values().forEach(slot -> {
            for (int i = 0; i < slot.getStacks().getSlots(); i++) slot.getStacks().setStackInSlot(i, ItemStack.EMPTY);
        });
        MagicData magic = MagicData.getPlayerMagicData(viewer);
        // Only cancelled while a cast is running.
        if (magic.isCasting()) IronsSpellbooksStandIn.cancelCast(viewer);
        BlackAstaLogic.cancel(viewer);
        for (Entity e : Host.level().entitiesStandIn())
            if (!(e instanceof Player) && e.getX() > 15900 && e.getX() < 18000) e.discard();
        Host.tick(40); // the client's effects ease out
        // Iterates over a copy, because removeEffect changes the active-effect collection this
        // loop would otherwise walk.
        for (var effect : java.util.List.copyOf(viewer.getActiveEffects())) viewer.removeEffect(effect.getEffect());
        viewer.setHealth(viewer.getMaxHealth());
        // the spells cast here are ready again for the other tests, as after an hour
        for (int i = 0; i < 72_000; i++) magic.getPlayerCooldowns().tick();
        // Sent to the player so the client's cooldowns match the server's again.
        magic.getPlayerCooldowns().syncToPlayer(viewer);
        ClientRenderClientTest.home();
        // Runs home() again after the 40-tick wait, then clean().
        ClientRenderClientTest.clean();
    }

    /** Forms the Attack Titan under the viewer; ticked until it stands. */
    static RiddenTitan titan(ServerPlayer viewer) {
        // The serum is worn and mana set to 10,000 so the level 1 transformation can start,
        // leaving the viewer mounted on the titan.
        assertTrue(CuriosStandIn.equip(viewer, new ItemStack(ModItems.ATTACK_TITAN_SERUM.get())));
        MagicData.getPlayerMagicData(viewer).setMana(10_000);
        assertTrue(Host.cast(viewer, "titan_transformation", 1));
        RiddenTitan titan = (RiddenTitan) viewer.getVehicle();
        // Waits up to 400 ticks for the titan to reach ALIVE, then asserts it did.
        for (int i = 0; i < 400 && titan.phase() != TitanPhase.ALIVE; i++) Host.tick(1);
        assertEquals(TitanPhase.ALIVE, titan.phase());
        return titan;
    }

    /** Holds sneak on the client until the titan lets the viewer go on both sides. */
    static void leave(ServerPlayer viewer, RiddenTitan titan) {
        var mc = Minecraft.getInstance();
        mc.options.keyShift.setDown(true);
        // Sneak is held for up to 120 ticks while the titan is ALIVE; after that the titan is
        // expected to be DYING.
        for (int i = 0; i < 120 && titan.phase() == TitanPhase.ALIVE; i++) Host.tick(1);
        mc.options.keyShift.setDown(false);
        assertEquals(TitanPhase.DYING, titan.phase(), "held sneak leaves");
        // Waits up to 400 ticks until neither the server player nor the client's copy rides
        // anything.
        for (int i = 0; i < 400 && (viewer.getVehicle() != null || mc.player.getVehicle() != null); i++) Host.tick(1);
        assertNull(viewer.getVehicle());
        assertNull(mc.player.getVehicle(), "the client copy lets go too");
    }

    @Test
    void titanRiderClicksLeavesSeesItsHeartsAndCameraPulledBack() {
        ServerPlayer viewer = at(16000);
        var mc = Minecraft.getInstance();
        try {
            RiddenTitan titan = titan(viewer);
            Entity copy = mc.player.getVehicle();
            assertInstanceOf(RiddenTitan.class, copy, "riding mirrored");
            // Equal entity ids show the client rides a copy of the same titan the server formed.
            assertEquals(((Entity) titan).getId(), copy.getId());
            assertTrue(!mc.gui.drawnLayers.contains(VanillaGuiLayers.PLAYER_HEALTH), "vanilla hearts hidden");
            // Hearts count as drawn when a later Post listener blitted and the last texture lies
            // under hud/heart/.
            assertTrue(hud.blits > blitsBefore && hud.lastTexture.getPath().startsWith("hud/heart/"), "titan hearts: " + hud.lastTexture);

            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            Host.tick(30);
            // Distance from the camera to the eye, with partial tick 0.5; above 20 blocks means
            // the camera was pulled far back.
            double away = mc.gameRenderer.getMainCamera().getPosition().distanceTo(mc.player.getEyePosition(0.5F));
            assertTrue(away > 20, "riding distance: " + away);
            mc.options.setCameraType(CameraType.FIRST_PERSON);

            FiendEntity fiend = fiend(viewer, 5);
            press(mc.options.keyAttack);
            Host.tick(30);
            // Health after the light click; the heavy click must lower it further.
            float afterJab = fiend.getHealth();
            assertTrue(afterJab < 300, "attack click");
            press(mc.options.keyUse);
            Host.tick(40);
            assertTrue(fiend.getHealth() < afterJab, "heavy click");
            leave(viewer, titan);
        } finally {
            back(viewer);
        }
    }

    @Test
    void rifleClickFiresOnTheServer() {
        ServerPlayer viewer = at(16200);
        var mc = Minecraft.getInstance();
        try {
            ItemStack rose = new ItemStack(ModItems.CRESCENT_ROSE.get());
            // The mode flag and a game time 200 ticks in the past are set on the stack before it
            // is held.
            CrescentRoseItem.shift(rose, true, Host.level().getGameTime() - 200);
            hold(viewer, rose);
            Host.tick(20);
            FiendEntity fiend = fiend(viewer, 3);
            Host.tick(1);
            press(mc.options.keyAttack);
            // press() takes only two ticks, so the shot must land within them.
            assertTrue(fiend.getHealth() < 300, "shot lands");
            assertTrue(!mc.player.swinging, "the vanilla attack was taken");
        } finally {
            back(viewer);
        }
    }
}
