/*
 * Adds and removes one transient movement speed modifier under a fixed ID, so a caster carries at
 * most one Rasengan run bonus.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RasenganSpeed {
    /** Временный множитель скорости бега, пока кастер держит шар. */
    private static final ResourceLocation ID =
            ObleLinCommon.id("rasengan_run");

    private RasenganSpeed() {
    }

    public static void apply(LivingEntity caster, double share) {
        AttributeInstance movement = caster.getAttribute(Attributes.MOVEMENT_SPEED);
        // Entities without a movement speed attribute are left untouched.
        if (movement != null) {
            // Removing first lets a second apply replace the old share instead of clashing with
            // the same ID.
            movement.removeModifier(ID);
            // ADD_MULTIPLIED_TOTAL scales the final speed by 1 + share, so a share of 0.7 gives
            // 1.7 times the speed.
            movement.addTransientModifier(new AttributeModifier(
                    ID,
                    share,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
    }

    public static void remove(LivingEntity caster) {
        AttributeInstance movement = caster.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(ID);
        }
    }
}
