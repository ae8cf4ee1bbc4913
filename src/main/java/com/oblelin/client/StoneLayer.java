/*
 * Draws a stone skin over living entities that are petrified. It adds a render layer that runs
 * with the entity's renderer. For a visible entity that CrescentRoseVisuals reports as petrified
 * by its id, the parent model, already posed, is drawn a second time. That second pass uses the
 * stone texture in a translucent render type, tinted by COLOUR.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** A stone texture drawn over a visible entity while it is petrified. */
public class StoneLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    private static final ResourceLocation STONE =
            ObleLinCommon.id("textures/entity/crescent_rose/stone.png");

    /** White, nearly opaque. */
    private static final int COLOUR = 0xF0FFFFFF;

    public StoneLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Invisible entities are skipped so the stone cannot show them.
        if (entity.isInvisible() || !CrescentRoseVisuals.petrified(entity.getId())) return;
        // The parent model already carries the pose; the stone needs no animation.
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityTranslucent(STONE));
        // NO_OVERLAY keeps the hurt flash off the stone; the shared light value makes the stone
        // lit like the entity.
        getParentModel().renderToBuffer(pose, buffer, light, OverlayTexture.NO_OVERLAY, COLOUR);
    }
}
