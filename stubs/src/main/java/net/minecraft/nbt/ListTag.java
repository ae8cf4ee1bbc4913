// Stand-in for Minecraft: an NBT list of tags of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() { return 9; }

    int getElementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override
    public Tag get(int i) { return list.get(i); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public double getDouble(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.getAsNumber().doubleValue() : 0; }

    public float getFloat(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.getAsNumber().floatValue() : 0; }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag tag = list.get(i);
        return tag instanceof StringTag t ? t.value() : tag.getAsString();
    }

    private void check(Tag tag) {
        if (!list.isEmpty() && tag.getId() != getElementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        }
    }

    @Override
    public Tag set(int i, Tag tag) {
        // A list of one element accepts a tag of any type here, which changes the list's type,
        // while the game keeps the list's type and throws on a mismatch.
        if (list.size() > 1) check(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag);
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag tag : list) out.list.add(tag.copy());
        return out;
    }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (Tag tag : list) out.append(out.length() > 1 ? "," : "").append(tag);
        return out.append(']').toString();
    }
}
