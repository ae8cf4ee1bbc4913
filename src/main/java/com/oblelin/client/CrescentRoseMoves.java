/*
 * Describes the weapon's attack animations as pure functions of a move index and a tick time,
 * keeping no state between calls. Combo cuts sweep an arm direction around a tilted and pitched
 * plane, built by angle, tiltAt, pitchAt and plane. The requiem is spline-interpolated from a key
 * table by requiem and then turned into directions by requiemPose. Trail and whirl lerp between
 * two key vectors. sample is the entry point: it dispatches on the move, writes the arm and blade
 * vectors in place and returns a visibility from 0 to 1. Cuts take the previous cut's index, or -1
 * from rest, so that each wind-up starts where the previous cut left off.
 */
package com.oblelin.client;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The weapon's moves: the four combo cuts, two keyed moves and the requiem,
 * each sampled as an arm direction, a blade direction and a visibility amount.
 */
public final class CrescentRoseMoves {

    public static final int DIAGONAL = 0;
    public static final int SWEEP = 1;
    public static final int RISING = 2;
    public static final int HEAVY = 3;
    /** A keyed move; its length is {@code KEY_LENGTH[0]}. */
    public static final int TRAIL = 4;
    /** A keyed move; its length is {@code KEY_LENGTH[1]}. */
    public static final int WHIRL = 5;
    /** The requiem sequence; use {@link #length} for timing. */
    public static final int REQUIEM = 6;
    /**
     * Move constants double as row indices: 0..CUTS-1 index CUT, LIGHT_FROM and LIGHT_LASTS, while
     * TRAIL and WHIRL minus TRAIL index KEYS and KEY_LENGTH.
     */
    public static final int CUTS = 4;

    /** Eighteen requiem keys: {@code { tick, angle, tilt, pitch, spin, roll }}. */
    private static final float[][] REQUIEM_KEYS = {
            {0.0f, 52.0f, -10.0f, -32.0f, 0.0f, 0.0f},
            {6.0f, 100.0f, 0.0f, -4.0f, 0.0f, 0.0f},
            {8.0f, 92.0f, 0.0f, 0.0f, 0.0f, 0.0f},
            {24.0f, 92.0f, 0.0f, 0.0f, -1080.0f, 0.0f},
            {26.0f, 96.0f, -15.0f, -10.0f, -1080.0f, 0.0f},
            {29.0f, -80.0f, -15.0f, -12.0f, -1080.0f, 0.0f},
            {31.0f, -98.0f, -8.0f, -4.0f, -1080.0f, 0.0f},
            {35.0f, -150.0f, 0.0f, 14.0f, -1080.0f, 0.0f},
            {36.0f, -150.0f, 0.0f, 10.0f, -1080.0f, 0.0f},
            {41.0f, -130.0f, 0.0f, -6.0f, -1440.0f, 0.0f},
            {45.0f, -155.0f, 0.0f, 14.0f, -1440.0f, 0.0f},
            {47.0f, -172.0f, 0.0f, 6.0f, -1440.0f, (float) Math.PI},
            {53.0f, 70.0f, 28.0f, -6.0f, -1440.0f, (float) Math.PI},
            {56.0f, 84.0f, 20.0f, 0.0f, -1440.0f, (float) Math.PI},
            {58.0f, 100.0f, -35.0f, 6.0f, -1440.0f, 0.0f},
            {62.0f, -100.0f, -35.0f, -10.0f, -1440.0f, 0.0f},
            {64.0f, -112.0f, -30.0f, -14.0f, -1440.0f, 0.0f},
            {68.0f, 52.0f, -10.0f, -32.0f, -1440.0f, 0.0f}
    };
    /**
     * This equals the last key's tick; requiem holds that key for any later t, so over the 72
     * ticks that length reports, the last four show the final pose.
     */
    public static final float REQUIEM_LENGTH = 68.0f;
    public static final float REQUIEM_STANCE = 8.0f;
    /** Tick windows of the requiem's cuts. */
    public static final float[][] REQUIEM_CUTS = {
            {26.0f, 30.0f, 1.0f},
            {36.0f, 41.0f, 1.0f},
            {47.5f, 54.0f, 1.0f},
            {58.5f, 63.0f, 1.35f}
    };

