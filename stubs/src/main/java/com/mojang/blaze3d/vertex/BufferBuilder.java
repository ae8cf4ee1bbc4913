// Stand-in for Minecraft's client (blaze3d): a vertex buffer that draws nothing and keeps what it was sent.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/**
 * Unlike Minecraft's builder, which writes every vertex into a buffer for drawing, this one only
 * counts vertices, keeps each last value, and drops normals.
 */
public class BufferBuilder implements VertexConsumer {
    public final VertexFormat format;
    public final VertexFormat.Mode mode;
    public int vertices;
    public final Vector3f lastPosition = new Vector3f();
    public int lastColor, lastLight, lastOverlay;
    public float lastU, lastV;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        lastPosition.set(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        lastColor = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        lastU = u;
        lastV = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        lastOverlay = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        lastLight = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
