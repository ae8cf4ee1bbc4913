/*
 * Returns fixed GeckoLib resource locations for the attack titan. The geometry, texture and
 * animation paths are built once as constants and are returned whatever entity is passed in, so
 * every attack titan shares one model, one skin and one animation set.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.AttackTitanEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AttackTitanModel extends GeoModel<AttackTitanEntity> {

	private static final ResourceLocation MODEL = ObleLinCommon.id("geo/attack_titan.geo.json");
	private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/attack_titan.png");
	private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/attack_titan.animation.json");

	@Override
	public ResourceLocation getModelResource(AttackTitanEntity titan) {
		return MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(AttackTitanEntity titan) {
		return TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(AttackTitanEntity titan) {
		return ANIMATIONS;
	}
}
