/*
 * Collects textured quads from the builder methods into per-sheet float arrays during a frame,
 * then replays them as vertices in flush. begin caches the camera's left and up axes for billboard
 * and zeroes the per-sheet counts; billboard, plate and streak turn their parameters into four
 * corners and hand them to quad, which packs position, UV, colour and strength. The arrays and
 * counts are static, so every instance writes into the same storage and begin on any instance
 * discards what all of them collected. flush picks its passes from whether a shader pack is active
 * and does not reset the counts.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Collects effect quads per texture sheet and draws them in a few batches,
 * with separate paths for shader packs and plain rendering.
 */
public final class KingPaint {
    /** Brightness factor for shape sheets in the plain glow pass. */
    private static final float LIGHT = 0.4f;
    /** Scale that pushes the depth layer slightly away from the camera. */
    private static final float BEHIND = 1.01f;
    /** Scale that pulls the lit chain slightly towards the camera. */
    private static final float NEARER = 0.996f;

    /** Texture slots. */
    public enum Sheet {
        /**
         * The second flag marks sheets dropped entirely under shaders. The third marks shape
         * sheets, which get an extra translucent emissive layer without shaders and are dimmed in
         * the glow pass. With both false, as for TRAIL, a sheet gets only the glow pass, plus the
         * depth layer under shaders.
         */
        DISC("gate_disc", false, true),
        MIDDLE("gate_middle", false, true),
        OUTER("gate_outer", false, true),
        RING("ring", false, true),
        HEX("aegis_hex", false, true),
        HEX_FINE("aegis_hex_fine", false, true),
        HEX_BOLD("aegis_hex_bold", false, true),
        BAND("aegis_band", false, true),
        CRACK("aegis_crack", false, true),
        TRAIL("trail", false, false),
        STAR("star", false, true),
        /**
         * These two glow sheets are plainOnly, so under shaders they get neither the depth layer
         * nor the glow pass and appear only in plain rendering.
         */
        CHAIN_GLOW("chain_glow", true, false),
        GLOW("glow", true, false),
        /** The chain texture itself, drawn only under shaders. */
        CHAIN_LIT("chain", false, false);

        /**
         * Built from the constant's name under the king_of_heroes entity texture folder through
         * ObleLinCommon.id, so "ring" gives textures/entity/king_of_heroes/ring.png.
         */
        public final ResourceLocation texture;
        /** Whether the sheet is skipped entirely under shaders. */
        final boolean plainOnly;

        /** Whether the sheet also gets a translucent emissive layer without
         *  shaders and is dimmed by {@link #LIGHT} in the plain glow pass. */
        final boolean shape;

        Sheet(final String name, final boolean plainOnly, final boolean shape) {
            this.texture = ObleLinCommon.id("textures/entity/king_of_heroes/" + name + ".png");
            this.plainOnly = plainOnly;
            this.shape = shape;
        }
    }

    /**
     * Points at the same file as the texture of the CHAIN_LIT sheet.
     */
    public static final ResourceLocation CHAIN = ObleLinCommon.id("textures/entity/king_of_heroes/chain.png");

    /** Floats per quad: four corners of x y z u v, then r g b and strength. */
    private static final int ROW = 24;
    /**
     * A cached copy of values(), so the per-frame loops do not allocate a new array on each call;
     * sheet ordinals index QUADS and COUNT.
     */
    private static final Sheet[] SHEETS = Sheet.values();

    /** Collected quads per sheet, {@link #ROW} floats each. */
    private static final float[][] QUADS = new float[SHEETS.length][ROW * 64];
    /** Number of quads collected per sheet. */
    private static final int[] COUNT = new int[SHEETS.length];

    /**
     * Camera left and up axes saved by begin. billboard reads them, so it must run after begin in
     * the same frame to face the current camera.
     */
    private float leftX;
    private float leftY;
    private float leftZ;
    private float upX;
    private float upY;
    private float upZ;

