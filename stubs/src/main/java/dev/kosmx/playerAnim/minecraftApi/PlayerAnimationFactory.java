// Stand-in for playerAnimator: builds one animation layer per client player; the holder keeps
// the factories by id with their priority.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.kosmx.playerAnim.api.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        record Entry(int priority, PlayerAnimationFactory factory) {}

        final Map<ResourceLocation, Entry> factories = new LinkedHashMap<>();

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.put(id, new Entry(priority, factory));
        }
    }
}
