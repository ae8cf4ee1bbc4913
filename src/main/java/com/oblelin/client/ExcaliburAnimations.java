/*
 * Registers two per-player animation layers with the playerAnimator library, one for held poses
 * and one for moves, and plays named keyframe clips on them. Each layer carries a MirrorModifier
 * recorded in a weak map, so play can switch mirroring for left-handed players before each clip. A
 * null clip name fades the layer back to no animation.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

public final class ExcaliburAnimations {
    private static final ResourceLocation HOLD = ObleLinCommon.id("excalibur_hold");
    private static final ResourceLocation MOVES = ObleLinCommon.id("excalibur_moves");
    /** One mirror per layer, enabled for left-handed players. */
    private static final Map<ModifierLayer<IAnimation>, MirrorModifier> MIRRORS = new WeakHashMap<>();

    private ExcaliburAnimations() {}

    public static void register() {
        // Each player gets a fresh layer per id; the integer is the layer priority handed to the
        // factory, which orders the two layers against each other.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(HOLD, 41, player -> layer());
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(MOVES, 3000, player -> layer());
    }

    private static ModifierLayer<IAnimation> layer() {
        ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        MirrorModifier mirror = new MirrorModifier();
        // Mirroring starts off; play sets it for each clip from the player's main arm.
        mirror.setEnabled(false);
        layer.addModifierLast(mirror);
        // Weak keys let entries vanish once a layer is no longer referenced elsewhere.
        MIRRORS.put(layer, mirror);
        return layer;
    }

    @SuppressWarnings("unchecked")
    private static ModifierLayer<IAnimation> layer(Player player, ResourceLocation id) {
        // Only client-side players carry animation data; anyone else yields null, and play then
        // does nothing.
        return player instanceof AbstractClientPlayer clientPlayer
                ? (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(clientPlayer).get(id)
                : null;
    }

    private static void play(Player player, ResourceLocation layerId, String name, int fade) {
        ModifierLayer<IAnimation> layer = layer(player, layerId);
        if (layer == null) return;
        if (name == null) {
            // Fades out to an empty layer over fade ticks.
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fade, Ease.INOUTSINE), null, false);
            return;
        }
        Object raw = PlayerAnimationRegistry.getAnimation(ObleLinCommon.id(name));
        // An unknown name or a non-keyframe animation is silently ignored.
        if (!(raw instanceof KeyframeAnimation animation)) return;
        MirrorModifier mirror = MIRRORS.get(layer);
        if (mirror != null) {
            // Mirror the clips for left-handed players.
            mirror.setEnabled(player.getMainArm() == HumanoidArm.LEFT);
        }
        KeyframeAnimationPlayer keyframePlayer = new KeyframeAnimationPlayer(animation);
        // Not shown in first person.
        keyframePlayer.setFirstPersonMode(FirstPersonMode.DISABLED);
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fade, Ease.INOUTSINE), keyframePlayer, true);
    }

    /**
     * Hold clips always fade in over 4 ticks; endMove fades the moves layer out over 5.
     */
    public static void hold(Player player, String name) { play(player, HOLD, name, 4); }
    public static void move(Player player, String name, int fade) { play(player, MOVES, name, fade); }
    public static void endMove(Player player) { play(player, MOVES, null, 5); }
}
