// Stand-in for Minecraft's client: translations; no language file is loaded, so a key stands for itself.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public class I18n {
    private static final Map<String, String> LANGUAGE = new HashMap<>();

    public static String get(String key, Object... args) {
        String format = LANGUAGE.getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }
}
