/*
 * Hides spell scrolls that SpellScrolls.isScrollWithoutUse flags while a creative tab is being
 * built. It checks both the tab's own entries and its search entries.
 */
package com.oblelin.registry;

import com.oblelin.spells.SpellScrolls;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/**
 * Removes spell scrolls without a use from the creative tab and search displays.
 */
public final class ScrollTabCleanup {

    private ScrollTabCleanup() {}

    public static void removeUselessScrolls(BuildCreativeModeTabContentsEvent event) {
        List<ItemStack> toRemove = new ArrayList<>();

        // Matches are collected first and removed afterwards, so neither entry list is changed
        // while it is being iterated.
        for (ItemStack stack : event.getParentEntries()) {
            if (SpellScrolls.isScrollWithoutUse(stack)) {
                toRemove.add(stack);
            }
        }
        for (ItemStack stack : event.getSearchEntries()) {
            if (SpellScrolls.isScrollWithoutUse(stack)) {
                toRemove.add(stack);
            }
        }

        // A stack found in both lists is queued twice. PARENT_AND_SEARCH_TABS makes each removal
        // cover both displays.
        for (ItemStack stack : toRemove) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
