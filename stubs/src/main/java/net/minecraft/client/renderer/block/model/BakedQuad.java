// Stand-in for Minecraft's client: one baked quad (4 vertices of x, y, z, colour, u, v, light, normal as int bits).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int[] vertices;

    public BakedQuad(int[] vertices) {
        this.vertices = vertices;
    }

    public int[] getVertices() {
        return vertices;
    }
}
