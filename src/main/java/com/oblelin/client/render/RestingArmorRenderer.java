/*
 * Renders the resting armor entity through its GeckoLib model with an auto-glow layer. It lights
 * the entity as if block light were at least 12, and it turns the whole pose by the negated entity
 * yaw before the usual render.
 */
package com.oblelin.client.render;

import com.oblelin.entity.RestingArmorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class RestingArmorRenderer extends GeoEntityRenderer<RestingArmorEntity> {

    private static final float SHADOW_RADIUS = 0.5f;
    private static final int LEAST_BLOCK_LIGHT = 12;

    public RestingArmorRenderer(EntityRendererProvider.Context context) {
        super(context, new RestingArmorModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = SHADOW_RADIUS;
    }

    @Override
    protected int getBlockLightLevel(RestingArmorEntity entity, BlockPos pos) {
        // Keeps block light at 12 or above: a reading of 4 becomes 12, while 15 stays 15.
        return Math.max(LEAST_BLOCK_LIGHT, super.getBlockLightLevel(entity, pos));
    }

    @Override
    public void render(RestingArmorEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // The extra yaw turn is pushed and popped around the base render, so it adds to what the
        // base render does and does not carry over to later draws.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

}
