/*
 * Tests the three Crescent Rose spells: the shift between scythe and rifle, Crimson Requiem and
 * Silver Eyes. wielder hands a player the rose in the main hand and lets a tick pass; tough places
 * a living entity at y 64 with 500 health, so damage can be read as 500 minus health. Each test
 * stands at its own x coordinate (4600, 4800, 5000).
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.entity.FiendEntity;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.CrescentRoseLogic;
import com.oblelin.item.SilverEyesLogic;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class FormCrescentTest {
    private static ServerPlayer wielder(String name, int x) {
        ServerPlayer player = Host.player(name, x, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CRESCENT_ROSE.get()));
        Host.tick(1);
        return player;
    }

    private static <T extends LivingEntity> T tough(T entity, double x, double z) {
        entity.moveTo(x, 64, z, 0, 0);
        entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        entity.setHealth(500);
        return entity;
    }

    @Test
    void shiftFlipsTheHeldRoseOnceSettled() {
        ServerPlayer player = Host.player("FormShift", 4600, 0);
        assertFalse(Host.cast(player, "crescent_shift", 1), "needs the rose in hand");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CRESCENT_ROSE.get()));
        // The stack is read back from the hand and later checked again, so the shift has to change
        // this same stack in place.
        ItemStack rose = player.getMainHandItem();
        assertFalse(CrescentRoseItem.rifle(rose));
        assertTrue(Host.cast(player, "crescent_shift", 1));
        assertTrue(CrescentRoseItem.rifle(rose));
        Host.tick(2);
        // Two ticks after a shift the rose is still changing and a new shift is refused; 40 more
        // ticks let it settle.
        assertFalse(Host.cast(player, "crescent_shift", 1), "still changing");
        Host.tick(40);
        assertTrue(Host.cast(player, "crescent_shift", 1));
        assertFalse(CrescentRoseItem.rifle(rose));
        Host.logout(player);
    }

    @Test
    void requiemDancesWithHitsScaledBySpellPower() {
        ServerPlayer player = wielder("FormRequiem", 4800);
        // Blood spell power 2 doubles the spell's flat power of 1 to 2.
        player.getAttribute(AttributeRegistry.BLOOD_SPELL_POWER).setBaseValue(2);
        ServerPlayer target = tough(Host.server().login("FormRequiemTarget"), 4800.5, 3);
        assertTrue(Host.cast(player, "crimson_requiem", 1));
        assertTrue(CrescentRoseLogic.busy(player));
        float first = 0;
        // Up to 20 ticks are allowed for the first pulse to land; the loop stops at the first
        // damage seen.
        for (int i = 0; i < 20 && first == 0; i++) {
            Host.tick(1);
            first = 500 - target.getHealth();
        }
        // 14 times 0.35 is 4.9, times the power of 2 gives 9.8 for the first pulse.
        assertEquals(14 * 0.35f * 2, first, 0.01f, "first tornado pulse");
        Host.tick(80);
        assertFalse(CrescentRoseLogic.busy(player));
        // Once the dance ends after 80 more ticks, total damage must pass 60.
        assertTrue(500 - target.getHealth() > 60, "cuts and finisher");
        Host.logout(target);
        Host.logout(player);
    }

    @Test
    void silverEyesHurtBleedAndPetrify() {
        ServerPlayer player = wielder("FormEyes", 5000);
        FiendEntity fiend = tough(ModEntities.BERSERK_FIEND.get().create(Host.level()), 5000.5, 5);
        Host.level().addFreshEntity(fiend);
        assertTrue(Host.cast(player, "silver_eyes", 1));
        // 470 means the cast dealt 30 on the same tick, before any bleed.
        assertEquals(470, fiend.getHealth(), 0.01f);
        assertTrue(SilverEyesLogic.petrified(fiend));
        Host.tick(45);
        assertTrue(fiend.getHealth() < 470, "bleed");
        float health = player.getHealth();
        // A 6-point mob attack from the petrified fiend must leave the player's health unchanged.
        player.hurt(player.damageSources().mobAttack(fiend), 6);
        assertEquals(health, player.getHealth(), "petrified attackers deal nothing");
        Host.tick(60);
        // By 105 ticks after the cast the petrify has worn off.
        assertFalse(SilverEyesLogic.petrified(fiend));
        // The fiend is not a player, so it is discarded rather than logged out.
        fiend.discard();
        Host.logout(player);
    }
}
