/*
 * Renders the CrescentRose item through GeckoLib, using an inline model that always points at the
 * same geometry, texture and animation files. Each item draw is wrapped in a pose from
 * CrescentRoseHold. That pose is chosen from CrescentRose.scythe, evaluated at the hold clock plus
 * the current partial tick. The instance id override makes stacks whose inherited id is the
 * sentinel share one animation state per mode.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.CrescentRoseHold;
import com.oblelin.item.CrescentRose;
import com.oblelin.item.CrescentRoseItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Client-side GeckoLib model/animation/texture provider and renderer for {@link CrescentRoseItem}.
 */
public class CrescentRoseRenderer extends GeoItemRenderer<CrescentRoseItem>
{
    public CrescentRoseRenderer()
    {
        // The anonymous model builds a new location on every call instead of caching it; the
        // result is the same for every item.
        super(new GeoModel<CrescentRoseItem>()
        {
            @Override
            public ResourceLocation getModelResource(CrescentRoseItem item)
            {
                return ObleLinCommon.id("geo/crescent_rose.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(CrescentRoseItem item)
            {
                return ObleLinCommon.id("textures/item/crescent_rose.png");
            }

            @Override
            public ResourceLocation getAnimationResource(CrescentRoseItem item)
            {
                return ObleLinCommon.id("animations/crescent_rose.animation.json");
            }
        });
    }

    /**
     * Uses the inherited instance id; when that is {@code Long.MAX_VALUE}, a fixed id per mode is used
     * instead (-2 for the rifle, -3 otherwise).
     */
    @Override
    public long getInstanceId(CrescentRoseItem item)
    {
        long hashed = super.getInstanceId(item);
        // The rifle check reads currentItemStack, the stack this renderer is drawing now, not the
        // item argument. For example, a rifle-mode stack whose inherited id is Long.MAX_VALUE gets
        // -2, and any other such stack gets -3.
        return hashed != Long.MAX_VALUE ? hashed : (CrescentRoseItem.rifle(this.currentItemStack) ? -2L : -3L);
    }

    /**
     * Applies the held pose from {@link CrescentRoseHold} around the normal item render.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay)
    {
        // renderByItem receives no partial tick, so it is read from the client timer to
        // interpolate the hold clock between ticks.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);

        // The push/pop pair keeps the hold transform from leaking into later draws that share this
        // PoseStack.
        poseStack.pushPose();
        // The value CrescentRose.scythe returns for this stack at the interpolated time selects
        // which held pose CrescentRoseHold applies in this display context.
        CrescentRoseHold.apply(poseStack, transformType,
                CrescentRose.scythe(stack, CrescentRoseHold.time() + (double) partial));
        super.renderByItem(stack, transformType, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
