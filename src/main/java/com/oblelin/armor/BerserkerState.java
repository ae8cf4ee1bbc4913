/*
 * Holds one player's Berserker values, created and mutated only by BerserkerLogic. save() and
 * load() turn the lasting fields into a CompoundTag and back, while timestamps, the last sent
 * message and guards reset on every load. Countdowns are in ticks, and rage and madness run 0 to
 * 100.
 */
package com.oblelin.armor;

import net.minecraft.nbt.CompoundTag;

/**
 * Everything the Berserker set remembers about a player: the rage meter, the
 * blood debt, the countdowns for the fury and the bleed, and how unsteady the
 * wearer has become from all of it.
 *
 * <p>The combat timestamps and the bookkeeping fields live only in memory and
 * are not written by {@link #save()}.
 */
public final class BerserkerState {
    public float rage;
    public float debt;

    public int berserk;
    public int berserkTotal;
    public int bleed;
    public int bleedTotal;
    public int weak;
    public int splint;

    public float madness;

    // Not saved.
    public long lastHit = Long.MIN_VALUE / 2;
    public long lastFight = Long.MIN_VALUE / 2;

    /**
     * -1 matches no real piece count or beast stage, forcing the first tick to apply both.
     */
    public int pieces = -1;
    public int beast = -1;
    public BerserkerMessage sent;
    /**
     * Set only while a cleave runs, so the hurts it causes don't start another cleave.
     */
    public boolean cutting;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("rage", rage);
        tag.putFloat("debt", debt);
        tag.putInt("berserk", berserk);
        tag.putInt("berserkTotal", berserkTotal);
        tag.putInt("bleed", bleed);
        tag.putInt("bleedTotal", bleedTotal);
        tag.putInt("weak", weak);
        tag.putInt("splint", splint);
        tag.putFloat("madness", madness);
        return tag;
    }

    public static BerserkerState load(CompoundTag tag) {
        BerserkerState s = new BerserkerState();
        // Keys missing from the tag read back as zero, so an older or partial save loads as an
        // idle state.
        s.rage = tag.getFloat("rage");
        s.debt = tag.getFloat("debt");
        s.berserk = tag.getInt("berserk");
        s.berserkTotal = tag.getInt("berserkTotal");
        s.bleed = tag.getInt("bleed");
        s.bleedTotal = tag.getInt("bleedTotal");
        s.weak = tag.getInt("weak");
        s.splint = tag.getInt("splint");
        s.madness = tag.getFloat("madness");
        return s;
    }
}
