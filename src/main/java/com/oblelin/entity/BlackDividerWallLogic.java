/*
 * Drives a divider wall each tick. The client only animates it. The server grows a wall from the
 * entity's position along its yaw, damages and shoves living things it reaches, and dispels magic
 * in its box. The front distance and forward vector feed both the coarse box used for the entity
 * search and the exact strip test in findInside. The wall's passedThrough set is kept across
 * ticks, so each target takes the pass damage and the side push only once per wall.
 */
package com.oblelin.entity;

import com.oblelin.client.render.BlackDividerWallRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The divider in motion. Each tick it is a wall from its anchor out to a front line that advances
 * over the travel ticks, then stands: anything crossing it is hit once and pushed to the wall's
 * side, and anything inside it while it stands is hit again each interval.
 */
public final class BlackDividerWallLogic {
    private static final double BELOW_ORIGIN_BLOCKS = 3.0D;
    private static final double SIDE_PUSH_LIFT = 0.2D;

    private BlackDividerWallLogic() {
    }

    public static void tick(BlackDividerWallEntity wall) {
        if (wall.level().isClientSide) {
            BlackDividerWallRenderer.tickClient(wall);
            return;
        }

        LivingEntity caster = wall.getCaster();
        int age = wall.tickCount;
        // The server keeps the entity 20 ticks past its travel and stand time and then removes it.
        // A lost caster or a missing spell ends it at once.
        if (caster == null || wall.wallSpell == null || age > wall.getTravelTicks() + wall.getStandTicks() + 20) {
            wall.discard();
            return;
        }
        // During those trailing ticks the wall still exists but deals nothing and dispels nothing.
        if (age > wall.getTravelTicks() + wall.getStandTicks()) {
            return;
        }

        double frontDistance = calculateFrontDistance(wall, age);
        BlackAstaShape.WallTuning tuning = wall.getTuning();
        Vec3 forward = calculateForward(wall.getDirectionYaw());

        List<LivingEntity> inside = findInside(wall, caster, forward, frontDistance);

        for (LivingEntity target : inside) {
            // Set.add returns false for a UUID already seen, so a target standing in the wall
            // takes the pass hit only on its first tick inside.
            if (wall.passedThrough.add(target.getUUID())) {
                BlackAstaLogic.hit(caster, target, tuning.passDamage(), wall.wallSpell);
                pushToTheSide(wall, target, forward, tuning.knockback());
            }
        }

        boolean standing = age > wall.getTravelTicks();
        // Counted from the end of travel: with travel 10 and interval 5, tick damage falls at ages
        // 15, 20, 25 and so on. Math.max keeps a zero interval from dividing by zero. A target
        // first reached on a due tick takes both pass and tick damage.
        boolean tickDue = (age - wall.getTravelTicks()) % Math.max(1, tuning.tickIntervalTicks()) == 0;
        if (standing && tickDue) {
            for (LivingEntity target : inside) {
                BlackAstaLogic.hit(caster, target, tuning.tickDamage(), wall.wallSpell);
            }
        }

        BlackAstaLogic.dispelMagic(caster, calculateBounds(wall, forward, frontDistance));
    }

    public static double calculateFrontDistance(BlackDividerWallEntity wall, float age) {
        // With length 20 and travel 10, age 5 puts the front 10 blocks out. The clamp holds it at
        // the full length once travel ends.
        float travelFraction = Mth.clamp(age / wall.getTravelTicks(), 0.0F, 1.0F);
        return wall.getLength() * travelFraction;
    }

    public static Vec3 calculateForward(float directionYaw) {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). The result is always horizontal and
        // of unit length.
        float yawRadians = directionYaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yawRadians), 0.0D, Mth.cos(yawRadians));
    }

    private static AABB calculateBounds(BlackDividerWallEntity wall, Vec3 forward, double frontDistance) {
        Vec3 origin = wall.position();
        Vec3 front = origin.add(forward.scale(frontDistance));
        double halfThickness = wall.getTuning().thickness() / 2.0D;

        // The box spans the origin-to-front segment horizontally, and vertically from three blocks
        // below the origin up to the wall's top.
        AABB bounds = new AABB(
                Math.min(origin.x, front.x), origin.y - BELOW_ORIGIN_BLOCKS, Math.min(origin.z, front.z),
                Math.max(origin.x, front.x), wall.getTopY(), Math.max(origin.z, front.z)
        );

        return bounds.inflate(halfThickness, 0.0D, halfThickness);
    }

    private static List<LivingEntity> findInside(BlackDividerWallEntity wall, LivingEntity caster, Vec3 forward, double frontDistance) {
        List<LivingEntity> inside = new ArrayList<>();
        AABB bounds = calculateBounds(wall, forward, frontDistance);
        double halfThickness = wall.getTuning().thickness() / 2.0D;
        // Forward is turned a quarter turn in the horizontal plane, so dot products split each
        // offset into distance along the wall and distance across it.
        Vec3 sideways = new Vec3(-forward.z, 0.0D, forward.x);
        Vec3 origin = wall.position();

        for (LivingEntity target : wall.level().getEntitiesOfClass(LivingEntity.class, bounds, entity -> BlackAstaLogic.canHit(caster, entity))) {
            Vec3 offset = target.position().subtract(origin);
            double along = offset.dot(forward);
            double across = Math.abs(offset.dot(sideways));
            double targetHalfWidth = target.getBbWidth() / 2.0D;

            // The box is only a coarse filter, and it overreaches for a diagonal wall. This test
            // keeps a target only if its position lies inside the wall's strip, widened by the
            // target's own half width.
            if (along >= -targetHalfWidth && along <= frontDistance + targetHalfWidth
                    && across <= halfThickness + targetHalfWidth) {
                inside.add(target);
            }
        }

        return inside;
    }

    private static void pushToTheSide(BlackDividerWallEntity wall, LivingEntity target, Vec3 forward, double strength) {
        if (strength <= 0.0D) {
            return;
        }

        Vec3 sideways = new Vec3(-forward.z, 0.0D, forward.x);
        // The sign tells which side of the wall's line the target stands on. A target exactly on
        // the line is pushed to the positive side.
        double side = target.position().subtract(wall.position()).dot(sideways) >= 0.0D ? 1.0D : -1.0D;
        target.push(sideways.x * side * strength, SIDE_PUSH_LIFT * strength, sideways.z * side * strength);
        // Marks the motion change so the server sends the new velocity to the client.
        target.hurtMarked = true;
    }
}
