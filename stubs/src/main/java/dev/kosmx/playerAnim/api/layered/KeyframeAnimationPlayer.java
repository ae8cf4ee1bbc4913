// Stand-in for playerAnimator: plays one keyframe animation. Its keyframes are not sampled, so
// it passes poses through; it counts the ticks played and stays active until replaced.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private FirstPersonMode firstPersonMode = FirstPersonMode.THIRD_PERSON_MODEL;
    private int tick;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this.data = data;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public int getTick() {
        return tick;
    }

    public FirstPersonMode getFirstPersonMode() {
        return firstPersonMode;
    }

    public void setFirstPersonMode(FirstPersonMode mode) {
        firstPersonMode = mode;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void tick() {
        tick++;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        return value;
    }

    @Override
    public void setupAnim(float tickDelta) {
    }
}