    /** Starts a frame, caching the camera basis for billboards. */
    public void begin(final Vector3f left, final Vector3f up) {
        this.leftX = left.x();
        this.leftY = left.y();
        this.leftZ = left.z();
        this.upX = up.x();
        this.upY = up.y();
        this.upZ = up.z();
        // Only the counts are reset. The float arrays keep their grown size and old data, and
        // later quads overwrite them from index zero.
        Arrays.fill(COUNT, 0);
    }

    /** True when {@code flush} would draw nothing. */
    public boolean empty() {
        // Returns early on the first sheet that holds any quad.
        for (final int count : COUNT) {
            if (count > 0) return false;
        }
        return true;
    }

    /** Returns the sheet's quad array, grown so one more quad fits. */
    private float[] roomFor(final Sheet sheet) {
        final int sheetIndex = sheet.ordinal();
        // Grows by doubling before the write. With the initial 1536 floats, room for 64 quads, the
        // 65th quad needs 1560 floats, so the array becomes 3072 floats, room for 128 quads. The
        // new array replaces the slot in QUADS, so callers must use the returned array rather than
        // one fetched earlier.
        if ((COUNT[sheetIndex] + 1) * ROW > QUADS[sheetIndex].length) {
            QUADS[sheetIndex] = Arrays.copyOf(QUADS[sheetIndex], QUADS[sheetIndex].length * 2);
        }
        return QUADS[sheetIndex];
    }

    /** Stores one quad with its colour and strength; near-invisible quads are dropped. */
    public void quad(final Sheet sheet,
                     final float ax, final float ay, final float az,
                     final float bx, final float by, final float bz,
                     final float cx, final float cy, final float cz,
                     final float dx, final float dy, final float dz,
                     final float u0, final float v0, final float u1, final float v1,
                     final float r, final float g, final float b, final float alpha) {
        // Quads with strength at or below 0.004 are never stored, so they cost nothing in any
        // pass.
        if (alpha <= 0.004f) return;

        final float[] quads = roomFor(sheet);
        // The post-increment reserves the slot: a sheet's first quad starts at float 0 and its
        // second at float 24.
        final int at = COUNT[sheet.ordinal()]++ * ROW;

        // Corners take 5 floats each at offsets 0, 5, 10 and 15. Corner a gets UV (u0, v1), b gets
        // (u1, v1), c gets (u1, v0) and d gets (u0, v0). The colour follows at offsets 20 to 22.
        put(quads, at, ax, ay, az, u0, v1);
        put(quads, at + 5, bx, by, bz, u1, v1);
        put(quads, at + 10, cx, cy, cz, u1, v0);
        put(quads, at + 15, dx, dy, dz, u0, v0);

        quads[at + 20] = r;
        quads[at + 21] = g;
        quads[at + 22] = b;
        // Strength above 1 is capped here, so the later passes can treat float 23 as at most 1.
        quads[at + 23] = Math.min(1f, alpha);
    }

    private static void put(final float[] quads, final int at,
                            final float x, final float y, final float z, final float u, final float v) {
        quads[at] = x;
        quads[at + 1] = y;
        quads[at + 2] = z;
        quads[at + 3] = u;
        quads[at + 4] = v;
    }

    /** A camera-facing quad centred on a point, rotated by {@code spin}. */
    public void billboard(final Sheet sheet, final float x, final float y, final float z,
                          final float half, final float spin,
                          final float r, final float g, final float b, final float alpha) {
        // Rotates the cached axes by spin within the camera plane. With spin 0 and half 1, c is 1
        // and s is 0, so the axes pass through unchanged. With left (1,0,0), up (0,1,0) and the
        // centre at the origin, the corners come out as (-1,-1,0), (1,-1,0), (1,1,0) and (-1,1,0).
        final float c = Mth.cos(spin) * half;
        final float s = Mth.sin(spin) * half;
        final float lx = this.leftX * c + this.upX * s;
        final float ly = this.leftY * c + this.upY * s;
        final float lz = this.leftZ * c + this.upZ * s;
        final float ux = this.upX * c - this.leftX * s;
        final float uy = this.upY * c - this.leftY * s;
        final float uz = this.upZ * c - this.leftZ * s;

        // The whole texture is mapped, since u and v run from 0 to 1. The quad's side length is
        // twice half.
        quad(sheet, x - lx - ux, y - ly - uy, z - lz - uz,
                x + lx - ux, y + ly - uy, z + lz - uz,
                x + lx + ux, y + ly + uy, z + lz + uz,
                x - lx + ux, y - ly + uy, z - lz + uz,
                0f, 0f, 1f, 1f, r, g, b, alpha);
    }

