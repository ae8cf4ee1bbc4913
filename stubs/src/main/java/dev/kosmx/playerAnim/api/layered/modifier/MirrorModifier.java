// Stand-in for playerAnimator: mirrors the wrapped animation left to right.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class MirrorModifier extends AbstractModifier {
    private boolean enabled = true;

    public MirrorModifier() {
    }

    public MirrorModifier(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        if (!enabled) return super.get3DTransform(modelName, type, tickDelta, value);
        String other = modelName.startsWith("left") ? "right" + modelName.substring(4)
                : modelName.startsWith("right") ? "left" + modelName.substring(5) : modelName;
        return mirror(type, super.get3DTransform(other, type, tickDelta, mirror(type, value)));
    }

    private static Vec3f mirror(TransformType type, Vec3f value) {
        return type == TransformType.POSITION ? new Vec3f(-value.getX(), value.getY(), value.getZ())
                : new Vec3f(value.getX(), -value.getY(), -value.getZ());
    }
}
