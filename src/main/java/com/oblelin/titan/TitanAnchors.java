/*
 * Keeps one point per titan entity id in a static map until forget removes it. climb works out how
 * far a dying titan's body has risen: it goes from 0 to 1 over ticks 76 to 104 of the DYING phase
 * and stays at 1 for a corpse. scale turns that climb into the size the body is drawn at.
 */
package com.oblelin.titan;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A point for each titan, by entity id, and how far a dying titan's body has gone.
 */
public final class TitanAnchors {
    private TitanAnchors() { }

    /**
     * A plain HashMap with no locking; an entry stays until forget removes it.
     */
    private static final Map<Integer, Vec3> POINTS = new HashMap<>();

    public static void set(int titanId, Vec3 point) {
        POINTS.put(titanId, point);
    }

    /** The titan's point, or null when none was set. */
    public static Vec3 get(int titanId) {
        return POINTS.get(titanId);
    }

    /** A titan that is gone has no point any more. */
    public static void forget(int titanId) {
        POINTS.remove(titanId);
    }

    /** The age of the DYING phase, in ticks, at which the climb starts. */
    private static final int CLIMB_START = 76;

    /** From 0 to 1: 0 while the titan is not dying, easing up (cubic smoothstep) over 28 ticks
     * from CLIMB_START ticks into the DYING phase, and 1 once it is a corpse. */
    public static float climb(TitanPhase phase, long phaseAge) {
        if (phase == TitanPhase.CORPSE) return 1;
        if (phase != TitanPhase.DYING) return 0;
        // At phaseAge 90, (90-76)/28 = 0.5, which the smoothstep leaves at 0.5; before tick 76 the
        // clamp gives 0.
        float t = Mth.clamp((phaseAge - CLIMB_START) / 28f, 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static final float INSIDE_SCALE = 0.35f;

    /** The scale at a climb: INSIDE_SCALE at 0, full size at 1. */
    public static float scale(float climb) {
        // At climb 0.5 the scale is 0.35 + 0.5*0.65 = 0.675.
        return Mth.lerp(climb, INSIDE_SCALE, 1);
    }
}
