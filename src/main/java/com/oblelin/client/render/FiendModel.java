/*
 * Supplies GeckoLib with the model, texture and animation files for the fiend entity. Each getter
 * ignores the entity it receives and returns the same fixed resource, so every fiend shares one
 * geometry, skin and animation set.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.FiendEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FiendModel extends GeoModel<FiendEntity> {

  /**
   * Built once at class load; the .geo.json and .animation.json paths must match asset files.
   */
  private static final ResourceLocation MODEL =
      ObleLinCommon.id("geo/berserk_fiend.geo.json");
  private static final ResourceLocation TEXTURE =
      ObleLinCommon.id("textures/entity/berserk_fiend.png");
  private static final ResourceLocation ANIMATIONS =
      ObleLinCommon.id("animations/berserk_fiend.animation.json");

  @Override
  public ResourceLocation getModelResource(FiendEntity animatable) {
    return MODEL;
  }

  @Override
  public ResourceLocation getTextureResource(FiendEntity animatable) {
    return TEXTURE;
  }

  @Override
  public ResourceLocation getAnimationResource(FiendEntity animatable) {
    return ANIMATIONS;
  }
}
