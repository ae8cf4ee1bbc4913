/*
 * Holds the boss's size constants and the names of bones that mark points rather than shape the
 * model; isMarker checks a bone name against that set.
 */
package com.oblelin.boss;

import java.util.Set;

/**
 * Size constants of the boss model and the names of its marker bones.
 */
public final class MahoragaShape {
    public static final float SCALE = 1.13F;

    /** One model pixel at {@link #SCALE}. */
    public static final float UNIT = SCALE / 16.0F;

    public static final float LEGACY_SCALE = 1.46F;

    public static final float WIDTH = 2.4F;
    public static final float HEIGHT = 4.3F;
    public static final float EYE_HEIGHT = 3.9F;

    public static final String BLADE_BASE = "blade_base";
    public static final String BLADE_TIP = "blade_tip";
    public static final String LEFT_PALM = "left_palm";
    public static final String RIGHT_WRIST = "right_wrist_point";
    public static final String LEFT_WRIST = "left_wrist_point";
    public static final String CHEST = "chest_point";
    public static final String HEAD = "head_point";
    public static final String MOUTH = "mouth_point";
    public static final String RIGHT_SOLE = "right_sole";
    public static final String LEFT_SOLE = "left_sole";
    public static final String WHEEL = "wheel_spin";

    /**
     * Set.of rejects duplicates, so two marker constants with the same name would fail class
     * initialisation.
     */
    private static final Set<String> MARKERS = Set.of(BLADE_BASE, BLADE_TIP, LEFT_PALM, RIGHT_WRIST, LEFT_WRIST, CHEST, HEAD, MOUTH, RIGHT_SOLE, LEFT_SOLE, WHEEL);

    private MahoragaShape() {
    }

    /** Whether a bone is one of the marker points rather than geometry. */
    public static boolean isMarker(String bone) {
        return MARKERS.contains(bone);
    }
}
