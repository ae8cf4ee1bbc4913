/*
 * Makes the grimoire an eight-slot spellbook whose worn effects are attribute modifiers built
 * afresh from the config each time getAttributeModifiers is asked. Attack damage follows
 * GrimoireRules.attackBonus; mana follows the NO_MANA switch, which either zeroes max mana and
 * regeneration outright or applies the two percent settings. Building the spell container and
 * filling the tooltip both hand off to GrimoireRules, which inscribes the Black Asta cast and
 * writes the rule lines.
 */
package com.oblelin.item;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.oblelin.GrimoireConfig;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.item.SpellBook;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

import top.theillusivec4.curios.api.SlotContext;

/**
 * The Anti-Magic Grimoire, the item behind the Black Clover: an Iron's Spells spellbook with eight
 * slots. What it takes and what it gives comes from GrimoireConfig by way of GrimoireRules, turned
 * into attribute modifiers here.
 */
public class GrimoireItem extends SpellBook {
    // every base number the modifiers are built from
    private static final double NOTHING_LEFT = -1;
    /**
     * Config percents are divided by this: -20 becomes a multiplier of -0.2.
     */
    private static final double PERCENT = 100;

    /** Spell slots the grimoire holds. */
    public static final int SLOTS = 8;

    /**
     * One per stack, epic rarity, and as a dropped item it survives fire and lava.
     */
    public GrimoireItem() {
        super(SLOTS, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    }

    @Override
    public Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(
            SlotContext slot, ResourceLocation id, ItemStack stack) {
        // A new multimap on every call reflects the config at that moment; each modifier takes the
        // slot id with its own suffix so the modifiers stay apart, and a zero setting adds no
        // entry.
        Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();
        double attackBonus = GrimoireRules.attackBonus();
        // The bonus is a fraction of base: 50 percent gives 0.5, so ADD_MULTIPLIED_BASE adds half
        // of base attack.
        if (attackBonus != 0) {
            modifiers.put(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(id.withSuffix("_attack"), attackBonus,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        if (GrimoireConfig.flag(GrimoireKey.NO_MANA)) {
            // wearing it puts mana out entirely: no pool and no regeneration. TOTAL by -1 takes the
            // final value, other mods' bonuses included, down to zero.
            modifiers.put(AttributeRegistry.MAX_MANA,
                new AttributeModifier(id.withSuffix("_no_mana"), NOTHING_LEFT,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            modifiers.put(AttributeRegistry.MANA_REGEN,
                new AttributeModifier(id.withSuffix("_no_regeneration"), NOTHING_LEFT,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            // Example: -20 gives -0.2 of base max mana; -100 gives -1, which removes the base
            // amount but keeps additive bonuses, unlike the TOTAL modifiers above.
            double mana = GrimoireConfig.number(GrimoireKey.MAX_MANA_PERCENT) / PERCENT;
            double regen = GrimoireConfig.number(GrimoireKey.MANA_REGEN_PERCENT) / PERCENT;
            if (mana != 0) {
                modifiers.put(AttributeRegistry.MAX_MANA,
                    new AttributeModifier(id.withSuffix("_mana"), mana,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            if (regen != 0) {
                modifiers.put(AttributeRegistry.MANA_REGEN,
                    new AttributeModifier(id.withSuffix("_regeneration"), regen,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
        return modifiers;
    }

    @Override
    public void initializeSpellContainer(ItemStack stack) {
        // The cast goes in after super so it lands in the container super just made.
        super.initializeSpellContainer(stack);
        if (GrimoireConfig.flag(GrimoireKey.INSCRIBE_BLACK_ASTA)) {
            GrimoireRules.inscribeCast(stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The grimoire's rule lines come ahead of everything the spellbook itself adds.
        tooltip.addAll(GrimoireRules.tooltipLines());
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
