/*
 * Decides which spells never appear as scrolls, by matching the spell's class against a fixed
 * list. The same test is used when filling a creative tab and when inspecting a stack. The scroll
 * item is found by its registry id, irons_spellbooks:scroll, instead of through a direct item
 * reference.
 */
package com.oblelin.spells;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.Collection;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One place that decides which spells are handed out as scrolls.
 */
public final class SpellScrolls {
    private static final ResourceLocation SCROLL_ITEM = ResourceLocation.tryParse("irons_spellbooks:scroll");

    private SpellScrolls() {
    }

    /**
     * Spells that get no scroll.
     */
    public static boolean hasNoScroll(AbstractSpell spell) {
        // These are instanceof checks, so subclasses of the listed spells get no scroll either.
        return spell instanceof CrescentShiftSpell
                || spell instanceof CrimsonRequiemSpell
                || spell instanceof SilverEyesSpell
                || spell instanceof BlackAstaMoveSpell
                || spell instanceof BlackAstaSpell
                || spell instanceof TitanSkillSpell;
    }

    /**
     * Whether this stack is a scroll holding one of the spells that get no scroll.
     *
     * An item is a spell scroll by holding a spell, so this looks at the first spell as well as the item.
     */
    public static boolean isScrollWithoutUse(ItemStack stack) {
        // Registry ids are compared, so only the exact scroll item counts. Any other spell
        // container returns false here, even when it holds a listed spell.
        boolean isScroll = SCROLL_ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (!isScroll || !ISpellContainer.isSpellContainer(stack)) {
            return false;
        }
        ISpellContainer container = ISpellContainer.get(stack);
        if (container == null || container.isEmpty()) {
            return false;
        }
        // Only the spell at index 0 decides the answer.
        return hasNoScroll(container.getSpellAtIndex(0).getSpell());
    }

    /**
     * Adds one scroll of each spell for every level from 1 to its max level.
     */
    public static void fill(CreativeModeTab.Output output, Collection<? extends AbstractSpell> spells) {
        Item scrollItem = BuiltInRegistries.ITEM.get(SCROLL_ITEM);
        if (scrollItem == Items.AIR) {
            // No scroll item registered, so there is nothing to add.
            return;
        }
        for (AbstractSpell spell : spells) {
            if (hasNoScroll(spell)) {
                continue;
            }
            // Math.max makes a spell that reports a max level of 0 or less still get a level 1
            // scroll. A max level of 3 adds scrolls at levels 1, 2 and 3.
            for (int level = 1; level <= Math.max(1, spell.getMaxLevel()); level++) {
                // Each level gets a fresh stack, because createScrollContainer writes the spell
                // into the stack it is given.
                ItemStack scroll = new ItemStack(scrollItem);
                ISpellContainer.createScrollContainer(spell, level, scroll);
                output.accept(scroll);
            }
        }
    }
}
