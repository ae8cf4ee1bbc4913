/*
 * Migrates this mod's config files into their current layout and supplies the folder path for
 * every config FILE constant. moveOldFiles runs in a fixed order. First, loose files carrying
 * either id prefix are pulled into the folder and files already inside go to their new subfolders.
 * Then the emptied spells folder is removed, and boss.toml and client.toml are split among the
 * files that now read their keys. Each file moved or written is recorded in TOUCHED and the start
 * time in began; dropBackups uses both, so it must run after moveOldFiles.
 */
package com.oblelin;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Where this mod's config files live.
 *
 * <p>They live in one folder of their own inside the game's config directory. This class is the
 * single place that knows that folder.
 *
 * <p>Files left over under the old mod id, or under older names and places, are moved to where
 * they are read now, so the settings in them are kept.
 */
public final class ConfigFolder {

    /** The folder, relative to the game's config directory. */
    public static final String FOLDER = "hyper_n_hieis_shenanigans";

    /** The old id, kept only to find the files it left behind. */
    public static final String OLD_MODID = "iron_n_anime";

    /** The files that once sat loose in the config directory, by name without the leading id. */
    private static final String[] FLAT = {
        "client.toml",
        "boss.toml",
        "berserker_armor.toml",
        "berserker_armor-client.toml",
        "himmels_ring.toml",
        "excalibur.toml",
        "excalibur-client.toml",
        "crescent_rose.toml",
        "king_of_heroes.toml"
    };

    /** Files in the folder under an older name, each with the place it lives now. */
    private static final String[][] INTO_FOLDERS = {
        {"berserker_armor.toml", "armor/berserker_armor.toml"},
        {"berserker_armor-client.toml", "armor/berserker_armor-client.toml"},
        {"king_of_heroes.toml", "armor/king_of_heroes.toml"},
        {"excalibur.toml", "weapons/excalibur.toml"},
        {"excalibur-client.toml", "weapons/excalibur-client.toml"},
        {"crescent_rose.toml", "weapons/crescent_rose.toml"},
        {"himmels_ring.toml", "accessories/himmels_ring.toml"},
        {"spells/client.toml", "spell_effects.toml"}
    };

    private ConfigFolder() {
    }

    /** The path of a config file inside this mod's folder. */
    public static String file(String name) {
        // Only joins strings; e.g. file("titans/colossal_titan.toml") gives
        // hyper_n_hieis_shenanigans/titans/colossal_titan.toml, relative to the config directory.
        return FOLDER + "/" + name;
    }

    /**
     * Move every config file left under the old id or an old name to where it is read now, and
     * hand the settings of the shared files out to the files that read them.
     */
    public static void moveOldFiles(Path directory) {
        Path folder = directory.resolve(FOLDER);
        // Recorded before any file is touched, so every backup written during or after the
        // migration is at least this new.
        began = System.currentTimeMillis();

        for (String name : FLAT) {
            // The current id is tried before the old one. When both files exist, the first is
            // moved in and the old one is then deleted by moveOne because its target already
            // exists; e.g. hyper_n_hieis_shenanigans-boss.toml wins over iron_n_anime-boss.toml.
            for (String id : new String[] {FOLDER, OLD_MODID}) {
                moveOne(directory, directory.resolve(id + "-" + name), folder.resolve(name));
            }
        }

        // These moves follow the loose files, so a file pulled in as folder/excalibur.toml goes on
        // to weapons/excalibur.toml in the same run.
        for (String[] move : INTO_FOLDERS) {
            moveOne(directory, folder.resolve(move[0]), folder.resolve(move[1]));
        }

        //the spells folder is gone once it is empty
        try {
            // Deleting a non-empty directory throws, and the exception is ignored, so the folder
            // stays while anything is left in it.
            Files.deleteIfExists(folder.resolve("spells"));
        } catch (IOException ignored) {
        }

        // Splitting comes after the moves, since boss.toml sits in the folder only once a loose
        // copy was moved there. Each section goes to its own file under its own name, except
        // kingOfHeroes, which becomes set. Top-level keys map through the empty string to the
        // default and stay top-level in bosses/mahoraga.toml.
        split(directory, folder, "boss.toml", (section, key) -> switch (section == null ? "" : section) {
            case "wheel" -> new Spot("accessories/mahoragas_wheel.toml", "wheel");
            case "blackClover" -> new Spot("spellbooks/anti_magic_grimoire.toml", "blackClover");
            case "kingOfHeroes" -> new Spot("armor/king_of_heroes.toml", "set");
            default -> new Spot("bosses/mahoraga.toml", section);
        });

        // Only the four shared top-level keys stay in client.toml. The mahoraga and kingOfHeroes
        // sections get their own client files, and everything else goes to spell_effects.toml
        // under its current section, other top-level keys included.
        split(directory, folder, "client.toml", (section, key) -> {
            if (section == null && FOR_EVERYTHING.contains(key)) {
                return new Spot("client.toml", null);
            }

            if ("mahoraga".equals(section)) {
                return new Spot("bosses/mahoraga-client.toml", "mahoraga");
            }

            if ("kingOfHeroes".equals(section)) {
                return new Spot("armor/king_of_heroes-client.toml", "kingOfHeroes");
            }

            return new Spot("spell_effects.toml", section);
        });
    }

