/*
 * A Curios head item whose learned state lives as one string under the "adapt" key of the stack's
 * custom data, in the format WheelAdaptation writes and reads. Worn, it adds flat armor and max
 * mana taken from the config, and its name and tooltip are built by WheelLogic.
 */
package com.oblelin.item;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.oblelin.WheelConfig;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Mahoraga's Wheel, a Curios item: the modifiers it gives, its name and its tooltip.
 */
public class WheelItem extends Item implements ICurioItem {

    public WheelItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
    }

    /** What the wheel knows, in the item. Empty while nothing has been learned. */
    public static String data(ItemStack stack) {
        // A stack with no custom data, or with no such key, yields an empty string, which turnsOf
        // and read treat as nothing learned.
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? "" : custom.copyTag().getString("adapt");
    }

    public static void setData(ItemStack stack, String text) {
        // Only the "adapt" key is written; other keys in the tag are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString("adapt", text));
    }

    /** Hits that went into it. */
    public static int notches(ItemStack stack) {
        // Parses only the count before the first ';', without building the entries.
        return WheelAdaptation.turnsOf(data(stack));
    }

    @Override
    public Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        // Each bonus reuses the modifier id Curios passes in and is read from the config on every
        // call; a zero bonus is left out so no empty modifier is added.
        Multimap<Holder<Attribute>, AttributeModifier> modifiers = LinkedHashMultimap.create();
        double armor = WheelConfig.number(WheelKey.WHEEL_ARMOR);
        if (armor != 0.0) {
            modifiers.put(Attributes.ARMOR, new AttributeModifier(id, armor, AttributeModifier.Operation.ADD_VALUE));
        }
        double mana = WheelConfig.number(WheelKey.WHEEL_MANA);
        if (mana != 0.0) {
            modifiers.put(AttributeRegistry.MAX_MANA, new AttributeModifier(id, mana, AttributeModifier.Operation.ADD_VALUE));
        }
        return modifiers;
    }

    @Override
    public Component getName(ItemStack stack) {
        return WheelLogic.name(super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // WheelLogic's lines come before anything the base Item adds.
        WheelLogic.tooltip(stack, tooltip);
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
