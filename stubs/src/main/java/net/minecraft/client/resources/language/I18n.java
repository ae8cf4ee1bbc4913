// Stand-in for Minecraft's client: translations. The client loads assets/<namespace>/lang/en_us.json
// from the classpath, as its language manager does, and makes it the language that all text
// resolves through; a key with no entry stands for itself.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    /** Host (client start): loads the en_us file of every namespace on the classpath and injects it; a later file wins a key. */
    public static void loadStandIn(Iterable<String> namespaces) {
        Map<String, String> entries = new HashMap<>();
        for (String namespace : namespaces) {
            try {
                for (URL url : Collections.list(I18n.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (InputStream in = url.openStream()) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                            entries.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Language.inject(new Language(entries));
    }
}
