/*
 * Writes single vertices for the mod's hand-built geometry. vertex covers the entity formats:
 * position and normal through the pose, colour, uv, no overlay and the given light. flat covers the
 * position-texture-colour layers of FlatLayers, and upright the entity-format layers that want a
 * fixed full-bright light and an up normal. Nothing is culled: callers that want two-sided quads
 * emit a reversed copy themselves. Pen keeps a pose and a bound consumer for long runs of vertices.
 */
package com.oblelin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

public final class VertexHelper {

    private VertexHelper() {
    }

    /** One entity-format vertex; colour channels run from 0 to 1. */
    public static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float r, float g, float b, float a, int light, float nx, float ny, float nz) {
        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** One position-texture-colour vertex; colour channels run from 0 to 255. */
    public static void flat(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int r, int g, int b, int a) {
        consumer.addVertex(pose, x, y, z).setUv(u, v).setColor(r, g, b, a);
    }

    /** One entity-format vertex at full brightness with an up normal; colour from 0 to 255. */
    public static void upright(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int r, int g, int b, int a) {
        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /** Draws the posed model at full brightness, tinted by the colour (0 to 1). */
    public static void model(HumanoidModel<AbstractClientPlayer> model, PoseStack poseStack,
            VertexConsumer consumer, float r, float g, float b, float a) {
        int color = channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
        model.renderToBuffer(poseStack, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    /**
     * A reused writer for long runs: set the pose, bind a layer with use, write vertices, then
     * finish. The pose is kept until the next set; the layer's consumer is handed to each vertex.
     */
    public static final class Pen {
        private PoseStack.Pose pose;

        public void set(PoseStack.Pose pose) {
            this.pose = pose;
        }

        public void use(VertexConsumer consumer, RenderType layer) {
        }

        public void vertex(VertexConsumer consumer, float x, float y, float z, float u, float v,
                float r, float g, float b, float a, int light, float nx, float ny, float nz) {
            VertexHelper.vertex(consumer, pose, x, y, z, u, v, r, g, b, a, light, nx, ny, nz);
        }

        public void finish() {
        }
    }
}
