/*
 * Computes where the world cut's effects are and how strong they are, from a WorldCutShape and an
 * age in ticks. No state is kept, so each call repeats for the same inputs. Phase boundaries come
 * from the shape (scales, repulsion, stars, hush, charge) and are turned into progress values by
 * WorldCutShape.smooth and span. chest and meeting anchor the positions. mark, star and spectrum
 * build the aura marks, the two falling stars and their colours on those anchors.
 */
package com.oblelin.client;

import com.oblelin.entity.WorldCutShape;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure functions giving the positions and strengths of the world cut's visual elements at a
 * given age.
 */
public final class WorldCutPose {

    /** Number of aura mark slots. */
    public static final int MARKS = 10;
    /**
     * Scales a star's starting height: at fall 0 it sits 0.85 times this, 14.45 blocks, above the
     * meeting point.
     */
    public static final float STAR_TOP = 17;

    private WorldCutPose() {}

    /** One aura mark: position, direction, length, alpha and hue. */
    public record Mark(Vec3 at, Vec3 along, float length, float alpha, float hue) {}

    /** A point 1.6 blocks behind the focus, looking along half the pitch. */
    public static Vec3 chest(Vec3 focus, float yawDeg, float pitchDeg) {
        return focus.subtract(Vec3.directionFromRotation(pitchDeg * 0.5F, yawDeg).scale(1.6));
    }

    /** Flat forward and right directions, unaffected by pitch. */
    public static Vec3 forward(float yawDeg) {
        return Vec3.directionFromRotation(0, yawDeg);
    }

    public static Vec3 right(float yawDeg) {
        return Vec3.directionFromRotation(0, yawDeg + 90);
    }

    /** Deterministic noise in [0, 1) from an index and a salt. */
    public static float hash(int index, int salt) {
        // Same formula as WorldCutHud.hash, so equal arguments give equal values in both.
        return Mth.frac(Mth.sin(index * 12.9898F + salt * 78.233F) * 43758.5453F);
    }

    public static float auraLevel(WorldCutShape shape, float age) {
        // The product of three factors: one over the first 70% of scales, a middle that loses up
        // to a quarter between scales and starsStart, and an out factor from hushStart to charge.
        float in = WorldCutShape.smooth(age, 0, shape.scales * 0.7F);
        // From hushStart on, the middle factor is held at 0.75.
        float middle = age < shape.hushStart() ? 1 - 0.25F * WorldCutShape.smooth(age, shape.scales,
                shape.starsStart()) : 0.75F;
        float out = 1 - WorldCutShape.smooth(age, shape.hushStart(), shape.charge());
        return in * middle * out;
    }

    /** 0..1 pulse peaking at {@code age == shape.scales}. */
    public static float auraPeak(WorldCutShape shape, float age) {
        // A Gaussian 5 ticks wide: 5 ticks either side of scales gives about 0.37, and 10 ticks
        // about 0.02.
        float t = (age - shape.scales) / 5;
        return (float) Math.exp(-t * t);
    }

    /** One mark for slot {@code i}, or null while it rests between appearances. Pure. */
    public static Mark mark(WorldCutShape shape, int i, float age, Vec3 chest, float yawDeg) {
        float level = auraLevel(shape, age);
        if (level <= 0.03F) {
            return null;
        }
        // Each slot has its own period of 8 to 16 ticks and its own phase shift, so the slots do
        // not blink together.
        float period = 8 + 8 * hash(i, 11);
        float shifted = age + hash(i, 12) * period;
        int cycle = (int) Math.floor(shifted / period);
        float phase = shifted - cycle * period;
        // Example: at level 1 the threshold is 1, so no cycle is skipped; at level 0.2 it is 0.4,
        // so about 60% of cycles are skipped.
        if (hash(i * 31 + cycle, 13) > 0.25F + 0.75F * level) {
            return null; // Skipped this cycle; more marks appear as the aura level rises.
        }
        float life = 3.2F; // Ticks a mark stays visible each cycle.
        if (phase > life) {
            return null;
        }
        // A half sine: alpha rises from 0 to 1 and back to 0 over the 3.2 visible ticks.
        float env = (float) Math.sin(Math.PI * phase / life);
        // Angle, radius, height, tilt and length are rolled again each cycle by mixing the cycle
        // into the index.
        float a = hash(i * 17 + cycle, 14) * Mth.TWO_PI;
        float radius = 1.8F + 3.4F * hash(i * 17 + cycle, 15);
        // Placed on a circle 1.8 to 5.2 blocks around the chest, from 0.6 below it to 2.4 above
        // it.
        Vec3 at = chest.add(Mth.cos(a) * radius, -0.6F + 3 * hash(i * 17 + cycle, 16),
                Mth.sin(a) * radius);
        float tilt = (hash(i * 17 + cycle, 17) - 0.5F) * 2.2F;
        Vec3 side = new Vec3(-Mth.sin(a), 0, Mth.cos(a)); // Horizontal tangent to the circle.
        Vec3 along = side.scale(Mth.cos(tilt)).add(0, Mth.sin(tilt), 0).normalize();
        float length = 1.6F + 3.0F * hash(i * 17 + cycle, 18);
        return new Mark(at, along, length,
                env * Math.min(1, 0.4F + level) * (1 + 0.6F * auraPeak(shape, age)), hash(i, 19));
    }

