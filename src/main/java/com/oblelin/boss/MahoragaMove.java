/*
 * Lists every boss move with its animation key, stored length and play mode. A constant's ordinal
 * is its numeric id: byId maps an id back, and MahoragaTracks indexes its baked samples by the
 * same ordinal and finds them by the last segment of the animation key.
 */
package com.oblelin.boss;

/**
 * Every move the boss can play, each matched to an animation clip. The enum index is the id
 * read back by {@link #byId}, so reordering changes what an id means.
 */
public enum MahoragaMove {
    /**
     * IDLE has ordinal 0 and is also what byId returns for an unknown id.
     */
    IDLE("idle", 80, Kind.LOOP),
    WALK("walk", 24, Kind.LOOP),
    RUN("run", 14, Kind.LOOP),
    WALK_BACK("walk_back", 24, Kind.LOOP),
    STRAFE_LEFT("strafe_left", 20, Kind.LOOP),
    STRAFE_RIGHT("strafe_right", 20, Kind.LOOP),
    TURN_LEFT("turn_left", 12, Kind.ONCE),
    TURN_RIGHT("turn_right", 12, Kind.ONCE),

    // stances
    IDLE_ENRAGED("idle_enraged", 48, Kind.LOOP),
    IDLE_FINAL("idle_final", 60, Kind.LOOP),

    // one-shots
    SPAWN("spawn", 72, Kind.HOLD),
    TAUNT("taunt", 48, Kind.ONCE),
    SEARCH("search", 52, Kind.ONCE),
    ROAR("roar", 44, Kind.ONCE),
    RAGE("rage", 68, Kind.HOLD),
    PHASE_THREE("phase_three", 84, Kind.HOLD),
    RESTORE("restore", 52, Kind.ONCE),
    DEATH("death", 100, Kind.HOLD),

    // attacks
    ATTACK_SLASH("attack_slash", 24, Kind.ONCE),
    ATTACK_OVERHEAD("attack_overhead", 40, Kind.ONCE),
    ATTACK_SWEEP("attack_sweep", 32, Kind.ONCE),
    ATTACK_SPIN("attack_spin", 44, Kind.ONCE),
    ATTACK_THRUST("attack_thrust", 30, Kind.ONCE),
    ATTACK_LEAP("attack_leap", 52, Kind.ONCE),
    ATTACK_COMBO("attack_combo", 64, Kind.ONCE),
    ATTACK_GROUND_SLAM("attack_ground_slam", 44, Kind.ONCE),
    ATTACK_FLURRY("attack_flurry", 57, Kind.ONCE),
    ATTACK_PUNCH("attack_punch", 24, Kind.ONCE),
    ATTACK_PUNCH_COMBO("attack_punch_combo", 38, Kind.ONCE),
    ATTACK_WAVE("attack_wave", 36, Kind.ONCE),
    ATTACK_WAVE_CROSS("attack_wave_cross", 48, Kind.ONCE),
    ATTACK_RUBBLE("attack_rubble", 48, Kind.ONCE),
    ATTACK_GRAB("attack_grab", 30, Kind.ONCE),
    GRAB_SLAM("grab_slam", 36, Kind.ONCE),
    GRAB_THROW("grab_throw", 32, Kind.ONCE),
    ATTACK_RISING("attack_rising", 20, Kind.HOLD),

    // charge
    CHARGE_WINDUP("charge_windup", 20, Kind.HOLD),
    CHARGE_LOOP("charge_loop", 10, Kind.LOOP),
    CHARGE_END("charge_end", 24, Kind.ONCE),

    // leaps
    LEAP_START("leap_start", 12, Kind.HOLD),
    LEAP_AIR("leap_air", 12, Kind.LOOP),
    LEAP_LAND("leap_land", 20, Kind.ONCE),

    // reactions
    GUARD("guard", 32, Kind.LOOP),
    PARRY("parry", 20, Kind.ONCE),
    DODGE("dodge", 16, Kind.ONCE),
    HURT("hurt", 12, Kind.ONCE),
    STAGGER("stagger", 22, Kind.HOLD),
    STUNNED("stunned", 48, Kind.LOOP),
    STAGGER_RECOVER("stagger_recover", 24, Kind.ONCE),

    // adaptation
    ADAPT("adapt", 28, Kind.ONCE),
    ADAPT_COMPLETE("adapt_complete", 52, Kind.ONCE),
    ADAPT_INTERRUPTED("adapt_interrupted", 20, Kind.HOLD),

    // sealed
    SEALED("sealed", 80, Kind.LOOP),
    SEALED_STIR("sealed_stir", 60, Kind.LOOP),
    SEALED_STRAIN("sealed_strain", 48, Kind.LOOP),
    SEALED_THRASH("sealed_thrash", 32, Kind.LOOP),
    SEALED_BREAK("sealed_break", 48, Kind.HOLD);

    /** Cached once: {@link #values()} copies on every call. */
    private static final MahoragaMove[] ALL = values();

    /** How a clip is played: looped, played once, or held on its last frame. */
    public enum Kind { LOOP, ONCE, HOLD }

    /**
     * Full animation key; the part after the last dot is the clip name that MahoragaTracks uses as
     * its JSON key.
     */
    public final String animation;
    /**
     * Stored length in ticks. Track sampling in MahoragaTracks does not read it and measures a
     * clip by its sample count instead.
     */
    public final int ticks;
    /**
     * Decides how MahoragaTracks samples past the end: LOOP wraps the tick, while ONCE and HOLD
     * both clamp it to the final sample.
     */
    public final Kind kind;

    MahoragaMove(String name, int ticks, Kind kind) {
        this.animation = "animation.mahoraga." + name;
        this.ticks = ticks;
        this.kind = kind;
    }

    public static MahoragaMove byId(int id) {
        // Out-of-range ids such as -1 fall back to IDLE instead of throwing; byId(3) gives
        // WALK_BACK.
        return id >= 0 && id < ALL.length ? ALL[id] : IDLE;
    }
}
