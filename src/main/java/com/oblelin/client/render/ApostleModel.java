/*
 * Maps every Apostle entity to one fixed geometry, texture and animation file in the mod's
 * namespace, ignoring the entity passed in. ApostleRenderer uses it, and GeckoLib reads these
 * getters to build and animate the model, so every Apostle looks the same.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.ApostleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Selects the Berserk Apostle's model, texture and animation lists. */
public class ApostleModel extends GeoModel<ApostleEntity> {

    private static final ResourceLocation MODEL =
            ObleLinCommon.id("geo/berserk_apostle.geo.json");
    private static final ResourceLocation TEXTURE =
            ObleLinCommon.id("textures/entity/berserk_apostle.png");
    private static final ResourceLocation ANIMATIONS =
            ObleLinCommon.id("animations/berserk_apostle.animation.json");

    @Override
    public ResourceLocation getModelResource(ApostleEntity boss) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ApostleEntity boss) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ApostleEntity boss) {
        return ANIMATIONS;
    }
}
