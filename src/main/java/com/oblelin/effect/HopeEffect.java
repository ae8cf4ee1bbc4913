/*
 * Hope gives two ADD_MULTIPLIED_BASE bonuses, to mana regeneration and nature spell power, each
 * under a fixed id. apply sets amounts chosen by the caller as transient modifiers. statLines
 * reads those same ids back to build tooltip text. removeAttributeModifiers clears both ids when
 * the effect ends. Because the constructor defaults and apply use the same ids, each attribute has
 * a single slot that both paths write to and that removal clears.
 */
package com.oblelin.effect;

import com.oblelin.ObleLinCommon;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Hope: raises mana regeneration and nature spell power.
 *
 * <p>The values are stamped on as transient modifiers by {@link #apply} and stripped again when the effect is
 * removed.
 */
public class HopeEffect extends MobEffect {

    private static final ResourceLocation MANA = ObleLinCommon.id("hope_mana_regen");
    private static final ResourceLocation POWER = ObleLinCommon.id("hope_nature_power");
    /**
     * At most two decimals are kept and trailing zeros are dropped. A 0.125 modifier prints as
     * "12.5".
     */
    private static final DecimalFormat PERCENT = new DecimalFormat("#.##");

    public HopeEffect() {
        // default amounts; apply() replaces them with the given values under the same ids
        super(MobEffectCategory.BENEFICIAL, 0x8FD0FF);
        addAttributeModifier(AttributeRegistry.MANA_REGEN, MANA, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        addAttributeModifier(AttributeRegistry.NATURE_SPELL_POWER, POWER, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /** Stamp (or re-stamp) this bonus on @p entity. Idempotent, so topping up doesn't stack. */
    public static void apply(LivingEntity entity, double mana, double power) {
        set(entity, AttributeRegistry.MANA_REGEN, MANA, mana);
        set(entity, AttributeRegistry.NATURE_SPELL_POWER, POWER, power);
    }

    /** What the bonus currently is, as tooltip-ready lines, one per modifier present on @p entity. */
    public static List<Component> statLines(LivingEntity entity) {
        // Mana regeneration always comes before spell power. An entity with neither modifier gets
        // an empty list.
        List<Component> out = new ArrayList<>();
        line(out, entity, AttributeRegistry.MANA_REGEN, MANA);
        line(out, entity, AttributeRegistry.NATURE_SPELL_POWER, POWER);
        return out;
    }

    private static void line(List<Component> out, LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // A missing attribute and a missing modifier both end with no line, never with an error.
        AttributeModifier modifier = instance == null ? null : instance.getModifier(id);
        if (modifier == null) return;
        // The stored fraction is shown as a percent. For example, 0.25 becomes "+25% " followed by
        // the translated attribute name, all in blue.
        out.add(Component.literal("+" + PERCENT.format(modifier.amount() * 100) + "% ")
                .append(Component.translatable(attribute.value().getDescriptionId()))
                .withStyle(ChatFormatting.BLUE));
    }

    private static void set(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier now = instance.getModifier(id);
        // The tolerance makes tiny float differences count as equal. For example, 0.1 + 0.2
        // against 0.3 differs by about 5.5e-17, so the modifier is not rewritten.
        if (now != null && Math.abs(now.amount() - amount) < 1.0E-6) {
            return; // already at this amount; leave it alone
        }
        // addOrUpdate replaces any modifier already under this id, which is why repeated calls
        // never stack. The modifier is transient, so it is not saved with the entity.
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        // super handles the modifiers registered in the constructor. The explicit strips then
        // clear both ids by name, so the amounts set by apply are gone as well.
        super.removeAttributeModifiers(attributeMap);
        strip(attributeMap, AttributeRegistry.MANA_REGEN, MANA);
        strip(attributeMap, AttributeRegistry.NATURE_SPELL_POWER, POWER);
    }

    private static void strip(AttributeMap map, Holder<Attribute> attribute, ResourceLocation id) {
        // If the map has no such attribute, there is nothing to remove and the call does nothing.
        AttributeInstance instance = map.getInstance(attribute);
        if (instance != null) instance.removeModifier(id);
    }
}
