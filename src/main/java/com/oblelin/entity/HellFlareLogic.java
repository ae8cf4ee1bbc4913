/*
 * Drives one Hell Flare through its timeline each tick, reading every stage boundary from its
 * HellFlareShape. On the client it only forwards to HellFlareVisuals. On the server a charging
 * flare follows the caster's palm; after release it moves in equal steps to its destination, snaps
 * there on the landing tick and records everyone inside as trapped. It then holds those targets
 * inside the radius, burns and slows whoever is in the sphere, deals one finale hit partway
 * through the flash and is discarded at the end of its lifetime. One-off events are keyed to exact
 * ticks, so each fires once.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.HellFlareVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Behaviour of the Hell Flare, as static functions over a single entity.
 * On the client it only drives the visuals.
 */
public final class HellFlareLogic {

    /** Invulnerability ticks a victim is left with at most before each hit. */
    private static final int GRACE_TICKS_BEFORE_ANOTHER_HIT = 10;

    private HellFlareLogic() {
    }

    /** Called from {@link HellFlareEntity#tick()}. */
    public static void tick(HellFlareEntity flare) {
        // The shape is fetched before the side check because the client visuals need it too; age
        // counts from spawn, the same clock every shape timing uses.
        HellFlareShape shape = flare.getShape();
        int age = flare.tickCount;

        if (flare.level().isClientSide) {
            HellFlareVisuals.tick(flare, shape, age);
            return;
        }

        if (flare.isCharging()) {
            holdInPalm(flare);
            return;
        }

        // --- Flight. No damage can land before this. ---
        if (age < shape.landing()) {
            fly(flare, shape, age);
            return;
        }

        // Nothing below moves the flare after landing, so this centre stays fixed for the rest of
        // its life.
        Vec3 bowlCenter = centre(flare, shape);

        if (age == shape.landing()) {
            // Snap to the destination in case the flight fell short.
            Vec3 finalTarget = flare.getDestination();
            if (finalTarget != null) {
                // The centre must be recomputed after the snap, or the trap and damage checks on
                // this tick would use the pre-snap position.
                flare.setPos(finalTarget.x, finalTarget.y, finalTarget.z);
                bowlCenter = centre(flare, shape);
            }
            play(flare, ModSounds.HELL_FLARE_BARRIER.get(), 2.0f);
            // Only those inside the sphere on this one tick are trapped; anyone who enters later
            // can be burned but is never held.
            final List<LivingEntity> enclosed = victims(flare, shape, bowlCenter);
            for (LivingEntity victim : enclosed) {
                flare.trapped().add(victim.getUUID());
            }
            ObleLinCommon.LOGGER.debug("Hell Flare lv{} closed at {} for {} damage, {} targets inside", shape.level, bowlCenter, flare.getDamage(), enclosed.size());
        }

        HellFlareShape.Tuning tuning = flare.getTuning();

        // --- Trap: holds until halfway through the flash. ---
        final boolean barrierStands = age < shape.burnEnd() + shape.flash / 2;
        // Integer half of the flash: burnEnd 174 and flash 28 keep the trap up through age 187.
        if (tuning.trapTargets() && barrierStands) {
            keepInside(flare, shape, bowlCenter);
        }

        // --- Burn. ---
        if (age >= shape.burnStart() && age < shape.burnEnd()) {
            // The first hit lands on burnStart itself, then every tickInterval ticks (with 5:
            // burnStart, +5, +10, ...); tickInterval must be positive since it is the modulus.
            // Each hit deals the flare's damage times tickDamage, a tenth of it under DEFAULT.
            if ((age - shape.burnStart()) % tuning.tickInterval() == 0 && tuning.tickDamage() > 0) {
                for (LivingEntity victim : victims(flare, shape, bowlCenter)) {
                    hit(flare, victim, flare.getDamage() * tuning.tickDamage(), tuning);
                }
            }

            // Slowness lasting 12 ticks is reapplied every 5 ticks, so it never lapses while the
            // burn lasts.
            if (tuning.slowTargets() && (age % 5 == 0)) {
                for (LivingEntity victim : victims(flare, shape, bowlCenter)) {
                    victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 2, false, false));
                }
            }
        }

        if (age == shape.burnEnd()) {
            play(flare, ModSounds.HELL_FLARE_FLASH.get(), 2.2f);
        }

        // One finale hit a third into the flash: burnEnd 174 and flash 28 give age 183. It hits
        // whoever is in the sphere then, trapped or not.
        if (age == shape.burnEnd() + shape.flash / 3 && tuning.finaleDamage() > 0) {
            for (LivingEntity victim : victims(flare, shape, bowlCenter)) {
                hit(flare, victim, flare.getDamage() * tuning.finaleDamage(), tuning);
            }
        }

        if (age == shape.flashEnd()) {
            play(flare, ModSounds.HELL_FLARE_ASH.get(), 1.4f);
        }

        // Checked with >= so the flare is still removed even if this exact tick is skipped.
        if (age >= shape.lifetime()) {
            flare.discard();
        }
    }

    // ------------------------------------------------------------------
    // Charge — the flare rests in the caster's palm
    // ------------------------------------------------------------------

    /**
     * The caster's main-hand palm: the shoulder on the main-arm side, plus an arm
     * swung out by the caster's pitch.
     */
    public static Vec3 palm(LivingEntity caster) {
        // Uses body yaw with pitch 0, so forward is level; right is forward turned a quarter turn
        // about the vertical.
        Vec3 forward = Vec3.directionFromRotation(0.0f, caster.yBodyRot);
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double side = caster.getMainArm() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        // The arm angle follows the caster's pitch.
        double raise = Math.toRadians(52.0 + 0.65 * caster.getXRot());
        // The shoulder sits 0.22 below eye height and 0.31 to the main-arm side.
        Vec3 anchor = caster.position()
                .add(0.0, caster.getEyeHeight() - 0.22, 0.0)
                .add(right.scale(0.31 * side));
        // A unit vector in the vertical plane of forward: cos(raise) of it points down and
        // sin(raise) lies along the negated forward axis, then scaled to an arm length of 0.95.
        Vec3 hand = forward.scale(-Math.sin(raise)).add(0.0, -Math.cos(raise), 0.0);
        return anchor.add(hand.scale(0.95));
    }

    private static void holdInPalm(HellFlareEntity flare) {
        LivingEntity owner = flare.getCaster();
        // The flare dies if its caster is gone, holds it too long, or stops casting
        // after a short grace period.
        int age = flare.tickCount;
        // With chargeTicks 44 the flare may be held until age 104; the casting check only applies
        // after age 10.
        if (owner == null || !owner.isAlive() || age > flare.getChargeTicks() + 60 || (age > 10 && !casting(owner))) {
            flare.discard();
            return;
        }
        Vec3 held = palm(owner);
        flare.setPos(held.x, held.y, held.z);
    }

    private static boolean casting(LivingEntity owner) {
        MagicData data = MagicData.getPlayerMagicData(owner);
        // True only while the active cast is the Hell Flare spell itself.
        return data.isCasting() && data.getCastingSpellId().equals(AnimeSpells.HELL_FLARE.get().getSpellId());
    }

    // ------------------------------------------------------------------
    // Flight
    // ------------------------------------------------------------------

    private static Vec3 centre(HellFlareEntity flare, HellFlareShape shape) {
        return flare.position().add(0.0, shape.centerHeight(), 0.0);
    }

    private static void fly(HellFlareEntity flare, HellFlareShape shape, int age) {
        Vec3 target = flare.getDestination();
        // With no destination there is nowhere to fly, so the flare is removed.
        if (target == null) {
            flare.discard();
            return;
        }
        Vec3 position = flare.position();
        // Equal steps per tick; the entity is non-physical, so there is nothing to fight here.
        int remaining = shape.landing() - age + 1;
        // remaining counts this tick and the ones after it up to landing, so each step covers
        // 1/remaining of the gap: with landing 60, age 58 moves a third, age 59 a half, and the
        // snap on the landing tick covers the rest.
        Vec3 next = position.add(target.subtract(position).scale(1.0 / remaining));
        flare.setPos(next.x, next.y, next.z);
    }

    // ------------------------------------------------------------------
    // Targets
    // ------------------------------------------------------------------

    /** Damages the victim as the Hell Flare spell and sets it on fire. */
    private static void hit(HellFlareEntity flare, LivingEntity victim, float amount, HellFlareShape.Tuning tuning) {
        Entity caster = flare.getCaster();
        // Cap invulnerability so the burn ticks and the finale still land.
        if (victim.invulnerableTime > GRACE_TICKS_BEFORE_ANOTHER_HIT) victim.invulnerableTime = GRACE_TICKS_BEFORE_ANOTHER_HIT;
        // The caster is credited with the damage when it can be found; otherwise the flare is
        // passed in its place.
        DamageSources.applyDamage(victim, amount, AnimeSpells.HELL_FLARE.get().getDamageSource(flare, caster != null ? caster : flare));
        // Fire is only lengthened, never shortened: with igniteTicks 120 a victim already burning
        // for 200 ticks keeps 200.
        if (tuning.igniteTicks() > 0 && victim.getRemainingFireTicks() < tuning.igniteTicks()) {
            victim.setRemainingFireTicks(tuning.igniteTicks());
        }
    }

    /** Everyone inside the sphere. The box is an envelope; the sphere test trims the corners. */
    private static List<LivingEntity> victims(HellFlareEntity flare, HellFlareShape shape, Vec3 bowlCenter) {
        double r = shape.radius;
        // The sphere test measures from the victim's mid-height and allows half its width, so a
        // wide mob just outside the radius still counts.
        AABB box = new AABB(bowlCenter.x - r, bowlCenter.y - r, bowlCenter.z - r, bowlCenter.x + r, bowlCenter.y + r, bowlCenter.z + r);
        Entity caster = flare.getCaster();
        return flare.level().getEntitiesOfClass(LivingEntity.class, box,
                victim -> AreaTargets.mayHurt(AnimeSpells.HELL_FLARE.get(), caster, victim)
                        && victim.isAlive()
                        && !victim.isSpectator()
                        && victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0)
                        .distanceTo(bowlCenter) <= r + victim.getBbWidth() * 0.5);
    }

    /**
     * Pulls the trapped back inside the radius. Players are teleported through their
     * connection, other entities are moved directly; both get a small push toward the centre.
     */
    private static void keepInside(HellFlareEntity flare, HellFlareShape shape, Vec3 bowlCenter) {
        // Nothing happens before the landing tick fills the trapped set.
        if (flare.trapped().isEmpty() || !(flare.level() instanceof ServerLevel server)) {
            return;
        }
        // Only horizontal distance is checked, so the hold is a cylinder of 0.93 times the radius
        // and height is left free.
        double limit = shape.radius * 0.93;
        for (UUID id : flare.trapped()) {
            if (!(server.getEntity(id) instanceof LivingEntity victim) || !victim.isAlive()) {
                continue;
            }
            double dx = victim.getX() - bowlCenter.x;
            double dz = victim.getZ() - bowlCenter.z;
            double flat = Math.sqrt(dx * dx + dz * dz);
            // Past this check flat exceeds the limit and so is non-zero, which makes the divisions
            // below safe.
            if (flat <= limit) {
                continue;
            }

            // Pulled back along the same bearing to 0.97 of the limit: radius 9 gives limit 8.37
            // and a new distance of about 8.12 from the centre.
            double pulledX = bowlCenter.x + dx / flat * limit * 0.97;
            double pulledZ = bowlCenter.z + dz / flat * limit * 0.97;

            if (victim instanceof ServerPlayer player) {
                // Players are moved through their connection so their client takes the new
                // position.
                player.connection.teleport(pulledX, victim.getY(), pulledZ, victim.getYRot(), victim.getXRot());
            } else {
                victim.setPos(pulledX, victim.getY(), pulledZ);
            }

            Vec3 motion = victim.getDeltaMovement();
            // A 0.05 inward push replaces horizontal motion while vertical motion is kept;
            // hurtMarked makes the server send the new velocity.
            victim.setDeltaMovement(-dx / flat * 0.05, motion.y, -dz / flat * 0.05);
            victim.hurtMarked = true;
        }
    }

    private static void play(HellFlareEntity flare, SoundEvent sound, float volume) {
        // Played two blocks above the flare for everyone nearby, at fixed pitch 1.
        flare.level().playSound(null, flare.getX(), flare.getY() + 2.0, flare.getZ(), sound, SoundSource.PLAYERS, volume, 1.0f);
    }
}
