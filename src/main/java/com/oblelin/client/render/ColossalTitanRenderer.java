/*
 * Draws the colossal titan through GeckoLib at a size and shadow taken from ColossalShape on every
 * frame, and adds the ColossalGlow layer. During bone traversal each bone's hidden flag is reset,
 * then recomputed from the client's view and the titan's phase. The rider_point bone is switched
 * to matrix tracking before GeckoLib draws it, so its world position is valid afterwards and can
 * be stored in TitanAnchors under the entity id.
 */
package com.oblelin.client.render;

import com.oblelin.client.TitanClient;
import com.oblelin.entity.ColossalTitanEntity;
import com.oblelin.titan.ColossalShape;
import com.oblelin.titan.TitanAnchors;
import com.oblelin.titan.TitanPhase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for the colossal titan. When the client looks out of a living titan, every bone
 * except those belonging to an arm (found by walking each bone's parent chain up to {@code right_arm}/
 * {@code left_arm}) is hidden. Nothing is drawn while the titan is in the {@code BITING} phase.
 *
 * <p>The {@code rider_point} bone's world position is published via {@link TitanAnchors} on every
 * render pass that isn't a re-render.
 */
public class ColossalTitanRenderer extends GeoEntityRenderer<ColossalTitanEntity>
{
    public ColossalTitanRenderer(EntityRendererProvider.Context ctx)
    {
        // The ColossalGlow layer is given this renderer, so it works from the same model and scale
        // set in render.
        super(ctx, new ColossalTitanModel());
        addRenderLayer(new ColossalGlow(this));
    }

    /**
     * True if {@code bone} sits under {@code right_arm} or {@code left_arm} (its parent chain reaches
     * the arm) — i.e. any part of the arm.
     */
    private static boolean belongsToArm(GeoBone bone)
    {
        // The walk starts at the bone itself, so right_arm and left_arm count as arm bones too; a
        // bone with no such ancestor reaches null and yields false. For example, a hand under a
        // forearm under right_arm returns true on the third step.
        for (GeoBone b = bone; b != null; b = b.getParent())
            if (b.getName().equals("right_arm") || b.getName().equals("left_arm"))
                return true;
        return false;
    }

    @Override
    public void render(ColossalTitanEntity titan, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight)
    {
        // Scale and shadow radius are set before the phase check, so both follow the current
        // ColossalShape values even on frames that draw nothing; the radius is 60% of the width,
        // so a width of 20 blocks gives 12.
        this.withScale(ColossalShape.scale());
        this.shadowRadius = (float) (ColossalShape.widthBlocks() * 0.6);

        if (titan.phase() == TitanPhase.BITING)
            return; // the standing model is not drawn while biting

        super.render(titan, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, ColossalTitanEntity titan, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour)
    {
        String name = bone.getName();

        // See-through view (only when alive): hide every bone that doesn't belong to an arm.
        // Children are left unhidden so each bone decides for itself.
        bone.setHidden(false);

        // All three conditions must hold: the client views from inside this titan, the titan is
        // ALIVE, and the bone lies outside both arms. In any other phase, or from outside, the
        // whole model draws.
        if (TitanClient.looksOutOf(titan) && titan.phase() == TitanPhase.ALIVE && !belongsToArm(bone))
        {
            bone.setHidden(true);
            bone.setChildrenHidden(false); // children follow their own (arm/other) flag
        }

        // Track the rider point so its world position can be read after rendering.
        if (name.equals("rider_point"))
            bone.setTrackingMatrices(true);

        super.renderRecursively(poseStack, titan, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);

        // Publish the rider point, skipping re-renders.
        if (name.equals("rider_point") && !isReRender)
        {
            // The JOML Vector3d is copied into a Minecraft Vec3, and each non-re-render pass
            // replaces the stored anchor for this entity id.
            Vector3d pos = bone.getWorldPosition();
            TitanAnchors.set(titan.getId(), new Vec3(pos.x, pos.y, pos.z));
        }
    }

}
