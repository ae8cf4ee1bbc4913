/*
 * Renders the attack titan at a fixed scale of 2.5 with a shadow radius of 3, and draws nothing
 * while it is biting. Every bone visit first decides visibility: inner-layer bones show only in
 * the phases TitanShape allows, other bones are always shown, and in first person during the ALIVE
 * phase only the arm bones keep their cubes. The rider_point bone tracks its matrices, and its
 * world position is written to TitanAnchors after it is drawn.
 */
package com.oblelin.client.render;

import com.oblelin.client.TitanClient;
import com.oblelin.entity.AttackTitanEntity;
import com.oblelin.titan.TitanAnchors;
import com.oblelin.titan.TitanPhase;
import com.oblelin.titan.TitanShape;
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
 * Draws the full titan, cut back to what the current phase allows: inner
 * layers are only shown in the phases that expose them.
 */
public class AttackTitanRenderer extends GeoEntityRenderer<AttackTitanEntity> {

	public AttackTitanRenderer(EntityRendererProvider.Context context) {
		super(context, new AttackTitanModel());
		// Scale and shadow are set once here and never change afterwards.
		withScale(TitanShape.SCALE);
		shadowRadius = 3.0F;
	}

	/**
	 * Climbs the parent chain, so a bone nested anywhere under either arm counts as part of that
	 * arm.
	 */
	private static boolean belongsToArm(GeoBone bone) {
		for (GeoBone current = bone; current != null; current = current.getParent())
			if (current.getName().equals("right_arm") || current.getName().equals("left_arm"))
				return true;
		return false;
	}

	@Override
	public void render(AttackTitanEntity titan, float entityYaw, float partialTick,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		if (titan.phase() != TitanPhase.BITING)
			super.render(titan, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public void renderRecursively(PoseStack poseStack, AttackTitanEntity titan, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
		String bone_name = bone.getName();
		boolean self = TitanClient.looksOutOf(titan);
		// Both branches set the flag on every visit, so a value set during an earlier phase never
		// lingers into the next frame.
		if (TitanShape.isInnerLayer(bone_name))
			bone.setHidden(!TitanShape.showsLayer(titan.phase(), bone_name));
		else
			bone.setHidden(false);
		// Seen from inside, only the arms stay on screen; every other bone's
		// own cubes are hidden while its children are still visited.
		if (self && titan.phase() == TitanPhase.ALIVE && !belongsToArm(bone)) {
			bone.setHidden(true);
			bone.setChildrenHidden(false);
		}
		// The rider point's world position is tracked so the rider follows the
		// animated model.
		if (bone_name.equals("rider_point"))
			bone.setTrackingMatrices(true);
		super.renderRecursively(poseStack, titan, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
		// Runs after every draw of this bone, re-renders included, and each write replaces the
		// previous anchor for this entity.
		if (bone_name.equals("rider_point")) {
			Vector3d world = bone.getWorldPosition();
			TitanAnchors.set(titan.getId(), new Vec3(world.x, world.y, world.z));
		}
	}
}
