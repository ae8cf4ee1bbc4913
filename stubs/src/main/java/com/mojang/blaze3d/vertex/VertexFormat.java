// Stand-in for Minecraft's client (blaze3d): a named vertex layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode { LINES, TRIANGLES, QUADS }
}
