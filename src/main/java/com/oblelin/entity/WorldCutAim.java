/*
 * Static helpers that turn a caster's eye and look direction into the point where a slash opens
 * and the way the cut lies on the ground. point ray-casts against blocks, then tests the slightly
 * enlarged boxes of nearby entities, and keeps the nearest hit. flat and slash both project a
 * direction onto the horizontal plane, falling back to +Z when the direction is nearly vertical.
 */
package com.oblelin.entity;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Where a cut should be made, and how it lies.
 */
public final class WorldCutAim {

    private WorldCutAim() {}

    /**
     * The point the slash should open at: where the look ray first meets a block or a pickable entity
     * within {@code range}. If nothing is met, the point lies {@code fallback} blocks out (capped at
     * {@code range}). The point is never nearer than {@code nearest}.
     */
    public static Vec3 point(Level level, Entity caster, Vec3 eye, Vec3 look, double range, double fallback,
                             double nearest) {
        // look should be unit length: hit distances are in blocks but are turned back into a point
        // by scaling look.
        Vec3 end = eye.add(look.scale(range));
        double stop = range;
        boolean stopped = false;

        // Tests block outline shapes and ignores fluids; the caster is passed as the context
        // entity.
        HitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, caster));
        if (hit.getType() != HitResult.Type.MISS) {
            stop = hit.getLocation().distanceTo(eye);
            stopped = true;
        }

        // The box spanning the whole ray, widened by 1.5, gathers candidates near the ray; the
        // exact test follows below.
        AABB span = new AABB(eye, end).inflate(1.5);
        for (Entity target : level.getEntities(caster, span,
                e -> !e.isSpectator() && e.isPickable())) {
            // Growing each target box by 0.3 makes thin entities easier to hit.
            Optional<Vec3> touch = target.getBoundingBox().inflate(0.3).clip(eye, end);
            if (touch.isPresent()) {
                double distance = touch.get().distanceTo(eye);
                // Keeps whichever is nearer, the block hit or this entity, so the first thing
                // along the ray wins.
                if (distance < stop) {
                    stop = distance;
                    stopped = true;
                }
            }
        }

        // Example: range 256, fallback 96 and nothing hit give 96; a wall 2 blocks away with
        // nearest 4 still gives 4, which places the point past the wall.
        double depth = stopped ? stop : Math.min(range, fallback);
        return eye.add(look.scale(Math.max(nearest, depth)));
    }

    /** Flattens the look onto the ground, keeping direction only. A vertical aim has no horizontal part; fall back to forward rather than divide by zero. */
    public static Vec3 flat(Vec3 look) {
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
    }

    /**
     * The slash at {@code origin}, as a {@code {start, side}} pair. {@code side} is the unit direction
     * the blade runs, square to the flattened look; {@code start} lies {@code sideOffset} against it and
     * {@code frontDepth} back along the flattened look.
     */
    public static Vec3[] slash(Vec3 origin, Vec3 facing, double sideOffset,
                                                   double frontDepth) {
        Vec3 forward = new Vec3(facing.x, 0.0, facing.z);
        if (forward.lengthSqr() < 1.0E-6) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        forward = forward.normalize();
        // Rotates forward a quarter turn in the horizontal plane: forward (0,0,1) gives side
        // (-1,0,0).
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        // Example: origin (10,64,10), facing (0,0,1), sideOffset 2 and frontDepth 1 give side
        // (-1,0,0) and start (12,64,9).
        Vec3 start = origin.subtract(side.scale(sideOffset)).subtract(forward.scale(frontDepth));
        return new Vec3[] { start, side };
    }
}
