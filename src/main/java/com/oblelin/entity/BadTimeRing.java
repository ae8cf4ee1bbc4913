/*
 * Each call places one blaster and, except for the last, schedules the call for the next index.
 * The whole ring therefore unrolls from a single call(level, 0).
 */
package com.oblelin.entity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Bad Time ring: blasters summoned one after another, {@link #step} ticks apart, evenly spaced around a
 * column above {@link #centre}. Each one is aimed at a point {@link #landing} blocks from the centre on the
 * opposite side.
 */
public record BadTimeRing(LivingEntity caster, GasterBlasterShape shape, GasterBlasterLogic.Tuning tuning,
                          float damage, float range,
                          Vec3 centre, int count, float radius, float height, float landing,
                          double firstAngle, int step) {

    /**
     * Summon blaster @p i of the ring; it then schedules the next one.
     */
    public void call(Level level, int i) {
        // The angles are evenly spaced. With count 4 and firstAngle 0, blaster 1 sits at π/2 and
        // blaster 2 at π.
        double angle = firstAngle + i * Math.PI * 2 / count;
        // This is a unit vector in the horizontal plane, pointing from the column out to this
        // blaster.
        Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        // The column top is pulled down below any ceiling, and the muzzle is then pulled inward
        // from walls. Both are kept a shape radius clear.
        Vec3 column = clear(level, centre.add(0, 1, 0), centre.add(0, height, 0));
        Vec3 muzzle = clear(level, column, column.add(out.scale(radius)));
        // The aim lies `landing` blocks from the centre on the side opposite the muzzle.
        Vec3 aim = centre.subtract(out.scale(landing));

        // Range always reaches past the aimed-at point.
        GasterBlasterEntity blaster = new GasterBlasterEntity(level);
        // The range is raised to at least the muzzle-to-aim distance plus 2, so the beam never
        // stops short of its target.
        blaster.setup(caster, shape, tuning, damage, (float) Math.max(range, muzzle.distanceTo(aim) + 2));
        // Place the blaster so that its aim pivot sits at the muzzle point.
        Vec3 hub = muzzle.subtract(shape.world(GasterBlasterShape.AIM_PIVOT, 0, 0, false, 0));
        blaster.moveTo(hub.x, hub.y, hub.z);

        GasterBlasterLogic.aim(blaster, aim);

        // Only blasters before the last schedule a successor, so the chain stops after `count`
        // blasters.
        if (i + 1 < count) blaster.then(step, () -> call(level, i + 1));

        level.addFreshEntity(blaster);
    }

    /**
     * @p to when nothing stands between @p from and @p to, otherwise the point on the way kept the shape's radius
     * back from the first block hit.
     */
    private Vec3 clear(Level level, Vec3 from, Vec3 to) {
        BlockHitResult wall = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // An unobstructed path returns `to` unchanged.
        if (wall.getType() == HitResult.Type.MISS) return to;
        // The distance to the hit is reduced by the shape's radius and clamped at 0. For example,
        // a wall 3 blocks away with radius 1 gives a point 2 blocks along the path, and a wall
        // nearer than the radius gives `from` itself.
        double room = Math.max(0, wall.getLocation().distanceTo(from) - shape.radius());
        return from.add(to.subtract(from).normalize().scale(room));
    }
}
