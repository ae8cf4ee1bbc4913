/*
 * Holds the field's geometry and balance values: a box padded around the caster, step sizes that
 * shrink as something nears that box, nearest-point and per-axis separation helpers, and a
 * strength curve for visuals. InfinityLogic measures gaps to the shell with closest and between,
 * slows projectiles and bodies with step, and reads drain and player rules from Tuning.
 */
package com.oblelin.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry of the Infinity field: the caster's bounding box, padded into a shell.
 */
public final class InfinityShape {
    /** Padding of the shell around the caster's body that projectiles are held against. */
    public static final double SHELL = 0.6;
    /** Padding of the shell around the caster's body that living bodies and melee hits meet. */
    public static final double SKIN = 0.5;
    /** Fraction of the remaining gap a held projectile may close per tick. */
    public static final double RATE = 0.45;
    /** Slower rate for pressed bodies. */
    public static final double BODY_RATE = 0.12;
    public static final int FLARE = 14;
    public static final int FADE = 16;

    /**
     * Balance values of a field: mana drained per contact kind (percent of max mana), the mana level at which
     * the field breaks, ticks between drains, and whether players are held.
     */
    public record Tuning(
            float projectilePercent,
            float meleePercent,
            float holdPercent,
            float minMana,
            int drainPause,
            boolean affectPlayers
    ) {
        /**
         * Each contact kind costs 10% of max mana; the field breaks at 0 mana, pauses 20 ticks
         * between drains, and holds players.
         */
        public static final Tuning DEFAULT = new Tuning(10.0f, 10.0f, 10.0f, 0.0f, 20, true);
    }

    private InfinityShape() {}

    /**
     * Projectiles use the faster RATE.
     */
    public static double step(double gap, double radius) {
        return step(gap, radius, RATE);
    }

    /** How far something at this gap may close in one tick; the nearer it is, the smaller the step. */
    public static double step(double gap, double radius, double rate) {
        // A gap of zero or less allows no step at all.
        if (gap <= 0) return 0;
        // Inside the radius the step grows with the gap squared. With radius 3 and rate 0.45, gap
        // 1.5 gives 1.5 * 0.45 * 0.5 = 0.3375; at gap 3 or more it is gap * rate.
        return gap * rate * Math.min(1.0, gap / radius);
    }

    /** Closest point inside the box to the given point. */
    public static Vec3 closest(AABB field, Vec3 point) {
        return new Vec3(
                Mth.clamp(point.x, field.minX, field.maxX),
                Mth.clamp(point.y, field.minY, field.maxY),
                Mth.clamp(point.z, field.minZ, field.maxZ)
        );
    }

    /** Per-axis gap from one box to another; zero on axes where they overlap. */
    public static Vec3 between(AABB field, AABB entity) {
        return new Vec3(
                apart(field.minX, field.maxX, entity.minX, entity.maxX),
                apart(field.minY, field.maxY, entity.minY, entity.maxY),
                apart(field.minZ, field.maxZ, entity.minZ, entity.maxZ)
        );
    }

    private static double apart(double fieldMin, double fieldMax, double entityMin, double entityMax) {
        // Positive when the entity lies past the field's max and negative when it lies below its
        // min, so the vector points from field to entity.
        if (entityMin > fieldMax) return entityMin - fieldMax;
        if (entityMax < fieldMin) return entityMax - fieldMin;
        return 0;
    }

    /** Visual strength from charge and flare over a faint idle level, scaled by fade. */
    public static float strength(float charge, float flare, float fade) {
        float bed = 0.12f;
        // With charge 0, flare 0 and fade 1 the result is 0.12; a flare of 0.5 gives 0.12 + 0.88 *
        // 0.5 = 0.56; a fade of 0 gives 0.
        return Mth.clamp((bed + (1 - bed) * Math.max(flare, charge)) * fade, 0, 1);
    }
}
