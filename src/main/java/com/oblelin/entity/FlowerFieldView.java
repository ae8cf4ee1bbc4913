/*
 * A plain mutable holder for a field's client presentation, stored on FlowerFieldEntity.view and
 * cleared when the entity is removed on the client. Per-flower values sit in parallel arrays.
 * Alongside them are a grid of cells and a map of Rooted records keyed by int, each record
 * carrying seven-slot angle, size and lift arrays.
 */
package com.oblelin.entity;

import java.util.HashMap;
import java.util.Map;

public final class FlowerFieldView {
    public int count;
    public float[] x;
    public float[] y;
    public float[] z;
    public float[] distances;
    public float[] size;
    public float[] height;
    public float[] tilt;
    public float[] turn;
    public float[] lean;
    public float[] phase;
    public byte[] state;
    public float[] tier;
    public byte[] kind;
    public int cursor;
    public boolean built;

    public int cellsWide;
    public float cellMinX;
    public float cellMinZ;
    public int[] cellStart;
    public int[] cellItems;
    public float[] cellGround;

    public int lastScan = -100;
    public final Map<Integer, Rooted> rooted = new HashMap<>();

    public static final class Rooted {
        public double x;
        public double y;
        public double z;
        public float width;
        public int since;
        public int seen;
        public final float[] angle = new float[7];
        public final float[] size = new float[7];
        public final float[] lift = new float[7];
    }
}