    /**
     * {@code { from, to, tilt, pitch, length, wind, strike }}: the angles a cut
     * sweeps between, the plane it sweeps in, its length in ticks, and the
     * ticks spent winding up and striking.
     */
    private static final float[][] CUT = {
            { 62.0f, -78.0f, -20.0f, -14.0f, 11.0f, 2.0f, 3.5f },
            { -78.0f, 62.0f, -10.0f, -10.0f, 11.0f, 2.0f, 3.5f },
            { 66.0f, -74.0f, 32.0f, -8.0f, 11.0f, 2.0f, 3.5f },
            { -74.0f, -434.0f, 0.0f, -10.0f, 17.0f, 2.0f, 7.5f }
    };

    /**
     * These rest values match the requiem's first and last keys, so a cut from rest and the
     * requiem both begin from the same pose.
     */
    private static final float REST_ANGLE = 52.0f;
    private static final float REST_TILT = -10.0f;
    private static final float REST_PITCH = -32.0f;
    /** Degrees a cut winds back before its strike. */
    private static final float WIND_BACK = 10.0f;
    /** How far past its target, in wind-backs, a cut follows through. */
    private static final float RUN_PAST = 1.2f;
    public static final float LEAD = 14.5f;
    public static final float OWN_LIFT = 8.5f;
    /** Share of the blade angle turned into body twist. */
    private static final float TWIST = 0.32f;
    /**
     * Clamp in degrees before scaling, so at full charge the body twist never exceeds 75 * 0.32 =
     * 24 degrees, about 0.419 radians.
     */
    private static final float TWIST_MOST = 75.0f;

    /**
     * Keys of the keyed moves: {@code { tick, arm x, y, z, blade x, y, z }},
     * two per move.
     */
    private static final float[][][] KEYS = {
            {
                    { 0.0f, -0.35f, 0.60f, 0.70f, 0.20f, -0.60f, 0.75f },
                    { 5.0f, -0.35f, 0.60f, 0.70f, 0.20f, -0.60f, 0.75f }
            },
            {
                    { 0.0f, -0.75f, -0.05f, -0.60f, 0.60f, 0.00f, -0.80f },
                    { 16.0f, -0.80f, -0.12f, -0.55f, 0.60f, 0.00f, -0.80f }
            }
    };
    /**
     * Trail's keys end at tick 5 and whirl's at 16, so for the remaining ticks the last key is
     * held while the move fades.
     */
    private static final float[] KEY_LENGTH = {9.0f, 18.0f};
    /** Light timing for moves 0..5. */
    private static final float[] LIGHT_FROM = { 3.2f, 3.2f, 3.2f, 4.6f, 0.0f, 0.0f };
    /** How long the light lasts for moves 0..5. */
    private static final float[] LIGHT_LASTS = { 3.2f, 3.2f, 3.2f, 3.4f, 0.0f, 0.0f };
    /**
     * Every move fades its visibility to zero over its final four ticks.
     */
    private static final float FADE_OUT = 4.0f;

    private CrescentRoseMoves() {}

    /** Whether the move is one of the four combo cuts. */
    private static boolean combo(int move) {
        return move >= 0 && move < CUTS;
    }

    /** @return length in ticks for every move type. */
    public static float length(int move) {
        if (combo(move)) {
            // Column 4 of a CUT row is its length: 11 ticks for the three light cuts and 17 for
            // HEAVY.
            return CUT[move][4];
        }
        if (move == TRAIL || move == WHIRL) {
            return KEY_LENGTH[move - TRAIL];
        }
        if (move == REQUIEM) {
            // Unknown indices fall through to zero.
            return 72.0f;
        }
        return 0.0f;
    }

    /** @return the tick a combo cut lands, or zero for other moves. */
    public static float lands(int move) {
        // Lands 60% of the way through the strike, for example 2 + 3.5 * 0.6 = 4.1 for DIAGONAL
        // and 2 + 7.5 * 0.6 = 6.5 for HEAVY.
        return combo(move) ? CUT[move][5] + CUT[move][6] * 0.6f : 0.0f;
    }

