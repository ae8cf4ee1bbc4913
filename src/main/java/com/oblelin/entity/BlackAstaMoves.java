/*
 * Resolves the form's moves on the server: the Divider cut and wall, the Meteorite leap and slam,
 * the Bull Thrust charge and dash, and the thrown slash. Each entry point returns at once when the
 * caster has no active form. Otherwise it stores a tuning record, an age counter and the spell on
 * the form, then starts a pose. The form's tick then calls tick, which advances a leap or thrust
 * until that move clears its own record and opens a safe-landing window. Every hit goes through
 * BlackAstaLogic.canHit, hit and pushAway, and each move also dispels magic over the box it swept.
 */
package com.oblelin.entity;

import com.oblelin.spells.BlackDividerSpell;
import com.oblelin.spells.BlackMeteoriteSpell;
import com.oblelin.spells.BlackSlashSpell;
import com.oblelin.spells.BullThrustSpell;
import com.oblelin.spells.SpellParams;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Every move's server-side behaviour. Forces are applied through
 * {@code setDeltaMovement} / {@code hurtMarked} so the caster's motion is pushed to the client.
 */
public final class BlackAstaMoves {

    /** Minimum dot product with the facing direction for a target to count as in front of the cut. */
    private static final double CUT_FRONT_DOT = 0.2;

    /** The wall starts this far in front of the caster. */
    private static final double WALL_START_AHEAD = 1.0;

    /** The wall samples collision just below its top edge at this spacing along its length. */
    private static final double WALL_STEP_BLOCKS = 0.5;

    /** Meteorite lands this far short of the clip hit so it never sits half inside a wall. */
    private static final double LANDING_BACK_OFF = 0.5;

    /** Simulation cap for the ballistic arc. */
    private static final int MAXIMUM_FLIGHT_TICKS = 80;

    /** Vanilla gravity per tick and air drag, for the leap's pre-flight. */
    private static final double GRAVITY_PER_TICK = 0.08;
    /**
     * Applied after gravity in each simulated tick, so the vertical speed becomes (v - 0.08) *
     * 0.98.
     */
    private static final double AIR_VERTICAL_DRAG = 0.98;

    /** Downward velocity used to draw the caster down after a late landing. */
    private static final double LEAP_SETTLE_SPEED = -0.6;

    /** How firmly each tick pulls the caster back toward the leap arc. */
    private static final double LEAP_PULL_BACK_SHARE = 0.25;

    /** Ticks past the computed flight time before the leap slams regardless of contact. */
    private static final int LEAP_LATE_TICKS = 20;

    /** The slash starts this far ahead of the caster's eyes. */
    private static final double SLASH_START_AHEAD = 1.5;
    /**
     * This lift is added in world up after the forward offset, so it does not tilt with pitch.
     */
    private static final double SLASH_START_ABOVE_EYES = 0.1;

    /** The dash glides along the ground; this small downward pull keeps it hugging terrain. */
    private static final double DASH_DOWNWARD_SPEED = -0.08;

    /** The dash finishes once within this many blocks of its total distance. */
    private static final double DASH_ARRIVED_BLOCKS = 0.25;

    /** A dash ends once it has run this many times its ideal duration. */
    private static final int DASH_LATE_FACTOR = 3;

    /** Upward push given to slammed targets, scaled by the knockback. */
    private static final double SLAM_LIFT = 0.35;

    /**
     * Only static members; never instantiated.
     */
    private BlackAstaMoves() {}

    // === Per-tick driver =======================================================

