/*
 * Re-renders the Armored Titan's baked model on top of the main model, once for each overlay pass
 * that currently has something to show. For each pass it first sets the pass on
 * ArmoredTitanRenderer. It then re-renders with that pass's texture and a colour whose alpha
 * carries the pass opacity. The active pass is shared mutable state on the renderer, so this layer
 * always finishes by setting it back to MAIN.
 */
package com.oblelin.client.render;

import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.titan.ArmoredPlates;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws the titan's overlay passes (cracked, shattered, bare, crystal, regrowing) over the model. */
public class ArmoredPlatesLayer extends GeoRenderLayer<ArmoredTitanEntity> {

    /** Opaque white packed colour ({@code 0xFFFFFFFF}). */
    private static final int OPAQUE_WHITE = 0xFFFFFFFF;

    // White without alpha; the pass opacity is put in the top byte.
    private static final int WHITE_RGB = 0x00FFFFFF;

    /** The renderer, told which pass is being drawn. */
    private final ArmoredTitanRenderer titanRenderer;

    public ArmoredPlatesLayer(ArmoredTitanRenderer armoredTitanRenderer) {
        super(armoredTitanRenderer);
        titanRenderer = armoredTitanRenderer;
    }

    @Override
    public void render(PoseStack poseStack, ArmoredTitanEntity titan, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // Computed once because both the shattered and the bare pass depend on it.
        boolean anyBroken = ArmoredLook.anyInStage(titan, ArmoredPlates.BROKEN);

        if (ArmoredLook.anyInStage(titan, ArmoredPlates.CRACKED)) {
            drawPass(poseStack, titan, bakedModel, bufferSource, partialTick, packedLight, packedOverlay, ArmoredLook.Pass.CRACKED, ArmoredLook.CRACKED_TEXTURE, 1f);
        }
        // Broken zones also trigger the shattered pass, because a falling plate keeps the
        // shattered look.
        if (ArmoredLook.anyInStage(titan, ArmoredPlates.SHATTERED) || anyBroken) {
            drawPass(poseStack, titan, bakedModel, bufferSource, partialTick, packedLight, packedOverlay, ArmoredLook.Pass.SHATTERED, ArmoredLook.SHATTERED_TEXTURE, 1f);
        }
        if (anyBroken) {
            drawPass(poseStack, titan, bakedModel, bufferSource, partialTick, packedLight, packedOverlay, ArmoredLook.Pass.BARE, ArmoredLook.BARE_TEXTURE, 1f);
        }

        float crystalShare = ArmoredLook.crystalShare(titan, partialTick);
        // The same 0.01 cut-off as drawsCubes, so no pass is drawn at a negligible opacity.
        if (crystalShare > 0.01f) {
            drawPass(poseStack, titan, bakedModel, bufferSource, partialTick, packedLight, packedOverlay, ArmoredLook.Pass.CRYSTAL, ArmoredLook.CRYSTAL_TEXTURE, crystalShare);
        }

        float regrowShare = ArmoredLook.regrowingShare(titan, partialTick);
        if (regrowShare > 0.01f) {
            // Regrowing reuses the crystal texture with its own opacity.
            drawPass(poseStack, titan, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                    ArmoredLook.Pass.REGROWING, ArmoredLook.CRYSTAL_TEXTURE, regrowShare);
        }

        // Restores MAIN so the renderer isn't left in an overlay pass after this layer.
        titanRenderer.setPass(ArmoredLook.Pass.MAIN);
    }

    private void drawPass(PoseStack poseStack, ArmoredTitanEntity titan, BakedGeoModel bakedModel, MultiBufferSource bufferSource,
                          float partialTick, int packedLight, int packedOverlay, ArmoredLook.Pass pass, ResourceLocation texture,
                          float alpha) {
        // Near-full opacity uses cutout with plain white. Otherwise it uses translucent with the
        // alpha in the top byte: alpha 0.5 rounds to 128 (0x80), giving 0x80FFFFFF.
        boolean opaque   = alpha >= 0.99f;
        RenderType type  = opaque ? RenderType.entityCutoutNoCull(texture) : RenderType.entityTranslucent(texture);
        int colour       = opaque ? OPAQUE_WHITE : ((Math.round(alpha * 255f) << 24) |WHITE_RGB);

        // Set before reRender so the re-render runs under this pass.
        titanRenderer.setPass(pass);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, titan, type,
                bufferSource.getBuffer(type), partialTick, packedLight, packedOverlay, colour);
    }

}
