/*
 * Tracks, for each player, a level from 0 to 1 per way of hitting, keyed by technique string, and
 * a progress value per ward. Levels are read and written against the caller's current tick: each
 * read or hit first applies fading for the idle time past a grace period, so state changes even on
 * queries. A level grants resistance in whole steps of mostResisted / steps. Ward progress builds
 * up until it reaches wardNeeds, then stays broken through until left untouched longer than
 * fadeTicks, when it resets at once.
 */
package com.oblelin.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;

/**
 * What has been learned about each player, per way of hitting and per ward: hits raise a way's level, which grants resistance in steps,
 * and levels fade back down once left alone. Pure arithmetic over the current tick.
 */
public final class Adaptation {
    /** What a learned hit answered: the resistance it met, the steps gained, and whether it reached the top. */
    public record Result(float resisted, int turns, boolean complete) {}

    /** What is learned about one way of hitting. */
    private static final class Learned {
        /**
         * Kept between 0 and 1. The touched field is the tick the level was last raised or set, or
         * the baseline moved forward by fade.
         */
        float level = 0;
        long touched;
        /** The tick the minimum gain was last applied. */
        long leastAt = Long.MIN_VALUE;
    }

    public enum Ward {
        INFINITY,
        SHIELD,
        DISTANCE,
        INVULNERABLE
    }

    /** Ticks a way is left alone before it starts fading. */
    private static final int GRACE = 40;
    /** The minimum gain of a hit, as a share of one step. */
    private static final float LEAST = 0.4f;
    /** The ticks between two applications of the minimum gain. */
    private static final int LEAST_EVERY = 10;

    /**
     * Entries are created only by learn and set; reads pass make false so they never grow the
     * maps.
     */
    private final Map<UUID, Map<String, Learned>> learned = new HashMap<>();
    /**
     * Entries are created only by lean. The query methods return defaults for an unknown player.
     */
    private final Map<UUID, Wards> wards = new HashMap<>();

    /** The resistance at a full level. */
    public float mostResisted = 0.85f;
    /** Ticks for a full level to fade away, and for a ward to reset when untouched. */
    public int fadeTicks = 360;
    /** The number of steps resistance is granted in. */
    public int steps = 4;
    /** The share of a hit that earns one step's worth of level. */
    public float stepShare = 0.03f;
    /** Multiplier on all learning. */
    public float speed = 1;

    /** Progress towards breaking through each ward. */
    private static final class Wards {
        /**
         * Each array is indexed by Ward ordinal.
         */
        final float[] filled = new float[Ward.values().length];
        final long[] touched = new long[Ward.values().length];
        final boolean[] through = new boolean[Ward.values().length];
    }

    private Learned of(UUID player, String technique, boolean make) {
        Map<String, Learned> known = this.learned.get(player);
        if (known == null) {
            if (!make) return null;
            known = new HashMap<>();
            this.learned.put(player, known);
        }
        Learned found = known.get(technique);
        if (found == null && make) {
            found = new Learned();
            known.put(technique, found);
        }
        return found;
    }

    /** Lowers a way's level for the ticks it was left alone past the grace. */
    private void fade(Learned learned, long tick) {
        // Example with fadeTicks 360: a level of 0.5 last touched at tick 0 and read at tick 220
        // is idle for 180 ticks and drops to 0.
        long idle = tick - learned.touched - GRACE;
        if (idle <= 0 || learned.level <= 0.0f) return;
        learned.level = Math.max(0.0f, learned.level - (float) idle / this.fadeTicks);
        // Moving touched to tick minus GRACE makes the next fade count only new ticks, with no
        // second grace period.
        learned.touched = tick - GRACE;
    }

    /** A way's current level, from 0 to 1. */
    public float level(UUID player, String technique, long tick) {
        // Reading applies the pending fade and stores it.
        Learned learned = of(player, technique, false);
        if (learned == null) return 0.0f;
        fade(learned, tick);
        return learned.level;
    }

    /** The resistance a way currently meets, rounded down to whole steps. */
    public float resisted(UUID player, String technique, long tick) {
        float level = level(player, technique, tick);
        // With steps 4, a level of 0.6 gives floor(2.4001) = 2, so 0.85 * 2 / 4 = 0.425. The
        // 0.0001 keeps a level like 0.7499999 from losing its step to float error.
        return this.mostResisted * (float) Mth.floor(level * this.steps + 0.0001f) / this.steps;
    }

    /** Whether a way has not yet reached its first step. */
    public boolean fresh(UUID player, String technique, long tick) {
        // With steps 4, this means below 0.25.
        return level(player, technique, tick) * this.steps < 0.9999f;
    }

