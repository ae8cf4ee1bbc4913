/*
 * Points every blaster at the same fixed geometry, texture and animation resources, so the model
 * never varies with entity state; all three getters ignore the entity argument.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.GasterBlasterEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GasterBlasterModel extends GeoModel<GasterBlasterEntity> {
    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/gaster_blaster.geo.json");
    /**
     * Public, unlike the other two paths, so it can be read outside the model.
     */
    public static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/gaster_blaster.png");
    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/gaster_blaster.animation.json");

    @Override
    public ResourceLocation getModelResource(GasterBlasterEntity blaster) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GasterBlasterEntity blaster) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GasterBlasterEntity blaster) {
        return ANIMATIONS;
    }
}
