// Stand-in for Minecraft: an entity's synched data, a table of typed values with a change hook.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final SyncedDataHolder entity;
    private final Map<Integer, Object> values;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) { id = last; break; }
        }
        // No cap on the id here; Minecraft throws once an id passes 254.
        LAST_IDS.put(owner, ++id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity);
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        T old = get(key);
        if (force || !java.util.Objects.equals(old, value)) {
            values.put(key.id(), key.serializer().copy(value));
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    /**
     * Nothing here clears the flag, so it stays true after the first change; Minecraft clears it
     * when dirty values are packed.
     */
    public boolean isDirty() { return dirty; }

    public interface SyncedDataHolder {
        void onSyncedDataUpdated(EntityDataAccessor<?> key);
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Object> values = new TreeMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
