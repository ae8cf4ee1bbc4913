/*
 * Runs the Cruel Sun ball on the server as a three-phase state machine, and hands client ticks to
 * the visuals. start spawns the ball above the caster and records it in the static per-caster
 * CHARGING table, which isCharging, shields and release read. On each tick the ball's phase
 * selects one of three handlers. Charge keeps the ball over the caster, heats bodies and lights
 * the ground, then either fizzles or launches. Launch aims the ball, switches it to flight and
 * drops it from the table. Flight sweeps forward and detonates at a wall, a body or full range,
 * and the blast then hurts each body once before a fading heat lingers.
 */
package com.oblelin.entity;

import com.oblelin.BlockClaims;
import com.oblelin.client.CruelSunVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModSounds;
import com.oblelin.spells.SpellGriefing;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The simulation behind {@link CruelSunEntity}.
 *
 * <p>One ball may exist per caster at a time.
 */
public final class CruelSunLogic {
    /** Active charge, keyed by caster, so only one ball exists per caster. */
    private static final Map<UUID, CruelSunEntity> CHARGING = new HashMap<>();

    /** Ticks after the charge starts during which the ball survives without an active cast. */
    private static final int CAST_GRACE_TICKS = 10;

    /**
     * Volumes above 1 do not make these sounds louder; they widen the distance at which Minecraft
     * players hear them.
     */
    private static final float BUILD_UP_VOLUME = 5.0F;
    private static final float LAUNCH_VOLUME = 3.0F;
    private static final float BLAST_VOLUME = 10.0F;

    /**
     * Holds only static members and is never instantiated.
     */
    private CruelSunLogic() {
    }

