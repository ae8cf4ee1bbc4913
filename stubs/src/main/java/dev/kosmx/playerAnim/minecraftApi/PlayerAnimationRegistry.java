// Stand-in for playerAnimator: player animations by id, read on first lookup from
// assets/<namespace>/player_animation/<path>.json on the classpath; a missing file gives null.
package dev.kosmx.playerAnim.minecraftApi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, Optional<KeyframeAnimation>> ANIMATIONS = new ConcurrentHashMap<>();

    private PlayerAnimationRegistry() {}

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        // Each result, including a missing file, stays cached for the life of the process, whereas
        // playerAnimator refills its map on every resource reload.
        return ANIMATIONS.computeIfAbsent(id, PlayerAnimationRegistry::load).orElse(null);
    }

    private static Optional<KeyframeAnimation> load(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/player_animation/" + id.getPath() + ".json";
        try (InputStream in = PlayerAnimationRegistry.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            return Optional.of(new KeyframeAnimation(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (Exception e) {
            LoggerFactory.getLogger(PlayerAnimationRegistry.class).error("Skipping player animation {}", path, e);
            return Optional.empty();
        }
    }
}
