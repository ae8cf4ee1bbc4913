/*
 * Draws the armour model a second time with the eyes render type over the glowmask texture, tinted
 * with a pulsing grey that grows stronger with the beast level of the stack being rendered. It
 * does nothing unless the renderer is an armour renderer holding a stack whose beast value is
 * above zero.
 */
package com.oblelin.client.render;

import com.oblelin.ArmorBridge;
import com.oblelin.ObleLinCommon;
import com.oblelin.item.BerserkerArmorItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Lights the eyes of the armour as the wearer's beast state rises. */
public class BerserkerEyesLayer extends GeoRenderLayer<BerserkerArmorItem> {

	private static final ResourceLocation MASK = ObleLinCommon.id("textures/armor/berserker_armor_glowmask.png");

	public BerserkerEyesLayer(GeoRenderer<BerserkerArmorItem> renderer) {
		super(renderer);
	}

	@Override
	public void render(PoseStack poseStack, BerserkerArmorItem animatable, BakedGeoModel bakedModel,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		if (!(getRenderer() instanceof GeoArmorRenderer<?> armour) || armour.getCurrentStack() == null)
			return;
		int beast = ArmorBridge.beast(armour.getCurrentStack());
		if (beast <= 0) return;
		// Pulse runs from 0 to 1 along a sine of the clock, with a period of 2π / 0.0075 ≈ 838 ms.
		float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() * 0.0075f);
		// At full beast the glow is pushed past full strength and capped at
		// 255, so it stays at full brightness through most of the pulse.
		float value = beast >= 5 ? 1.0f + 0.9f * pulse : 0.25f * beast + 0.20f * pulse * (beast / 4.0f);
		int lift = Math.min(255, (int) (value * 255.0f));
		// Alpha is fully opaque and the same lift goes into red, green and blue, so the tint is a
		// grey that scales the mask's brightness.
		int col = 0xFF000000 | lift << 16 | lift << 8 | lift;
		RenderType eyes = RenderType.eyes(MASK);
		// Light 0xF000F0 draws the eyes at full brightness, whatever the light level around them.
		getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, eyes,
				bufferSource.getBuffer(eyes), partialTick, 0xF000F0, OverlayTexture.NO_OVERLAY, col);
	}
}
