/*
 * Holds the immutable timing and size of one beam. Stage lengths in ticks are raised to minimums
 * in the constructor, and methods turn them into absolute tick boundaries counted from the spawn.
 * The charge ends at blue + red + fusion, the flight starts release ticks after the launch, and
 * the entity ends flash + aftermath ticks after the impact. Tuning holds the per-beam damage,
 * motion and block settings separately.
 */
package com.oblelin.entity;

/**
 * The timing and size of the beam: how long each stage lasts, in ticks, and how big the blast and
 * the ball are.
 */
public final class HollowPurpleShape {

    public final int blue;
    public final int red;
    public final int fusion;
    public final int release;
    public final int flash;
    public final int aftermath;
    public final float blastRadius;
    public final float ball;

    public HollowPurpleShape(int blue, int red, int fusion, int release, int flash, int aftermath,
                             float blastRadius, float ball) {
        // Every stage has a floor: a blue of 2 ticks becomes 6, and a fusion of 10 becomes 20.
        this.blue = Math.max(6, blue);
        this.red = Math.max(6, red);
        this.fusion = Math.max(20, fusion);
        this.release = Math.max(2, release);
        this.flash = Math.max(10, flash);
        this.aftermath = Math.max(20, aftermath);
        this.blastRadius = Math.max(2, blastRadius);
        this.ball = Math.max(0.5f, ball);
    }

    /** Built from config seconds. */
    public static HollowPurpleShape of(double blue, double red, double fusion, double release,
                                       double flash, double aftermath, double blastRadius, double ball) {
        return new HollowPurpleShape(ticks(blue), ticks(red), ticks(fusion), ticks(release),
                ticks(flash), ticks(aftermath), (float) blastRadius, (float) ball);
    }

    private static int ticks(double seconds) {
        // Twenty ticks per second, rounded: 1.25 s gives 25 ticks, 0.03 s gives 1, which the
        // constructor then raises to its floor.
        return (int) Math.round(seconds * 20);
    }

    /** Damage, motion and block-breaking settings of one beam. */
    public record Tuning(float hitDamage, float blastDamage, float knockback, float hitRadius, float carveRadius,
                         float craterRadius, float startSpeed, float acceleration, float maxSpeed, float range,
                         int maxHits, boolean pierce, boolean destroyBlocks, int maxBlocks, int blocksPerTick,
                         boolean drops, boolean fluids, boolean blockEntities, boolean slowCaster) {
        /**
         * By default the beam pierces, slows its caster and breaks no blocks; even when block
         * breaking is on, it gives no drops and spares fluids and block entities.
         */
        public static final Tuning DEFAULT = new Tuning(0.6f, 1.0f, 1.4f, 3.6f, 3.4f, 9.0f, 0.6f, 0.03f, 2.2f, 72.0f,
                64, true, false, 900, 70, false, false, false, true);
    }

    // --------------------------------------------------------------- Stages, in ticks since the
    //                                                                 beam spawned

    public int charge() {
        // Example: blue 20, red 20 and fusion 40 end the charge at tick 80.
        return blue + red + fusion;
    }

    public int mergeStart() {
        return blue + red;
    }

    /** From here until the end of the charge the ball moves out to its final place. */
    public int merge() {
        // The ball starts moving out a third of the fusion into it, at most 22 ticks in: fusion 40
        // gives 40 + 13 = 53, and fusion 90 gives 40 + 22 = 62.
        return mergeStart() + Math.min(fusion / 3, 22);
    }

    /** When the ball starts flying after a launch. */
    public int flightStart(int launch) {
        return launch + release;
    }

    /** End of the flash after the impact. */
    public int flashEnd(int impact) {
        return impact + flash;
    }

    public int lifetime(int impact) {
        return flashEnd(impact) + aftermath;
    }

    // ----------------------------------------------------------------------------- Cosmetic units

    /** Size unit for the effects, scaled from the ball. */
    public float unit() {
        // Ball size 2.4 gives a unit of 1.
        return ball / 2.4f;
    }
}
