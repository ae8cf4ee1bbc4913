// Stand-in for Minecraft: a living entity's attribute instances, built from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // No change callback is passed to the new instance, so unlike Minecraft this map keeps no
        // record of which attributes need syncing or saving.
        return attributes.computeIfAbsent(attribute, a -> supplier.create(a));
    }

    /** Host-only: the instances made so far, whose base values and modifiers the server sends the entity's clients. */
    public Collection<AttributeInstance> instancesStandIn() { return attributes.values(); }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.getValue() : supplier.getBaseValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public void addTransientAttributeModifiers(Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        modifiers.forEach((attr, mod) -> {
            AttributeInstance i = getInstance(attr);
            if (i != null) {
                i.removeModifier(mod.id());
                i.addTransientModifier(mod);
            }
        });
    }

    public void removeAttributeModifiers(Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attr, mods) -> {
            AttributeInstance i = attributes.get(attr);
            if (i != null) mods.forEach(m -> i.removeModifier(m.id()));
        });
    }
}
