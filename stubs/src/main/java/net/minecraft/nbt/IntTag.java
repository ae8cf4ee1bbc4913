// Stand-in for Minecraft: an NBT int.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private IntTag(int value) { super(value, 3, ""); }

    public static IntTag valueOf(int value) { return new IntTag(value); }
}
