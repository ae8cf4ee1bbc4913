/*
 * Adds or removes one attack-damage modifier, keyed by a fixed mod id, on any living entity that
 * has that attribute. Entities without it are left unchanged by both methods.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Attack damage modifier granted by the hollow mask.
 */
public final class MaskBuff {

    private static final ResourceLocation ID = ObleLinCommon.id("hollow_mask");

    private MaskBuff() {
    }

    /** Replaces the modifier; a fraction of 1.0 doubles base attack damage. */
    public static void apply(LivingEntity wearer, double fraction) {
        AttributeInstance damage = wearer.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage == null) {
            return;
        }
        // Removing first lets apply run repeatedly, because the attribute instance rejects a
        // second modifier with the same id. The modifier is transient, so it is not saved and must
        // be reapplied after a reload. For example, base damage 10 with fraction 0.5 adds 5.
        damage.removeModifier(ID);
        damage.addTransientModifier(new AttributeModifier(ID, fraction, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    public static void remove(LivingEntity wearer) {
        AttributeInstance damage = wearer.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.removeModifier(ID);
        }
    }
}