    /** Advances whichever moves are active on the form. */
    public static void tick(BlackAstaFormEntity form, LivingEntity caster, long now) {
        // While charging the thrust, horizontal motion is stopped and the caster may only fall.
        if (form.thrustChargeStartedAt >= 0) {
            // A charge start of -1 means no charge is in progress, and releaseThrust resets it to
            // -1.
            Vec3 motion = caster.getDeltaMovement();
            // Upward motion is cancelled too: (0.3, 0.2, -0.1) becomes (0, 0, 0), while (0.3,
            // -0.4, 0) becomes (0, -0.4, 0).
            caster.setDeltaMovement(0, Math.min(0, motion.y), 0);
        }
        // Leap and thrust are checked separately. If both are active in one tick, the thrust runs
        // last and its velocity replaces the leap's.
        if (form.leap != null) {
            tickLeap(form, caster, now);
        }
        if (form.thrust != null) {
            tickThrust(form, caster, now);
        }
    }

    // === Move 0-1: Divider =====================================================

    /** Plays the Divider's hold pose. */
    public static void beginDividerHold(LivingEntity caster) {
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(caster);
        if (form != null) {
            // Only the pose starts here; the cut and wall come later from cutDivider.
            form.startMove(BlackAstaShape.MOVE_DIVIDER_HOLD, 0);
        }
    }

