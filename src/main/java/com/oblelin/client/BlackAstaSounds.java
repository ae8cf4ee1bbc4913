/*
 * Plays the black form's one-shot sounds and its looping aura on the client, driven by tick, which
 * is handed a caster and its form. A per-form SoundMemory, kept in a weak map, records what has
 * already been heard, so a cast, release, move start, combo hit or swing sounds once even though
 * tick runs repeatedly. Once the form is releasing, tick plays the release and returns early, so
 * no aura, move, hit or swing sound starts after it. The aura is a separate tickable sound
 * instance, started once, that follows the caster and fades itself out without further calls from
 * tick.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaShape;
import com.oblelin.registry.ModSounds;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The black form's sounds, played on the client.
 *
 * <p>The cast, the release, each move's start, each combo hit and each swing play once
 * as they are first seen. The aura is one loop that swells while the form lasts and fades
 * once it is released or gone. All sounds are played locally at the caster, scaled by the
 * client config's volume.
 */
public final class BlackAstaSounds {

   /**
    * Converts a swing's elapsed seconds back into game ticks when its start tick is rebuilt.
    */
   private static final float TICKS_PER_SECOND = 20f;

   /** The latest point into the cast, in seconds, at which the cast sound still plays. */
   private static final float CAST_SOUND_LATEST_SECONDS = 0.5f;

   /** The lowest pitch of the slash sound. */
   private static final float SLASH_LOWEST_PITCH = 0.9f;

   /** The width of the slash's random pitch range. */
   private static final float SLASH_PITCH_SPREAD = 0.2f;

   /** The lowest pitch of the swing sound. */
   private static final float SWING_LOWEST_PITCH = 0.92f;

   /** The width of the swing's random pitch range. */
   private static final float SWING_PITCH_SPREAD = 0.16f;

   /** What each form has already been heard through; weak keys so removed forms are dropped. */
   private static final Map<BlackAstaFormEntity, SoundMemory> MEMORIES = new WeakHashMap<>();

   /**
    * Per-form record of what has been played, living only as long as the form is a key in
    * MEMORIES.
    */
   private static final class SoundMemory {

      /**
       * Set on the first tick whether or not the cast sound played, so the cast is judged only
       * once per form.
       */
      private boolean castHeard;
      private boolean releaseHeard;
      /**
       * Guards the aura so only one AuraSound is ever started per form.
       */
      private boolean auraStarted;
      /** The tick the current move started, as heard; {@link Long#MIN_VALUE} when unheard. */
      private long moveStartedHeard = Long.MIN_VALUE;
      /** The combo position last struck, as heard, so each hit plays once. */
      private long comboAtHeard = Long.MIN_VALUE;
      /** The tick the last swing was heard to start, so each plays once. */
      private long swingStartedHeard = Long.MIN_VALUE;
   }

   private BlackAstaSounds() {
   }

   /**
    * The checks run in a fixed order: cast, then release (which ends the tick), then aura, move
    * start, combo hit and swing.
    */
   public static void tick(LivingEntity caster, BlackAstaFormEntity form) {
      SoundMemory memory = MEMORIES.computeIfAbsent(form, f -> {
         SoundMemory fresh = new SoundMemory();
         // Joining mid spell must not replay the start it was in the middle of.
         fresh.moveStartedHeard = f.getMoveStarted();
         // Seeding the combo position the same way keeps a combo already under way from sounding a
         // hit on the first tick.
         fresh.comboAtHeard = f.getComboAt();

         return fresh;
      });
      // Used only to rebuild the start tick of the current swing.
      long gameTime = form.level().getGameTime();

      if (!memory.castHeard) {
         memory.castHeard = true;
         // The cast sound only plays if the form is first seen within half a second of the cast
         // beginning; a form first seen at 2 seconds stays silent, and castHeard is still set.
         if (form.isCasting() && BlackAstaPoses.secondsSinceBegan(form, 0f) < CAST_SOUND_LATEST_SECONDS) {
            play(caster, ModSounds.BLACK_ASTA_CAST.get(), 1f);
         }
      }

      // While releasing, everything below is skipped, so moves, hits and swings no longer sound.
      if (form.isReleasing()) {
         if (!memory.releaseHeard) {
            memory.releaseHeard = true;
            play(caster, ModSounds.BLACK_ASTA_RELEASE.get(), 1f);
         }

         return;
      }

      if (form.isActive() && !memory.auraStarted) {
         memory.auraStarted = true;
         Minecraft.getInstance().getSoundManager().play(new AuraSound(caster, form));
      }

      // A move of -1 means none; keying on the start tick lets the same move sound again when it
      // restarts on a new tick.
      if (form.getMove() != BlackAstaShape.NO_MOVE && form.getMoveStarted() != memory.moveStartedHeard) {
         memory.moveStartedHeard = form.getMoveStarted();
         playMoveStart(caster, form.getMove());
      }

      // Any change in combo position, up or down, sounds one hit.
      if (form.getComboAt() != memory.comboAtHeard) {
         memory.comboAtHeard = form.getComboAt();
         play(caster, ModSounds.BLACK_ASTA_HIT.get(), 1f);
      }

      // Each swing plays once, on the tick it is first seen, keyed by the tick it began.
      BlackAstaPoses.PlayingSwing swing = BlackAstaPoses.currentSwing(caster, form, 0f);
      if (swing != null) {
         // With gameTime 1000 and a swing 0.5 s in, the start is 1000 - 10 = 990; rounding keeps
         // this key the same on later ticks of that swing.
         long swingStartedAt = Math.round(gameTime - swing.seconds() * TICKS_PER_SECOND);
         if (swingStartedAt != memory.swingStartedHeard) {
            memory.swingStartedHeard = swingStartedAt;
            // Step index 2 plays the smash sound in place of the swing.
            boolean smash = swing.stepIndex() == 2;
            // A random pitch between 0.92 and 1.08.
            float swingPitch = SWING_LOWEST_PITCH + SWING_PITCH_SPREAD * caster.getRandom().nextFloat();

            play(caster, smash ? ModSounds.BLACK_ASTA_SMASH.get() : ModSounds.BLACK_ASTA_SWING.get(), swingPitch);
         }
      }
   }

