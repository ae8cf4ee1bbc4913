// Stand-in for Minecraft's client: an atlas whose sprites are made on first lookup, each in its own cell of a 16 by 16 grid.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int cell = sprites.size() % 256;
            float u = (cell % 16) / 16F, v = (cell / 16) / 16F;
            return new TextureAtlasSprite(location, n, u, u + 1 / 16F, v, v + 1 / 16F);
        });
    }
}
