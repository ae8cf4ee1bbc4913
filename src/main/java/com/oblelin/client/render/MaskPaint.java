/*
 * Paints a hollow mask model. One cutout pass draws the variant's base texture; then, for variants
 * that have glow texels and outside shadow passes, glow passes draw the variant's "_glow" texture.
 * Under shader packs a single emissive pass, tinted by the configured shader glow, ends the work.
 * Otherwise an emissive pass, an eyes pass and a camera-facing halo per eye follow. Callers supply
 * the model, pose, variant index, animation pose and light.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.HollowMaskShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared texture painting for the hollow mask.
 *
 * <p>The base pass draws the whole mask; the glow passes draw only the texels
 * {@link HollowMaskModel#glowTexels} names. Under shader packs the glow is a single emissive
 * pass scaled by the configured shader glow; otherwise it gets an extra eyes pass and a halo
 * over each eye.
 */
final class MaskPaint {

    /** Halo size in model pixels. */
    private static final float HALO = 2.2f;

    private MaskPaint() {
    }

    /**
     * paint passes the variant name with or without the "_glow" suffix, and halos pass the name
     * "halo".
     */
    static ResourceLocation texture(String variant) {
        return ObleLinCommon.id("textures/entity/hollow_mask/" + variant + ".png");
    }

    static void paint(HollowMaskModel model, PoseStack.Pose pose, MultiBufferSource buffers,
                      int variant, HollowMaskShape.Pose animation, int light) {
        // variant is an index into VARIANTS and must lie within its bounds.
        String name = HollowMaskShape.VARIANTS[variant];
        // The base pass uses the world light, a null glow mask and white at full alpha.
        model.draw(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(texture(name))),
                animation, light, null, 1f, 1f, 1f, 1f, 0f);

        // No glow for variants without glowing texels, nor in a shadow pass.
        boolean[] glow = model.glowTexels(name);
        if (glow == null || ShaderCompat.isShadowPass()) {
            return;
        }

        // The configured glow is cast to float and used for all three colour channels, at
        // full-bright packed light.
        if (ShaderCompat.shadersOn()) {
            float shaderGlow = (float) ClientConfig.shaderGlow();
            model.draw(pose, buffers.getBuffer(RenderType.entityTranslucentEmissive(
                            texture(name + "_glow"))), animation, LightTexture.FULL_BRIGHT,
                    glow, shaderGlow, shaderGlow, shaderGlow, 1f, 0.12f);
            // No halo under shader packs.
            return;
        }

        // Without shaders the emissive pass stays white; the final draw argument is 0.12 here and
        // 0.24 in the eyes pass below.
        float glint = 1f;
        float extend = 0.12f;

        model.draw(pose, buffers.getBuffer(RenderType.entityTranslucentEmissive(
                        texture(name + "_glow"))), animation, LightTexture.FULL_BRIGHT, glow,
                glint, glint, glint, 1f, extend);

        model.draw(pose, buffers.getBuffer(RenderType.eyes(texture(name + "_glow"))),
                animation, LightTexture.FULL_BRIGHT, glow, 1f, 1f, 1f, 1f, 0.24f);

        halos(model, pose, buffers, animation, glow);
    }

    /**
     * One camera-facing billboard per eye centre, faded in during the form animation and left
     * out while the mask shatters.
     */
    private static void halos(HollowMaskModel model, PoseStack.Pose pose,
                              MultiBufferSource buffers, HollowMaskShape.Pose animation,
                              boolean[] glow) {
        // The shatter animation gets no halo at all.
        if (animation.animation().equals("shatter")) {
            return;
        }
        // During form the halo fades in between animation times 1 and 1.4, so at 1.2 alpha is 0.5;
        // other animations use full alpha.
        float alpha = animation.animation().equals("form")
                ? Mth.clamp((animation.time() - 1f) / 0.4f, 0f, 1f) : 1f;
        if (alpha <= 0.01f) {
            return;
        }

        // A null result means there are no eye centres, so no halos are drawn.
        float[][] eyes = model.eyeCenters(glow);
        if (eyes == null) {
            return;
        }

        // The camera position in this pose's space.
        Vector3f camera = new Matrix4f(pose.pose()).invert().transformPosition(new Vector3f());
        // Halos use the eyes render type with their own texture.
        VertexConsumer buffer = buffers.getBuffer(RenderType.eyes(texture("halo")));

        for (float[] eye : eyes) {
            // Eye centres are in model pixels; dividing by 16 gives pose units.
            float x = eye[0] / 16f;
            float y = eye[1] / 16f;
            float z = eye[2] / 16f;

            Vector3f toward = new Vector3f(camera.x - x, camera.y - y, camera.z - z);
            // A camera sitting on the eye gives no direction, so that halo is skipped.
            if (toward.lengthSquared() < 1e-6f) {
                continue;
            }
            toward.normalize();

            // right is world up crossed with the view direction. Looking straight along Y makes it
            // vanish, so the X axis is used instead.
            Vector3f right = new Vector3f(0, 1, 0).cross(toward);
            if (right.lengthSquared() < 1e-6f) {
                right.set(1, 0, 0);
            }
            // Both axes are scaled to HALO / 16 = 0.1375 as a half-size, so the halo is 0.275
            // across.
            right.normalize().mul(HALO / 16f);
            Vector3f up = new Vector3f(toward).cross(right).normalize().mul(HALO / 16f);

            // Pulled off the eye toward the camera so the depth test has nothing to
            // argue about.
            x += toward.x * 0.06f;
            y += toward.y * 0.06f;
            z += toward.z * 0.06f;

            quad(buffer, pose, x, y, z, right, up, alpha);
        }
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose,
                             float x, float y, float z, Vector3f right, Vector3f up, float alpha) {
        // Each corner: offset along right, offset along up, u, v.
        float[][] corners = {{-1, -1, 0, 1}, {-1, 1, 0, 0}, {1, 1, 1, 0}, {1, -1, 1, 1}};
        // Side 0 writes the corners in order and side 1 in reverse, giving the billboard a back
        // face.
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 4; i++) {
                float[] c = corners[side == 0 ? i : 3 - i];
                // Colour and alpha are all set to alpha, so the fade dims colour as well as
                // opacity; light is full-bright.
                VertexHelper.vertex(buffer, pose,
                        x + right.x * c[0] + up.x * c[1],
                        y + right.y * c[0] + up.y * c[1],
                        z + right.z * c[0] + up.z * c[1],
                        c[2] == 0 ? 0f : 1f, c[3] == 0 ? 0f : 1f,
                        alpha, alpha, alpha, alpha,
                        LightTexture.FULL_BRIGHT, 0f, 1f, 0f);
            }
        }
    }

}
