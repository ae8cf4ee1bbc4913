/*
 * Builds the King of Heroes ModConfigSpec from KingKey, with one TOML section per key group, and
 * reads values back. The static block registers VALUES with ConfigSync, then defines every key in
 * enum order. It gives a section its about text when KingKey has one. number, flag and text return
 * the key's default until the spec is loaded, and after that read the synced value by enum name.
 */
package com.oblelin;

import com.oblelin.item.KingKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * King of Heroes configuration, built from the keys in {@link KingKey}.
 *
 * <p>Values are read on every call through {@link #number(KingKey)}, {@link #flag(KingKey)}
 * and {@link #text(KingKey)}.</p>
 */
public final class KingConfig {
    /** The armor's own config file.*/
    public static final String FILE = ConfigFolder.file("armor/king_of_heroes.toml");

    /** The spec holding the armor's settings; each key carries a comment.*/
    public static final ModConfigSpec SPEC;

    /** The config value of each key, looked up by {@link #number}, {@link #flag} and {@link #text}.*/
    private static final Map<KingKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(KingKey.class);

    /** The id this config is registered under with {@link ConfigSync}.*/
    private static final String SYNC_ID = "KingConfig";

    /*
     * Registers the keys with ConfigSync and builds the spec, one section per key group.
     */
    static {
        // The predicate accepts every key. The map is still empty at this point and is filled by
        // the loop below.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String section = null;
        for (KingKey key : KingKey.values()) {
            // A new section opens only when the section changes from the previous key's, so a
            // section's keys must be adjacent in enum order. On the first key, section is null and
            // always differs.
            if (!key.section.equals(section)) {
                if (section != null) {
                    b.pop();
                }
                section = key.section;
                String about = KingKey.about(section);
                if (about != null) {
                    // Written before push, so this text becomes the section's header comment.
                    b.comment(ConfigText.sentence(about));
                }
                b.push(section);
            }
            b.comment(ConfigText.sentence(key.note));
            // NUMBER entries are bounded to least through most, while FLAG and TEXT entries take
            // their default as is.
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                case TEXT -> b.define(key.name, key.text);
            });
        }
        // Closes the last section opened in the loop.
        b.pop();
        SPEC = b.build();
    }

    private KingConfig() {
    }

    /**
     * Reads a number: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the config key
     *
     * @return the value of {@code key}
     */
    public static double number(KingKey key) {
        // key.name() is the enum constant name used for ConfigSync, distinct from key.name in the
        // file. Casting through Number accepts integer or decimal values.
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
    public static boolean flag(KingKey key) {
        return SPEC.isLoaded() ? ((Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).booleanValue() : key.flag;
    }

    /**
     * Reads the raw text of a key: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the text key
     *
     * @return its present value
     */
    public static String text(KingKey key) {
        // A value that is not a String is converted with String.valueOf.
        return SPEC.isLoaded() ? String.valueOf(ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))) : key.text;
    }
}
