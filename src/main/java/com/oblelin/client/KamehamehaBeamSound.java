/*
 * Keeps a looping beam sound attached to a Kamehameha entity. Each tick it moves the source to the
 * point on the beam nearest the local player and shapes volume and pitch from the entity's shape
 * timeline. The sound manager drives tick, and the instance stops itself once the beam is removed
 * or is more than eight ticks past the shape's beam end.
 */
package com.oblelin.client;

import com.oblelin.entity.KamehamehaEntity;
import com.oblelin.entity.KamehamehaShape;
import com.oblelin.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The beam's looping sound, placed on the beam at the point nearest the listener.
 */
public class KamehamehaBeamSound extends AbstractTickableSoundInstance {
    /** The loudest the beam gets. */
    private static final float PEAK = 2.2f;

    private final KamehamehaEntity beam;

    public KamehamehaBeamSound(final KamehamehaEntity beam) {
        super(ModSounds.KAMEHAMEHA_BEAM.get(), SoundSource.PLAYERS, RandomSource.create());
        this.beam = beam;
        this.looping = true;
        this.delay = 0;
        // Near silent until tick sets the real volume.
        this.volume = 0.01f;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        // Placed once here, so the sound has a position before its first tick.
        place();
    }

    @Override
    public void tick() {
        final KamehamehaShape shape = beam.getShape();
        final int age = beam.tickCount;
        // The stop comes just after beamEnd + 8, where the fade-out below has already reached
        // zero.
        if (beam.isRemoved() || age > shape.beamEnd() + 8) {
            stop();
            return;
        }
        place();

        // Fades in over eight ticks from release and out over eight ticks after the beam ends.
        final float rise = Mth.clamp((age - shape.release()) / 8f, 0.0f, 1.0f);
        final float fall = 1.0f - Mth.clamp((age - shape.beamEnd()) / 8f, 0.0f, 1.0f);
        // Louder and higher while the beam swells.
        final float swell = (shape.swelling(age) - 1.0f) / 0.45f;
        volume = PEAK * rise * fall * (0.85f + 0.35f * swell);
        pitch = 0.97f + 0.12f * swell;
    }

    /**
     * Puts the source at the point on the beam nearest the listener, or at the beam's start when
     * there is no listener.
     */
    private void place() {
        final Vec3 from = beam.position();
        final LocalPlayer listener = Minecraft.getInstance().player;
        if (listener == null) {
            x = from.x;
            y = from.y;
            z = from.z;
            return;
        }

        // Clamped to how far the beam's head has travelled.
        final Vec3 aim = beam.getAim();
        final float head = beam.getShape().head(beam.tickCount, beam.getReach());
        // The listener's eye offset is projected onto aim and clamped between the start and the
        // head, so a listener behind the start hears the sound from the start point.
        final double along = Mth.clamp(listener.getEyePosition().subtract(from).dot(aim), 0.0, head);
        final Vec3 at = from.add(aim.scale(along));
        x = at.x;
        y = at.y;
        z = at.z;
    }

}
