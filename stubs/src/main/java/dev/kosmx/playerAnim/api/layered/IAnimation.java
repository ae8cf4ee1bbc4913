// Stand-in for playerAnimator: something that transforms the player model's parts.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public interface IAnimation {
    boolean isActive();

    default void tick() {
    }

    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value);

    void setupAnim(float tickDelta);
}