    /**
     * Starts a charge: kindles a ball over the caster and sets it to draw its heat.
     */
    public static void start(ServerLevel level, LivingEntity caster, CruelSunEntity sun) {
        // Removing the old entry first keeps one ball per caster. Only balls that are still
        // charging stay in the table, because launch removes them, so a ball already in flight is
        // never discarded here.
        CruelSunEntity previous = CHARGING.remove(caster.getUUID());
        if (previous != null) {
            previous.discard();
        }

        // The ball is positioned before addFreshEntity, so it enters the world already over the
        // caster. Its current radius lifts the centre so the ball clears the head.
        Vec3 at = CruelSunShape.chargeCenter(caster, 1.0F, sun.getOrbRadius(0.0F));
        sun.setPos(at.x, at.y, at.z);
        level.addFreshEntity(sun);
        CHARGING.put(caster.getUUID(), sun);

        // With the default chargeTicks of 120, slowness III lasts 122 ticks. The three false flags
        // mark it non-ambient, with no particles and no icon. Both launch and an aborted charge
        // remove it explicitly.
        if (sun.tuning.slowCaster()) {
            caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    sun.tuning.chargeTicks() + 2, 2, false, false, false));
        }

        // stopBuildUp cuts this sound short on launch or when the charge fizzles.
        play(level, caster.position(), ModSounds.CRUEL_SUN_BUILD_UP.get(), BUILD_UP_VOLUME, 1.0F);
    }

    /** Whether this caster's ball is still drawing its heat and may be released. */
    public static boolean isCharging(LivingEntity caster) {
        CruelSunEntity sun = CHARGING.get(caster.getUUID());
        // An entry whose entity has been removed counts as not charging, even while it is still in
        // the table.
        return sun != null && !sun.isRemoved() && sun.getPhase() == CruelSunShape.PHASE_CHARGE;
    }

    /** Whether this caster's charging ball shields them. */
    public static boolean shields(LivingEntity caster) {
        CruelSunEntity sun = CHARGING.get(caster.getUUID());
        return sun != null && !sun.isRemoved()
                && sun.getPhase() == CruelSunShape.PHASE_CHARGE
                && sun.tuning.shieldCaster();
    }

    /** Let the held charge go. */
    public static void release(LivingEntity caster) {
        CruelSunEntity sun = CHARGING.get(caster.getUUID());
        // Calls with no ball charging are ignored, so releasing twice or after launch does
        // nothing. A release lets the caster launch before charge launches automatically.
        if (sun == null || sun.isRemoved() || sun.getPhase() != CruelSunShape.PHASE_CHARGE) {
            return;
        }
        // launch needs a ServerLevel, so on the client this does nothing.
        if (sun.level() instanceof ServerLevel level) {
            launch(sun, level, caster);
        }
    }

    /** Drops a ball from the charge table, so the caster may summon another. */
    public static void forget(CruelSunEntity sun) {
        // Matches by identity across all values, so the entry goes whatever key it sits under,
        // while a different ball for the same caster stays.
        CHARGING.values().removeIf(other -> other == sun);
    }

    /** Advances one tick of ball logic. */
    public static void tick(CruelSunEntity sun) {
        Level raw = sun.level();
        if (raw.isClientSide) {
            // The client only animates; all damage, movement and sound happen on the server.
            CruelSunVisuals.tick(sun);
            return;
        }

        ServerLevel level = (ServerLevel) raw;
        LivingEntity owner = sun.getOwner();
        // Phase ticks are truncated to whole ticks, which the modulo checks and the tick-20 check
        // below rely on.
        int ticks = (int) sun.getPhaseTicks(0.0F);

        switch (sun.getPhase()) {
            case CruelSunShape.PHASE_CHARGE -> charge(sun, level, owner, ticks);
            case CruelSunShape.PHASE_FLIGHT -> flight(sun, level, owner, ticks);
            case CruelSunShape.PHASE_BLAST -> burn(sun, level, owner, ticks);
            // Any phase value other than the three known ones removes the ball at once.
            default -> sun.discard();
        }

        // A ball that somehow outlives its phases is removed after a minute.
        if (sun.tickCount > 20 * 60) {
            // That is 1200 ticks. A default ball needs about 123 charge ticks, at most 60 flight
            // ticks and 70 blast ticks, so this only catches a ball stuck in a phase.
            sun.discard();
        }
    }

    /** Holds the ball over the caster until it is launched or the cast stops. */
    private static void charge(CruelSunEntity sun, ServerLevel level, LivingEntity owner, int ticks) {
        CruelSunShape.Tuning tuning = sun.tuning;
        // This covers the last two ticks of the charge, 118 and later by default. From there until
        // the launch at 123, a held ball survives even without an active cast.
        boolean chargeEnding = ticks >= tuning.chargeTicks() - 2;
        // Covers ticks 0 to 10.
        boolean grace = ticks <= CAST_GRACE_TICKS;

        // The charge fizzles if the owner is gone or dead. It also fizzles past the grace window,
        // outside the final ticks, when the ball is not self-timed and the owner has stopped
        // casting Cruel Sun. For example, a held default ball at tick 50 whose caster stops
        // casting is extinguished.
        if (owner == null || !owner.isAlive() || (!grace && !chargeEnding && !sun.selfTimed && !casting(owner))) {
            // The owner may be null here, so slowness is cleared only when there is an owner.
            if (owner != null) {
                owner.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            play(level, sun.position(), SoundEvents.FIRE_EXTINGUISH, 2.0F, 0.6F);
            stopBuildUp(sun, level);
            sun.discard();
            return;
        }

        // The position is recomputed every tick so the ball follows the caster, and the radius is
        // re-read because it grows through the charge.
        float orb = sun.getOrbRadius(0.0F);
        Vec3 at = CruelSunShape.chargeCenter(owner, 1.0F, orb);
        sun.setPos(at.x, at.y, at.z);

        // Tick 20 is where orbRadius leaves its ignition stage and erupts.
        if (ticks == 20) {
            play(level, at, SoundEvents.BLAZE_SHOOT, 2.5F, 0.5F);
        }
        // From the eruption on, one of every three ticks tries to set the ground alight, and only
        // where SpellGriefing allows catchFire.
        if (ticks >= 20 && ticks % 3 == 0 && SpellGriefing.allows(level, tuning.catchFire())) {
            setSurroundingsAlight(sun, level, owner, orb);
        }
        // The heat radius is orb times HEAT_EDGE, so an orb of 1.5 scalds out to 3. heatInterval
        // must be positive or the modulo throws; the default fires every 5 ticks.
        if (ticks >= 20 && ticks % tuning.heatInterval() == 0) {
            heat(sun, level, owner, at, orb * CruelSunShape.HEAT_EDGE, null, 0.0F);
        }
        // Self-timed balls launch as soon as the charge ends; held ones get a few ticks more.
        if (ticks >= tuning.chargeTicks() + (sun.selfTimed ? 0 : 3)) {
            // With defaults, a self-timed ball launches at tick 120 and a held one at tick 123.
            launch(sun, level, owner);
        }
    }

    /** Whether the caster is still casting Cruel Sun. */
    private static boolean casting(LivingEntity caster) {
        // Works for any living caster; the ball is treated as cast only when the active spell id
        // is Cruel Sun's.
        MagicData data = MagicData.getPlayerMagicData(caster);
        return data.isCasting()
                && data.getCastingSpellId().equals(AnimeSpells.CRUEL_SUN.get().getSpellId());
    }

    /** Throws the drawn heat to where the caster is aiming. */
    private static void launch(CruelSunEntity sun, ServerLevel level, LivingEntity owner) {
        CruelSunShape.Tuning tuning = sun.tuning;
        // The direction is set before the phase changes, so the first flight tick already has a
        // heading.
        sun.throwAlong(aim(sun, level, owner));
        // The phase length is ceil(range / speed), with speed floored at 0.2 so that zero speed
        // cannot divide by zero. Defaults give ceil(96 / 1.6) = 60 ticks. Flight itself ends on
        // distance traveled, in flight.
        sun.setPhase(CruelSunShape.PHASE_FLIGHT,
                (int) Math.ceil(tuning.range() / Math.max(0.2, tuning.speed())));

        // The two-argument remove drops the entry only while it still maps to this ball, so a
        // newer ball for the same caster is kept.
        CHARGING.remove(owner.getUUID(), sun);
        stopBuildUp(sun, level);
        owner.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // Passing true shows the swing to the caster as well.
        owner.swing(InteractionHand.MAIN_HAND, true);
        play(level, owner.position(), SoundEvents.FIRECHARGE_USE, LAUNCH_VOLUME, 0.7F);
        play(level, owner.position(), SoundEvents.BLAZE_SHOOT, LAUNCH_VOLUME * 0.6F, 0.6F);
    }

    /**
     * The direction to throw along: whatever the player is looking at.
     *
     * <p>Other casters, or a target too close to the ball, fall back to the head's rotation.
     */
    private static Vec3 aim(CruelSunEntity sun, ServerLevel level, LivingEntity owner) {
        // Only players get a look ray. Other casters always use the head rotation.
        if (owner instanceof Player) {
            Vec3 eye = owner.getEyePosition();
            Vec3 reach = eye.add(owner.getViewVector(1.0F).scale(sun.tuning.range()));
            BlockHitResult look = level.clip(new ClipContext(
                    eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            // The ray runs from the eye, but the direction is taken from the ball, which hangs
            // above the head, to the looked-at block or the end of the range. The ball therefore
            // converges on what the player sees.
            Vec3 to = (look.getType() == HitResult.Type.BLOCK ? look.getLocation() : reach)
                    .subtract(sun.position());
            // A target within 1 block of the ball gives an unstable direction, so it falls through
            // to the head rotation.
            if (to.lengthSqr() > 1.0) {
                return to.normalize();
            }
        }
        return Vec3.directionFromRotation(owner.getXRot(), owner.getYHeadRot()).normalize();
    }

    /**
     * Travels in a straight line, detonating at the first wall or body in the way, or at full range.
     */
    private static void flight(CruelSunEntity sun, ServerLevel level, LivingEntity owner, int ticks) {
        CruelSunShape.Tuning tuning = sun.tuning;
        float orb = sun.getOrbRadius(0.0F);
        Vec3 from = sun.position();
        // The ball moves speed blocks per tick, 1.6 by default.
        Vec3 to = from.add(sun.direction.scale(tuning.speed()));
        Vec3 hit = null;

        BlockHitResult block = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sun));
        if (block.getType() == HitResult.Type.BLOCK) {
            // The ball is pulled back from the wall by min(orb, 0.5) so it stops just short of the
            // surface; with an orb of 2 it stops 0.5 before the wall.
            to = block.getLocation().subtract(sun.direction.scale(Math.min(orb, 0.5)));
            hit = to;
        }
        // The sweep uses the possibly shortened end point, so bodies behind a wall are never
        // struck, and a body hit on that shorter segment takes priority.
        Vec3 entityHit = firstEntityOnPath(sun, level, owner, from, to, orb);
        if (entityHit != null) {
            hit = entityHit;
            to = entityHit;
        }

        // Only the distance actually moved is counted, so a stop against a wall adds less than
        // speed.
        sun.traveled += from.distanceTo(to);
        sun.setPos(to.x, to.y, to.z);

        if (ticks % tuning.heatInterval() == 0) {
            // The heat hits a sphere of 2 orb radii plus a tapering trail 3 orb radii behind the
            // ball. With an orb of 4 that is a radius-8 sphere and a 12-block trail.
            heat(sun, level, owner, to, orb * 2.0F, sun.direction.scale(-orb * CruelSunShape.TRAIL_LENGTH), orb);
        }

        // Detonation happens on the same tick the ball reaches the hit point or full range.
        if (hit != null || sun.traveled >= tuning.range()) {
            detonate(sun, level, owner);
        }
    }

    /** The nearest living body the ball's volume touches on its sweep, or {@code null}. */
    private static Vec3 firstEntityOnPath(CruelSunEntity sun, ServerLevel level, LivingEntity owner,
                                          Vec3 from, Vec3 to, float orb) {
        Vec3 best = null;
        double bestAlong = Double.MAX_VALUE;
        Vec3 path = to.subtract(from);
        double length = path.length();
        // If the segment has zero length, the ball's own heading is used. Every projection then
        // clamps to 0, so bodies are tested against the start point alone.
        Vec3 direction = length < 1.0E-6 ? sun.direction : path.scale(1.0 / length);

        // The box is widened by orb + 1 so bodies that only poke into the swept volume are still
        // found.
        for (Entity entity : level.getEntities(sun, new AABB(from, to).inflate(orb + 1.0))) {
            LivingEntity target = rootLiving(entity);
            if (target == null || !canHit(target, owner)) {
                continue;
            }
            AABB box = entity.getBoundingBox();
            // The body's centre is projected onto the segment and clamped to it, giving the path
            // point nearest that body.
            double along = Mth.clamp(box.getCenter().subtract(from).dot(direction), 0.0, length);
            Vec3 point = from.add(direction.scale(along));
            // The smallest along wins, so the first body on the path counts. The returned value is
            // a point on the path where the ball will stop, not the body's position.
            if (distanceToPoint(box, point) <= orb && along < bestAlong) {
                bestAlong = along;
                best = point;
            }
        }
        return best;
    }

    /**
     * Climax: starts the blast phase, plays its sounds and damages blocks where allowed.
     */
    private static void detonate(CruelSunEntity sun, ServerLevel level, LivingEntity owner) {
        sun.setPhase(CruelSunShape.PHASE_BLAST, CruelSunShape.BLAST_TICKS);
        Vec3 at = sun.position();
        play(level, at, ModSounds.CRUEL_SUN_BLAST.get(), BLAST_VOLUME, 0.8F);
        play(level, at, SoundEvents.DRAGON_FIREBALL_EXPLODE, BLAST_VOLUME * 0.7F, 0.72F);
        // The sound is looked up by its registry id, and the null check skips it if the registry
        // has no entry.
        SoundEvent boom = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.tryParse("minecraft:entity.generic.explode"));
        if (boom != null) {
            play(level, at, boom, BLAST_VOLUME * 0.6F, 0.56F);
        }
        // World damage happens only once, on the detonation tick.
        explosionBlocks(sun, level, owner);
    }

    /** Grows, blasts once, lingers, then widens and fades. */
    private static void burn(CruelSunEntity sun, ServerLevel level, LivingEntity owner, int ticks) {
        float radius = sun.getBlastRadius();
        Vec3 center = sun.position();

        // With BLAST_GROW at 10, the front deals its one-time damage through tick 10. Lingering
        // heat then runs while fade is under 0.6, which is ticks 11 to 45. The ball is quiet from
        // then until it is removed at 70.
        if (ticks <= CruelSunShape.BLAST_GROW) {
            blast(sun, level, owner, center, CruelSunShape.blastFront(radius, ticks), radius);
        } else if (CruelSunShape.blastFade(ticks) < CruelSunShape.LINGER_CUTOFF
                && ticks % sun.tuning.heatInterval() == 0) {
            // The heat radius widens by 8% of fade; at tick 40 fade is 0.5, so the radius is 1.04
            // times the blast radius.
            heat(sun, level, owner, center, radius * (1.0F + CruelSunShape.FADE_SWELL * CruelSunShape.blastFade(ticks)), null, 0.0F);
        }

        if (ticks >= CruelSunShape.BLAST_TICKS) {
            sun.discard();
        }
    }

    /** One hit of damage as the spreading front passes a body, falling off with range. */
    private static void blast(CruelSunEntity sun, ServerLevel level, LivingEntity owner,
                              Vec3 center, float front, float radius) {
        CruelSunShape.Tuning tuning = sun.tuning;
        float full = sun.damage * tuning.blastDamage();
        // The search box is padded by 2 beyond the front so large bodies near it are included.
        for (Entity entity : level.getEntities(sun, new AABB(center, center).inflate(front + 2.0))) {
            LivingEntity target = rootLiving(entity);
            if (target == null || !canHit(target, owner)) {
                continue;
            }
            double distance = distanceToPoint(entity.getBoundingBox(), center);
            // The distance test comes before the add, so a body the front has not yet reached is
            // not recorded and can still be hit on a later tick. blasted then limits each body to
            // one hit per blast.
            if (distance > front || !sun.blasted.add(target.getUUID())) {
                continue;
            }

            // Falloff runs from 1 at the centre to edgeDamage at the radius. With the default 0.4,
            // a body at half the radius takes 0.7 of full damage and 0.7 of the knockback.
            float falloff = Mth.lerp((float) Mth.clamp(distance / radius, 0.0, 1.0),
                    1.0F, tuning.edgeDamage());
            if (hurt(sun, owner, target, full * falloff)) {
                // Pushes from the centre toward the body's mid-height.
                Vec3 push = target.position()
                        .add(0.0, target.getBbHeight() * 0.5, 0.0)
                        .subtract(center);
                // A body sitting on the centre has no direction of its own, so it is thrown
                // straight up.
                if (push.lengthSqr() < 1.0E-4) {
                    push = new Vec3(0.0, 1.0, 0.0);
                } else {
                    push = push.normalize();
                }
                double strength = tuning.knockback() * falloff;
                // The lift is 0.25 of strength plus 0.3 times the vertical part. With knockback
                // 2.2, full falloff and a level push, a body moves 2.2 sideways and 0.55 up.
                target.push(push.x * strength,
                        0.25 * strength + push.y * 0.3 * strength,
                        push.z * strength);
                // This flag makes Minecraft send the new velocity to clients.
                target.hurtMarked = true;
                // Knockback and burning follow only when hurt reports that damage landed.
                ignite(target, tuning.blastBurnTicks());
            }
        }
    }

    /**
     * Scalds everything the ball's volume touches.
     *
     * <p>Without {@code trail} only the sphere of {@code radius} around the center is checked;
     * with it, the tapering trail from the center along {@code trail} counts as well.
     */
    private static void heat(CruelSunEntity sun, ServerLevel level, LivingEntity owner,
                             Vec3 center, float radius, Vec3 trail, float orb) {
        // Each heat hit deals the ball's damage times heatDamage, 0.045 by default.
        float amount = sun.damage * sun.tuning.heatDamage();
        AABB area = new AABB(center, center).inflate(radius + 2.0);
        if (trail != null) {
            // The query box is stretched to cover the trail tip, padded by the trail width plus 2.
            area = area.minmax(new AABB(center.add(trail), center.add(trail)).inflate(orb * CruelSunShape.TRAIL_WIDTH + 2.0));
        }

        // A fresh set on each call stops a dragon from being hit once per body part. A body is hit
        // again on the next heat tick.
        Set<LivingEntity> struck = new HashSet<>();
        for (Entity entity : level.getEntities(sun, area)) {
            LivingEntity target = rootLiving(entity);
            if (target == null || !canHit(target, owner) || struck.contains(target)) {
                continue;
            }
            AABB box = entity.getBoundingBox();
            boolean inside = distanceToPoint(box, center) <= radius
                    || (trail != null && inTrail(box, center, trail, orb));
            if (!inside) {
                continue;
            }
            struck.add(target);
            // The default heatBurnTicks is 0, so by default the heat does not set bodies on fire.
            if (hurt(sun, owner, target, amount)) {
                ignite(target, sun.tuning.heatBurnTicks());
            }
        }
    }

    private static void ignite(LivingEntity target, int ticks) {
        // Fire is only ever lengthened, never shortened, and a tick count of 0 does nothing.
        if (ticks > 0 && target.getRemainingFireTicks() < ticks) {
            target.setRemainingFireTicks(ticks);
        }
    }

    private static boolean hurt(CruelSunEntity sun, LivingEntity owner, LivingEntity target, float amount) {
        // A zero or negative amount reports false, so callers skip knockback and burning.
        if (amount <= 0.0F) {
            return false;
        }
        // Cap leftover invulnerability so repeated heat ticks can land.
        if (target.invulnerableTime > 10) {
            target.invulnerableTime = 10;
        }
        // With no owner, the ball itself is the attacker in the damage source.
        return DamageSources.applyDamage(target, amount,
                AnimeSpells.CRUEL_SUN.get().getDamageSource(sun, owner != null ? owner : sun)
                        .setIFrames(0));
    }

    /** Lights a few surfaces around the caster so the heat visibly accumulates. */
    private static void setSurroundingsAlight(CruelSunEntity sun, ServerLevel level, LivingEntity owner, float orb) {
        // Reach is at least 3; an orb of 2.5 gives 4.5, so points land 1.5 to 6 blocks out.
        double reach = Math.max(3.0, orb * 1.8);
        for (int i = 0; i < 3; i++) {
            double a = level.random.nextDouble() * (float) (Math.PI * 2.0);
            double r = 1.5 + level.random.nextDouble() * reach;
            // Each try starts 3 blocks above the caster's feet at a random angle on that ring.
            BlockPos.MutableBlockPos pos = BlockPos.containing(
                    owner.getX() + Math.cos(a) * r, owner.getY() + 3.0, owner.getZ() + Math.sin(a) * r)
                    .mutable();
            // The search falls at most 7 blocks through air, reaching 4 below the feet. A column
            // still air at the bottom is skipped by the next check.
            for (int drop = 0; drop < 7 && level.getBlockState(pos).isAir(); drop++) {
                pos.move(0, -1, 0);
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.isFlammable(level, pos, Direction.UP)) {
                continue;
            }
            // A replaceable block turns to fire in place. A solid flammable block gets fire on
            // top, but only if the space above is air.
            if (state.canBeReplaced()) {
                level.setBlockAndUpdate(pos.immutable(), BaseFireBlock.getState(level, pos));
            } else if (level.getBlockState(pos.above()).isAir()) {
                level.setBlockAndUpdate(pos.above(), BaseFireBlock.getState(level, pos.above()));
            }
        }
    }

    /** Opt-in world damage at the detonation point. */
    private static void explosionBlocks(CruelSunEntity sun, ServerLevel level, LivingEntity owner) {
        CruelSunShape.Tuning tuning = sun.tuning;
        // Breaking and burning pass SpellGriefing separately, so either can run alone.
        boolean breaking = SpellGriefing.allows(level, tuning.breakBlocks());
        boolean burning = SpellGriefing.allows(level, tuning.startFires());
        if (!breaking && !burning) {
            return;
        }

        BlockPos center = sun.blockPosition();
        if (breaking) {
            // The break radius is half the blast radius, capped at 12 and truncated; a blast
            // radius of 10 breaks within 5.
            int r = (int) Math.min(sun.getBlastRadius() * 0.5F, 12.0F);
            // betweenClosed reuses one mutable position, which is why the position is copied with
            // immutable() before it is kept.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                if (pos.distSqr(center) > r * r) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                float hardness = state.getDestroySpeed(level, pos);
                // A negative hardness means the block is unbreakable. Blocks with hardness of 50
                // or more are left too.
                if (state.isAir() || hardness < 0 || hardness >= 50) {
                    continue;
                }
                // The claim check is made per block, for the owner, and the destroyed blocks drop
                // as items.
                if (BlockClaims.allows(level, pos, owner)) {
                    level.destroyBlock(pos.immutable(), true, owner);
                }
            }
        }
        if (burning) {
            // The fire radius is 0.6 of the blast radius, capped at 14.
            int r = (int) Math.min(sun.getBlastRadius() * 0.6F, 14.0F);
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
                // About one air space in five inside the sphere is tried, and it catches fire only
                // when it sits on a solid full block.
                if (level.random.nextInt(5) != 0 || pos.distSqr(center) > r * r) {
                    continue;
                }
                if (level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    level.setBlockAndUpdate(pos.immutable(), BaseFireBlock.getState(level, pos));
                }
            }
        }
    }

    /**
     * Whether a box lies within the trail volume.
     *
     * <p>The trail runs from {@code center} along {@code trail}; its radius tapers from
     * {@link CruelSunShape#TRAIL_WIDTH} of {@code orb} at the center to
     * {@link CruelSunShape#TRAIL_TIP} of it at the tip.
     */
    private static boolean inTrail(AABB box, Vec3 center, Vec3 trail, float orb) {
        double length = trail.length();
        if (length < 1.0E-4) {
            return false;
        }
        Vec3 direction = trail.scale(1.0 / length);
        double along = Mth.clamp(box.getCenter().subtract(center).dot(direction), 0.0, length);
        // The trail radius tapers along its length. With the defaults it is 0.9 orb at the ball,
        // 0.15 orb at the tip and 0.525 orb halfway.
        float half = orb * Mth.lerp((float) (along / length), CruelSunShape.TRAIL_WIDTH, CruelSunShape.TRAIL_TIP);
        return distanceToPoint(box, center.add(direction.scale(along))) <= half;
    }

    /** The living body to hurt, with a dragon's segments forwarded to the dragon itself. */
    private static LivingEntity rootLiving(Entity entity) {
        // Hits on a dragon's body part go to the dragon itself, so the deduplication sets see one
        // target.
        Entity root = entity instanceof EnderDragonPart part
                ? part.parentMob : entity;
        // Dead or non-living entities give null, and every caller skips them.
        return root instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    private static boolean canHit(LivingEntity target, LivingEntity owner) {
        // Spectators are excluded on top of whatever AreaTargets allows.
        return AreaTargets.mayHurt(AnimeSpells.CRUEL_SUN.get(), owner, target) && !target.isSpectator();
    }

    /**
     * Gives the distance from the point to the nearest face of the box, and 0 when the point is
     * inside. A box spanning x 0 to 1 with the point at x 3 gives 2.
     */
    private static double distanceToPoint(AABB box, Vec3 point) {
        double x = Math.max(Math.max(box.minX - point.x, 0.0), point.x - box.maxX);
        double y = Math.max(Math.max(box.minY - point.y, 0.0), point.y - box.maxY);
        double z = Math.max(Math.max(box.minZ - point.z, 0.0), point.z - box.maxZ);
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static void stopBuildUp(CruelSunEntity sun, ServerLevel level) {
        ClientboundStopSoundPacket stop =
                new ClientboundStopSoundPacket(ModSounds.CRUEL_SUN_BUILD_UP.getId(), SoundSource.PLAYERS);
        // The cut-off goes to every player within 192 blocks of the ball, compared squared, and
        // stops this sound id in the PLAYERS source for them.
        for (ServerPlayer player : level.getPlayers(p -> p.distanceToSqr(sun) < 192.0 * 192.0)) {
            player.connection.send(stop);
        }
    }

    private static void play(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to everyone in range.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
