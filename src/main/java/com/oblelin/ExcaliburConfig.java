/*
 * Builds two NeoForge specs from ExcaliburKey, one holding the server keys and one holding the
 * client keys, and both fill the same VALUES map. ConfigSync sends only the non-client keys, so
 * readers get the server's value for those and always the local file for client keys. A key counts
 * as loaded only when the spec that holds it is loaded. movedDefaults resets old defaults in the
 * server file alone.
 */
package com.oblelin;

import com.oblelin.item.ExcaliburKey;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The config of Excalibur: one entry per {@link ExcaliburKey}, read as numbers
 * and flags.
 *
 * Split into a server file and a client file, chosen per key.
 */
public final class ExcaliburConfig {
    public static final String FILE = ConfigFolder.file("weapons/excalibur.toml");
    public static final String CLIENT_FILE = ConfigFolder.file("weapons/excalibur-client.toml");

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    private static final Map<ExcaliburKey, ModConfigSpec.ConfigValue<?>> VALUES =
            new EnumMap<>(ExcaliburKey.class);

    static {
        // Client keys stay with each game.
        ConfigSync.register("ExcaliburConfig", VALUES, key -> !key.client);
        // Each build adds only its own half of the keys, so after both calls VALUES holds every
        // key exactly once.
        SPEC = build(false);
        CLIENT_SPEC = build(true);
    }

    private ExcaliburConfig() {}

    private static ModConfigSpec build(boolean client) {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        String section = null;
        for (ExcaliburKey key : ExcaliburKey.values()) {
            // Keys of the other side are skipped, so each file holds only its own entries.
            if (key.client != client) {
                continue;
            }
            // As in the other configs, keys of one section must be next to each other in enum
            // order.
            if (!key.section.equals(section)) {
                // The first section has no predecessor that could be closed.
                if (section != null) {
                    builder.pop();
                }
                section = key.section;
                builder.push(section);
            }
            builder.comment(ConfigText.sentence(key.note));
            // Any kind other than NUMBER becomes a flag entry with key.flag as its default.
            VALUES.put(key, key.kind == ExcaliburKey.Kind.NUMBER
                    ? builder.defineInRange(key.name, key.value, key.least, key.most)
                    : builder.define(key.name, key.flag));
        }
        // The last section is closed as well.
        builder.pop();
        return builder.build();
    }

    /**
     * Replaces moved defaults: entries that still hold an old default get the
     * new one, entries changed by hand stay as they are.
     */
    public static void movedDefaults(ModConfigEvent.Loading event) {
        // Only the load of the server file does this; loading the client file returns here.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        boolean changed = false;
        for (Object[] row : ExcaliburKey.MOVED) {
            ExcaliburKey key = (ExcaliburKey) row[0];
            ModConfigSpec.ConfigValue<Double> value = value(key);
            // Within 1e-06 counts as untouched: a stored 1.0 against an old default of 1.0 is
            // reset to key.value.
            if (Math.abs(value.get().doubleValue() - ((Double) row[1]).doubleValue()) < 1e-06) {
                value.set(key.value);
                changed = true;
            }
        }
        if (changed) {
            SPEC.save();
        }
    }

    private static boolean loaded(ExcaliburKey key) {
        // Client keys live in CLIENT_SPEC, so a client key can be loaded while SPEC is not, and
        // the other way round.
        return (key.client ? CLIENT_SPEC : SPEC).isLoaded();
    }

    /** A number entry; its default while its file is not loaded. */
    public static double number(ExcaliburKey key) {
        if (!loaded(key)) {
            return key.value;
        }
        // ConfigSync never holds a client key, so for those keys this always reads the file.
        return ((Number) ConfigSync.value("ExcaliburConfig", key.name(), value(key))).doubleValue();
    }

    /** A flag entry; its default while its file is not loaded. */
    public static boolean flag(ExcaliburKey key) {
        if (!loaded(key)) {
            return key.flag;
        }
        return ((Boolean) ConfigSync.value("ExcaliburConfig", key.name(), value(key))).booleanValue();
    }

    /** The config value of a key, typed as a number entry. */
    @SuppressWarnings("unchecked")
    private static ModConfigSpec.ConfigValue<Double> value(ExcaliburKey key) {
        // The cast through the wildcard is needed to change the generic type; flag keys pass
        // through it too, as readers use the result only as a supplier.
        return (ModConfigSpec.ConfigValue<Double>) (ModConfigSpec.ConfigValue<?>) VALUES.get(key);
    }
}
