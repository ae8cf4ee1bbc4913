/*
 * Moves a blade one step per tick and applies its cuts. On the client it only predicts the
 * position, stopping short of blocks the same way the server does. On the server it caps the step
 * at the remaining range and clips it against blocks. It then damages and dispels what the blade's
 * length sweeps across and adds the distance moved to the entity's travelled total. Once the blade
 * stops, both sides record the stop tick, and the server removes the blade after the linger time.
 */
package com.oblelin.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The blade cuts along its own length. Each tick it is swept from where it was to where it now
 * is, and everything its length crosses on the way is cut.
 *
 * <p>It stops when it would run into a block or when it has spent its range.
 */
public final class BlackSlashLogic {
    /**
     * Eleven samples put a point at every tenth of the blade from tip to tip: -1, -0.8, and so on
     * up to 1.
     */
    private static final int BLADE_SAMPLE_COUNT = 11;

    /** Extra room around the swept box when looking for entities. */
    private static final double REACH_MARGIN = 1.0D;

    /**
     * How far short of a block the head stops, so the blade never lies inside the wall it is meant
     * to halt against.
     */
    private static final double WALL_STANDOFF = 0.1D;

    /**
     * Below this a step or flight counts as zero, which avoids dividing by a vanishing length.
     */
    private static final double SMALLEST_STEP = 1.0E-5D;

    private BlackSlashLogic() {
    }

    public static void tick(BlackSlashEntity slash) {
        boolean clientSide = slash.level().isClientSide;

        if (slash.isStopped()) {
            // The stop flag reaches clients by sync, so each side records the first tick on which
            // it sees the flag.
            if (slash.stoppedAtTick < 0) {
                slash.stoppedAtTick = slash.tickCount;
            }

            // With LINGER_TICKS at 10, a blade stopped at tick 20 is discarded at tick 30. Clients
            // never discard it themselves.
            boolean lingerOver = slash.tickCount - slash.stoppedAtTick >= BlackSlashShape.LINGER_TICKS;
            if (!clientSide && lingerOver) {
                slash.discard();
            }

            return;
        }

        Vec3 step = BlackSlashShape.calculateStep(slash.getFlight(), slash.tickCount, slash.getHoldTicks());

        Vec3 from = slash.position();

        if (clientSide) {
            Vec3 ahead = from.add(step);

            // The client checks the same extended ray as the server, so its predicted position
            // halts before the same wall.
            BlockHitResult wallAhead = clipToBlocks(slash, from, ahead.add(calculateReachAhead(slash.getFlight(), slash.getSlashWidth())));
            boolean wallInTheWay = wallAhead.getType() == HitResult.Type.BLOCK;
            Vec3 predicted = wallInTheWay ? calculateStopBeforeWall(from, wallAhead.getLocation(), slash.getSlashWidth()) : ahead;
            slash.setPos(predicted.x, predicted.y, predicted.z);

            return;
        }

        LivingEntity caster = slash.getCaster();
        BlackAstaShape.SlashTuning tuning = slash.getTuning();

        if (caster == null || slash.slashSpell == null) {
            slash.discard();
            return;
        }

        // How far this step may go before the range is spent.
        double stepLength = step.length();
        double remainingRange = tuning.range() - slash.travelled;
        boolean standsStill = stepLength < SMALLEST_STEP;
        boolean reachesRange = standsStill || stepLength >= remainingRange;
        // With range 30, 28 already travelled and a step of 3, the share is 2/3: the blade moves 2
        // blocks and stops. A zero step stops the blade where it is.
        double lastStepShare = standsStill ? 0.0D : Math.max(0.0D, remainingRange) / stepLength;

        Vec3 to = reachesRange ? from.add(step.scale(lastStepShare)) : from.add(step);
        // The ray is stretched by the blade's forward reach, so the bulging middle is kept out of
        // blocks, not just the centre point.
        BlockHitResult blocked = clipToBlocks(slash, from, to.add(calculateReachAhead(slash.getFlight(), tuning.width())));
        boolean hitsWall = blocked.getType() == HitResult.Type.BLOCK;
        Vec3 end = hitsWall ? calculateStopBeforeWall(from, blocked.getLocation(), tuning.width()) : to;

        // Cutting uses the shortened end, so nothing beyond the wall is struck.
        cutAlong(slash, caster, tuning, from, end);

        // Adds the distance actually moved, which is less than the step when the range or a wall
        // cut the step short.
        slash.travelled += end.distanceTo(from);
        slash.setPos(end.x, end.y, end.z);

        if (hitsWall || reachesRange) {
            slash.stop();
        }
    }

