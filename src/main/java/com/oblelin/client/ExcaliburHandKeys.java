/*
 * The first-person key tables that ExcaliburHand plays. Each row holds 13 channels: the blade
 * rotation quaternion x, y, z, w, the shift x, y, z, then the right and left shoulder positions;
 * rows sit 0.25 time units apart. Every move holds the ready pose (CUT1[0]): no rotation and no
 * shift. Each cut lasts past its hit time, and each stroke is a {start, end} window inside its move.
 */
package com.oblelin.client;

public final class ExcaliburHandKeys {

    private static final float[] READY = {0F, 0F, 0F, 1F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F};

    public static final float[][] WAVE = hold(9);
    public static final float[][] CHARGE = hold(9);
    public static final float[][] STRIKE = hold(9);
    public static final float[][] GUARD = hold(9);
    public static final float[][] CUT1 = hold(19);
    public static final float[][] CUT2 = hold(19);
    public static final float[][] CUT3 = hold(24);

    public static final float[] CUT1_STROKE = {1.0F, 4.4F};
    public static final float[] CUT2_STROKE = {1.0F, 4.4F};
    public static final float[] CUT3_STROKE = {1.0F, 5.6F};
    public static final float[] WAVE_STROKE = {0.5F, 1.75F};

    private ExcaliburHandKeys() {}

    /** A key list of the given number of rows, each a copy of the ready pose. */
    private static float[][] hold(int rows) {
        float[][] keys = new float[rows][];
        for (int i = 0; i < rows; i++) keys[i] = READY.clone();
        return keys;
    }
}