    /** Records one hit and reports the resistance it met, the steps it gained and whether it completed the way. */
    public Result learn(UUID player, String technique, float sharpness, long tick) {
        Learned learned = of(player, technique, true);
        fade(learned, tick);
        // Resistance is taken from the level before this hit, so the hit meets what it arrived at.
        float resisted = this.mostResisted * (float) Mth.floor(learned.level * this.steps + 0.0001f) / this.steps;
        // With stepShare 0.03 and steps 4, a sharpness of 0.03 gives 0.25, exactly one step, and
        // 0.06 gives two steps.
        float share = sharpness / (this.stepShare * this.steps);
        // Small hits are raised to a minimum gain, at most once every LEAST_EVERY ticks.
        if (learned.leastAt == Long.MIN_VALUE || tick - learned.leastAt >= LEAST_EVERY) {
            float least = LEAST / this.steps;
            if (share < least) {
                share = least;
                learned.leastAt = tick;
            }
        }
        float before = learned.level;
        learned.level = Math.min(1.0f, learned.level + share * this.speed);
        learned.touched = tick;
        // Example with steps 4: going from 0.2 to 0.7 gives floor(2.8001) - floor(0.8001) = 2
        // turns.
        int turns = Mth.floor(learned.level * this.steps + 0.0001f) - Mth.floor(before * this.steps + 0.0001f);
        // Completion is reported only on the hit that crosses into 1, not on later hits at the
        // top.
        return new Result(resisted, Math.max(0, turns), before < 1.0f && learned.level >= 1.0f);
    }

    /** Drops a way's level to nothing. */
    public void forget(UUID player, String technique) {
        Learned learned = of(player, technique, false);
        // The entry and its touched tick are kept. Only the level drops.
        if (learned != null) learned.level = 0.0f;
    }

    /** Keeps a way's level half a step below full. */
    public void holdBack(UUID player, String technique) {
        Learned learned = of(player, technique, false);
        // With steps 4, a level is capped at 0.875: three steps of resistance, never complete.
        // Lower levels are untouched.
        if (learned != null) learned.level = Math.min(learned.level, (this.steps - 0.5f) / this.steps);
    }

    /** Sets a way's level directly, with no hit behind it. */
    public void set(UUID player, String technique, float to, long tick) {
        Learned learned = of(player, technique, true);
        // Values outside 0 to 1 are clamped, and touched restarts the grace period.
        learned.level = Mth.clamp(to, 0.0f, 1.0f);
        learned.touched = tick;
    }

    private Wards wards(UUID player) {
        return this.wards.computeIfAbsent(player, id -> new Wards());
    }

    /** Resets a ward that has been left alone for longer than {@link #fadeTicks}. */
    private void settle(Wards wards, Ward ward, long tick) {
        int index = ward.ordinal();
        // Unlike levels, wards do not fade gradually; they reset all at once after fadeTicks of
        // idleness.
        if (tick - wards.touched[index] <= this.fadeTicks) return;
        if (wards.filled[index] <= 0.0f && !wards.through[index]) return;
        wards.filled[index] = 0.0f;
        wards.through[index] = false;
    }

    /** Adds to a ward's progress; true only on the hit that breaks through. */
    public boolean lean(UUID player, Ward ward, float sharpness, long tick) {
        Wards wards = wards(player);
        settle(wards, ward, tick);
        int index = ward.ordinal();
        // The touch is recorded even when already broken through, so repeated hits keep the ward
        // from resetting.
        wards.touched[index] = tick;
        if (wards.through[index]) return false;
        wards.filled[index] += sharpness * this.speed;
        // With DISTANCE needing 240 and speed 1, hits of sharpness 3 break through on the 80th
        // hit.
        if (wards.filled[index] < this.wardNeeds[index]) return false;
        // Progress is left above the need. filled reports 1 through the through flag.
        wards.through[index] = true;
        return true;
    }

    /** Whether a ward has been broken through. */
    public boolean through(UUID player, Ward ward, long tick) {
        Wards wards = this.wards.get(player);
        if (wards == null) return false;
        settle(wards, ward, tick);
        return wards.through[ward.ordinal()];
    }

    /** Keeps a broken-through ward from resetting by touching it now. */
    public void keep(UUID player, Ward ward, long tick) {
        Wards wards = this.wards.get(player);
        // Only an already broken-through ward is refreshed; progress that has not yet broken
        // through is not kept alive.
        if (wards != null && wards.through[ward.ordinal()]) wards.touched[ward.ordinal()] = tick;
    }

    /** A ward's progress, from 0 to 1. */
    public float filled(UUID player, Ward ward, long tick) {
        Wards wards = this.wards.get(player);
        if (wards == null) return 0.0f;
        settle(wards, ward, tick);
        // For example, INFINITY with 2 filled out of 4 reports 0.5.
        return wards.through[ward.ordinal()] ? 1.0f : Math.min(1.0f, wards.filled[ward.ordinal()] / this.wardNeeds[ward.ordinal()]);
    }

    /** The progress each ward needs to be broken through, by ward ordinal. */
    public final float[] wardNeeds = {4, 4, 240, 3};

    /**
     * Drops all learned levels and ward progress for every player.
     */
    public void clear() {
        this.learned.clear();
        this.wards.clear();
    }
}
