// Stand-in for Iron's Spells 'n Spellbooks: the spells an item holds, kept in a data component of the stack.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.item.SpellBook;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    int getMaxSpellCount();

    SpellData getSpellAtIndex(int index);

    int getIndexForSpell(AbstractSpell spell);

    boolean isEmpty();

    ISpellContainerMutable mutableCopy();

    static ISpellContainer create(int maxSpells, boolean spellWheel, boolean mustEquip) {
        return new SpellContainer(maxSpells, spellWheel, mustEquip);
    }

    static void createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        SpellContainer scroll = new SpellContainer(1, false, false);
        scroll.addSpell(spell, level, true);
        set(stack, scroll);
    }

    static boolean isSpellContainer(ItemStack stack) {
        return stack != null && stack.has(SpellContainer.COMPONENT);
    }

    static ISpellContainer get(ItemStack stack) {
        SpellContainer held = stack.get(SpellContainer.COMPONENT);
        return held == null ? new SpellContainer(0, false, false) : held;
    }

    static ISpellContainer getOrCreate(ItemStack stack) {
        if (isSpellContainer(stack)) return get(stack);
        return stack.getItem() instanceof SpellBook book ? create(book.getMaxSpellSlots(), true, true) : create(1, false, false);
    }

    static void set(ItemStack stack, ISpellContainer container) {
        stack.set(SpellContainer.COMPONENT, ((SpellContainer) container).copy());
    }
}
