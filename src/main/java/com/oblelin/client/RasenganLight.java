/*
 * Turns a Rasengan's phase and phase age into a block light level and places it, through
 * GroundVisuals, at the block containing a point just above the entity. tick recomputes the level,
 * scales it by the config share, clamps it to 0..15 and replaces any earlier light for that
 * entity; clear removes it.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.RasenganEntity;
import com.oblelin.entity.RasenganShape;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The light a Rasengan casts at its centre, following its phase and scaled by the
 * client config.
 */
public final class RasenganLight {

    /** Reached at the end of the charge, and held afterwards. */
    private static final int FORMING_LIGHT_LEVEL = 11;
    private static final int HELD_LIGHT_LEVEL = 14;
    /** The brightest phases, around the blast. */
    private static final int BLAST_LIGHT_LEVEL = 15;
    /** Upper bound of the light level after the config's scaling. */
    private static final int BRIGHTEST_LIGHT_LEVEL = 15;

    private RasenganLight() {
    }

    public static void tick(RasenganEntity rasengan) {
        // Light turned off in the config.
        double lightShare = ClientConfig.rasenganLight();
        // A zero or negative share removes any existing light and skips the rest.
        if (lightShare <= 0) {
            GroundVisuals.clearLights(rasengan);
            return;
        }

        float wantedLevel = calculateLightLevel(rasengan);
        // Held level 14 at share 0.5 gives 7; a share above 1 is capped at 15.
        int lightLevel = Mth.clamp(Math.round((float) (wantedLevel * lightShare)), 0, BRIGHTEST_LIGHT_LEVEL);
        // Lifted to sit inside the sphere rather than under its feet.
        Vec3 sphereCentre = rasengan.position()
                .add(0, RasenganShape.SPHERE_RADIUS, 0);

        // Cleared before setting, so the light follows the entity instead of leaving old blocks
        // lit.
        GroundVisuals.clearLights(rasengan);
        // A level that rounds to 0 places no light.
        if (lightLevel > 0) {
            GroundVisuals.setLights(rasengan, lightLevel, List.of(BlockPos.containing(sphereCentre)));
        }
    }

    public static void clear(RasenganEntity rasengan) {
        GroundVisuals.clearLights(rasengan);
    }

    private static float calculateLightLevel(RasenganEntity rasengan) {
        RasenganShape shape = rasengan.getShape();
        int phase = rasengan.getPhase();
        float phaseAge = rasengan.getPhaseAge();
        if (phase == 0) {
            // Max with 1 avoids dividing by zero; with chargeTicks 20 at age 10 the level is 5.5,
            // which rounds to 6 at full share.
            float chargeProgress = Mth.clamp(phaseAge / Math.max(1, shape.chargeTicks()), 0.0F, 1.0F);
            return FORMING_LIGHT_LEVEL * chargeProgress;
        }
        if (phase == 1) {
            return HELD_LIGHT_LEVEL;
        }
        if (phase == 2) {
            return BLAST_LIGHT_LEVEL;
        }
        if (phase == 3) {
            // Fades from 15 to 0 over 8 ticks; age 4 gives 7.5.
            float burstProgress = Mth.clamp(phaseAge / 8.0F, 0.0F, 1.0F);
            return BLAST_LIGHT_LEVEL * (1.0F - burstProgress);
        }
        // Any later phase fades out.
        float fadeProgress = Mth.clamp(phaseAge / 12.0F, 0.0F, 1.0F);
        return HELD_LIGHT_LEVEL * (1.0F - fadeProgress);
    }
}
