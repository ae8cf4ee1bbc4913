/*
 * Turns a blaster's four stage lengths into a fixed timeline and into curves over age. fire, hit,
 * beamEnd, closing and lifetime each build on the one before. The jaw, charge, fill, presence,
 * width, head and blastSize curves read those marks through the smooth, easeOut and overshoot
 * helpers. world and turn map model points such as MOUTH and AIM_PIVOT to world offsets for a
 * given aim. With the defaults 12, 16, 32 and 14, the beam fires at 28, first hits at 30, stops at
 * 60, the jaw closes from 65 and the blaster is gone at 79.
 */
package com.oblelin.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Gaster Blaster's timings and rig: stage lengths in ticks, the curves that drive
 * the jaw, charge, beam and blast over time, and the model points used to place things
 * in the world.
 */
public record GasterBlasterShape(
        int summon, int charge, int beam, int leave, float radius, float blast) {

    /** Ticks from the beam firing to its first damaging tick. */
    public static final int REACH = 2;

    /** Ticks from the beam ending to the jaw starting to close. */
    public static final int COLLAPSE = 5;

    /**
     * Red, green and blue channels of the beam colour, each from 0 to 1.
     */
    public static final float BEAM_COLOUR_RED = 0.42f;
    public static final float BEAM_COLOUR_GREEN = 0.82f;
    public static final float BEAM_COLOUR_BLUE = 1.0f;

    public static final float TARGET_AIM_ASSIST = 0.35f;

    /** How far the jaw opens, in degrees. */
    public static final float OPEN_DEGREES = 38.0f;

    /** The radius, in model units, that {@link #scale} is measured against. */
    public static final float BEAM_UNITS = 12.8f;

    /**
     * Builds a new vector on each call, so a caller can change it without touching the constants.
     */
    public static Vector3f createBeamColour() {
        return new Vector3f(BEAM_COLOUR_RED, BEAM_COLOUR_GREEN, BEAM_COLOUR_BLUE);
    }

    // The rig: points on the model, in model units.

    /** Where the beam leaves from. */
    public static final Vec3 MOUTH = new Vec3(0.0, 1.535, -9.800);

    public static final float MOUTH_RADIUS = 5.260f;

    /** The point the cannon turns around when it aims. */
    public static final Vec3 AIM_PIVOT = new Vec3(0.0, 9.000, -2.000);

    /** Where the lower jaw hangs from. */
    public static final Vec3 HINGE = new Vec3(0.0, 8.000, 5.50);

    /** One to each eye. */
    public static final Vec3[] PUPILS = {
            new Vec3(4.200, 11.510, -6.640),
            new Vec3(-4.200, 11.510, -6.640),
    };

    public static final Vec3[] UPPER_FANGS = {
            new Vec3(-2.450, 3.750, -11.150),
            new Vec3(-0.850, 5.160, -11.230),
            new Vec3(0.850, 5.160, -11.230),
            new Vec3(2.450, 3.750, -11.150),
            new Vec3(2.850, 4.540, -8.650),
            new Vec3(-2.850, 4.540, -8.650),
            new Vec3(2.850, 5.570, -6.110),
            new Vec3(-2.850, 5.570, -6.110),
    };

    public static final Vec3[] LOWER_FANGS = {
            new Vec3(-1.750, 6.850, -10.710),
            new Vec3(-0.550, 5.940, -10.750),
            new Vec3(0.550, 5.940, -10.750),
            new Vec3(1.750, 6.850, -10.710),
            new Vec3(2.920, 7.220, -7.510),
            new Vec3(-2.920, 7.220, -7.510),
            new Vec3(3.420, 7.010, -4.740),
            new Vec3(-3.420, 7.010, -4.740),
    };

    /** Ticks from summon to the first frame of beam. */
    public int fire() {
        // 12 + 16 = 28 with the defaults.
        return summon + charge;
    }

    /** The first damaging tick, a couple of ticks after the beam appears. */
    public int hit() {
        return fire() + REACH;
    }

    /** How many damaging ticks a beam of {@code beam} ticks gets at one hit every {@code interval} ticks. */
    public static int damageTickCount(int beam, int interval) {
        // Damage runs from REACH ticks into the beam until its end, and the division rounds up
        // because the first hit lands at the window's start. Beam 32 at interval 5 gives a window
        // of 30 and (30 + 4) / 5 = 6 hits.
        int window = beam - REACH;
        // A beam no longer than REACH never reaches a damaging tick.
        if (window <= 0) return 0;
        return (window + interval - 1) / interval;
    }

    /** The tick the beam stops firing. */
    public int beamEnd() {
        return fire() + beam;
    }

    /** The tick the jaw begins to close. */
    public int closing() {
        return beamEnd() + COLLAPSE;
    }

    public int lifetime() {
        // 65 + 14 = 79 by default, the age at which the tick logic discards the blaster.
        return closing() + leave;
    }

    /** The model's scale for this beam radius. */
    public float scale() {
        // Radius 2 gives 2 * 16 / 12.8 = 2.5, and world() then turns each model unit into 2.5 / 16
        // = 0.15625 blocks.
        return this.radius * 16f / BEAM_UNITS;
    }

    /**
     * True from fire() until closing(), so it also covers the COLLAPSE ticks after the beam stops;
     * the jaw's shiver uses this span.
     */
    public boolean firing(float age) {
        return age >= fire() && age < closing();
    }

    // ---------- curves ----------

    /**
     * How far the jaw has opened, in degrees.
     *
     * It swings open past the rest position and settles back, holds wide, trembles while the
     * beam fires, and shuts once the close begins.
     */
    public float jaw(float age) {
        // Starts 2 ticks before the summon ends and spans 7 ticks, ages 10 to 17 by default.
        // overshoot passes 1 on the way, e.g. 1.15 at the midpoint, which is about 43.7 degrees.
        float opening = age < summon - 2 ? 0f
                : overshoot(Mth.clamp((age - summon + 2f) / 7f, 0f, 1f));
        // Runs over 5 ticks from closing(), 65 to 70 by default, and scales both the opening and
        // the shiver down to zero.
        float close = smooth(age, closing(), closing() + 5);
        // About 0.9 degrees either way.
        float shiver = firing(age) ? Mth.sin(age * 3.5f) * 0.9f : 0f;
        return OPEN_DEGREES * opening * (1f - close) + shiver * (1f - close);
    }

    /** Ball of light. Swells while the jaw opens, holds while the beam fires, and fades
     * once the jaw closes. */
    public float charge(float age) {
        // Swells from summon - 1 to fire(), ticks 11 to 28 by default, and stays at 1 until
        // closing().
        if (age < closing()) return smooth(age, summon - 1, fire());

        // Reaches 0 at closing() + 6.
        return 1f - smooth(age, closing(), closing() + 6);
    }

    /** Brightness of the beam's bore: fades in over the first half of the charge and out
     * after the close begins. */
    public float fill(float age) {
        // Fades in over half the charge, ticks 12 to 20 by default, and out over 67 to 73.
        float in = smooth(age, summon, summon + charge * 0.5f);
        float out = 1f - smooth(age, closing() + 2, closing() + 8);
        return in * out;
    }

    /**
     * How much of the whole skull is there, from nothing to all of it: fading in over the
     * summon, fully there for the hold, fading out after the close.
     */
    public float presence(float age) {
        // At least one tick wide, because smooth divides by to - from and a zero summon would make
        // that zero.
        float in = smooth(age, 0, Math.max(1, summon));
        // Fades out from closing() + 4 to lifetime(), 69 to 79 by default.
        float out = 1f - smooth(age, closing() + 4, lifetime());
        return in * out;
    }

    /**
     * How wide the beam is, as a fraction of its full width.
     *
     * Nothing outside the firing window; full while firing, then narrowing once the beam ends.
     */
    public float width(float age) {
        if (age < fire() || age >= closing()) return 0f;
        // After beamEnd() the width eases down over 5 ticks, but never below 0.07 while still in
        // the window. At beamEnd() + 2 it is 1 - easeOut(0.4) = 0.216.
        return Math.max(0.07f, 1f - easeOut(Mth.clamp((age - beamEnd()) / 5f, 0f, 1f)));
    }

    /** 0 to 1 over the first frames of the beam. */
    public float head(float age) {
        // After one tick it is easeOut(0.5) = 0.875.
        return easeOut(Mth.clamp((age - fire()) / 2f, 0f, 1f));
    }

    // ---------- the blast ----------

    /**
     * The size of the blast at the beam's end, or nothing before it may strike.
     *
     * It grows quickly, pulses slightly while held, and shrinks away after the beam ends.
     */
    public float blastSize(float age) {
        if (age < hit()) return 0f;
        // Approaches 1 exponentially: about 0.55 one tick after hit() and 0.91 after three.
        float growth = 1f - (float) Math.exp(-(age - hit()) * 0.8f);
        // Squared below, so the shrink from beamEnd() + 1 to closing() + 1 falls faster at its
        // start and softens at its end.
        float contain = 1f - smooth(age, beamEnd() + 1, closing() + 1);
        // A 5 percent pulse while the blast holds.
        float hold = 1f + 0.05f * Mth.sin(age * 1.9f);
        return growth * contain * contain * hold;
    }

    // ---------- placement ----------

    /**
     * Place a model point in the world, relative to the blaster's position, for the cannon
     * turned to {@code yaw} and pitched by {@code pitch}; jaw points are first swung open
     * by {@code degrees} about the hinge.
     */
    public Vec3 world(Vec3 p, float yaw, float pitch, boolean jaw, float degrees) {
        Vec3 turreted = p;
        // Jaw points swing about HINGE first, so the opened jaw then follows the cannon's pitch
        // and yaw.
        if (jaw) turreted = turn(turreted, HINGE, degrees);
        // Positive pitch dips the front: a point 1 in front of the pivot (dz = -1) drops by
        // sin(pitch).
        turreted = turn(turreted, AIM_PIVOT, pitch);
        // Yaw turns about the pivot's vertical line. Together with the half turn below, yaw 90
        // takes the model front (0, 0, -1) to world -x, the direction Minecraft's yaw 90 faces.
        turreted = AIM_PIVOT.add(turreted.subtract(AIM_PIVOT).yRot((float) Math.toRadians(-yaw)));
        // Scale from model units to blocks, then face the model forwards.
        return turreted.scale(scale() / 16.0).yRot((float) Math.PI);
    }

    /** Rotate a point about an X-aligned axis through {@code pivot}. */
    public static Vec3 turn(Vec3 point, Vec3 pivot, float degrees) {
        double rad = Math.toRadians(degrees);
        double dy = point.y - pivot.y;
        double dz = point.z - pivot.z;
        // A rotation in the y-z plane that leaves x unchanged. At 90 degrees, a point 1 above the
        // pivot moves to 1 toward -z.
        return new Vec3(point.x, pivot.y + dy * Math.cos(rad) + dz * Math.sin(rad),
                pivot.z - dy * Math.sin(rad) + dz * Math.cos(rad));
    }

    // ---------- the timing vocabulary ----------

    public static float smooth(float x, float from, float to) {
        // Callers keep to different from from. The result is the smoothstep 3t^2 - 2t^3, which is
        // 0.5 at the midpoint.
        float t = Mth.clamp((x - from) / (to - from), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Cubic ease out: fast at the start, a long settle at the end. */
    public static float easeOut(float t) {
        // easeOut(0.5) = 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** From 0 to 1, overshooting past 1 and settling back on the way. */
    private static float overshoot(float t) {
        final float s = 2.2f;
        // Equals 0 at t = 0 and 1 at t = 1, and rises to 1.15 at t = 0.5.
        return 1f + (s + 1f) * (t - 1f) * (t - 1f) * (t - 1f) + s * (t - 1f) * (t - 1f);
    }
}
