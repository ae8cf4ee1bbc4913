/*
 * Builds the client-side Attack Titan config spec from AttackTitanClientKey in a static
 * initialiser, with one TOML section per run of keys that share a section name. The getters read
 * the local value handles once the spec is loaded and fall back to the key's default before that.
 * Nothing here goes through ConfigSync.
 */
package com.oblelin;

import com.oblelin.titan.AttackTitanClientKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The CLIENT half of the Attack Titan settings, read locally and never synced.
 */
public final class AttackTitanClientConfig {
    public static final String FILE = ConfigFolder.file("titans/attack_titan-client.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<AttackTitanClientKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(AttackTitanClientKey.class);

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String open = null;

        for (var key : AttackTitanClientKey.values()) {
            // Sections open on change only, so a section's keys must be declared together or the
            // section is pushed twice.
            if (!key.section.equals(open)) {
                if (open != null)
                    b.pop();
                open = key.section;
                // The optional about text becomes a comment above the section header.
                String about = AttackTitanClientKey.about(open);
                if (about != null)
                    b.comment(ConfigText.sentence(about));
                b.push(open);
            }

            b.comment(ConfigText.sentence(key.note));
            // The switch covers both kinds without a default, so a new kind fails to compile until
            // it is handled here.
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
            });
        }

        b.pop();
        SPEC = b.build();
    }

    private AttackTitanClientConfig() {}

    public static double number(AttackTitanClientKey key) {
        // Works only for NUMBER keys; a FLAG key's Boolean fails the cast to Number.
        return SPEC.isLoaded() ? ((Number) VALUES.get(key).get()).doubleValue() : key.value;
    }

    public static boolean flag(AttackTitanClientKey key) {
        // Works only for FLAG keys, for the matching reason.
        return SPEC.isLoaded() ? (Boolean) VALUES.get(key).get() : key.flag;
    }
}
