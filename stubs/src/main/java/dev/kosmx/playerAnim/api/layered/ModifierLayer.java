// Stand-in for playerAnimator: one animation slot with a chain of modifiers over it; it records
// the animation currently playing.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
    }

    public ModifierLayer(T animation) {
        this.animation = animation;
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        link();
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
        link();
    }

    /**
     * Swaps the animation, fading from the old one when it plays (or always, with fadeFromNothing);
     * the fade sits next to the animation, so the other modifiers act on the blend.
     */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation, boolean fadeFromNothing) {
        if (fadeFromNothing || animation != null && animation.isActive()) {
            fade.setBeginAnimation(animation);
            modifiers.add(fade);
        }
        setAnimation(newAnimation);
    }

    private void link() {
        for (int i = 0; i < modifiers.size(); i++)
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
    }

    private IAnimation top() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public boolean isActive() {
        IAnimation top = top();
        return top != null && top.isActive();
    }

    @Override
    public void tick() {
        IAnimation top = top();
        if (top != null) top.tick();
        if (modifiers.removeIf(m -> m instanceof AbstractFadeModifier fade && fade.isFinished())) link();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        return isActive() ? top().get3DTransform(modelName, type, tickDelta, value) : value;
    }

    @Override
    public void setupAnim(float tickDelta) {
        IAnimation top = top();
        if (top != null) top.setupAnim(tickDelta);
    }
}
