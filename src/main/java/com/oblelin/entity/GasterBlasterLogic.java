/*
 * Runs each blaster tick by tick along its shape's timeline. On the client it only passes the age
 * on to GasterBlasterVisuals. On the server it runs any queued stage, discards the blaster at the
 * end of its lifetime, plays the charge, fire and leave sounds at their ticks, and traces the
 * beam's reach once at firing. It also deals damage and knockback on every tickInterval-th tick of
 * the damage window. Static helpers serve the spawning side: spot places a new blaster, aimPoint,
 * target and ringCentre pick where it points or gathers, and aim turns it.
 */
package com.oblelin.entity;

import com.oblelin.client.GasterBlasterVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Gaster Blaster's behaviour: when it sounds, where the beam goes, and how hard
 * it hits.
 *
 * <p>On the client it only drives the visuals; damage is dealt on the server.
 */
public final class GasterBlasterLogic {

    private GasterBlasterLogic() {}

    /**
     * The numbers a blaster keeps from the cast that built it: how hard a beam hits,
     * how often, what a blast does, and how far it throws people.
     *
     * <p>{@code spell} is the spell damage is attributed to; if none was recorded, damage
     * is attributed to the Gaster Blaster spell.
     */
    public record Tuning(float beamDamage, int tickInterval, float blastDamage, float knockback,
                         @Nullable AbstractSpell spell) {
        /**
         * By default beam hits deal 0.2 of the blaster's damage and blast hits 0.25, every 5
         * ticks, with 0.3 knockback. With damage 20 that is 4 per beam hit and 5 per blast hit.
         */
        public static final Tuning DEFAULT = new Tuning(0.2f, 5, 0.25f, 0.3f, null);
    }

    // ---------------------------------------------------------------------------------------
    // Ticking
    // ---------------------------------------------------------------------------------------

