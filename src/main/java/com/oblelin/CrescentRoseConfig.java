/*
 * Builds a NeoForge spec from CrescentRoseKey in enum order, one entry per key under its section,
 * and keeps each key's config value in VALUES. The same map is registered with ConfigSync, so the
 * server sends every entry, and number, flag and list ask ConfigSync first and fall back to the
 * file. Until the spec is loaded, those readers return the key's own default. loaded rewrites
 * entries that still hold an old default once the file has been read.
 */
package com.oblelin;

import com.oblelin.item.CrescentRoseKey;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The config of Crescent Rose: one entry per {@link CrescentRoseKey}, read as
 * numbers, flags and lists.
 */
public final class CrescentRoseConfig {
    public static final String FILE = ConfigFolder.file("weapons/crescent_rose.toml");

    public static final ModConfigSpec SPEC;

    /** The config values of each key, filled once while the spec is built. */
    private static final Map<CrescentRoseKey, ModConfigSpec.ConfigValue<?>> VALUES =
            new EnumMap<>(CrescentRoseKey.class);

    static {
        // Every entry of this file travels to the clients.
        ConfigSync.register("CrescentRoseConfig", VALUES, key -> true);
        // ConfigSync.register only stores a supplier, so registering before VALUES is filled below
        // is enough for later sends to see every entry.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        String section = null;
        for (CrescentRoseKey key : CrescentRoseKey.values()) {
            // A section is opened whenever a key's section differs from the previous key's, so
            // keys of one section must be next to each other in enum order to share one section in
            // the file.
            if (!key.section.equals(section)) {
                // The first section has no predecessor that could be closed.
                if (section != null) {
                    builder.pop();
                }
                section = key.section;
                builder.push(section);
            }
            builder.comment(ConfigText.sentence(key.note));
            VALUES.put(key, switch (key.kind) {
                // The spec holds numbers to the range key.least to key.most; flags and lists take
                // their defaults from key.flag and key.list.
                case NUMBER -> builder.defineInRange(key.name, key.value, key.least, key.most);
                case FLAG -> builder.define(key.name, key.flag);
                // Each line must be a non-blank string to pass the spec's check.
                case LIST -> builder.defineList(key.name, key.list, () -> "",
                        line -> line instanceof String s && !s.isBlank());
            });
        }
        // The last section is closed as well.
        builder.pop();
        SPEC = builder.build();
    }

    private CrescentRoseConfig() {}

    /**
     * Replaces moved defaults: entries that still hold an old default get the
     * new one, entries changed by hand stay as they are.
     */
    public static void loaded(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        boolean changed = false;
        // Each MOVED row holds a key and that key's old default as a Double.
        for (Object[] row : CrescentRoseKey.MOVED) {
            CrescentRoseKey key = (CrescentRoseKey) row[0];
            ModConfigSpec.ConfigValue<Double> value = rawValue(key);
            // Values within 1e-06 count as untouched: a stored 0.5 against an old default of 0.5
            // is reset to key.value, while 0.51 was changed by hand and stays.
            if (Math.abs(value.get().doubleValue() - ((Double) row[1]).doubleValue()) < 1e-06) {
                value.set(key.value);
                changed = true;
            }
        }
        if (changed) {
            // The file is written only when at least one entry was reset.
            SPEC.save();
        }
    }

    /** A number entry; its default while the file is not loaded. */
    public static double number(CrescentRoseKey key) {
        if (!SPEC.isLoaded()) {
            return key.value;
        }
        // ConfigSync.value returns the server's Double when one arrived, otherwise the file value,
        // and both are read through Number.
        return ((Number) ConfigSync.value("CrescentRoseConfig", key.name(), rawValue(key))).doubleValue();
    }

    /** A flag entry; its default while the file is not loaded. */
    public static boolean flag(CrescentRoseKey key) {
        if (!SPEC.isLoaded()) {
            return key.flag;
        }
        return ((Boolean) ConfigSync.value("CrescentRoseConfig", key.name(), rawValue(key))).booleanValue();
    }

    /** A list entry as lines of text; its default while the file is not loaded. */
    public static List<String> list(CrescentRoseKey key) {
        if (!SPEC.isLoaded()) {
            return key.list;
        }
        List<String> lines = new ArrayList<>();
        // Copying into a fresh list of strings makes synced lists and file lists come out alike,
        // and callers never change either source.
        for (Object line : (List<?>) ConfigSync.value("CrescentRoseConfig", key.name(), rawValue(key))) {
            lines.add(String.valueOf(line));
        }
        return lines;
    }

    /** The config value of a key, typed as a number entry. */
    @SuppressWarnings("unchecked")
    private static ModConfigSpec.ConfigValue<Double> rawValue (CrescentRoseKey key) {
        // The cast through the wildcard is needed to change the generic type; flag and list keys
        // pass through it as well, because readers use the result only as a supplier.
        return (ModConfigSpec.ConfigValue<Double>) (ModConfigSpec.ConfigValue<?>) VALUES.get(key);
    }
}
