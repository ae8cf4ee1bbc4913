/*
 * Wraps one render layer's vertex consumer so that sun geometry is written with a single call per
 * vertex, whatever the layer's format. of looks up the consumer and reads the layer's format and
 * solid flag. Every vertex then has its colour scaled by the gain and goes to the VertexHelper
 * writer that matches the format.
 */
package com.oblelin.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * A vertex sink for sun geometry. Entity-format layers get their colour
 * scaled by the shader-pack gain from {@link SunLayers#gain(boolean)} and are
 * written through {@link VertexHelper#upright}; other layers are written
 * through {@link VertexHelper#flat} unchanged.
 */
public final class SunBuffer {
    private final VertexConsumer consumer;
    private final boolean entity;
    /** Sampled once when the sink is created; see {@link SunLayers#gain(boolean)}. */
    private final float gain;

    private SunBuffer(VertexConsumer consumer, boolean entity, boolean solid) {
        this.consumer = consumer;
        this.entity = entity;
        // Non-entity layers skip the shader-pack lookup and keep a gain of 1, which also turns off
        // the colour scaling in vertex.
        this.gain = entity ? SunLayers.gain(solid) : 1.0F;
    }

    /** Gets the sink for this layer from the buffer source. */
    public static SunBuffer of(MultiBufferSource buffers, RenderType layer) {
        return new SunBuffer(buffers.getBuffer(layer), layer.format() == DefaultVertexFormat.NEW_ENTITY,
                SunLayers.isSolid(layer));
    }

    /** Emits one vertex with colour and texture coordinates. */
    public void vertex(PoseStack.Pose pose, float x, float y, float z, int r, int g, int b, int a, float u, float v) {
        if (gain != 1.0F) {
            // The clamp matters because the configured glow can push the gain above 1. With r=200,
            // a gain of 0.40 gives 80 and a gain of 2 gives 255. The cast truncates rather than
            // rounds.
            r = Math.min(255, (int) (r * gain));
            g = Math.min(255, (int) (g * gain));
            b = Math.min(255, (int) (b * gain));
        }
        if (entity) {
            VertexHelper.upright(consumer, pose, x, y, z, u, v, r, g, b, a);
        } else {
            VertexHelper.flat(consumer, pose, x, y, z, u, v, r, g, b, a);
        }
    }
}
