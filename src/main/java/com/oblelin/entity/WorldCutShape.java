/*
 * Holds the fixed numbers of one World Cutting Slash: phase lengths in ticks, edge speed and
 * geometry, and a Tuning record of hit rules. The constructor raises every value to a floor, and
 * of converts seconds to ticks for the timing fields only. The phase accessors lay the charge out
 * as scales, repulsion, stars and hush back to back, and lifetime places the end past launch.
 * halfWidth, bow, span and smooth give the eased fractions used to size and time the wall.
 */
package com.oblelin.entity;

/**
 * Timings and geometry of the World Cutting Slash. Timings are given in
 * seconds and turned into ticks in one place.
 */
public final class WorldCutShape {
    /**
     * These are the four charge phases in ticks; charge() sums them, so with the floors the
     * shortest charge is 26 ticks.
     */
    public final int scales;
    public final int repulsion;
    public final int stars;
    public final int hush;
    /** Blocks the leading edge advances per tick. */
    public final float speed;
    /** Half-width the wall starts out at. */
    public final float startHalf;
    /** Length of the tear, in ticks. */
    public final int tear;
    public final float range;
    public final float halfHeight;
    public final float tearWidth;
    /** Deepest the wall bows at its sides. */
    public final float curve;
    public final float aimRange;
    public final float aimFallback;
    /** Ticks the tear takes to close; always shorter than the tear itself. */
    public final int closing;
    public final float wake;
    public final float aimMin;

    /**
     * Ticks the entity lives on after the tear, added in lifetime.
     */
    public static final int AFTERGLOW = 14;

    public WorldCutShape(int scales, int repulsion, int stars, int hush,
            float speed, float startHalf, int tear, float range,
            float halfHeight, float tearWidth, float curve,
            float aimRange, float aimFallback, int closing, float wake,
            float aimMin) {
        // Every value has a floor, so no phase is shorter than its minimum and no size reaches
        // zero; for example, scales 3 becomes 8.
        this.scales = Math.max(8, scales);
        this.repulsion = Math.max(8, repulsion);
        this.stars = Math.max(8, stars);
        this.hush = Math.max(2, hush);
        this.speed = Math.max(0.5f, speed);
        this.startHalf = Math.max(0.2f, startHalf);
        this.tear = Math.max(16, tear);
        this.range = Math.max(4, range);
        this.halfHeight = Math.max(2, halfHeight);
        this.tearWidth = Math.max(0.2f, tearWidth);
        this.curve = Math.max(0, curve);
        this.aimRange = Math.max(8, aimRange);
        this.aimFallback = Math.max(4, aimFallback);
        // tear is at least 16, so the upper bound tear-2 is at least 14, the clamp range is never
        // empty, and closing always ends up shorter than tear.
        this.closing = Math.max(2, Math.min(this.tear - 2, closing));
        this.wake = Math.max(1, wake);
        this.aimMin = Math.max(1, aimMin);
    }

    /** A shape from timings in seconds, converted to ticks here once. */
    public static WorldCutShape of(double scales, double repulsion, double stars, double hush, double speed,
            double startHalf, double tear, double range, double halfHeight, double tearWidth, double curve,
            double aimRange, double aimFallback, double closing, double wake, double aimMin) {
        // Only the timing arguments go through ticks; sizes and speed are just narrowed to float,
        // so speed stays in blocks per tick.
        return new WorldCutShape(ticks(scales), ticks(repulsion), ticks(stars), ticks(hush), (float) speed,
                (float) startHalf, ticks(tear), (float) range, (float) halfHeight, (float) tearWidth, (float) curve,
                (float) aimRange, (float) aimFallback, ticks(closing), (float) wake, (float) aimMin);
    }

    private static int ticks(double seconds) {
        // At 20 ticks per second with rounding, 1.5 s becomes 30 ticks and 0.03 s becomes 1,
        // before the constructor's floors apply.
        return (int) Math.round(seconds * 20.0);
    }

    public record Tuning(float damage, float healthPercent, boolean ignoreDefenses, boolean ignoreInvulnerability,
            boolean affectBosses, boolean killBosses, boolean affectPlayers, boolean affectAllies,
            boolean cutProjectiles, int maxTargets, float thickness, float push, boolean slowCaster) {
        /**
         * DEFAULT cuts players and projectiles but spares allies, caps a flight at 48 targets, and
         * uses thickness 3, push 0.35 and a slowed caster.
         */
        public static final Tuning DEFAULT = new Tuning(1.0f, 35.0f, true, true, true, true, true, false, true, 48,
                3.0f, 0.35f, true);
    }

    // ---- the phases, in ticks from the start of the charge ---------------

    /** Total length of the charge: scales, repulsion, stars and hush. */
    public int charge() { return scales + repulsion + stars + hush; }

    /** Where the repulsion phase lives: the scales run 0..this. */
    public int repulsionStart() { return scales; }

    /** Where the stars phase begins. */
    public int starsStart() { return scales + repulsion; }

    /** Where the stars run out and the hush begins. */
    public int hushStart() { return scales + repulsion + stars; }

    /**
     * The tick the cut is discarded at, for a crossing that took
     * {@code travel} ticks to cover.
     */
    public int lifetime(int launch, int travel) {
        // Counted from launch, so the charge ticks before it are already in launch; the entity
        // outlasts the tear by AFTERGLOW.
        return launch + travel + tear + AFTERGLOW;
    }

    // ---- the swell -------------------------------------------------------

    /**
     * The bow of the wall at a fraction of the way out, growing with the
     * width up to {@link #curve} at full width.
     */
    public float bow(float fraction) {
        // Full width here is half the range, so at fraction 1 halfWidth returns range/2 and the
        // bow is exactly curve, while at fraction 0 it is curve*startHalf/(range/2).
        float halfRange = this.range * 0.5f;
        return curve * halfWidth(fraction, halfRange) / halfRange;
    }

    /**
     * The half-width at a fraction of the way out, grown from
     * {@link #startHalf} to {@code full}.
     */
    public float halfWidth(float fraction, float full) {
        float f = Math.max(0, Math.min(1, fraction));
        // ease-out: widens fast at first and slows towards full width
        f = 1 - (1 - f) * (1 - f);
        // The fraction is clamped, so values outside 0..1 hold at the ends; with startHalf 1, full
        // 10 and fraction 0.5 the eased f is 0.75, giving 1 + 9*0.75 = 7.75.
        return startHalf + (full - startHalf) * f;
    }

    // ---- easing helpers over a phase window ------------------------------

    /** The 0→1 within a window, clamped — a degenerate window reads as already done. */
    public static float span(float t, float from, float to) {
        if (to <= from) {
            // For a window of from 5 to 5, t = 5 gives 1 and t = 4 gives 0, so it reads as done
            // only once t reaches the end.
            return t >= to ? 1.0f : 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (t - from) / (to - from)));
    }

    /** And eased, so parts start and finish smoothly rather than with a snap. */
    public static float smooth(float t, float from, float to) {
        // smoothstep: slow to start and slow to land
        float x = span(t, from, to);
        // Ends stay at 0 and 1 and the middle stays at 0.5, while x = 0.25 gives 0.15625.
        return x * x * (3.0f - 2.0f * x);
    }
}
