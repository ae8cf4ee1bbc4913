/*
 * Works out which plate zone a world hit lands on, and stores each zone's damage stage. zoneHit
 * turns the contact point into model units in the body's own frame (left, up, back), using the
 * body yaw and ArmoredShape's blocks per unit. When joints are exposed it returns null for a bare
 * joint; otherwise it returns the zone whose box lies nearest. stage and withStage read and write
 * a two-bit field per zone at bit ordinal times two. The 16 zones fill all 32 bits of the int, so
 * adding or reordering zones changes the packed layout.
 */
package com.oblelin.titan;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The armored titan's plates: which body zone a hit lands on, and each zone's damage stage packed
 * two bits per zone into one int.
 */
public final class ArmoredPlates {

    /**
     * Stages run 0 to 3, which is exactly what two bits hold.
     */
    public static final int WHOLE = 0;
    public static final int CRACKED = 1;
    public static final int SHATTERED = 2;
    public static final int BROKEN = 3;

    private static final int BITS_PER_ZONE = 2;
    private static final int STAGE_MASK = (1 << BITS_PER_ZONE) - 1;

    // The bare joints, in model units: under the arms, the elbows, and behind the knees.
    private static final double UNDERARM_LEFT_LEAST = 16.0;
    private static final double UNDERARM_LEFT_MOST = 22.0;
    private static final double UNDERARM_UP_LEAST = 100.0;
    private static final double UNDERARM_UP_MOST = 114.0;
    private static final double ELBOW_LEFT_LEAST = 18.0;
    private static final double ELBOW_LEFT_MOST = 32.0;
    private static final double ELBOW_UP_LEAST = 89.0;
    private static final double ELBOW_UP_MOST = 96.0;
    private static final double KNEE_LEFT_LEAST = 3.0;
    private static final double KNEE_LEFT_MOST = 16.0;
    private static final double KNEE_UP_LEAST = 36.0;
    private static final double KNEE_UP_MOST = 47.0;
    private static final double KNEE_BACK_LEAST = 3.0;

    /** A plated part of the body, as a box in model units relative to the feet. */
    public enum Zone {

        /**
         * Box bounds are left, up and back ranges in model units measured from the feet. The head
         * is the only zone whose plates do not fall.
         */
        HEAD("head", false, -6, 6, 127, 141, -7, 7),

        CHEST("chest", true, -22, 22, 96, 124, -16, 12),
        WAIST("waist", true, -15, 15, 76, 96, -12, 10),
        HIPS("hips", true, -18, 18, 60, 76, -12, 10),

        RIGHT_ARM("right_arm", true, -33, -19, 92, 123, -9, 9),
        LEFT_ARM("left_arm", true, 19, 33, 92, 123, -9, 9),
        RIGHT_FOREARM("right_forearm", true, -32, -19, 73, 93, -8, 8),
        LEFT_FOREARM("left_forearm", true, 19, 32, 73, 93, -8, 8),
        RIGHT_HAND("right_hand", true, -31, -18, 60, 74, -8, 7),
        LEFT_HAND("left_hand", true, 18, 31, 60, 74, -8, 7),

        RIGHT_LEG("right_leg", true, -19, -1, 42, 66, -12, 10),
        LEFT_LEG("left_leg", true, 1, 19, 42, 66, -12, 10),
        RIGHT_SHIN("right_shin", true, -16, -4, 10, 42, -11, 11),
        LEFT_SHIN("left_shin", true, 4, 16, 10, 42, -11, 11),
        RIGHT_FOOT("right_foot", true, -16, -4, 0, 10, -16, 7),
        LEFT_FOOT("left_foot", true, 4, 16, 0, 10, -16, 7);

        /** The model bone this zone covers. */
        public final String bone;
        /** Whether this zone's plates can fall off. */
        public final boolean falls;

        public final double leftLeast;
        public final double leftMost;
        public final double upLeast;
        public final double upMost;
        public final double backLeast;
        public final double backMost;

        Zone(String bone, boolean falls,
             double leftLeast, double leftMost, double upLeast, double upMost, double backLeast, double backMost) {
            this.bone = bone;
            this.falls = falls;
            this.leftLeast = leftLeast;
            this.leftMost = leftMost;
            this.upLeast = upLeast;
            this.upMost = upMost;
            this.backLeast = backLeast;
            this.backMost = backMost;
        }

