/*
 * Draws the Apostle boss through GeckoLib with ApostleModel, adds a stock auto-glowing layer built
 * from the model's texture, and scales the model up by SCALE.
 */
package com.oblelin.client.render;

import com.oblelin.entity.ApostleEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renders the Apostle boss, scaled up and with an auto-glowing layer. */
public class ApostleRenderer extends GeoEntityRenderer<ApostleEntity> {

    /** Render scale of the model. */
    public static final float SCALE = 2.7f;

    /**
     * Ground shadow radius in blocks, set once in the constructor. Resize it together with SCALE
     * when changing the boss's size.
     */
    private static final float SHADOW_RADIUS = 4.8f;

    public ApostleRenderer(EntityRendererProvider.Context context) {
        super(context, new ApostleModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(SCALE);
        // The shadow isn't scaled with the model, so it is sized for the scaled-up body here.
        this.shadowRadius = SHADOW_RADIUS;
    }
}
