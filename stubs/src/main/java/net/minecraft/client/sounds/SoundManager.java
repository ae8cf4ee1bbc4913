// Stand-in for Minecraft's client: plays nothing; keeps the sounds sent to it and ticks the tickable ones until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    public final List<SoundInstance> playing = new ArrayList<>();
    public int played;
    public SoundInstance lastPlayed;

    public void play(SoundInstance sound) {
        played++;
        lastPlayed = sound;
        if (sound instanceof TickableSoundInstance || sound.isLooping()) playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Host-only: one client tick of the playing sounds. */
    public void tickStandIn() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }
}
