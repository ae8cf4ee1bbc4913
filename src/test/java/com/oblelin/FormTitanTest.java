/*
 * Tests the three titan forms on the server. The two static helpers are also used by
 * FormTitanClientTest: titan() equips a serum, casts the transformation and ticks until the ridden
 * titan is ALIVE, and fiend() spawns a 500-health target. Each test logs in its own player at a
 * separate x (5200 to 5800) on its own stone floor, checks one form's behaviour against fiends and
 * the rider, then discards the fiends and logs out.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.entity.AttackTitanEntity;
import com.oblelin.entity.FiendEntity;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.titan.ArmoredPlates;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanPhase;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

class FormTitanTest {
    /** A player wearing the serum who has cast the transformation; ticked until the titan stands. */
    static RiddenTitan titan(ServerPlayer player, Item serum) {
        // Equipping must succeed before the cast; without a serum the cast returns false, as the
        // first test checks.
        assertTrue(CuriosStandIn.equip(player, new ItemStack(serum)));
        assertTrue(Host.cast(player, "titan_transformation", 1));
        // A successful cast mounts the player at once, so the vehicle is the titan, starting in
        // BITING.
        RiddenTitan titan = (RiddenTitan) player.getVehicle();
        assertEquals(TitanPhase.BITING, titan.phase());
        // At most 400 ticks, leaving early once ALIVE; if it never gets there the next assertion
        // fails instead of looping on.
        for (int i = 0; i < 400 && titan.phase() != TitanPhase.ALIVE; i++) Host.tick(1);
        assertEquals(TitanPhase.ALIVE, titan.phase());
        return titan;
    }

    /**
     * Spawns a BERSERK_FIEND at y 64, on top of the y 63 floor Host builds.
     */
    static FiendEntity fiend(double x, double z) {
        FiendEntity fiend = ModEntities.BERSERK_FIEND.get().create(Host.level());
        fiend.moveTo(x, 64, z, 0, 0);
        // Max health is raised before setHealth, because setHealth clamps to the current maximum;
        // setting 500 first would leave the type's default.
        fiend.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        fiend.setHealth(500);
        Host.level().addFreshEntity(fiend);
        return fiend;
    }

    @Test
    void attackTitanStandsAndItsSkillStrikes() {
        ServerPlayer player = Host.player("FormTitan1", 5200, 0);
        // Before any serum is equipped the transformation cast is refused.
        assertFalse(Host.cast(player, "titan_transformation", 1), "no serum");
        float mana = MagicData.getPlayerMagicData(player).getMana();
        RiddenTitan titan = titan(player, ModItems.ATTACK_TITAN_SERUM.get());
        assertInstanceOf(AttackTitanEntity.class, titan);
        // Placed 5 blocks along z from the player, inside the stomp's reach as the health check
        // expects.
        FiendEntity target = fiend(5200.5, 5);
        assertTrue(Host.cast(player, "attack_titan_stomp", 1));
        Host.tick(60);
        assertTrue(target.getHealth() < 500, "stomp");
        // A second cast right after the first is refused while the skill cools down.
        assertFalse(Host.cast(player, "attack_titan_stomp", 1), "skill cooldown");
        target.discard();
        Host.logout(player);
    }

    @Test
    void riderIsHeldPaysUpkeepAndLandsSoftly() {
        ServerPlayer player = Host.player("FormTitan2", 5400, 0);
        RiddenTitan titan = titan(player, ModItems.ATTACK_TITAN_SERUM.get());
        // stopRiding is called but the player must still be on the same titan, and a posted
        // teleport event must come back cancelled.
        player.stopRiding();
        assertSame(titan, player.getVehicle(), "dismount refused");
        assertTrue(NeoForge.EVENT_BUS.post(new EntityTeleportEvent(player)).isCanceled(), "teleport refused");
        // A skill of another titan form cannot be cast from an Attack Titan.
        assertFalse(Host.cast(player, "colossal_titan_stomp", 1), "other titan's skill");
        MagicData data = MagicData.getPlayerMagicData(player);
        // Mana is set to 0 before every tick, for at most 45 ticks, until upkeep can no longer be
        // paid and the phase leaves ALIVE.
        for (int i = 0; i < 45 && titan.phase() == TitanPhase.ALIVE; i++) {
            data.setMana(0);
            Host.tick(1);
        }
        assertEquals(TitanPhase.DYING, titan.phase(), "out of mana");
        // 110 ticks lets DYING run out and drop the rider.
        Host.tick(110);
        assertNull(player.getVehicle());
        float health = player.getHealth();
        // A 30-block fall right after leaving the titan costs no health; after 60 more ticks on
        // the ground the same fall hurts.
        player.causeFallDamage(30, 1, player.damageSources().fall());
        assertEquals(health, player.getHealth(), "landing cushion");
        Host.tick(60);
        player.causeFallDamage(30, 1, player.damageSources().fall());
        assertTrue(player.getHealth() < health, "cushion spent on the ground");
        Host.logout(player);
    }

    @Test
    void colossalBlastsOnFormingAndSteams() {
        ServerPlayer player = Host.player("FormTitan3", 5600, 0);
        // Spawned before the transformation so that the blast on forming, 10 blocks away, hits it.
        FiendEntity near = fiend(5600.5, 10);
        RiddenTitan titan = titan(player, ModItems.COLOSSAL_TITAN_SERUM.get());
        assertTrue(near.getHealth() < 500, "blast");
        FiendEntity steamed = fiend(5600.5, 12);
        assertTrue(Host.cast(player, "colossal_titan_steam_burst", 1));
        Host.tick(60);
        // The steam burst must both damage the fiend 12 blocks away and set it on fire.
        assertTrue(steamed.getHealth() < 500 && steamed.isOnFire(), "steam");
        near.discard();
        steamed.discard();
        Host.logout(player);
    }

    @Test
    void armoredPlatesWearAndChargeHits() {
        ServerPlayer player = Host.player("FormTitan4", 5800, 0);
        ArmoredTitanEntity titan = (ArmoredTitanEntity) titan(player, ModItems.ARMORED_TITAN_SERUM.get());
        FiendEntity front = fiend(5800.5, 4);
        float health = titan.getHealth();
        double plates = plates(titan);
        // A 40-damage mob attack from the front fiend must wear plate health down and cost the
        // titan less than 20 health (40 * 0.5).
        assertTrue(titan.hurt(titan.damageSources().mobAttack(front), 40));
        assertTrue(plates(titan) < plates, "a plate wore");
        assertTrue(health - titan.getHealth() < 40 * 0.5, "the plate took most of it");
        FiendEntity ahead = fiend(5800.5, 6);
        assertTrue(Host.cast(player, "armored_titan_shoulder_charge", 1));
        // isCharging takes the current game time, so it reads true right after the cast.
        assertTrue(titan.isCharging(Host.level().getGameTime()));
        Host.tick(5);
        // Five ticks is enough for the charge to reach the fiend 6 blocks ahead.
        assertTrue(ahead.getHealth() < 500, "charge hit");
        Host.tick(80);
        front.discard();
        ahead.discard();
        Host.logout(player);
    }

    /**
     * Total plate health over every ArmoredPlates.Zone, so wear on any single zone lowers it.
     */
    private static double plates(ArmoredTitanEntity titan) {
        double sum = 0;
        for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) sum += titan.plateHealth(zone);
        return sum;
    }
}
