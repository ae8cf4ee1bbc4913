/*
 * Runs the Hollow Purple ball one stage per tick. While charging it sits in front of the caster,
 * then it waits there until the flight start and flies along its aim. It explodes three ticks
 * after the impact and is discarded at the end of its lifetime. Stage boundaries come from the
 * shape's tick helpers; speeds, damage and block limits come from the ball's tuning. Flight and
 * blast both reach entities through hurt and push and remove blocks through carve, which counts
 * broken blocks on the ball so the total cap spans the whole beam. Hit targets are kept on the
 * ball by UUID, so flight strikes each target at most once.
 */
package com.oblelin.entity;

import com.oblelin.BlockClaims;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.HollowPurpleVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.spells.SpellGriefing;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side behaviour of the Hollow Purple ball: holding it while charging, the flight that hits
 * entities and carves blocks along its path, and the final blast. Timing comes from
 * {@link HollowPurpleShape}; on the client the tick is handed to {@link HollowPurpleVisuals}.
 */
public final class HollowPurpleLogic {

    /**
     * Holds only static methods and is never instantiated.
     */
    private HollowPurpleLogic() {
    }

    /** Flight ticks after which the ball detonates even if it has range left. */
    private static final int MAX_FLIGHT = 400;

    // ---------------------------------------------------------------------------------- ticking

    public static void tick(HollowPurpleEntity ball) {
        HollowPurpleShape shape = ball.getShape();
        // Age of the ball since it spawned; every stage boundary of the shape is measured in these
        // ticks.
        int t = ball.tickCount;

        // The client only draws.
        if (ball.level().isClientSide) {
            HollowPurpleVisuals.tick(ball, shape, t);
            return;
        }

        // holdInHand may discard the ball, so nothing else runs on a charging tick.
        if (ball.isCharging()) {
            holdInHand(ball, shape);
            return;
        }

        // Flight starts release ticks after the launch tick: with launch 80 and release 4 the ball
        // is held until tick 84, and fly receives 0 on that tick, 1 on the next, and so on.
        int launch = ball.getLaunch();

        if (!ball.hasImpacted()) {
            if (t < shape.flightStart(launch)) {
                // Until the flight starts the ball stays in front of the caster.
                follow(ball);
                return;
            }
            fly(ball, shape, t - shape.flightStart(launch));
            return;
        }

        // After the impact: the blast fires three ticks in, then the entity waits out its lifetime.
        int since = t - ball.getImpact();
        // This fires on a single tick as long as the impact tick stays fixed, because since grows
        // by one each tick.
        if (since == 3) {
            blast(ball, shape);
        }
        // Lifetime is impact + flash + aftermath: impact 200, flash 10, aftermath 20 discards at
        // tick 230. Since the shape keeps flash at 10 or more, the blast at impact + 3 always
        // comes first.
        if (t >= shape.lifetime(ball.getImpact())) {
            ball.discard();
        }
    }

    // ----------------------------------------------------------------- The ball in the open hand

    /** Where the charging ball sits in front of the caster. Depends only on the caster and the age:
     *  it moves outward along the look direction between the merge and the end of the charge.
     */
    public static Vec3 focus(LivingEntity owner, HollowPurpleShape shape, int t) {
        // Phase runs from 0 at the merge to 1 at the end of the charge, and the divisor is at
        // least 1. With merge 53 and charge 80, tick 66 gives 13 / 27, about 0.48, and any tick
        // before the merge gives a negative value that is clamped to 0.
        float phase = (float) (t - shape.merge()) / Math.max(1, shape.charge() - shape.merge());
        phase = Math.max(0f, Math.min(1f, phase));
        // Smoothstep 3p² - 2p³, so the ball starts and stops its outward move gently; 0 and 1 map
        // to themselves and 0.5 stays 0.5.
        phase = phase * phase * (3 - 2 * phase);

        double from = 1.35;
        // The final distance grows with the ball size: ball 2.4 gives 1.9 + 1.56 = 3.46 blocks
        // ahead of the anchor point.
        double to = 1.9 + shape.ball * 0.65;
        double forward = from + (to - from) * phase;

        // Pitch is scaled by 0.6, so looking up or down only partly tilts the ball away from chest
        // height.
        Vec3 aim = Vec3.directionFromRotation(owner.getXRot() * 0.6f, owner.getYRot());
        // The anchor is 0.32 below the caster's eyes, pushed forward along the damped look
        // direction.
        return owner.position().add(0, owner.getEyeHeight() - 0.32, 0).add(aim.scale(forward));
    }

