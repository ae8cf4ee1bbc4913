/*
 * Hands GeckoLib fixed geometry, texture and animation locations for the flora entity. Each getter
 * ignores the entity passed in and returns the same shared constant, so every flora instance uses
 * identical assets.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.FloraEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model binding for the flora entity. */
public class FloraModel extends GeoModel<FloraEntity> {

    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/flora.geo.json");
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/flora.png");
    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/flora.animation.json");

    /**
     * The animatable argument is unused, so per-instance assets would need all three getters
     * changed together.
     */
    @Override
    public ResourceLocation getModelResource(final FloraEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final FloraEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final FloraEntity animatable) {
        return ANIMATIONS;
    }
}
