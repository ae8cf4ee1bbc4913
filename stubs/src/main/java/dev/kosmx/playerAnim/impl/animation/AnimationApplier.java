// Stand-in for playerAnimator: reads a player's animated part transforms at this frame's partial tick.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.Minecraft;

public class AnimationApplier {
    private final IAnimation animation;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public boolean isActive() {
        return animation.isActive();
    }

    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value) {
        // Reads the partial tick from the game timer on each call, whereas playerAnimator's
        // applier uses the tick delta set on it before rendering.
        return animation.get3DTransform(modelName, type, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false), value);
    }
}
