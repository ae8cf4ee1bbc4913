/*
 * Converts between the model's 141-unit-tall frame and world blocks, using the configured height
 * and width. Named body points are built by scaling fixed model-unit offsets to blocks and handing
 * them, with the body yaw and the feet position, to TitanShape. Each size method calls
 * ArmoredTitanConfig again, so every derived scale follows the current config. The file also holds
 * timing constants, several of them taken from ArmoredMove clip lengths, and the eased climb
 * progress used while dying.
 */
package com.oblelin.titan;

import com.oblelin.ArmoredTitanConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The armored titan's body frame: the mapping from model units to the world, and the points the
 * logic needs on the body.
 */
public final class ArmoredShape {

    private ArmoredShape() {}

    /** The model's height in model units. */
    public static final double MODEL_UNITS = 141.0;

    public static final double UNITS_PER_BLOCK = 16.0;

    /** The render scale that makes the model as tall as the configured height. */
    public static float scale() {
        // The model is 141 / 16 = 8.8125 blocks tall at scale 1, so a configured height of 16
        // gives a scale of about 1.816.
        return (float) (heightBlocks() / (MODEL_UNITS / UNITS_PER_BLOCK));
    }

    /** The configured height, in blocks. */
    public static double heightBlocks() {
        return ArmoredTitanConfig.number(ArmoredTitanKey.HEIGHT);
    }

    /** The configured width, in blocks. */
    public static double widthBlocks() {
        return ArmoredTitanConfig.number(ArmoredTitanKey.WIDTH);
    }

    /** Blocks per model unit at the configured height. */
    public static double blocksPerUnit() {
        // A height of 14.1 blocks gives 0.1 blocks per model unit.
        return heightBlocks() / MODEL_UNITS;
    }

    /** The hit box height while standing. */
    public static float standingHeight() {
        return (float) heightBlocks();
    }

    /** The hit box height once collapsed. */
    public static float collapsedHeight() {
        // The collapsed box is 95/141 of the standing height, so about 10.78 blocks for a height
        // of 16.
        return (float) (heightBlocks() * 95.0 / MODEL_UNITS);
    }

    // --- points on the body, in model units ------------------------------------------------------

    private static final double RIDER_UP = 126.8;
    private static final double RIDER_BACK = 2.6;

    public static final double FALLEN_TOP = 89.0;
    public static final double FALLEN_FORWARD = 23.4;
    public static final double FALLEN_THICKNESS = 16.0;

    private static final double NAPE_UP = 126.8;
    private static final double NAPE_BACK = 4.8;

    private static final double HAND_SIDE = 24.5;
    private static final double HAND_UP = 73.0;

    private static final double SHOULDER_UP = 116.0;

    private static final double FOOT_SIDE = 9.5;
    private static final double FOOT_FORWARD = 4.0;

    private static final double HEAD_UP = 134.0;

    public static Vec3 riderPoint(Vec3 bottom, float bodyYawDegrees) {
        double scale = blocksPerUnit();
        // Only up and back offsets are given here, scaled to blocks before they are passed.
        return TitanShape.point(bottom, bodyYawDegrees, RIDER_UP * scale, RIDER_BACK * scale);
    }

    /** The back of the neck. */
    public static Vec3 napePoint(Vec3 bottom, float bodyYawDegrees) {
        double scale = blocksPerUnit();
        return TitanShape.point(bottom, bodyYawDegrees, NAPE_UP * scale, NAPE_BACK * scale);
    }

    /** The top of the head. */
    public static Vec3 headPoint(Vec3 bottom, float bodyYawDegrees) {
        double scale = blocksPerUnit();
        return TitanShape.point(bottom, bodyYawDegrees, HEAD_UP * scale, 0.0);
    }

    /** Where the rider is let go from the fallen body. */
    public static Vec3 releasePoint(Vec3 bottom, float bodyYawDegrees) {
        double scale = blocksPerUnit();
        return TitanShape.point(bottom, bodyYawDegrees,
                FALLEN_TOP * scale, -FALLEN_FORWARD * scale);
    }

    /** Where either fist is. */
    public static Vec3 handPoint(Vec3 bottom, float bodyYawDegrees, boolean left) {
        double scale = blocksPerUnit();
        // left picks the sign of the sideways offset, +24.5 or -24.5 model units, at the height
        // of the hands.
        return TitanShape.pointAt(bottom, bodyYawDegrees,
                (left ? HAND_SIDE : -HAND_SIDE) * scale, HAND_UP * scale, 0.0);
    }

    /** Where either shoulder is. */
    public static Vec3 shoulderPoint(Vec3 bottom, float bodyYawDegrees, boolean left) {
        double scale = blocksPerUnit();
        return TitanShape.pointAt(bottom, bodyYawDegrees,
                (left ? HAND_SIDE : -HAND_SIDE) * scale, SHOULDER_UP * scale, 0.0);
    }

    /** Where either foot touches the ground. */
    public static Vec3 footPoint(Vec3 bottom, float bodyYawDegrees, boolean left) {
        double scale = blocksPerUnit();
        // The height is a fixed 0.2 blocks rather than scaled, so the point stays just above the
        // ground at any configured size.
        return TitanShape.pointAt(bottom, bodyYawDegrees,
                (left ? FOOT_SIDE : -FOOT_SIDE) * scale, 0.2, -FOOT_FORWARD * scale);
    }

    /** A point given in model units, for geometry that is not one of the points above. */
    public static Vec3 bodyPoint(Vec3 bottom, float bodyYawDegrees, double side, double up, double back) {
        double scale = blocksPerUnit();
        return TitanShape.pointAt(bottom, bodyYawDegrees, side * scale, up * scale, back * scale);
    }

    // --- timing, in ticks ------------------------------------------------------------------------

    public static final int BITE_TICKS = 40;

    public static final int STRIKE_SOUND_LEAD = 6;

    /**
     * Taken from the move lengths, so a change to those clips carries over here.
     */
    public static final int FORM_UP_TICKS = ArmoredMove.FORM_UP.length;
    public static final int DEATH_TICKS = ArmoredMove.DEATH.length;
    public static final int RELEASE_TICK = ArmoredMove.PLAYER_RELEASED;
    public static final int CLIMB_START = 70;

    /**
     * How far the climb has gone: 0 before dying, 1 as a corpse, and eased from 0 to 1 between
     * {@link #CLIMB_START} and {@link #RELEASE_TICK} while dying.
     */
    public static float climb(TitanPhase phase, long tick) {
        if (phase == TitanPhase.CORPSE) {
            return 1.0F;
        }
        if (phase != TitanPhase.DYING) {
            return 0.0F;
        }
        // Linear progress from tick 70 to tick 104, clamped to 0 before and 1 after. The next line
        // eases it: at tick 87, 0.5 stays 0.5, and at tick 78, about 0.235 becomes about 0.14.
        float progress = Mth.clamp((tick - CLIMB_START) / (float) (RELEASE_TICK - CLIMB_START), 0.0F, 1.0F);
        return progress * progress * (3.0F - 2.0F * progress);
    }
}
