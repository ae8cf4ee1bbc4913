/*
 * Lists each move with its clip name, clip length in ticks, play kind, impact ticks, damage
 * percentage and impact effect. activeTicks and clipTick map time since a move began onto the
 * clip's own ticks, and impactsAt tells whether a given clip tick strikes. The constants at the
 * end are clip ticks for effects within particular moves. byId maps any int to a move by
 * declaration order, so reordering the constants changes which move an id means.
 */
package com.oblelin.titan;

/**
 * The armored titan's moves: the clip each one plays, how long it runs, and when it strikes.
 */
public enum ArmoredMove {

    IDLE("idle", 120, Kind.LOOP),

    WALK("walk", 48, Kind.LOOP),
    RUN("run", 24, Kind.LOOP),

    /**
     * With no impact ticks, impactsAt is never true for the charge.
     */
    SHOULDER_CHARGE("shoulder_charge", 16, Kind.LOOP, new int[0], 0, Hit.CHARGE),

    /**
     * Strikes three times, at clip ticks 8, 20 and 32, each at 45 percent damage.
     */
    PUNCH_COMBO("punch_combo", 40, Kind.ONCE, new int[]{8, 20, 32}, 45, Hit.FIST),

    HEAVY_FIST("heavy_fist", 36, Kind.ONCE, new int[]{22}, 160, Hit.HEAVY_FIST),

    STOMP("stomp", 32, Kind.ONCE, new int[]{18}, 110, Hit.GROUND),

    WALL_BREAK("wall_break", 48, Kind.ONCE, new int[]{28}, 140, Hit.WALL_BREAK),

    HARDEN("harden", 12, Kind.HOLD),

    /**
     * Its single impact at tick 16 carries zero damage percent.
     */
    ROAR("roar", 60, Kind.ONCE, new int[]{16}, 0, Hit.SHOUT),

    LAND("land", 20, Kind.ONCE, new int[]{4}, 60, Hit.GROUND),

    FORM_UP("form_up", 160, Kind.HOLD),

    DEATH("death", 120, Kind.HOLD),

    CORPSE("corpse", 40, Kind.LOOP);

    /** How a move's clip plays. */
    public enum Kind { LOOP, ONCE, HOLD }

    /** What a move's impacts do. */
    public enum Hit { NONE, FIST, HEAVY_FIST, GROUND, WALL_BREAK, SHOUT, CHARGE }

    /** Ticks spent blending into a move. */
    public static final int BLEND_TICKS = 5;

    public final String animation;
    public final int length;
    public final Kind kind;

    /** The clip ticks at which this move strikes. */
    public final int[] impacts;

    /** Damage of this move's impacts, in percent. */
    public final int damagePercent;

    /** What the impacts do; see {@link Hit}. */
    public final Hit hit;

    /**
     * For moves that never strike: no impact ticks, zero damage and Hit.NONE.
     */
    ArmoredMove(String animation, int length, Kind kind) {
        this(animation, length, kind, new int[0], 0, Hit.NONE);
    }

    ArmoredMove(String animation, int length, Kind kind, int[] impacts, int damagePercent, Hit hit) {
        this.animation = animation;
        this.length = length;
        this.kind = kind;
        this.impacts = impacts;
        this.damagePercent = damagePercent;
        this.hit = hit;
    }

    public String animationId() {
        return "animation.armored_titan." + animation;
    }

    /** Ticks this move occupies, the blend into it included. */
    public int activeTicks() {
        // For example, PUNCH_COMBO occupies 40 + 5 = 45 ticks.
        return length + BLEND_TICKS;
    }

    /** The clip's own tick this many ticks after the move began, less the blend. */
    public static int clipTick(long ticksSinceStart) {
        // Seven ticks after a move began gives clip tick 2. During the blend the result is
        // negative, and since every impact tick is 4 or more, nothing strikes while blending.
        return (int) (ticksSinceStart - BLEND_TICKS);
    }

    public boolean impactsAt(int tick) {
        return isAt(impacts, tick);
    }

    /** Whether {@code ticks} contains {@code tick}. */
    public static boolean isAt(int[] ticks, int tick) {
        for (int listed : ticks) {
            if (listed == tick) return true;
        }
        return false;
    }

    /** The index of {@code tick} in {@code ticks}, or 0 when it is not there. */
    public static int indexIn(int[] ticks, int tick) {
        // A tick that is absent also returns 0, the same as a match on the first entry, so only
        // isAt can tell the two apart.
        for (int i = 0; i < ticks.length; i++) {
            if (ticks[i] == tick) return i;
        }
        return 0;
    }

    public static ArmoredMove byId(int id) {
        ArmoredMove[] all = values();
        // floorMod wraps any id into range: with 14 moves, -1 gives CORPSE and 14 gives IDLE.
        return all[Math.floorMod(id, all.length)];
    }

    // --- footstep timing, in ticks -------------------------------------------------------------

    public static final int WALK_STEP_TICKS = 24;

    public static final int RUN_STEP_TICKS = 12;

    public static final int CHARGE_STEP_TICKS = 8;

    // --- the crystal on the heavy fist, by clip tick ---------------------------------------------

    public static final int FIST_CRYSTAL_GROWS = 4;
    public static final int FIST_CRYSTAL_WHOLE = 14;
    public static final int FIST_CRYSTAL_BURSTS = 30;

    // --- form_up and death, by clip tick ---------------------------------------------------------

    public static final int MUSCLE_FROM = 30;

    public static final int[] FORM_UP_STEAM = {20, 50, 80, 110, 140};
    public static final int KNEES_LAND = 50;

    public static final int[] DEATH_STEAM = {20, 40, 60, 80, 100};
    /**
     * Death clip tick at which the rider is let go. ArmoredShape reuses it as the end of the
     * climb.
     */
    public static final int PLAYER_RELEASED = 104;
    public static final int PLATES_FROM = 80;
    public static final int PLATES_SET = 112;
    public static final int STANDS_UP = 140;
    public static final int[] CORPSE_STEAM = {0, 20};
}
