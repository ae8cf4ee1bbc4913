// Stand-in for Iron's Spells 'n Spellbooks: the slots of a spell container.
package io.redspace.ironsspellbooks.api.spells;

import java.util.Arrays;
import net.minecraft.core.component.DataComponentType;

public class SpellContainer implements ISpellContainer, ISpellContainerMutable {
    static final DataComponentType<SpellContainer> COMPONENT = DataComponentType.<SpellContainer>builder().build();
    private final SpellData[] slots;
    private final boolean spellWheel;
    private final boolean mustEquip;

    SpellContainer(int maxSpells, boolean spellWheel, boolean mustEquip) {
        this.slots = new SpellData[Math.max(0, maxSpells)];
        Arrays.fill(slots, SpellData.EMPTY);
        this.spellWheel = spellWheel;
        this.mustEquip = mustEquip;
    }

    SpellContainer copy() {
        SpellContainer copy = new SpellContainer(slots.length, spellWheel, mustEquip);
        System.arraycopy(slots, 0, copy.slots, 0, slots.length);
        return copy;
    }

    @Override public int getMaxSpellCount() { return slots.length; }

    @Override public SpellData getSpellAtIndex(int index) { return index >= 0 && index < slots.length ? slots[index] : SpellData.EMPTY; }

    @Override public int getIndexForSpell(AbstractSpell spell) {
        for (int i = 0; i < slots.length; i++) if (slots[i].getSpell() == spell) return i;
        return -1;
    }

    @Override public boolean isEmpty() { return Arrays.stream(slots).allMatch(s -> s.getSpell() == null); }

    @Override public ISpellContainerMutable mutableCopy() { return copy(); }

    /** Puts the spell in the first free slot; false when it is there already or no slot is free. */
    @Override public boolean addSpell(AbstractSpell spell, int level, boolean locked) {
        if (spell == null || getIndexForSpell(spell) >= 0) return false;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].getSpell() == null) {
                slots[i] = new SpellData(spell, level);
                return true;
            }
        }
        return false;
    }

    @Override public boolean removeSpellAtIndex(int index) {
        if (index < 0 || index >= slots.length || slots[index].getSpell() == null) return false;
        slots[index] = SpellData.EMPTY;
        return true;
    }

    @Override public ISpellContainer toImmutable() { return copy(); }
}