    /** A quad in the plane spanned by the two given axes, rotated by {@code spin}. */
    public void plate(final Sheet sheet, final float x, final float y, final float z,
                       final Vector3f right, final Vector3f up, final float half, final float spin,
                       final float r, final float g, final float b, final float alpha) {
        // Uses the same rotation as billboard, but on the caller's axes instead of the basis
        // cached by begin. The axes are used as given, so axes that are not unit length or not
        // perpendicular stretch or shear the plate.
        final float c = Mth.cos(spin) * half;
        final float s = Mth.sin(spin) * half;
        final float lx = right.x() * c + up.x() * s;
        final float ly = right.y() * c + up.y() * s;
        final float lz = right.z() * c + up.z() * s;
        final float ux = up.x() * c - right.x() * s;
        final float uy = up.y() * c - right.y() * s;
        final float uz = up.z() * c - right.z() * s;

        quad(sheet, x - lx - ux, y - ly - uy, z - lz - uz,
                x + lx - ux, y + ly - uy, z + lz - uz,
                x + lx + ux, y + ly + uy, z + lz + uz,
                x - lx + ux, y - ly + uy, z - lz + uz,
                0f, 0f, 1f, 1f, r, g, b, alpha);
    }

    /** A ribbon from {@code from} to {@code to} with half-width {@code width}. */
    public void streak(final Sheet sheet,
                       final float fromX, final float fromY, final float fromZ,
                       final float toX, final float toY, final float toZ,
                       final float width, final float u0, final float u1,
                       final float r, final float g, final float b, final float alpha) {
        // The side is the ribbon's axis crossed with the vector to its midpoint,
        // so the ribbon faces a camera at the origin.
        float directionX = toX - fromX;
        float directionY = toY - fromY;
        float directionZ = toZ - fromZ;
        float middleX = (toX + fromX) * 0.5f;
        float middleY = (toY + fromY) * 0.5f;
        float middleZ = (toZ + fromZ) * 0.5f;
        // Example: from (0,0,-5) to (0,1,-5) gives direction (0,1,0) and middle (0,0.5,-5), so the
        // cross product is (-5,0,0). Scaling by width / 5 makes the side (-width,0,0), and the
        // ribbon spans x from -width to +width.
        float sideX = directionY * middleZ - directionZ * middleY;
        float sideY = directionZ * middleX - directionX * middleZ;
        float sideZ = directionX * middleY - directionY * middleX;
        final float length = Mth.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        // A zero-length segment, or one lying along the line through the origin, has no defined
        // side and is dropped.
        if (length < 1.0e-5f) return;
        sideX *= width / length;
        sideY *= width / length;
        sideZ *= width / length;

        // u runs from u0 to u1 along the ribbon, from the from end to the to end, and v runs from
        // 1 to 0 across its width.
        quad(sheet, fromX - sideX, fromY - sideY, fromZ - sideZ,
                toX - sideX, toY - sideY, toZ - sideZ,
                toX + sideX, toY + sideY, toZ + sideZ,
                fromX + sideX, fromY + sideY, fromZ + sideZ,
                u0, 0f, u1, 1f, r, g, b, alpha);
    }

