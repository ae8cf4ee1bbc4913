/*
 * Keeps client-only state for drawing the boss: world-space marker positions captured while the
 * model renders, and the wheel's notch turn. notches takes the server's count and records when the
 * latest notch landed. wheelTurn, wheelPulse, clicked and click each measure the current time
 * against that moment.
 */
package com.oblelin.boss;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side view state of the boss: where its marker bones stand, read off the matrix
 * stack as the renderer walks it, and the wheel's notch animation.
 */
public final class MahoragaView {
    /** Degrees the wheel turns per notch. */
    private static final float NOTCH = 45.0F;
    /** Ticks a notch takes to turn and settle. */
    private static final float NOTCH_TICKS = 11.0F;

    public MahoragaMove played;
    public long playedAt = Long.MIN_VALUE;
    public boolean display;
    public float displayAge;
    public MahoragaMove displayMove = MahoragaMove.SEALED;
    public long displayAt;

    private final Map<String, Vector3f> points = new HashMap<>();

    /** where {@code bone} is, as of the pose a renderer just laid out for it */
    public void mark(String bone, Matrix4f pose, float px, float py, float pz) {
        // Pixels are divided by 16 into blocks before the pose applies. Each bone keeps one
        // Vector3f that is overwritten in place, so a vector taken from point changes when the
        // bone is marked again.
        points.computeIfAbsent(bone, k -> new Vector3f())
            .set(px / 16, py / 16, pz / 16).mulPosition(pose);
    }

    /** Null until the bone has been marked. */
    public Vector3f point(String bone) {
        return points.get(bone);
    }

    private int notches = -1;
    private float notchAt = -1000;
    private float turned;
    private boolean clicked = true;

    /** Advance on a server notch. A notch that lands while the last is still turning adds to it. */
    public void notches(int count, float now) {
        // The first count only sets the baseline, so a wheel already notched when first seen does
        // not spin.
        if (notches < 0) {
            notches = count;
            return;
        }
        if (count == notches) return;
        // A drop in count still advances one notch. A jump of several adds them all to the total,
        // but wheelTurn animates only the last 45 degrees.
        turned += NOTCH * Math.max(1, count - notches);
        notches = count;
        notchAt = now;
        clicked = false;
    }

    /** True exactly once per notch, once the click delay after it has passed. */
    public boolean clicked(float now) {
        if (clicked || now - notchAt < 2.42F) return false;
        clicked = true;
        return true;
    }

    /** Degrees to load into the joint. Eased in, sprung onto the stop, rests at the true total. */
    public float wheelTurn(float now) {
        float t = (now - notchAt) / NOTCH_TICKS;
        if (t >= 1F || t < 0F) return turned;
        float base = turned - NOTCH;
        if (t < 0.22F) {
            float f = t / 0.22F;
            return base - 9F * (float) Math.sin(f * Math.PI * 0.5);
        }
        float f = (t - 0.22F) / 0.78F;
        // A damped spring from base - 9 to about turned. It overshoots by roughly 6.6 degrees near
        // f 0.35, and the t >= 1 branch then returns the exact total.
        float settle = 1 - (float) (Math.exp(-6.0 * f) * Math.cos(f * 9.0));
        return base - 9F + 54F * settle;
    }

    /** Radial swell on the click: 1.0 at rest, a damped bump while the wheel settles. */
    public float wheelPulse(float now) {
        float t = (now - notchAt) / NOTCH_TICKS;
        if (t >= 1F || t < 0.22F) return 1F;
        float f = (t - 0.22F) / 0.78F;
        // The sine reaches zero at f 1/3 and stays there, so the swell peaks near 1.10 about 3.4
        // ticks after the notch.
        float hold = (float) Math.sin(Math.min(1.0, f * 3.0) * Math.PI);
        return 1F + 0.20F * (float) (Math.exp(-5.0 * f) * hold);
    }

    /** The click's intensity this frame, fading from 1 to 0 over 8 ticks after it lands. */
    public float click(float now) {
        float t = (now - notchAt - 2.42F) / 8F;
        return t < 0 || t > 1 ? 0 : 1 - t;
    }

}
