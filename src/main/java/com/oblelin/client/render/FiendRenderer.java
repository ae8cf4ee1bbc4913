/*
 * Draws the fiend through GeckoLib using FiendModel, adds an auto-glowing layer, scales the model
 * to 0.85 of its size and sets a 0.9-block shadow.
 */
package com.oblelin.client.render;

import com.oblelin.entity.FiendEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class FiendRenderer extends GeoEntityRenderer<FiendEntity> {

  /** The model is drawn this much smaller than its modeling units. */
  public static final float SCALE = 0.85f;

  private static final float SHADOW_RADIUS = 0.9f;

  public FiendRenderer(EntityRendererProvider.Context ctx) {
    super(ctx, new FiendModel());
    // AutoGlowingGeoLayer draws GeckoLib's glowmask texture that sits beside the main texture,
    // rendered fully lit.
    this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    this.withScale(SCALE);
    this.shadowRadius = SHADOW_RADIUS;
  }
}
