/*
 * Turns a blade's flight and roll into the vectors and curves used by both BlackSlashLogic and the
 * renderer, so hits and visuals agree. calculateFrame gives the axes, and calculateCentrelinePoint
 * places points on the curved blade within them. The step and flown-distance methods give the same
 * motion, per tick and in total.
 */
package com.oblelin.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The blade's geometry, shared by its logic and its rendering: its frame, its centreline, its
 * taper and how far it moves.
 */
public final class BlackSlashShape {
    /** How far the blade reaches ahead of its centreline, as a share of its length. */
    public static final float BULGE_SHARE = 0.09F;

    /** How wide the blade sits, as a share of its length. */
    public static final float BLADE_WIDTH_SHARE = 0.16F;

    /** How close the blade is to being flat, for the part of it that is seen at an angle. */
    public static final float BLADE_THICKNESS_SHARE = 0.03F;

    /** How far the blade is leaned back. */
    public static final float BLADE_LEAN_DEGREES = 15.0F;

    /** The share of the flight the blade covers each tick while it is still held. */
    public static final double HOLD_CREEP_SHARE = 0.15D;

    /** How long a stopped blade lingers before it is removed. */
    public static final int LINGER_TICKS = 10;

    private static final double SMALLEST_LENGTH = 1.0E-5D;

    private BlackSlashShape() {
    }

    /**
     * The blade's axes: the flight direction, the chord along the blade's length, the bulge its
     * middle leads in, and the face it is turned toward.
     */
    public record Frame(Vec3 forward, Vec3 chord, Vec3 bulge, Vec3 face) {
    }

    public static Frame calculateFrame(Vec3 flight, float rollDegrees) {
        double flightLength = flight.length();
        // A zero flight falls back to facing +Z.
        Vec3 forward = flightLength < SMALLEST_LENGTH ? new Vec3(0.0D, 0.0D, 1.0D) : flight.scale(1.0D / flightLength);

        double levelLength = Math.sqrt(forward.x * forward.x + forward.z * forward.z);
        // A vertical flight has no horizontal right, so +X is used instead.
        Vec3 levelRight = levelLength < SMALLEST_LENGTH
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(-forward.z / levelLength, 0.0D, forward.x / levelLength);
        // The third axis, perpendicular to both; it points up for a level flight.
        Vec3 levelUp = levelRight.cross(forward);

        double rollRadians = rollDegrees * Mth.DEG_TO_RAD;
        double rollCosine = Math.cos(rollRadians);
        double rollSine = Math.sin(rollRadians);

        // Roll turns the chord and the upper side together about the flight. Roll 0 lays the blade
        // level, and roll 90 stands it on end.
        Vec3 chord = levelRight.scale(rollCosine).add(levelUp.scale(rollSine));
        Vec3 upperSide = levelUp.scale(rollCosine).subtract(levelRight.scale(rollSine));

        double leanRadians = BLADE_LEAN_DEGREES * Mth.DEG_TO_RAD;
        double leanCosine = Math.cos(leanRadians);
        double leanSine = Math.sin(leanRadians);

        // The bulge leans 15 degrees from the flight toward the upper side, and the face stays
        // perpendicular to it.
        Vec3 bulge = forward.scale(leanCosine).add(upperSide.scale(leanSine));
        Vec3 face = upperSide.scale(leanCosine).subtract(forward.scale(leanSine));

        return new Frame(forward, chord, bulge, face);
    }

    /**
     * Where the blade's centreline sits. {@code alongShare} runs from -1 to 1 along the blade;
     * the second term carries the middle ahead of the tips.
     */
    public static Vec3 calculateCentrelinePoint(Frame frame, double length, double alongShare) {
        double alongChord = alongShare * length * 0.5D;
        // For length 4 the middle sits 0.18 ahead of the chord and both tips 0.18 behind it.
        double aheadOfTips = BULGE_SHARE * length * (0.5D - alongShare * alongShare);

        return frame.chord().scale(alongChord).add(frame.bulge().scale(aheadOfTips));
    }

    /** How thick the blade is at a point along it, full in the middle and nothing at the tips. */
    public static float calculateTaper(float alongShare) {
        // At alongShare 0.5 this is 0.75.
        return Math.max(0.0F, 1.0F - alongShare * alongShare);
    }

    /** Which end of the blade is its base rather than its tip. */
    public static float calculateBaseEnd(float rollDegrees) {
        // A positive or zero roll puts the base at -1.
        return rollDegrees >= 0.0F ? -1.0F : 1.0F;
    }

    /**
     * How far the blade has flown after the given ticks: slowly while held, then at full speed.
     */
    public static double calculateFlownDistance(double speed, float ageTicks, int holdTicks) {
        double heldTicks = Math.min(ageTicks, holdTicks);
        double flyingTicks = Math.max(0.0F, ageTicks - holdTicks);

        // With speed 2, hold 5 and age 8, this is 5 × 2 × 0.15 + 3 × 2 = 7.5 blocks.
        return heldTicks * speed * HOLD_CREEP_SHARE + flyingTicks * speed;
    }

    /** The movement the blade makes this tick: a creep while held, the full flight after. */
    public static Vec3 calculateStep(Vec3 flight, int ageTicks, int holdTicks) {
        // The hold tick itself still creeps; full speed starts on the tick after.
        return ageTicks <= holdTicks ? flight.scale(HOLD_CREEP_SHARE) : flight;
    }
}
