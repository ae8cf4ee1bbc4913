/*
 * Maps every altar block entity to the same geometry, texture and animation files in the mod's
 * namespace, ignoring the entity passed in. GeckoLib asks these getters when it loads and animates
 * the model, so all altars look and move alike.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.block.AltarBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Selects the altar's geo, texture and animations. */
public class AltarModel extends GeoModel<AltarBlockEntity> {

    private static final ResourceLocation MODEL = ObleLinCommon.id(
            "geo/shibuya_altar.geo.json");

    private static final ResourceLocation TEXTURE = ObleLinCommon.id(
            "textures/entity/shibuya_altar.png");

    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id(
            "animations/shibuya_altar.animation.json");

    @Override
    public ResourceLocation getModelResource(AltarBlockEntity altar) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AltarBlockEntity altar) {
        // AltarGlow's non-shader branch also starts from this texture, so renaming it affects the
        // glow as well.
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AltarBlockEntity altar) {
        return ANIMATIONS;
    }
}
