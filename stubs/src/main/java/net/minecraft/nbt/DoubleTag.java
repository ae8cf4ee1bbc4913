// Stand-in for Minecraft: an NBT double.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) { super(value, 6, "d"); }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
}