    /** Progress from the start of repulsion up to the blast. */
    public static float compress(WorldCutShape shape, float age) {
        return WorldCutShape.span(age, shape.repulsionStart(), blastAt(shape));
    }

    /** The discharge moment: 90% through the repulsion. */
    public static int blastAt(WorldCutShape shape) {
        // Example: a repulsion of 40 starting at tick 100 blasts at tick 136.
        return shape.repulsionStart() + Math.round(shape.repulsion * 0.9F);
    }

    /** Progress over the 22 ticks after the blast. */
    public static float blastSpan(WorldCutShape shape, float age) {
        return WorldCutShape.span(age, blastAt(shape), blastAt(shape) + 22);
    }

    /** Fall progress of star {@code which}, from its birth until just before the hush. */
    public static float starFall(WorldCutShape shape, int which, float age) {
        // Star 0 is born one tick after starsStart and star 1 nine ticks after, so they start in
        // turn but both finish at hushStart - 1.
        float born = shape.starsStart() + (which == 0 ? 1 : 9);
        float to = shape.hushStart() - 1;
        return WorldCutShape.span(age, born, to);
    }

    /** Fade-in of star {@code which} over its first 6 ticks. */
    public static float starBirth(WorldCutShape shape, int which, float age) {
        float born = shape.starsStart() + (which == 0 ? 1 : 9);
        return WorldCutShape.smooth(age, born, born + 6);
    }

    /** Where the stars meet: ahead of the chest and slightly raised. */
    public static Vec3 meeting(Vec3 chest, float yawDeg) {
        return chest.add(forward(yawDeg).scale(1.6)).add(0, 0.55, 0);
    }

    /**
     * Position of star {@code which}: it spirals down from {@link #STAR_TOP} onto the meeting
     * point and ends up orbiting its partner there.
     */
    public static Vec3 star(WorldCutShape shape, int which, float fall, Vec3 meeting, float yawDeg, float age) {
        float side = which == 0 ? 1 : -1;
        Vec3 forward = forward(yawDeg);
        Vec3 r = right(yawDeg);
        // Smoothstep of fall; amount runs from 1 to 0 as the star descends.
        float eased = fall * fall * (3 - 2 * fall);
        float amount = 1 - eased;
        float turn = age * 0.11F + which * Mth.PI + amount * 3.2F * side;
        // The spiral radius shrinks with amount squared, from 6.5 blocks at the top to 0 at the
        // meeting; the forward part is squashed to 80%.
        float swirl = 6.5F * amount * amount;
        Vec3 offset = r.scale(Mth.cos(turn) * swirl).add(forward.scale(Mth.sin(turn) * swirl * 0.8F));
        Vec3 high = new Vec3(0, STAR_TOP * amount * (1 - 0.15F * amount), 0);
        float gap = 0.42F * (1 - 0.35F * WorldCutShape.smooth(fall, 0.92F, 1));
        // The stars are half a turn apart on the orbit, so they sit on opposite sides of the
        // meeting point.
        float orbit = age * 0.5F + which * Mth.PI;
        Vec3 pair = r.scale(Mth.cos(orbit) * gap).add(new Vec3(0, Mth.sin(orbit) * gap * 0.55F, 0));
        // The orbit offset only blends in over the last 40% of the fall.
        return meeting.add(offset).add(high).add(pair.scale(WorldCutShape.smooth(fall, 0.6F, 1)));
    }

    /** Progress through the hush phase. */
    public static float hush(WorldCutShape shape, float age) {
        return WorldCutShape.span(age, shape.hushStart(), shape.charge());
    }

    /** Hue to RGB, each channel lifted so no colour goes fully black. */
    public static float[] spectrum(float hue) {
        // The hue is wrapped into [0, 1), and each channel is a clamped triangle across the six
        // sixths of the wheel.
        float h = hue - (float) Math.floor(hue), r = Mth.clamp(Math.abs(h * 6 - 3) - 1, 0, 1),
                g = Mth.clamp(2 - Math.abs(h * 6 - 2), 0, 1), b = Mth.clamp(2 - Math.abs(h * 6 - 4), 0, 1);
        // Example: hue 0 gives r 1, g 0 and b 0, lifted to 1, 0.15 and 0.15.
        return new float[]{0.15F + 0.85F * r, 0.15F + 0.85F * g, 0.15F + 0.85F * b};
    }

}
