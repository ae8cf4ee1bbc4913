// Stand-in for playerAnimator: blends from the animation that was playing to the wrapped one.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractFadeModifier extends AbstractModifier {
    private final int length;
    private final Ease ease;
    private int time;
    private IAnimation begin;

    protected AbstractFadeModifier(int length, Ease ease) {
        this.length = length;
        this.ease = ease;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length, ease) {};
    }

    public void setBeginAnimation(IAnimation begin) {
        this.begin = begin;
    }

    public boolean isFinished() {
        return time >= length;
    }

    @Override
    public boolean isActive() {
        return !isFinished() || super.isActive();
    }

    @Override
    public void tick() {
        time++;
        if (begin != null) begin.tick();
        super.tick();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        Vec3f to = super.get3DTransform(modelName, type, tickDelta, value);
        if (isFinished()) return to;
        Vec3f from = begin != null && begin.isActive() ? begin.get3DTransform(modelName, type, tickDelta, value) : value;
        float w = ease.invoke(Math.min(1f, (time + tickDelta) / length));
        return new Vec3f(from.getX() + (to.getX() - from.getX()) * w, from.getY() + (to.getY() - from.getY()) * w,
                from.getZ() + (to.getZ() - from.getZ()) * w);
    }
}
