// Stand-in for Minecraft: a level's saved data by name; saving keeps each dirty entry's tag, and an entry
// asked for again after being dropped is read back from its tag.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T data = (T) cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag == null ? factory.constructor().get() : factory.deserializer().apply(tag.getCompound("data"), null);
            cache.put(name, data);
        }
        return data;
    }

    /** Keeps the tag of every dirty entry and marks it clean. */
    public void save(HolderLookup.Provider registries) {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag tag = new CompoundTag();
            tag.put("data", data.save(new CompoundTag(), registries));
            saved.put(name, tag);
            data.setDirty(false);
        });
    }

    /** Host-only: drops the loaded entries, as a restart would; they are read back from their saved tags. */
    public void unloadStandIn() { cache.clear(); }
}
