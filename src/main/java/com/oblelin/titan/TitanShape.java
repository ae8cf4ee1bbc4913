/*
 * Holds the attack titan's size, its timing constants in ticks, and the body points derived from
 * them. Yaw-relative offsets become world positions through point and pointAt; offsets given in
 * model units are scaled by BLOCKS_PER_UNIT first. It also decides per lifecycle phase which inner
 * bones show.
 */
package com.oblelin.titan;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TitanShape {
    public static final float SCALE = 2.5f;
    public static final float BLOCKS_PER_UNIT = 0.15625f;
    public static final float WIDTH = 3.6f;
    public static final float HEIGHT = 16.0f;
    // Rider and nape offsets are in model units; release offsets are in blocks.
    private static final double RIDER_UP = 81.4;
    private static final double RIDER_BACK = 2.2;
    private static final double NAPE_UP = 82.2;
    private static final double NAPE_BACK = 4.4;
    private static final double RELEASE_UP = 10.3;
    private static final double RELEASE_BACK = -1.75;

    public static final int BITE_TICKS = 36;
    public static final int SHIFT_SOUND_LEAD = 6;
    public static final int PILLAR_TICKS = 88;
    public static final int FORM_UP_TICKS = 160;
    public static final int RELEASE_TICK = 104;
    public static final int DEATH_TICKS = 120;

    private TitanShape() {
    }

    /**
     * At yaw 0, forward is +Z, and a positive back offset moves toward -Z. For example, feet at
     * z=0 with back 2 gives z=-2.
     */
    public static Vec3 point(Vec3 feet, float yaw, double up, double back) {
        double radians = yaw * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin((float) radians);
        double forwardZ = Mth.cos((float) radians);
        return feet.add(-forwardX * back, up, -forwardZ * back);
    }

    /**
     * The left offset runs at right angles to the facing direction. At yaw 0, a left of 1 adds 1
     * to x.
     */
    public static Vec3 pointAt(Vec3 feet, float yaw, double left, double up, double back) {
        double radians = yaw * Mth.DEG_TO_RAD;
        Vec3 base = point(feet, yaw, up, back);
        return base.add(Mth.cos((float) radians) * left, 0.0, Mth.sin((float) radians) * left);
    }

    public static Vec3 riderPoint(Vec3 feet, float yaw) {
        // Example: 81.4 units up is 12.71875 blocks, and 2.2 units back is 0.34375 blocks.
        return point(feet, yaw, RIDER_UP * BLOCKS_PER_UNIT, RIDER_BACK * BLOCKS_PER_UNIT);
    }

    public static Vec3 napePoint(Vec3 feet, float yaw) {
        return point(feet, yaw, NAPE_UP * BLOCKS_PER_UNIT, NAPE_BACK * BLOCKS_PER_UNIT);
    }

    public static Vec3 releasePoint(Vec3 feet, float yaw) {
        // These offsets are already in blocks. The negative back value places the point 1.75
        // blocks in front of the feet.
        return point(feet, yaw, RELEASE_UP, RELEASE_BACK);
    }

    public static Vec3 forward(float yaw) {
        double radians = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin((float) radians), 0.0, Mth.cos((float) radians));
    }

    /**
     * Bones whose names end in _muscle or _skeleton.
     */
    public static boolean isInnerLayer(String bone) {
        return bone.endsWith("_muscle") || bone.endsWith("_skeleton");
    }

    /**
     * Every bone shows while forming. None show while biting or alive, and only neck_muscle shows
     * while dying or as a corpse.
     */
    public static boolean showsLayer(TitanPhase phase, String bone) {
        return switch (phase) {
            case FORMING -> true;
            case BITING -> false;
            case DYING, CORPSE -> bone.equals("neck_muscle");
            case ALIVE -> false;
        };
    }
}
