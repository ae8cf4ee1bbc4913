/*
 * Defers effect draws: take stores a draw with a copy of the caller's current pose, and flush
 * replays every stored draw into the main buffer source in one batch, then ends that batch. take
 * refuses, leaving the caller to draw at once, when deferring is not possible, the camera's block
 * counts as translucent, the entity is submerged, or a flush is already running. Around each
 * replayed draw, group calls grouping methods on the buffer source, found by reflection where they
 * exist.
 */
package com.oblelin.client.render;

import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Holds effect draws back and runs them later in one batch, on ordinary
 * world passes without shaders or Fabulous transparency.
 */
public final class Later {
    public interface Draw {
        void now(PoseStack pose, MultiBufferSource buffers);
    }

    private record Job(PoseStack pose, Draw draw) {
    }

    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * True only inside flush. take checks it, so draws made by a replayed job are drawn at once
     * rather than queued again.
     */
    private static boolean running;

    // Group methods of the buffer source, looked up by reflection on its class.
    private static Class<?> grouping;
    private static Method groupStart;
    private static Method groupEnd;

    private Later() {
    }

    public static boolean running() {
        return running;
    }

    /** True without shaders, outside the shadow pass and without Fabulous transparency. */
    public static boolean possible() {
        return !ShaderCompat.shadersOn() && !ShaderCompat.isShadowPass()
                && !Minecraft.useShaderTransparency();
    }

    /** True when deferring is possible and the camera is not inside a translucent block. */
    public static boolean world() {
        if (!possible()) return false;
        final var minecraft = Minecraft.getInstance();
        final var camera = minecraft.gameRenderer.getMainCamera();
        return minecraft.level != null && camera.isInitialized()
                && !Translucent.is(minecraft.level.getBlockState(camera.getBlockPosition()));
    }

    /** Queues a draw with a copy of the pose; false when the caller must draw now. */
    public static boolean take(final Entity entity, final PoseStack pose, final Draw draw) {
        if (running || !world() || submerged(entity)) return false;
        // Bounded in case flush is never called.
        if (JOBS.size() > 256) JOBS.clear();
        final var copy = new PoseStack();
        // Only the top pose and normal matrices are copied by value into a fresh stack, so later
        // pushes or changes on the caller's stack do not reach the queued draw.
        copy.last().pose().set(pose.last().pose());
        copy.last().normal().set(pose.last().normal());
        JOBS.add(new Job(copy, draw));
        return true;
    }

    private static boolean submerged(final Entity entity) {
        final var level = entity.level();
        final var at = entity.position();
        // Counts as submerged only with fluid both 0.2 and 1.6 blocks above the entity's position.
        // Fluid at just one of these heights still allows deferring.
        return !level.getFluidState(BlockPos.containing(at.x, at.y + 0.2, at.z)).isEmpty()
                && !level.getFluidState(BlockPos.containing(at.x, at.y + 1.6, at.z)).isEmpty();
    }

    public static void flush() {
        if (JOBS.isEmpty()) return;
        final var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        running = true;
        try {
            for (final var job : JOBS) {
                // Each job gets its own group, and the end call runs, even when the draw throws,
                // only if the start call reported true.
                final boolean grouped = group(buffers, true);
                try {
                    job.draw.now(job.pose, buffers);
                } finally {
                    if (grouped) group(buffers, false);
                }
            }
        } finally {
            // If a draw throws, the remaining jobs are dropped, but the queue is still cleared and
            // the batch ended before the exception propagates.
            running = false;
            JOBS.clear();
            buffers.endBatch();
        }
    }

    private static boolean group(final Object buffers, final boolean start) {
        try {
            // The lookup reruns only when the buffer source's class changes. After a failure the
            // class stays cached with null methods, so grouping stays off for that class.
            if (grouping != buffers.getClass()) {
                grouping = buffers.getClass();
                groupStart = null;
                groupEnd = null;
                // Buffer sources without these methods stay ungrouped.
                try {
                    groupStart = grouping.getMethod("maybeStartGroup");
                    groupEnd = grouping.getMethod("endGroup");
                } catch (final NoSuchMethodException ignored) {
                }
            }
            if (groupStart == null || groupEnd == null) return false;
            if (start) return Boolean.TRUE.equals(groupStart.invoke(buffers));
            groupEnd.invoke(buffers);
            return true;
        } catch (final Throwable failure) {
            groupStart = null;
            groupEnd = null;
            return false;
        }
    }
}