   private static void playMoveStart(LivingEntity caster, int move) {
      // Moves outside 0 to 6 play nothing.
      switch (move) {
         case BlackAstaShape.MOVE_DIVIDER_HOLD -> play(caster, ModSounds.BLACK_ASTA_DIVIDER_CHARGE.get(), 1f);
         case BlackAstaShape.MOVE_DIVIDER_CUT -> play(caster, ModSounds.BLACK_ASTA_DIVIDER_CUT.get(), 1f);
         case BlackAstaShape.MOVE_METEORITE_LEAP -> play(caster, ModSounds.BLACK_ASTA_METEORITE_LEAP.get(), 1f);
         case BlackAstaShape.MOVE_METEORITE_SLAM -> play(caster, ModSounds.BLACK_ASTA_METEORITE_SLAM.get(), 1f);
         case BlackAstaShape.MOVE_THRUST_CHARGE -> play(caster, ModSounds.BLACK_ASTA_THRUST_CHARGE.get(), 1f);
         case BlackAstaShape.MOVE_THRUST_DASH -> play(caster, ModSounds.BLACK_ASTA_THRUST_DASH.get(), 1f);
         // The slash alone gets a random pitch, between 0.9 and 1.1.
         case BlackAstaShape.MOVE_SLASH ->
            play(caster, ModSounds.BLACK_ASTA_SLASH.get(), SLASH_LOWEST_PITCH + SLASH_PITCH_SPREAD * caster.getRandom().nextFloat());
         default -> {
         }
      }
   }

   private static void play(LivingEntity caster, SoundEvent sound, float pitch) {
      float volume = (float) ClientConfig.blackAstaVolume();
      // A configured volume of zero or below silences every one-shot sound.
      if (volume <= 0f)
         return;

      // Played locally on this client only, at the caster's chest.
      caster.level().playLocalSound(caster.getX(), caster.getY() + 1.0D, caster.getZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
   }

   /**
    * The aura hum, one loop that follows the caster's chest, rising while the form lasts
    * and fading out once it is released, removed or its caster dies.
    */
   private static final class AuraSound extends AbstractTickableSoundInstance {

      /** The fraction of the configured volume the aura reaches at full loudness. */
      private static final float PEAK_VOLUME = 0.8f;

      /** How many ticks the aura takes to rise to its peak. */
      private static final float RISE_TICKS = 20f;

      /** How many ticks the aura takes to fade out. */
      private static final float FALL_TICKS = 30f;

      /** The height of the chest, where the aura sits. */
      private static final double CHEST_HEIGHT = 1.0D;

      private final LivingEntity caster;
      private final BlackAstaFormEntity form;

      /**
       * The aura's current share of full loudness, kept between 0 and 1.
       */
      private float loudnessShare;

      private AuraSound(LivingEntity caster, BlackAstaFormEntity form) {
         super(ModSounds.BLACK_ASTA_AURA.get(), SoundSource.PLAYERS, RandomSource.create());

         this.caster = caster;
         this.form = form;

         // The hum keeps a near-silent floor volume for as long as it lives.
         this.looping = true;
         // Starts with no delay, at the floor volume, fading linearly with distance.
         this.delay = 0;
         this.volume = 0.01f;
         this.attenuation = SoundInstance.Attenuation.LINEAR;

         // Places the sound at the caster before its first tick.
         followCaster();
      }

      @Override
      public void tick() {
         // True while the form is still under way; any false part starts the fade.
         boolean underWay = !form.isRemoved() && !form.isReleasing() && caster.isAlive();

         // Rises by 1/20 per tick and falls by 1/30, so from full loudness the fade takes 30
         // ticks.
         loudnessShare = Math.max(0f, Math.min(1f, loudnessShare + (underWay ? 1f / RISE_TICKS : -1f / FALL_TICKS)));

         // Stops only once the fade has reached zero, never while the form is still under way.
         if (!underWay && loudnessShare <= 0f) {
            stop();

            return;
         }

         followCaster();

         // The config volume is read every tick, so changes apply while the aura plays; it never
         // drops below the 0.01 floor.
         this.volume = Math.max(0.01f, PEAK_VOLUME * (float) ClientConfig.blackAstaVolume() * loudnessShare);
      }

      private void followCaster() {
         this.x = caster.getX();
         this.y = caster.getY() + CHEST_HEIGHT;
         this.z = caster.getZ();
      }
   }
}
