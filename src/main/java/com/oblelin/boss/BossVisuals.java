/*
 * Integer codes for the effect kinds an EFFECT message carries in its a field, passed to
 * BossMessage.visuals as what. ring uses RING and the city's mending uses MEND. They travel as
 * VarInts, so sender and receiver must agree on every value.
 */
package com.oblelin.boss;

/** Kinds of effect carried by {@link BossMessage#EFFECT} messages. */
public final class BossVisuals
{
    public static final int HIT = 0;
    public static final int RESISTED = 1;
    public static final int DEFLECT = 2;
    public static final int THROUGH = 3;
    public static final int GUARD_BROKEN = 4;
    public static final int ADAPTED = 5;
    public static final int BROKEN = 6;
    public static final int RING = 7;
    public static final int SHOCK = 8;
    public static final int RAGE = 9;
    public static final int PLANT = 10;
    public static final int LAST_TURN = 11;
    public static final int GONE = 12;
    public static final int SMASH = 13;
    public static final int SHAKE = 14;
    public static final int WAVE = 15;
    /** A block rebuilding itself. */
    public static final int MEND = 16;
    public static final int ROAR = 17;
    public static final int LEAP = 18;
    public static final int STEP = 19;
    public static final int FALLING = 20;

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private BossVisuals() {}
}
