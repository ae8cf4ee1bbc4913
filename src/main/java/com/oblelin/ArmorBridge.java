/*
 * Turns berserker stat bonuses into attribute modifiers on a living entity, and wraps the effects
 * the armour grants or removes, the beast count kept on an item stack, and the packet sent to the
 * wearer. Each modifier is identified by a resource location built from a string the caller
 * chooses. A caller that reuses the same string for a stat lets modify replace, and clear remove,
 * exactly the modifier it added earlier. Modifiers are added as transient, so they are not saved
 * with the entity and must be reapplied after it loads again.
 */
package com.oblelin;

import com.oblelin.armor.BerserkerMessage;
import com.oblelin.armor.Stat;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Maps a berserker {@link Stat} to its vanilla or Iron's Spellbooks attribute,
 * and wraps the effects, the stack's custom data and the wearer's packet.
 */
public final class ArmorBridge {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private ArmorBridge() {}

    /**
     * Every Stat constant has a case and there is no default, so a Stat constant added without a
     * case here fails to compile.
     */
    private static Holder<Attribute> attribute(Stat stat) {
        return switch (stat) {
            case ATTACK -> Attributes.ATTACK_DAMAGE;
            case SPEED -> Attributes.MOVEMENT_SPEED;
            case REACH -> Attributes.ENTITY_INTERACTION_RANGE;
            case ATTACK_SPEED -> Attributes.ATTACK_SPEED;
            case MANA -> AttributeRegistry.MAX_MANA;
        };
    }

    /**
     * Places the key under berserker/ in the common id namespace, so a string like rage_attack
     * becomes the path berserker/rage_attack.
     */
    private static ResourceLocation id(String what) {
        return ObleLinCommon.id("berserker/" + what);
    }

    /** Write the bonus as a transient modifier keyed by {@code what}, so the wearer's saved data is never touched. */
    public static void modify(LivingEntity wearer, Stat stat, String what, double value) {
        // An entity that lacks this attribute gets a null instance and is skipped silently.
        var instance = wearer.getAttribute(attribute(stat));
        if (instance == null)
            return;
        var key = id(what);
        var existing = instance.getModifier(key);
        // If the stored amount already matches within 1e-6, the method returns early and the same
        // modifier is not removed and re-added on every call.
        if (existing != null && Math.abs(existing.amount() - value) < 1e-6)
            return;
        // An attribute instance holds one modifier per id, so the old one is removed first, and a
        // value of zero leaves the bonus cleared.
        instance.removeModifier(key);
        // REACH adds a flat number of blocks to the range. The other stats add base times value,
        // so 0.2 on a base attack speed of 4 adds 0.8, a 20 percent bonus.
        if (Math.abs(value) > 1e-6)
            instance.addTransientModifier(new AttributeModifier(key, value, stat == Stat.REACH
                    ? AttributeModifier.Operation.ADD_VALUE
                    : AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Removes the modifier that modify added under the same what string; does nothing if the
     * entity lacks the attribute.
     */
    public static void clear(LivingEntity wearer, Stat stat, String what) {
        var instance = wearer.getAttribute(attribute(stat));
        if (instance != null)
            instance.removeModifier(id(what));
    }

    public static void slowOff(LivingEntity target) {
        target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
    }

    /**
     * The Iron's Spellbooks fear effect is looked up by id at call time, so when the registry has
     * no such entry only darkness and nausea are removed.
     */
    public static void fearOff(LivingEntity target) {
        target.removeEffect(MobEffects.DARKNESS);
        target.removeEffect(MobEffects.CONFUSION);
        BuiltInRegistries.MOB_EFFECT
                .getHolder(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fear"))
                .ifPresent(target::removeEffect);
    }

    public static void shield(LivingEntity target, int ticks) {
        // Amplifier 4 is Resistance V, which cancels the damage resistance applies to; the flags
        // make it ambient, hide particles and show the icon.
        target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, ticks, 4, true, false, true));
    }

    public static void weaken(LivingEntity target, int ticks) {
        // Amplifier 0 is Weakness I, with the same ambient, particle-free, icon-shown flags as
        // shield.
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0, true, false, true));
    }

    /** The beast count kept in the stack's custom data; 0 when there is none. */
    public static int beast(ItemStack stack) {
        // A stack without custom data reads as 0, and getInt also gives 0 when the tag has no
        // beast entry.
        var data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getInt("beast");
    }

    public static void setBeast(ItemStack stack, int amount) {
        // A count of zero or less removes the beast entry instead of storing it, and a stack with
        // no custom data is not given any.
        if (amount <= 0) {
            if (stack.has(DataComponents.CUSTOM_DATA))
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove("beast"));
        } else
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("beast", amount));
    }

    /** Send an armour message to the wearer's own client. */
    public static void send(ServerPlayer wearer, BerserkerMessage message) {
        // Delegates to BerserkerNet, which wraps the message in its single payload type.
        BerserkerNet.toPlayer(wearer, message);
    }
}