    /**
     * Moves one file unless its target already exists. A missing source does nothing, and any IO
     * failure is logged, skipping the remaining steps for that file.
     */
    private static void moveOne(Path directory, Path from, Path to) {
        if (!Files.exists(from)) {
            return;
        }
        try {
            //an old file already giving way to a newer one must not bring its values back
            if (Files.exists(to)) {
                Files.delete(from);
                ObleLinCommon.LOGGER.info("removed old config {}, {} is used",
                        directory.relativize(from), directory.relativize(to));
                return;
            }

            Files.createDirectories(to.getParent());
            // An atomic move either completes or leaves the source. Where the file system can't
            // move atomically it throws, and the catch below logs that.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);

            //give the moved file the current time as its modification time
            Files.setLastModifiedTime(to, FileTime.fromMillis(System.currentTimeMillis()));
            // Recorded so dropBackups looks for backups next to the new location.
            TOUCHED.add(to);

            ObleLinCommon.LOGGER.info("moved config {} to {}",
                    directory.relativize(from), directory.relativize(to));
        } catch (IOException ex) {
            ObleLinCommon.LOGGER.warn("could not move config {}: {}", from.getFileName(), ex.toString());
        }
    }

    private record Spot(String file, String section) {
    }

    /** Top-level options of the old client file that stay in client.toml. */
    private static final java.util.Set<String> FOR_EVERYTHING =
            java.util.Set.of("particleDensity", "dynamicLight", "shaderGlow", "screenShake");

    /* The files moved or written this run, whose backups dropBackups() tidies. */
    private static final List<Path> TOUCHED = new java.util.ArrayList<>();
    /**
     * Milliseconds at the start of moveOldFiles, and zero until it runs; backups modified at or
     * after this are the ones dropBackups removes.
     */
    private static long began;

    /**
     * Hand one holding file out to the files that now read it.
     *
     * <p>Each key lands in the file that reads it, under the section it reads from there, so
     * the line that was taken is found again where it now matters. A file that is absent was
     * already done, or was never there.
     */
    private static void split(Path directory, Path folder, String name, BiFunction<String, String, Spot> target) {
        Path from = folder.resolve(name);
        if (!Files.exists(from)) {
            return;
        }

        // An unreadable file gives null and is left untouched.
        CommentedConfig file = read(from);
        if (file == null) {
            return;
        }

        Map<String, CommentedConfig> out = new LinkedHashMap<>();
        boolean moved = false;
        // Only one level is walked. Each direct entry of a top-level section is routed on its own,
        // while a table nested deeper travels whole as that entry's value.
        for (Map.Entry<String, Object> entry : file.valueMap().entrySet()) {
            if (entry.getValue() instanceof UnmodifiableConfig section) {
                for (Map.Entry<String, Object> value : section.valueMap().entrySet()) {
                    // moved turns true as soon as any key is sent to a file other than the source.
                    moved |= put(out, target.apply(entry.getKey(), value.getKey()), value.getKey(), value.getValue(), name);
                }
            } else {
                moved |= put(out, target.apply(null, entry.getKey()), entry.getKey(), entry.getValue(), name);
            }
        }

        //nothing belongs elsewhere: already split, so the file is left as it is
        if (!moved) {
            return;
        }

        // The source is written last, so it is rewritten only once every other target was written.
        CommentedConfig own = out.remove(name);
        if (own != null) {
            out.put(name, own);
        }

        try {
            for (Map.Entry<String, CommentedConfig> goes : out.entrySet()) {
                Path to = folder.resolve(goes.getKey());

                // The source itself is rebuilt from scratch, so the keys sent elsewhere drop out
                // of it. Any other target that exists is read first so its settings are kept. E.g.
                // client.toml holding particleDensity and a [mahoraga] section is rewritten with
                // only particleDensity.
                CommentedConfig config = goes.getKey().equals(name) || !Files.exists(to)
                        ? null
                        : read(to);
                if (config == null && !goes.getKey().equals(name) && Files.exists(to)) {
                    throw new IOException("could not read " + goes.getKey());
                }
                if (config == null) {
                    config = ordered();
                }

                //dotted, because a key can sit under a section of its own now
                for (Map.Entry<String, Object> value : flatten(goes.getValue())) {
                    // Splitting on dots restores the section path, e.g. "section.key" becomes
                    // [section, key].
                    List<String> path = List.of(value.getKey().split("\\."));

                    //a value already in the target file wins over the carried one
                    if (!config.contains(path)) {
                        config.set(path, value.getValue());
                    }
                }

                Files.createDirectories(to.getParent());
                try (var out2 = Files.newBufferedWriter(to)) {
                    new TomlWriter().write(config, out2);
                }
                TOUCHED.add(to);
            }

            //the file stays when some of its settings are still read from it
            if (!out.containsKey(name)) {
                // The source is deleted only after every target was written. After an IO failure
                // before this point the source stays, and a later run reads the written targets
                // and keeps their values.
                Files.delete(from);
            }

            ObleLinCommon.LOGGER.info("handed the settings of {} out to {}", directory.relativize(from), out.keySet());
        } catch (IOException ex) {
            ObleLinCommon.LOGGER.warn("could not split config {}: {}", name, ex.toString());
        }
    }

