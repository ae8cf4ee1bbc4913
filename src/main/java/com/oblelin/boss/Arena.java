/*
 * Holds the fight's bounds as a record of the altar's block position and three sizes read from
 * configuration. Containment tests, clamping, the box and the centre all measure horizontally from
 * the altar block's centre (x + 0.5, z + 0.5) and vertically from the altar block's bottom face,
 * so they agree on the same square column.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The space a fight is held in: a square column around the altar's centre, reaching
 * {@code radius} out on both horizontal axes, {@code below} blocks under the altar and
 * {@code above} blocks over it.
 */
public record Arena(BlockPos altar, int radius, int below, int above) {

    /** The arena around an altar, sized by the configuration. */
    public static Arena around(BlockPos altar) {
        // The configured numbers are truncated to whole blocks by the casts.
        return new Arena(altar,
            (int) BossConfig.number(BossKey.ARENA_RADIUS),
            (int) BossConfig.number(BossKey.ARENA_BELOW),
            (int) BossConfig.number(BossKey.ARENA_ABOVE));
    }

    /** Whether this point is inside the arena. */
    public boolean holds(double x, double y, double z) {
        // The horizontal bound is a square, not a circle. With altar x = 10 and radius 20, x
        // passes from -9.5 to 30.5 inclusive.
        if (Math.abs(x - (altar.getX() + 0.5)) > radius || Math.abs(z - (altar.getZ() + 0.5)) > radius) {
            return false;
        }
        // Both vertical ends are inclusive; with altar y = 64, below 5 and above 20, y from 59 to
        // 84 passes.
        return y >= altar.getY() - below && y <= altar.getY() + above;
    }

    public boolean holds(Vec3 point) {
        return holds(point.x, point.y, point.z);
    }

    public boolean holds(BlockPos pos) {
        // A block counts as inside when its centre point is inside.
        return holds(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /** Whether this position lies below the altar's level. */
    public boolean ground(BlockPos pos) {
        return pos.getY() < altar.getY();
    }

    /**
     * Pull a point back inside the arena. Horizontally the bound is drawn in by the inset,
     * but never to less than one block; vertically it stays one block inside the floor and
     * the ceiling.
     */
    public Vec3 keep(Vec3 point, double inset) {
        // For example, radius 20 with inset 3 clamps to 17 blocks from the centre, while an inset
        // of 25 gives max(1, -5) = 1.
        double field = Math.max(1, radius - inset);
        // The vertical range ignores the inset and always sits one block inside both ends.
        return new Vec3(
            Mth.clamp(point.x, altar.getX() + 0.5 - field, altar.getX() + 0.5 + field),
            Mth.clamp(point.y, altar.getY() - below + 1, altar.getY() + above - 1),
            Mth.clamp(point.z, altar.getZ() + 0.5 - field, altar.getZ() + 0.5 + field));
    }

    /** The centre of the arena at the altar's level. */
    public Vec3 centre() {
        // The y is the altar block's bottom, not its centre.
        return new Vec3(altar.getX() + 0.5, altar.getY(), altar.getZ() + 0.5);
    }

    /** The whole arena as a box. */
    public AABB box() {
        // Spans exactly the bounds `holds` tests.
        return new AABB(
            altar.getX() + 0.5 - radius, altar.getY() - below, altar.getZ() + 0.5 - radius,
            altar.getX() + 0.5 + radius, altar.getY() + above, altar.getZ() + 0.5 + radius);
    }
}
