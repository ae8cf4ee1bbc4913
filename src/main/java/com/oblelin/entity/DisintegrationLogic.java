/*
 * Runs the Disintegration timeline each tick from the entity's age and its shape's tick marks.
 * Clients only drive the visuals. The server plays sounds, steers and slows during charging, deals
 * the one-time impact at release, repeats tick damage until the fade, and discards the entity at
 * lifetime. The slow, the impact and the tick damage all gather targets through victims. Every hit
 * goes through hit, which caps invulnerability frames first.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.DisintegrationVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tick for {@link DisintegrationEntity}; the client only runs the visuals.
 *  Each tick selects:
 *  formation (with follow + slow) > release impact > tick damage > fade > gone
 *  Outside the beam the shock wave deals half its damage at the circle edge
 *  and full at the beam edge.
 */
public final class DisintegrationLogic {

    /**
     * Ceiling applied to invulnerableTime in hit; at 10 or below, Minecraft counts a new hit in
     * full rather than only its excess over the last one.
     */
    private static final int GRACE_TICKS_BEFORE_ANOTHER_HIT = 10;

    private DisintegrationLogic() {}

    public static void tick(DisintegrationEntity beam) {
        DisintegrationShape shape = beam.getShape();
        int age = beam.tickCount;

        if (beam.level().isClientSide) {
            DisintegrationVisuals.tick(beam, shape, age);
            return;
        }

        // The charging sound plays once, when age is 1.
        if (age == 1) {
            play(beam, ModSounds.DISINTEGRATION_FORMATION.get(), 4.0F);
        }

        DisintegrationShape.Tuning tuning = beam.getTuning();

        // The three branches are exclusive: charging before release, impact exactly at release,
        // then tick damage. The fade sound and discard below run outside this chain.
        if (age < shape.release()) {
            if (tuning.followTarget()) {
                followTarget(beam, shape, age);
            }
            // A 12-tick Slowness IV is reapplied every 5 ticks, so it never lapses while the beam
            // charges.
            if (tuning.slowTargets() && age % 5 == 0) {
                for (LivingEntity target : victims(beam, shape, shape.beamRadius)) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 3, false, false));
                }
            }
        } else if (age == shape.release()) {
            play(beam, ModSounds.DISINTEGRATION_RELEASE.get(), 6.0F);
            impact(beam, shape, tuning);
        } else if (age < shape.fadeStart() && tuning.tickDamage() > 0.0F && (age - shape.release()) % tuning.tickInterval() == 0) {
            for (LivingEntity target : victims(beam, shape, shape.beamRadius)) {
                hit(beam, target, beam.getDamage() * tuning.tickDamage());
            }
        }

        if (age == shape.fadeStart()) {
            play(beam, ModSounds.DISINTEGRATION_FADE.get(), 4.0F);
        }
        if (age >= shape.lifetime()) {
            beam.discard();
        }
    }

    /** One time event at the moment the pillar hits the ground. */
    private static void impact(DisintegrationEntity beam, DisintegrationShape shape, DisintegrationShape.Tuning tuning) {
        Vec3 impact = beam.position();
        float hardHit = beam.getDamage();
        // Gathered over the full impact radius; each target then falls either in the beam core or
        // in the shock-wave ring.
        List<LivingEntity> struck = victims(beam, shape, shape.impactRadius);
        ObleLinCommon.LOGGER.debug("Disintegration lv{} landed at {} for {} damage, {} targets in range",
                shape.level, impact, hardHit, struck.size());
        for (LivingEntity target : struck) {
            double dist = horizontalDistance(impact, target.position());
            // The core counts a target by its near edge, using half its hitbox width, and deals
            // the full base damage.
            if (dist <= shape.beamRadius + target.getBbWidth() * 0.5) {
                hit(beam, target, hardHit);
                continue;
            }
            // The factor runs from 1 at the beam edge to 0 at the impact edge, and it can dip
            // slightly below 0 for targets counted only by their half width. Example: with beam
            // 2.5 and impact 5.5, a target 4 blocks out gets 0.5, so it takes base damage times
            // shockwaveDamage times 0.75.
            float shockwave = (float) (1.0 - (dist - shape.beamRadius) / Math.max(0.1, shape.impactRadius - shape.beamRadius));
            hit(beam, target, hardHit * tuning.shockwaveDamage() * (0.5F + 0.5F * shockwave));
            if (tuning.knockback() > 0.0F) {
                // knockback pushes away from the given x/z offset, so impact minus target drives
                // the target outward; closer targets get more push and more lift.
                target.knockback((0.6 + shockwave) * tuning.knockback(), impact.x - target.getX(), impact.z - target.getZ());
                target.setDeltaMovement(target.getDeltaMovement().add(0.0, (0.25 + 0.2 * shockwave) * tuning.knockback(), 0.0));
                // hurtMarked makes the server send the changed velocity to the client.
                target.hurtMarked = true;
            }
        }
    }

    /** Applies spell damage after capping the target's i-frames, so that
     * follow-up hit ticks still land instead of being ignored.
     */
    private static void hit(DisintegrationEntity beam, LivingEntity target, float amount) {
        Entity caster = beam.getCaster();
        if (target.invulnerableTime > GRACE_TICKS_BEFORE_ANOTHER_HIT) {
            target.invulnerableTime = GRACE_TICKS_BEFORE_ANOTHER_HIT;
        }
        DamageSources.applyDamage(target, amount, AnimeSpells.DISINTEGRATION.get()
                .getDamageSource(beam, caster != null ? caster : beam));
    }

    /** Living entities standing inside the radius. */
    private static List<LivingEntity> victims(DisintegrationEntity beam, DisintegrationShape shape, float radius) {
        Vec3 c = beam.position();
        // The box reaches 2 blocks below the entity and up to the circle's height. The horizontal
        // check below then trims the square to a circle widened by half of each target's width.
        AABB box = new AABB(c.x - radius, c.y - 2.0, c.z - radius,
                c.x + radius, c.y + shape.circleHeight, c.z + radius);
        // Looked up once rather than per candidate; a null caster is passed on to
        // AreaTargets.mayHurt as is.
        Entity caster = beam.getCaster();
        return beam.level().getEntitiesOfClass(LivingEntity.class, box, target ->
                AreaTargets.mayHurt(AnimeSpells.DISINTEGRATION.get(), caster, target)
                        && target.isAlive() && !target.isSpectator()
                        && horizontalDistance(c, target.position()) <= radius + target.getBbWidth() * 0.5);
    }

    /** Glides the beam toward the locked target while it charges. */
    private static void followTarget(DisintegrationEntity beam, DisintegrationShape shape, int age) {
        Entity target = beam.getTarget();
        // Stop chasing 10 ticks before the beam so aim is set for the last moment.
        if (target == null || !target.isAlive() || age > shape.release() - 10) return;
        Vec3 pos = beam.position();
        Vec3 toward = new Vec3(target.getX() - pos.x, 0, target.getZ() - pos.z);
        double dist = toward.length();
        // Within 0.05 blocks the beam stays put, which also keeps the division below away from
        // near-zero lengths.
        if (dist < 0.05) return;
        // Ease toward it, at most 0.22 blocks per tick, and snap to the ground.
        Vec3 next = pos.add(toward.scale(Math.min(dist, 0.22) / dist));
        next = Utils.moveToRelativeGroundLevel(beam.level(), next.add(0.0, 1.0, 0.0), 2, 4);
        beam.setPos(next.x, next.y, next.z);
    }

    private static void play(DisintegrationEntity beam, SoundEvent sound, float volume) {
        // A null player sends the sound to everyone in range, from 2 blocks above the entity.
        beam.level().playSound(null, beam.getX(), beam.getY() + 2.0, beam.getZ(), sound, SoundSource.PLAYERS, volume, 1.0F);
    }

    /**
     * Ignores Y, so every range check treats the cast as a vertical column.
     */
    static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
