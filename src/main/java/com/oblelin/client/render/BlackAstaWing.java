/*
 * The Black form's single wing, drawn in the body space of BlackAstaFormLayer. growFromRoot moves
 * the pose to the wing's root on the upper left of the back and scales the wing from there.
 * draw lays the wing out as a fan of feathers, each a two-sided dark quad that sways with age,
 * with a full-bright copy when brightness is above zero and a jagged bolt along each feather's
 * edge scaled by the lightning setting. The entity id offsets the sway, so wings of different
 * players do not beat together.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class BlackAstaWing {
    private static final ResourceLocation FEATHER =
            ObleLinCommon.id("textures/entity/black_asta/wing.png");
    private static final ResourceLocation FEATHER_GLOW =
            ObleLinCommon.id("textures/entity/black_asta/wing_glow.png");
    /** Root on the back in body space, in blocks: left of the spine, below the neck, behind. */
    private static final float ROOT_X = 0.12F;
    private static final float ROOT_Y = 0.2F;
    private static final float ROOT_Z = 0.14F;
    private static final int FEATHERS = 5;
    /** Spread of the fan from the first to the last feather, in radians. */
    private static final float FAN = 1.4F;
    private static final float LENGTH = 1.6F;
    private static final float HALF_WIDTH = 0.16F;

    private BlackAstaWing() {
    }

    public static void growFromRoot(PoseStack poseStack, float wingScale) {
        poseStack.translate(ROOT_X, ROOT_Y, ROOT_Z);
        poseStack.scale(wingScale, wingScale, wingScale);
    }

    public static void draw(PoseStack.Pose pose, MultiBufferSource buffers, int light, float ageInTicks,
            int entityId, float brightness, float lightning) {
        // A slow beat of up to 0.12 radians, offset per entity.
        float beat = Mth.sin(ageInTicks * 0.15F + entityId * 1.7F) * 0.12F;
        VertexConsumer dark = buffers.getBuffer(GlowLayers.dark(FEATHER));
        VertexConsumer glow = brightness > 0F ? buffers.getBuffer(GlowLayers.glow(FEATHER_GLOW)) : null;
        for (int i = 0; i < FEATHERS; i++) {
            // Feathers fan from pointing up and out to pointing out and down, the longest first.
            float angle = -0.3F + FAN * i / (FEATHERS - 1) + beat * (1F + i * 0.2F);
            float length = LENGTH * (1F - i * 0.12F);
            float dx = Mth.cos(angle), dy = -Mth.sin(angle);
            feather(dark, pose, dx, dy, length, 1F, 1F, light);
            if (glow != null) {
                feather(glow, pose, dx, dy, length, brightness, brightness, LightTexture.FULL_BRIGHT);
            }
            if (glow != null && lightning > 0F) {
                // The bolt reshapes every three ticks; its jag grows with the lightning setting.
                float jag = Mth.sin((int) (ageInTicks / 3F) * 12.9898F + i * 78.233F + entityId) * 0.08F * lightning;
                feather(glow, pose, dx, dy + jag, length * 0.9F, 0.1F * brightness, lightning, LightTexture.FULL_BRIGHT);
            }
        }
    }

    /** One feather quad along (dx, dy) from the root, emitted for both faces. */
    private static void feather(VertexConsumer out, PoseStack.Pose pose, float dx, float dy, float length,
            float widthShare, float shade, int light) {
        float w = HALF_WIDTH * widthShare;
        float tipX = dx * length, tipY = dy * length;
        // The side offset is perpendicular to the feather within the wing's plane.
        float sx = -dy * w, sy = dx * w;
        float[][] corners = {{sx, sy, 0F, 0F}, {tipX + sx, tipY + sy, 1F, 0F},
                {tipX - sx, tipY - sy, 1F, 1F}, {-sx, -sy, 0F, 1F}};
        for (int face = 0; face < 2; face++) {
            float nz = face == 0 ? 1F : -1F;
            for (int c = 0; c < 4; c++) {
                float[] p = corners[face == 0 ? c : 3 - c];
                VertexHelper.vertex(out, pose, p[0], p[1], 0F, p[2], p[3], shade, shade, shade, 1F, light, 0F, 0F, nz);
            }
        }
    }
}
