/*
 * Builds the Mahoraga boss config spec from BossKey and reads values through ConfigSync, which can
 * replace local values with synced ones. The value map is registered before the builder fills it,
 * and every key qualifies for syncing. Keys are grouped into TOML sections in declaration order
 * and become number, flag or text entries. Before the spec loads, each getter returns the key's
 * own default.
 */
package com.oblelin;

import com.oblelin.boss.BossKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BossConfig {

    public static final String FILE = ConfigFolder.file("bosses/mahoraga.toml");

    public static final ModConfigSpec SPEC;
    private static final Map<BossKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(BossKey.class);

    private static final String SYNC_ID = "BossConfig";

    static {
        // The map is registered empty; the loop below adds the handles.
        ConfigSync.register(SYNC_ID, VALUES, key -> true);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String open = null;

        for (var key : BossKey.values()) {
            // A section opens only on change, so keys sharing a section must be adjacent in the
            // enum.
            if (!key.section.equals(open)) {
                if (open != null)
                    b.pop();
                open = key.section;
                String about = BossKey.about(open);
                if (about != null)
                    b.comment(ConfigText.sentence(about));
                b.push(open);
            }

            b.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                case NUMBER -> b.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> b.define(key.name, key.flag);
                // TEXT keys are stored as plain strings with no range or format check.
                case TEXT -> b.define(key.name, key.text);
            });
        }

        // Closes the last section, which needs at least one key to have been opened.
        b.pop();
        SPEC = b.build();
    }

    private BossConfig() {}

    public static double number(BossKey key) {
        // The cast to Number assumes a NUMBER key.
        return SPEC.isLoaded() ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    public static boolean flag(BossKey key) {
        return SPEC.isLoaded() ? (Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)) : key.flag;
    }

    public static String text(BossKey key) {
        // Any stored or synced value becomes text through String.valueOf, so this getter does not
        // fail on a value of another type.
        return SPEC.isLoaded() ? String.valueOf(ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))) : key.text;
    }
}
