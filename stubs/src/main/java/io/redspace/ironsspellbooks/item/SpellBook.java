// Stand-in for Iron's Spells 'n Spellbooks: a spellbook, worn in the spellbook curio slot, holding spells.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class SpellBook extends Item implements ICurioItem, IPresetSpellContainer {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots, Item.Properties properties) {
        super(properties);
        this.maxSpellSlots = maxSpellSlots;
    }

    public int getMaxSpellSlots() { return maxSpellSlots; }

    @Override
    public void initializeSpellContainer(ItemStack stack) {
        if (stack != null && !ISpellContainer.isSpellContainer(stack)) {
            ISpellContainer.set(stack, ISpellContainer.create(maxSpellSlots, true, true));
        }
    }
}
