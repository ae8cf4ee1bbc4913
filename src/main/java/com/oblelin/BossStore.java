/*
 * Keeps one BossData per server in the overworld's saved-data storage, creating it empty or
 * loading it from the saved tag on first access.
 */
package com.oblelin;

import com.oblelin.boss.BossData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saves the boss data with the world, stored on the overworld. Its dirty flag is the one
 * {@link BossData} keeps.
 */
public final class BossStore extends SavedData {

    private static final String NAME = "hyper_n_hieis_shenanigans_boss";

    private final BossData data;

    private BossStore(BossData data) {
        this.data = data;
    }

    /**
     * Returns the wrapped BossData rather than the store. Changes are marked through its dirty
     * field, which the overrides below report to the game.
     */
    public static BossData of(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(
                        () -> new BossStore(new BossData()),
                        (tag, lookup) -> new BossStore(BossData.load(tag))), NAME)
                .data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        return data.save(tag);
    }

    @Override
    public boolean isDirty() {
        return data.dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        // When the game clears dirty after saving, false is written back into BossData, so one
        // flag serves both.
        data.dirty = dirty;
    }
}
