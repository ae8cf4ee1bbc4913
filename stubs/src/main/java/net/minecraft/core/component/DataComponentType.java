// Stand-in for Minecraft: the key of one kind of item stack component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    @Override
    public String toString() { return name; }

    public static final class Builder<T> {
        public DataComponentType<T> build() { return new DataComponentType<>("component"); }
    }
}
