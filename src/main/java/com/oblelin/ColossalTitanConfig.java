/*
 * Builds the server-side Colossal Titan config spec when the class loads, one entry per
 * ColossalTitanKey, grouped into sections the same way as the client spec. Reads go through
 * ConfigSync.value with this class's sync id, the key's enum name and its local config value.
 * Until the spec is loaded, each getter returns the default held by the key itself.
 */
package com.oblelin;

import com.oblelin.titan.ColossalTitanKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** What the Colossal Titan is allowed to do. The server sets it; a new joiner is matched to it. */
public final class ColossalTitanConfig {

    public static final String FILE = ConfigFolder.file("titans/colossal_titan.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<ColossalTitanKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(ColossalTitanKey.class);
    private static final String SYNC_ID = "ColossalTitanConfig";

    static {
        // Registration with ConfigSync comes before any key is defined, with a predicate that
        // accepts every key.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);

        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String group = null;

        for (ColossalTitanKey key : ColossalTitanKey.values()) {
            if (!key.section.equals(group)) {
                if (group != null)
                    b.pop();

                group = key.section;
                String about = ColossalTitanKey.about(group);
                if (about != null)
                    b.comment(ConfigText.sentence(about));

                b.push(group);
            }

            b.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                // Each list element passes the check only when it is a String with some
                // non-whitespace text.
                case LIST -> b.defineList(key.name, key.list, () -> "",
                        value -> value instanceof String text && !text.isBlank());
            });
        }

        b.pop();
        SPEC = b.build();
    }

    private ColossalTitanConfig() {
    }

    public static double number(ColossalTitanKey key) {
        // The synced value is cast through Number and widened to a double.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    public static boolean flag(ColossalTitanKey key) {
        return SPEC.isLoaded() ? (Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)) : key.flag;
    }

    /**
     * After loading, returns a new list with every element turned into text by String.valueOf;
     * before loading, returns key.list itself.
     */
    public static List<String> list(ColossalTitanKey key) {
        if (!SPEC.isLoaded())
            return key.list;

        var lines = new ArrayList<String>();
        for (Object line : (List<?>) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)))
            lines.add(String.valueOf(line));

        return lines;
    }
}
