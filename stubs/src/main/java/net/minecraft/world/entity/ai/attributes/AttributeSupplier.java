// Stand-in for Minecraft: the default attribute set of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    /**
     * Holds only base values; Minecraft's supplier keeps whole attribute instances and can also
     * report a value with its default modifiers.
     */
    private final Map<Holder<Attribute>, Double> bases;

    private AttributeSupplier(Map<Holder<Attribute>, Double> bases) { this.bases = Map.copyOf(bases); }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(attribute); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = bases.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }

    AttributeInstance create(Holder<Attribute> attribute) {
        if (!bases.containsKey(attribute)) return null;
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.setBaseValue(bases.get(attribute));
        return instance;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier from) { bases.putAll(from.bases); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        public Builder add(Holder<Attribute> attribute, double base) {
            bases.put(attribute, base);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return bases.containsKey(attribute); }

        public AttributeSupplier build() { return new AttributeSupplier(bases); }
    }
}