    public static float lightFrom(int move) {
        // Indexes the table directly, which holds entries for moves 0..5 only.
        return LIGHT_FROM[move];
    }

    /** @see #LIGHT_LASTS */
    public static float lightLasts(int move) {
        return LIGHT_LASTS[move];
    }

    /** @return wind-up ticks of a combo cut. */
    public static float windTicks(int move) {
        return CUT[move][5];
    }

    /** @return strike ticks of a combo cut. */
    public static float strikeTicks(int move) {
        return CUT[move][6];
    }

    public static float tilt(int move) {
        return CUT[move][2];
    }

    public static float pitch(int move) {
        return CUT[move][3];
    }

    public static float from(int move) {
        return CUT[move][0];
    }

    public static float to(int move) {
        return CUT[move][1];
    }

    /** -1 when the cut sweeps toward smaller angles, +1 otherwise. */
    public static float travel(int move) {
        // DIAGONAL (62 to -78) and HEAVY (-74 to -434) give -1, while SWEEP gives +1.
        return CUT[move][1] < CUT[move][0] ? -1.0f : 1.0f;
    }

    /** Smoothstep on a clamped input: zero slope at both ends. */
    private static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        // For example, k = 0.25 gives 0.0625 * 2.5 = 0.15625.
        return k * k * (3.0f - 2.0f * k);
    }

    /** The angle a cut ends at, wrapped to -180..180 degrees. */
    private static float ended(int move) {
        // HEAVY ends at -434, which wraps to -74, so a cut chained after it winds up from -74
        // rather than from a full turn away.
        return Mth.wrapDegrees(CUT[move][1]);
    }

    /**
     * Orbit angle of a combo cut: wind-up from where the previous cut ended,
     * the strike, then the follow-through.
     */
    public static float angle(int move, float t, int previous) {
        // Traced for DIAGONAL from rest: pull is +10, so the wind-up eases 52 to 72 over 2 ticks.
        // The strike then follows 72 - 150 * k^1.6 down to -78. The follow-through runs past the
        // target and settles near -82.8.
        float[] c = CUT[move];
        float wind = c[5];
        float strike = c[6];
        // pull always points against the direction of travel, so the blade draws back before
        // striking.
        float pull = c[1] < c[0] ? WIND_BACK : -WIND_BACK;
        if (t < wind) {
            float from = previous >= 0 ? ended(previous) : REST_ANGLE;
            return Mth.lerp(smooth(t / wind), from, c[0] + pull);
        }
        if (t < wind + strike) {
            float k = (t - wind) / strike;
            // At k = 0 this equals the wind-up's end point, and at k = 1 it reaches the target
            // exactly, so the angle stays continuous across the phase change; the power of 1.6
            // makes the strike start slowly and speed up.
            return c[0] + pull + (c[1] - c[0] - pull) * (float) Math.pow(k, 1.6);
        }
        // The follow-through spans what is left of the cut, 5.5 ticks for light cuts and 7.5 for
        // HEAVY.
        float k = smooth((t - wind - strike) / (c[4] - wind - strike));
        // At the cut's end k is 1, leaving the angle 10 * 1.2 * 0.4 = 4.8 degrees beyond the
        // target.
        return c[1] - pull * RUN_PAST * Mth.sin(k * (float) (Math.PI / 2)) * (1.0f - 0.6f * k);
    }

    /** Tilt of the sweep plane, blended from the previous cut's over the wind-up. */
    private static float tiltAt(int move, float t, int previous) {
        float from = previous >= 0 ? CUT[previous][2] : REST_TILT;
        // Past the wind-up, smooth clamps to 1, so the target tilt holds through the strike and
        // follow-through.
        return Mth.lerp(smooth(t / CUT[move][5]), from, CUT[move][2]);
    }

    private static float pitchAt(int move, float t, int previous) {
        float from = previous >= 0 ? CUT[previous][3] : REST_PITCH;
        return Mth.lerp(smooth(t / CUT[move][5]), from, CUT[move][3]);
    }

    /**
     * @return how far through the strike the blade is, or {@code -1}
     */
    public static float striking(int move, float t) {
        if (!combo(move)) {
            return -1;
        }
        // For DIAGONAL at t = 3.75 this gives (3.75 - 2) / 3.5 = 0.5.
        float k = (t - CUT[move][5]) / CUT[move][6];
        return k < 0 || k > 1 ? -1 : k;
    }

    /**
     * For the heavy cut after its wind-up, how far the blade has turned from
     * its start, limited to one full turn; zero otherwise.
     */
    public static float spinTurn(int move, float t, int previous) {
        if (move != HEAVY || t < CUT[move][5] || t >= CUT[move][4]) {
            return 0.0f;
        }
        // The turn starts at +10 when the strike begins, because the wind-back is included, and
        // then reaches -360 at the target. The clamp keeps the follow-through's extra 4.8 degrees
        // out.
        return Math.max(angle(move, t, previous) - CUT[move][0], -360);
    }

    /**
     * The sweep plane's two axes: {@code ahead} starts at -Z and {@code left}
     * is tilted in XY, then both are pitched about X.
     */
    public static void plane(float tilt, float pitch, Vector3f ahead, Vector3f left) {
        // Degrees are converted to radians here; the callers pass tilt and pitch in degrees.
        float te = tilt * (float) (Math.PI / 180.0);
        float pe = pitch * (float) (Math.PI / 180.0);
        ahead.set(0, 0, -1);
        left.set(-Mth.cos(te), -Mth.sin(te), 0);
        float c = Mth.cos(pe);
        float s = Mth.sin(pe);
        // Rotation about X keeps both vectors unit-length and perpendicular; with tilt and pitch
        // both 0, ahead is (0, 0, -1) and left is (-1, 0, 0).
        ahead.set(ahead.x, ahead.y * c - ahead.z * s, ahead.y * s + ahead.z * c);
        left.set(left.x, left.y * c - left.z * s, left.y * s + left.z * c);
    }

    /**
     * Fill {@code out} with the arm direction and {@code blade} with the blade
     * direction of a combo cut.
     *
     * @param spun leave out the heavy cut's spin turn
     * @return how visible the cut is, from 0 to 1
     */
    public static float cut(int move, float t, int previous, boolean spun, Vector3f out, Vector3f blade) {
        // Outside the cut this returns without writing out or blade, so they keep whatever they
        // held before.
        if (!combo(move) || t < 0 || t >= CUT[move][4]) {
            return 0.0f;
        }
        float angle = angle(move, t, previous);
        if (spun) {
            // For HEAVY this cancels the turn, so the arm holds at -74 through the strike while
            // the spin is within one full circle.
            angle -= spinTurn(move, t, previous);
        }
        Vector3f ahead = new Vector3f();
        Vector3f left = new Vector3f();
        plane(tiltAt(move, t, previous), pitchAt(move, t, previous), ahead, left);
        float a = angle * (float) (Math.PI / 180.0);
        // An angle of 0 points the arm ahead, and an angle of 90 points it left.
        out.set(ahead).mul(Mth.cos(a)).add(new Vector3f(left).mul(Mth.sin(a))).normalize();

        // The blade lies along the sweep, facing the way the cut travels.
        Vector3f along = new Vector3f(ahead).mul(-Mth.sin(a)).add(new Vector3f(left).mul(Mth.cos(a)));
        // along is the tangent to the arm's circle, and normal is perpendicular to the sweep
        // plane; the roll below turns the blade between these two.
        Vector3f normal = new Vector3f(ahead).cross(left);
        float travel = travel(move);
        float twist = 0;
        float carriedTravel = previous >= 0 ? travel(previous) : -1.0f;
        // From rest, carriedTravel is -1, so SWEEP (+1) rolls while DIAGONAL does not. By the end
        // of the wind-up, cos(pi) * carriedTravel equals travel, so the blade meets its unrolled
        // direction with no jump.
        if (t < CUT[move][5] && carriedTravel != travel) {
            // Roll the blade half a turn over the wind-up when the direction changes.
            twist = (float) Math.PI * smooth(t / CUT[move][5]);
            travel = carriedTravel;
        }
        blade.set(along).mul(Mth.cos(twist)).add(new Vector3f(normal).mul(Mth.sin(twist))).mul(travel).normalize();

        // Only a cut from rest fades in, over its wind-up; a chained cut starts fully shown.
        float in = previous >= 0 ? 1.0f : Mth.clamp(t / CUT[move][5], 0.0f, 1.0f);
        float out2 = Mth.clamp((CUT[move][4] - t) / FADE_OUT, 0.0f, 1.0f);
        float shown = Math.min(in, out2);
        return shown * shown * (3.0f - 2.0f * shown);
    }

    /**
     * Body twist in radians that follows the blade's angle during a combo cut.
     *
     * @param previous cut before this one, or {@code -1} from rest
     * @param charge share of the twist to apply
     */
    public static float twist(int move, float t, int previous, float charge) {
        if (!combo(move) || t < 0 || t >= CUT[move][4] || charge <= 0) {
            return 0;
        }
        // Uses the same spin-free angle as a spun cut, so HEAVY's full turn does not swing the
        // body.
        float angle = angle(move, t, previous) - spinTurn(move, t, previous);
        float fade = Mth.clamp((CUT[move][4] - t) / FADE_OUT, 0.0f, 1.0f);
        fade *= previous >= 0 ? 1.0f : Mth.clamp(t / CUT[move][5], 0.0f, 1.0f);
        angle = Mth.wrapDegrees(angle);
        angle = Mth.clamp(angle, -TWIST_MOST, TWIST_MOST);
        // The sign opposes the blade angle: at an angle of 100, the clamp gives 75, and this
        // returns -0.419 * charge * smooth(fade).
        return -angle * (float) (Math.PI / 180.0) * TWIST * charge * smooth(fade);
    }

    /**
     * Evaluate the requiem sequence.
     * @param t    sequence time in ticks
     * @param pose channels {@code angle, tilt, pitch, spin, roll} written in place
     */
    public static void requiem(float t, float[] pose) {
        // Before the first key or after the last, that key is held unchanged.
        if (t <= REQUIEM_KEYS[0][0] || t >= REQUIEM_KEYS[REQUIEM_KEYS.length - 1][0]) {
            float[] held = t <= REQUIEM_KEYS[0][0] ? REQUIEM_KEYS[0]
                    : REQUIEM_KEYS[REQUIEM_KEYS.length - 1];
            // Copies angle, tilt, pitch, spin and roll; pose needs at least five slots.
            System.arraycopy(held, 1, pose, 0, 5);
            return;
        }
        int lower = 0;
        // Stops at length - 2 so that lower + 1 stays in range; for t = 30 it finds the keys at
        // ticks 29 and 31, giving amount 0.5.
        while (lower < REQUIEM_KEYS.length - 2 && t >= REQUIEM_KEYS[lower + 1][0]) {
            ++lower;
        }
        // The outer neighbours are clamped at the ends, so the first and last segments reuse their
        // own key in place of a missing neighbour.
        float[] keyZero = REQUIEM_KEYS[Math.max(0, lower - 1)];
        float[] keyOne = REQUIEM_KEYS[lower];
        float[] keyTwo = REQUIEM_KEYS[lower + 1];
        float[] keyThree = REQUIEM_KEYS[Math.min(REQUIEM_KEYS.length - 1, lower + 2)];
        float span = keyTwo[0] - keyOne[0];
        float amount = (t - keyOne[0]) / span;
        float amount2 = amount * amount;
        float amount3 = amount2 * amount;
        // Cubic Hermite spline for angle, tilt and pitch.
        for (int channel = 1; channel <= 3; ++channel) {
            // Tangents are finite differences across the neighbouring keys, scaled by span to the
            // segment's 0..1 parameter; the 1e-6 floor keeps equal ticks from dividing by zero.
            float oneTangent = (keyTwo[channel] - keyZero[channel])
                    / Math.max(1e-6f, keyTwo[0] - keyZero[0]) * span;
            float twoTangent = (keyThree[channel] - keyOne[channel])
                    / Math.max(1e-6f, keyThree[0] - keyOne[0]) * span;
            pose[channel - 1] = (2.0f * amount3 - 3.0f * amount2 + 1.0f) * keyOne[channel]
                    + (amount3 - 2.0f * amount2 + amount) * oneTangent
                    + (-2.0f * amount3 + 3.0f * amount2) * keyTwo[channel]
                    + (amount3 - amount2) * twoTangent;
        }
        // Eased blend for spin and roll.
        pose[3] = Mth.lerp(smooth(amount), keyOne[4], keyTwo[4]);
        // Spin and roll ease without overshoot, so roll flips cleanly between 0 and pi, a half
        // turn of the blade.
        pose[4] = Mth.lerp(smooth(amount), keyOne[5], keyTwo[5]);
    }

    /**
     * Sample the requiem as arm and blade directions, like {@link #cut}.
     */
    private static float requiemPose(float t, boolean spun, Vector3f out, Vector3f blade) {
        // This window is 72 ticks, four longer than the last key at 68.
        if (t < 0 || t >= 72.0f) {
            return 0;
        }
        float[] values = new float[5];
        requiem(t, values);
        Vector3f ahead = new Vector3f();
        Vector3f left = new Vector3f();
        plane(values[1], values[2], ahead, left);
        // The spin channel is left out when spun.
        float angle = (values[0] + (spun ? 0 : values[3])) * (float) (Math.PI / 180.0);
        out.set(ahead).mul(Mth.cos(angle)).add(new Vector3f(left).mul(Mth.sin(angle))).normalize();
        Vector3f along = new Vector3f(ahead).mul(-Mth.sin(angle)).add(new Vector3f(left).mul(Mth.cos(angle)));
        Vector3f normal = new Vector3f(ahead).cross(left);
        // Roll is used directly as radians, unlike the degree channels, and the -1 fixes the
        // blade's facing for the whole sequence.
        blade.set(along).mul(Mth.cos(values[4])).add(new Vector3f(normal).mul(Mth.sin(values[4]))).mul(-1.0f).normalize();
        // Fades in over the first 3 ticks and out over the last 4.
        float in = Mth.clamp(t / 3.0f, 0.0f, 1.0f);
        float out2 = Mth.clamp((72.0f - t) / FADE_OUT, 0.0f, 1.0f);
        float shown = Math.min(in, out2);
        return shown * shown * (3.0f - 2.0f * shown);
    }

    /**
     * Evaluate a move.
     *
     * @param move one of the combo cuts, requiem, trail or whirl
     * @param t    move time in ticks
     * @param out  arm direction
     * @param blade blade direction
     * @return how visible the move is, from 0 to 1
     */
    public static float sample(int move, float t, Vector3f out, Vector3f blade) {
        // Treats the move as starting from rest and leaves the spin out.
        return sample(move, t, -1, true, out, blade);
    }

    /** @see #cut for why the cuts need the previous move */
    public static float sample(int move, float t, int previous, boolean spun, Vector3f out, Vector3f blade) {
        if (combo(move) || move == REQUIEM) {
            float shown;
            if (move == REQUIEM) {
                shown = requiemPose(t, spun, out, blade);
            }
            else {
                shown = cut(move, t, previous, spun, out, blade);
            }
            // Turn both half a turn about Z.
            out.set(-out.x, -out.y, out.z);
            blade.set(-blade.x, -blade.y, blade.z);
            return shown;
        }
        if (move != TRAIL && move != WHIRL) {
            return 0;
        }
        int key = move - TRAIL;
        if (t < 0 || t >= KEY_LENGTH[key]) {
            return 0;
        }
        float[][] keys = KEYS[key];
        float[] a = keys[0];
        float[] b = keys[1];
        // smooth clamps, so past the second key's tick the second key is held.
        float k = smooth((t - a[0]) / (b[0] - a[0]));
        out.set(Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2]),
                Mth.lerp(k, a[3], b[3])).normalize();
        blade.set(Mth.lerp(k, a[4], b[4]), Mth.lerp(k, a[5], b[5]),
                Mth.lerp(k, a[6], b[6])).normalize();
        // Keyed moves fade in over their first 2 ticks.
        float in = Mth.clamp(t / 2.0f, 0.0f, 1.0f);
        float out2 = Mth.clamp((KEY_LENGTH[key] - t) / FADE_OUT, 0.0f, 1.0f);
        float shown = Math.min(in, out2);
        return shown * shown * (3.0f - 2.0f * shown);
    }
}
