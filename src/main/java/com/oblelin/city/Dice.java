/*
 * Gives the city builders two kinds of seeded randomness. upTo, between, unit, chance and pick
 * draw in turn from one java.util.Random, so their results depend on how many draws came before.
 * at, patch and mix instead hash the seed with a position and a salt and never touch that
 * sequence, so they give the same answer for a place however often or late they are asked.
 */
package com.oblelin.city;

import java.util.Random;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Seeded randomness for the city: a sequence drawn from the seed, and numbers that depend only on the seed and a
 * place.
 */
public final class Dice {
    private final Random random;
    private final long seed;

    public Dice(long seed) {
        this.seed = seed;
        Random here = new Random();
        here.setSeed(seed);
        this.random = here;
    }

    /**
     * Bounds of 1 or less return 0 without drawing, so the sequence is not advanced.
     */
    public int upTo(int bound) {
        return bound <= 1 ? 0 : random.nextInt(bound);
    }

    public int between(int low, int high) {
        // between(3, 5) draws upTo(3) and gives 3, 4 or 5; when high is below low it returns low.
        return low + upTo(high - low + 1);
    }

    public float unit() {
        return random.nextFloat();
    }

    public boolean chance(double odds) {
        return random.nextDouble() < odds;
    }

    public <T> T pick(T[] from) {
        return from[upTo(from.length)];
    }

    public long seed() {
        return seed;
    }

    /**
     * A number in [0, 1) for a place, salted so that different uses do not line up. Asking again gives the same
     * answer.
     */
    public float at(int x, int y, int z, int salt) {
        long hash = seed + salt * -7046029254386353131L;
        hash ^= x * -2960836687051489901L;
        hash = Long.rotateLeft(hash, 23) * -4417276706812531889L;
        hash ^= y * 1609587929392839161L;
        hash = Long.rotateLeft(hash, 29) * -7046029254386353131L;
        hash ^= z * -49064778989728563L;
        hash ^= hash >>> 32;
        hash *= -2960836687051489901L;
        hash ^= hash >>> 29;
        // The top 24 bits divided by 2^24 give a float at least 0 and below 1.
        return (hash >>> 40) / (float) (1 << 24);
    }

    /** Smoothly varying noise over cells of the given size. */
    public float patch(int x, int z, int size, int salt) {
        int cellX = Math.floorDiv(x, size);
        int cellZ = Math.floorDiv(z, size);
        // The blend is the position within the cell, from 0 toward 1, also for negatives: x -3
        // with size 10 falls in cell -1 at 0.7.
        float blendX = (x - cellX * size) / (float) size;
        float blendZ = (z - cellZ * size) / (float) size;
        // Eases the blend so slopes flatten at cell edges and neighbouring cells meet smoothly;
        // 0.5 stays 0.5.
        blendX = blendX * blendX * (3 - 2 * blendX);
        blendZ = blendZ * blendZ * (3 - 2 * blendZ);
        // Corner values come from at with y fixed at 0, so neighbouring cells share their corners
        // and the noise has no seams.
        float northWest = at(cellX, 0, cellZ, salt);
        float northEast = at(cellX + 1, 0, cellZ, salt);
        float southWest = at(cellX, 0, cellZ + 1, salt);
        float southEast = at(cellX + 1, 0, cellZ + 1, salt);
        return (northWest + (northEast - northWest) * blendX) * (1 - blendZ)
                + (southWest + (southEast - southWest) * blendX) * blendZ;
    }

    /** Picks one state for a place by weight; the arguments alternate state and weight. */
    public BlockState mix(int x, int y, int z, int salt, Object... weighted) {
        int total = 0;
        for (int i = 1; i < weighted.length; i += 2) {
            total += (Integer) weighted[i];
        }
        // Weights must be Integers. For (A, 3, B, 1) the total is 4; a roll of 3.2 passes A,
        // leaving 0.2, then drops below zero at B.
        float roll = at(x, y, z, salt) * total;
        for (int i = 0; i < weighted.length; i += 2) {
            roll -= (Integer) weighted[i + 1];
            if (roll < 0) {
                return (BlockState) weighted[i];
            }
        }
        // Reached only when no weight takes the roll below zero, as when all weights are zero.
        return (BlockState) weighted[0];
    }
}
