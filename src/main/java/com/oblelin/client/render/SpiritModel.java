/*
 * Points GeckoLib at fixed model, texture and animation resources for the spirit entity; every
 * entity gets the same three, and no bones are changed in code.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.SpiritEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SpiritModel extends GeoModel<SpiritEntity> {

    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/berserk_spirit.geo.json");
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/berserk_spirit.png");
    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/berserk_spirit.animation.json");

    @Override
    public ResourceLocation getModelResource(SpiritEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SpiritEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SpiritEntity entity) {
        return ANIMATIONS;
    }

}
