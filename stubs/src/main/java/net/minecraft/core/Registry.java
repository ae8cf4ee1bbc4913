// Stand-in for Minecraft: a plain map registry (id <-> value, holders, tags read from data/).
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private static final Map<TagKey<?>, Set<ResourceLocation>> BUILT_IN_TAGS = new HashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();
    @Nullable private final ResourceLocation defaultId;
    @Nullable private final BiFunction<ResourceKey<T>, JsonObject, T> decoder;

    /** Host: a registry; defaultId names the entry that get answers for an unknown id; decoder reads data/ entries. */
    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId,
                    @Nullable BiFunction<ResourceKey<T>, JsonObject, T> decoder) {
        this.key = key;
        this.defaultId = defaultId;
        this.decoder = decoder;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.put(key, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.put(key, value);
    }

    private synchronized Holder.Reference<T> put(ResourceKey<T> entry, T value) {
        // Registration is accepted at any time because this stub never freezes, while Minecraft's
        // registries refuse new entries once frozen.
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        Holder.Reference<T> old = byId.get(entry.location());
        if (old != null && old.isBound()) throw new IllegalStateException("Adding duplicate key '" + entry + "' to registry " + key);
        Holder.Reference<T> ref = new Holder.Reference<>(this, entry, value);
        byId.put(entry.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Nullable
    private synchronized Holder.Reference<T> find(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        // Unlike Minecraft, which loads data-driven registries with the world, an id not yet
        // present is read from its classpath JSON on this first lookup and registered then, so
        // get, containsKey and getHolder can all add entries.
        if (ref == null && decoder != null) {
            JsonElement json = readJson(id.getNamespace(), key.location().getPath() + "/" + id.getPath());
            if (json != null) {
                ResourceKey<T> entry = ResourceKey.create(key, id);
                ref = put(entry, decoder.apply(entry, json.getAsJsonObject()));
            }
        }
        return ref;
    }

    @Nullable
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : find(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Nullable
    public T get(@Nullable ResourceKey<T> entry) { return entry == null ? null : get(entry.location()); }

    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultId;
    }

    public boolean containsKey(ResourceLocation id) { return find(id) != null; }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(find(id)); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entry) { return getHolder(entry.location()); }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> entry) {
        return getHolder(entry).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entry));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(new HashSet<>(byId.keySet())); }

    /**
     * Lists only entries already registered or pulled in by an earlier lookup, so data files never
     * asked for are missing, unlike a fully loaded registry in Minecraft.
     */
    public synchronized Stream<T> stream() {
        return byId.values().stream().filter(Holder.Reference::isBound).map(Holder::value).collect(Collectors.toList()).stream();
    }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    public HolderLookup.RegistryLookup<T> asLookup() { return this::getHolder; }

    /** Host: vanilla tag contents that the game would read from its own data pack. */
    public static synchronized <T> TagKey<T> builtInTag(TagKey<T> tag, String... ids) {
        Set<ResourceLocation> set = BUILT_IN_TAGS.computeIfAbsent(tag, t -> new HashSet<>());
        for (String id : ids) set.add(ResourceLocation.parse(id));
        return tag;
    }

    synchronized boolean tagged(TagKey<T> tag, ResourceLocation id) {
        return tags.computeIfAbsent(tag, t -> loadTag(t, new HashSet<>())).contains(id);
    }

    private Set<ResourceLocation> loadTag(TagKey<T> tag, Set<TagKey<T>> seen) {
        Set<ResourceLocation> out = new HashSet<>(BUILT_IN_TAGS.getOrDefault(tag, Set.of()));
        if (!seen.add(tag)) return out;
        ResourceLocation id = tag.location();
        String path = "data/" + id.getNamespace() + "/tags/" + key.location().getPath() + "/" + id.getPath() + ".json";
        try {
            Enumeration<URL> files = loader().getResources(path);
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    JsonArray values = json.getAsJsonArray("values");
                    for (JsonElement value : values) {
                        String name = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        // Ids are added without checking that they exist, and a nested tag with no
                        // file adds nothing whatever an entry's required flag says, while
                        // Minecraft refuses to load a tag with a missing required reference.
                        if (name.startsWith("#")) out.addAll(loadTag(TagKey.create(key, ResourceLocation.parse(name.substring(1))), seen));
                        else out.add(ResourceLocation.parse(name));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read tag " + tag, e);
        }
        return out;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Registry.class.getClassLoader();
    }

    /** Host: the JSON file data/ns/path.json from the classpath, or null when there is none. */
    @Nullable
    public static JsonElement readJson(String namespace, String path) {
        URL url = loader().getResource("data/" + namespace + "/" + path + ".json");
        if (url == null) return null;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read " + url, e);
        }
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
