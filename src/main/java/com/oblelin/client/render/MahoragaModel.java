/*
 * Supplies GeckoLib with the geometry, texture and animation files for Mahoraga. On every lookup
 * it chooses, through MahoragaTracks.legacy(), between the current set and the legacy set.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.boss.MahoragaTracks;
import com.oblelin.entity.MahoragaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MahoragaModel extends GeoModel<MahoragaEntity> {
    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/mahoraga.geo.json");
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/mahoraga.png");
    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/mahoraga.animation.json");
    private static final ResourceLocation LEGACY_MODEL = ObleLinCommon.id("geo/mahoraga_legacy.geo.json");
    private static final ResourceLocation LEGACY_TEXTURE = ObleLinCommon.id("textures/entity/mahoraga_legacy.png");
    private static final ResourceLocation LEGACY_ANIMATIONS = ObleLinCommon.id("animations/mahoraga_legacy.animation.json");

    @Override
    public ResourceLocation getModelResource(final MahoragaEntity entity) {
        // All three getters read the same flag on each call, so model, texture and animations
        // switch together. The entity argument plays no part in the choice.
        return MahoragaTracks.legacy() ? LEGACY_MODEL : MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(final MahoragaEntity entity) {
        return MahoragaTracks.legacy() ? LEGACY_TEXTURE : TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(final MahoragaEntity entity) {
        return MahoragaTracks.legacy() ? LEGACY_ANIMATIONS : ANIMATIONS;
    }
}
