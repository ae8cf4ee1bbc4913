// Stand-in for Minecraft's client: the local player's block breaking state.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private boolean destroying;

    public boolean isDestroying() {
        return destroying;
    }

    public void setDestroyingStandIn(boolean destroying) {
        this.destroying = destroying;
    }
}
