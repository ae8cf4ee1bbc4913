// Stand-in for NeoForge: posted when an item stack's attribute modifiers are computed.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {}

    private final ItemStack stack;
    private final List<Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, List<Entry> modifiers) {
        this.stack = stack;
        this.modifiers = modifiers;
    }

    public ItemStack getItemStack() { return stack; }
    public List<Entry> getModifiers() { return modifiers; }

    public void addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        if (modifiers.stream().noneMatch(e -> e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id())))
            modifiers.add(new Entry(attribute, modifier, slot));
    }

    public void replaceModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        modifiers.removeIf(e -> e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id()));
        modifiers.add(new Entry(attribute, modifier, slot));
    }

    public void clearModifiers() { modifiers.clear(); }
}
