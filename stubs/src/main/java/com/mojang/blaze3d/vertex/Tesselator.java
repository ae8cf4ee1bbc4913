// Stand-in for Minecraft's client (blaze3d): hands out buffers and keeps the last one begun.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    public BufferBuilder last;

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return last = new BufferBuilder(mode, format);
    }
}