    /** Draws every collected quad. */
    public void flush(final PoseStack.Pose pose, final MultiBufferSource buffers) {
        // Reading the shader state once keeps all three passes consistent within one flush.
        final boolean pack = ShaderCompat.shadersOn();

        // Under shaders: a depth-only layer for the non-plain sheets, skipping
        // faint quads and pushed slightly away from the camera.
        if (pack) {
            for (final Sheet sheet : SHEETS) {
                // CHAIN_LIT is left out of the depth layer and is drawn only in the final pass.
                if (sheet.plainOnly || sheet == Sheet.CHAIN_LIT) continue;
                final float[] quads = QUADS[sheet.ordinal()];
                // The buffer is requested only once a quad reaches strength 0.3, so a sheet whose
                // quads are all fainter never opens a depth-only buffer.
                VertexConsumer buffer = null;
                for (int i = 0, total = COUNT[sheet.ordinal()]; i < total; i++) {
                    final int at = i * ROW;
                    if (quads[at + 23] < 0.3f) continue;
                    if (buffer == null) {
                        buffer = buffers.getBuffer(DepthOnly.of(
                                GlowLayers.straight(sheet.texture)));
                    }
                    for (int j = 0; j < 4; j++) {
                        final int v = at + j * 5;
                        // Scaling every coordinate by BEHIND moves each vertex 1% further from the
                        // origin along its own ray, so this layer sits just behind the passes
                        // drawn at the unscaled position. Its colour is plain white.
                        VertexHelper.vertex(buffer, pose, quads[v] * BEHIND, quads[v + 1] * BEHIND,
                                quads[v + 2] * BEHIND, quads[v + 3], quads[v + 4],
                                1, 1, 1, 1, 0xF000F0, 0, 1, 0);
                    }
                }
            }
        }

        // Without shaders: shape sheets get a translucent emissive layer first.
        if (!pack) {
            for (final Sheet sheet : SHEETS) {
                final int count = COUNT[sheet.ordinal()];
                // Only shape sheets that hold quads get this layer. Its vertices carry the stored
                // colour and use strength directly as alpha.
                if (count == 0 || !sheet.shape || sheet == Sheet.CHAIN_LIT) continue;

                final float[] quads = QUADS[sheet.ordinal()];
                final VertexConsumer buffer = buffers.getBuffer(RenderType.entityTranslucentEmissive(GlowLayers.straight(sheet.texture)));
                for (int i = 0; i < count; i++) {
                    final int at = i * ROW;
                    for (int j = 0; j < 4; j++) {
                        final int v = at + j * 5;
                        VertexHelper.vertex(buffer, pose, quads[v], quads[v + 1], quads[v + 2],
                                quads[v + 3], quads[v + 4],
                                quads[at + 20], quads[at + 21], quads[at + 22], quads[at + 23],
                                0xF000F0, 0, 1, 0);
                    }
                }
            }
        }

        // Without shaders the gain stays 1 and is not read, since the plain branch below scales by
        // strength instead.
        final float gain = pack ? gain() : 1f;
        // Under a pack whose name contains "bliss", the glow alpha below is forced to 1.
        final boolean bliss = pack && ShaderCompat.packNameHas("bliss");

        for (final Sheet sheet : SHEETS) {
            final int count = COUNT[sheet.ordinal()];
            // Under shaders the plainOnly sheets are skipped here, so CHAIN_GLOW and GLOW never
            // reach either branch below while a pack is active.
            if (count == 0 || (pack && sheet.plainOnly)) continue;
            final float[] quads = QUADS[sheet.ordinal()];

            if (sheet == Sheet.CHAIN_LIT) {
                // The chain texture itself, only under shaders, pulled slightly nearer.
                if (!pack) continue;
                final VertexConsumer buffer = buffers.getBuffer(RenderType.entityTranslucentEmissive(sheet.texture));
                for (int i = 0; i < count; i++) {
                    final int at = i * ROW;
                    for (int j = 0; j < 4; j++) {
                        final int v = at + j * 5;
                        // Alpha is always 1 here, so stored strength has no effect on this sheet
                        // and only its colour is used. Positions scaled by NEARER sit 0.4% closer
                        // to the origin. Unlike the other passes, the texture is used directly
                        // rather than through GlowLayers.straight.
                        VertexHelper.vertex(buffer, pose, quads[v] * NEARER, quads[v + 1] * NEARER, quads[v + 2] * NEARER,
                                quads[v + 3], quads[v + 4],
                                quads[at + 20], quads[at + 21], quads[at + 22], 1,
                                0xF000F0, 0, 1, 0);
                    }
                }

                continue;
            }

            // Glow pass: beacon beam under shaders, eyes otherwise.
            final VertexConsumer buffer = buffers.getBuffer(pack
                    ? RenderType.beaconBeam(GlowLayers.straight(sheet.texture), true)
                    : RenderType.eyes(sheet.texture));
            // A glow buffer is requested for every sheet that reaches this point, one render type
            // per sheet texture.
            for (int i = 0; i < count; i++) {
                final int at = i * ROW;
                final float strength = quads[at + 23];
                final float r;
                final float g;
                final float b;
                final float alpha;
                // Under shaders the colour is multiplied by gain, and strength only sets alpha,
                // boosted by 1.25. Strength 0.6 gives alpha 0.75, and any strength from 0.8 up
                // gives 1.
                if (pack) {
                    r = quads[at + 20] * gain;
                    g = quads[at + 21] * gain;
                    b = quads[at + 22] * gain;
                    alpha = bliss ? 1 : Math.min(1, strength * 1.25f);
                } else {
                    // Without shaders the strength scales the colour itself.
                    final float keep = sheet.shape ? LIGHT * strength : strength;
                    // Example without shaders: a shape sheet at strength 0.5 gets keep = 0.4 × 0.5
                    // = 0.2, so colour (1, 0.8, 0.4) becomes (0.2, 0.16, 0.08) with alpha 0.2. A
                    // sheet that is not a shape sheet keeps 0.5.
                    r = quads[at + 20] * keep;
                    g = quads[at + 21] * keep;
                    b = quads[at + 22] * keep;
                    alpha = keep;
                }

                for (int j = 0; j < 4; j++) {
                    final int v = at + j * 5;
                    VertexHelper.vertex(buffer, pose, quads[v], quads[v + 1], quads[v + 2],
                            quads[v + 3], quads[v + 4], r, g, b, alpha, 0xF000F0, 0, 1, 0);
                }
                // Again in reverse winding so both faces show.
                for (int j = 3; j >= 0; j--) {
                    // Each quad costs eight vertices in this pass: the same four corners, then
                    // again in opposite order.
                    final int v = at + j * 5;
                    VertexHelper.vertex(buffer, pose, quads[v], quads[v + 1], quads[v + 2],
                            quads[v + 3], quads[v + 4], r, g, b, alpha, 0xF000F0, 0, 1, 0);
                }
            }
        }
    }

