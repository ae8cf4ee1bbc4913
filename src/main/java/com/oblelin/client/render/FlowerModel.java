/*
 * Loads a multi-variant flower mesh from a binary resource on first request and keeps it for the
 * rest of the session. get() parses the stream into one vertex array and one flag array per
 * variant, which callers index by variant and quad; after a failed load it logs once and keeps
 * returning null without reading again.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;

import java.io.DataInputStream;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class FlowerModel {
    public static final float HEIGHT = 13f / 16f;
    public static final float STEM = 19f / 32f;

    /** Bit flags carried per quad. */
    public static final int FLAG_GLOW = 1;
    public static final int FLAG_DETAIL = 2;

    private static final ResourceLocation FILE = ObleLinCommon.id("models/flower_field/blue_moon_flower.bin");

    /**
     * Together these make loading happen at most once: instance set means success, failed set
     * means no retry.
     */
    private static FlowerModel instance;
    private static boolean failed;

    /** Per-variant vertex data, 20 floats per quad. */
    public final float[][] vertices;
    /** Per-variant quad flags, parallel to {@link #vertices}. */
    public final byte[][] flags;

    private FlowerModel(float[][] vertices, byte[][] flags) {
        this.vertices = vertices;
        this.flags = flags;
    }

    public int variants() {
        return vertices.length;
    }

    /** Null if the model could not be loaded. */
    public static FlowerModel get() {
        if (instance == null && !failed) {
            try (InputStream in = Minecraft.getInstance().getResourceManager().getResource(FILE)
                    .orElseThrow().open(); DataInputStream data = new DataInputStream(in)) {
                // Big-endian layout read by DataInputStream: an int variant count, then per
                // variant an int quad count followed by each quad's flag byte and its 20 floats.
                int variants = data.readInt();
                float[][] vertices = new float[variants][];
                byte[][] flags = new byte[variants][];
                for (int v = 0; v < variants; v++) {
                    int quads = data.readInt();
                    // Quad q owns indices q*20 to q*20+19; with 3 quads the array holds 60 floats
                    // and quad 1 spans 20 to 39.
                    vertices[v] = new float[quads * 20];
                    flags[v] = new byte[quads];
                    for (int q = 0; q < quads; q++) {
                        flags[v][q] = data.readByte();
                        for (int i = 0; i < 20; i++) {
                            vertices[v][q * 20 + i] = data.readFloat();
                        }
                    }
                }
                instance = new FlowerModel(vertices, flags);
            } catch (Exception e) {
                // A missing resource (orElseThrow), a negative count or a truncated stream all end
                // here, leaving instance null.
                failed = true;
                ObleLinCommon.LOGGER.error("Could not load the flower model {}", FILE, e);
            }
        }
        return instance;
    }
}
