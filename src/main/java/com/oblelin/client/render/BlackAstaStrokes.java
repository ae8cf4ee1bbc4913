/*
 * Builds camera-facing and flat ribbon strips, two-sided squares, billboards and spun cubes as
 * vertices in a caller's buffer, and holds the texture locations and small random and timing
 * helpers these effects share. A caller fills a Path with points, half-widths and strengths. One
 * of the two strip methods then works out a sideways edge offset for each point and hands the path
 * and offsets to drawStripQuads, which writes every segment through drawCorner. All the square
 * shapes reduce to drawSquare, which passes four corners to
 * BlackAstaFormRenderer.drawQuadBothSides. Nothing is kept between calls apart from the constant
 * texture locations.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public final class BlackAstaStrokes {
    /**
     * Textures come in plain and glow pairs, each resolved by texture(); the glow twin is the one
     * a glow pass binds, as BlackAstaSwingArc does with STRIP and STRIP_GLOW.
     */
    static final ResourceLocation STRIP = texture("aura_strip");
    static final ResourceLocation STRIP_GLOW = texture("aura_strip_glow");
    static final ResourceLocation WING_STRIP = texture("wing_strip");
    static final ResourceLocation WING_STRIP_GLOW = texture("wing_strip_glow");
    static final ResourceLocation BOLT = texture("bolt");
    static final ResourceLocation BOLT_GLOW = texture("bolt_glow");
    static final ResourceLocation SOFT_GLOW = texture("soft_glow");
    static final ResourceLocation SOFT_DARK = texture("soft_dark");
    static final ResourceLocation RING = texture("ring");
    static final ResourceLocation RING_GLOW = texture("ring_glow");
    static final ResourceLocation CHUNK = texture("chunk");
    static final ResourceLocation CHUNK_GLOW = texture("chunk_glow");
    static final ResourceLocation SLASH = texture("slash");
    static final ResourceLocation SLASH_GLOW = texture("slash_glow");
    static final ResourceLocation DOME = texture("dome");
    static final ResourceLocation DOME_GLOW = texture("dome_glow");
    static final ResourceLocation TEAR_VOID = texture("tear_void");
    static final ResourceLocation TEAR_VOID_GLOW = texture("tear_void_glow");
    static final ResourceLocation TEAR_EDGE = texture("tear_edge");
    static final ResourceLocation WHITE_STREAK = texture("white_streak");
    static final ResourceLocation CRATER = texture("crater");
    static final ResourceLocation HAZE = texture("haze");
    static final ResourceLocation EMBER = texture("ember");

    /**
     * Lengths below this count as zero, so a collapsed direction gives a zero-width point or a
     * skipped billboard instead of a division by a vanishing length.
     */
    private static final float SMALLEST_LENGTH = 1.0e-5F;

    private BlackAstaStrokes() {
    }

    /**
     * Prefixes the entity folder and appends the png extension before handing the path to
     * ObleLinCommon.id, so "ring" becomes textures/entity/black_asta/ring.png.
     */
    private static ResourceLocation texture(String name) {
        return ObleLinCommon.id("textures/entity/black_asta/" + name + ".png");
    }

    /**
     * Points are stored as parallel arrays with one slot per point; the count is fixed at
     * construction, and the drawing methods read the arrays directly rather than through
     * accessors.
     */
    public static final class Path {
        final float[] pointsX;
        final float[] pointsY;
        final float[] pointsZ;
        /**
         * Half the strip width at each point; the edge offset is scaled to exactly this length on
         * each side of the centre line.
         */
        final float[] halfWidths;
        /**
         * In a glow pass this multiplies the colour, otherwise it becomes the vertex alpha, so 0
         * fades a point out either way.
         */
        final float[] strengths;

        public Path(int pointCount) {
            this.pointsX = new float[pointCount];
            this.pointsY = new float[pointCount];
            this.pointsZ = new float[pointCount];
            this.halfWidths = new float[pointCount];
            this.strengths = new float[pointCount];
        }

        /**
         * Overwrites one point; an index outside 0 to pointCount - 1 throws from the array store.
         */
        public void set(int pointIndex, float x, float y, float z, float halfWidth, float strength) {
            this.pointsX[pointIndex] = x;
            this.pointsY[pointIndex] = y;
            this.pointsZ[pointIndex] = z;
            this.halfWidths[pointIndex] = halfWidth;
            this.strengths[pointIndex] = strength;
        }

        /**
         * All five arrays share this length.
         */
        public int pointCount() {
            return this.pointsX.length;
        }
    }

    /** Strip whose width is turned toward the camera at every point. */
    public static void drawFacingStrip(VertexConsumer vertexBuffer, PoseStack.Pose pose, Path path,
                                       float cameraX, float cameraY, float cameraZ,
                                       float colour, boolean glowPass, int light) {
        // Edge offsets go into fresh arrays, one entry per point, and the quads are then drawn
        // from each centre point plus and minus its offset.
        int pointCount = path.pointCount();
        float[] edgeX = new float[pointCount];
        float[] edgeY = new float[pointCount];
        float[] edgeZ = new float[pointCount];

        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            // Clamped neighbours give a central difference for inner points and a one-sided
            // difference at the two ends, so the tangent of point 0 runs from point 0 to point 1;
            // with a single point both indices are 0 and the tangent is zero.
            int nextIndex = Math.min(pointIndex + 1, pointCount - 1);
            int previousIndex = Math.max(pointIndex - 1, 0);
            float tangentX = path.pointsX[nextIndex] - path.pointsX[previousIndex];
            float tangentY = path.pointsY[nextIndex] - path.pointsY[previousIndex];
            float tangentZ = path.pointsZ[nextIndex] - path.pointsZ[previousIndex];
            float towardCameraX = cameraX - path.pointsX[pointIndex];
            float towardCameraY = cameraY - path.pointsY[pointIndex];
            float towardCameraZ = cameraZ - path.pointsZ[pointIndex];

            // Crossing the tangent with the direction to the camera gives a sideways vector
            // perpendicular to both, which turns the ribbon's face toward the viewer. Example:
            // tangent (1,0,0) and camera direction (0,0,1) give (0,-1,0), and a half-width of 0.5
            // then yields an edge of (0,-0.5,0).
            float acrossX = tangentY * towardCameraZ - tangentZ * towardCameraY;
            float acrossY = tangentZ * towardCameraX - tangentX * towardCameraZ;
            float acrossZ = tangentX * towardCameraY - tangentY * towardCameraX;
            float acrossLength = Mth.sqrt(acrossX * acrossX + acrossY * acrossY + acrossZ * acrossZ);
            // When the path runs straight at the camera the cross product vanishes, and the point
            // gets a zero-width edge rather than a huge one from dividing by a near-zero length.
            float scale = acrossLength < SMALLEST_LENGTH ? 0.0F : path.halfWidths[pointIndex] / acrossLength;
            edgeX[pointIndex] = acrossX * scale;
            edgeY[pointIndex] = acrossY * scale;
            edgeZ[pointIndex] = acrossZ * scale;
        }

        drawStripQuads(vertexBuffer, pose, path, edgeX, edgeY, edgeZ, colour, glowPass, light);
    }

    /** Strip lying in the plane that the given normal points out of. */
    public static void drawFlatStrip(VertexConsumer vertexBuffer, PoseStack.Pose pose, Path path,
                                     float normalX, float normalY, float normalZ,
                                     float colour, boolean glowPass, int light) {
        // Works like the facing strip, except that one fixed normal replaces the per-point camera
        // direction, so every edge lies in the plane the normal points out of.
        int pointCount = path.pointCount();
        float[] edgeX = new float[pointCount];
        float[] edgeY = new float[pointCount];
        float[] edgeZ = new float[pointCount];

        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            int nextIndex = Math.min(pointIndex + 1, pointCount - 1);
            int previousIndex = Math.max(pointIndex - 1, 0);
            float tangentX = path.pointsX[nextIndex] - path.pointsX[previousIndex];
            float tangentY = path.pointsY[nextIndex] - path.pointsY[previousIndex];
            float tangentZ = path.pointsZ[nextIndex] - path.pointsZ[previousIndex];

            // The cross product is zero where a segment runs along the normal, and the length
            // check below then collapses that point to zero width.
            float acrossX = tangentY * normalZ - tangentZ * normalY;
            float acrossY = tangentZ * normalX - tangentX * normalZ;
            float acrossZ = tangentX * normalY - tangentY * normalX;
            float acrossLength = Mth.sqrt(acrossX * acrossX + acrossY * acrossY + acrossZ * acrossZ);
            float scale = acrossLength < SMALLEST_LENGTH ? 0.0F : path.halfWidths[pointIndex] / acrossLength;
            edgeX[pointIndex] = acrossX * scale;
            edgeY[pointIndex] = acrossY * scale;
            edgeZ[pointIndex] = acrossZ * scale;
        }

        drawStripQuads(vertexBuffer, pose, path, edgeX, edgeY, edgeZ, colour, glowPass, light);
    }

    private static void drawStripQuads(VertexConsumer vertexBuffer, PoseStack.Pose pose, Path path,
                                       float[] edgeX, float[] edgeY, float[] edgeZ,
                                       float colour, boolean glowPass, int light) {
        int pointCount = path.pointCount();
        // Each of the pointCount - 1 segments becomes a textured quad: u runs from 0 on the minus
        // edge to 1 on the plus edge, and v from 0 at the first point to 1 at the last. With fewer
        // than two points nothing is drawn.
        for (int pointIndex = 0; pointIndex < pointCount - 1; pointIndex++) {
            int nextIndex = pointIndex + 1;
            // Example: with 5 points, segment 1 spans v from 0.25 to 0.5.
            float startV = (float) pointIndex / (pointCount - 1);
            float endV = (float) nextIndex / (pointCount - 1);
            // The glow pass scales the grey colour by strength and keeps alpha at 1, while the
            // other pass keeps the colour and uses strength as alpha. Example: colour 0.8 and
            // strength 0.5 give colour 0.4 and alpha 1 when glowing, and colour 0.8 and alpha 0.5
            // otherwise.
            float startColour = glowPass ? colour * path.strengths[pointIndex] : colour;
            float endColour = glowPass ? colour * path.strengths[nextIndex] : colour;
            float startAlpha = glowPass ? 1.0F : path.strengths[pointIndex];
            float endAlpha = glowPass ? 1.0F : path.strengths[nextIndex];

            drawCorner(vertexBuffer, pose, path.pointsX[pointIndex] - edgeX[pointIndex],
                    path.pointsY[pointIndex] - edgeY[pointIndex], path.pointsZ[pointIndex] - edgeZ[pointIndex],
                    0.0F, startV, startColour, startAlpha, light);
            drawCorner(vertexBuffer, pose, path.pointsX[pointIndex] + edgeX[pointIndex],
                    path.pointsY[pointIndex] + edgeY[pointIndex], path.pointsZ[pointIndex] + edgeZ[pointIndex],
                    1.0F, startV, startColour, startAlpha, light);
            drawCorner(vertexBuffer, pose, path.pointsX[nextIndex] + edgeX[nextIndex],
                    path.pointsY[nextIndex] + edgeY[nextIndex], path.pointsZ[nextIndex] + edgeZ[nextIndex],
                    1.0F, endV, endColour, endAlpha, light);
            drawCorner(vertexBuffer, pose, path.pointsX[nextIndex] - edgeX[nextIndex],
                    path.pointsY[nextIndex] - edgeY[nextIndex], path.pointsZ[nextIndex] - edgeZ[nextIndex],
                    0.0F, endV, endColour, endAlpha, light);

            // The same four corners in reverse order give the opposite winding, so the segment
            // shows a face from either side when back faces are culled.
            drawCorner(vertexBuffer, pose, path.pointsX[nextIndex] - edgeX[nextIndex],
                    path.pointsY[nextIndex] - edgeY[nextIndex], path.pointsZ[nextIndex] - edgeZ[nextIndex],
                    0.0F, endV, endColour, endAlpha, light);
            drawCorner(vertexBuffer, pose, path.pointsX[nextIndex] + edgeX[nextIndex],
                    path.pointsY[nextIndex] + edgeY[nextIndex], path.pointsZ[nextIndex] + edgeZ[nextIndex],
                    1.0F, endV, endColour, endAlpha, light);
            drawCorner(vertexBuffer, pose, path.pointsX[pointIndex] + edgeX[pointIndex],
                    path.pointsY[pointIndex] + edgeY[pointIndex], path.pointsZ[pointIndex] + edgeZ[pointIndex],
                    1.0F, startV, startColour, startAlpha, light);
            drawCorner(vertexBuffer, pose, path.pointsX[pointIndex] - edgeX[pointIndex],
                    path.pointsY[pointIndex] - edgeY[pointIndex], path.pointsZ[pointIndex] - edgeZ[pointIndex],
                    0.0F, startV, startColour, startAlpha, light);
        }
    }

    public static void drawSquare(VertexConsumer vertexBuffer, PoseStack.Pose pose,
                                  float centreX, float centreY, float centreZ,
                                  float firstAxisX, float firstAxisY, float firstAxisZ,
                                  float secondAxisX, float secondAxisY, float secondAxisZ,
                                  float colour, float alpha, int light) {
        // Corners are centre ± firstAxis ± secondAxis, so each axis is a half-extent and the
        // square is twice as long along it. The minus-minus corner takes uv (0,1) and plus-plus
        // takes (1,0), and the normal (0,1,0) is passed whatever way the square faces.
        BlackAstaFormRenderer.drawQuadBothSides(vertexBuffer, pose,
                centreX - firstAxisX - secondAxisX, centreY - firstAxisY - secondAxisY, centreZ - firstAxisZ - secondAxisZ,
                0.0F, 1.0F,
                centreX + firstAxisX - secondAxisX, centreY + firstAxisY - secondAxisY, centreZ + firstAxisZ - secondAxisZ,
                1.0F, 1.0F,
                centreX + firstAxisX + secondAxisX, centreY + firstAxisY + secondAxisY, centreZ + firstAxisZ + secondAxisZ,
                1.0F, 0.0F,
                centreX - firstAxisX + secondAxisX, centreY - firstAxisY + secondAxisY, centreZ - firstAxisZ + secondAxisZ,
                0.0F, 0.0F, colour, alpha, light, 0.0F, 1.0F, 0.0F);
    }

    /** A square lying flat in the horizontal plane. */
    public static void drawGroundSquare(VertexConsumer vertexBuffer, PoseStack.Pose pose,
                                        float centreX, float centreY, float centreZ, float halfSize,
                                        float colour, float alpha, int light) {
        // Half-extents run along the pose's X and Z, so a halfSize of 0.5 covers a 1 by 1 area at
        // height centreY.
        drawSquare(vertexBuffer, pose, centreX, centreY, centreZ,
                halfSize, 0, 0, 0, 0, halfSize, colour, alpha, light);
    }

    /** A square that always turns its face to the camera. */
    public static void drawBillboard(VertexConsumer vertexBuffer, PoseStack.Pose pose,
                                     float centreX, float centreY, float centreZ, float halfSize,
                                     float cameraX, float cameraY, float cameraZ,
                                     float colour, float alpha, int light) {
        // Unit direction to the camera; with the camera on the centre there is nothing to face, so
        // nothing is drawn.
        float towardCameraX = cameraX - centreX;
        float towardCameraY = cameraY - centreY;
        float towardCameraZ = cameraZ - centreZ;
        float towardCameraLength = Mth.sqrt(towardCameraX * towardCameraX + towardCameraY * towardCameraY + towardCameraZ * towardCameraZ);
        if (towardCameraLength < SMALLEST_LENGTH) {
            return;
        }
        towardCameraX /= towardCameraLength;
        towardCameraY /= towardCameraLength;
        towardCameraZ /= towardCameraLength;

        // Right is the horizontal vector (z, 0, -x) of that direction, normalised; looking
        // straight up or down leaves no horizontal part, so it falls back to +X.
        float flatRightLength = Mth.sqrt(towardCameraZ * towardCameraZ + towardCameraX * towardCameraX);
        float unitRightX = flatRightLength < SMALLEST_LENGTH ? 1.0F : towardCameraZ / flatRightLength;
        float unitRightZ = flatRightLength < SMALLEST_LENGTH ? 0.0F : -towardCameraX / flatRightLength;
        // Up is the camera direction crossed with right, perpendicular to both. Example: a camera
        // along +Z gives direction (0,0,1), right (1,0,0) and up (0,1,0), an upright square facing
        // +Z.
        float upX = towardCameraY * unitRightZ;
        float upY = towardCameraZ * unitRightX - towardCameraX * unitRightZ;
        float upZ = -towardCameraY * unitRightX;

        drawSquare(vertexBuffer, pose, centreX, centreY, centreZ,
                unitRightX * halfSize, 0, unitRightZ * halfSize,
                upX * halfSize, upY * halfSize, upZ * halfSize,
                colour, alpha, light);
    }

    /** A cube spun around its centre, drawn from six two-sided squares. */
    public static void drawCube(VertexConsumer vertexBuffer, PoseStack stack,
                                float centreX, float centreY, float centreZ, float halfSize,
                                float turnRadians, float colour, float alpha, int light) {
        // The turn goes on a pushed pose, and popPose at the end restores the caller's stack;
        // every face is drawn with this spun pose.
        stack.pushPose();
        stack.translate(centreX, centreY, centreZ);
        // Unequal factors per axis make the cube tumble instead of turning about one axis;
        // turnRadians 1 gives 1, 0.7 and 1.3 radians about X, Y and Z.
        stack.mulPose(new Quaternionf().rotationXYZ(turnRadians, turnRadians * 0.7F, turnRadians * 1.3F));
        PoseStack.Pose spun = stack.last();

        // Front and back faces sit at z = ±halfSize and span X and Y.
        drawSquare(vertexBuffer, spun, 0, 0, halfSize, halfSize, 0, 0, 0, halfSize, 0, colour, alpha, light);
        drawSquare(vertexBuffer, spun, 0, 0, -halfSize, halfSize, 0, 0, 0, halfSize, 0, colour, alpha, light);
        // Side faces sit at x = ±halfSize and span Z and Y.
        drawSquare(vertexBuffer, spun, halfSize, 0, 0, 0, 0, halfSize, 0, halfSize, 0, colour, alpha, light);
        drawSquare(vertexBuffer, spun, -halfSize, 0, 0, 0, 0, halfSize, 0, halfSize, 0, colour, alpha, light);
        // Top and bottom faces sit at y = ±halfSize and span X and Z.
        drawSquare(vertexBuffer, spun, 0, halfSize, 0, halfSize, 0, 0, 0, 0, halfSize, colour, alpha, light);
        drawSquare(vertexBuffer, spun, 0, -halfSize, 0, halfSize, 0, 0, 0, 0, halfSize, colour, alpha, light);
        stack.popPose();
    }

    /**
     * Writes one vertex with the same value for red, green and blue and an upward normal.
     */
    private static void drawCorner(VertexConsumer vertexBuffer, PoseStack.Pose pose, float x, float y, float z,
                                   float u, float v, float colour, float alpha, int light) {
        VertexHelper.vertex(vertexBuffer, pose, x, y, z, u, v, colour, colour, colour, alpha, light, 0.0F, 1.0F, 0.0F);
    }

    /**
     * A line from one point to another whose inner points are pushed off it at random.
     * The two end points stay where they are.
     */
    public static Path buildJaggedPath(int pointCount, float startX, float startY, float startZ,
                                       float endX, float endY, float endZ, float jag, float halfWidth, int seed, int shape, int step) {
        // Points are spaced evenly from start to end; with 5 points, point 2 sits at along 0.5,
        // halfway.
        Path result = new Path(pointCount);
        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            float along = (float) pointIndex / (pointCount - 1);
            // Only inner points get offsets, which keeps both end points exactly on start and end.
            boolean middlePoint = pointIndex > 0 && pointIndex < pointCount - 1;
            // Each axis draws from its own step (step, step + 1, step + 2), so three consecutive
            // step values are used per point. A value r becomes (2r - 1) times jag, so r = 0.75
            // with jag 0.2 moves the point by 0.1.
            float offsetX = middlePoint ? (random(seed, shape, pointIndex, step) * 2.0F - 1.0F) * jag : 0.0F;
            float offsetY = middlePoint ? (random(seed, shape, pointIndex, step + 1) * 2.0F - 1.0F) * jag : 0.0F;
            float offsetZ = middlePoint ? (random(seed, shape, pointIndex, step + 2) * 2.0F - 1.0F) * jag : 0.0F;
            // Every point gets the same halfWidth and full strength 1, so the strip has no fade
            // along it unless the caller changes points afterwards.
            result.set(pointIndex,
                    Mth.lerp(along, startX, endX) + offsetX,
                    Mth.lerp(along, startY, endY) + offsetY,
                    Mth.lerp(along, startZ, endZ) + offsetZ,
                    halfWidth, 1.0F);
        }
        return result;
    }

    public static float random(int seed, int shape, int index, int step) {
        // Passes the four arguments straight to BlackAstaFormRenderer.calculateRandom.
        return BlackAstaFormRenderer.calculateRandom(seed, shape, index, step);
    }

    /** Where a moment sits in a span, clamped from 0 to 1. */
    public static float progressBetween(float time, float startedAt, float endedAt) {
        // Example: time 0.2 in a span from 0.1 to 0.3 gives 0.5; times before the start give 0 and
        // times after the end give 1.
        return Mth.clamp((time - startedAt) / (endedAt - startedAt), 0.0F, 1.0F);
    }
}
