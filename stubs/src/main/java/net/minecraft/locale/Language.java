// Stand-in for Minecraft: the language that translatable text resolves through. Until the client
// injects the one it loaded, a key stands for itself, as on the server, which sends keys.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> storage;

    public Language(Map<String, String> storage) { this.storage = Map.copyOf(storage); }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** The text of a key; a key with no entry stands for itself. */
    public String getOrDefault(String key) { return storage.getOrDefault(key, key); }
}
