/*
 * Config-driven volume and idle timing for the trial sounds. playAt plays a sound at a block at
 * that volume and at normal pitch, and FloraVault uses it for the vault's opening sound.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** Timing and volume of the trial sounds, read from the config. */
public final class TrialSounds {
  private static final int TICKS_PER_SECOND = 20;
  /** Pitch every trial sound plays at. */
  private static final float NORMAL_PITCH = 1.0f;

  private TrialSounds() {}

  /** The volume every trial sound plays at, read from the config. */
  public static float volume() {
    return (float) BerserkerConfig.number(BerserkerKey.TRIAL_SOUND_VOLUME);
  }

  /** The wait between idle trial sounds, read from the config in seconds and
      rounded to ticks. */
  public static int idleWaitTicks() {
    // For example, 7.5 seconds becomes 150 ticks.
    return (int) Math.round(BerserkerConfig.number(BerserkerKey.TRIAL_IDLE_SOUND_SECONDS)
        * TICKS_PER_SECOND);
  }

  /** Plays a trial sound at a position, unless its volume is turned down to zero. */
  public static void playAt(Level level, BlockPos position,
      Supplier<SoundEvent> sound, SoundSource source) {
    // The volume is read on every call, so a config change applies from the next sound on.
    float volume = volume();
    if (volume > 0.0f) {
      // With a null player, no listener is left out, so every nearby player hears it.
      level.playSound(null, position, sound.get(), source, volume, NORMAL_PITCH);
    }
  }
}
