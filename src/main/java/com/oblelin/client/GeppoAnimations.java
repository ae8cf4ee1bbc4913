/*
 * Plays Geppo kick clips on client players through a dedicated animation layer. register adds an
 * empty ModifierLayer to every player's animation data, play swaps a named keyframe clip into it
 * with a short fade, and stop fades the layer back to nothing. register must run first, or play
 * and stop find no layer and return.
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

/**
 * Geppo's kicks as player animations, looked up by name in the animation registry and
 * played on a dedicated layer.
 */
public final class GeppoAnimations {

    /**
     * The layer kicks are played on.
     */
    private static final ResourceLocation LAYER = ObleLinCommon.id("geppo_kicks");

    private GeppoAnimations() {
    }

    /**
     * Registers the kick layer for every player.
     */
    public static void register() {
        // The layer starts empty, and 43 is its priority among the player's animation layers.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 43, player -> new ModifierLayer<>());
    }

    /**
     * Plays one of the registered clips on the kick layer; does nothing if the clip or
     * the layer is missing.
     */
    public static void play(Player player, String animation) {
        // Only client-side players carry animation data, so any other player is ignored.
        if (!(player instanceof AbstractClientPlayer client)) {
            return;
        }
        // The clip is looked up under the id that ObleLinCommon.id builds from the given name,
        // the same way LAYER is built.
        Object raw = PlayerAnimationRegistry.getAnimation(ObleLinCommon.id(animation));
        if (!(raw instanceof KeyframeAnimation keyframes)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(client).get(LAYER);
        if (layer == null) {
            return;
        }
        // A new player on each call restarts the clip from its first frame, and first-person mode
        // is disabled for it.
        KeyframeAnimationPlayer playing = new KeyframeAnimationPlayer(keyframes);
        playing.setFirstPersonMode(FirstPersonMode.DISABLED);
        // The fade into the new clip lasts 2 ticks with sine in-out easing.
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(2, Ease.INOUTSINE), playing, true);
    }

    /**
     * Fades the kick layer out.
     */
    public static void stop(Player player) {
        if (!(player instanceof AbstractClientPlayer client)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(client).get(LAYER);
        if (layer != null) {
            // Replacing the clip with null over a 3-tick fade clears the layer smoothly instead of
            // cutting the pose.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3, Ease.INOUTSINE), null, false);
        }
    }
}
