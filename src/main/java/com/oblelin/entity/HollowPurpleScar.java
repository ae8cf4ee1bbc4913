/*
 * Holds the ground state left by one beam. It keeps hidden blocks keyed by position, scarred
 * columns keyed by a packed x/z long, and rubble pieces whose position, velocity and rotation are
 * changed in place elsewhere. mark decides which column keeps a key and caps how many different
 * columns exist.
 */
package com.oblelin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a beam leaves on the ground: scarred columns, one entry per x/z column rather than per
 * block, hidden blocks with their states, and flying rubble.
 */
public final class HollowPurpleScar {

    /** Blocks kept out of view, with the states they had. */
    public final Map<BlockPos, BlockState> hidden = new HashMap<>();

    /** Most columns tracked at once. */
    public static final int MAX_COLUMNS = 5_000;

    /**
     * Keyed by key(x, z), so each x/z column has at most one entry.
     */
    public final Map<Long, Column> columns = new HashMap<>();

    public final List<Rubble> rubble = new ArrayList<>();

    public int plantsUntil;

    public boolean restored;

    /**
     * mark compares strength, then born + life, which is the tick the column ends.
     */
    public record Column(int x, int z, float top, int light, int born, int life, float strength) {
    }

    // ------------------------------------------------------------------------------ One debris

    /** One piece of rubble in the air: a block with a rotation and a fall. */
    public static final class Rubble {
        public double x;
        public double y;
        public double z;
        public float velocityX;
        public float velocityY;
        public float velocityZ;
        public float rotationX;
        public float rotationY;
        public float rotationZ;
        public float spinX;
        public float spinY;
        public float spinZ;
        public final float size;
        public final BlockState state;
        public final int born;
        public final int life;
        /** Where the ground is, so that a fall stops there. */
        public double ground;
        public boolean rested;

        /**
         * Velocity, rotation and spin start at zero and rested at false; callers set them after
         * construction.
         */
        public Rubble(double x, double y, double z, float size, BlockState state, int born, int life, double ground) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.size = size;
            this.state = state;
            this.born = born;
            this.life = life;
            this.ground = ground;
        }
    }

    public static long key(int x, int z) {
        // x goes in the high 32 bits and z is masked into the low 32, so a negative z does not
        // sign-extend over x: x 1, z -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Keeps a column unless the one already there is at least as strong and lasts at least as long.
     * New columns are dropped once {@link #MAX_COLUMNS} is reached.
     */
    public void mark(Column column) {
        long key = key(column.x(), column.z());
        Column old = columns.get(key);
        // At the cap, only new keys are refused; columns already tracked can still be replaced.
        if (old == null && columns.size() >= MAX_COLUMNS) {
            return;
        }
        // Example: an old column of strength 0.8 ending at tick 120 is replaced by one of strength
        // 0.5 ending at 150, because it lasts longer even though it is weaker. Exact ties keep the
        // old one.
        if (old == null
                || old.strength() < column.strength()
                || old.born() + old.life() < column.born() + column.life()) {
            columns.put(key, column);
        }
    }
}
