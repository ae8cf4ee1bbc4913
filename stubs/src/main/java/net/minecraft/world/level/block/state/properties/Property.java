// Stand-in for Minecraft: a named block state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return type; }

    public List<T> getPossibleValues() { return values; }

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T value : values) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    /**
     * Prints name then values, as lit[true, false]; Minecraft's labels name, class and values.
     */
    @Override
    public String toString() { return name + values; }
}
