/*
 * Draws a blaster through the GeckoLib entity pipeline, fading and shrinking it by its shape's
 * presence value at the interpolated tick, then draws its extra effects either at once or through
 * Later. Bone rotations are set each frame from the entity's aim and jaw angles just before each
 * bone renders.
 */
package com.oblelin.client.render;

import com.oblelin.entity.GasterBlasterEntity;
import com.oblelin.entity.GasterBlasterShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

public class GasterBlasterRenderer extends GeoEntityRenderer<GasterBlasterEntity> {
    public GasterBlasterRenderer(EntityRendererProvider.Context context) {
        super(context, new GasterBlasterModel());
        addRenderLayer(new GasterBlasterGlow(this));
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(GasterBlasterEntity blaster, Frustum frustum, double camX, double camY, double camZ) {
        // Frustum culling is bypassed, so the blaster is drawn wherever the camera looks.
        return true;
    }

    @Override
    public void render(GasterBlasterEntity blaster, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        GasterBlasterShape shape = blaster.getShape();
        float tick = blaster.tickCount + partialTick;
        // Presence 0 gives 85% of the shape's scale and presence 1 the full scale; at presence 0.5
        // a scale of 2 becomes 2 × 0.925 = 1.85.
        float scale = shape.scale() * (0.85f + 0.15f * shape.presence(tick));

        withScale(scale);
        // Skip the model while it is practically invisible.
        if (shape.presence(tick) > 0.01f) {
            super.render(blaster, yaw, partialTick, poseStack, bufferSource, packedLight);
        }

        // Vector from the blaster to the camera, passed on to the effects.
        Vec3 eye = entityRenderDispatcher.camera.getPosition().subtract(blaster.getPosition(partialTick));
        // When Later.take returns false the effects are drawn now into this frame's buffers;
        // otherwise the lambda handed to it does the drawing with the pose stack and buffers it
        // supplies.
        if (!Later.take(blaster, poseStack, (overlayStack, buffers) -> GasterBlasterEffects.draw(blaster, partialTick, overlayStack, buffers,
                eye, entityRenderDispatcher.cameraOrientation()))) {
            GasterBlasterEffects.draw(blaster, partialTick, poseStack, bufferSource, eye, entityRenderDispatcher.cameraOrientation());
        }
    }

    @Override
    public Color getRenderColor(GasterBlasterEntity blaster, float partialTick, int packedLight) {
        // Alpha follows presence, the same value that drives the scale, so the model fades as it
        // shrinks.
        return Color.ofRGBA(1f, 1f, 1f, blaster.getShape().presence(blaster.tickCount + partialTick));
    }

    @Override
    @Nullable
    public RenderType getRenderType(GasterBlasterEntity blaster, ResourceLocation texture,
            @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Below 0.99 presence a translucent type is needed for the faded alpha to show; at full
        // presence the library's default type is kept.
        return blaster.getShape().presence(blaster.tickCount + partialTick) < 0.99f
                ? RenderType.entityTranslucent(texture) : super.getRenderType(blaster, texture, bufferSource, partialTick);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, GasterBlasterEntity blaster, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, int colour) {
        float tick = blaster.tickCount + partialTick;
        if (bone.getName().equals("blaster")) {
            // Angles are negated and converted from degrees to radians; set before the super call
            // so this bone's children inherit the rotation.
            bone.setRotY(-blaster.getAimYaw() * Mth.DEG_TO_RAD);
            bone.setRotX(-blaster.getAimPitch() * Mth.DEG_TO_RAD);
        } else if (bone.getName().equals("jaw")) {
            bone.setRotX(-blaster.getShape().jaw(tick) * Mth.DEG_TO_RAD);
        }
        super.renderRecursively(poseStack, blaster, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }
}
