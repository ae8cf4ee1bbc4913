/*
 * Maps every Armored Titan to one fixed geometry, texture and animation file in the mod's
 * namespace, ignoring the entity passed in. GeckoLib reads these getters to build and animate the
 * model, and the glow and overlay passes draw over the same geometry.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.ArmoredTitanEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Selects the Armored Titan's model, texture and animation lists. */
public class ArmoredTitanModel extends GeoModel<ArmoredTitanEntity> {

    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/armored_titan.geo.json");

    /**
     * ArmoredGlow's non-shader branch builds its glow from this texture.
     */
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/armored_titan.png");

    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/armored_titan.animation.json");

    @Override
    public ResourceLocation getModelResource(ArmoredTitanEntity titan) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(ArmoredTitanEntity titan) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ArmoredTitanEntity titan) { return ANIMATIONS;
    }

}
