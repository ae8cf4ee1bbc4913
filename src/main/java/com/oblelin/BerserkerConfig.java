/*
 * Builds two specs from one BerserkerKey enum: a server spec from keys whose client flag is false,
 * which ConfigSync may sync, and a client spec from the rest, kept local. Both share one value
 * map. Each getter checks the spec that matches the key's client flag to choose between the stored
 * value and the key's default. movedDefaults runs on a config loading event and replaces server
 * values still left at a former default.
 */
package com.oblelin;

import com.oblelin.armor.BerserkerKey;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class BerserkerConfig {
    public static final String FILE = ConfigFolder.file("armor/berserker_armor.toml");
    public static final String CLIENT_FILE = ConfigFolder.file("armor/berserker_armor-client.toml");

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    private static final Map<BerserkerKey, ModConfigSpec.ConfigValue<?>> VALUES = new EnumMap<>(BerserkerKey.class);

    /** Only the non-client keys are synced under this ID. */
    private static final String SYNC_ID = "BerserkerConfig";

    static {
        // The predicate leaves client keys out of syncing.
        ConfigSync.register(SYNC_ID, VALUES, key -> !key.client);
        // Both builds write into the same VALUES map; each key belongs to exactly one side, so no
        // entry is overwritten.
        SPEC = build(false);
        CLIENT_SPEC = build(true);
    }

    private BerserkerConfig() {}

    private static ModConfigSpec build(boolean clientSide) {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        String open = null;

        for (var key : BerserkerKey.values()) {
            // Each pass over the enum keeps only the keys for its own side.
            if (key.client != clientSide)
                continue;
            if (!key.section.equals(open)) {
                if (open != null)
                    b.pop();
                open = key.section;
                // Unlike the titan configs, sections here get no about comment.
                b.push(open);
            }
            b.comment(ConfigText.sentence(key.note));
            // Any kind other than NUMBER is defined as a boolean flag.
            VALUES.put(key, key.kind == BerserkerKey.Kind.NUMBER
                    ? b.defineInRange(key.name, key.value, key.least, key.most)
                    : b.define(key.name, key.flag));
        }
        // Closes the last section; each side needs at least one key for a section to be open.
        b.pop();
        return b.build();
    }

    /**
     * A config file rewrites itself only when a key is missing, so a value
     * still sitting on a former default (listed in {@link BerserkerKey#MOVED})
     * is replaced with the current default, and the file is saved.
     */
    public static void movedDefaults(ModConfigEvent.Loading event) {
        // Only the server spec is migrated; loading events for other specs return here.
        if (event.getConfig().getSpec() != SPEC)
            return;

        boolean moved = false;
        for (var row : BerserkerKey.MOVED) {
            // Each MOVED row holds the key first and its former default second; the second must be
            // a Double for the unboxing cast to work.
            var key = (BerserkerKey) row[0];
            @SuppressWarnings("unchecked")
            var value = (ModConfigSpec.ConfigValue<Double>) VALUES.get(key);
            // Only a value matching the old default within 1e-6 is moved.
            if (Math.abs(((Number) value.get()).doubleValue() - (double) row[1]) < 1.0e-6) {
                // For a row with former default 0.5, a stored 0.5 becomes key.value, while a
                // stored 0.6 stays, since the user chose it.
                value.set(key.value);
                moved = true;
            }
        }
        // The file is saved once after all rows, and only if some value was replaced.
        if (moved)
            SPEC.save();
    }

    private static boolean loaded(BerserkerKey key) {
        // Client keys follow the client spec's load state, all other keys the server spec's.
        return (key.client ? CLIENT_SPEC : SPEC).isLoaded();
    }

    public static double number(BerserkerKey key) {
        // Client keys also pass through ConfigSync.value, but registration lets only non-client
        // keys sync.
        return loaded(key) ? ((Number) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key))).doubleValue() : key.value;
    }

    public static boolean flag(BerserkerKey key) {
        return loaded(key) ? (Boolean) ConfigSync.value(SYNC_ID, key.name(), VALUES.get(key)) : key.flag;
    }
}
