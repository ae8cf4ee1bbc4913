/*
 * Builds the client-side Armored Titan config spec from ArmoredTitanClientKey in a static
 * initialiser and answers reads from it locally. Keys are walked in declaration order and grouped
 * into TOML sections, and each value handle is kept in an enum map for the getters. Until the spec
 * is loaded, the getters return each key's built-in default.
 */
package com.oblelin;

import com.oblelin.titan.ArmoredTitanClientKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The CLIENT half of the Armored Titan settings. Unlike {@link
 * ArmoredTitanConfig}, these values are read locally and never synced.
 */
public final class ArmoredTitanClientConfig {
    public static final String FILE = ConfigFolder.file("titans/armored_titan-client.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<ArmoredTitanClientKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(ArmoredTitanClientKey.class);

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String open = null;

        for (var key : ArmoredTitanClientKey.values()) {
            // A section is opened only when the section changes, so keys of one section must be
            // declared next to each other; a section that reappears later is pushed a second time.
            if (!key.section.equals(open)) {
                if (open != null)
                    b.pop();
                open = key.section;
                // A section with no about text gets no heading comment, only its keys' notes.
                String about = ArmoredTitanClientKey.about(open);
                if (about != null)
                    b.comment(ConfigText.sentence(about));
                b.push(open);
            }

            b.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
            });
        }

        // Closes the last open section; this relies on the enum having at least one key.
        b.pop();
        SPEC = b.build();
    }

    private ArmoredTitanClientConfig() {}

    public static double number(ArmoredTitanClientKey key) {
        // The cast assumes a NUMBER key; asking for a FLAG key here throws ClassCastException.
        return SPEC.isLoaded() ? ((Number) VALUES.get(key).get()).doubleValue() : key.value;
    }

    public static boolean flag(ArmoredTitanClientKey key) {
        return SPEC.isLoaded() ? (Boolean) VALUES.get(key).get() : key.flag;
    }
}
