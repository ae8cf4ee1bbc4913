/*
 * Adds a glowing layer over the Colossal Titan's GeckoLib model. Both getRenderType overloads
 * route through muscle, which picks the render type by whether a shader pack is active.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.ColossalTitanEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Glow layer for the Colossal Titan. */
public class ColossalGlow extends AutoGlowingGeoLayer<ColossalTitanEntity> {
    /**
     * Used only under a shader pack; otherwise the glow texture comes from GeckoLib's auto-glow
     * handling of the model's own texture.
     */
    private static final ResourceLocation MASK =
            ObleLinCommon.id("textures/entity/colossal_titan_glowmask.png");

    public ColossalGlow(GeoRenderer<ColossalTitanEntity> renderer) {
        super(renderer);
    }

    /** Under a shader pack the glow mask is drawn as a beacon-beam layer; otherwise GeckoLib's auto-glowing
     * render type is used. */
    private RenderType muscle(ColossalTitanEntity animatable) {
        // Checked on every call, so turning a shader pack on or off switches the layer at once.
        return ShaderCompat.shadersOn()
                ? RenderType.beaconBeam(MASK, true)
                : AutoGlowingTexture.getRenderType(getTextureResource(animatable));
    }

    @Override
    protected RenderType getRenderType(ColossalTitanEntity animatable) {
        return muscle(animatable);
    }

    @Override
    protected RenderType getRenderType(ColossalTitanEntity animatable, MultiBufferSource bufferSource) {
        // The buffer source is ignored, so both overloads always give the same type.
        return muscle(animatable);
    }
}
