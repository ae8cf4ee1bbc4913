// Stand-in for Minecraft's client: textures by location; the two atlases exist from the start.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
        textures.put(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        textures.put(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.computeIfAbsent(location, SimpleTexture::new);
    }
}
