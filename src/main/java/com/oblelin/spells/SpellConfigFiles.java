/*
 * Keeps the per-spell JSON config files in Iron's spell config folder in line with each spell's
 * defaults. clean runs first, with no server needed. It moves files from the iron_n_anime
 * subfolder into hyper_n_hieis_shenanigans, deletes files that carry the base school, rarity, max
 * level and cooldown although the spell's own defaults differ, and swaps values that still equal a
 * listed old default for the new one. onLogin later calls write, which waits until the config
 * manager reports every spell's own defaults, then creates missing files and rebuilds files that
 * carry keys in our namespaces the spell no longer reads. The static served field limits that
 * writing to once per server object.
 */
package com.oblelin.spells;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.oblelin.ObleLinCommon;
import com.mojang.serialization.JsonOps;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Looks after the spell config files under the config folder: the written defaults,
 * the copies moved over from iron_n_anime, and files an earlier build wrote with the wrong numbers.
 */
public final class SpellConfigFiles {
    /**
     * The server the files were last written for.
     * A new server, such as a reopened singleplayer world, gets them written again.
     */
    private static MinecraftServer served;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SpellConfigFiles() {
    }

    /**
     * Whether the spell's own default config is the base one (evocation, max level 1, common, 10 second cooldown).
     * Files of such a spell can't be told apart from the wrongly written ones.
     */
    private static boolean generic(AbstractSpell spell) {
        // The cooldown is a double, so it is compared with a tolerance. A default of 10.0000001
        // still counts as the base 10 seconds.
        DefaultConfig real = spell.getDefaultConfig();
        return SchoolRegistry.EVOCATION_RESOURCE.equals(real.schoolResource)
                && real.maxLevel == 1
                && real.minRarity == SpellRarity.COMMON
                && Math.abs(real.cooldownInSeconds - 10.0) < 1.0e-6;
    }

    private static File fileOf(AbstractSpell spell) {
        // The path is the config dir, then the spell's namespace, then its path plus .json. For
        // example, a spell id ns:geppo maps to ns/geppo.json under that dir.
        return SpellConfigManager.getSpellConfigDir().toPath()
                .resolve(spell.getSpellResource().getNamespace())
                .resolve(spell.getSpellResource().getPath() + ".json").toFile();
    }