    private static BlockHitResult clipToBlocks(BlackSlashEntity slash, Vec3 from, Vec3 to) {
        return slash.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, slash));
    }

    private static void cutAlong(BlackSlashEntity slash, LivingEntity caster, BlackAstaShape.SlashTuning tuning, Vec3 from, Vec3 end) {
        BlackSlashShape.Frame frame = BlackSlashShape.calculateFrame(slash.getFlight(), slash.getRoll());
        double bladeLength = tuning.width();
        double bladeHalfWidth = bladeLength * BlackSlashShape.BLADE_WIDTH_SHARE * 0.5D;

        // A coarse box around the swept centre, widened by half the blade length so the tips fall
        // inside it. Each entity in it is then tested exactly.
        AABB reach = new AABB(from, end).inflate(bladeLength * 0.5D + REACH_MARGIN);

        for (Entity entity : slash.level().getEntities(slash, reach, candidate -> candidate != caster)) {
            // Target boxes are grown by the blade's half width (0.32 for a 4-block blade), so the
            // thin sampled centreline stands in for the blade's full width.
            if (!isCrossedByBlade(entity.getBoundingBox().inflate(bladeHalfWidth), frame, bladeLength, from, end)) {
                continue;
            }

            // Dispelling runs for every crossed entity on every tick, not only for living ones
            // that have not been hit yet.
            BlackAstaLogic.dispelIfMagic(entity, caster);

            boolean freshTarget = entity instanceof LivingEntity && BlackAstaLogic.canHit(caster, entity) && !slash.hits.contains(entity.getUUID());

            if (freshTarget) {
                // The target is recorded before the hit is applied.
                slash.hits.add(entity.getUUID());
                BlackAstaLogic.hit(caster, (LivingEntity) entity, tuning.damage(), slash.slashSpell);
            }
        }
    }

    /** How far ahead of the centreline the blade tips reach, in blocks. */
    private static double calculateBladeReachAhead(double bladeLength) {
        // For a 4-block blade this is 4 × 0.09 × 0.5 + 0.1 = 0.28 blocks: how far the middle of
        // the centreline leads the centre point, plus the standoff.
        return bladeLength * BlackSlashShape.BULGE_SHARE * 0.5D + WALL_STANDOFF;
    }

    /** {@link #calculateBladeReachAhead} put along the flight. */
    private static Vec3 calculateReachAhead(Vec3 flight, double bladeLength) {
        double speed = flight.length();

        // A still blade has no direction to reach along, so it reaches nowhere.
        return speed < SMALLEST_STEP ? Vec3.ZERO : flight.scale(calculateBladeReachAhead(bladeLength) / speed);
    }

    /** Where it can travel to before the reaching point would be inside the wall. */
    private static Vec3 calculateStopBeforeWall(Vec3 from, Vec3 wallPoint, double bladeLength) {
        Vec3 toWall = wallPoint.subtract(from);
        double distanceToWall = toWall.length();
        double pullBack = calculateBladeReachAhead(bladeLength);

        // If the wall is no farther away than the reach, the blade stays put rather than moving
        // backwards.
        if (distanceToWall <= pullBack) {
            return from;
        }

        // With the wall 1 block away and a reach of 0.28, the blade moves 0.72 blocks along the
        // same line.
        return from.add(toWall.scale((distanceToWall - pullBack) / distanceToWall));
    }

    /**
     * The blade is a segment, not a point: it is crossed when any sampled part of it meets the box.
     * Tested against the tick's travel as well as the two ends, so a blade that passes a thin
     * target inside one tick does not fly clean through it.
     */
    private static boolean isCrossedByBlade(AABB box, BlackSlashShape.Frame frame, double bladeLength, Vec3 from, Vec3 end) {
        for (int sampleIndex = 0; sampleIndex < BLADE_SAMPLE_COUNT; sampleIndex++) {
            double alongShare = -1.0D + 2.0D * sampleIndex / (BLADE_SAMPLE_COUNT - 1);
            Vec3 bladePoint = BlackSlashShape.calculateCentrelinePoint(frame, bladeLength, alongShare);
            Vec3 sampleFrom = from.add(bladePoint);
            Vec3 sampleEnd = end.add(bladePoint);

            if (box.contains(sampleFrom) || box.contains(sampleEnd) || box.clip(sampleFrom, sampleEnd).isPresent()) {
                return true;
            }
        }

        return false;
    }
}
