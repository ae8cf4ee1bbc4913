/*
 * Reads the player's vanilla accessibility and particle options live on each call. It turns them
 * into floats, a boolean or a particle fraction that effect code can scale by.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import net.minecraft.client.Minecraft;

/**
 * The vanilla accessibility options, read on every call instead of copied:
 * they change while the game runs.
 *
 * <p>These options only exist on the client, so none of this may run on a server.
 */
public final class Comfort {

    private Comfort() {}

    /** The screen distortion effect scale. */
    public static float distortion() {
        // The option holds a boxed Double; the cast unboxes it before narrowing to float.
        return (float) ((double) Minecraft.getInstance().options.screenEffectScale().get());
    }

    /** The FOV effect scale. */
    public static float fovEffects() {
        return (float) ((double) Minecraft.getInstance().options.fovEffectScale().get());
    }

    /** The raw darkness effect scale option. */
    public static float darkness() {
        return (float) ((double) Minecraft.getInstance().options.darknessEffectScale().get());
    }

    /** True when lightning flashes are to be hidden. */
    public static boolean flashesHidden() {
        return (boolean) Minecraft.getInstance().options.hideLightningFlash().get();
    }

    /** The user's particle budget: full for "All", otherwise the configured fraction. */
    public static double particles() {
        // The switch covers all three particle levels; the two reduced levels take their fractions
        // from ClientConfig.
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 1;
            case DECREASED -> ClientConfig.particlesWhenDecreased();
            case MINIMAL -> ClientConfig.particlesWhenMinimal();
        };
    }
}