    /**
     * The completed Divider: the cut strikes targets in front of the caster, then a wall
     * entity is spawned along the facing direction.
     *
     * @param level        the world
     * @param caster       the caster
     * @param spell        the Divider
     */
    public static void cutDivider(ServerLevel level, LivingEntity caster, BlackDividerSpell spell) {
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(caster);
        if (form == null) {
            return;
        }
        form.startMove(BlackAstaShape.MOVE_DIVIDER_CUT, 0);
        // Form power scales both the cut damage and every number in the wall tuning.
        float formPower = BlackAstaLogic.formPower(caster);
        // Pitch is ignored, so the cut cone and the wall both run level.
        Vec3 forward = horizontalLook(caster);
        double cutReach = spell.param(SpellParams.CUT_REACH);
        float cutDamage = spell.cutDamage(formPower);
        BlackAstaShape.WallTuning wallTuning = spell.wallTuning(formPower);
        // The box grows by the reach on all three axes. It only gathers candidates; the sphere and
        // cone test below decides the hits.
        AABB cutBox = caster.getBoundingBox().inflate(cutReach);
        Set<UUID> cutTargets = new HashSet<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, cutBox,
                entity -> BlackAstaLogic.canHit(caster, entity))) {
            Vec3 toTarget = target.position().subtract(caster.position());
            double distance = toTarget.length();
            // The near-zero check avoids normalizing a zero vector, so a target standing on the
            // caster counts as in front. A dot above 0.2 means within about 78 degrees of facing.
            boolean inFront = distance < 0.0001 || toTarget.normalize().dot(forward) > CUT_FRONT_DOT;
            // With a reach of 4, a target 3 blocks away at 45 degrees has a dot of about 0.71 and
            // is hit. A target directly to the side has a dot of 0 and is skipped.
            if (distance <= cutReach && inFront) {
                // Targets hit by the cut are not hit again by the wall's pass.
                BlackAstaLogic.hit(caster, target, cutDamage, spell);
                // The cut's knockback is taken from the wall tuning, not from a cut parameter.
                BlackAstaLogic.pushAway(target, caster.position(), wallTuning.knockback());
                cutTargets.add(target.getUUID());
            }
        }
        // The dispel covers the whole box, both behind and in front of the caster.
        BlackAstaLogic.dispelMagic(caster, cutBox);

        Vec3 wallOrigin = caster.position().add(forward.scale(WALL_START_AHEAD));
        // For a caster standing at Y 64 with a wall height of 10, the top edge is at 74.
        double wallTopY = caster.getY() + wallTuning.height();
        double wallLength = calculateWallLength(level, wallOrigin, forward, wallTuning.length(), wallTopY);
        BlackDividerWallEntity wall = new BlackDividerWallEntity(level);
        // The caster's yaw is the same angle horizontalLook used, so the synced wall direction
        // matches forward.
        wall.begin(caster, caster.getYRot(), wallLength, wallTopY, wallTuning);
        // The wall is fully set up before addFreshEntity, so it enters the world already knowing
        // which targets to skip.
        wall.passedThrough.addAll(cutTargets);
        wall.wallSpell = spell;
        // begin does not position the entity, so it is placed here at the origin one block ahead.
        wall.setPos(wallOrigin.x, wallOrigin.y, wallOrigin.z);
        level.addFreshEntity(wall);
    }

    /**
     * How far the wall can reach before a solid block sits at its top edge, up to the
     * maximum length.
     */
    private static double calculateWallLength(ServerLevel level, Vec3 origin, Vec3 forward,
            double maximumLength, double topY) {
        // The loop samples at 0, 0.5, 1.0 and so on up to the maximum inclusive, so a result is
        // always a multiple of 0.5. A block at the first sample gives length 0.
        for (double distance = 0; distance <= maximumLength; distance += WALL_STEP_BLOCKS) {
            Vec3 point = origin.add(forward.scale(distance));
            // The sample sits half a block under the top edge: a top of 74 checks Y 73.5, which is
            // block Y 73.
            BlockPos topBlock = BlockPos.containing(point.x, topY - WALL_STEP_BLOCKS, point.z);
            // Only collision shapes count; blocks with an empty collision shape never stop the
            // wall.
            if (!level.getBlockState(topBlock).getCollisionShape(level, topBlock).isEmpty()) {
                return distance;
            }
        }
        return maximumLength;
    }

    // === Move 2-3: Meteorite Leap ==============================================

    /**
     * Finds the ground along the look ray within range and starts an arc flight there.
     * The flight time is derived from vanilla gravity and drag.
     *
     * @param level  the world
     * @param caster the caster
     * @param spell  the Meteorite
     */
    public static void leap(ServerLevel level, LivingEntity caster, BlackMeteoriteSpell spell) {
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(caster);
        if (form == null) {
            return;
        }
        double range = spell.param(SpellParams.RANGE);
        Vec3 eyes = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        Vec3 farthest = eyes.add(look.scale(range));
        // The clip stops at block colliders and passes through fluids.
        BlockHitResult aimed = level.clip(new ClipContext(eyes, farthest, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // A block hit is pulled back half a block along the look vector. A miss aims at the
        // full-range end point, which may be in mid-air.
        Vec3 aimPoint = aimed.getType() == HitResult.Type.BLOCK
                ? aimed.getLocation().subtract(look.scale(LANDING_BACK_OFF))
                : farthest;
        // The search for ground goes down at most the same range below the aim point.
        Vec3 landing = findGroundBelow(level, aimPoint, range);

        Vec3 start = caster.position();
        // Launch speed high enough to rise the leap height above the higher of start and landing.
        double heightToLanding = landing.y - start.y;
        double apexHeight = spell.param(SpellParams.LEAP_HEIGHT);
        // With a start at Y 64 and a leap height of 3, a landing at Y 67 gives a rise of 6, and a
        // landing at Y 60 gives 3.
        double apexRise = Math.max(0, heightToLanding) + apexHeight;
        // Drag is ignored here, so v = sqrt(2 g h); a rise of 6 gives sqrt(0.96), about 0.98
        // blocks per tick.
        double launchUpSpeed = Math.sqrt(2 * GRAVITY_PER_TICK * apexRise);
        // The launch speed only sizes the flight time. The actual motion follows the arc in
        // tickLeap.
        int flightTicks = calculateFlightTicks(launchUpSpeed, heightToLanding);

        caster.fallDistance = 0;
        float formPower = BlackAstaLogic.formPower(caster);
        // The arc receives apexHeight, the peak above the straight start-to-landing line, while
        // apexRise only fed the flight time.
        form.leap = new BlackAstaShape.LeapTuning(start.x, start.y, start.z, landing.x, landing.y, landing.z,
                apexHeight, flightTicks, spell.slamDamage(formPower), spell.param(SpellParams.SLAM_RADIUS),
                spell.ringDamage(formPower), spell.param(SpellParams.RING_RADIUS),
                spell.param(SpellParams.KNOCKBACK));
        // tickLeap raises the age before using it, so the first flight tick targets fraction
        // 1/flightTicks.
        form.leapAge = 0;
        form.leapSpell = spell;
        form.startMove(BlackAstaShape.MOVE_METEORITE_LEAP, 0);
    }

    /**
     * Flight ticks under vanilla gravity and drag: the first tick at which the body is
     * falling and has come down to the landing height, capped at the simulation limit.
     */
    private static int calculateFlightTicks(double launchUpSpeed, double heightToLanding) {
        double height = 0;
        double upSpeed = launchUpSpeed;
        // For a launch speed of 0.98: tick 1 reaches height 0.98 and speed 0.882, and tick 2
        // reaches 1.862 and speed about 0.786.
        for (int tick = 1; tick <= MAXIMUM_FLIGHT_TICKS; tick++) {
            height += upSpeed;
            upSpeed = (upSpeed - GRAVITY_PER_TICK) * AIR_VERTICAL_DRAG;
            // Requiring a falling body stops an uphill landing from matching during the climb.
            if (upSpeed < 0 && height <= heightToLanding) {
                return tick;
            }
        }
        // The cap is returned when the simulated body never comes down to the landing height
        // within 80 ticks, for example on a very deep drop.
        return MAXIMUM_FLIGHT_TICKS;
    }

    /** The first standable point at or below the aim, or the aim itself if none is found. */
    private static Vec3 findGroundBelow(ServerLevel level, Vec3 point, double maximumDrop) {
        BlockPos.MutableBlockPos cursor = BlockPos.containing(point).mutable();
        // The lowest row is the floor of (aim Y minus the drop), and never lower than the world's
        // minimum build height.
        int lowestY = Math.max(level.getMinBuildHeight(), (int) Math.floor(point.y - maximumDrop));
        while (cursor.getY() > lowestY) {
            BlockPos below = cursor.below();
            // Only the block under the cursor is tested. When it is solid, the cursor's Y is the
            // top of that block, so an aim above a solid block at Y 63 lands at Y 64.
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return new Vec3(point.x, cursor.getY(), point.z);
            }
            cursor.move(0, -1, 0);
        }
        // When no ground is found, the aim point is returned with its original, possibly mid-air,
        // height.
        return point;
    }

    /**
     * Runs once per tick while form.leap is set. It steers the caster along the arc until
     * flightTicks, then waits for touchdown or forces the slam.
     */
    private static void tickLeap(BlackAstaFormEntity form, LivingEntity caster, long now) {
        BlackAstaShape.LeapTuning leap = form.leap;
        form.leapAge++;
        // Clearing fallDistance every tick keeps vanilla fall damage from building up during the
        // flight and settle.
        caster.fallDistance = 0;
        boolean pastTheArc = form.leapAge >= leap.flightTicks();
        if (pastTheArc) {
            // Slam on touchdown, or once the landing is too late; otherwise settle downward.
            boolean tookTooLong = form.leapAge > leap.flightTicks() + LEAP_LATE_TICKS;
            if (caster.onGround() || tookTooLong) {
                slam(form, caster, now);
            } else {
                // The settle speed replaces the whole velocity, dropping any horizontal drift.
                caster.setDeltaMovement(0, LEAP_SETTLE_SPEED, 0);
                caster.hurtMarked = true;
            }
            return;
        }
        // Velocity follows the arc to the next tick's point, plus a pull back toward this tick's point.
        double flightFraction = (double) form.leapAge / leap.flightTicks();
        // With 20 flight ticks at age 5, the fractions are 0.25 and 0.3, so the step moves from
        // arc(0.25) toward arc(0.3).
        double nextFlightFraction = (double) (form.leapAge + 1) / leap.flightTicks();
        Vec3 arcPoint = calculateArcPoint(leap, flightFraction);
        Vec3 arcVelocity = calculateArcPoint(leap, nextFlightFraction).subtract(arcPoint);
        // A quarter of the gap to this tick's arc point is added to the velocity, pulling the
        // caster back onto the path after collisions or pushes.
        Vec3 pullBack = arcPoint.subtract(caster.position()).scale(LEAP_PULL_BACK_SHARE);
        caster.setDeltaMovement(arcVelocity.add(pullBack));
        caster.hurtMarked = true;
    }

    private static Vec3 calculateArcPoint(BlackAstaShape.LeapTuning leap, double flightFraction) {
        // The clamp keeps the point from passing the landing on the final tick, where the next
        // fraction reaches 1.
        double clampedFraction = Math.min(1, flightFraction);
        // The parabola 4hf(1-f) is 0 at both ends and h at f = 0.5; an apex of 3 at f = 0.25 adds
        // 2.25.
        double arcHeight = 4 * leap.apexHeight() * clampedFraction * (1 - clampedFraction);
        double x = Mth.lerp(clampedFraction, leap.startX(), leap.landingX());
        double y = Mth.lerp(clampedFraction, leap.startY(), leap.landingY()) + arcHeight;
        double z = Mth.lerp(clampedFraction, leap.startZ(), leap.landingZ());
        return new Vec3(x, y, z);
    }

    private static void slam(BlackAstaFormEntity form, LivingEntity caster, long now) {
        BlackAstaShape.LeapTuning leap = form.leap;
        BlackMeteoriteSpell spell = form.leapSpell;
        // The leap state is cleared first, so tick stops calling tickLeap even if the effects
        // below are skipped.
        form.leap = null;
        form.leapSpell = null;
        form.safeLandingUntil = now + BlackAstaShape.SAFE_LANDING_TICKS;
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        caster.fallDistance = 0;
        form.startMove(BlackAstaShape.MOVE_METEORITE_SLAM, 0);
        if (spell == null) {
            return; // no spell: the landing plays, effects do not
        }
        Vec3 center = caster.position();
        // The outer radius is the larger of the two, so a ring set smaller than the slam still
        // covers the slam circle.
        double ringRadius = Math.max(leap.slamRadius(), leap.ringRadius());
        // The box is half as tall as it is wide: a radius of 6 spans 12 blocks across but only 3
        // blocks up and down.
        AABB slamBox = new AABB(center, center).inflate(ringRadius, ringRadius * 0.5, ringRadius);
        List<LivingEntity> targets = caster.level().getEntitiesOfClass(LivingEntity.class,
                slamBox, entity -> BlackAstaLogic.canHit(caster, entity));
        for (LivingEntity target : targets) {
            double distance = target.position().distanceTo(center);
            // The distance is measured in three dimensions from the caster's feet, which trims the
            // box corners.
            if (distance > ringRadius) {
                continue;
            }
            // When the ring radius is no larger than the slam radius, every target in range takes
            // slam damage.
            float damage = distance <= leap.slamRadius() ? leap.slamDamage() : leap.ringDamage();
            BlackAstaLogic.hit(caster, target, damage, spell);
            BlackAstaLogic.pushAway(target, center, leap.knockback());
            // The lift is added after the radial push and grows with the same knockback value.
            target.push(0, SLAM_LIFT * leap.knockback(), 0);
        }
        BlackAstaLogic.dispelMagic(caster, slamBox);
    }

    // === Move: Bull Thrust =====================================================

    /** Hold-to-charge begins: root the caster and play the windup pose. */
    public static void beginThrustCharge(LivingEntity caster, int chargeTicks) {
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(caster);
        if (form == null) {
            return;
        }
        // Any value of 0 or more marks the form as charging, which makes tick zero its horizontal
        // motion.
        form.thrustChargeStartedAt = caster.level().getGameTime();
        // The floor of 1 keeps the charge fraction in releaseThrust from dividing by zero.
        form.thrustChargeMaxTicks = Math.max(1, chargeTicks);
        form.startMove(BlackAstaShape.MOVE_THRUST_CHARGE, 0);
        BlackAstaBuff.root(caster, true);
    }

    /**
     * Release resolves the dash: distance and damage scale with how full the charge was.
     * Without a recorded charge start, the charge counts as full.
     *
     * @param level     the world
     * @param caster    the caster
     * @param spell     the thrust
     * @param magicData cooldown owner, charged on release
     */
    public static void releaseThrust(ServerLevel level, LivingEntity caster, BullThrustSpell spell,
            MagicData magicData) {
        // The root is lifted before the form check, so the caster is freed even when no form is
        // found.
        BlackAstaBuff.root(caster, false);
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(caster);
        if (form == null) {
            return; // no active form: nothing to resolve
        }
        boolean chargeStarted = form.thrustChargeStartedAt >= 0;
        // Held ticks are measured from the recorded start in game time.
        long chargedTicks = chargeStarted ? level.getGameTime() - form.thrustChargeStartedAt : form.thrustChargeMaxTicks;
        double chargeFraction = chargeStarted
                ? Mth.clamp((double) chargedTicks / form.thrustChargeMaxTicks, 0, 1) : 1.0;
        // Resetting to -1 ends the charge, so tick stops zeroing the caster's motion.
        form.thrustChargeStartedAt = -1;

        Vec3 direction = horizontalLook(caster);
        // The 0.1 floor keeps the tick count below finite and positive.
        double dashSpeed = Math.max(0.1, spell.param(SpellParams.THRUST_SPEED));
        double dashBlocks = spell.blocks(chargeFraction);
        // For example, 8 blocks at 1.5 per tick gives ceil(5.33) = 6 ticks.
        int dashTicks = Math.max(1, (int) Math.ceil(dashBlocks / dashSpeed));
        float damage = spell.damage(BlackAstaLogic.formPower(caster), chargeFraction);

        // The start point and direction are frozen here; later turning does not steer the dash.
        form.thrust = new BlackAstaShape.ThrustTuning(caster.getX(), caster.getZ(), direction.x, direction.z,
                dashBlocks, dashSpeed, dashTicks, damage, spell.param(SpellParams.HIT_RADIUS),
                spell.param(SpellParams.KNOCKBACK));
        form.thrustAge = 0;
        form.thrustSpell = spell;
        // The hit set is cleared so a new dash can strike targets hit by the previous one.
        form.thrustHits.clear();
        form.startMove(BlackAstaShape.MOVE_THRUST_DASH, (float) chargeFraction);
        // The cooldown is charged at release, not when charging begins.
        magicData.getPlayerCooldowns().addCooldown(spell, spell.getSpellCooldown());
        if (caster instanceof ServerPlayer player) {
            magicData.getPlayerCooldowns().syncToPlayer(player);
        }
    }

    /**
     * Runs once per tick while form.thrust is set. It ends the dash on arrival, collision or
     * timeout; otherwise it moves one step and hits along the way.
     */
    private static void tickThrust(BlackAstaFormEntity form, LivingEntity caster, long now) {
        BlackAstaShape.ThrustTuning thrust = form.thrust;
        form.thrustAge++;
        // Progress is the straight horizontal distance from the start, not the path length, so a
        // detour counts less.
        double travelled = Math.sqrt(Mth.square(caster.getX() - thrust.startX())
                + Mth.square(caster.getZ() - thrust.startZ()));
        double remaining = thrust.totalBlocks() - travelled;
        // The collision flag only counts from the second tick, after the dash velocity has been
        // applied at least once.
        boolean blocked = form.thrustAge > 1 && caster.horizontalCollision;
        boolean arrived = remaining <= DASH_ARRIVED_BLOCKS;
        // With 6 ideal ticks, the dash is cut off after age 18.
        boolean tookTooLong = form.thrustAge > thrust.dashTicks() * DASH_LATE_FACTOR;

        if (arrived || blocked || tookTooLong) {
            form.thrust = null;
            form.thrustSpell = null;
            form.safeLandingUntil = now + BlackAstaShape.SAFE_LANDING_TICKS;
            caster.setDeltaMovement(Vec3.ZERO);
            caster.hurtMarked = true;
            return;
        }
        // The last step shrinks to what remains, so a remaining 0.7 at speed 1.5 moves only 0.7.
        double stepBlocks = Math.min(thrust.speedBlocksPerTick(), remaining);
        // The direction is a unit vector, so the horizontal speed equals the step.
        Vec3 dashVelocity = new Vec3(thrust.directionX() * stepBlocks, DASH_DOWNWARD_SPEED,
                thrust.directionZ() * stepBlocks);
        caster.setDeltaMovement(dashVelocity);
        caster.hurtMarked = true;
        caster.fallDistance = 0;

        // The box is swept over this tick's motion and then grown by the hit radius on every side.
        AABB pierceBox = caster.getBoundingBox().expandTowards(dashVelocity).inflate(thrust.hitRadius());
        // Hits need a recorded spell; the dispel below runs either way.
        if (form.thrustSpell != null) {
            for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class, pierceBox,
                    entity -> BlackAstaLogic.canHit(caster, entity) && !form.thrustHits.contains(entity.getUUID()))) {
                form.thrustHits.add(target.getUUID());
                BlackAstaLogic.hit(caster, target, thrust.damage(), form.thrustSpell);
                BlackAstaLogic.pushAway(target, caster.position(), thrust.knockback());
            }
        }
        BlackAstaLogic.dispelMagic(caster, pierceBox);
    }

    // === Move: Slash ===========================================================

    /**
     * Spawns and launches one slash. The roll leans opposite to the previous move's roll.
     *
     * @param level  the world
     * @param caster the caster
     * @param spell  the slash
     */
    public static void throwSlash(ServerLevel level, LivingEntity caster, BlackSlashSpell spell) {
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(caster);
        if (form == null) {
            return;
        }
        double rollDegrees = spell.param(SpellParams.SLASH_ROLL);
        boolean lastSlashLeanedRight = form.getMoveRoll() > 0;
        // A previous roll above 0 gives a negative roll, and anything else gives a positive one.
        // With a roll of 30, a first slash leans +30, the next -30, then +30 again.
        float roll = (float) (lastSlashLeanedRight ? -rollDegrees : rollDegrees);

        BlackAstaShape.SlashTuning tuning = spell.slashTuning(BlackAstaLogic.formPower(caster));
        Vec3 look = caster.getLookAngle();
        // The flight uses the full look vector, pitch included, unlike the level directions of the
        // other moves.
        Vec3 flight = look.scale(tuning.speedBlocksPerTick());
        // The start is 1.5 blocks along the look vector from the eyes.
        Vec3 start = caster.getEyePosition().add(look.scale(SLASH_START_AHEAD))
                .add(0, SLASH_START_ABOVE_EYES, 0);

        BlackSlashEntity slash = new BlackSlashEntity(level);
        slash.begin(caster, flight, roll, tuning);
        slash.slashSpell = spell;
        slash.setPos(start.x, start.y, start.z);
        level.addFreshEntity(slash);
        // The roll is stored as the move's value, and the next throwSlash reads it back to
        // alternate.
        form.startMove(BlackAstaShape.MOVE_SLASH, roll);
    }

    /** The horizontal unit vector the caster faces — move directions ignore pitch. */
    public static Vec3 horizontalLook(LivingEntity caster) {
        float yawRadians = caster.getYRot() * Mth.DEG_TO_RAD;
        // A yaw of 0 gives (0, 0, 1) and a yaw of 90 gives (-1, 0, 0), following the vanilla yaw
        // convention.
        return new Vec3(-Mth.sin(yawRadians), 0, Mth.cos(yawRadians));
    }
}
