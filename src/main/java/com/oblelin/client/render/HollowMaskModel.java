/*
 * Loads a cube-based mask mesh with keyframed bone poses from a JSON resource once, then streams
 * it as textured quads into a vertex consumer. get() parses the resource into flat arrays: cube
 * rows grouped by bone through a prefix-sum index, animation frames of bone matrices, and
 * per-variant glow masks over the square texture. draw() first calls pick() to blend two frames
 * into the shared matrices scratch, then transforms each visible, lit face by its bone's matrix.
 * eyeCenters() reads that same scratch, so it reflects whichever pose the most recent draw()
 * picked.
 */
package com.oblelin.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;
import com.oblelin.entity.HollowMaskShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The Hollow Mask mesh, read from hollow_mask/mask.json.
 *
 * <p>Each bone owns a list of cubes, and each animation frame stores one three by four affine
 * matrix per bone. Every visible cube face is drawn as a single-texel quad carrying its
 * transformed face normal.
 */
public final class HollowMaskModel {

    private static final ResourceLocation DATA = ObleLinCommon.id("hollow_mask/mask.json");

    /**
     * x0,y0,z0, x1,y1,z1, hidden faces (bit n: face n omitted), then the texel u,v of each
     * face in NORMALS order. The hidden bits read as an int.
     */
    private static final int ROW = 19;

    /** Face n's four corners, three bound flags each (x, y, z; 0 = min, 1 = max). */
    private static final int[][] CORNERS = {
            {0, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1}, // -X
            {1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0}, // +X
            {0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0}, // -Y
            {0, 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1}, // +Y
            {1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0}, // -Z
            {0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1}, // +Z
    };

