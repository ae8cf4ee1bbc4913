/*
 * Shakes the camera once when a blaster fires and once when its beam hits, with both strengths
 * scaled by the gasterShake setting.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.GasterBlasterEntity;
import com.oblelin.entity.GasterBlasterLogic;
import com.oblelin.entity.GasterBlasterShape;

import net.minecraft.world.phys.Vec3;

/**
 * Camera shake at the mouth when the blaster fires and at the beam's end when it hits.
 */
public final class GasterBlasterVisuals {

    private GasterBlasterVisuals() {
    }

    /**
     * Shakes the view.
     */
    public static void tick(GasterBlasterEntity blaster, GasterBlasterShape shape, int age) {
        float shake = (float) ClientConfig.gasterShake();
        // These are equality tests, so each shake starts on one single age value.
        if (age == shape.fire()) {
            CameraVisuals.shake(GasterBlasterLogic.mouth(blaster), 0.45f * shake, 18.0f, 8);
        }
        if (age == shape.hit()) {
            // The beam's end is the mouth moved along the aim by the reach.
            Vec3 end = GasterBlasterLogic.mouth(blaster).add(blaster.getAim().scale(blaster.getReach()));
            CameraVisuals.shake(end, 0.30f * shake, 14.0f, 6);
        }
    }
}
