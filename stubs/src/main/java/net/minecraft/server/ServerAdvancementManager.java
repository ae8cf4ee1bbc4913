// Stand-in for Minecraft: the advancements of the data packs, read from
// data/<ns>/advancement/<path>.json on the classpath when first asked for.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private final Map<ResourceLocation, Optional<AdvancementHolder>> loaded = new HashMap<>();

    public synchronized AdvancementHolder get(ResourceLocation id) {
        return loaded.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    /**
     * Reads only the criteria names and requirements, ignoring display, parent and rewards, on
     * first lookup; Minecraft decodes whole advancements when data packs load.
     */
    private static Optional<AdvancementHolder> load(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject criteria = json.getAsJsonObject("criteria");
            if (criteria == null || criteria.isEmpty()) throw new IllegalArgumentException("no criteria");
            List<List<String>> requirements = new ArrayList<>();
            if (json.has("requirements")) {
                for (JsonElement group : json.getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement name : (JsonArray) group) {
                        if (!criteria.has(name.getAsString())) throw new IllegalArgumentException("unknown criterion " + name);
                        names.add(name.getAsString());
                    }
                    requirements.add(List.copyOf(names));
                }
            } else {
                for (String name : criteria.keySet()) requirements.add(List.of(name));
            }
            return Optional.of(new AdvancementHolder(id, List.copyOf(requirements)));
        } catch (Exception e) {
            LOGGER.error("Parsing error loading advancement {}: {}", id, e.getMessage());
            return Optional.empty();
        }
    }
}
