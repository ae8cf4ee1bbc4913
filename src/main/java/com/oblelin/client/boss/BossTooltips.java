/*
 * Adds one grey translated line to the tooltips of pouches, the scroll and the altar item, and
 * leaves every other stack alone.
 */
package com.oblelin.client.boss;

import com.oblelin.item.PouchItem;
import com.oblelin.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The item tooltips, added on the client. */
public final class BossTooltips {

    private BossTooltips() {}

    public static void add(ItemStack stack, List<Component> lines) {
        var key = stack.getItem() instanceof PouchItem ? "tooltip.hyper_n_hieis_shenanigans.pouch"
                : stack.is(ModItems.TEN_SHADOWS_SCROLL.get()) ? "tooltip.hyper_n_hieis_shenanigans.ten_shadows_scroll"
                : stack.is(ModItems.SHIBUYA_ALTAR.get()) ? "tooltip.hyper_n_hieis_shenanigans.shibuya_altar" : null;
        // An index of min(1, size) places the line right after the item name, or first when the
        // list is empty.
        if (key != null) lines.add(Math.min(1, lines.size()), Component.translatable(key).withStyle(ChatFormatting.GRAY));
    }
}
