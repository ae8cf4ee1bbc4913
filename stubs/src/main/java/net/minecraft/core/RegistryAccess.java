// Stand-in for Minecraft: the registries of a world, built-in ones and data-driven ones read from data/.
package net.minecraft.core;

import com.google.gson.JsonObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageTypes;

public class RegistryAccess implements HolderLookup.Provider {
    private static final Map<ResourceKey<?>, Registry<?>> DATA = new ConcurrentHashMap<>();

    static {
        for (Class<?> vanilla : new Class<?>[] {DamageTypes.class}) {
            try {
                Class.forName(vanilla.getName(), true, vanilla.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Host: declares a data-driven registry whose entries come from data/ns/dir/path.json through the decoder (dir = the key's path); built-in entries may be registered into it. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> dataRegistry(ResourceKey<? extends Registry<T>> key, BiFunction<ResourceKey<T>, JsonObject, T> decoder) {
        return (Registry<T>) DATA.computeIfAbsent(key, k -> new Registry<>(key, null, decoder));
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = DATA.get(key);
        if (registry == null) registry = BuiltInRegistries.REGISTRY.get(key.location());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
