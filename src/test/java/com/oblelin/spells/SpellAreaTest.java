/*
 * Casts four area spells with players from SpellBeamTest.caster and fiends from
 * SpellBeamTest.dummy. Each test then waits on the spawned spell entity's own state, such as
 * charging, phase, distance travelled or removal, rather than a fixed delay. wall() and stone()
 * build and count a one-block-thick stone wall, so Hollow Purple's breaking can be measured
 * against the full count. The mobGriefing test shows the same cast leaving the wall whole. Fiend
 * losses are read as 1000 minus current health.
 */
package com.oblelin.spells;

import static com.oblelin.spells.SpellBeamTest.caster;
import static com.oblelin.spells.SpellBeamTest.dummy;
import static com.oblelin.spells.SpellBeamTest.near;
import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.Host;
import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.HellFlareEntity;
import com.oblelin.entity.HollowPurpleEntity;
import com.oblelin.registry.ModEffects;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Jobs 8, 9, 10, 14: Hell Flare, Hollow Purple, Field of Flowers, Cruel Sun. */
class SpellAreaTest {
    static void wall(int x, int z, int half, int height) {
        // The wall runs along x from x - half to x + half at a fixed z, and from y 64 up by
        // height, so half 3 and height 5 make 7 × 5 = 35 stone. Flag 2 sends each change to
        // clients without the neighbour update of flag 1.
        for (int dx = -half; dx <= half; dx++)
            for (int y = 64; y < 64 + height; y++)
                Host.level().setBlock(new BlockPos(x + dx, y, z), Blocks.STONE.defaultBlockState(), 2);
    }

    static int stone(int x, int z, int half, int height) {
        int n = 0;
        // Counts only stone over the same span that wall() fills, so an untouched wall with half 3
        // and height 5 gives 35.
        for (int dx = -half; dx <= half; dx++)
            for (int y = 64; y < 64 + height; y++)
                if (Host.level().getBlockState(new BlockPos(x + dx, y, z)).is(Blocks.STONE)) n++;
        return n;
    }

    @Test
    void hellFlareTrapsBurnsAndEnds() {
        ServerPlayer p = caster("t2flare", 2200, 0);
        FiendEntity mob = dummy(2200.5, 12.5);
        assertTrue(Host.cast(p, "hell_flare", 1));
        Host.tick(5);
        HellFlareEntity flare = near(HellFlareEntity.class, p, 3).get(0);
        assertTrue(flare.isCharging());
        while (flare.isCharging()) Host.tick(1);
        while (flare.tickCount <= flare.getShape().landing() + 1) Host.tick(1);
        // Once the charge is over and one tick past the landing tick has run, the fiend 12 blocks
        // ahead is inside the trap.
        assertTrue(flare.trapped().contains(mob.getUUID()));
        // Moving the fiend two radii away along x tests the pull: one tick later it must be back
        // within one radius of the flare.
        mob.setPos(mob.getX() + flare.getShape().radius * 2, 64, mob.getZ());
        Host.tick(1);
        assertTrue(Math.abs(mob.getX() - flare.getX()) < flare.getShape().radius, "pulled back in");
        while (!flare.isRemoved()) Host.tick(1);
        // The total loss over the flare's life must be more than the finale's share alone, damage
        // × finaleDamage, so the burn ticks count too.
        float lost = 1000 - mob.getHealth();
        assertTrue(lost > flare.getDamage() * flare.getTuning().finaleDamage(), "burn and finale: " + lost);
        Host.logout(p);
    }

    @Test
    void hollowPurpleHitsOnceCarvesAndRecastDetonates() {
        ServerPlayer p = caster("t2purple", 2400, 0);
        FiendEntity mob = dummy(2400.5, 10.5);
        // A 35-block wall stands at z 30, beyond the fiend at z 10.5.
        wall(2400, 30, 3, 5);
        assertTrue(Host.cast(p, "hollow_purple", 1));
        Host.tick(3);
        HollowPurpleEntity ball = near(HollowPurpleEntity.class, p, 5).get(0);
        while (ball.isCharging() || ball.getTravelled() < 24) Host.tick(1);
        // Once charged and 24 blocks along, the ball has passed the fiend and struck it exactly
        // once.
        assertEquals(1, ball.hitTargets().size());
        float once = 1000 - mob.getHealth();
        assertTrue(once > 0);
        assertFalse(ball.hasImpacted());
        // A second cast while the ball is in flight returns false and sets the ball off instead.
        assertFalse(Host.cast(p, "hollow_purple", 1), "recast detonates instead of casting");
        assertTrue(ball.hasImpacted());
        Host.tick(5);
        // Five ticks after the impact, some stone is gone, so fewer than 35 remain.
        assertTrue(ball.getBlocksBroken() > 0 && stone(2400, 30, 3, 5) < 35);
        Host.logout(p);
    }

