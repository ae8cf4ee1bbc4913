/*
 * Drives Geppo through the client's jump key and checks server-side GeppoLogic against the
 * client-side GeppoClient flag. The order matters: cast and wait out casting, one more tick, a
 * kick that spends one jump, two falls of which only the first is cushioned, then waiting out the
 * window and checking that a later jump does not reopen it.
 */
package com.oblelin.spells;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.Host;
import com.oblelin.client.GeppoClient;
import com.oblelin.movement.GeppoLogic;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 17: Geppo's air-jump window, kicked from the client's jump key through the payloads. */
class SpellGeppoClientTest {
    /**
     * The key is down for exactly one tick, then up for one tick before returning.
     */
    static void jump() {
        Minecraft.getInstance().options.keyJump.setDown(true);
        Host.tick(1);
        Minecraft.getInstance().options.keyJump.setDown(false);
        Host.tick(1);
    }

    @Test
    void kickSpendsAJumpCushionsTheFallAndTheWindowEnds() {
        ServerPlayer p = Host.viewer();
        Host.floor(2600, 300, 8);
        p.teleportTo(2600.5, 64, 300.5);
        MagicData.getPlayerMagicData(p).setMana(MagicData.getPlayerMagicData(p).getMana() + 1000);
        assertTrue(Host.cast(p, "geppo", 1));
        while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
        Host.tick(1);
        assertTrue(GeppoLogic.has(p));
        assertTrue(GeppoClient.active());
        int jumps = GeppoLogic.jumpsLeft(p);
        jump();
        assertEquals(jumps - 1, GeppoLogic.jumpsLeft(p), "the kick payload spent a jump");
        float hp = p.getHealth();
        // A 12-block fall with multiplier 1 would hurt, so unchanged health shows the cushion; the
        // same fall again must then hurt.
        p.causeFallDamage(12, 1, p.damageSources().fall());
        assertEquals(hp, p.getHealth(), "cushioned");
        p.causeFallDamage(12, 1, p.damageSources().fall());
        assertTrue(p.getHealth() < hp, "one cushion only");
        p.setHealth(p.getMaxHealth());
        while (GeppoLogic.has(p)) Host.tick(1);
        Host.tick(1);
        assertFalse(GeppoClient.active(), "window ended on the client too");
        jump();
        assertFalse(GeppoLogic.has(p));
        p.teleportTo(0.5, 64, 0.5);
    }
}
