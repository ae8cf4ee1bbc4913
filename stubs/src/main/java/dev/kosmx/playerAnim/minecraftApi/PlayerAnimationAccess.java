// Stand-in for playerAnimator: each client player's animation stack and layers by id, built
// from the registered factories when the player is first asked about.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerAnimationAccess() {}

    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) {
        return getPlayerAssociatedData(player).stack;
    }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        // Layers are built on this first query, not when the player object is constructed as in
        // playerAnimator.
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers = new HashMap<>();
        private final AnimationStack stack = new AnimationStack();

        private PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories.forEach((id, entry) -> {
                IAnimation layer = entry.factory().invoke(player);
                if (layer != null) {
                    layers.put(id, layer);
                    stack.addAnimLayer(entry.priority(), layer);
                }
            });
        }

        public IAnimation get(ResourceLocation id) {
            return layers.get(id);
        }
    }
}
