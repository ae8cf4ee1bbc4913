/*
 * Supplies the ball's pure geometry and timing, which CruelSunLogic and the entity read each tick.
 * The orb radius is a function of phase and tick count alone. The blast front and fade are eased
 * curves over fixed tick counts, and the charge position is an offset from the caster's body.
 * Tuning bundles the per-ball tunables, with DEFAULT as the built-in set.
 */
package com.oblelin.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Pure math for the Cruel Sun's ball, kept apart from {@link CruelSunEntity}: its size by
 * phase, the travel of the blast front, and where a held ball sits.
 */
public final class CruelSunShape {
    /**
     * Holds only static members and is never instantiated.
     */
    private CruelSunShape() {
    }

    /**
     * CruelSunLogic compares these phase ids with the entity's phase and discards a ball whose
     * phase matches none.
     */
    public static final int PHASE_CHARGE = 0;
    public static final int PHASE_FLIGHT = 1;
    public static final int PHASE_BLAST = 2;

    /** Heat radius around a charging ball, in orb radii. */
    public static final float HEAT_EDGE = 2.0F;

    /** Fraction of the body added during flight, reached over {@link #FLIGHT_GROW_TICKS}. */
    public static final float FLIGHT_GROWTH = 0.20F;
    /**
     * Flight growth reaches its full 20% after 30 ticks; after 15 ticks the ball is 1.1 times its
     * base size.
     */
    public static final float FLIGHT_GROW_TICKS = 30.0F;

    /**
     * Charge stages, in ticks: a small ignition, a quick eruption to most of the size,
     * then a slower late swell to the full size.
     */
    public static final int IGNITE_TICKS = 20;
    /**
     * Ignition runs from tick 0 to 20, eruption from 20 to 45 and the swell from 45 to 100. A
     * default 120-tick charge therefore reaches full size 20 ticks before launch.
     */
    public static final int ERUPT_TICKS = 25;
    public static final int SWELL_TICKS = 55;

    /**
     * Ticks the blast front takes to reach the full radius; blast damage is dealt while it grows.
     */
    public static final int BLAST_GROW = 10;

    /** Total length of the blast phase, in ticks. */
    public static final int BLAST_TICKS = 70;

    /** Fade fraction past which the lingering heat stops. */
    public static final float LINGER_CUTOFF = 0.6F;

    /** Length of the heat trail behind a flying ball, in orb radii. */
    public static final float TRAIL_LENGTH = 3.0F;

    /**
     * Radius of that trail as a fraction of the body's radius, at the ball and at its tip.
     */
    public static final float TRAIL_WIDTH = 0.90F;
    public static final float TRAIL_TIP = 0.15F;

    /** How much the lingering heat widens as the blast fades, as a fraction of the radius. */
    public static final float FADE_SWELL = 0.08F;

    /**
     * Size of the body at a phase, from that phase's tick count alone.
     *
     * @param chargeTicks ticks spent holding
     * @param flightTicks ticks spent flying so far
     */
    public static float orbRadius(float base, int phase, float chargeTicks, float flightTicks) {
        return switch (phase) {
            case PHASE_CHARGE -> {
                if (chargeTicks < IGNITE_TICKS) {
                    // Ignition grows linearly from 6% to 9% of base, so tick 10 gives 0.075 of
                    // base.
                    yield base * (0.06F + 0.03F * chargeTicks / IGNITE_TICKS);
                }
                float erupt = Math.min(1.0F, (chargeTicks - IGNITE_TICKS) / (float) ERUPT_TICKS);
                // A cubic ease-out: at tick 30, erupt is 0.4, which eases to 0.784. The size is
                // then 0.09 + 0.596 = 0.686 of base.
                erupt = 1.0F - (1.0F - erupt) * (1.0F - erupt) * (1.0F - erupt);
                // The late swell adds the last part of the size after the eruption.
                float swell = Mth.clamp((chargeTicks - IGNITE_TICKS - ERUPT_TICKS) / (float) SWELL_TICKS, 0.0F, 1.0F);
                // The three parts add to 1, so the size is 0.09 of base at tick 20, 0.85 at tick
                // 45 and the full base from tick 100.
                yield base * (0.09F + 0.76F * erupt + 0.15F * swell);
            }
            // Both flight and blast take this branch, growing linearly from base to 1.2 times
            // base.
            default -> base * (1.0F + FLIGHT_GROWTH * Math.min(1.0F, flightTicks / FLIGHT_GROW_TICKS));
        };
    }

    /**
     * How far outward the blast front has traveled.
     *
     * <p>It leaves on the first tick and decelerates into the rest of its reach.
     */
    public static float blastFront(float radius, float blastTicks) {
        float t = Math.min(1.0F, blastTicks / (float) BLAST_GROW);
        // A quadratic ease-out: at tick 5, t is 0.5 and the front is at 0.75 of the radius. From
        // tick 10 on it sits at the full radius.
        return radius * (1.0F - (1.0F - t) * (1.0F - t));
    }

    /** How far through the lingering climax the ball is, from 0 to 1. */
    public static float blastFade(float blastTicks) {
        // Fade is 0 through tick 10 and reaches 1 at tick 70; tick 40 gives 0.5.
        return Mth.clamp((blastTicks - BLAST_GROW) / (float) (BLAST_TICKS - BLAST_GROW), 0.0F, 1.0F);
    }

    /**
     * Where a held ball sits: above the caster, shifted toward the main hand and following
     * the body's rotation.
     */
    public static Vec3 chargeCenter(LivingEntity owner, float partial, float orbRadius) {
        // The vector (-cos, -sin) of the body yaw lies sideways to the facing, and its sign
        // follows the main arm. The ball's bottom sits 2.2 above the head; a 1.8-tall caster with
        // an orb of 1 holds it 5 blocks above the feet.
        float bodyYaw = Mth.lerp(partial, owner.yBodyRotO, owner.yBodyRot) * (float) (Math.PI / 180.0);
        double side = owner.getMainArm() == HumanoidArm.LEFT ? -HAND_OFFSET : HAND_OFFSET;
        return owner.getPosition(partial).add(
                -Mth.cos(bodyYaw) * side,
                owner.getBbHeight() + 2.2 + orbRadius,
                -Mth.sin(bodyYaw) * side);
    }

    /**
     * The sideways shift in blocks, negated for a left main arm.
     */
    private static final double HAND_OFFSET = 0.36;

    /** Tunables for one ball; {@link #DEFAULT} holds the built-in values. */
    public record Tuning(
            int chargeTicks,
            double speed,
            double range,
            float heatDamage,
            int heatInterval,
            float blastDamage,
            float edgeDamage,
            double knockback,
            int blastBurnTicks,
            int heatBurnTicks,
            boolean slowCaster,
            boolean shieldCaster,
            boolean catchFire,
            boolean breakBlocks,
            boolean startFires) {
        /**
         * With these values a ball flies 60 ticks to its 96-block range and heats every 5 ticks.
         * Its edge takes 40% of the blast damage, and only the blast sets bodies on fire. World
         * damage is off by default.
         */
        public static final Tuning DEFAULT = new Tuning(
                120,
                1.6,
                96.0,
                0.045F,
                5,
                1.0F,
                0.4F,
                2.2,
                120,
                0,
                true,
                true,
                false,
                false,
                false);
    }
}
