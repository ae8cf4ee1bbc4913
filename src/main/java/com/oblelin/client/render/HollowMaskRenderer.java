/*
 * Draws a mask entity in its caster's head frame, only during the "shatter" animation. On the
 * first qualifying render it may re-estimate the head frame from the caster, then marks the entity
 * frozen so that frame is reused. The pose stack's per-entity offset is cancelled and replaced by
 * that frame before MaskPaint fills the buffers.
 */
package com.oblelin.client.render;

import com.oblelin.client.HollowMaskVisuals;
import com.oblelin.entity.HollowMaskEntity;
import com.oblelin.entity.HollowMaskShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;

/**
 * Renders the mask entity only while it plays the "shatter" animation, placed in the caster's
 * head frame.
 */
public class HollowMaskRenderer extends EntityRenderer<HollowMaskEntity> {

    public HollowMaskRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(HollowMaskEntity entity, Frustum frustum, double x, double y, double z) {
        // Frustum culling is bypassed, since the mask is placed by the head frame rather than at
        // the entity's own position.
        return true;
    }

    @Override
    public void render(HollowMaskEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        HollowMaskShape.Pose shape = entity.pose(partialTick);
        if (shape == null || !shape.animation().equals("shatter")) return;

        LivingEntity owner = entity.getCaster();
        if (owner != null && owner.isInvisible()) return;

        HollowMaskModel model = HollowMaskModel.get();
        if (model == null) return;

        // The head frame is captured once, then frozen for the rest of the shatter.
        if (!entity.frozen) {
            // A stored frame older than 6 game ticks, or none at all, is replaced, but only when
            // the caster is known.
            if ((entity.headFrame == null || entity.level().getGameTime() - entity.headFrameAt > 6L) && owner != null) {
                entity.headFrame = HollowMaskVisuals.estimateHead(owner, partialTick);
            }
            // Set even if no frame could be estimated, so the check above runs at most once per
            // entity and a missing frame stays missing.
            entity.frozen = true;
        }
        if (entity.headFrame == null) return;

        poseStack.pushPose();
        // Subtracting the entity's interpolated position cancels the per-entity offset, so the
        // head frame alone decides where the mask lands.
        poseStack.translate(
                -Mth.lerp(partialTick, entity.xo, entity.getX()),
                -Mth.lerp(partialTick, entity.yo, entity.getY()),
                -Mth.lerp(partialTick, entity.zo, entity.getZ()));

        PoseStack.Pose pose = poseStack.last();
        pose.pose().mul(entity.headFrame);
        // JOML's normal() gives the inverse transpose of the frame's 3x3 part, keeping lighting
        // normals consistent with the transformed positions.
        pose.normal().mul(entity.headFrame.normal(new Matrix3f()));

        MaskPaint.paint(model, pose, buffer, entity.getVariant(), shape, packedLight);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(HollowMaskEntity entity) {
        // A fixed texture; the entity's variant is passed to MaskPaint separately.
        return MaskPaint.texture("classic");
    }
}
