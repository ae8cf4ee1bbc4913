/*
 * Builds Mahoraga's Wheel ModConfigSpec from WheelKey, with one TOML section per key group, and
 * reads values back. The static block registers VALUES with ConfigSync, then defines each key in
 * enum order. It adds a section's about text when WheelKey provides one. number, flag and text
 * return the key's default before the spec is loaded, and after that the synced value looked up by
 * enum name.
 */
package com.oblelin;

import com.oblelin.item.WheelKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Mahoraga's Wheel configuration, built from the keys in {@link WheelKey}.
 *
 * <p>Values are read on every call through {@link #number(WheelKey)}, {@link #flag(WheelKey)}
 * and {@link #text(WheelKey)}.</p>
 */
public final class WheelConfig {
    /** The wheel's own config file.*/
    public static final String FILE = ConfigFolder.file("accessories/mahoragas_wheel.toml");

    /** The spec holding the wheel's settings; each key carries a comment.*/
    public static final ModConfigSpec SPEC;

    /** The config value of each key, looked up by {@link #number}, {@link #flag} and {@link #text}.*/
    private static final Map<WheelKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(WheelKey.class);

    /** The id this config is registered under with {@link ConfigSync}.*/
    private static final String SYNC_ID = "WheelConfig";

    /*
     * Registers the keys with ConfigSync and builds the spec, one section per key group.
     */
    static {
        // The predicate accepts every key. The map is filled by the loop that follows.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String section = null;
        for (WheelKey key : WheelKey.values()) {
            // Sections open on a change from the previous key's section, so a section's keys must
            // be adjacent in enum order. Take sections A, A, B: A is pushed and gets two values,
            // then A is popped and B is pushed.
            if (!key.section.equals(section)) {
                if (section != null) {
                    b.pop();
                }
                section = key.section;
                String about = WheelKey.about(section);
                if (about != null) {
                    // Placed before push, so the text heads the section rather than a value.
                    b.comment(ConfigText.sentence(about));
                }
                b.push(section);
            }
            b.comment(ConfigText.sentence(key.note));
            // NUMBER entries are bounded to least through most, and FLAG and TEXT entries take
            // their default directly.
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                case TEXT -> b.define(key.name, key.text);
            });
        }
        // Closes the section left open by the last key.
        b.pop();
        SPEC = b.build();
    }

    private WheelConfig() {
    }

    /**
     * Reads a number: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the config key
     *
     * @return that key’s value
     */
    public static double number(WheelKey key) {
        // ConfigSync is keyed by the enum constant name, key.name(), not by the file entry name,
        // key.name. Any Number is widened to double.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    /**
     * Reads a {@code true} / {@code false}: the synced value once the spec is loaded, otherwise the
     * key's default.
     *
     * @param key the config key
     *
     * @return that key’s value
     */
    public static boolean flag(WheelKey key) {
        return SPEC.isLoaded() ? ((Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).booleanValue() : key.flag;
    }

    /**
     * Reads the raw text of a key: the synced value once the spec is loaded, otherwise the key's default.
     *
     * @param key the text key
     *
     * @return its loaded value
     */
    public static String text(WheelKey key) {
        // String.valueOf converts a value that is not a String into its text form.
        return SPEC.isLoaded() ? String.valueOf(ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))) : key.text;
    }
}