    /**
     * Model-space face normals; draw maps each one through the bone's linear part before use.
     */
    private static final float[][] NORMALS = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1},
    };

    /** Per corner: a zero picks the texel's start coordinate, a one its end. */
    private static final int[][] TEXEL = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};

    /** @param frames per frame, bone * 12 matrix values */
    private record Animation(float length, float[][] frames) {}

    /**
     * Cached after the first successful load; a failed load leaves it null, so each later get()
     * reads and logs again.
     */
    @Nullable private static HollowMaskModel instance;

    /**
     * Side length of the square texture in texels, used both as the row width of glow masks and as
     * the divisor that turns texel indices into UV.
     */
    private final int textureSize;
    /**
     * Amount in texels trimmed from every edge of a face's texel before it becomes UV, so sampling
     * stays inside that one texel.
     */
    private final float inset;
    private final int bones;
    /** The cubes of bone b are rows [start[b], start[b + 1]) of cubes. */
    private final int[] start;
    /**
     * Flat cube table, ROW floats per cube, stored in bone order.
     */
    private final float[] cubes;
    private final Map<String, Animation> animations = new HashMap<>();
    /**
     * Per variant, one flag per texel, indexed v * textureSize + u.
     */
    private final Map<String, boolean[]> glow = new HashMap<>();

    /** Per-draw pose scratch, bone * 12. */
    private final float[] matrices;

    /**
     * Null when the data is missing or unreadable; otherwise loaded once and cached.
     */
    @Nullable
    public static HollowMaskModel get() {
        if (instance != null) return instance;
        // Parse failures such as missing keys, wrong JSON types or out-of-range glow texels
        // surface as runtime exceptions and are caught below along with I/O errors.
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(DATA)) {
            instance = new HollowMaskModel(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            ObleLinCommon.LOGGER.error("Could not read the Hollow Mask model", e);
            return null;
        }
        return instance;
    }

    /**
     * Expects texture, inset, bones (each with a cubes array of ROW-number rows), animations (each
     * with length and frames) and glow; any absent key fails the whole load.
     */
    private HollowMaskModel(JsonObject root) {
        this.textureSize = root.get("texture").getAsInt();
        this.inset = root.get("inset").getAsFloat();

        JsonArray bones = root.getAsJsonArray("bones");
        this.bones = bones.size();
        this.start = new int[bones.size() + 1];
        // Prefix sums of cube counts: bones with 2, 0 and 3 cubes give start = {0, 2, 2, 5}, so an
        // empty bone gets an empty range.
        int total = 0;
        for (int b = 0; b < bones.size(); b++) {
            start[b] = total;
            total += bones.get(b).getAsJsonObject().getAsJsonArray("cubes").size();
        }
        start[bones.size()] = total;
        // In that example 5 cubes need 5 * 19 = 95 floats; a row is 6 bounds, 1 hidden mask and 6
        // faces times 2 texel coordinates.
        cubes = new float[total * ROW];
        int row = 0;
        for (JsonElement bone : bones) {
            for (JsonElement cube : bone.getAsJsonObject().getAsJsonArray("cubes")) {
                JsonArray v = cube.getAsJsonArray();
                // Only the first ROW values of each row are read; a shorter row throws and aborts
                // the load.
                for (int c = 0; c < ROW; c++) cubes[row * ROW + c] = v.get(c).getAsFloat();
                row++;
            }
        }

        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("animations").entrySet()) {
            JsonObject data = e.getValue().getAsJsonObject();
            JsonArray frames = data.getAsJsonArray("frames");
            float[][] keys = new float[frames.size()][];
            for (int f = 0; f < keys.length; f++) {
                JsonArray pose = frames.get(f).getAsJsonArray();
                keys[f] = new float[pose.size()];
                // Frame sizes are not checked against bones * 12 here; pick() copies
                // matrices.length values from each frame, so a shorter frame fails at draw time.
                for (int i = 0; i < keys[f].length; i++) keys[f][i] = pose.get(i).getAsFloat();
            }
            animations.put(e.getKey(), new Animation(data.get("length").getAsFloat(), keys));
        }

        // Each variant lists its glowing texels as [u, v] pairs.
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("glow").entrySet()) {
            boolean[] mask = new boolean[textureSize * textureSize];
            for (JsonElement p : e.getValue().getAsJsonArray()) {
                JsonArray uv = p.getAsJsonArray();
                // With a 16-texel texture, the pair [3, 1] sets entry 1 * 16 + 3 = 19.
                mask[uv.get(1).getAsInt() * textureSize + uv.get(0).getAsInt()] = true;
            }
            glow.put(e.getKey(), mask);
        }
        // Sized once; every pick() overwrites it in place.
        this.matrices = new float[this.bones * 12];
    }

    /**
     * Returns null for a variant with no glow entry, which draw treats as drawing every texel.
     */
    public boolean[] glowTexels(String variant) {
        return glow.get(variant);
    }

    /**
     * Two eye centers in model space from the last picked pose, split by the sign of x, or null
     * if either side has no lit cube.
     */
    @Nullable
    public float[][] eyeCenters(@Nullable boolean[] lit) {
        if (lit == null) return null;
        // Per side: summed x, y and z, with a cube count in the fourth slot.
        float[][] sum = new float[2][4];
        for (int b = 0; b < bones; b++) {
            int m = b * 12;
            for (int r = start[b]; r < start[b + 1]; r++) {
                int c = r * ROW;
                boolean eye = false;
                for (int face = 0; face < 6 && !eye; face++) {
                    // A cube counts as an eye if the texel of any of its six faces is lit, hidden
                    // faces included; u sits at offset 7 and v at offset 8 of each face pair.
                    eye = lit[(int) cubes[c + 8 + face * 2] * textureSize + (int) cubes[c + 7 + face * 2]];
                }
                if (!eye) continue;
                float cx = (cubes[c] + cubes[c + 3]) / 2.0F;
                float cy = (cubes[c + 1] + cubes[c + 4]) / 2.0F;
                float cz = (cubes[c + 2] + cubes[c + 5]) / 2.0F;
                // The cube center is moved by its bone's matrix but not divided by 16, so the
                // results stay in model pixels.
                float px = matrices[m] * cx + matrices[m + 1] * cy + matrices[m + 2] * cz + matrices[m + 3];
                float py = matrices[m + 4] * cx + matrices[m + 5] * cy + matrices[m + 6] * cz + matrices[m + 7];
                float pz = matrices[m + 8] * cx + matrices[m + 9] * cy + matrices[m + 10] * cz + matrices[m + 11];
                // Negative x goes to side 0; zero and positive x go to side 1.
                float[] half = sum[px < 0 ? 0 : 1];
                half[0] += px;
                half[1] += py;
                half[2] += pz;
                half[3] += 1.0F;
            }
        }
        // The mean below divides by each side's count, so an empty side returns null instead.
        if (sum[0][3] == 0 || sum[1][3] == 0) return null;
        float[][] out = new float[2][3];
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) out[side][i] = sum[side][i] / sum[side][3];
        }
        return out;
    }

    public float length(String animation) {
        Animation a = animations.get(animation);
        // Unknown animations report a length of zero.
        return a == null ? 0 : a.length;
    }

    /**
     * Fills matrices with the pose at the given time along the named animation; returns false only
     * when the animation is unknown.
     */
    private boolean pick(String animation, float time) {
        Animation a = animations.get(animation);
        if (a == null) return false;
        int count = a.frames.length;
        // A single frame is a static pose, so time is ignored.
        if (count == 1) {
            System.arraycopy(a.frames[0], 0, matrices, 0, matrices.length);
            return true;
        }
        // Time maps linearly onto frame index: length 2 with 5 frames at time 0.7 gives 0.7 / 2 *
        // 4 = 1.4, so lo = 1, hi = 2 and t = 0.4; times past the length clamp to the last frame.
        float at = Mth.clamp(time / a.length * (count - 1), 0, count - 1);
        int lo = (int) at;
        // Keeps hi in range when at lands exactly on the last frame.
        int hi = Math.min(lo + 1, count - 1);
        float t = at - lo;
        // Each of the twelve matrix values is blended on its own, so rotations are interpolated
        // entrywise rather than as angles.
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = a.frames[lo][i] + (a.frames[hi][i] - a.frames[lo][i]) * t;
        }
        return true;
    }

    /**
     * @param lit which texels to draw; null draws all of them
     * @param extend growth along each face's own normal, in model pixels
     */
    public void draw(PoseStack.Pose pose, VertexConsumer vc, HollowMaskShape.Pose shape, int light,
                     @Nullable boolean[] lit, float r, float g, float b, float a, float extend) {
        // With no such animation nothing is drawn and matrices keep their previous pose.
        if (!pick(shape.animation(), shape.time())) return;

        for (int bone = 0; bone < bones; bone++) {
            // The bone's three rows of four: the first three columns are the linear part, the
            // fourth the translation.
            int m = bone * 12;
            float m00 = matrices[m], m01 = matrices[m + 1], m02 = matrices[m + 2], m03 = matrices[m + 3];
            float m10 = matrices[m + 4], m11 = matrices[m + 5], m12 = matrices[m + 6], m13 = matrices[m + 7];
            float m20 = matrices[m + 8], m21 = matrices[m + 9], m22 = matrices[m + 10], m23 = matrices[m + 11];

            // A collapsed bone (near-zero determinant) is not drawn.
            if (Math.abs(m00 * (m11 * m22 - m12 * m21)
                    - m01 * (m10 * m22 - m12 * m20)
                    + m02 * (m10 * m21 - m11 * m20)) < 1.0E-4F) continue;

            for (int r0 = start[bone]; r0 < start[bone + 1]; r0++) {
                int c = r0 * ROW;
                // Bit n removes face n in NORMALS order; a value of 5 (binary 101) hides -X and
                // -Y.
                int blocked = (int) cubes[c + 6];

                for (int face = 0; face < 6; face++) {
                    if (((blocked >> face) & 1) != 0) continue;
                    int tx = (int) cubes[c + 7 + face * 2];
                    int ty = (int) cubes[c + 8 + face * 2];
                    // When a mask is given, faces whose texel is unlit are skipped.
                    if (lit != null && !lit[ty * textureSize + tx]) continue;

                    float[] nrm = NORMALS[face];
                    float nx = m00 * nrm[0] + m01 * nrm[1] + m02 * nrm[2];
                    float ny = m10 * nrm[0] + m11 * nrm[1] + m12 * nrm[2];
                    float nz = m20 * nrm[0] + m21 * nrm[1] + m22 * nrm[2];
                    // Renormalized because a scaled bone stretches the normal; a zero-length
                    // result means the face was flattened away, and it is not drawn.
                    float length = Mth.sqrt(nx * nx + ny * ny + nz * nz);
                    if (length < 1.0E-6F) continue;
                    nx /= length;
                    ny /= length;
                    nz /= length;

                    // With textureSize 16 and inset 0.1, texel 3 maps to u from 3.1 / 16 to 3.9 / 16.
                    float u0 = (tx + inset) / textureSize, u1 = (tx + 1 - inset) / textureSize;
                    float v0 = (ty + inset) / textureSize, v1 = (ty + 1 - inset) / textureSize;

                    int[] cc = CORNERS[face];
                    for (int i = 0; i < 4; i++) {
                        // Each corner flag picks the cube's min bound (offsets 0 to 2) or max
                        // bound (offsets 3 to 5) on that axis.
                        float px = cubes[c + (cc[i * 3] == 0 ? 0 : 3)];
                        float py = cubes[c + (cc[i * 3 + 1] == 0 ? 1 : 4)];
                        float pz = cubes[c + (cc[i * 3 + 2] == 0 ? 2 : 5)];
                        // The corner is pushed outward by extend along the transformed normal,
                        // then divided by 16 to turn model pixels into block units.
                        float bx = (m00 * px + m01 * py + m02 * pz + m03 + nx * extend) / 16.0F;
                        float by = (m10 * px + m11 * py + m12 * pz + m13 + ny * extend) / 16.0F;
                        float bz = (m20 * px + m21 * py + m22 * pz + m23 + nz * extend) / 16.0F;

                        // Four vertices per face in CORNERS order, with TEXEL pairing each corner
                        // to a corner of the single texel's UV rectangle.
                        VertexHelper.vertex(vc, pose, bx, by, bz,
                                TEXEL[i][0] == 0 ? u0 : u1, TEXEL[i][1] == 0 ? v0 : v1, r, g, b, a,
                                light, nx, ny, nz);
                    }
                }
            }
        }
    }
}
