/*
 * Supplies the render type for the Armored Titan's eye glow as an extra GeckoLib layer. Both
 * getRenderType overloads call one helper that checks ShaderCompat.shadersOn() every time, so the
 * result follows the current shader state. With shaders on it draws the fixed glow mask as a
 * beacon beam; otherwise it falls back to GeckoLib's auto-glowing type.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.ArmoredTitanEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Glow layer for the Armored Titan's eyes; switches render type depending on {@link ShaderCompat}. */
public class ArmoredGlow extends AutoGlowingGeoLayer<ArmoredTitanEntity> {

    private static final ResourceLocation MASK =
            ObleLinCommon.id("textures/entity/armored_titan_glowmask.png");

    public ArmoredGlow(GeoRenderer<ArmoredTitanEntity> renderer) {
        super(renderer);
    }

    /**
     * The fallback branch builds its type from the texture the renderer reports for this titan, so
     * it follows ArmoredTitanModel's texture rather than MASK.
     */
    private RenderType eyes(ArmoredTitanEntity titan) {
        // With shaders on, draw the glow mask as a beacon beam.
        return ShaderCompat.shadersOn()
                ? RenderType.beaconBeam(MASK, true)
                : AutoGlowingTexture.getRenderType(getTextureResource(titan));
    }

    @Override
    protected RenderType getRenderType(ArmoredTitanEntity titan) {
        return eyes(titan);
    }

    @Override
    protected RenderType getRenderType(ArmoredTitanEntity titan, MultiBufferSource buffers) {
        return eyes(titan);
    }
}
