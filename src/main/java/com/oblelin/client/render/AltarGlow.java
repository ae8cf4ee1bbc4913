/*
 * Adds a glow layer to the altar's GeckoLib model. Both getRenderType overloads go through one
 * helper that checks ShaderCompat.shadersOn() on every call, so the choice follows the current
 * shader state rather than being fixed when the layer is built. With shaders on it uses a
 * beacon-beam type over the fixed glow-mask texture; otherwise it uses GeckoLib's auto-glowing
 * type.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.block.AltarBlockEntity;
import com.oblelin.client.ShaderCompat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Glow layer for the altar's gold; switches render type depending on {@link ShaderCompat}. */
public class AltarGlow extends AutoGlowingGeoLayer<AltarBlockEntity> {

    /** The altar's glow map. */
    private static final ResourceLocation GOLD = ObleLinCommon.id(
            "textures/entity/shibuya_altar_glowmask.png");

    public AltarGlow(GeoRenderer<AltarBlockEntity> renderer) {
        super(renderer);
    }

    /**
     * The shader branch always uses GOLD. The other branch builds its type from the texture the
     * renderer reports for this altar, so it follows AltarModel's texture.
     */
    private RenderType gold(AltarBlockEntity altar) {
        return ShaderCompat.shadersOn()
                ? RenderType.beaconBeam(GOLD, true)   // with shaders on, draw the glow mask as a beacon beam
                : AutoGlowingTexture.getRenderType(getTextureResource(altar));
    }

    /// Both render-type hooks return the same glow type.
    @Override
    protected RenderType getRenderType(AltarBlockEntity altar) {
        return gold(altar);
    }

    @Override
    protected RenderType getRenderType(AltarBlockEntity altar, MultiBufferSource buffers) {
        return gold(altar);
    }
}
