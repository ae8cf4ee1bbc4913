// Stand-in for Iron's Spells 'n Spellbooks: marks an item as a spell scroll.
package io.redspace.ironsspellbooks.api.item;

public interface IScroll {
}
