/*
 * Works out where the apostle's breath starts, how far it reaches, how long to wait between
 * breaths, and whom each pulse burns. Every tuning number is read from BerserkerConfig on each
 * call, so a config change applies to the next breath. burnCone first collects candidates from a
 * cube around the mouth. It then drops each one that fails the surface distance, cone angle or
 * line-of-sight test before hurting it and setting it alight. A static counter, shared by every
 * apostle in the same game instance, records how many breaths have started.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import java.util.List;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers behind the apostle's breath: where the breath comes from, how far it reaches, who it
 * burns, and how long to wait between breaths. Every number comes from {@link BerserkerConfig}
 * on each use.
 *
 * Each fire pulse damages only if every check passes (inside the cone, line of sight to them,
 * non-hostile) - so a wall saves you.
 */
public final class ApostleBreath {
    /** How far in front of the apostle's position the breath starts. */
    public static final double MOUTH_FORWARD_BLOCKS = 7.8;
    /** How high above the apostle's position the breath starts. */
    public static final double MOUTH_HEIGHT_BLOCKS = 2.70;
    /**
     * Converts the config's seconds into game ticks.
     */
    private static final int TICKS_PER_SECOND = 20;

    /**
     * Bumped by countBreath and read or cleared through the test helpers.
     */
    private static int breathCountForTests;

    private ApostleBreath() {
    }

    /** Where the breath comes out for the given horizontal facing. */
    public static Vec3 mouthFacing(Mob apostle, Vec3 horizontalFacing) {
        // The offset scales with the length of horizontalFacing, so it is expected to be a unit
        // vector. For example, facing (1, 0, 0) puts the mouth 7.8 blocks along +X and 2.7 blocks
        // up.
        return apostle.position()
                .add(horizontalFacing.scale(MOUTH_FORWARD_BLOCKS))
                .add(0.0, MOUTH_HEIGHT_BLOCKS, 0.0);
    }

    public static double reachBlocks() {
        // Not clamped here; ApostleBreathGoal treats a reach of zero or less as "no breath".
        return BerserkerConfig.number(BerserkerKey.APOSTLE_BREATH_REACH);
    }

    /** The configured wait between breaths, in ticks. */
    public static int waitTicks() {
        // For example, 3.5 seconds gives 3.5 × 20 = 70 ticks, rounded to the nearest tick.
        return (int) Math.round(BerserkerConfig.number(BerserkerKey.APOSTLE_BREATH_SECONDS)
                * TICKS_PER_SECOND);
    }

    /** Burn every hittable entity inside the breath cone hanging off {@code mouth}. */
    public static void burnCone(Mob apostle, Vec3 mouth, Vec3 facing) {
        double reach = reachBlocks();
        // The config value acts as a half-angle in degrees. With 30, coneCos is about 0.866, so a
        // target 45° off the facing (dot about 0.707) is left out.
        double coneCos = Math.cos(Math.toRadians(BerserkerConfig.number(BerserkerKey.APOSTLE_BREATH_CONE)));
        float damage = (float) BerserkerConfig.number(BerserkerKey.APOSTLE_BREATH_DAMAGE);
        int fireTicks = (int) Math.round(BerserkerConfig.number(BerserkerKey.APOSTLE_BREATH_BURN_SECONDS)
                * TICKS_PER_SECOND);

        // This cube of side 2 × reach only narrows the candidates; the real distance is checked
        // per entity below.
        AABB sweep = new AABB(mouth, mouth).inflate(reach);
        // Leaves out the apostle himself, dead entities, anything that is an Enemy, and creative
        // or spectator players.
        List<LivingEntity> caught = apostle.level().getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e != apostle
                        && e.isAlive()
                        && !(e instanceof Enemy)
                        && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(e));

        for (LivingEntity e : caught) {
            Vec3 toThem = e.getBoundingBox().getCenter().subtract(mouth);
            double dist = toThem.length();
            // Reach is measured to their surface, not their middle, so a big mob at the edge of the
            // breath still catches it.
            if (dist > reach + e.getBbWidth() / 2.0) {
                continue;
            }
            // Point-blank is always in the breath.
            if (dist >= e.getBbWidth() && toThem.normalize().dot(facing) < coneCos) {
                continue;
            }
            // Line of sight is tested from the apostle himself, not from the mouth point.
            if (!apostle.hasLineOfSight(e)) {
                continue;
            }

            // A damage setting of zero skips the hit entirely but still lets the fire below apply.
            if (damage > 0.0F) {
                e.hurt(apostle.damageSources().mobAttack(apostle), damage);
            }
            // A burn that never shortens one still going, applied even at 0 damage.
            if (fireTicks > e.getRemainingFireTicks()) {
                e.setRemainingFireTicks(fireTicks);
            }
        }
    }

    /**
     * Called by ApostleBreathGoal once per breath, on the tick the flames start.
     */
    public static void countBreath() {
        breathCountForTests++;
    }

    public static void resetCountForTests() {
        breathCountForTests = 0;
    }

    public static int countForTests() {
        return breathCountForTests;
    }
}
