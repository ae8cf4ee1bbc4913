// Stand-in for playerAnimator: a client player that carries an animation stack.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.player.AbstractClientPlayer;

public interface IAnimatedPlayer {
    default AnimationApplier playerAnimator_getAnimation() {
        return new AnimationApplier(PlayerAnimationAccess.getPlayerAnimLayer((AbstractClientPlayer) this));
    }
}
