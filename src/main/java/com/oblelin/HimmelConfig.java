/*
 * Builds Himmel's Ring ModConfigSpec from HimmelKey, with one section per key group, and reads
 * values from it. The static block registers VALUES with ConfigSync and then fills it in enum
 * order. number and flag return the key's default until the spec is loaded, and the synced value
 * after that.
 */
package com.oblelin;

import com.oblelin.item.HimmelKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Himmel's Ring configuration, built from the keys in {@link HimmelKey}.
 *
 * <p>Values are read on every call through {@link #number(HimmelKey)} and {@link #flag(HimmelKey)}.</p>
 */
public final class HimmelConfig {
    /** The ring's own config file.*/
    public static final String FILE = ConfigFolder.file("accessories/himmels_ring.toml");

    /** The spec holding the ring's settings; each key carries a comment.*/
    public static final ModConfigSpec SPEC;

    /** The config value of each key, looked up by {@link #number} and {@link #flag}.*/
    private static final Map<HimmelKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(HimmelKey.class);

    /** The id this config is registered under with {@link ConfigSync}.*/
    private static final String SYNC_ID = "HimmelConfig";

    /*
     * Registers the keys with ConfigSync and builds the spec, one section per key group.
     */
    static {
        // Registered before the map is filled. The predicate accepts every key.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String section = null;
        for (HimmelKey key : HimmelKey.values()) {
            // Keys of a section must be adjacent in enum order. The first key always opens a
            // section, because section starts as null. These sections get no header comment.
            if (!key.section.equals(section)) {
                if (section != null) {
                    b.pop();
                }
                section = key.section;
                b.push(section);
            }
            b.comment(ConfigText.sentence(key.note));
            // Only NUMBER gets a bounded number entry. Every other kind is defined as a flag from
            // key.flag.
            VALUES.put(key, key.kind == HimmelKey.Kind.NUMBER
                ? b.defineInRange(key.name, key.value, key.least, key.most)
                : b.define(key.name, key.flag));
        }
        // Closes the last open section before the spec is built.
        b.pop();
        SPEC = b.build();
    }

    private HimmelConfig() {
    }

    /**
     * Reads a number: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the config key to read
     *
     * @return that key’s current value
     */
    public static double number(HimmelKey key) {
        // Lookups use the enum constant's name, key.name(), not the file entry name, key.name. Any
        // Number is widened to double.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    /**
     * Reads a {@code true} / {@code false}: the synced value once the spec is loaded, otherwise the
     * key's default.
     *
     * @param key the config key to read
     *
     * @return that key’s current value
     */
    public static boolean flag(HimmelKey key) {
        return SPEC.isLoaded() ? ((Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).booleanValue() : key.flag;
    }
}
