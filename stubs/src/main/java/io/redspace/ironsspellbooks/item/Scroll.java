// Stand-in for Iron's Spells 'n Spellbooks: the spell scroll item (one spell, one cast).
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.item.IScroll;
import net.minecraft.world.item.Item;

public class Scroll extends Item implements IScroll {
    public Scroll() { super(new Item.Properties().stacksTo(1)); }
}
