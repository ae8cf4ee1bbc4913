// Stand-in for Minecraft: an NBT long.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private LongTag(long value) { super(value, 4, "L"); }

    public static LongTag valueOf(long value) { return new LongTag(value); }
}
