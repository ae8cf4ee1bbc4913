/*
 * Builds the armour renderer around an anonymous GeckoLib model whose geometry, texture and
 * animation paths are fixed and ignore the item passed in. Two layers are then added on top of the
 * base model: the automatic glow layer, and the eye layer that brightens with the wearer's beast
 * level.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.item.BerserkerArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Draws the Berserker Mikasa armour, with its glowing layer and the eyes
 * that light up with the beast state.
 */
public class BerserkerArmorRenderer extends GeoArmorRenderer<BerserkerArmorItem> {

	public BerserkerArmorRenderer() {
		// Each getter builds its ResourceLocation again on every call; the same path always comes
		// back.
		super(new GeoModel<>() {
			@Override
			public ResourceLocation getModelResource(BerserkerArmorItem item) {
				return ObleLinCommon.id("geo/berserker_armor.geo.json");
			}

			@Override
			public ResourceLocation getTextureResource(BerserkerArmorItem item) {
				return ObleLinCommon.id("textures/armor/berserker_armor.png");
			}

			@Override
			public ResourceLocation getAnimationResource(BerserkerArmorItem item) {
				return ObleLinCommon.id("animations/berserker_armor.animation.json");
			}
		});
		addRenderLayer(new AutoGlowingGeoLayer<>(this));
		addRenderLayer(new BerserkerEyesLayer(this));
	}
}
