// Stand-in for Minecraft: an NBT short.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short value) { super(value, 2, "s"); }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }
}
