/*
 * Gives GeckoLib fixed resource locations for the armour: geometry and animation files under this
 * mod's namespace, and a texture taken from KingOfHeroesItem.TEXTURE. Every method ignores the
 * animatable it is given, so all items share one model, skin and animation set.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.item.KingOfHeroesItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Where the armour's geometry, skin and animations live. */
public class KingOfHeroesModel extends GeoModel<KingOfHeroesItem> {

    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/king_of_heroes.geo.json");

    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/king_of_heroes.animation.json");

    @Override
    public ResourceLocation getModelResource(KingOfHeroesItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(KingOfHeroesItem animatable) {
        return KingOfHeroesItem.TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(KingOfHeroesItem animatable) {
        return ANIMATIONS;
    }
}
