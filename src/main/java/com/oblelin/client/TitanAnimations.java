/*
 * Plays titan keyframe animations on client players through a layer of their own at priority 44.
 * play resolves an animation name in this mod's namespace, checks that the player has the layer,
 * and fades the new animation in over whatever was there. stop fades the layer to nothing. Only
 * one animation plays at a time, since each call replaces the layer's content.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Plays one keyframe animation at a time on the player for the titan. */
public final class TitanAnimations {

    private static final ResourceLocation LAYER = ObleLinCommon.id("attack_titan_pose");

    private TitanAnimations() {}

    public static void register() {
        // Priority 44, just under the rasengan hold at 45.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, 44, player -> new ModifierLayer<>());
    }

    /**
     * keyframeFile becomes an id in this mod's namespace; a missing animation or a missing layer
     * is logged and nothing changes.
     */
    public static void play(Player player, String keyframeFile) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)) return;
        Object animation = PlayerAnimationRegistry.getAnimation(ObleLinCommon.id(keyframeFile));
        if (!(animation instanceof KeyframeAnimation keyframes)) {
            ObleLinCommon.LOGGER.warn("could not find the player animation {}", keyframeFile);
            return;
        }
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess
                .getPlayerAssociatedData(clientPlayer).get(LAYER);
        if (layer == null) {
            ObleLinCommon.LOGGER.warn("the layer for the player animation {} is missing", keyframeFile);
            return;
        }
        KeyframeAnimationPlayer motion = new KeyframeAnimationPlayer(keyframes);
        // DISABLED keeps the animation out of the first-person view.
        motion.setFirstPersonMode(FirstPersonMode.DISABLED);
        // Replaces whatever the layer holds, fading over 2 ticks.
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(2,
                Ease.INOUTSINE), motion, true);
    }

    /** Fades out whatever is playing. */
    public static void stop(Player player) {
        if (!(player instanceof AbstractClientPlayer clientPlayer)) return;
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess
                .getPlayerAssociatedData(clientPlayer).get(LAYER);
        if (layer != null) {
            // Fading to null over 3 ticks empties the layer; a player without the layer is left
            // alone.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3,
                    Ease.INOUTSINE), null, false);
        }
    }
}
