/*
 * Describes each Colossal Titan animation as a constant. It holds the animation's name, its length
 * in ticks, its kind (LOOP, ONCE or HOLD), the ticks its blow lands on, the blow's percent of base
 * damage and its kind of hit. The static tick lists and marks name further moments inside moves,
 * and impactsAt and isAt test an age against them. Ticks count from the start of the clip;
 * clipTick converts time since a move began into that count by taking off BLEND_TICKS.
 */
package com.oblelin.titan;

/**
 * Every move of the Colossal Titan, with its animation, its length in ticks and the ticks its blows
 * land on.
 */
public enum ColossalMove
{
    /**
     * The three-argument constructor gives no impacts, 0 percent and Hit.NONE.
     */
    IDLE("idle", 120, Kind.LOOP),
    WALK("walk", 48, Kind.LOOP),

    /**
     * ROAR and STEAM_BURST land at tick 20 with 0 percent, so their hit carries no share of base
     * damage.
     */
    ROAR("roar", 70, Kind.ONCE, new int[]{20}, 0, Hit.SHOUT),
    SWAT_RIGHT("swat_right", 44, Kind.ONCE, new int[]{24}, 100, Hit.HAND),
    SWAT_LEFT("swat_left", 44, Kind.ONCE, new int[]{24}, 100, Hit.HAND),
    /**
     * The kick lands at 140 percent of base damage, against 100 for a swat and 120 for the stomp.
     */
    KICK_RIGHT("kick_right", 50, Kind.ONCE, new int[]{26}, 140, Hit.KICK),
    STOMP("stomp", 46, Kind.ONCE, new int[]{28}, 120, Hit.GROUND),
    STEAM_BURST("steam_burst", 60, Kind.ONCE, new int[]{20}, 0, Hit.STEAM),

    FORM_UP("form_up", 180, Kind.HOLD),
    DEATH("death", 150, Kind.HOLD),
    CORPSE("corpse", 100, Kind.LOOP);

    /** The tick each foot meets the ground while walking. */
    public static final int FOOTSTEP_RIGHT = 0;
    /**
     * Ticks 0 and 24 split the 48 tick walk loop into halves.
     */
    public static final int FOOTSTEP_LEFT = 24;

    /** The ticks of the three steam puffs of the roar. */
    public static final int[] ROAR_STEAM = {22, 30, 38};

    /** The ticks the steam burst puffs steam on. */
    public static final int[] STEAM_BURST_PUFFS = {16, 22, 28, 34, 40};

    /** The ticks steam comes off the body while it forms and while it dies. */
    public static final int[] FORM_UP_STEAM = {20, 40, 60, 80, 100, 120, 140};
    public static final int[] DEATH_STEAM = {20, 40, 60, 80, 100, 120, 140};

    /** The ticks of each loop the corpse lets off steam on. */
    public static final int[] CORPSE_STEAM = {0, 50};

    /** Ticks marked in the long animations, at which these moments are reached. */
    public static final int STANDS_UP = 150;
    /**
     * 150 + 14 = 164, which falls inside FORM_UP's 180 ticks.
     */
    public static final int HEAD_UP = STANDS_UP + 14;

    public static final int KNEES_LAND = 50;

    public static final int FLAPS_OPEN_START = 70;

    public static final int FLAPS_OPEN_END = 100;
    public static final int STRANDS_TAUT = 110;
    /**
     * Matches ColossalShape.RELEASE_TICK, which works out to 150 - 60 + 24 = 114.
     */
    public static final int PLAYER_RELEASED = 114;
    public static final int STRANDS_SNAP = 118;

    public enum Kind { LOOP, ONCE, HOLD }

    /** What kind of blow a move lands. */
    public enum Hit { NONE, HAND, KICK, GROUND, SHOUT, STEAM }

    public final String animation;
    public final int length;
    public final Kind kind;
    /** The ticks a blow lands on. */
    public final int[] impacts;
    /** Percent of the base damage the move's blow deals. */
    public final int damagePercent;
    public final Hit hit;

    ColossalMove(String animation, int length, Kind kind)
    {
        this(animation, length, kind, new int[0], 0, Hit.NONE);
    }

    ColossalMove(String animation, int length, Kind kind, int[] impacts, int damagePercent, Hit hit)
    {
        this.animation = animation;
        this.length = length;
        this.kind = kind;
        this.impacts = impacts;
        this.damagePercent = damagePercent;
        this.hit = hit;
    }

    public String animationId()
    {
        return "animation.colossal_titan." + animation;
    }

    /** Ticks of blending into a move before its animation proper starts. */
    public static final int BLEND_TICKS = 6;

    /**
     * SWAT_RIGHT runs 44 + 6 = 50 ticks in all.
     */
    public int activeTicks()
    {
        return length + BLEND_TICKS;
    }

    /** The tick within the animation for the ticks since the move started, less the blend at its head. */
    public static int clipTick(long ticksSinceStart)
    {
        // 10 ticks after the start gives clip tick 4. The first 6 ticks give negatives, which
        // match no entry, because every listed tick is 0 or more.
        return (int) (ticksSinceStart - BLEND_TICKS);
    }

    /**
     * Looping and holding moves have no impacts, so this is always false for them.
     */
    public boolean impactsAt(int age)
    {
        for (int impact : impacts)
        {
            if (impact == age) return true;
        }
        return false;
    }

    public static boolean isAt(int[] ticks, int age)
    {
        for (int tick : ticks)
        {
            if (tick == age) return true;
        }
        return false;
    }

    /**
     * floorMod wraps any int onto the 11 constants, negatives included: -1 gives CORPSE and 11
     * gives IDLE. Ids follow declaration order, so reordering the constants changes what every id
     * means.
     */
    public static ColossalMove byId(int id)
    {
        ColossalMove[] all = values();
        return all[Math.floorMod(id, all.length)];
    }
}
