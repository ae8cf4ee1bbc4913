/*
 * Turns camera yaw and pitch, held movement input and current velocity into a kick velocity and an
 * animation kind, and maps kinds to animation names. It reads no world state, so the same inputs
 * always give the same kick.
 */
package com.oblelin.movement;

import net.minecraft.world.phys.Vec3;

/**
 * Pure Geppo kick math. No game-state access: everything is derived from the
 * held direction input, the camera angles and the body's current velocity.
 *
 * <h3>Kinds (by direction)</h3>
 * <pre>
 *   mostly forward          → FORWARD (UP when looking more than 50° up)
 *   mostly backward         → BACK
 *   sideways (left / right) → LEFT / RIGHT
 * </pre>
 *
 * <h3>Momentum</h3>
 * A kick keeps a fraction ({@link Tuning#keep}) of the body's current
 * horizontal velocity.
 */
public final class GeppoShape {
    public static final int FORWARD = 0;
    public static final int BACK = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int UP = 4;

    /** Kick tuning. */
    public record Tuning(float up, float forward, float lift, float keep, int gap, float save) {
        /** Default tuning. */
        public static final Tuning DEFAULT = new Tuning(0.58f, 0.40f, 0.45f, 0.25f, 4, 3.0f);
    }

    private GeppoShape() {
    }

    /** A computed kick: the resulting velocity and which animation to play. */
    public record Kick(Vec3 velocity, int kind) {
    }

    /**
     * Compute the kick impulse plus animation kind.
     *
     * @param moveZ forward input (+ forward / − backward)
     * @param moveX strafe input (+ left / − right)
     * @param pitch camera pitch (+ down, − up); looking up adds lift, looking
     *              down reduces it, and a steep up-look turns a forward kick
     *              into UP
     */
    public static Kick kick(float yawDeg, float pitch, float moveZ, float moveX, Vec3 vel, Tuning t) {
        // Converts degrees to radians.
        double yaw = yawDeg * 0.017453292F;
        double pr = pitch * 0.017453292F;
        // With no horizontal input held the kick is treated as a forward kick.
        if (Math.abs(moveZ) < 0.01f && Math.abs(moveX) < 0.01f) {
            moveZ = 1f;
            moveX = 0f;
        }

        // Camera-relative → world horizontal, normalized (so diagonals don't
        // out-jump straight lines).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        double ix = fx * moveZ + rx * moveX;
        double iz = fz * moveZ + rz * moveX;
        // The forward and right vectors are perpendicular unit vectors, so ilen equals the input's
        // own length, which the fallback above keeps above zero. A diagonal (1, 1) has ilen √2 and
        // is scaled to unit length.
        double ilen = Math.sqrt(ix * ix + iz * iz);
        ix /= ilen;
        iz /= ilen;

        // Classify the held intent by its angle from straight forward.
        double lateral = Math.toDegrees(Math.atan2(moveX, moveZ)); // + = intent to the left
        // Examples: (moveZ 1, moveX 1) is 45° and gives FORWARD, (0, 1) is 90° and gives LEFT, and
        // (−1, 1) is 135° and gives BACK.
        double abs = Math.abs(lateral);
        int kind;
        if (abs <= 50) {
            kind = FORWARD;
        } else if (abs >= 130) {
            kind = BACK;
        } else {
            kind = lateral > 0 ? LEFT : RIGHT;
        }

        double lift = Math.max(0, -Math.sin(pr)); // 0 level..1 straight up
        double drop = Math.max(0, Math.sin(pr));  // 0 level..1 straight down
        if (kind == FORWARD && pitch < -50f) {
            // Looking more than 50° up turns a forward kick into a straight-up one.
            kind = UP;
        }
        // Per-kind reach: backward kicks are shortest, lane steps slightly
        // shorter than forward ones.
        double reach = kind == BACK ? 0.85 : (kind == RIGHT || kind == LEFT) ? 0.95 : 1.0;
        double thrust = t.forward() * reach;
        thrust *= 1.0 - 0.35 * Math.abs(Math.sin(pr)); // a pitched line is shorter
        // Vertical: base up, plus lift when looking up, minus part of the base
        // when looking down.
        double vy = t.up() + t.lift() * lift - t.up() * 0.45 * drop;
        // Never below 30% of the base up.
        vy = Math.max(vy, t.up() * 0.3);

        // Momentum: keep a fraction of the current horizontal velocity.
        double vx = ix * thrust + vel.x * t.keep();
        double vz = iz * thrust + vel.z * t.keep();

        return new Kick(new Vec3(vx, vy, vz), kind);
    }

    /** Animation (geckolib state) for a Geppo kind; {@code turn} alternates A/B variants. */
    public static String animation(int kind, int turn) {
        // Any odd turn, negative ones included, picks _b. LEFT and RIGHT have a single variant,
        // and an unknown kind falls back to the forward animation.
        String suffix = turn % 2 == 0 ? "_a" : "_b";
        return switch (kind) {
            case BACK -> "geppo_back" + suffix;
            case RIGHT -> "geppo_right";
            case LEFT -> "geppo_left";
            case UP -> "geppo_up" + suffix;
            default -> "geppo_forward" + suffix;
        };
    }
}
