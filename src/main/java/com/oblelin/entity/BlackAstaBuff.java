/*
 * A static helper that manages three transient modifiers under fixed ids. apply replaces the flat
 * damage and percent speed bonuses, root toggles a separate speed multiplier of zero, and remove
 * clears all three. Every change removes its id before adding, so repeated calls replace values
 * rather than stack.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Transient attribute modifiers for Black Asta: a flat attack damage bonus, a percent movement speed bonus, and a
 * root that stops movement entirely.
 *
 * <p>An entity without one of these attributes simply gets nothing for it.
 */
public final class BlackAstaBuff {

    private static final ResourceLocation ATTACK_DAMAGE_ID = ObleLinCommon.id("black_asta_attack_damage");
    private static final ResourceLocation SPEED_ID = ObleLinCommon.id("black_asta_speed");
    private static final ResourceLocation ROOT_ID = ObleLinCommon.id("black_asta_charge_root");

    /**
     * As an ADD_MULTIPLIED_TOTAL amount, -1.0 multiplies the final speed by 0.
     */
    private static final double FULL_STOP = -1.0;

    private BlackAstaBuff() {
    }

    /**
     * Apply the buff to @p entity, replacing whatever it wore before:
     *
     * <ul>
     *   <li>{@code flatAttackDamage} added to {@code minecraft:attack_damage};</li>
     *   <li>{@code speedPercent}% (e.g. {@code 80} for 80%) of the base added onto
     *       {@code minecraft:movement_speed}.</li>
     * </ul>
     */
    public static void apply(LivingEntity entity, double flatAttackDamage, double speedPercent) {
        AttributeInstance damage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            // Removing first lets the same id be added again without clashing with the old
            // modifier, and it makes the new value replace the old one.
            damage.removeModifier(ATTACK_DAMAGE_ID);
            damage.addTransientModifier(new AttributeModifier(ATTACK_DAMAGE_ID, flatAttackDamage,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The percent is turned into a fraction of base speed. For example, 80 becomes 0.8, so
            // a base of 0.1 gains 0.08.
            double fraction = speedPercent / 100.0;
            speed.removeModifier(SPEED_ID);
            speed.addTransientModifier(new AttributeModifier(SPEED_ID, fraction,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Root or release @p entity by cutting its movement speed to nothing.
     */
    public static void root(LivingEntity entity, boolean rooted) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // The root always removes itself first, so passing false simply releases it. Since it
        // multiplies the total, the root zeroes speed even while the SPEED_ID bonus is present,
        // and applying that bonus does not lift it.
        speed.removeModifier(ROOT_ID);
        if (rooted) {
            speed.addTransientModifier(new AttributeModifier(ROOT_ID, FULL_STOP,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Strip the attack-damage and speed modifiers (and any leftover root) from @p entity. Idempotent. */
    public static void remove(LivingEntity entity) {
        // Absent attributes are skipped. Removing an id that is not present is harmless, so
        // repeated calls are fine.
        AttributeInstance damage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) damage.removeModifier(ATTACK_DAMAGE_ID);
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(SPEED_ID);
            speed.removeModifier(ROOT_ID);
        }
    }
}
