/*
 * Moves a detached camera back and up while something keeps calling want, and eases it home once
 * the calls stop. want only records the target amount and the time of the request. place, called
 * per frame, eases the current amount toward that target using the real time between calls and
 * scales it by the cast zoom setting. It returns the shifted position, or null to leave the camera
 * alone, and cuts the shift short at the first block on the line from the eye.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pulls a detached camera back and up while the local player charges, eased at frame rate.
 */
public final class KamehamehaCamera {
    private KamehamehaCamera() {}

    /** How far back the camera goes at full amount, in blocks. */
    private static final float BACK = 4.0f;
    /** How far up the camera goes at full amount, in blocks. */
    private static final float LIFT = 1.6f;

    /** The amount last asked for. */
    private static float wanted;
    /** For the easing. */
    private static float current;
    /**
     * Wall-clock time of the previous place call, used for the frame delta.
     */
    private static long lastFrame;
    /** When {@link #want} was last called, so the pull-back ends once the calls stop. */
    private static long wantedAt;

    /** After this long without a {@link #want} call the camera eases back. */
    private static final long STALE_MS = 300;


    /** Asks for a pull-back of {@code amount}, clamped to 0..1. */
    public static void want(final float amount) {
        wanted = Mth.clamp(amount, 0.0f, 1.0f);
        wantedAt = System.currentTimeMillis();
    }

    /**
     * Where the camera should be, or null for exactly where it is now.
     *
     * <p>Detached cameras only.
     */
    public static Vec3 place(final Camera camera) {
        final long now = System.currentTimeMillis();
        // The delta is capped at 0.1 s, so a long pause, or the first call with lastFrame at 0,
        // advances the easing by at most a tenth of a second.
        final float delta = Mth.clamp((now - lastFrame) / 1000f, 0.0f, 0.1f);
        lastFrame = now;

        float goal = now - wantedAt > STALE_MS ? 0.0f : wanted;
        // Exponential easing at 3.2 per second: a 50 ms frame closes about 15% of the gap, so the
        // speed does not depend on frame rate.
        current += (goal - current) * (1.0f - (float) Math.exp(-delta * 3.2f));
        // Scaled by the cast zoom setting.
        final float amount = current * (float) ClientConfig.castZoom();
        // current has already been eased above, so a first-person camera keeps tracking the amount
        // and a switch to a detached view picks it up mid-cast.
        if (amount < 0.01f || camera.isDetached() == false) {
            return null;
        }

        final var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }

        final Vec3 eye = camera.getPosition();
        final Vec3 view = new Vec3(camera.getLookVector());
        final Vec3 up = new Vec3(camera.getUpVector());

        // At amount 1 the camera sits 4 blocks behind the eye along the view and 1.6 blocks up
        // along the camera's up vector.
        Vec3 cameraPos = eye.subtract(view.scale(BACK * amount)).add(up.scale(LIFT * amount));

        // Stop short of any block in the way.
        final BlockHitResult hit = minecraft.level.clip(new ClipContext(
                eye, cameraPos, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera.getEntity()));
        // On a hit, the camera stops 0.4 blocks short of the hit point; a hit nearer than 0.4, or
        // one right at the eye, leaves it at the eye.
        if (hit.getType() != HitResult.Type.MISS) {
            final Vec3 toHit = hit.getLocation().subtract(eye);
            final double room = Math.max(0.0, toHit.length() - 0.4);
            cameraPos = toHit.lengthSqr() < 1e-6 ? eye : eye.add(toHit.normalize().scale(room));
        }
        return cameraPos;
    }
}
