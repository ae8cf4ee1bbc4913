/*
 * Draws the boss through a GeckoLib model with an auto-glow layer, scales the whole body under the
 * legacy track setting, and then hands over to MahoragaPaint for the extras. While bones are
 * drawn, it stores the current matrix and pivot of each marker bone into the entity's view. It
 * also turns and pulses the wheel bone about its pivot, using values it reads from that view for
 * the current time.
 */
package com.oblelin.client.render;

import com.oblelin.boss.MahoragaShape;
import com.oblelin.boss.MahoragaTracks;
import com.oblelin.entity.MahoragaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Records marker bone transforms as they are drawn and spins and pulses the wheel bone.
 */
public class MahoragaRenderer extends GeoEntityRenderer<MahoragaEntity> {

    public MahoragaRenderer(EntityRendererProvider.Context context) {
        super(context, new MahoragaModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));

        // Model scale and ground shadow size for the boss.
        withScale(MahoragaShape.SCALE);
        shadowRadius = 1.3f;
    }

    @Override
    public void render(MahoragaEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Under the legacy track setting the whole body is scaled by a fixed extra factor.
        boolean growBody = MahoragaTracks.legacy();
        float grow = MahoragaShape.LEGACY_SCALE / MahoragaShape.SCALE;

        // The push and pop bound the extra scale to the model, so MahoragaPaint draws in the
        // unscaled pose.
        pose.pushPose();
        if (growBody) {
            pose.scale(grow, grow, grow);
        }

        super.render(entity, yaw, partial, pose, buffers, light);
        pose.popPose();

        MahoragaPaint.after(entity, partial, pose, buffers, light);
    }

    @Override
    public void renderRecursively(PoseStack pose, MahoragaEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource buffers,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int color) {
        String name = bone.getName();
        // Marker bones are recorded before any wheel transform below, with the pivot still in
        // model units.
        if (MahoragaShape.isMarker(name)) {
            // Record where the marker bone lands this frame.
            animatable.view.mark(name, pose.last().pose(),
                    bone.getPivotX(), bone.getPivotY(), bone.getPivotZ());
        }

        // Every bone other than wheel_spin renders unchanged.
        if (!name.equals(MahoragaShape.WHEEL)) {
            super.renderRecursively(pose, animatable, bone, renderType, buffers, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, color);
            return;
        }

        // Entity animation ticks plus the partial tick give one clock for the notches, the pulse
        // and the turn.
        float time = (float) animatable.getTick(animatable) + partialTick;
        // The notch count is handed to the view before the pulse and turn are read for the same
        // time.
        animatable.view.notches(animatable.notches(), time);
        float pulse = animatable.view.wheelPulse(time);

        // Scale about the pivot rather than the origin: the wheel stays in place.
        float px = bone.getPivotX() / 16f;
        float py = bone.getPivotY() / 16f;
        float pz = bone.getPivotZ() / 16f;

        // The push keeps the spin and pulse on this bone and its children only; bones drawn after
        // the pop are untouched.
        pose.pushPose();
        pose.translate(px, py, pz);
        pose.mulPose(Axis.YP.rotationDegrees(animatable.view.wheelTurn(time)));
        pose.scale(pulse, pulse, pulse);
        pose.translate(-px, -py, -pz);

        super.renderRecursively(pose, animatable, bone, renderType, buffers, buffer, isReRender,
                partialTick, packedLight, packedOverlay, color);

        pose.popPose();
    }

}
