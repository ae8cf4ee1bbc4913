/*
 * Plays the Hollow Purple's client sounds in two ways. playEffectSound hands a fixed-position
 * one-shot straight to the sound manager. voice builds a Voice, starts it and returns it so the
 * caller can later call fadeOut. Both scale a base volume by the configured effect volume and
 * range, and both read the config again each time. A Voice re-reads its ball's position and the
 * config every tick, so its loudness tracks the settings and the ball until the ball is removed or
 * its fade runs out.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.HollowPurpleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The Hollow Purple's sounds.
 *
 * <ul>
 *   <li><b>One-shots</b> play once at a point in the world.</li>
 *   <li><b>Voices</b> follow a ball while it exists, fading in when they start and fading out
 *       when asked to.</li>
 * </ul>
 */
public final class HollowPurpleSounds {
    private HollowPurpleSounds() {}

    /** A one-shot at a point in the world, scaled by the user's effect volume and range. */
    public static void playEffectSound(final SoundEvent sound, final Vec3 point, final float base,
            final float pitch) {
        // Base, volume and range multiply together: base 1.0, volume 0.5 and range 0.8 give 0.4,
        // which plays. A product of 0.01 or less returns before any sound instance is made.
        final float volume = base * (float) ClientConfig.hollowPurpleSoundVolume()
                * (float) ClientConfig.hollowPurpleSoundRange();
        if (volume <= 0.01f) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                sound, SoundSource.PLAYERS, volume, pitch, RandomSource.create(),
                point.x, point.y, point.z));
    }

    /** Starts a sound that follows {@code ball} until it is removed or told to fade. */
    public static Voice voice(final SoundEvent sound, final HollowPurpleEntity ball, final float base,
            final boolean loop, final int fadeIn) {
        // The constructor already places the voice and sets its starting volume, so the manager
        // gets a positioned sound from the start. The returned handle is the only way to fade it
        // later.
        final Voice voice = new Voice(sound, ball, base, loop, fadeIn);
        Minecraft.getInstance().getSoundManager().play(voice);
        return voice;
    }

    /** A sound that follows one ball, optionally looping. */
    public static class Voice extends AbstractTickableSoundInstance {
        private final HollowPurpleEntity ball;
        private final float base;
        private final int fadeIn;
        /**
         * Ticks since the voice started; it drives the fade-in in update.
         */
        private int age;
        /**
         * Remaining fade-out ticks, or -1 while no fade has been asked for; fadeOut is the only
         * place that makes it non-negative.
         */
        private int fadeLeft = -1;
        /**
         * Divisor for the fade-out fraction; it starts at 1 so it is never zero.
         */
        private int fadeLength = 1;

        Voice(final SoundEvent sound, final HollowPurpleEntity ball, final float base,
                final boolean loop, final int fadeIn) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.ball = ball;
            this.base = base;
            // At least one tick, so the division in update never divides by zero; a fadeIn of 0
            // acts as 1.
            this.fadeIn = Math.max(1, fadeIn);
            this.looping = loop;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            // Near silent until the update below computes the real volume.
            this.volume = 0.001f;
            update();
        }

        /** Ease out instead of cutting. Asking twice keeps the first fade. */
        public void fadeOut(final int ticks) {
            if (fadeLeft < 0) {
                // A request of zero or fewer ticks becomes one tick.
                fadeLength = Math.max(1, ticks);
                fadeLeft = fadeLength;
            }
        }

        @Override
        public void tick() {
            age++;
            // After fadeOut(4), fadeLeft counts 3, 2, 1, 0 over four ticks, and the fifth tick
            // takes it to -1 and stops. The short-circuit leaves fadeLeft untouched while no fade
            // is pending.
            if (ball.isRemoved() || (fadeLeft >= 0 && --fadeLeft < 0)) {
                stop();
                return;
            }
            update();
        }

        private void update() {
            final Vec3 at = ball.position();
            x = at.x;
            y = at.y;
            z = at.z;
            // rise climbs linearly over fadeIn ticks, so fadeIn 10 at age 5 gives 0.5. fall
            // shrinks as fadeLeft counts down, so 2 of 4 ticks left gives 0.5.
            final float rise = Mth.clamp(age / (float) fadeIn, 0.0f, 1.0f);
            final float fall = fadeLeft < 0 ? 1.0f : fadeLeft / (float) fadeLength;
            // Floored at 1e-4, so a fully faded voice, or one with a zero config setting, stays
            // faint instead of reaching zero.
            volume = Math.max(1.0e-4f, base * (float) ClientConfig.hollowPurpleSoundVolume()
                    * (float) ClientConfig.hollowPurpleSoundRange() * rise * fall);
        }
    }
}
