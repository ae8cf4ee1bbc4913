/*
 * Renders flora entities through GeckoLib with FloraModel, shrinking the model to SCALE and
 * setting a small ground shadow at construction.
 */
package com.oblelin.client.render;

import com.oblelin.entity.FloraEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FloraRenderer extends GeoEntityRenderer<FloraEntity> {

    /** The model renders at this scale. */
    public static final float SCALE = 0.85F;

    private static final float SHADOW_RADIUS = 0.45F;

    public FloraRenderer(final EntityRendererProvider.Context context) {
        super(context, new FloraModel());
        withScale(SCALE);
        this.shadowRadius = SHADOW_RADIUS;
    }
}
