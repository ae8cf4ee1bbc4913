/*
 * Holds the radii and phase lengths of one cast and derives its timeline from them. Release comes
 * at formation, the fade at formation plus beam, the pillar is gone 25 ticks later, and the entity
 * is removed after a further aftermath. forLevel turns level-1 values in seconds into ticks and
 * scaled radii. The constructor clamps them, and DisintegrationEntity rebuilds instances from
 * synced values through the same constructor.
 */
package com.oblelin.entity;

/** Size and timing of a Disintegration cast.
 *
 * <br> The server and client rebuild it from the same synced values.
 * */

public final class DisintegrationShape {

    /** Fade-out duration at the end of the pillar lifetime */
    public static final int FADE_TICKS = 25;

    /** The level of the spell */
    public final int level;

    /** Radius of the beams columns in blocks */
    public final float beamRadius;

    /** Radius of the ground-impact circle in blocks */
    public final float impactRadius;

    /** Height of the glyph circle in blocks */
    public final float circleHeight;

    /** Ticks spent charging (the encasement formation)*/
    public final int formation;

    /** Ticks the beam column is alive, measured from release */
    public final int beam;

    /** Ticks the glyph circle lingers after the pillar fades. */
    public final int aftermath;

    public DisintegrationShape(int level, float beamRadius, float impactRadius,
                               int formation, int beam, int aftermath) {
        // Level and durations have floors of level 1, formation 20, beam 10 and aftermath 20
        // ticks; the radii are taken as given.
        this.level = Math.max(1, level);
        this.beamRadius = beamRadius;
        this.impactRadius = impactRadius;
        this.formation = Math.max(20, formation);
        this.beam = Math.max(10, beam);
        this.aftermath = Math.max(20, aftermath);
        // Derived rather than synced: an impactRadius of 5.5 gives 9 + 8.8 = 17.8 blocks.
        this.circleHeight = 9.0F + impactRadius * 1.6F;
    }


    /**
     * Builds a shape from level 1 values. Durations are given in seconds
     * and grow per level above 1; radii are multiplied by sizeScale(level).
     */
    public static DisintegrationShape forLevel(int level, double baseBeamRadius, double baseImpactRadius, double sizePerLevel,
                                               double formationSeconds, double beamSeconds, double beamSecondsPerLevel,
                                               double aftermathSeconds, double aftermathSecondsPerLevel) {

        // Example: sizePerLevel 0.25 at level 3 gives a scale of 1.5, so a base beam radius of 2
        // becomes 3.
        float scale = sizeScale(level, sizePerLevel);

        // Level 1 start
        int steps = Math.max(1, level) - 1;

        // Formation does not grow with level; 0.5 seconds rounds to 10 ticks, and the constructor
        // then lifts it to 20.
        int formationTicks = (int) Math.round(formationSeconds * 20);
        // Level 3 with beamSeconds 2 and 0.5 per level gives (2 + 1) x 20 = 60 ticks.
        int beamTicks      = (int) Math.round((beamSeconds + beamSecondsPerLevel * steps) * 20);
        int aftermathTicks = (int) Math.round((aftermathSeconds + aftermathSecondsPerLevel * steps) * 20);

        return new DisintegrationShape(level,
                (float) baseBeamRadius * scale,
                (float) baseImpactRadius * scale,
                formationTicks,
                beamTicks,
                aftermathTicks);
    }


    /** The size scale for a level: 1 at level 1, plus sizePerLevel for each level above. */
    public static float sizeScale(int level,  double sizePerLevel) {
        // Levels of 0 or below count as level 1.
        return 1.0F + (float) sizePerLevel * (Math.max(1, level) - 1);
    }

    /** Gameplay tuning of a cast. */
    public record Tuning(float tickDamage, int tickInterval, float shockwaveDamage,
                         float knockback, boolean followTarget, boolean slowTargets) {

        /**
         * tickDamage and shockwaveDamage are fractions of the entity's base damage, tickInterval
         * is in ticks, and knockback scales both the push and the lift.
         */
        public static final Tuning DEFAULT = new Tuning(0.12F, 10, 0.5F, 1.0F, true, true);
    }

    /** Tick where the pillar appears. */
    public int release() {
        return formation;
    }

    /** Tick where the pillar starts fading. */
    public int fadeStart() {
        return formation + beam;
    }

    /** Tick at which the pillar is gone */
    public int fadeEnd() {
        return fadeStart() + FADE_TICKS;
    }

    /** The tick the entity dies */
    public int lifetime() {
        // With the synced defaults of 60, 40 and 120, this is 60 + 40 + 25 + 120 = 245.
        return fadeEnd() + aftermath;
    }

    /** Height of the pillar's top */
    public float pillarTop() {
        return circleHeight + 48.0F;
    }
}