        /** The bone that carries this zone's plates; the head is its own. */
        public String platesBone() {
            // For example, CHEST gives chest_plates, and HEAD gives head.
            return this == HEAD ? bone : bone + "_plates";
        }

        /** How far a body-relative point lies outside this zone's box, in model units; 0 inside it. */
        double distanceTo(double left, double up, double back) {
            // The gap along each axis is 0 inside the range. A point at left 40, up 110, back 0
            // lies 18 from CHEST, whose left range ends at 22.
            double sideways = Math.max(0, Math.max(leftLeast - left, left - leftMost));
            double vertical = Math.max(0, Math.max(upLeast - up, up - upMost));
            double depth = Math.max(0, Math.max(backLeast - back, back - backMost));
            return Math.sqrt(sideways * sideways + vertical * vertical + depth * depth);
        }

        /** The centre of this zone's box, as a world point. */
        public Vec3 middle(Vec3 bottom, float bodyYawDegrees) {
            return ArmoredShape.bodyPoint(bottom, bodyYawDegrees,
                    (leftLeast + leftMost) / 2.0, (upLeast + upMost) / 2.0, (backLeast + backMost) / 2.0);
        }

        public static Zone byPlatesBone(String bone) {
            for (Zone plate : values()) {
                if (plate.platesBone().equals(bone)) return plate;
            }
            // Null when no zone's plates bone matches the name.
            return null;
        }
    }

    private ArmoredPlates() {}

    public static int stage(int packed, Zone plate) {
        // WAIST, ordinal 2, sits in bits 4 and 5.
        return (packed >>> (plate.ordinal() * BITS_PER_ZONE)) & STAGE_MASK;
    }

    public static int withStage(int packed, Zone plate, int stage) {
        int shift = plate.ordinal() * BITS_PER_ZONE;
        // Clears the zone's two bits, then sets them from the stage masked to two bits. A stage of
        // 5 is stored as 1, and the other zones are left untouched.
        return (packed & ~(STAGE_MASK << shift)) | ((stage & STAGE_MASK) << shift);
    }

    /**
     * The zone nearest to a world point, or null when joints are exposed and the point lands on a
     * bare joint.
     */
    public static Zone zoneHit(Vec3 bottom, float bodyYawDegrees, Vec3 contact, boolean jointsExposed) {
        // Dividing block offsets by this converts them into model units.
        double blocksPerUnit = ArmoredShape.blocksPerUnit();
        Vec3 offset = contact.subtract(bottom);

        float body = bodyYawDegrees * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin(body);
        double forwardZ = Mth.cos(body);
        double leftX = Mth.cos(body);
        double leftZ = Mth.sin(body);

        // Turns the offset by the body yaw into the body's axes. At yaw 0 with 0.1 blocks per
        // unit, an offset of (1, 7, 0) gives left 10, up 70, back 0. That point lies inside HIPS,
        // so HIPS is returned.
        double left = (offset.x * leftX + offset.z * leftZ) / blocksPerUnit;
        double up = offset.y / blocksPerUnit;
        double back = -(offset.x * forwardX + offset.z * forwardZ) / blocksPerUnit;

        if (jointsExposed) {
            // A bare joint has no plate to take the hit.
            if (isBare(Math.abs(left), up, back)) return null;
        }

        Zone nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Zone plate : Zone.values()) {
            double distance = plate.distanceTo(left, up, back);
            // Strict less-than keeps the earlier zone on a tie, so a point inside overlapping
            // boxes goes to the zone declared first.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = plate;
            }
        }
        return nearest;
    }

    private static boolean isBare(double side, double up, double back) {
        boolean under = side >= UNDERARM_LEFT_LEAST && side <= UNDERARM_LEFT_MOST
                && up >= UNDERARM_UP_LEAST && up <= UNDERARM_UP_MOST;
        boolean elbow = side >= ELBOW_LEFT_LEAST && side <= ELBOW_LEFT_MOST
                && up >= ELBOW_UP_LEAST && up <= ELBOW_UP_MOST;
        // The knee joint counts only at the back of the leg, from 3 model units back.
        boolean behind = side >= KNEE_LEFT_LEAST && side <= KNEE_LEFT_MOST
                && up >= KNEE_UP_LEAST && up <= KNEE_UP_MOST && back >= KNEE_BACK_LEAST;
        return under || elbow || behind;
    }
}
