/*
 * Describes one action the brain can take: its name, optional technique and move, plus tuning
 * fields set by chained builder methods that each return the same act. fits filters the target by
 * flat distance, height difference and bearing, begin plays the move, and tick is called every
 * tick until it returns true, after which stop runs. Subclasses supply tick and may override the
 * others.
 */
package com.oblelin.boss;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One thing the brain can do: a move to play, the range and cooldown it is picked under, and what it does each tick while it runs.
 */
public abstract class Act {
    /** Its name. */
    public final String name;
    /** The technique it belongs to, or null. */
    @Nullable
    public final Technique technique;
    /** The move that plays it. */
    public final MahoragaMove move;
    /** The nearest flat distance to the target it is used from. */
    public double near;
    /** The farthest flat distance to the target it is used from. */
    public double far = 4.4;
    /** The ticks that must pass before it again. */
    public int cooldown = 100;
    /** Weights the brain picks it by. */
    public final float[] weight = {1, 1, 1};
    /** Whether it closes in on the target. */
    public boolean closes;
    /** The reach it covers around the target, 0 for none. */
    public double area;

    protected Act(String name, @Nullable Technique technique, MahoragaMove move) {
        this.name = name;
        this.technique = technique;
        this.move = move;
    }

    /**
     * Both bounds are inclusive in fits. Without a call the range is 0 to 4.4.
     */
    public Act range(double near, double far) {
        this.near = near;
        this.far = far;
        return this;
    }

    public Act every(int ticks) {
        this.cooldown = ticks;
        return this;
    }

    /**
     * Writes into the existing final array, so the three weights change in place.
     */
    public Act likes(float first, float second, float third) {
        this.weight[0] = first;
        this.weight[1] = second;
        this.weight[2] = third;
        return this;
    }

    public Act closing() {
        this.closes = true;
        return this;
    }

    public Act around(double reach) {
        this.area = reach;
        return this;
    }

    /** Whether the target is within range, height and bearing for it. */
    public boolean fits(MahoragaBrain brain, LivingEntity target, double dist, double above, float angle) {
        // With the default range, a target 3 away, 1 above and 30 degrees off fits. One exactly
        // 2.5 below or exactly 60 degrees off does not, since those bounds are strict. The brain
        // and target are unused here.
        return dist >= this.near && dist <= this.far && above > -2.5 && above < 3.2 && Math.abs(angle) < 60.0F;
    }

    /** Starts it by playing its move. */
    public void begin(MahoragaBrain brain) {
        // The move is played at the start only; whatever follows is left to tick.
        brain.play(this.move);
    }

    /** Called every tick it runs; true once it is finished. */
    public abstract boolean tick(MahoragaBrain brain, int age);

    /** Called when it stops. */
    public void stop(MahoragaBrain brain) {
    }

    /**
     * True for every act unless a subclass overrides it.
     */
    public boolean breaks(MahoragaBrain brain) {
        return true;
    }
}
