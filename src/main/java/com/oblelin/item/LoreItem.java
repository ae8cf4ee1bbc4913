/*
 * A plain item whose tooltip shows its lore line, "tooltip.hyper_n_hieis_shenanigans.<name>.lore",
 * where the name repeats the item's registry name.
 */
package com.oblelin.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Every stack of this item shows the same lore, because the key is built only from the name passed
 * in at construction and never from stack data.
 */
public class LoreItem extends Item
{
    private final String name;

    public LoreItem(Properties properties, String name)
    {
        super(properties);
        this.name = name;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag)
    {
        // The lore line is added before the base call, so it sits above any lines the base method
        // appends; both styles apply to the whole translated line.
        tooltip.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans." + name + ".lore")
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
