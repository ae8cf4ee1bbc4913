// Stand-in for Minecraft: an NBT float.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private FloatTag(float value) { super(value, 5, "f"); }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }
}
