// Stand-in for Iron's Spells 'n Spellbooks: spell rarities, in rank order.
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity {
    COMMON, UNCOMMON, RARE, EPIC, LEGENDARY;

    public int getValue() { return ordinal(); }
}
