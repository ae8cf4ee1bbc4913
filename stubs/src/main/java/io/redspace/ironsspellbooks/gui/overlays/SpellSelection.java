// Stand-in for Iron's Spells 'n Spellbooks: the spell bar's cursor (slot and index).
package io.redspace.ironsspellbooks.gui.overlays;

public class SpellSelection {
    public String equipmentSlot;
    public int index;

    public SpellSelection(String equipmentSlot, int index) {
        this.equipmentSlot = equipmentSlot;
        this.index = index;
    }

    public void makeSelection(String slot, int index) {
        this.equipmentSlot = slot;
        this.index = index;
    }
}
