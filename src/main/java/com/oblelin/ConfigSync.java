/*
 * Keeps a registry of config categories, each a supplier that snapshots its chosen entries by enum
 * name, and on the server turns every snapshot into prefixed strings through encodeAll. On a
 * client, applyRemote decodes those strings back into numbers, flags, lists and text and swaps
 * them in as one map. value looks in that map before it falls back to the local supplier, and
 * clearRemote drops the map again. A category is included only if register ran before encodeAll,
 * and the two sides share nothing but the string form.
 */
package com.oblelin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Copies the NeoForge config values from the logical server to the games of the
 * players who are logged into it.  Each config class adds a category here, with
 * a choice of which of its entries travel.
 *
 * A value received from the server takes the place of the local one until it is
 * cleared again; entries the server did not send, or that this version cannot
 * read, keep using the local files.
 */
public final class ConfigSync {
    /** Prefixes that mark the type of an encoded entry. */
    private static final String NUMBER = "n";
    /**
     * decode reads exactly one character as the prefix, so each of these must stay one character
     * long and differ from the others.
     */
    private static final String FLAG = "b";
    private static final String LIST = "l";
    private static final String TEXT = "s";
    /** Joins the lines of a list entry. */
    private static final String LIST_SEPARATOR = "\n";

    /** Category id, to a way of reading its entries from the source itself. */
    private static final Map<String, Supplier<Map<String, Object>>> SOURCES = new LinkedHashMap<>();

    /** The values received from the server. */
    private static volatile Map<String, Map<String, Object>> remote = Map.of();

    private ConfigSync() {}

    /**
     * Adds a category from its values.  sent chooses which entries travel.
     * The values are read from their sources each time the category is sent.
     */
    public static synchronized <K extends Enum<K>> void register(
            String id, Map<K, ? extends Supplier<?>> values, Predicate<K> sent) {
        // The supplier reads values and sent only when it is called, so a map that is still empty
        // at registration is seen as it is filled later; a second register with the same id
        // replaces the first.
        SOURCES.put(id, () -> {
            Map<String, Object> snapshot = new LinkedHashMap<>();
            for (Map.Entry<K, ? extends Supplier<?>> entry : values.entrySet()) {
                // Entries the predicate rejects never enter the snapshot, so a client asking value
                // for them finds nothing and uses its own file.
                if (!sent.test(entry.getKey())) {
                    continue;
                }
                try {
                    // Keys are stored by enum name, the same name that callers pass to value.
                    snapshot.put(entry.getKey().name(), entry.getValue().get());
                } catch (IllegalStateException valueNotReadableYet) {
                    // A value that cannot be read yet is left out.
                }
            }
            // A fresh map on every call, so encodeAll sees the values as they are at that moment.
            return snapshot;
        });
    }

    /**
     * The value of one entry: the server's while one was received, otherwise
     * this game's own.
     */
    public static Object value(String id, String keyName, Supplier<?> local) {
        // remote is read once, so both lookups use the same received map even if applyRemote
        // replaces it in the meantime.
        Map<String, Object> group = remote.get(id);
        if (group != null) {
            Object synced = group.get(keyName);
            // A missing category, a missing entry or a null stored value all fall back to
            // local.get(), for example an entry left out by sent.
            if (synced != null) {
                return synced;
            }
        }
        return local.get();
    }

    /** What the server sends. */
    public static synchronized Map<String, Map<String, String>> encodeAll() {
        // Categories keep their registration order and entries keep their snapshot order.
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (Map.Entry<String, Supplier<Map<String, Object>>> source : SOURCES.entrySet()) {
            Map<String, String> encoded = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : source.getValue().get().entrySet()) {
                // For example an Integer 3 becomes "n3.0".
                encoded.put(entry.getKey(), encode(entry.getValue()));
            }
            all.put(source.getKey(), encoded);
        }
        return all;
    }

    /** Takes over what the client received; entries that cannot be read are left out. */
    public static void applyRemote(Map<String, Map<String, String>> encoded) {
        // The map is built completely before the single write to remote, so readers never see a
        // half-filled map.
        Map<String, Map<String, Object>> decoded = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> group : encoded.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : group.getValue().entrySet()) {
                Object value = decode(entry.getValue());
                // Empty strings and unknown prefixes decode to null and are dropped, so that entry
                // keeps using the local file.
                if (value != null) {
                    values.put(entry.getKey(), value);
                }
            }
            // A category is kept even when all of its entries were dropped.
            decoded.put(group.getKey(), values);
        }
        // The new map replaces the old one whole, so a category missing from this message is no
        // longer overridden.
        remote = decoded;
    }

    /** Returns the game to its own files. */
    public static void clearRemote() {
        remote = Map.of();
    }

    /** True while values received from a server are in use. */
    public static boolean hasRemote() {
        // A message with no categories at all leaves this false, but one with only empty
        // categories makes it true.
        return !remote.isEmpty();
    }

    static String encode(Object value) {
        if (value instanceof Number number) {
            // Every number travels as a double, so ints and longs come back as Double; for example
            // 5 becomes "n5.0" and decodes to 5.0, which is why readers convert through Number.
            return NUMBER + number.doubleValue();
        }
        if (value instanceof Boolean flag) {
            // Sends "btrue" or "bfalse"; on decode, Boolean.valueOf gives false for any body other
            // than "true".
            return FLAG + flag;
        }
        if (value instanceof List<?> list) {
            // Each element is sent in its string form, joined by newlines: ["a","b"] becomes
            // "la\nb". An element that holds a newline itself comes back as two lines.
            List<String> lines = new ArrayList<>();
            for (Object line : list) {
                lines.add(String.valueOf(line));
            }
            return LIST + String.join(LIST_SEPARATOR, lines);
        }
        // Any other type travels as its string form.
        return TEXT + value;
    }

    /** Null when the text does not mean anything to this version. */
    static Object decode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // For "n2.5" the prefix is "n" and the body is "2.5".
        String body = text.substring(1);
        return switch (text.substring(0, 1)) {
            case NUMBER -> Double.valueOf(body);
            case FLAG -> Boolean.valueOf(body);
            case LIST -> body.isEmpty()
                    // An empty body is an empty list, not a list of one empty line.
                    ? new ArrayList<String>()
                    : new ArrayList<>(List.of(body.split(LIST_SEPARATOR, -1)));
            case TEXT -> body;
            default -> null;
        };
    }
}
