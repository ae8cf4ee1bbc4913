// Stand-in for Minecraft's client: the local player's movement input for this tick.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Host-only: impulses from the pressed directions, as the keyboard input does. */
    public void tickStandIn() {
        forwardImpulse = up == down ? 0 : up ? 1 : -1;
        leftImpulse = left == right ? 0 : left ? 1 : -1;
    }
}
