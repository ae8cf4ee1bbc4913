/*
 * Keeps a single looping music instance alive for as long as callers keep asking for it. want()
 * zeroes a shared quiet counter and tickAll() advances it. While that counter is under 40, music
 * volume is on and a level is loaded, tickAll() stops the vanilla music and starts a new instance
 * if none is playing. Each instance eases its own level towards 1 or 0 and stops itself at
 * silence.
 */
package com.oblelin.client.boss;

import com.oblelin.ClientConfig;
import com.oblelin.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Looping boss music that fades in while it is wanted and fades out and
 *  stops once it no longer is. */
public final class BossMusic extends AbstractTickableSoundInstance {

    private static final float QUIET = 0.14F;
    private static BossMusic playing;
    /** Ticks since something last asked for the music. */
    private static int quiet = 1000;

    private float level;

    private BossMusic() {
        super(ModSounds.MAHORAGA_MUSIC.get(), SoundSource.MUSIC, RandomSource.create());
        looping = true;
        delay = 0;
        volume = 0.01f;
        relative = true;
        attenuation = Attenuation.NONE;
    }

    /** True when we have lately had reason for the music to still be there. */
    public static boolean wanted() {
        return quiet < 40;
    }

    public static void want() {
        quiet = 0;
    }

    public static void tickAll() {
        quiet++;
        var mc = Minecraft.getInstance();
        boolean want = quiet < 40
                && ClientConfig.bossMusic() > 0.001 && mc.level != null;
        // After 40 ticks without want(), nothing is restarted and the playing instance fades out
        // on its own.
        if (!want) return;
        mc.getMusicManager().stopPlaying();
        if (playing == null || playing.isStopped() || !mc.getSoundManager().isActive(playing)) {
            playing = new BossMusic();
            mc.getSoundManager().play(playing);
        }
    }

    @Override public void tick() {
        float goal = quiet < 40 ? 1 : 0;
        // Steps are 0.02 up and 0.012 down, so a full fade-in takes 50 ticks and a full fade-out
        // about 84.
        level += Math.signum(goal - level) * Math.min(Math.abs(goal - level), goal > level ? 0.02f : 0.012f);
        // The floor of 0.001 keeps the volume above zero while the sound plays.
        volume = Math.max(0.001f, level * QUIET * (float) ClientConfig.bossMusic());
        if (goal == 0 && level <= 0.001f) {
            stop();
            if (playing == this) playing = null;
        }
    }

    @Override public boolean canStartSilent() {
        return true;
    }
}
