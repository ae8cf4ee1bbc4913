/*
 * Holds the fixed numbers the form's moves share: pose sync codes, timing constants, record types
 * and one interpolation formula. BlackAstaMoves builds LeapTuning and ThrustTuning when a move
 * starts and stores them on the form, reading them on every tick until the move clears them.
 * WallTuning and SlashTuning come from the spells and are handed to the spawned wall and slash
 * entities. The DEFAULT instances give level-1 values; WallTuning.DEFAULT derives its travel time
 * from WALL_SEAL_TICKS, so changing the seal time also changes how fast a default wall travels.
 * Nothing here holds state, and the class is never instantiated.
 */
package com.oblelin.entity;

/**
 * The pure shape data behind Black Asta's forms: the values each transformation grants and
 * each move uses, kept apart from spell and entity classes.
 */
public final class BlackAstaShape {

    /** How long each swing pose holds, in ticks. */
    public static final int MOVE_POSE_TICKS = 24;

    /** The "no move" move sync value. */
    public static final int NO_MOVE = -1;

    // Sync codes per move. Divider has two poses (hold, then cut); Meteorite two (leap, slam);
    // Thrust two (charge, dash).
    public static final int MOVE_DIVIDER_HOLD = 0;
    /**
     * cutDivider starts this pose after beginDividerHold has played code 0.
     */
    public static final int MOVE_DIVIDER_CUT = 1;
    /**
     * leap starts this pose. slam replaces it with code 3 on touchdown or once the landing is
     * late.
     */
    public static final int MOVE_METEORITE_LEAP = 2;
    public static final int MOVE_METEORITE_SLAM = 3;
    /**
     * beginThrustCharge starts this pose while the caster is rooted. releaseThrust switches to
     * code 5 and passes the charge fraction as the move's float value.
     */
    public static final int MOVE_THRUST_CHARGE = 4;
    public static final int MOVE_THRUST_DASH = 5;
    /**
     * The slash has a single pose, and its float value is the roll that the next slash reads back
     * to alternate its lean.
     */
    public static final int MOVE_SLASH = 6;

    /** The swings in one combo. */
    public static final int COMBO_SWINGS = 3;

    /** Wall seal time, in ticks. */
    public static final int WALL_SEAL_TICKS = 20;

    /** Length of the safe-landing window after a leap or dash ends, in ticks. */
    public static final int SAFE_LANDING_TICKS = 10;

    /**
     * Base numbers of one transformation.
     *
     * @param level            the form's level
     * @param durationTicks    how long the form lasts
     * @param attackDamageBonus attack damage bonus
     * @param speedPercent     movement speed bonus, in percent
     * @param comboResetTicks  idle ticks before the combo resets
     * @param smashMultiplier  smash damage multiplier
     * @param smashSplashFraction share of smash damage dealt as splash
     * @param smashSplashRadius splash radius in blocks
     * @param smashKnockback   smash knockback
     * @param tiredTicks       how long Tired lasts
     * @param releaseTicks     how long the release takes
     */
    public record FormTuning(int level, int durationTicks, double attackDamageBonus, double speedPercent,
            int comboResetTicks, double smashMultiplier, double smashSplashFraction,
            double smashSplashRadius, double smashKnockback, int tiredTicks, int releaseTicks) {

        /** Level-1 defaults. */
        public static final FormTuning DEFAULT = new FormTuning(
                1, 1200,
                4.0,
                10.0,
                20,
                1.6,
                0.6,
                2.5,
                1.0,
                160,
                68);
    }

    /**
     * Tuning for one Divider wall.
     *
     * @param length          maximum length, in blocks
     * @param travelTicks     ticks the wall takes to travel
     * @param standTicks      ticks it stays standing
     * @param height          wall height in blocks
     * @param thickness       wall thickness in blocks
     * @param passDamage      damage to anything the wall passes through
     * @param tickDamage      damage per contact tick against the standing wall
     * @param tickIntervalTicks ticks between wall-contact damage
     * @param knockback       knockback per pass / wall contact
     */
    public record WallTuning(double length, int travelTicks, int standTicks, double height, double thickness,
            float passDamage, float tickDamage, int tickIntervalTicks, double knockback) {

        /** Defaults: a 50-block wall. */
        public static final WallTuning DEFAULT = new WallTuning(
                50.0,
                WALL_SEAL_TICKS / 5,    // 4 ticks
                60,
                10.0,
                1.5,
                20.0F,
                2.0F,
                10,
                0.6);
    }

    /**
     * Tuning for the slash.
     *
     * @param range             max travel distance
     * @param speedBlocksPerTick travel speed
     * @param width             slash width in blocks
     * @param damage            per-target damage
     * @param holdTicks         hold time in ticks
     */
    public record SlashTuning(double range, double speedBlocksPerTick, double width, float damage, int holdTicks) {

        /** Defaults. */
        public static final SlashTuning DEFAULT = new SlashTuning(
                32.0,
                3.0,
                5.5,
                5.0F,
                2);
    }

    /**
     * Everything the server needs to fly and hit on the meteorite's every tick, carried from
     * the leap to the slam.
     *
     * @param startX / startY / startZ takeoff point
     * @param landingX / landingY / landingZ where the slam fires
     * @param apexHeight extra height of the arc's peak above the straight start-to-landing line
     * @param flightTicks the simulated flight time in ticks
     * @param slamDamage damage inside {@link #slamRadius}
     * @param slamRadius the inner damage circle
     * @param ringDamage damage between the inner circle and the ring
     * @param ringRadius the outer ring
     * @param knockback radial blast strength
     */
    public record LeapTuning(double startX, double startY, double startZ, double landingX, double landingY,
            double landingZ, double apexHeight, int flightTicks, float slamDamage, double slamRadius,
            float ringDamage, double ringRadius, double knockback) {
    }

    /**
     * Everything the thrust dash needs: its straight path (resolved at the charge's release)
     * and what it hits along it.
     *
     * @param startX / startZ where the dash started
     * @param directionX / directionZ horizontal unit direction, frozen at release
     * @param totalBlocks how far the charge makes it go
     * @param speedBlocksPerTick glide speed
     * @param dashTicks the ideal glide duration for the chosen distance
     * @param damage per-target blow, scaled by the charge
     * @param hitRadius hit area around the moving body
     * @param knockback push away from the caster
     */
    public record ThrustTuning(double startX, double startZ, double directionX, double directionZ,
            double totalBlocks, double speedBlocksPerTick, int dashTicks, float damage, double hitRadius,
            double knockback) {
    }

    // === Formulas ==============================================================

    /**
     * Linear interpolation between the no-charge and full-charge values by the clamped
     * charge fraction.
     *
     * @param atNoCharge  value at no charge
     * @param atFullCharge value at a full charge
     * @param chargeFraction 0..1
     * @return the interpolated value
     */
    public static double chargedValue(double atNoCharge, double atFullCharge, double chargeFraction) {
        // The fraction is clamped to 0..1 first, so out-of-range charges never extrapolate.
        double clampedChargeFraction = Math.max(0, Math.min(1, chargeFraction));
        // With 4 at no charge and 12 at full, a fraction of 0.25 gives 6, a fraction of 1.5 gives
        // 12, and -0.2 gives 4.
        return atNoCharge + (atFullCharge - atNoCharge) * clampedChargeFraction;
    }

    /**
     * Only static members; never instantiated.
     */
    private BlackAstaShape() {
    }
}
