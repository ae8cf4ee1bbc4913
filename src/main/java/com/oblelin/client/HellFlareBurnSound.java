/*
 * Looping sound that follows a hell flare each tick, placed two blocks above it. Its volume rises
 * linearly over 12 ticks from the flare's burn start and falls over 6 ticks after its burn end. It
 * stops itself once the flare is removed or the flare's tick count passes burn end plus 6.
 */
package com.oblelin.client;

import com.oblelin.entity.HellFlareEntity;
import com.oblelin.entity.HellFlareShape;
import com.oblelin.registry.ModSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Client-only looping burn sound that follows a hell flare, swelling in from the burn start and fading out
 * after the burn end.
 */
public class HellFlareBurnSound extends AbstractTickableSoundInstance {
    /** Peak volume. */
    private static final float PEAK = 1.6f;

    private final HellFlareEntity flare;

    public HellFlareBurnSound(HellFlareEntity flare) {
        super(ModSounds.HELL_FLARE_BURN.get(), SoundSource.PLAYERS, RandomSource.create());
        this.flare = flare;
        this.looping = true;
        this.delay = 0;
        // The sound starts at 0.01, and each tick replaces this with the envelope value.
        this.volume = 0.01f;
        // Linear distance falloff
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.x = flare.getX();
        this.y = flare.getY() + 2;
        this.z = flare.getZ();
    }

    @Override
    public void tick() {
        HellFlareShape shape = flare.getShape();
        int t = flare.tickCount;
        // The +6 matches the fade length, so the sound only stops after its volume has already
        // reached zero.
        if (flare.isRemoved() || t > shape.burnEnd() + 6) {
            this.stop();
            return;
        }
        this.x = flare.getX();
        this.y = flare.getY() + 2;
        this.z = flare.getZ();
        // 12-tick swell from the burn start, 6-tick fade after the burn end
        float up = Mth.clamp((t - shape.burnStart()) / 12.0f, 0.0f, 1.0f);
        float down = 1.0f - Mth.clamp((t - shape.burnEnd()) / 6.0f, 0.0f, 1.0f);
        // Example: at burn start+6, up is 0.5 and volume is 0.8. Volume holds at 1.6 from +12
        // until burn end, and at burn end+3, down is 0.5, giving 0.8 again.
        this.volume = PEAK * up * down;
    }
}
