// Stand-in for Minecraft's client: background music; keeps how often it was stopped.
package net.minecraft.client.sounds;

public class MusicManager {
    public int stops;

    public void stopPlaying() {
        stops++;
    }
}
