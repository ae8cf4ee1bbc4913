/*
 * Plays a one-off positional sound in the players category at a world point, with its volume
 * scaled by two client config factors.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Plays world cut sounds on the client, scaled by the sound volume and sound range settings.
 */
public final class WorldCutSounds {

    private WorldCutSounds() {}

    public static void playEffectSound(SoundEvent event, Vec3 at, float base, float pitch) {
        // Both config values multiply the base, so either at 0 silences the sound; base 2 with
        // volume 0.5 and range 1 plays at 1.
        float volume = base * (float) ClientConfig.worldCutSoundVolume()
                * (float) ClientConfig.worldCutSoundRange();
        // A sound at or below 0.01 is skipped, not played inaudibly.
        if (volume <= 0.01F) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(event, SoundSource.PLAYERS,
                volume, pitch, RandomSource.create(), at.x, at.y, at.z));
    }
}
