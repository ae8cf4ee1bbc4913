/*
 * Registers the excalibur_glow model as a standalone additional model so the model manager bakes
 * it. Its baked quads can then be drawn with a caller-chosen colour, alpha, light and pose.
 * register must run during the RegisterAdditional event, and draw looks up the baked model again
 * on every call.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * The standalone {@code item/excalibur_glow} model, registered as an additional model and drawn
 * quad by quad into a given consumer.
 */
public final class ExcaliburGlowModel
{
    private static final ModelResourceLocation ID =
            ModelResourceLocation.standalone(ObleLinCommon.id("item/excalibur_glow"));
    /**
     * One shared random source is passed to every getQuads call, for models whose quads depend on
     * randomness.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Direction.values() returns a new array on each call, so the array is cached once for the
     * per-frame loop.
     */
    private static final Direction[] SIDES = Direction.values();

    private ExcaliburGlowModel() {}

    public static void register(ModelEvent.RegisterAdditional event)
    {
        event.register(ID);
    }

    /** Paint the glow model (cullface + null quads) into a consumer under {@code pose}. */
    public static void draw(PoseStack.Pose pose, VertexConsumer vc, float r, float g, float b, float a, int light)
    {
        BakedModel glow = Minecraft.getInstance().getModelManager().getModel(ID);
        // The null block state fits a model that is not drawn as a block. Quads for each face plus
        // the faceless ones from the null side together cover the whole model.
        for (Direction s : SIDES)
            for (BakedQuad q : glow.getQuads(null, s, RANDOM))
                vc.putBulkData(pose, q, r, g, b, a, light, OverlayTexture.NO_OVERLAY);
        for (BakedQuad q : glow.getQuads(null, null, RANDOM))
            vc.putBulkData(pose, q, r, g, b, a, light, OverlayTexture.NO_OVERLAY);
    }
}
