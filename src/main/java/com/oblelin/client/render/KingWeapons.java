/*
 * Loads weapon meshes from a JSON resource the first time get is called and keeps one shared
 * instance. A failed load is remembered, so it is neither retried nor logged again. Each weapon
 * kind is stored as a flat float array of quads, with a position and UV per corner and one normal
 * per quad. draw maps that weapon-space mesh onto axes the caller supplies and clips it along the
 * forward axis before writing the vertices. Kind indices wrap around in both length and draw.
 */
package com.oblelin.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Weapon meshes for the Gate of Babylon, loaded once from a JSON resource.
 */
public final class KingWeapons {
    public static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/entity/king_of_heroes/weapons.png");

    private static final ResourceLocation DATA = ObleLinCommon.id("king_of_heroes/weapons.json");

    /** Floats per quad: four corners of x y z u v, then a normal in weapon space. */
    private static final int ROW = 23;

    private static KingWeapons instance;
    /**
     * Set on any read or parse error, so later get calls return null at once instead of trying
     * again.
     */
    private static boolean failed;

    /** The quads of each weapon kind, {@link #ROW} floats each. */
    private final float[][] quads;

    /** The length of each weapon kind. */
    private final float[] lengths;

    /** Loads the weapon data once; null if it could not be read. */
    @Nullable
    public static KingWeapons get() {
        if (instance == null && !failed) {
            // Catching RuntimeException as well covers malformed JSON, such as a missing array or
            // a value that is not a number. These fail in the parser or the constructor rather
            // than during I/O.
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(DATA)) {
                instance = new KingWeapons(JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (final IOException | RuntimeException exception) {
                failed = true;
                ObleLinCommon.LOGGER.error("Could not read the weapons of the Gate of Babylon", exception);
            }
        }
        return instance;
    }

    private KingWeapons(final JsonObject root) {
        // Expects a "weapons" array of objects, each with a numeric "length" and a "quads" array
        // of number arrays. Each inner array is copied in order into that kind's flat array.
        final JsonArray list = root.getAsJsonArray("weapons");
        this.quads = new float[list.size()][];
        this.lengths = new float[list.size()];
        for (int i = 0; i < quads.length; i++) {
            final JsonObject weapon = list.get(i).getAsJsonObject();
            lengths[i] = weapon.get("length").getAsFloat();
            final JsonArray rows = weapon.getAsJsonArray("quads");
            // The array is sized from the row count alone, so each row must hold exactly ROW
            // values for the offsets used in draw to line up.
            quads[i] = new float[rows.size() * ROW];
            int at = 0;
            for (final JsonElement row : rows) {
                for (final JsonElement value : row.getAsJsonArray()) {
                    quads[i][at++] = value.getAsFloat();
                }
            }
        }
    }

    /** The number of weapon kinds. */
    public int kinds() {
        return quads.length;
    }

    /** The length of a weapon kind; the index wraps around. */
    public float length(final int kind) {
        // floorMod keeps any kind in range: with 3 kinds, kind -1 reads index 2 and kind 4 reads
        // index 1. With no kinds at all, floorMod by zero throws ArithmeticException.
        return lengths[Math.floorMod(kind, lengths.length)];
    }

    /** Draws one weapon kind along the given axes. Quads lying entirely
     *  before {@code from} are skipped; the rest are clipped to it. */
    public void draw(final VertexConsumer vertexBuffer, final PoseStack.Pose pose,
                        final int kind,
                        final float originX, final float originY, final float originZ,
                        final float forwardX, final float forwardY, final float forwardZ,
                        final float rightX, final float rightY, final float rightZ,
                        final float upX, final float upY, final float upZ,
                        final float from, final float scale, final int light) {
        final float[] data = quads[Math.floorMod(kind, quads.length)];
        for (int offset = 0; offset < data.length; offset += ROW) {
            // A quad is skipped only when all four corners lie before from. If any corner reaches
            // from, the whole quad is drawn, and its earlier corners are clamped below.
            if (!(data[offset + 2] < from) || !(data[offset + 7] < from)
                    || !(data[offset + 12] < from) || !(data[offset + 17] < from)) {
                // The weapon-space normal turned onto the given axes.
                final float normalX = data[offset + 20];
                final float normalY = data[offset + 21];
                final float normalZ = data[offset + 22];
                // The normal is rotated by the three axes but not scaled or normalised, so it
                // stays unit length only when those axes are orthonormal.
                final float wayX = rightX * normalX + upX * normalY + forwardX * normalZ;
                final float wayY = rightY * normalX + upY * normalY + forwardY * normalZ;
                final float wayZ = rightZ * normalX + upZ * normalY + forwardZ * normalZ;
                for (int corner = 0; corner < 4; corner++) {
                    final int at = offset + corner * 5;
                    final float x = data[at] * scale;
                    final float y = data[at + 1] * scale;
                    // Corners before from are moved onto it before scaling. With from 0.5, a
                    // corner at z 0.2 is drawn at z 0.5 × scale, so from is measured in weapon
                    // units.
                    final float z = Math.max(from, data[at + 2]) * scale;
                    // The vertex colour is always opaque white, so only the texture sets the look.
                    // The light value is passed through unchanged.
                    VertexHelper.vertex(vertexBuffer, pose,
                            originX + rightX * x + upX * y + forwardX * z,
                            originY + rightY * x + upY * y + forwardY * z,
                            originZ + rightZ * x + upZ * y + forwardZ * z,
                            data[at + 3], data[at + 4],
                            1, 1, 1, 1, light, wayX, wayY, wayZ);
                }
            }
        }
    }
}
