// Stand-in for Iron's Spells 'n Spellbooks: the magic state a player's client is sent.
package io.redspace.ironsspellbooks.capabilities.magic;

public class SyncedSpellData {
    private float heartstopAccumulatedDamage;

    public void setHeartstopAccumulatedDamage(float damage) { heartstopAccumulatedDamage = damage; }
}
