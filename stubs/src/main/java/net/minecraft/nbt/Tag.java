// Stand-in for Minecraft: one value of an NBT tree.
package net.minecraft.nbt;

public interface Tag {
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_STRING = 8;
    int TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    String getAsString();
}
