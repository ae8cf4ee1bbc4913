// Stand-in for Minecraft: one attribute's base value and modifiers on an entity, computed for real.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;
    private double cached;
    private boolean dirty = true;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        setDirty();
    }

    /**
     * Only marks the cache stale; Minecraft also runs a change callback here so the attribute gets
     * synced.
     */
    private void setDirty() { dirty = true; }

    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    @Nullable public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        setDirty();
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        AttributeModifier old = modifiers.put(modifier.id(), modifier);
        if (modifier != old) setDirty();
    }

    /**
     * Stored exactly like a transient modifier; Minecraft keeps permanent ones in a separate set
     * so they are saved with the entity, which this stub does not.
     */
    public void addPermanentModifier(AttributeModifier modifier) { addTransientModifier(modifier); }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier old = modifiers.remove(id);
        if (old == null) return false;
        setDirty();
        return true;
    }

    public void removeModifier(AttributeModifier modifier) { removeModifier(modifier.id()); }

    public double getValue() {
        if (dirty) {
            cached = calculate();
            dirty = false;
        }
        return cached;
    }

    private double calculate() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double total = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(total);
    }
}
