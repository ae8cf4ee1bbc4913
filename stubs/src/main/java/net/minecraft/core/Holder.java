// Stand-in for Minecraft: a reference to a registry entry or a plain value.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(TagKey<T> tag) { return false; }

    default boolean is(Holder<T> other) {
        Optional<ResourceKey<T>> key = unwrapKey();
        return key.isPresent() ? key.equals(other.unwrapKey()) : value() == other.value();
    }

    static <T> Holder<T> direct(T value) { return () -> value; }

    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        public boolean isBound() { return value != null; }

        public ResourceKey<T> key() { return key; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        /**
         * Membership comes from the registry, which reads the tag from its built-in entries and
         * the classpath data/ files on first use and caches it, rather than from tags bound to the
         * holder as in Minecraft.
         */
        @Override
        public boolean is(TagKey<T> tag) { return owner.tagged(tag, key.location()); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
