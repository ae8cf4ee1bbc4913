// Stand-in for Minecraft's client: the particle providers by type and the live particles, ticked and drawn by the host.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Keeps each particle type's provider and the live particles. Sprites, spawning timing and drawing
 * are simplified, as noted below.
 */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    public final List<Particle> particles = new ArrayList<>();
    private final TextureManager textures;
    private ClientLevel level;
    /** Vertices written by the last render, per render type. */
    public final Map<ParticleRenderType, Integer> lastVertices = new LinkedHashMap<>();

    public ParticleEngine(TextureManager textures) {
        this.textures = textures;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /**
     * Gives the provider one sprite, named by the particle type's id, for every age and random
     * pick. Minecraft fills a sprite set from the particle's description file and can step through
     * frames by age.
     */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        TextureAtlasSprite sprite = ((TextureAtlas) textures.getTexture(TextureAtlas.LOCATION_PARTICLES)).getSprite(id);
        providers.put(type, registration.create(new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return sprite;
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprite;
            }
        }));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    /**
     * Adds the particle at once, with no per-type limit. Minecraft queues it until the next tick
     * and caps each render type.
     */
    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    public void render(Camera camera, float partialTick) {
        lastVertices.clear();
        Map<ParticleRenderType, List<Particle>> byType = new LinkedHashMap<>();
        for (Particle particle : particles) byType.computeIfAbsent(particle.getRenderType(), t -> new ArrayList<>()).add(particle);
        byType.forEach((type, list) -> {
            BufferBuilder buffer = type.begin(Tesselator.getInstance(), textures);
            if (buffer == null) return;
            for (Particle particle : list) particle.render(buffer, camera, partialTick);
            lastVertices.put(type, buffer.vertices);
        });
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
