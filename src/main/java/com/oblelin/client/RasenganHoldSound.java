/*
 * Plays the Rasengan hold sound as a looping, linearly attenuated tickable sound pinned to the
 * sphere centre. startOnce creates at most one instance per entity object. tick ramps
 * loudnessShare up while the entity exists and is in phase 1, ramps it down otherwise, and stops
 * the sound once it reaches zero.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.RasenganEntity;
import com.oblelin.registry.ModSounds;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Looping sound that follows a Rasengan's sphere: it fades in while the Rasengan is held
 * and fades out afterwards.
 */
public class RasenganHoldSound extends AbstractTickableSoundInstance {

    private static final float PEAK_VOLUME = 1.1F;

    private static final float RISE_TICKS = 4.0F;
    private static final float FALL_TICKS = 5.0F;

    /**
     * add returns false for an entity already started, even after its sound stopped, so one
     * Rasengan never gets a second hum.
     */
    private static final Set<RasenganEntity> STARTED =
            Collections.newSetFromMap(new WeakHashMap<>());

    private final RasenganEntity rasengan;
    /** How much of the peak volume is audible, 0..1. */
    private float loudnessShare;

    private RasenganHoldSound(RasenganEntity rasengan) {
        super(ModSounds.RASENGAN_HOLD.get(), SoundSource.PLAYERS, RandomSource.create());
        this.rasengan = rasengan;
        this.looping = true;
        this.delay = 0;
        // Starts near-silent; tick keeps the same 0.01 floor, so volume never reaches zero before
        // stop.
        this.volume = 0.01F;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        placeOnSphere();
    }

    public static void startOnce(RasenganEntity rasengan) {
        if (STARTED.add(rasengan)) {
            Minecraft.getInstance().getSoundManager().play(new RasenganHoldSound(rasengan));
        }
    }

    @Override
    public void tick() {
        boolean stillHeld = !this.rasengan.isRemoved() && this.rasengan.getPhase() == 1;
        // Held: +0.25 per tick, full after 4 ticks; otherwise −0.2 per tick, silent after 5.
        float loudnessStep = stillHeld ? (1.0F / RISE_TICKS) : (-1.0F / FALL_TICKS);
        this.loudnessShare = Math.max(0.0F, Math.min(1.0F, this.loudnessShare + loudnessStep));
        // Stopping waits for the fade, so releasing never cuts the sound off abruptly.
        if (!stillHeld && this.loudnessShare <= 0.0F) {
            this.stop();
            return;
        }
        // A removed entity's last centre is kept for the fade-out.
        if (!this.rasengan.isRemoved()) {
            placeOnSphere();
        }
        float chosenVolume = (float) ClientConfig.rasenganHumVolume();
        // A config of 0.5 at full share gives 1.1 × 0.5 = 0.55; a config of 0 leaves the 0.01
        // floor.
        this.volume = Math.max(0.01F, PEAK_VOLUME * chosenVolume * this.loudnessShare);
    }

    private void placeOnSphere() {
        Vec3 sphereCentre = this.rasengan.getSphereCentre();
        this.x = sphereCentre.x;
        this.y = sphereCentre.y;
        this.z = sphereCentre.z;
    }
}