    /**
     * True if the file holds the base school, rarity, max level and cooldown although the spell's own defaults differ.
     */
    private static boolean wrong(AbstractSpell spell, File file) {
        // A correct file of a generic spell looks exactly like a wrong one, so it is never
        // reported as wrong and never deleted.
        if (generic(spell)) {
            return false;
        }
        try (FileReader reader = new FileReader(file)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return false;
            }
            JsonObject json = parsed.getAsJsonObject();
            // The values are compared as text, so they must match the exact string forms. A
            // cooldown stored as 10 instead of 10.0 fails the check and the file is kept. A
            // missing key gives an empty string and fails too.
            return text(json, "irons_spellbooks:school").equals(SchoolRegistry.EVOCATION_RESOURCE.toString())
                    && text(json, "irons_spellbooks:min_rarity").equals("common")
                    && text(json, "irons_spellbooks:max_level").equals("1")
                    && text(json, "irons_spellbooks:cooldown_in_seconds").equals("10.0");
        } catch (Exception problem) {
            // An unreadable or malformed file counts as not wrong, so clean never deletes it.
            return false;
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing key, a JSON null, an object or an array all become an empty string, which
        // matches none of the expected values.
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    /**
     * All per-spell housekeeping on the config folder: moves the old folder, removes wrongly written files
     * and brings old default values up to the new ones.
     */
    public static void clean(Collection<? extends AbstractSpell> spells) {
        try {
            // The move runs first, so the checks below also see files that were just moved into
            // the new folder.
            moveOldFolder();
            int gone = 0;
            for (AbstractSpell spell : spells) {
                File file = fileOf(spell);
                // The short-circuit order means only existing files are parsed, and a file is
                // counted only if its delete actually succeeded.
                if (file.exists() && wrong(spell, file) && file.delete()) {
                    gone++;
                }
            }
            if (gone > 0) {
                ObleLinCommon.LOGGER.info("Removed {} spell config files that an earlier build wrote with the wrong numbers, they are written again after the first login", gone);
            }

            // This pass runs after the deletion pass, so deleted files fail the exists check and
            // only surviving files have old defaults replaced.
            int moved = 0;
            for (AbstractSpell spell : spells) {
                File file = fileOf(spell);
                if (file.exists() && carryOver(spell, file)) {
                    moved++;
                }
            }
            if (moved > 0) {
                ObleLinCommon.LOGGER.info("Brought {} spell config files up to the new defaults, numbers somebody had changed were left alone", moved);
            }
        } catch (Throwable problem) {
            ObleLinCommon.LOGGER.warn("Could not check the spell config files: {}", problem.toString());
        }
    }

    /**
     * Replaces the old defaults listed in {@link #MOVED} with the new ones.
     * A value is only touched where it still equals the old default, numbers somebody changed stay.
     */
    private static boolean carryOver(AbstractSpell spell, File file) throws Exception {
        JsonObject json;
        // A file that cannot be read or parsed is skipped here, so the remaining spells are still
        // checked.
        try (FileReader reader = new FileReader(file)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return false;
            }
            json = parsed.getAsJsonObject();
        } catch (Exception problem) {
            return false;
        }
        boolean changed = false;
        for (Object[] row : MOVED) {
            // Rows are matched on the spell path alone; the namespace plays no part.
            if (!row[0].equals(spell.getSpellResource().getPath())) {
                continue;
            }
            JsonElement value = json.get((String) row[1]);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive old = value.getAsJsonPrimitive();
            double was;
            try {
                // getAsDouble also parses numeric strings, so both "200" and 200 match. A boolean
                // or other non-numeric string throws and the row is skipped.
                was = old.getAsDouble();
            } catch (NumberFormatException notANumber) {
                continue;
            }
            // One key can have several rows with different old defaults. For cruel_sun, a cooldown
            // of 200 or of 140 both become 110, while 150 matches neither and stays.
            if (Math.abs(was - (Double) row[2]) < 1.0e-6) {
                // The value keeps its JSON type. A string stays a string, and String.valueOf(110d)
                // writes "110.0". A number is written as the number 110.0.
                json.add((String) row[1], old.isString()
                        ? new JsonPrimitive(String.valueOf(row[3]))
                        : new JsonPrimitive((Double) row[3]));
                changed = true;
            }
        }
        if (changed) {
            // The file is written only when a value changed, so untouched files keep their exact
            // layout.
            try (FileWriter writer = new FileWriter(file)) {
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json, writer);
            }
        }
        return changed;
    }

    private static final String COOLDOWN = "irons_spellbooks:cooldown_in_seconds";

    /**
     * Changed defaults: spell path, key, old default, new default.
     */
    private static final Object[][] MOVED = {
            {"cruel_sun", COOLDOWN, 200d, 110d},
            {"cruel_sun", COOLDOWN, 140d, 110d},
            {"cruel_sun", "hyper_n_hieis_shenanigans:blast_damage", 1d, 1.4d},
            {"disintegration", COOLDOWN, 120d, 85d},
            {"field_of_flowers", COOLDOWN, 75d, 70d},
            {"field_of_flowers", COOLDOWN, 50d, 70d},
            {"geppo", COOLDOWN, 120d, 40d},
            {"geppo", COOLDOWN, 85d, 40d},
            {"geppo", "hyper_n_hieis_shenanigans:duration_seconds_per_level", 7.5d, 2d},
            {"hell_flare", COOLDOWN, 150d, 105d},
            {"hell_flare", "hyper_n_hieis_shenanigans:flare_tick_seconds", 0.25d, 0.5d},
            {"hollow_mask", COOLDOWN, 40d, 60d},
            {"gaster_blaster", COOLDOWN, 12d, 20d},
            {"bad_time", COOLDOWN, 45d, 60d},
            {"hollow_purple", COOLDOWN, 120d, 85d},
            {"infinity", COOLDOWN, 90d, 65d},
            {"kamehameha", COOLDOWN, 180d, 125d},
            {"world_cutting_slash", "hyper_n_hieis_shenanigans:max_health_percent", 35d, 5d},
    };

    /**
     * Writes the files once per server, as soon as the config manager knows every spell's defaults.
     */
    public static void onLogin(MinecraftServer server, Collection<? extends AbstractSpell> spells) {
        // Compares object identity. Because served is set only after a successful write, an
        // attempt that came too early or failed is tried again at the next login.
        if (server == served) {
            return;
        }
        if (write(spells)) {
            served = server;
        }
    }

    /**
     * Whether the config manager already reports the spell's own default max level, school, rarity and cooldown.
     */
    private static boolean known(AbstractSpell spell) {
        DefaultConfig real = spell.getDefaultConfig();
        // The casts rely on the manager returning Integer, SchoolType, SpellRarity and Double for
        // these parameters. A ClassCastException or a null would be caught by write and reported
        // as a failure.
        return (Integer) SpellConfigManager.getSpellDefaultConfigValue(spell, SpellConfigParameter.MAX_LEVEL) == real.maxLevel
                && ((SchoolType) SpellConfigManager.getSpellDefaultConfigValue(spell, SpellConfigParameter.SCHOOL)).getId().equals(real.schoolResource)
                && SpellConfigManager.getSpellDefaultConfigValue(spell, SpellConfigParameter.MIN_RARITY) == real.minRarity
                && Math.abs((Double) SpellConfigManager.getSpellDefaultConfigValue(spell, SpellConfigParameter.COOLDOWN_IN_SECONDS) - real.cooldownInSeconds) < 1.0e-6;
    }

    /**
     * Writes a file for each spell that has none, and rewrites files holding keys of ours the spell no longer reads.
     *
     * @return Whether the files were dealt with; false if some spell's defaults are not known yet or writing failed.
     */
    private static boolean write(Collection<? extends AbstractSpell> spells) {
        try {
            for (AbstractSpell spell : spells) {
                // A single spell whose defaults are not yet known stops everything before any file
                // is touched, so no file is written from incomplete defaults.
                if (!known(spell)) {
                    return false;
                }
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            int made = 0;
            int tidied = 0;
            for (AbstractSpell spell : spells) {
                File file = fileOf(spell);
                // read returns null for a file it cannot parse, so old is null both for a missing
                // file and for an unreadable one.
                JsonObject old = file.exists() ? read(file) : null;
                // An existing file that cannot be parsed has a null old, so it is neither rebuilt
                // nor overwritten.
                if (!file.exists() || (old != null && crowded(spell, old))) {
                    // Creates the namespace folder when the first file goes into it.
                    file.getParentFile().mkdirs();
                    try (FileWriter writer = new FileWriter(file)) {
                        // With old null, tidy builds the file from the spell's defaults alone.
                        gson.toJson(tidy(spell, old), writer);
                    }
                    // old is non-null only for an existing file that was rebuilt, which is how new
                    // files and tidied files are told apart.
                    if (old == null) {
                        made++;
                    } else {
                        tidied++;
                    }
                }
            }
            if (made > 0) {
                ObleLinCommon.LOGGER.info("Wrote {} spell config files, they are in config/irons_spellbooks_spell_config/{}", made, "hyper_n_hieis_shenanigans");
            }
            if (tidied > 0) {
                ObleLinCommon.LOGGER.info("Cut {} spell config files down to the keys their spell reads, changed numbers were kept", tidied);
            }
            // true is returned even when nothing was written, which still marks the server as
            // served.
            return true;
        } catch (Throwable problem) {
            ObleLinCommon.LOGGER.warn("Could not write the spell config files: {}", problem.toString());
            // Returning false leaves served unchanged, so the next login tries again.
            return false;
        }
    }

    /** Keys every spell file starts with. */
    private static final List<SpellConfigParameter<?>> BASE = List.of(
            SpellConfigParameter.ENABLED, SpellConfigParameter.SCHOOL,
            SpellConfigParameter.MIN_RARITY, SpellConfigParameter.MAX_LEVEL,
            SpellConfigParameter.COOLDOWN_IN_SECONDS, SpellConfigParameter.POWER_MULTIPLIER,
            SpellConfigParameter.MANA_MULTIPLIER, SpellConfigParameter.ALLOW_CRAFTING);

    private static boolean ours(String key) {
        // The old iron_n_anime namespace also counts as ours, so any leftover old-namespace key
        // makes a file crowded and gets it rebuilt.
        return key.startsWith("hyper_n_hieis_shenanigans:") || key.startsWith("iron_n_anime:");
    }

    /**
     * Whether the file holds a key in one of our namespaces that the spell does not read.
     */
    private static boolean crowded(AbstractSpell spell, JsonObject json) {
        Set<String> wanted = new HashSet<>();
        // wanted holds the full keys of the parameters SpellParams.of lists for this spell. Base
        // keys are never in ours' namespaces, so they can't trigger a rebuild.
        for (SpellConfigParameter<?> param : SpellParams.of(spell)) {
            wanted.add(param.key().toString());
        }
        for (String key : json.keySet()) {
            // One unread key of ours is enough; keys in other namespaces never count.
            if (ours(key) && !wanted.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the file from the base keys and the keys the spell reads, in that order.
     * Values come from the old file, also under the old namespace, else from the spell's defaults.
     * Other keys outside our namespaces are kept unless they hold their default value.
     */
    private static JsonObject tidy(AbstractSpell spell, JsonObject old) {
        JsonObject json = new JsonObject();
        // BASE comes first, then the spell's own parameters. Gson's JsonObject keeps insertion
        // order, so the written file lists the keys in this order.
        List<SpellConfigParameter<?>> keys = new ArrayList<>(BASE);
        keys.addAll(SpellParams.of(spell));
        for (SpellConfigParameter<?> param : keys) {
            String key = param.key().toString();
            JsonElement value = null;
            if (old != null) {
                // A key already in the new namespace wins. Otherwise the same path is looked up
                // under iron_n_anime, so hyper_n_hieis_shenanigans:blast_damage falls back to
                // iron_n_anime:blast_damage.
                value = old.has(key) ? old.get(key) : old.get("iron_n_anime:" + param.key().getPath());
            }
            if (value == null) {
                value = standard(spell, param);
            }
            // A default that cannot be encoded leaves the key out of the file instead of writing a
            // null.
            if (value != null) {
                json.add(key, value);
            }
        }
        if (old != null) {
            for (Map.Entry<String, JsonElement> entry : old.entrySet()) {
                String key = entry.getKey();
                // Keys added above are skipped, and so is every key in our namespaces. This is
                // where old-namespace and unread keys of ours are dropped.
                if (!json.has(key) && !ours(key)) {
                    SpellConfigParameter<?> param = param(key);
                    // A registered parameter whose value equals this spell's default is dropped. A
                    // key no registered parameter knows is always copied across unchanged.
                    if (param != null && entry.getValue().equals(standard(spell, param))) {
                        continue;
                    }
                    json.add(key, entry.getValue());
                }
            }
        }
        return json;
    }

    /** The spell's default value for the parameter as JSON, or null if it can't be encoded. */
    private static <T> JsonElement standard(AbstractSpell spell, SpellConfigParameter<T> param) {
        // The value is encoded with the parameter's own codec. An encoding error gives an empty
        // result, which becomes null.
        return param.datatype()
                .encodeStart(JsonOps.INSTANCE, SpellConfigManager.getSpellDefaultConfigValue(spell, param))
                .result().orElse(null);
    }

    /** The registered config parameter with this key, or null. */
    private static SpellConfigParameter<?> param(String key) {
        // A linear search over every registered parameter type, comparing full key strings.
        for (SpellConfigParameter<?> param : SpellConfigManager.ALL_TYPES) {
            if (param.key().toString().equals(key)) {
                return param;
            }
        }
        return null;
    }

    /** Whatever is on disk, or null if it can't be read as a JSON object. */
    private static JsonObject read(File file) {
        try (FileReader reader = new FileReader(file)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A file holding valid JSON that is not an object also gives null.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception problem) {
            return null;
        }
    }

    /**
     * Moves the files from the old iron_n_anime folder to ours, renaming the keys in the old namespace.
     * Files already in the new folder are not overwritten; the old copy is deleted.
     */
    private static void moveOldFolder() {
        File oldDirectory = SpellConfigManager.getSpellConfigDir().toPath().resolve("iron_n_anime").toFile();
        // listFiles returns null when the old folder is missing or is not a directory, which ends
        // the move straight away.
        File[] files = oldDirectory.listFiles();
        if (files == null) {
            return;
        }
        File newDirectory = SpellConfigManager.getSpellConfigDir().toPath().resolve("hyper_n_hieis_shenanigans").toFile();
        int moved = 0;
        for (File file : files) {
            // Non-JSON files stay behind, which also keeps the final folder delete from
            // succeeding.
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            File target = new File(newDirectory, file.getName());
            JsonObject json = read(file);
            if (json == null && !target.exists()) {
                // Unreadable and not moved yet: leave it where it is.
                continue;
            }
            // json can be null here only when the target already exists, so inside this branch
            // json is always non-null.
            if (!target.exists()) {
                JsonObject renamed = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    String key = entry.getKey();
                    // For example, iron_n_anime:blast_damage becomes
                    // hyper_n_hieis_shenanigans:blast_damage. Keys in other namespaces pass
                    // through unchanged.
                    renamed.add(key.startsWith("iron_n_anime:")
                            ? "hyper_n_hieis_shenanigans" + key.substring("iron_n_anime".length()) : key, entry.getValue());
                }
                newDirectory.mkdirs();
                try (FileWriter writer = new FileWriter(target)) {
                    new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(renamed, writer);
                    moved++;
                } catch (Exception problem) {
                    ObleLinCommon.LOGGER.warn("Could not move spell config {}: {}", file.getName(), problem.toString());
                    // When the write fails, the old file is kept so the next run can try again.
                    continue;
                }
            }
            // Reached when the copy was written or a target already existed, including an
            // unreadable old file whose target exists. The delete's result is not checked.
            file.delete();
        }
        // delete succeeds only on an empty folder, so the folder stays while any file was skipped
        // or failed. The log line also needs at least one file moved.
        if (oldDirectory.delete() && moved > 0) {
            ObleLinCommon.LOGGER.info("Moved {} spell config files from {} to {}", moved, "iron_n_anime", "hyper_n_hieis_shenanigans");
        }
    }

}