    /** Per-pack brightness compensation, scaled by the shader glow setting. */
    private static float gain() {
        float base = 1f;
        // The first matching name wins, so a pack name containing both "bsl" and "complementary"
        // gets 0.5, not 0.82. Packs that match no name keep 1.
        if (ShaderCompat.packNameHas("bsl")) base = 0.5f;
        else if (ShaderCompat.packNameHas("makeup")) base = 0.40f;
        else if (ShaderCompat.packNameHas("solas")) base = 0.5f;
        else if (ShaderCompat.packNameHas("bliss")) base = 0.6f;
        else if (ShaderCompat.packNameHas("photon")) base = 0.55f;
        else if (ShaderCompat.packNameHas("voxels")) base = 0.75f;
        else if (ShaderCompat.packNameHas("complementary")) base = 0.82f;
        // Example: a pack matched as "photon" with a shader glow setting of 2 gives 0.55 × 2 =
        // 1.1, so stored colours are multiplied by 1.1 in the glow pass.
        return base * (float) ClientConfig.shaderGlow();
    }

    /** True if the active pack is one of those that dull lit surfaces. */
    public static boolean dullsLitSurfaces() {
        // Uses the same name matching as gain, for four of the packs listed there.
        return ShaderCompat.packNameHas("complementary")
                || ShaderCompat.packNameHas("voxels")
                || ShaderCompat.packNameHas("solas")
                || ShaderCompat.packNameHas("bliss");
    }
}
