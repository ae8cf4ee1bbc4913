/*
 * Converts fixed spots on the Colossal Titan model, given in model units, into world points for a
 * body of the configured height. blocksPerUnit divides the configured height by the model's 136
 * units, and each point method scales its offsets by that before handing them, with the feet and
 * yaw, to TitanShape. The rider and the nape use the two-offset point; hands, feet and steam use
 * pointAt with a side offset first. climb eases the rise of the dying body between two ticks of
 * the death.
 */
package com.oblelin.titan;

import com.oblelin.ColossalTitanConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Where things sit against the body, in model units. The model stands 136 units.
 */
public final class ColossalShape
{
    /** The model's own height. */
    public static final double MODEL_UNITS = 136.0;
    /**
     * 136 units at 16 to a block make 8.5 blocks, the height scale() treats as scale 1.
     */
    public static final double UNITS_PER_BLOCK = 16.0;

    /** Where the rider sits, just in front of the nape. */
    private static final double RIDER_UP = 120.4;
    private static final double RIDER_BACK = 3.8;

    /** The nape itself. */
    private static final double NAPE_UP = 121.5;
    private static final double NAPE_BACK = 6.8;

    /**
     * The side offset is mirrored by sign for the left and the right hand.
     */
    private static final double HAND_SIDE = 19.6;
    private static final double HAND_UP = 45.6;

    private static final double FOOT_SIDE = 6.0;
    private static final double FOOT_BACK = -3.0;

    /** Where the rider is let out of the fallen body: how high, and how far ahead of the feet. */
    public static final double FALLEN_TOP = 99.0;
    public static final double FALLEN_FORWARD = 35.7;
    public static final double FALLEN_THICKNESS = 14.0;

    public static final int BITE_TICKS = 44;
    public static final int BLAST_SOUND_LEAD = 8;

    public static final int FORM_UP_TICKS = 180;
    public static final int DEATH_TICKS = 150;

    /** The tick of the death the rider is let out at. */
    public static final int RELEASE_TICK = DEATH_TICKS - 60 + 24;

    /** The tick of the death the climb starts at. */
    public static final int CLIMB_START = 76;

    private ColossalShape()
    {
    }

    /** The titan's height in blocks, from the config. */
    public static double heightBlocks()
    {
        return ColossalTitanConfig.number(ColossalTitanKey.HEIGHT);
    }

    /** The titan's width in blocks, from the config. */
    public static double widthBlocks()
    {
        return ColossalTitanConfig.number(ColossalTitanKey.WIDTH);
    }

    /** The render scale; at scale 1 the model stands 8.5 blocks. */
    public static float scale()
    {
        // A height of 17 blocks gives scale 2.0.
        return (float) (heightBlocks() / 8.5);
    }

    public static double blocksPerUnit()
    {
        // A 68 block titan has 0.5 blocks per unit, so the rider sits 120.4 × 0.5 = 60.2 blocks
        // up.
        return heightBlocks() / MODEL_UNITS;
    }

    public static float standingHeight()
    {
        return (float) heightBlocks();
    }

    /** The height of the fallen body: 105 of the model's 136 units. */
    public static float collapsedHeight()
    {
        // For a 68 block titan, 68 × 105 / 136 = 52.5 blocks.
        return (float) (heightBlocks() * 105.0 / MODEL_UNITS);
    }

    public static Vec3 riderPoint(Vec3 feet, float yaw)
    {
        double perUnit = blocksPerUnit();
        return TitanShape.point(feet, yaw, RIDER_UP * perUnit, RIDER_BACK * perUnit);
    }

    public static Vec3 napePoint(Vec3 feet, float yaw)
    {
        double perUnit = blocksPerUnit();
        return TitanShape.point(feet, yaw, NAPE_UP * perUnit, NAPE_BACK * perUnit);
    }

    public static Vec3 releasePoint(Vec3 feet, float yaw)
    {
        double perUnit = blocksPerUnit();
        // The back offset is negated, so the release point lies ahead of the feet.
        return TitanShape.point(feet, yaw, FALLEN_TOP * perUnit, -FALLEN_FORWARD * perUnit);
    }

    public static Vec3 handPoint(Vec3 feet, float yaw, boolean left)
    {
        double perUnit = blocksPerUnit();
        return TitanShape.pointAt(feet, yaw, (left ? HAND_SIDE : -HAND_SIDE) * perUnit, HAND_UP * perUnit, 0.0);
    }

    public static Vec3 footPoint(Vec3 feet, float yaw, boolean left)
    {
        double perUnit = blocksPerUnit();
        // The foot's height is a fixed 0.2 blocks and is not scaled with the titan.
        return TitanShape.pointAt(feet, yaw, (left ? FOOT_SIDE : -FOOT_SIDE) * perUnit, 0.2, FOOT_BACK * perUnit);
    }

    /** The point steam comes from for the given marker. */
    public static Vec3 steamPoint(Vec3 feet, float yaw, int marker)
    {
        // Marker 1, and any marker without its own case, uses this spot near the nape. Markers 2
        // and 3 mirror each other across the body.
        double left = 0.0;
        double up = 124.0;
        double back = 7.0;
        switch (marker)
        {
            case 2 -> { left = -20.0; up = 104.0; back = 1.0; }
            case 3 -> { left = 20.0; up = 104.0; back = 1.0; }
            case 4 -> { left = 0.0; up = 98.0; back = 11.0; }
            case 5 -> { left = 0.0; up = 116.6; back = -13.9; }
            default -> { }
        }

        double perUnit = blocksPerUnit();
        return TitanShape.pointAt(feet, yaw, left * perUnit, up * perUnit, back * perUnit);
    }

    /**
     * How far the climb of the dying body has come, from 0 to 1, eased at both ends. It runs from
     * CLIMB_START to RELEASE_TICK of the death, and is 1 once the body is a corpse.
     */
    public static float climb(TitanPhase phase, long phaseAge)
    {
        if (phase == TitanPhase.CORPSE)
        {
            return 1.0F;
        }

        if (phase != TitanPhase.DYING)
        {
            return 0.0F;
        }

        // The climb spans 114 - 76 = 38 ticks, and the clamp holds it at 0 before it starts and at
        // 1 after it ends. At phase age 95, progress is 19 / 38 = 0.5.
        float progress = Mth.clamp((phaseAge - CLIMB_START) / (float) (RELEASE_TICK - CLIMB_START),
            0.0F, 1.0F);
        // The smoothstep curve eases both ends. 0.5 maps to 0.25 × 2 = 0.5, and 0.25 maps to about
        // 0.156.
        return progress * progress * (3.0F - 2.0F * progress);
    }
}
