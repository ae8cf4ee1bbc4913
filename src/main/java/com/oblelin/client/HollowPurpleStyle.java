/*
 * Turns the client config into drawing parameters. quality maps the configured tier name onto a
 * fixed Quality preset, and the colour getters turn configured hex text into RGB floats in 0..1.
 * Parsed colours are cached in a static map by their exact text, so each distinct valid string is
 * parsed once, and changed config text simply becomes a new key. hot blends any such colour toward
 * white.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Quality tiers and the palette, taken from the config; parsed colours are cached by their text. */
public final class HollowPurpleStyle {
    private HollowPurpleStyle() {}

    /**
     * Each tier fixes the counts and multipliers the effects read. Every value grows from LOW to
     * ULTRA, and only ULTRA's particle and debris multipliers exceed 1.
     */
    public enum Quality {
        LOW(0.4f, 8, 14, 1, 14, 3, 1, 0.4f),
        MEDIUM(0.7f, 10, 20, 2, 24, 5, 2, 0.7f),
        HIGH(1.0f, 14, 28, 3, 32, 7, 2, 1.0f),
        ULTRA(1.5f, 20, 40, 4, 40, 11, 3, 1.6f);

        /** A multiplier on the particle count. */
        public final float particles;
        public final int rows;
        public final int columns;
        public final int shells;
        /** How much of its own past a ball draws. */
        public final int trail;
        public final int bolts;
        public final int whirls;
        /** A multiplier on the debris. */
        public final float debris;

        Quality(final float particles, final int rows, final int columns, final int shells,
                final int trail, final int bolts, final int whirls, final float debris) {
            this.particles = particles;
            this.rows = rows;
            this.columns = columns;
            this.shells = shells;
            this.trail = trail;
            this.bolts = bolts;
            this.whirls = whirls;
            this.debris = debris;
        }
    }

    public static Quality quality() {
        try {
            // Matching ignores case, because the config text is upper-cased with the root locale;
            // a name that matches no tier falls back to HIGH.
            return Quality.valueOf(ClientConfig.hollowPurpleQuality().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {
            return Quality.HIGH;
        }
    }

    public static float[] blue() {
        return parse(ClientConfig.hollowPurpleBlue(), new float[]{0.25f, 0.72f, 1.0f});
    }

    public static float[] red() {
        return parse(ClientConfig.hollowPurpleRed(), new float[]{1.0f, 0.17f, 0.29f});
    }

    public static float[] purple() {
        return parse(ClientConfig.hollowPurplePurple(), new float[]{0.75f, 0.25f, 1.0f});
    }

    /** Toward white by the given amount. */
    public static float[] hot(final float[] colour, final float amount) {
        // Each channel moves the given fraction of the way to 1: amount 0 keeps the colour's
        // values, 1 gives white, and 0.5 takes a channel of 0.2 to 0.6.
        return new float[]{
                colour[0] + (1.0f - colour[0]) * amount,
                colour[1] + (1.0f - colour[1]) * amount,
                colour[2] + (1.0f - colour[2]) * amount
        };
    }

    /**
     * Keyed by the raw config text, before trimming. The shown code never removes entries, so it
     * holds one entry per distinct string that parsed.
     */
    private static final Map<String, float[]> PARSED = new HashMap<>();

    private static float[] parse(final String hex, final float[] fallback) {
        final float[] parsed = PARSED.computeIfAbsent(hex, key -> {
            try {
                // A leading '#' is optional and surrounding spaces are ignored, so '#FF8000' and '
                // FF8000 ' parse alike.
                String digits = key.trim();
                if (digits.startsWith("#")) {
                    digits = digits.substring(1);
                }

                final int value = (int) Long.parseLong(digits, 16);
                // Bits 16 to 23 give red, 8 to 15 green and 0 to 7 blue; FF8000 yields 255, 128
                // and 0, about 1.0, 0.5 and 0.0. Anything above the low six hex digits is masked
                // off.
                return new float[]{
                        ((value >> 16) & 0xFF) / 255.0f,
                        ((value >> 8) & 0xFF) / 255.0f,
                        (value & 0xFF) / 255.0f
                };
            } catch (final NumberFormatException ignored) {
                // Text that does not parse as hex yields the defaults passed in. That result is
                // not cached, since the defaults differ between colours.
                return null;
            }
        });
        return parsed != null ? parsed : fallback;
    }
}
