/*
 * Emits a cube of side 1 centred on the caller's pose origin, as six four-vertex faces written
 * through VertexHelper. The caller's pose places, sizes and rotates it, and only the packed light
 * varies between calls.
 */
package com.oblelin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Unit cube emitter: 6 faces × 4 vertices through {@link VertexHelper#vertex}, each face with its
 * outward normal and a per-face shade baked into the vertex colour.
 */
public final class Cubes
{
    private Cubes() {}

    /** Unit cube centred on the pose origin, ±0.5 on every axis. */
    public static void cube(VertexConsumer vc, PoseStack.Pose pose, int light)
    {
        // With h = 0.5 the cube spans exactly one unit per axis, so scaling the pose by s before
        // calling gives a cube of side s.
        float h = 0.5f;
        // Each face: shade, outward normal, then four corners.
        face(vc, pose, light, 1, 0,  1, 0, -h, h, -h, -h, h, h,   h, h, h,   h, h, -h);    // top (+Y)
        // The shades are fixed and do not depend on light: top 1, front and back 0.8, left and
        // right 0.7, bottom 0.55. This gives a constant directional look on any texture.
        face(vc, pose, light, 0.55f, 0, -1, 0, -h,-h,  h, -h,-h,-h,  h,-h,-h,  h,-h, h);    // bottom (−Y) darker
        face(vc, pose, light, 0.8f, 0, 0, 1, -h,-h,  h,  h,-h, h,  h, h, h, -h, h, h);      // front (+Z)
        face(vc, pose, light, 0.8f, 0, 0, -1,  h,-h, -h, -h,-h,-h, -h, h,-h,  h, h,-h);     // back (−Z)
        face(vc, pose, light, 0.7f, 1, 0, 0,  h,-h,  h,  h,-h,-h,  h, h,-h,  h, h, h);       // right (+X)
        face(vc, pose, light, 0.7f, -1, 0, 0, -h,-h, -h, -h,-h, h, -h, h, h, -h, h,-h);      // left (−X)
    }

    // shade = per-face brightness multiplier baked into the vertex colour; (nx,ny,nz) = outward normal.
    private static void face(VertexConsumer vc, PoseStack.Pose pose, int light,
                             float shade, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz)
    {
        // UVs (0,1), (1,1), (1,0), (0,0) stretch the whole texture over each face in corner order
        // a to d. Alpha is always 1 and all three colour channels equal shade, so each face is a
        // uniformly darkened copy of the texture.
        VertexHelper.vertex(vc, pose, ax, ay, az, 0, 1, shade, shade, shade, 1, light, nx, ny, nz);
        VertexHelper.vertex(vc, pose, bx, by, bz, 1, 1, shade, shade, shade, 1, light, nx, ny, nz);
        VertexHelper.vertex(vc, pose, cx, cy, cz, 1, 0, shade, shade, shade, 1, light, nx, ny, nz);
        VertexHelper.vertex(vc, pose, dx, dy, dz, 0, 0, shade, shade, shade, 1, light, nx, ny, nz);
    }
}
