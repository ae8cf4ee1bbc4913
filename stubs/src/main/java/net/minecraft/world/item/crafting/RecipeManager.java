// Stand-in for Minecraft: the recipes of the data packs, read from data/<ns>/recipe/*.json on the
// classpath; each file's "type" names the registered serializer that decodes it.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recipes load lazily on first lookup from each classpath root's data folder, not from data packs
 * reloaded by the server, and NeoForge load conditions in a file are not checked.
 */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, Recipe<?>> recipes;

    public Optional<Recipe<?>> byKey(ResourceLocation id) { return Optional.ofNullable(recipes().get(id)); }

    /** The first crafting recipe that matches the grid and fits its size. */
    public Optional<CraftingRecipe> getRecipeFor(CraftingInput input, Level level) {
        for (Recipe<?> recipe : recipes().values())
            if (recipe instanceof CraftingRecipe crafting && crafting.canCraftInDimensions(input.width(), input.height())
                    && crafting.matches(input, level)) return Optional.of(crafting);
        return Optional.empty();
    }

    private synchronized Map<ResourceLocation, Recipe<?>> recipes() {
        if (recipes == null) {
            recipes = new LinkedHashMap<>();
            try {
                Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
                while (roots.hasMoreElements()) scan(roots.nextElement());
            } catch (IOException e) {
                LOGGER.error("Could not list recipes: {}", e.toString());
            }
        }
        return recipes;
    }

    private void scan(URL root) throws IOException {
        if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            jar.stream().map(e -> e.getName()).filter(n -> n.matches("data/[^/]+/recipe/.+\\.json")).forEach(name -> {
                try (InputStream in = jar.getInputStream(jar.getEntry(name))) { load(name.substring(5), in); } catch (IOException e) {
                    LOGGER.error("Could not read {}: {}", name, e.toString());
                }
            });
            return;
        }
        Path data;
        try { data = Paths.get(root.toURI()); } catch (Exception e) { return; }
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = data.relativize(file).toString().replace('\\', '/');
                if (!name.matches("[^/]+/recipe/.+\\.json")) continue;
                try (InputStream in = Files.newInputStream(file)) { load(name, in); }
            }
        }
    }

    private void load(String name, InputStream in) {
        String ns = name.substring(0, name.indexOf('/'));
        String path = name.substring(ns.length() + "/recipe/".length(), name.length() - ".json".length());
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns, path);
        try {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (serializer == null) throw new IllegalArgumentException("unknown recipe type " + json.get("type"));
            // A recipe id seen again under a later classpath root replaces the earlier one, as
            // there is no pack priority here.
            recipes.put(id, serializer.fromJson(json));
        } catch (Exception e) {
            LOGGER.error("Parsing error loading recipe {}: {}", id, e.toString());
        }
    }
}
