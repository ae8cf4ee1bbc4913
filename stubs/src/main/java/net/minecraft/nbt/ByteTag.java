// Stand-in for Minecraft: an NBT byte.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte value) { super(value, 1, "b"); }

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
}