    private static void holdInHand(HollowPurpleEntity ball, HollowPurpleShape shape) {
        LivingEntity owner = ball.getCaster();
        int t = ball.tickCount;

        // The ball is dropped if the caster is gone or dead, or if it is still held more than 60
        // ticks past the end of the charge without a launch.
        if (owner == null || !owner.isAlive() || t > shape.charge() + 60
                // After the first ten ticks the caster has to still be casting Hollow Purple.
                || (t > 10 && !casting(owner))) {
            ball.discard();
            return;
        }

        follow(ball, owner);

        // Every fifth tick the caster gets eight ticks of slowness at amplifier 3, without ambient
        // or visible particles. The overlap keeps the effect on continuously while the ball is
        // held.
        if (ball.getTuning().slowCaster() && t % 5 == 0) {
            owner.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 3, false, false));
        }
    }

    /**
     * Used between launch and flight start; if the caster is missing or dead, the ball keeps its
     * last position.
     */
    private static void follow(HollowPurpleEntity ball) {
        LivingEntity owner = ball.getCaster();
        if (owner != null && owner.isAlive()) {
            follow(ball, owner);
        }
    }

    private static void follow(HollowPurpleEntity ball, LivingEntity owner) {
        // Uses the ball's own age, so after the charge the phase is clamped to 1 and the ball
        // stays at its full distance.
        Vec3 at = focus(owner, ball.getShape(), ball.tickCount);
        ball.setPos(at.x, at.y, at.z);

        // While charging, the ball faces where the caster looks.
        if (ball.isCharging()) {
            ball.setYRot(owner.getYRot());
            ball.setXRot(owner.getXRot());
        }
    }

    private static boolean casting(LivingEntity owner) {
        MagicData data = MagicData.getPlayerMagicData(owner);
        // True only while the caster's magic data reports a cast in progress whose spell id is
        // Hollow Purple's.
        return data.isCasting() && data.getCastingSpellId().equals(AnimeSpells.HOLLOW_PURPLE.get().getSpellId());
    }

    // ------------------------------------------------------------- The beam in the open air

    /**
     * One tick of flight: accelerate along the aim, hit what lies on the way, move, and carve
     * blocks at the new position. Detonates at the end of the range, on the first hit when it
     * does not pierce, or after {@link #MAX_FLIGHT} ticks.
     */
    private static void fly(HollowPurpleEntity ball, HollowPurpleShape shape, int t) {
        HollowPurpleShape.Tuning tune = ball.getTuning();
        Vec3 aim = ball.getAim();

        // Speed ramps linearly and then holds. With the default tuning (start 0.6, acceleration
        // 0.03, max 2.2) it is 0.6 at t 0 and 1.2 at t 20, and it reaches the 2.2 cap from t 54
        // on.
        double speed = Math.min(tune.maxSpeed(), tune.startSpeed() + tune.acceleration() * t);
        double left = tune.range() - ball.getTravelled();
        // The final step is the one that reaches or passes the range. Its speed is cut to what is
        // left, so the ball stops exactly at the end of the range: with 1.5 left and speed 2.2 it
        // moves 1.5 and detonates.
        boolean final_ = speed >= left;
        speed = Math.min(speed, left);

        Vec3 from = ball.position();
        Vec3 to = from.add(aim.scale(speed));

        ServerLevel level = (ServerLevel) ball.level();
        // Decided before moving; carve itself also trims its per-tick work to the blocks still
        // allowed in total.
        boolean eats = SpellGriefing.allows(level, tune.destroyBlocks())
                && ball.getBlocksBroken() < tune.maxBlocks();

        // Entities along the path, then the blocks at the end of it.
        hitAlong(ball, from, to, tune);

        ball.setPos(to.x, to.y, to.z);
        // Adds the clamped step length, so the travelled total never goes past the range.
        ball.addTravelled(from.distanceTo(to));

        if (eats) {
            carve(ball, to, tune.carveRadius(), tune);
        }

        // A non-piercing beam detonates on the first tick that hit anything, because hitTargets
        // keeps every UUID struck so far.
        if (final_ || (!tune.pierce() && !ball.hitTargets().isEmpty()) || t > MAX_FLIGHT) {
            ball.detonate();
            ObleLinCommon.LOGGER.debug("Hollow Purple hit at {} after {} blocks, {} targets passed through, {} blocks gone",
                    to, ball.getTravelled(),
                    ball.hitTargets().size(), ball.getBlocksBroken());
        }
    }

    /** Everything the beam brushes while it is flying through, once each. */
    private static void hitAlong(HollowPurpleEntity ball, Vec3 from, Vec3 to, HollowPurpleShape.Tuning tune) {
        double r = tune.hitRadius();
        // The box spans the whole step, widened by the hit radius. It is only a coarse filter; the
        // segment distance below decides the hit.
        AABB scan = new AABB(from, to).inflate(r);
        Entity owner = ball.getCaster();

        // The filter skips UUIDs already in hitTargets, so a target inside the path on several
        // ticks is struck only once per flight.
        for (LivingEntity e : ball.level().getEntitiesOfClass(LivingEntity.class, scan,
                t -> AreaTargets.mayHurt(AnimeSpells.HOLLOW_PURPLE.get(), owner, t)
                        && t.isAlive() && !t.isSpectator()
                        && !ball.hitTargets().contains(t.getUUID()))) {
            // The cap counts every target of the flight, not just this tick's, so once maxHits is
            // reached no later tick hits anything either.
            if (ball.hitTargets().size() >= tune.maxHits()) {
                return;
            }
            // Distance from the body's middle to the path segment, not to the search box.
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
            // Half the body width is added to the reach, so a wide mob counts as hit when its
            // side, not its middle, is within the radius.
            if (distanceToSegment(mid, from, to) <= r + e.getBbWidth() * 0.5) {
                ball.hitTargets().add(e.getUUID());
                if (tune.hitDamage() > 0) {
                    hurt(ball, e, ball.getDamage() * tune.hitDamage());
                }
                // Knockback goes along the aim at 0.9 times the tuning's strength, plus 0.25
                // upward, and is applied even when hitDamage is 0.
                push(e, ball.getAim().scale(tune.knockback() * 0.9).add(0, 0.25, 0));
            }
        }
    }

    // ------------------------------------------------------------------------------------ Blast

    /**
     * The explosion: damage and knockback for everything within the blast radius, weaker towards
     * the edge, then the crater if block damage is allowed.
     */
    private static void blast(HollowPurpleEntity ball, HollowPurpleShape shape) {
        HollowPurpleShape.Tuning tune = ball.getTuning();
        Vec3 at = ball.position();
        // The blast radius comes from the shape, while the crater radius below comes from the
        // tuning.
        double r = shape.blastRadius;
        Entity owner = ball.getCaster();

        // A cube around the blast centre; the sphere test against each body's middle follows.
        AABB scan = new AABB(at.x - r, at.y - r, at.z - r, at.x + r, at.y + r, at.z + r);
        int n = 0;
        for (LivingEntity e : ball.level().getEntitiesOfClass(LivingEntity.class, scan,
                t -> AreaTargets.mayHurt(AnimeSpells.HOLLOW_PURPLE.get(), owner, t)
                        && t.isAlive() && !t.isSpectator())) {
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
            double d = mid.distanceTo(at);
            if (d > r + e.getBbWidth() * 0.5) {
                continue;
            }
            // Only targets inside the radius are counted, and at most maxHits of them are
            // affected; the order of the entity query decides which.
            if (++n > tune.maxHits()) {
                break;
            }

            // Falloff drops linearly from 1 at the centre to 0.4 at the radius and stays 0.4
            // beyond it: at half the radius it is 1 - 0.3 = 0.7.
            float falloff = (float) (1.0 - 0.6 * Math.min(1, d / r));
            if (tune.blastDamage() > 0) {
                hurt(ball, e, ball.getDamage() * tune.blastDamage() * falloff);
            }
            // Knockback points away from the centre, or straight up for a target right at it.
            Vec3 shove = mid.subtract(at);
            shove = shove.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : shove.normalize();
            // The outward push is 1.3 times knockback and the lift 0.35, both scaled by the same
            // falloff as the damage.
            push(e, shove.scale(tune.knockback() * falloff * 1.3).add(0, 0.35 * falloff, 0));
        }

        // The crater is limited by the same per-tick and total block budget as the carving during
        // flight.
        if (SpellGriefing.allows(ball.level(), tune.destroyBlocks())) {
            carve(ball, at, tune.craterRadius(), tune);
        }

        ObleLinCommon.LOGGER.debug("Hollow Purple blast at {} for {} damage, {} targets",
                at, ball.getDamage() * tune.blastDamage(), n);
    }

    private static void hurt(HollowPurpleEntity ball, LivingEntity target, float amount) {
        Entity owner = ball.getCaster();
        // The ball is the direct source and the caster the attacker; if the caster is gone, the
        // ball stands in for both.
        DamageSources.applyDamage(target, amount,
                AnimeSpells.HOLLOW_PURPLE.get().getDamageSource(ball, owner != null ? owner : ball));
    }

    private static void push(LivingEntity target, Vec3 impulse) {
        target.setDeltaMovement(target.getDeltaMovement().add(impulse));
        // Marking the target as hurt makes the server send the changed velocity to clients, so the
        // impulse shows at once.
        target.hurtMarked = true;
    }

    // --------------------------------------------------------------- Carving the actual ground

    /**
     * Removes the breakable blocks within {@code radius} of {@code at}, limited per tick and in
     * total by the tuning, and only where the caster's claims allow it.
     *
     * <p>Drops, when enabled, come from {@code Block.dropResources} with the caster as the breaker.
     */
    private static void carve(HollowPurpleEntity ball, Vec3 at, double radius, HollowPurpleShape.Tuning tune) {
        ServerLevel level = (ServerLevel) ball.level();
        // Rounding the radius up makes the cube cover the sphere: radius 3.4 scans offsets from -4
        // to 4.
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(at);

        List<BlockPos> dead = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Budget is the smaller of the per-tick limit and the total left: with the defaults (70
        // per tick, 900 total) and 880 blocks broken it is 20. At 0 or below, the loops do not run
        // at all.
        int budget = Math.min(tune.blocksPerTick(), tune.maxBlocks() - ball.getBlocksBroken());

        // The scan runs x, then y, then z from negative to positive, so when the budget runs out
        // mid-sphere the positive side is left standing.
        for (int x = -r; x <= r && dead.size() < budget; x++) {
            for (int y = -r; y <= r && dead.size() < budget; y++) {
                for (int z = -r; z <= r && dead.size() < budget; z++) {
                    cursor.set(centre.getX() + x, centre.getY() + y, centre.getZ() + z);
                    // Compares each block's centre with the exact point, so the carved shape is a
                    // sphere of the given radius and not the cube.
                    if (cursor.distToCenterSqr(at.x, at.y, at.z) > radius * radius) {
                        continue;
                    }
                    if (breakable(level, cursor, tune) && BlockClaims.allows(level, cursor, ball.getCaster())) {
                        // The cursor is reused for every position, so each kept position is
                        // copied.
                        dead.add(cursor.immutable());
                    }
                }
            }
        }

        // Collecting first and breaking afterwards means the scan reads the world before any block
        // in it changes.
        Entity owner = ball.getCaster();
        for (BlockPos pos : dead) {
            BlockState state = level.getBlockState(pos);
            if (tune.drops()) {
                // The state is read before the block is replaced, so drops match what was there.
                Block.dropResources(state, level, pos, level.getBlockEntity(pos), owner, ItemStack.EMPTY);
            }
            // UPDATE_CLIENTS and UPDATE_SUPPRESS_DROPS, without neighbour updates.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
        }
        // Counts every block removed this call toward the tuning's total cap.
        ball.addBlocksBroken(dead.size());
    }

    private static boolean breakable(ServerLevel level, BlockPos pos, HollowPurpleShape.Tuning tune) {
        BlockState state = level.getBlockState(pos);
        // Air is skipped, and a negative destroy speed marks blocks that cannot be broken at all.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0) {
            return false;
        }
        // Any state holding a fluid, including waterlogged blocks, needs the fluids flag.
        if (!state.getFluidState().isEmpty() && !tune.fluids()) {
            return false;
        }
        // Blocks with a block entity are only removed when the tuning allows it.
        return tune.blockEntities() || !state.hasBlockEntity();
    }

    // ----------------------------------------------------------------------------------- Helpers

    /** Distance from a point to a finite segment; clamps to the ends rather than extruding. */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        // u is where p projects onto the segment, clamped to its ends. For a zero-length segment u
        // is 0, so the distance is to a. Example: a (0,0,0), b (10,0,0), p (12,3,0) clamps u to 1,
        // giving √13 ≈ 3.61.
        double u = lengthSqr < 1.0e-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / lengthSqr));
        return p.distanceTo(a.add(ab.scale(u)));
    }
}
