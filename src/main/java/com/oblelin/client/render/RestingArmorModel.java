/*
 * Supplies GeckoLib with fixed model, texture and animation resources for the resting armor
 * entity. In the custom-animation step it also sets constant rotations on the bones that
 * RestingArmorPose lists.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.RestingArmorEntity;
import com.oblelin.flora.RestingArmorPose;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class RestingArmorModel extends GeoModel<RestingArmorEntity> {

    private static final ResourceLocation MODEL = ObleLinCommon.id("geo/berserker_armor.geo.json");
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/armor/berserker_armor.png");
    private static final ResourceLocation ANIMATIONS = ObleLinCommon.id("animations/berserker_armor.animation.json");

    @Override
    public ResourceLocation getModelResource(RestingArmorEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RestingArmorEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RestingArmorEntity entity) {
        return ANIMATIONS;
    }

    @Override
    public void setCustomAnimations(RestingArmorEntity entity, long instanceId,
                                    AnimationState<RestingArmorEntity> animationState) {
        // Each listed bone's rotations are overwritten on every call with constant values,
        // replacing whatever the animation set; names the model lacks come back null and are
        // skipped.
        for (RestingArmorPose.BoneTurn turn : RestingArmorPose.TURNS) {
            GeoBone bone = this.getAnimationProcessor().getBone(turn.bone());
            if (bone != null) {
                bone.setRotX(turn.xRadians());
                bone.setRotY(turn.yRadians());
                bone.setRotZ(turn.zRadians());
            }
        }
    }

}
