/*
 * Wraps a FloraTrials.Data so that the overworld's data storage saves and loads it under one fixed
 * name, and gives callers the inner data instead of the wrapper. Changes are marked through
 * data.dirty, which isDirty and setDirty read and write, so the storage notices them without any
 * call on this class.
 */
package com.oblelin;

import com.oblelin.flora.FloraTrials;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The flora trial data of a world, saved with the overworld.
 *
 * The dirty flag lives in the data itself.
 */
public final class FloraTrialStore extends SavedData {
    private static final String NAME = "hyper_n_hieis_shenanigans_flora_trials";

    private final FloraTrials.Data data;

    private FloraTrialStore(FloraTrials.Data data) {
        this.data = data;
    }

    /** The data of the server's world, loaded or created on first use. */
    public static FloraTrials.Data of(MinecraftServer server) {
        // The overworld's storage is used whatever dimension the caller is in, so all callers
        // share one instance. The first factory makes empty data and the second reads it from the
        // saved tag.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(
                        () -> new FloraTrialStore(new FloraTrials.Data()),
                        (tag, registries) -> new FloraTrialStore(FloraTrials.Data.load(tag))),
                NAME)
                .data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes into the tag that the storage passes in.
        return data.save(tag);
    }

    @Override
    public boolean isDirty() {
        return data.dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        // Any flag the storage sets here, for example clearing it after a save, lands in
        // data.dirty.
        data.dirty = dirty;
    }
}
