/*
 * Builds the server-side Armored Titan config spec from ArmoredTitanKey and reads values through
 * ConfigSync. The value map is registered with ConfigSync before the builder fills it, and the
 * predicate marks every key for syncing. Keys become number, flag or string-list entries, grouped
 * into TOML sections in declaration order. Until the spec is loaded, reads skip ConfigSync and
 * return the key's own default.
 */
package com.oblelin;

import com.oblelin.titan.ArmoredTitanKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The SERVER half of the Armored Titan settings. Every key is registered with
 * {@code ConfigSync}, so reads go through the synced value when there is one.
 * Client-only settings live in {@link ArmoredTitanClientConfig}.
 */
public final class ArmoredTitanConfig {
    public static final String FILE = ConfigFolder.file("titans/armored_titan.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<ArmoredTitanKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(ArmoredTitanKey.class);

    private static final String SYNC_ID = "ArmoredTitanConfig";

    static {
        // Registration happens while the map is still empty; the loop below fills it afterwards.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String open = null;

        for (var key : ArmoredTitanKey.values()) {
            // Keys of one section must be declared next to each other, because a section is opened
            // only when it differs from the one currently open.
            if (!key.section.equals(open)) {
                if (open != null)
                    b.pop();
                open = key.section;
                String about = ArmoredTitanKey.about(open);
                if (about != null)
                    b.comment(ConfigText.sentence(about));
                b.push(open);
            }

            b.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                // List entries are accepted only as non-blank strings.
                case LIST -> b.defineList(key.name, key.list, () -> "", v -> v instanceof String s && !s.isBlank());
            });
        }

        b.pop();
        SPEC = b.build();
    }

    private ArmoredTitanConfig() {}

    public static double number(ArmoredTitanKey key) {
        // ConfigSync.value gets the sync id, the enum constant name and the local handle, and
        // returns the synced value if there is one, otherwise the local value.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    public static boolean flag(ArmoredTitanKey key) {
        return SPEC.isLoaded() ? (Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)) : key.flag;
    }

    @SuppressWarnings("unchecked")
    public static List<String> list(ArmoredTitanKey key) {
        // Before loading, the key's own default list instance is returned, not a new list.
        if (!SPEC.isLoaded())
            return key.list;
        List<String> out = new ArrayList<>();
        // String.valueOf turns each element into text, so an element that is not a string is
        // converted rather than rejected.
        for (Object line : (List<Object>) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)))
            out.add(String.valueOf(line));
        return out;
    }
}
