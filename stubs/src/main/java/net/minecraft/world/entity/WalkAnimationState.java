// Stand-in for Minecraft: how fast a walking entity swings its limbs.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;

    public void update(float target, float factor) { speed += (target - speed) * factor; }

    public float speed() { return speed; }
}
