/*
 * Builds the server-side Attack Titan config spec from AttackTitanKey and routes every read
 * through ConfigSync, so a synced value takes over from the local one when there is one. The map
 * of value handles is registered before the loop fills it, and all keys qualify for syncing. Keys
 * are grouped into TOML sections by declaration order and become number, flag or string-list
 * entries. Before the spec is loaded, each getter returns the key's built-in default.
 */
package com.oblelin;

import com.oblelin.titan.AttackTitanKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The SERVER half of the Attack Titan settings. Every key is registered with
 * {@code ConfigSync}, so reads go through the synced value when there is one.
 * Client-only settings live in {@link AttackTitanClientConfig}.
 */
public final class AttackTitanConfig {
    public static final String FILE = ConfigFolder.file("titans/attack_titan.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<AttackTitanKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(AttackTitanKey.class);

    /** The ID this class's values travel under in {@code ConfigSync}. */
    private static final String SYNC_ID = "AttackTitanConfig";

    static {
        // The map is handed to ConfigSync while still empty; the entries are added by the loop
        // below.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String open = null;

        for (var key : AttackTitanKey.values()) {
            // Opening a section only on change means keys sharing a section must be adjacent in
            // the enum.
            if (!key.section.equals(open)) {
                if (open != null)
                    b.pop();
                open = key.section;
                String about = AttackTitanKey.about(open);
                if (about != null)
                    b.comment(ConfigText.sentence(about));
                b.push(open);
            }

            // Every key explains itself above its own line.
            b.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                // A list entry is valid only if it is a non-blank string.
                case LIST -> b.defineList(key.name, key.list, () -> "", v -> v instanceof String s && !s.isBlank());
            });
        }

        // Closes the final section; at least one key must exist for a section to be open.
        b.pop();
        SPEC = b.build();
    }

    private AttackTitanConfig() {}

    public static double number(AttackTitanKey key) {
        // The cast to Number assumes a NUMBER key; other kinds throw ClassCastException.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    public static boolean flag(AttackTitanKey key) {
        // The cast to Boolean assumes a FLAG key.
        return SPEC.isLoaded() ? (Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)) : key.flag;
    }

    /**
     * Each entry of the (possibly synced) list, turned into a string.
     */
    @SuppressWarnings("unchecked")
    public static List<String> list(AttackTitanKey key) {
        // Unloaded, the key's default list object itself is returned.
        if (!SPEC.isLoaded())
            return key.list;
        List<String> out = new ArrayList<>();
        // Every synced or local element goes through String.valueOf before it is added to the new
        // list.
        for (Object line : (List<Object>) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)))
            out.add(String.valueOf(line));
        return out;
    }
}
