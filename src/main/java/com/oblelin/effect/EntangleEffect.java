/*
 * Entangle is a harmful effect that registers three attribute modifiers, and the effect system
 * adds and removes them along with the effect. Each modifier is -1.0 with ADD_MULTIPLIED_TOTAL,
 * which multiplies the attribute's final value by (1 - 1) = 0.
 */
package com.oblelin.effect;

import com.oblelin.ObleLinCommon;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Entangle: while it's on you, your movement speed, flying speed and jump strength are cut to nothing, so you
 * cannot walk, fly, or jump.
 */
public class EntangleEffect extends MobEffect {

    public EntangleEffect() {
        super(MobEffectCategory.HARMFUL, 0x4FA8E8);
        // Because the multiplier applies to the total, other bonuses cannot lift the result off
        // zero. A speed of 0.1 with +20% becomes 0.12 and then 0.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, ObleLinCommon.id("entangle_walk"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, ObleLinCommon.id("entangle_fly"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, ObleLinCommon.id("entangle_jump"),
                -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
