/*
 * Holds one flare's size and stage lengths and derives the absolute tick of each stage boundary
 * from them. forLevel builds a shape from seconds with zero charge; withCharge returns a copy once
 * the release tick is known. landing, burnStart, burnEnd, flashEnd and lifetime each add one stage
 * length to the one before. The constructor clamps every value to a floor, and clamping twice
 * changes nothing, so a shape rebuilt from synced data matches the one it mirrors.
 */
package com.oblelin.entity;

/**
 * Value object describing how large one Hell Flare is and how long each of its stages
 * lasts, in ticks counted from the flare's spawn.
 */
public final class HellFlareShape {
    public final int level;
    public final float radius;

    /** Tick at which the flare left the hand. */
    public final int charge;

    /** Tick at which the flare is released. */
    public int release() {
        return this.charge;
    }

    /** Ticks from release until landing. */
    public final int flight;

    /** Ticks from landing until burning starts. */
    public final int form;

    /** Ticks the flare burns. */
    public final int burn;

    /** Ticks of the final flash. */
    public final int flash;

    /** Ticks the flare lingers after the flash. */
    public final int aftermath;

    /**
     * Floors: level 1, radius 2, charge 0, flight 1, form 6, burn 20, flash 16 and aftermath 20
     * ticks.
     */
    public HellFlareShape(int level, float radius, int charge, int flight, int form, int burn, int flash, int aftermath) {
        this.level = Math.max(1, level);
        this.radius = Math.max(2.0f, radius);
        this.charge = Math.max(0, charge);
        this.flight = Math.max(1, flight);
        this.form = Math.max(6, form);
        this.burn = Math.max(20, burn);
        this.flash = Math.max(16, flash);
        this.aftermath = Math.max(20, aftermath);
    }

    /**
     * Built from seconds; the radius and the burn and aftermath times grow per level above the first.
     * The charge is left at zero.
     * @see #withCharge(int)
     */
    public static HellFlareShape forLevel(
            int level,
            double baseRadius,
            double radiusGrowth,
            int flightTicks,
            double formSeconds,
            double burnSeconds,
            double burnGrowth,
            double flashSeconds,
            double aftermathSeconds,
            double aftermathGrowth
    ) {
        // step is the number of levels above the first: level 3 with burnSeconds 5 and burnGrowth
        // 1 gives (5 + 2) * 20 = 140 burn ticks.
        int step = Math.max(1, level) - 1;
        return new HellFlareShape(
                level,
                (float) baseRadius * sizeScale(level, radiusGrowth),
                0,
                flightTicks,
                (int) Math.round(formSeconds * 20.0),
                (int) Math.round((burnSeconds + burnGrowth * step) * 20.0),
                (int) Math.round(flashSeconds * 20.0),
                (int) Math.round((aftermathSeconds + aftermathGrowth * step) * 20.0));
    }

    /** The shape, with the one number that was not known until release filled in. */
    public HellFlareShape withCharge(int charge) {
        return new HellFlareShape(this.level, this.radius, charge, this.flight, this.form, this.burn, this.flash, this.aftermath);
    }

    /** Radius multiplier for a level. */
    public static float sizeScale(int level, double radiusGrowth) {
        // Linear growth: level 3 with radiusGrowth 0.25 gives 1.5; levels below 1 count as 1.
        return 1.0f + (float) radiusGrowth * (Math.max(1, level) - 1);
    }

    /** Damage and crowd-control settings; not synced to the client. */
    public record Tuning(float tickDamage, int tickInterval, float finaleDamage, int igniteTicks, boolean trapTargets, boolean slowTargets) {
        /**
         * tickDamage and finaleDamage are multipliers on the flare's damage; tickInterval is in
         * ticks and serves as a modulus, so it must be positive.
         */
        public static final Tuning DEFAULT = new Tuning(0.1f, 5, 0.9f, 120, true, true);
    }

    // ------------------------------------------------------------------
    // Derived timings
    // ------------------------------------------------------------------

    public int landing() {
        // With charge 40, flight 20, form 14, burn 100, flash 28 and aftermath 180: landing 60,
        // burnStart 74, burnEnd 174, flashEnd 202, lifetime 382.
        return charge + flight;
    }

    public int burnStart() {
        return landing() + form;
    }

    public int burnEnd() {
        return burnStart() + burn;
    }

    public int flashEnd() {
        return burnEnd() + flash;
    }

    public int lifetime() {
        return flashEnd() + aftermath;
    }

    /** Height of the burning sphere's centre above the flare's position. */
    public float centerHeight() {
        // Radius 9 puts the centre 0.54 above the flare.
        return radius * 0.06f;
    }
}
