// Stand-in for Iron's Spells 'n Spellbooks: posted on every change of a player's mana.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class ChangeManaEvent extends Event {
    private final Player player;
    private float newMana;

    public ChangeManaEvent(Player player, float newMana) {
        this.player = player;
        this.newMana = newMana;
    }

    public Player getEntity() { return player; }

    public float getNewMana() { return newMana; }

    public void setNewMana(float mana) { newMana = mana; }
}
