/*
 * Checks HUD overlays and camera effects driven by spells, and the city air's handling of terrain
 * fog. Two lowest-priority listeners keep the last frame's Post-stage GuiGraphics and the colour
 * of the last fill in its Pre stage. The Cruel Sun test samples the field of view, camera
 * distance, tint and HUD text each tick and keeps the extremes. The other two tests render the
 * World Cut line into their own GuiGraphics and post a short fog event near an altar.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.client.boss.CityAir;
import com.oblelin.registry.ModBlocks;
import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** Jobs 49 and 50: HUD overlays and the camera, from what the player casts. */
class ClientCameraClientTest {
    static GuiGraphics hud;
    /** The colour last filled under the HUD in the last frame. */
    static int under;

    static {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Post.class, event -> hud = event.getGuiGraphics());
        // Read after every other Pre listener, so it holds the last colour filled under the
        // vanilla HUD.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Pre.class, event -> under = event.getGuiGraphics().lastColor);
    }

    /** How far the frame's camera stands from the local player's eye. */
    static double cameraDistance() {
        var mc = Minecraft.getInstance();
        // Distance from the camera to the eye at partial tick 0.5.
        return mc.gameRenderer.getMainCamera().getPosition().distanceTo(mc.player.getEyePosition(0.5F));
    }

    @Test
    void cruelSunPullsBackWidensAndDarkens() throws InterruptedException {
        ServerPlayer viewer = ClientRenderClientTest.home();
        var mc = Minecraft.getInstance();
        // Third person, so pulling the camera back changes the measured distance.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        try {
            Host.tick(2);
            WorldCutHud.cut(); // an earlier test's World Cut chant would write over the callout
            // Baseline field of view and distance, taken before the cast.
            double fov = mc.fov, distance = cameraDistance();
            MagicData.getPlayerMagicData(viewer).setMana(10_000);
            assertTrue(Host.cast(viewer, "cruel_sun", 5));
            double widest = 0, farthest = 0;
            boolean darkened = false;
            String callout = null;
            for (int i = 0; i < 150 && callout == null; i++) {
                // Mana is refilled every tick so the cast never runs short while the effects are
                // sampled.
                MagicData.getPlayerMagicData(viewer).setMana(10_000);
                Host.tick(1);
                Thread.sleep(2); // the callout fades in by the wall clock, as frames pass
                widest = Math.max(widest, mc.fov);
                farthest = Math.max(farthest, cameraDistance());
                // The unsigned shift reads alpha from 0 to 255 even when its top bit is set:
                // 0x80FF5A00 >>> 24 is 128, where a signed shift would give a negative number.
                darkened |= (under & 0xFFFFFF) == 0xFF5A00 && under >>> 24 > 0;
                if (hud.lastString != null && hud.lastString.equals("Cruel Sun")) callout = hud.lastString;
            }
            assertTrue(widest > fov, "field of view widened: " + fov + " -> " + widest);
            // The camera has to move back by more than half a block beyond the baseline.
            assertTrue(farthest > distance + 0.5, "camera pulled back: " + distance + " -> " + farthest);
            assertTrue(darkened, "screen darkened and tinted");
            assertNotNull(callout, "spell name called out; last " + hud.lastString);
        } finally {
            IronsSpellbooksStandIn.cancelCast(viewer);
            ClientRenderClientTest.clean();
            // The camera is reset here because back() is not called in this test.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    @Test
    void worldCutChantEndedFadesTheWholeLineOut() {
        Host.viewer();
        try {
            WorldCutHud.chant(0);
            WorldCutHud.chant(1);
            WorldCutHud.chant(-1);
            // A GuiGraphics of 427 by 240 on the game's buffer source; nothing else draws into it,
            // so lastString comes only from WorldCutHud.
            GuiGraphics frame = new GuiGraphics(427, 240, Minecraft.getInstance().renderBuffers().bufferSource());
            WorldCutHud.render(frame, 0);
            assertEquals(".", frame.lastString, "the ended line still shows to its last letter");
        } finally {
            // Clears the chant so it does not show in later frames.
            WorldCutHud.cut();
        }
    }

    @Test
    void cityAirNeverPushesAShortFogFartherOut() {
        ServerPlayer viewer = ClientRenderClientTest.home();
        BlockPos altar = new BlockPos(19400, 64, 0);
        Host.floor(altar.getX(), 0, 8);
        // Flag 3 updates neighbouring blocks and sends the block to clients.
        Host.level().setBlock(altar, ModBlocks.ALTAR.get().defaultBlockState(), 3);
        // The viewer stands four blocks south of the altar, on the floor laid around it.
        viewer.connection.teleport(altar.getX() + 0.5, 64, 4.5, 0, 0);
        try {
            Host.tick(20);
            // a render distance of 4 chunks, or blindness, gives a terrain fog this short
            var fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN,
                    Minecraft.getInstance().gameRenderer.getMainCamera(), 0, 20, 64));
            // Cancelled means a listener took over the fog while the viewer is in the city air.
            assertTrue(fog.isCanceled(), "in the city air");
            assertTrue(fog.getFarPlaneDistance() <= 64, "fog pushed out to " + fog.getFarPlaneDistance());
        } finally {
            Host.level().removeBlock(altar, false);
            ClientRenderClientTest.home();
            // Waits up to 200 ticks for the smoke to clear, so later tests start outside it.
            for (int i = 0; i < 200 && CityAir.inSmoke(); i++) Host.tick(1);
        }
    }
}
