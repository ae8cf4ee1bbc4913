/*
 * Renders the armored titan through GeckoLib, choosing for every bone whether its own cubes are
 * drawn, based on the current pass, the saved partial tick and whether the local view is inside
 * this titan. Scale and shadow are taken from ArmoredShape on every frame, and nothing at all is
 * drawn while the titan is biting. setPass lets other code in this package switch the pass in the
 * middle of a frame, and render puts it back to MAIN both before and after drawing. After the main
 * pass, the world position of the rider_point bone is published to TitanAnchors under the entity
 * id.
 */
package com.oblelin.client.render;

import com.oblelin.client.TitanClient;
import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.titan.ArmoredShape;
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
 * Picks which model parts are drawn. The pose of the body is written into the
 * bones by the animation, and the plates are moved by the look, so they follow
 * that pose.
 */
public class ArmoredTitanRenderer extends GeoEntityRenderer<ArmoredTitanEntity> {

	/**
	 * The pass that renderRecursively gives to ArmoredLook; it is shared between render, setPass
	 * and every bone visit of a frame.
	 */
	private ArmoredLook.Pass pass = ArmoredLook.Pass.MAIN;
	/**
	 * The partial tick of the current frame, saved by render so the ArmoredLook calls for every
	 * bone use the same value.
	 */
	private float partial;

	public ArmoredTitanRenderer(EntityRendererProvider.Context context) {
		super(context, new ArmoredTitanModel());
		addRenderLayer(new ArmoredGlow(this));
		addRenderLayer(new ArmoredPlatesLayer(this));
	}

	void setPass(ArmoredLook.Pass pass) {
		this.pass = pass;
	}

	/**
	 * Walks up through the parents, so any bone nested under an arm counts as part of it; a root
	 * bone with no arm above it returns false.
	 */
	private static boolean belongsToArm(GeoBone bone) {
		for (GeoBone current = bone; current != null; current = current.getParent())
			if (current.getName().equals("right_arm") || current.getName().equals("left_arm"))
				return true;
		return false;
	}

	@Override
	public void render(ArmoredTitanEntity titan, float entityYaw, float partialTick,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		withScale(ArmoredShape.scale());
		// The shadow is 0.6 of the titan's width, so a width of 10 blocks gives a radius of 6.
		shadowRadius = (float) (ArmoredShape.widthBlocks() * 0.6);
		partial = partialTick;
		// The pass is reset before and after drawing, so a pass left set by a layer can't carry
		// into the next entity or frame.
		pass = ArmoredLook.Pass.MAIN;
		if (titan.phase() != TitanPhase.BITING)
			super.render(titan, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		pass = ArmoredLook.Pass.MAIN;
	}

	@Override
	public void renderRecursively(PoseStack poseStack, ArmoredTitanEntity titan, GeoBone bone,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
		String name = bone.getName();
		boolean drawn = ArmoredLook.drawsCubes(titan, name, pass, partial);
		// Inside a first person view only the arms stay on screen; the rest of
		// the body is where the eye already is.
		if (TitanClient.looksOutOf(titan) && titan.phase() == TitanPhase.ALIVE && !belongsToArm(bone))
			drawn = false;
		bone.setHidden(!drawn);
		// Children are never hidden as a group, because each bone makes its own choice; a hidden
		// torso must not hide the arm bones below it.
		bone.setChildrenHidden(false);
		ArmoredLook.posePlates(titan, bone, partial);
		// Tracking matrices must be on before the bone is drawn, or getWorldPosition below has no
		// position to report.
		if (name.equals("rider_point"))
			bone.setTrackingMatrices(true);
		super.renderRecursively(poseStack, titan, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
		// Limited to the main pass and to first renders, so the anchor is written once per frame
		// and not again by layers.
		if (name.equals("rider_point") && pass == ArmoredLook.Pass.MAIN && !isReRender) {
			Vector3d world = bone.getWorldPosition();
			TitanAnchors.set(titan.getId(), new Vec3(world.x, world.y, world.z));
		}
	}
}
