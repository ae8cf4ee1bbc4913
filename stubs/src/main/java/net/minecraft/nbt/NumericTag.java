// Stand-in for Minecraft: an NBT number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final byte id;
    private final String suffix;

    NumericTag(Number value, int id, String suffix) {
        this.value = value;
        this.id = (byte) id;
        this.suffix = suffix;
    }

    public Number getAsNumber() { return value; }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String getAsString() { return value + suffix; }

    /**
     * Boxed equals: NaN matches NaN and 0.0 differs from -0.0, unlike Minecraft's ==.
     */
    @Override
    public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
