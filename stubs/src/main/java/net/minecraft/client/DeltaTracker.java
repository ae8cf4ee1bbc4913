// Stand-in for Minecraft's client: the partial tick of the current frame.
package net.minecraft.client;

public class DeltaTracker {
    float partialTick;
    boolean paused;

    public float getGameTimeDeltaPartialTick(boolean ignorePause) {
        return paused && !ignorePause ? 1.0F : partialTick;
    }
}
