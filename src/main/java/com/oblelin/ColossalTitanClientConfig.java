/*
 * Builds the client-side Colossal Titan config spec once, when the class loads, with one entry per
 * ColossalTitanClientKey, and reads values back as double or boolean.
 */
package com.oblelin;

import com.oblelin.titan.ColossalTitanClientKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * How the Colossal Titan looks and feels. Each player sets it, and it is only theirs - never
 * pushed to anyone else.
 */
public final class ColossalTitanClientConfig {

    public static final String FILE = ConfigFolder.file("titans/colossal_titan-client.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<ColossalTitanClientKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(ColossalTitanClientKey.class);

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String group = null;

        // Keys are walked in enum order, and a new section opens whenever the section name
        // changes, so keys of one section must be consecutive. E.g. sections a, a, b push a,
        // define two, pop, push b and define one; the final pop then closes b.
        for (ColossalTitanClientKey key : ColossalTitanClientKey.values()) {
            if (!key.section.equals(group)) {
                if (group != null)
                    b.pop();

                group = key.section;
                String about = ColossalTitanClientKey.about(group);
                if (about != null)
                    b.comment(ConfigText.sentence(about));

                b.push(group);
            }

            b.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                // The spec keeps NUMBER values within least..most.
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
            });
        }

        b.pop();
        SPEC = b.build();
    }

    private ColossalTitanClientConfig() {
    }

    public static double number(ColossalTitanClientKey key) {
        // Before the spec is loaded the key's own default is returned; afterwards the stored value
        // is widened through Number to a double, whatever numeric type it holds.
        return SPEC.isLoaded() ? ((Number) VALUES.get(key).get()).doubleValue() : key.value;
    }

    public static boolean flag(ColossalTitanClientKey key) {
        return SPEC.isLoaded() ? (Boolean) VALUES.get(key).get() : key.flag;
    }
}
