/*
 * Lists the titan's animation moves. Each constant gives a clip name, a length in ticks and a play
 * mode. Attacks also carry the clip ticks where a hit lands, a damage percent, a hit height and a
 * hit type. Callers add BLEND_TICKS before the clip through activeTicks and clipTick.
 */
package com.oblelin.titan;

public enum TitanMove {
    IDLE("idle", 80, Kind.LOOP),
    FIGHT_IDLE("fight_idle", 40, Kind.LOOP),
    WALK("walk", 24, Kind.LOOP),
    RUN("run", 16, Kind.LOOP),
    JUMP("jump", 10, Kind.ONCE),
    FALL("fall", 20, Kind.LOOP),
    LAND("land", 14, Kind.ONCE),
    HERO_LANDING("hero_landing", 48, Kind.ONCE, new int[] {6}, 0, 0.0F, Hit.GROUND),
    JAB_LEFT("punch_jab_left", 10, Kind.ONCE, new int[] {4}, 60, 11.5F, Hit.FIST),
    CROSS_RIGHT("punch_cross_right", 14, Kind.ONCE, new int[] {6}, 90, 11.5F, Hit.FIST),
    HOOK_LEFT("punch_hook_left", 16, Kind.ONCE, new int[] {7}, 80, 11.0F, Hit.FIST),
    HOOK_RIGHT("punch_hook_right", 16, Kind.ONCE, new int[] {7}, 80, 11.0F, Hit.FIST),
    UPPERCUT_RIGHT("punch_uppercut_right", 18, Kind.ONCE, new int[] {8}, 100, 10.0F, Hit.LIFT),
    OVERHAND_RIGHT("punch_overhand_right", 22, Kind.ONCE, new int[] {11}, 140, 9.0F, Hit.FIST),
    COMBO("punch_combo", 56, Kind.ONCE, new int[] {6, 16, 28, 42}, 80, 11.0F, Hit.FIST),
    BARRAGE("punch_barrage", 60, Kind.ONCE,
        new int[] {4, 9, 14, 19, 24, 29, 34, 46}, 50, 11.0F, Hit.FIST),
    STOMP("stomp", 24, Kind.ONCE, new int[] {12}, 120, 0.0F, Hit.GROUND),
    ROAR("roar", 40, Kind.ONCE, new int[] {14}, 0, 0.0F, Hit.SHOUT),
    HURT("hurt", 8, Kind.ONCE),
    NAPE_HIT("nape_hit", 20, Kind.ONCE),
    FORM_UP("form_up", TitanShape.FORM_UP_TICKS, Kind.HOLD),
    DEATH("death", TitanShape.DEATH_TICKS, Kind.HOLD),
    CORPSE("corpse", 80, Kind.LOOP);

    public enum Kind {
        LOOP,
        ONCE,
        HOLD
    }

    public enum Hit {
        NONE,
        FIST,
        LIFT,
        GROUND,
        SHOUT
    }

    /**
     * Blend ticks placed before the clip. activeTicks adds them to the length, and clipTick
     * subtracts them, so clip tick 0 comes 4 ticks after the move starts.
     */
    public static final int BLEND_TICKS = 4;

    public final String animation;
    public final int length;
    public final Kind kind;
    /**
     * Clip ticks at which the move hits, matched by impactsAt. It is empty for moves without a
     * hit; COMBO has four entries and BARRAGE has eight.
     */
    public final int[] impacts;
    public final int damagePercent;
    public final float hitHeight;
    public final Hit hit;

    /**
     * Constructor for moves without a hit: no impacts, zero damage and height, and Hit.NONE.
     */
    TitanMove(String animation, int length, Kind kind) {
        this(animation, length, kind, new int[0], 0, 0.0F, Hit.NONE);
    }

    TitanMove(String animation, int length, Kind kind, int[] impacts, int damagePercent, float hitHeight, Hit hit) {
        this.animation = animation;
        this.length = length;
        this.kind = kind;
        this.impacts = impacts;
        this.damagePercent = damagePercent;
        this.hitHeight = hitHeight;
        this.hit = hit;
    }

    public String animationId() {
        // Every move uses the attack titan animation namespace, whatever the titan kind.
        return "animation.attack_titan." + animation;
    }

    public int activeTicks() {
        return length + BLEND_TICKS;
    }

    /**
     * The result is negative during the blend. For example, 2 ticks after the start gives -2,
     * which matches no impact.
     */
    public static int clipTick(long ticksSinceStart) {
        return (int) (ticksSinceStart - BLEND_TICKS);
    }

    public boolean impactsAt(int age) {
        for (int impact : impacts) {
            if (impact == age) {
                return true;
            }
        }
        return false;
    }

    /**
     * floorMod wraps any id into range, negatives included. With 23 moves, -1 gives CORPSE and 23
     * gives IDLE.
     */
    public static TitanMove byId(int id) {
        TitanMove[] all = values();
        return all[Math.floorMod(id, all.length)];
    }
}