    @Test
    void hollowPurpleLeavesBlocksWithMobGriefingOff() {
        ServerPlayer p = caster("t2purple2", 2600, 0);
        wall(2600, 14, 3, 5);
        GameRules.BooleanValue rule = Host.level().getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        // mobGriefing is turned off for the level and turned back on in the finally block.
        rule.set(false, Host.server());
        try {
            assertTrue(Host.cast(p, "hollow_purple", 1));
            Host.tick(3);
            HollowPurpleEntity ball = near(HollowPurpleEntity.class, p, 5).get(0);
            while (!ball.isRemoved()) Host.tick(1);
            // With the rule off, the ball runs to its end and breaks nothing.
            assertEquals(0, ball.getBlocksBroken());
            assertEquals(35, stone(2600, 14, 3, 5));
        } finally {
            rule.set(true, Host.server());
            Host.logout(p);
        }
    }

    @Test
    void fieldOfFlowersHealsCasterAndEntanglesEnemiesBelowBossHealth() {
        ServerPlayer p = caster("t2flowers", 2800, 0);
        ServerPlayer stranger = Host.player("t2stranger", 2803, 0);
        // Both players start at 6 health, so any heal shows as a rise.
        p.setHealth(6);
        stranger.setHealth(6);
        FiendEntity big = dummy(2797.5, 2.5), small = dummy(2797.5, -2.5);
        // Only the small fiend has its max health cut to 30. The big one keeps its higher health
        // and must not be rooted.
        small.getAttribute(Attributes.MAX_HEALTH).setBaseValue(30);
        assertTrue(Host.cast(p, "field_of_flowers", 1));
        while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
        // After casting ends, 60 ticks give the field time to heal and apply its effects.
        Host.tick(60);
        assertTrue(p.getHealth() > 6);
        assertTrue(p.hasEffect(ModEffects.HOPE));
        assertTrue(stranger.getHealth() > 6, "another player on no team is healed");
        assertTrue(stranger.hasEffect(ModEffects.HOPE));
        assertTrue(small.hasEffect(ModEffects.ENTANGLED));
        assertFalse(big.hasEffect(ModEffects.ENTANGLED), "boss-sized health is not rooted");
        Host.logout(stranger);
        Host.logout(p);
    }

    @Test
    void cruelSunShieldsWhileChargingThenBlastsAndBurns() {
        ServerPlayer p = caster("t2sun", 3600, 0);
        // A pitch of 6 tilts the caster's aim a little downward.
        p.setXRot(6);
        FiendEntity mob = dummy(3600.5, 16.5);
        FiendEntity biter = dummy(3601.5, 0.5);
        assertTrue(Host.cast(p, "cruel_sun", 1));
        Host.tick(25);
        CruelSunEntity sun = near(CruelSunEntity.class, p, 15).get(0);
        float hp = p.getHealth();
        // A bite while the sun is charging must leave health unchanged.
        biter.doHurtTarget(p);
        assertEquals(hp, p.getHealth(), "shielded while charging");
        while (sun.getPhase() == 0) Host.tick(1);
        // invulnerableTime is cleared so vanilla's hurt cooldown can't hide the second bite.
        p.invulnerableTime = 0;
        biter.doHurtTarget(p);
        assertTrue(p.getHealth() < hp, "no shield after release");
        while (!sun.isRemoved()) Host.tick(1);
        // The far fiend must lose at least damage × blastDamage × edgeDamage and still be burning
        // afterwards.
        assertTrue(1000 - mob.getHealth() >= sun.damage * sun.tuning.blastDamage() * sun.tuning.edgeDamage());
        assertTrue(mob.getRemainingFireTicks() > 0);
        Host.logout(p);
    }
}