    /** Files one value under its spot; true when that spot is in another file than the source. */
    private static boolean put(Map<String, CommentedConfig> out, Spot spot, String key, Object value, String source) {
        // Builds each target file's config in memory, creating an ordered one the first time a
        // file is named.
        CommentedConfig target = out.computeIfAbsent(spot.file(), ignored -> ordered());
        // A null section puts the key at the top level of its file.
        target.set(spot.section() == null ? List.of(key) : List.of(spot.section(), key), value);
        // E.g. a top-level boss.toml key bound for bosses/mahoraga.toml gives true, and a
        // client.toml key kept in client.toml gives false.
        return !spot.file().equals(source);
    }

    /** The keys under a section, joined by dots, so a key can have one of its own. */
    private static List<java.util.Map.Entry<String, Object>> flatten(UnmodifiableConfig section) {
        List<java.util.Map.Entry<String, Object>> keys = new java.util.ArrayList<>();
        for (Map.Entry<String, Object> key : section.valueMap().entrySet()) {
            // Only one level is joined: a section wheel holding key k becomes wheel.k, while a
            // table below k is kept whole as its value.
            if (key.getValue() instanceof UnmodifiableConfig inner) {
                for (Map.Entry<String, Object> nested : inner.valueMap().entrySet()) {
                    keys.add(Map.entry(key.getKey() + "." + nested.getKey(), nested.getValue()));
                }
            } else {
                keys.add(key);
            }
        }
        return keys;
    }

    private static CommentedConfig ordered() {
        // A LinkedHashMap keeps keys in insertion order, so written files follow the order the
        // keys were read.
        return CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
    }

    private static CommentedConfig read(Path path) {
        try (var in = Files.newBufferedReader(path)) {
            CommentedConfig config = ordered();
            // Any failure, parse errors included, is caught below and turned into null rather than
            // propagated.
            new TomlParser().parse(in, config, ParsingMode.REPLACE);
            return config;
        } catch (Exception ex) {
            ObleLinCommon.LOGGER.warn("could not read config {}: {}", path.getFileName(), ex.toString());
            return null;
        }
    }

    /**
     * Remove the backup copies made of the files moved or written here.
     *
     * <p>Only a {@code name-<number>.toml.bak} next to one of those files is removed, and only
     * when it was modified at or after the {@link #began time} the move started, so older
     * backups are kept.
     */
    public static void dropBackups() {
        for (Path file : TOUCHED) {
            // Strips only a trailing .toml, e.g. excalibur.toml gives excalibur.
            String base = file.getFileName().toString().replaceFirst("\\.toml$", "");

            try (var found = Files.list(file.getParent())) {
                for (Path backup : found.toList()) {
                    String seen = backup.getFileName().toString();

                    // Quoting the base makes its characters literal, and the digits-only suffix
                    // keeps other files apart. For base excalibur, excalibur-2.toml.bak matches
                    // but excalibur-client-2.toml.bak does not.
                    if (!seen.matches(java.util.regex.Pattern.quote(base) + "-\\d+\\.toml\\.bak")) {
                        continue;
                    }

                    //only backups made since the move started
                    if (Files.getLastModifiedTime(backup).toMillis() >= began) {
                        Files.delete(backup);
                    }
                }
            } catch (IOException ex) {
                ObleLinCommon.LOGGER.warn("could not tidy the backups of {}: {}",
                        file.getFileName(), ex.toString());
            }
        }
        // Emptied so a second call does nothing until moveOldFiles records new files.
        TOUCHED.clear();
    }
}
