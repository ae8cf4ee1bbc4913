// Stand-in for Iron's Spells 'n Spellbooks: an editable copy of a spell container.
package io.redspace.ironsspellbooks.api.spells;

public interface ISpellContainerMutable {
    int getMaxSpellCount();

    boolean addSpell(AbstractSpell spell, int level, boolean locked);

    boolean removeSpellAtIndex(int index);

    ISpellContainer toImmutable();
}
