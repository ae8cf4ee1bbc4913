/*
 * Drives boss summoning from the client and checks that boss music survives a reconnect. The first
 * test places an altar, gives the viewer a Ten Shadows scroll and uses the altar, which opens
 * SummonScreen. It presses 2 then Enter and waits for the screen to close. It then reads the
 * server's ritual for that altar site: the difficulty must match two seals, the scroll must be
 * gone and the camera must have left the player's eyes. The second test asks for boss music,
 * leaves and rejoins, asks again, and expects the music among the playing sounds.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.BossStore;
import com.oblelin.Host;
import com.oblelin.boss.BossData;
import com.oblelin.boss.Difficulty;
import com.oblelin.client.boss.BossMusic;
import com.oblelin.client.boss.SummonScreen;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 53 and 55: the summon screen sends BEGIN with the torn talismans; the ritual message moves the camera. */
class ClientRitualClientTest {

    @Test
    void tearingTwoTalismansBeginsAGradeTwoRitualWithItsShot() {
        ServerPlayer viewer = ClientRenderClientTest.home();
        var mc = Minecraft.getInstance();
        BlockPos altar = new BlockPos(0, 64, 5);
        var level = Host.level();
        // The site key pairs the dimension id with the altar position. The same key finds the
        // ritual and removes it in cleanup.
        var site = new BossData.Site(level.dimension().location().toString(), altar);
        try {
            level.setBlock(altar, ModBlocks.ALTAR.get().defaultBlockState(), 3);
            viewer.getInventory().add(new ItemStack(ModItems.TEN_SHADOWS_SCROLL.get()));
            // Invokes the altar's no-item use with a hit on its top face. One tick later the
            // client is expected to show SummonScreen.
            level.getBlockState(altar).useWithoutItem(level, viewer, new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
            Host.tick(1);
            assertInstanceOf(SummonScreen.class, mc.screen);
            // The difficulty assertion below ties key 2 to a two-seal ritual, and Enter confirms
            // the choice.
            mc.screen.keyPressed(GLFW.GLFW_KEY_2, 0, 0);
            mc.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            // Up to 200 ticks for the screen to close, leaving the loop as soon as it does.
            for (int i = 0; i < 200 && mc.screen != null; i++) Host.tick(1);
            assertNull(mc.screen, "screen closes when the ritual begins");
            Host.tick(2);
            BossData.Ritual ritual = BossStore.of(Host.server()).ritual(site);
            assertEquals(Difficulty.bySeals(2), ritual.difficulty);
            for (int i = 0; i < viewer.getInventory().getContainerSize(); i++)
                assertTrue(!viewer.getInventory().getItem(i).is(ModItems.TEN_SHADOWS_SCROLL.get()), "scroll spent");
            // Measures the camera against the player's eye position at 0.5. More than one block
            // apart means the ritual shot has taken over the camera.
            double away = mc.gameRenderer.getMainCamera().getPosition().distanceTo(mc.player.getEyePosition(0.5F));
            assertTrue(away > 1, "ritual shot moves the camera: " + away);
        } finally {
            BossStore.of(Host.server()).rituals().remove(site);
            level.removeBlock(altar, false);
            // Waits up to 140 ticks for BossCamera.place() to become null, so the camera is back
            // before the next test.
            for (int i = 0; i < 140 && com.oblelin.client.boss.BossCamera.place() != null; i++) Host.tick(1);
            ClientRenderClientTest.clean();
        }
    }

    @Test
    void bossMusicStartsAgainAfterLeavingTheWorldAndComingBack() {
        ClientRenderClientTest.home();
        var mc = Minecraft.getInstance();
        BossMusic.want();
        // One tick turns the request into a played sound.
        Host.tick(1);
        assertInstanceOf(BossMusic.class, mc.getSoundManager().lastPlayed);
        mc.leaveStandIn();
        mc.joinStandIn();
        // After leaving and rejoining, a fresh request must start the music again. The check reads
        // the playing sounds rather than lastPlayed, so the music has to actually be running.
        BossMusic.want();
        Host.tick(1);
        assertTrue(mc.getSoundManager().playing.stream().anyMatch(BossMusic.class::isInstance), "the boss music plays again");
    }
}
