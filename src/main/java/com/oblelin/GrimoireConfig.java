/*
 * Builds the grimoire's ModConfigSpec from GrimoireKey, one TOML section per key group, and
 * answers reads from it. The static block registers the value map with ConfigSync, then defines
 * every key in enum order and fills VALUES. number, flag and text fall back to the key's built-in
 * default until the spec is loaded. After that, they read through ConfigSync by the key's enum
 * name.
 */
package com.oblelin;

import com.oblelin.item.GrimoireKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Anti Magic Grimoire configuration, built from the keys in {@link GrimoireKey}.
 *
 * <p>Values are read on every call through {@link #number(GrimoireKey)}, {@link #flag(GrimoireKey)}
 * and {@link #text(GrimoireKey)}.</p>
 */
public final class GrimoireConfig {
    /** The grimoire's own config file.*/
    public static final String FILE = ConfigFolder.file("spellbooks/anti_magic_grimoire.toml");

    /** The spec holding the grimoire's settings; each key carries a comment.*/
    public static final ModConfigSpec SPEC;

    /** The config value of each key, looked up by {@link #number}, {@link #flag} and {@link #text}.*/
    private static final Map<GrimoireKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(GrimoireKey.class);

    /** The id this config is registered under with {@link ConfigSync}.*/
    private static final String SYNC_ID = "GrimoireConfig";

    /*
     * Registers the keys with ConfigSync and builds the spec, one section per key group.
     */
    static {
        // The predicate accepts every key. The map is registered before the loop below fills it.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String section = null;
        // A section opens only when a key's section differs from the previous key's, so each
        // section's keys must be adjacent in enum order. Take sections A, A, B: A is pushed, two
        // values are defined, A is popped, then B is pushed and defined.
        for (GrimoireKey key : GrimoireKey.values()) {
            // On the first key, section is still null and equals returns false, so the first key
            // always opens a section.
            if (!key.section.equals(section)) {
                if (section != null) {
                    b.pop();
                }
                section = key.section;
                String about = GrimoireKey.about(section);
                if (about != null) {
                    // The about comment is attached before push, so it lands on the section header
                    // rather than on a value.
                    b.comment(ConfigText.sentence(about));
                }
                b.push(section);
            }
            b.comment(ConfigText.sentence(key.note));
            // Each kind selects its define call. Numbers are bounded to least through most.
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                case TEXT -> b.define(key.name, key.text);
            });
        }
        // Closes the last section that was opened.
        b.pop();
        SPEC = b.build();
    }

    private GrimoireConfig() {
    }

    /**
     * Reads a number: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the config key
     *
     * @return the value of {@code key}
     */
    public static double number(GrimoireKey key) {
        // key.name() is the enum constant's name, used for the ConfigSync lookup, while key.name
        // is the entry name in the file. The cast through Number accepts any numeric type and
        // widens it to double.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    /**
     * Reads a {@code true} / {@code false}: the synced value once the spec is loaded, otherwise the
     * key's default.
     *
     * @param key the config key
     *
     * @return the value of {@code key}
     */
    public static boolean flag(GrimoireKey key) {
        return SPEC.isLoaded() ? ((Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).booleanValue() : key.flag;
    }

    /**
     * Reads the raw text of a key: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the text key
     *
     * @return its current value
     */
    public static String text(GrimoireKey key) {
        // String.valueOf turns a non-String value into its text, and a null into the text "null".
        return SPEC.isLoaded() ? String.valueOf(ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))) : key.text;
    }
}
