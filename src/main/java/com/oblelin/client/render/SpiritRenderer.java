/*
 * Draws the spirit entity through the GeckoLib entity renderer with SpiritModel, adding an
 * auto-glowing layer and shrinking both the model and its shadow.
 */
package com.oblelin.client.render;

import com.oblelin.entity.SpiritEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class SpiritRenderer extends GeoEntityRenderer<SpiritEntity> {

    /** Render scale of the spirit model. */
    public static final float SCALE = 0.62F;
    /** Shadow radius, smaller than the default. */
    private static final float SHADOW_RADIUS = 0.35F;

    public SpiritRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiritModel());
        // Emissive layer so the glowing parts of the model stay lit.
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(SCALE);
        // shadowRadius is a field inherited from the entity renderer, so it is set after super;
        // the base value is replaced, not scaled by SCALE.
        shadowRadius = SHADOW_RADIUS;
    }
}
