/*
 * Supplies the render type for the blaster's glowmask layer, sending both getRenderType overloads
 * through one helper so either call path gets the same result.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.GasterBlasterEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Glowmask layer that switches to a beacon-beam render type while shaders are on. */
public class GasterBlasterGlow extends AutoGlowingGeoLayer<GasterBlasterEntity> {
    private static final ResourceLocation LIT = ObleLinCommon.id("textures/entity/gaster_blaster_glowmask.png");

    public GasterBlasterGlow(GeoRenderer<GasterBlasterEntity> renderer) {
        super(renderer);
    }

    private RenderType lit(GasterBlasterEntity blaster) {
        // Without shaders it falls back to the library's auto-glow render type for the model's own
        // texture; with shaders it always uses the fixed glowmask texture with translucency on.
        return ShaderCompat.shadersOn() ? RenderType.beaconBeam(LIT, true) : AutoGlowingTexture.getRenderType(getTextureResource(blaster));
    }

    @Override
    protected RenderType getRenderType(GasterBlasterEntity blaster) {
        return lit(blaster);
    }

    @Override
    protected RenderType getRenderType(GasterBlasterEntity blaster, MultiBufferSource bufferSource) {
        return lit(blaster);
    }
}
