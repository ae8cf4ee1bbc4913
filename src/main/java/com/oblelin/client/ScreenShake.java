/*
 * Keeps two shake sources, a slow kick and a fast hold, each stored as a starting amount with a
 * nanoTime stamp and decaying exponentially from it. kick and hold start a new shake only when it
 * beats what remains of the old one. offsets adds both remainders and scales them by the client
 * settings. It then turns the result into three sine jitters.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import net.minecraft.util.Mth;

/** Camera shake from short kicks and from a held charge, each decaying over time. */
public final class ScreenShake {

    /** Decay rates per second. */
    private static final float KICK_BLEED = 2.6F;
    private static final float HOLD_BLEED = 9.0F;
    private static final float FULL_SHAKE = 2.0F;

    private static float kick;
    private static long kickAt;
    private static float held;
    private static long heldAt;

    private ScreenShake() {}

    /** A slowly decaying kick; replaces the current one only when stronger than what remains of it. */
    public static void kick(float amount) {
        if (amount > strength(kick, kickAt, KICK_BLEED)) {
            kick = amount;
            kickAt = System.nanoTime();
        }
    }

    /** A quickly decaying shake; replaces the current one only when stronger than what remains of it. */
    public static void hold(float amount) {
        if (amount > strength(held, heldAt, HOLD_BLEED)) {
            held = amount;
            heldAt = System.nanoTime();
        }
    }

    /**
     * Remaining strength is amount times e^(-seconds*bleed); a kick of 1.0 falls to about 0.27
     * after half a second, while a hold of 1.0 is near 0.41 after a tenth of one.
     */
    private static float strength(float amount, long since, float bleed) {
        float seconds = (System.nanoTime() - since) / 1.0E9F;
        return amount * (float) Math.exp(-seconds * bleed);
    }

    /**
     * The yaw, pitch and roll offsets to apply, or null when there is
     * nothing to feel. Three sines at unrelated speeds, so the jitter does
     * not settle into a pattern.
     */
    public static float[] offsets() {
        float amplitude = strength(kick, kickAt, KICK_BLEED)
                + strength(held, heldAt, HOLD_BLEED);
        amplitude = Mth.clamp(amplitude, 0.0F, FULL_SHAKE)
                * (float) ClientConfig.screenShake() * Comfort.distortion();
        // Null lets the caller skip touching the camera once the shake is too small to see.
        if (amplitude < 0.002F) return null;

        // Wraps the clock every 1000 seconds so the float keeps enough precision for the fast
        // sines.
        float time = (System.nanoTime() % 1_000_000_000_000L) / 1.0E9F;
        float pitch = amplitude * 1.1F * Mth.sin(time * 61.0F);
        float yaw = amplitude * 0.9F * Mth.sin(time * 47.0F + 1.0F);
        float roll = amplitude * 0.7F * Mth.sin(time * 38.0F + 2.0F);
        return new float[] { yaw, pitch, roll };
    }
}
