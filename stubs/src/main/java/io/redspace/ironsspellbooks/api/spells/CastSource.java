// Stand-in for Iron's Spells 'n Spellbooks: where a cast comes from.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource { SPELLBOOK, SCROLL }
