// Stand-in for playerAnimator: wraps the next animation in a modifier layer's chain.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }

    @Override
    public void tick() {
        if (anim != null) anim.tick();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        return anim != null && anim.isActive() ? anim.get3DTransform(modelName, type, tickDelta, value) : value;
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (anim != null) anim.setupAnim(tickDelta);
    }
}