    /** One tick of the show the client draws and the server hits with. */
    public static void tick(GasterBlasterEntity blaster) {
        GasterBlasterShape shape = blaster.getShape();
        // Both sides use the entity's tick count as the age, so client visuals and server hits
        // read the same timeline.
        int age = blaster.tickCount;

        // Keep the entity's own facing in line with the cannon's aim.
        blaster.setYRot(blaster.getAimYaw());
        blaster.yRotO = blaster.getAimYaw();

        // The facing above is set on both sides before this split, so the client's model follows
        // the synced aim even though the client does nothing else here.
        if (blaster.level().isClientSide) {
            // The client only draws; the server owns damage.
            GasterBlasterVisuals.tick(blaster, shape, age);
            return;
        }

        // Run a chained stage once its time has come.
        Runnable stage = blaster.takeNext(age);
        // Runs before the lifetime check, so a stage that falls due on the last tick still runs
        // before the blaster is discarded.
        if (stage != null) stage.run();

        // With the default shape lifetime() is 79, so the blaster acts through ages 0 to 78.
        if (age >= shape.lifetime()) {
            blaster.discard();
            return;
        }

        // The charge sound starts 16 ticks before the beam fires, but never before the first tick.
        if (age == Math.max(1, shape.fire() - 16)) {
            // With summon 12 and charge 16, fire() is 28 and this plays at age 12. A fire() of 10
            // would give -6, which is raised to 1.
            sound(blaster, mouth(blaster), ModSounds.GASTER_BLASTER_CHARGE.get(), 2f);
        }

        if (age == shape.fire()) {
            Vec3 mouth = mouth(blaster);
            // The beam is never allowed to pass through a wall. Trace once, here, where the
            // muzzle is decided, and publish the result: the server stops hitting at it and
            // the client stops drawing at it, from the same number.
            blaster.setReach(reach(blaster.level(), blaster, mouth, blaster.getAim(),
                    blaster.getRange()));
            sound(blaster, mouth, ModSounds.GASTER_BLASTER_FIRE.get(), 2.5f);
        }
        // closing() is beamEnd() plus COLLAPSE, tick 65 by default. This sound plays at the body
        // rather than the mouth.
        if (age == shape.closing()) sound(blaster, blaster.position(), ModSounds.GASTER_BLASTER_LEAVE.get(), 1f);

        Tuning tuning = blaster.getTuning();
        // Damage lands only in [hit(), beamEnd()), which is ages 30 to 59 with the default shape.
        if (age < shape.hit() || age >= shape.beamEnd()) return;
        // Counts from hit(). With interval 5, hits fall on 30, 35, 40, 45, 50 and 55: six in all,
        // the same count damageTickCount gives.
        if ((age - shape.hit()) % tuning.tickInterval() != 0) return;

        // May be null once the caster is gone; hit then names the blaster itself as the attacker.
        LivingEntity caster = blaster.getCaster();
        Vec3 mouth = mouth(blaster);
        Vec3 aim = blaster.getAim();
        // Hit out to the wall, not to the tuned range.
        Vec3 tip = mouth.add(aim.scale(blaster.getReach()));
        // The per-cast damage, scaled below by the tuning's blast or beam multiplier.
        float damage = blaster.getDamage();

        // Copied into a set so the beam loop below can test membership cheaply.
        Set<LivingEntity> blasted = new HashSet<>(inBlast(blaster, caster, tip, shape.blast()));
        for (LivingEntity living : blasted) {
            // The beam path below skips anyone already hit by the blast, so no one is
            // counted twice.
            hit(blaster, caster, living, damage * tuning.blastDamage());

            // Throw along the direction from the centre of the impact to the person, blended
            // with the beam. Someone standing exactly on the centre is pushed along the aim
            // instead of along a zero vector.
            Vec3 from = middle(living).subtract(tip);
            // For example, someone 2 blocks beside the tip gets a sideways unit vector, and adding
            // the aim throws them at 45 degrees between the two.
            Vec3 away = from.lengthSqr() < 1.0e-4 ? aim : from.normalize();
            push(living, away.add(aim).normalize(), tuning.knockback());
        }

        // Uses the reach traced at firing rather than the range, so nobody past the wall the beam
        // stopped at is hit.
        for (LivingEntity living : inBeam(blaster, caster, mouth, aim,
                blaster.getReach(), shape.radius())) {
            if (blasted.contains(living)) continue;
            hit(blaster, caster, living, damage * tuning.beamDamage());
            // Half the blast's knockback, straight along the aim.
            push(living, aim, tuning.knockback() * 0.5);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Aim
    // ---------------------------------------------------------------------------------------

    /**
     * Point the cannon from where it stands at {@code target}.
     *
     * <p>Twice, on purpose: the mouth moves as the cannon turns, so the second pass aims
     * from where the mouth ended up after the first.
     */
    public static void aim(GasterBlasterEntity blaster, Vec3 target) {
        // Each pass reads mouth() afresh, and mouth() depends on the aim the previous pass wrote.
        for (int turn = 0; turn < 2; turn++) {
            Vec3 to = target.subtract(mouth(blaster));
            // Subtracting 90 from atan2(z, x) gives Minecraft yaw, where 0 faces +z. A target
            // straight along +z gives atan2(1, 0) = 90, so yaw 0.
            float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
            // Negated because Minecraft pitch is positive when looking down. A target one block up
            // and one block ahead gives -45.
            float pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
            blaster.aim(yaw, pitch);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------------------------

    /** Where the beam leaves from, in the world, for the blaster's current facing. */
    public static Vec3 mouth(GasterBlasterEntity blaster) {
        GasterBlasterShape shape = blaster.getShape();
        // The mouth with the jaw left shut, at the current aim, offset from the entity's position.
        return blaster.position().add(shape.world(GasterBlasterShape.MOUTH,
                blaster.getAimYaw(), blaster.getAimPitch(),
                false, 0f));
    }

    /**
     * A spot in the world for a new blaster: {@code side} to the caster's right of their own
     * facing, {@code height} above their eyes and slightly behind them.
     */
    public static Vec3 spot(LivingEntity caster, GasterBlasterShape shape,
                            float side, float height) {
        // Pitch 0 keeps forward level, whatever the caster's head pitch is.
        Vec3 forward = Vec3.directionFromRotation(0f, caster.getYRot());
        // Perpendicular to forward in the horizontal plane. Facing +z gives right = (-1, 0, 0),
        // the -x side.
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // For example, side 2 and height 1 put the point 2 blocks to the right, 1 above the eyes
        // and 0.4 behind them.
        Vec3 pivot = caster.getEyePosition().add(right.scale(side)).add(0, height, 0)
                .subtract(forward.scale(0.4));

        // Place the blaster so its aim pivot lands on that point.
        return pivot.subtract(shape.world(GasterBlasterShape.AIM_PIVOT, 0f, 0f, false, 0f));
    }

    /**
     * The point the caster is looking at: out to {@code range}, or the first block a trace
     * hits on the way.
     */
    public static Vec3 target(LivingEntity caster, double range) {
        Vec3 eye = caster.getEyePosition();
        // The far end of the look ray, returned when the trace finds no block.
        Vec3 to = eye.add(caster.getLookAngle().scale(range));

        // Collide with blocks only; fluids are ignored.
        BlockHitResult hit = caster.level().clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    /**
     * The living entity the cast's target data points at, or {@code null} if there is none,
     * it is dead, or this is not a server level.
     */
    @Nullable
    public static LivingEntity castTarget(Level level, @Nullable MagicData magicData) {
        // Only a server level can resolve the target, and only TargetEntityCastData carries one;
        // any other cast data gives null.
        if (level instanceof ServerLevel server && magicData != null
                && magicData.getAdditionalCastData() instanceof TargetEntityCastData data) {
            LivingEntity target = data.getTarget(server);
            return target != null && target.isAlive() ? target : null;
        }
        return null;
    }

    /**
     * Where this cast should aim: the middle of the targeted entity if there is one,
     * otherwise wherever the caster is looking.
     */
    public static Vec3 aimPoint(LivingEntity caster, @Nullable MagicData magicData, double range) {
        LivingEntity target = castTarget(caster.level(), magicData);
        // Aims at the body's middle rather than its feet.
        if (target != null) return middle(target);

        return target(caster, range);
    }

    /**
     * Where a ring of blasters is centred: under the targeted entity if there is one,
     * else under where the caster is looking, grounded.
     */
    public static Vec3 ringCentre(LivingEntity caster, @Nullable MagicData magicData, double range) {
        LivingEntity target = castTarget(caster.level(), magicData);
        // Lifted 0.1 above the target's feet so the downward trace starts above the surface they
        // stand on.
        Vec3 spot = target != null ? target.position().add(0, 0.1, 0) : target(caster, range);
        // Either choice is then dropped to the ground within the same range.
        return ground(caster, spot, range);
    }

    /**
     * Where a spot comes down to: the first block straight beneath it within {@code range},
     * or the spot itself if there is none.
     */
    public static Vec3 ground(LivingEntity caster, Vec3 spot, double range) {
        // Traces straight down by the same distance used for the look trace.
        Vec3 down = spot.subtract(0, range, 0);
        BlockHitResult hit = caster.level().clip(new ClipContext(spot, down,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.getType() == HitResult.Type.MISS ? spot : hit.getLocation();
    }

    /**
     * How far a beam fired from {@code from} along {@code aim} may reach before it would
     * pass through a block. Entities do not stop it; {@link #inBeam} decides who it hits.
     */
    public static float reach(Level level, Entity source, Vec3 from, Vec3 aim, float range) {
        Vec3 tip = from.add(aim.scale(range));
        BlockHitResult hit = level.clip(new ClipContext(from, tip, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source));
        // An unobstructed beam keeps the full tuned range.
        if (hit.getType() == HitResult.Type.MISS) return range;
        // Never shorter than a block, so a beam whose muzzle is pressed to a wall still
        // draws far enough to be seen.
        return (float) Math.max(1.0, hit.getLocation().distanceTo(from));
    }

    // ---------------------------------------------------------------------------------------
    // Hits
    // ---------------------------------------------------------------------------------------

    /** The middle of this entity's bounding box height rather than where it stands. */
    private static Vec3 middle(LivingEntity entity) {
        // Half the bounding-box height above the feet. Beam, blast and knockback all measure from
        // this point.
        return entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    }

    /** The spell this blaster acts for, or its own if none was recorded. */
    private static AbstractSpell spellOf(GasterBlasterEntity blaster) {
        // Falls back to the Gaster Blaster spell, the same choice hit makes for the damage source.
        return blaster.getTuning().spell() != null ? blaster.getTuning().spell()
                : AnimeSpells.GASTER_BLASTER.get();
    }

    private static List<LivingEntity> inBlast(GasterBlasterEntity blaster, Entity caster,
                                              Vec3 centre, float radius) {
        // The box is a cheap prefilter, inflated 2 beyond the radius. The predicate then keeps
        // anyone whose middle is within the radius plus half their width: with blast 2.8 and a
        // player 0.6 wide, that is up to 3.1 blocks from the tip.
        return blaster.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(radius + 2),
                candidate -> AreaTargets.mayHurt(spellOf(blaster), caster, candidate) && candidate.isAlive()
                        && !candidate.isSpectator()
                        && middle(candidate).distanceTo(centre) <= radius + candidate.getBbWidth() * 0.5);
    }

    /**
     * Everyone the beam touches: within {@code radius} plus half their size of the segment
     * from the mouth out to {@code length}.
     */
    private static List<LivingEntity> inBeam(GasterBlasterEntity blaster, Entity caster, Vec3 mouth,
                                             Vec3 aim, float length, float radius) {
        Vec3 tip = mouth.add(aim.scale(length));
        // A box around the whole segment, inflated by radius plus 1, prefilters candidates before
        // the exact distance test.
        return blaster.level().getEntitiesOfClass(LivingEntity.class, new AABB(mouth, tip).inflate(radius + 1),
                candidate -> {
                    if (!AreaTargets.mayHurt(spellOf(blaster), caster, candidate) || !candidate.isAlive()
                            || candidate.isSpectator()) return false;

                    Vec3 there = middle(candidate);
                    // Projects the middle onto the unit aim and clamps it to the segment, so
                    // anyone behind the mouth or past the tip is measured to the nearer end.
                    double along = Math.max(0, Math.min(length, there.subtract(mouth).dot(aim)));
                    // Uses the larger of width and height: radius 2 and a player 0.6 wide and 1.8
                    // tall give 2 + 0.9 = 2.9 blocks.
                    double reach = radius + Math.max(candidate.getBbWidth(), candidate.getBbHeight()) * 0.5;
                    // Compares squared distances, saving a square root per candidate.
                    return there.distanceToSqr(mouth.add(aim.scale(along))) <= reach * reach;
                });
    }

    private static void hit(GasterBlasterEntity blaster, Entity caster, LivingEntity living, float damage) {
        // Clear invulnerability frames so every damage tick of the beam lands.
        if (living.invulnerableTime > 0) living.invulnerableTime = 0;

        // The cast's recorded spell, or the Gaster Blaster spell when none was recorded.
        AbstractSpell spell = blaster.getTuning().spell() != null ? blaster.getTuning().spell()
                : AnimeSpells.GASTER_BLASTER.get();
        // With no living caster, the blaster itself is passed as the attacker.
        DamageSources.applyDamage(living, damage, spell.getDamageSource(blaster, caster != null ? caster : blaster));
    }

    /**
     * Move someone along {@code direction}.
     *
     * <p>On top of their own movement rather than set over it.
     */
    private static void push(LivingEntity living, Vec3 direction, double strength) {
        // Zero or negative strength leaves motion untouched.
        if (strength <= 0) return;

        living.setDeltaMovement(living.getDeltaMovement().add(direction.scale(strength)));
        // Marks the entity so the server sends the new motion to clients, which matters for
        // players whose own client drives their movement.
        living.hurtMarked = true;
    }

    private static void sound(GasterBlasterEntity blaster, Vec3 at, SoundEvent event, float volume) {
        // A null player excludes no one, so everyone nearby, the caster included, hears it at
        // normal pitch.
        blaster.level().playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, 1f);
    }
}
