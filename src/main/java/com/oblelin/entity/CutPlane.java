/*
 * Gives a world-space frame for a wall cast along a look direction: along runs down the look, rise
 * along up, and side across the normal, measured from a surface bowed by a parabola. The
 * constructor fixes the basis once, and lag gives the bow. Both side and at apply that bow, so
 * they invert each other for the same along, and bounds boxes a section of the bowed wall.
 */
package com.oblelin.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A wall laid out straight along a look direction, bowed by a parabola.
 *
 * @curve: bow depth; the mid-wall is shifted by curve blocks toward forward,
 * the ends stay on the straight line.
 * @lag: the parabolic bow term, zero at mid-wall and curve at the ends.
 * @side: how far a point sits off the bowed wall, perpendicular to the
 * direction. A point on the bowed wall reads as zero, because @lag cancels
 * the bend.
 */
public final class CutPlane {
    /** Start point of the wall. */
    public final Vec3 origin;
    /** Unit vector pointing along the wall. */
    public final Vec3 direction;
    /** Rise vector, perpendicular to direction. */
    public final Vec3 up;
    /** Perpendicular to both direction and up. */
    public final Vec3 normal;
    /** Opposite of normal. */
    public final Vec3 forward;
    /** How far out the wall runs; along-distances span [0, range]. */
    public final double range;
    /** Half the wall's height. */
    public final double halfHeight;
    /** Bow depth in blocks; positive shifts mid-wall toward forward. */
    public final double curve;

    public CutPlane(Vec3 origin, Vec3 look, double range, double halfHeight, double curve) {
        this.origin = origin;
        // normalize cannot give a direction for a look shorter than about 0.001 blocks, so +Z is
        // used instead.
        Vec3 d = look.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : look.normalize();
        // Up projected off the look direction: the wall's rise vector.
        Vec3 up = new Vec3(0, 1, 0).subtract(d.scale(d.y));
        // The projected up has squared length 1 - d.y², so once d.y² passes 0.9999 the projection
        // is too short to trust, and world +Z projected off d is used instead.
        if (up.lengthSqr() < 1.0e-4) { // looking near straight up/down
            up = new Vec3(0, 0, 1).subtract(d.scale(d.z));
            if (up.lengthSqr() < 1.0e-4) up = new Vec3(1, 0, 0).subtract(d.scale(d.x));
        }
        this.direction = d;
        this.up = up.normalize();
        // direction and up are unit length and perpendicular, so the three axes are orthonormal;
        // along, rise and side depend on that.
        this.normal = d.cross(this.up).normalize();
        this.forward = this.normal.scale(-1);
        this.range = range;
        this.halfHeight = halfHeight;
        this.curve = curve;
    }

    /** Bow term at a distance along the wall: zero at mid-wall, curve at the ends. */
    public double lag(double along) {
        // s is the along distance from mid-wall in half-ranges, clamped to [-1, 1], and the max
        // guards against a zero range. With range 10 and curve 2, along 5 gives lag 0, along 7.5
        // gives 0.5, and along 10 or more gives 2.
        double s = Math.max(-1.0, Math.min(1.0, (along - range * 0.5) / Math.max(1.0e-6, range * 0.5)));
        return curve * s * s;
    }

    public double along(Vec3 p) {
        return p.subtract(origin).dot(direction);
    }

    public double rise(Vec3 p) {
        return p.subtract(origin).dot(up);
    }

    /** Offset across the wall, measured from the bowed wall; 0 on it. */
    public double side(Vec3 p) {
        // Adds back the curve - lag shift that at applies, so side(at(a, r, s)) returns s.
        return p.subtract(origin).dot(normal) + curve - lag(along(p));
    }

    /** World point on the wall at (distance along, rise, side from the bowed wall). */
    public Vec3 at(double along, double rise, double side) {
        return origin.add(direction.scale(along))
                .add(up.scale(rise))
                .add(normal.scale(side - curve + lag(along)));
    }

    /** Axis-aligned box around a wall section of the given thickness, its bow included. */
    public AABB bounds(double fromAlong, double toAlong, double thickness) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        double[] alongs = {fromAlong, toAlong};
        double[] rises = {-halfHeight, halfHeight};
        double[] sides = {-thickness * 0.5, thickness * 0.5};
        double[] lags = {lag(fromAlong), lag(toAlong), lag(Math.max(fromAlong, Math.min(toAlong, range * 0.5)))};
        // The corners at fromAlong and toAlong are visited: top and bottom rise, each face half the
        // thickness off the wall, and each bow term the section reaches, including mid-wall.
        for (double along : alongs) for (double rise : rises) for (double side : sides) for (double bow : lags) {
            Vec3 p = origin.add(direction.scale(along)).add(up.scale(rise)).add(normal.scale(side - curve + bow));
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
