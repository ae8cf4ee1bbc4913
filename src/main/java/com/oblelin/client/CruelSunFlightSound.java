/*
 * Plays a looping flight sound at a CruelSunEntity's position, starting with no delay at volume
 * 1.5 and pitch 0.8. Each tick copies the entity's coordinates. The sound stops for good once the
 * entity is removed or its phase is anything other than 1.
 */
package com.oblelin.client;

import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.CruelSunShape;
import com.oblelin.registry.ModSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public class CruelSunFlightSound extends AbstractTickableSoundInstance {
    private final CruelSunEntity sun;

    public CruelSunFlightSound(CruelSunEntity sun) {
        super(ModSounds.CRUEL_SUN_FLIGHT.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.sun = sun;
        this.looping = true;
        this.delay = 0;
        this.volume = 1.5f;
        this.pitch = 0.8f;
        this.x = sun.getX();
        this.y = sun.getY();
        this.z = sun.getZ();
    }

    @Override
    public void tick() {
        if (sun.isRemoved() || sun.getPhase() != CruelSunShape.PHASE_FLIGHT) {
            this.stop();
            return;
        }
        // Follow the sun's position as it flies along path
        this.x = sun.getX();
        this.y = sun.getY();
        this.z = sun.getZ();
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }
}
