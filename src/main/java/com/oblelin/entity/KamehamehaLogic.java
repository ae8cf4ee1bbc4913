/*
 * Runs a beam's per-tick behaviour on the server and hands the client side to KamehamehaVisuals.
 * It works as a phase machine keyed on the entity's age. While charging, the entity follows the
 * caster's hip. From release until beamEnd, the beam follows the muzzle, clips against blocks and
 * damages and shoves targets inside the beam capsule. At exactly beamEnd a single detonation
 * fires, and afterwards the server idles until lifetime, when the entity is discarded. The
 * entity's struck set is the state that lets first-contact bursts happen once per target.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.KamehamehaVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.List;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The beam's whole brain: pose, block clipping, the wavefront burst, the
 * sustained tick, and the detonation. The client side hands off to the visuals.
 */
public final class KamehamehaLogic {
	private KamehamehaLogic() {
	}

	public static void tick(KamehamehaEntity beam) {
		KamehamehaShape shape = beam.getShape();
		int age = beam.tickCount;

		if (beam.level().isClientSide) {
			KamehamehaVisuals.tick(beam, shape, age);
			return;
		}

		LivingEntity caster = beam.getCaster();

		// --- charge: geometry idles at the hip until the strike commits ---
		if (beam.isCharging()) {
			// A charging beam is discarded if the caster is gone or dead, or if the charge runs
			// past chargeTicks + 60 (with 60, that is age 121). It is also discarded when, after
			// age 10, the caster is no longer casting this spell; the first 10 ticks skip that
			// check.
			if (caster == null || !caster.isAlive() || age > beam.getChargeTicks() + 60
					|| age > 10 && !casting(caster)) {
				// Interrupted before firing: evaporate instead of sitting
				// frozen at the hip forever.
				beam.discard();
				return;
			}
			Vec3 hip = hip(caster);
			beam.setPos(hip.x, hip.y, hip.z);
			return;
		}

		// --- channel over ---
		if (age >= shape.lifetime()) {
			beam.discard();
			return;
		}
		// Age equal to beamEnd falls through to the detonation, so it runs exactly once.
		if (age > shape.beamEnd())
			return;

		Vec3 aim = beam.getAim();
		KamehamehaShape.Tuning tuning = beam.getTuning();
		if (caster != null && caster.isAlive()) {
			Vec3 muzzle = muzzle(caster, aim);
			beam.setPos(muzzle.x, muzzle.y, muzzle.z);
			// Every 4 ticks an 8-tick slowness at amplifier 5 is applied, so each one overlaps the
			// next and the caster stays rooted.
			if (tuning.rootCaster() && age % 4 == 0)
				caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 5, false, false, false));
		}
		Vec3 origin = beam.position();

		// Block clipping, every tick.
		beam.setReach(reach(beam, origin, aim, shape.range));

		// The burst front is measured one tick ahead.
		float front = shape.head(age + 1, beam.getReach());
		float radius = shape.radius * shape.swelling(age);

		if (age < shape.beamEnd()) {
			// Sustained pressure (skipped when the tuning has no tick damage).
			boolean ticking = tuning.tickDamage() > 0F && (age - shape.release()) % tuning.tickInterval() == 0;
			for (LivingEntity target : inBeam(beam, caster, origin, aim, front, radius)) {
				boolean fresh = beam.struck().add(target.getUUID());
				// A target's first contact takes only the burst on that tick, not the tick damage.
				// When burstDamage is 0, a fresh target falls through to the ticking branch
				// instead.
				if (fresh && tuning.burstDamage() > 0F)
					hit(beam, caster, target, beam.getDamage() * tuning.burstDamage());
				else if (ticking) {
					// Cap invulnerability frames so the sustained ticks land.
					if (target.invulnerableTime > 10)
						target.invulnerableTime = 10;
					hit(beam, caster, target, beam.getDamage() * tuning.tickDamage());
				}
				// The beam shoves everything it touches; restacks stay mild.
				push(target, aim, tuning.knockback() * (fresh ? 0.9 : 0.16));
			}
			return;
		}

		// ===== detonation =====
		Vec3 epicentre = origin.add(aim.scale(front));
		beam.level().playSound(null, epicentre.x, epicentre.y, epicentre.z,
				ModSounds.KAMEHAMEHA_DETONATION.get(), SoundSource.PLAYERS, 4.0F, 1.0F);
		// When the epicentre is more than 24 blocks away, a quieter copy of the sound also plays
		// at the muzzle end.
		if (origin.distanceTo(epicentre) > 24)
			beam.level().playSound(null, origin.x, origin.y, origin.z,
					ModSounds.KAMEHAMEHA_DETONATION.get(), SoundSource.PLAYERS, 2.0F, 1.0F);

		if (tuning.detonationDamage() > 0F) {
			// Everything within the blast radius of the epicentre.
			float blastRange = tuning.detonationRadius();
			AABB box = new AABB(epicentre, epicentre).inflate(blastRange);
			// Distance is measured from each target's body centre, allowing half its width beyond
			// the blast radius.
			List<LivingEntity> blast = beam.level().getEntitiesOfClass(LivingEntity.class, box,
					e -> AreaTargets.mayHurt(AnimeSpells.KAMEHAMEHA.get(), caster, e) && e.isAlive()
							&& !e.isSpectator()
							&& e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(epicentre)
									<= blastRange + e.getBbWidth() * 0.5);
			// The whole beam line burns too.
			for (LivingEntity target : inBeam(beam, caster, origin, aim, front, radius))
				if (!blast.contains(target))
					blast.add(target);

			for (LivingEntity target : blast) {
				hit(beam, caster, target, beam.getDamage() * tuning.detonationDamage());
				// Blown radially outward and upward — the explosion signature.
				Vec3 outward = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(epicentre);
				// A target centred on the epicentre has no outward direction, so the aim is used
				// instead of normalising a near-zero vector.
				Vec3 away = outward.lengthSqr() < 1.0E-4 ? aim : outward.normalize();
				// Outward, aim and 0.35 up are summed and normalised. The push uses 1.5 times the
				// knockback, still subject to the 2.2 cap.
				push(target, away.add(aim).add(0, 0.35, 0).normalize(), tuning.knockback() * 1.5);
			}
			ObleLinCommon.LOGGER.debug("Kamehameha blew at {} for {} damage, {} targets", epicentre,
					beam.getDamage() * tuning.detonationDamage(), blast.size());
		}
	}

	// ===== pose =====

	/** The charge point at the caster's main-hand hip. */
	public static Vec3 hip(LivingEntity caster) {
		// With facing (0,0,1), right works out to (-1,0,0). The point sits at 0.42 of body height,
		// 0.34 toward the main-arm side and 0.3 behind.
		Vec3 facing = Vec3.directionFromRotation(0F, caster.yBodyRot);
		Vec3 right = new Vec3(-facing.z, 0, facing.x);
		double side = caster.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
		return caster.position().add(0, caster.getBbHeight() * 0.42, 0)
				.add(right.scale(0.34 * side))
				.add(facing.scale(-0.3));
	}

	/** The beam root: where the two palms meet out in front. */
	public static Vec3 muzzle(LivingEntity caster, Vec3 aim) {
		// The muzzle sits 0.4 below eye height and 0.95 blocks out along the aim.
		return caster.position().add(0, caster.getEyeHeight() - 0.4, 0).add(aim.scale(0.95));
	}

	private static boolean casting(LivingEntity caster) {
		MagicData magic = MagicData.getPlayerMagicData(caster);
		return magic.isCasting() && magic.getCastingSpellId().equals(AnimeSpells.KAMEHAMEHA.get().getSpellId());
	}

	// ===== block clipping =====

	/** Server-side distance along the aim to the first block collider. */
	private static float reach(KamehamehaEntity beam, Vec3 origin, Vec3 aim, float effectiveRange) {
		// Only block colliders stop the ray, and fluids are ignored. A miss returns the full
		// range.
		Vec3 end = origin.add(aim.scale(effectiveRange));
		BlockHitResult hit = beam.level().clip(new ClipContext(origin, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beam));
		if (hit.getType() == HitResult.Type.MISS)
			return effectiveRange;
		// 1.5 floor: the beam never collapses right at the muzzle.
		return (float) Math.max(1.5, hit.getLocation().distanceTo(origin));
	}

	// ===== pipeline =====

	private static List<LivingEntity> inBeam(KamehamehaEntity beam, Entity caster, Vec3 origin, Vec3 aim,
			float length, float radius) {
		Vec3 end = origin.add(aim.scale(length));
		// The box padded by radius + 1 is a coarse first filter. inPipe makes the exact capsule
		// test.
		AABB box = new AABB(origin, end).inflate(radius + 1);
		return beam.level().getEntitiesOfClass(LivingEntity.class, box,
				e -> AreaTargets.mayHurt(AnimeSpells.KAMEHAMEHA.get(), caster, e) && e.isAlive()
						&& !e.isSpectator()
						&& inPipe(e, origin, aim, length, radius));
	}

	/** Capsule contact: the clamped closest point on the beam segment. */
	private static boolean inPipe(Entity target, Vec3 origin, Vec3 aim, float length, float radius) {
		Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
		// The body centre is projected onto the unit aim, clamped to [0, length], to find the
		// nearest point on the segment.
		double t = Math.max(0, Math.min(length, mid.subtract(origin).dot(aim)));
		// For example, radius 4 and a player 0.6 wide and 1.8 tall give a limit of 4 + 0.9 = 4.9.
		double limit = radius + Math.max(target.getBbWidth(), target.getBbHeight()) * 0.5;
		return mid.distanceToSqr(origin.add(aim.scale(t))) <= limit * limit;
	}

	private static void hit(KamehamehaEntity beam, Entity caster, LivingEntity target, float damage) {
		DamageSources.applyDamage(target, damage,
				AnimeSpells.KAMEHAMEHA.get().getDamageSource(beam, caster != null ? caster : beam));
	}

	/** Additive launch velocity, capped at 2.2 blocks per tick. */
	private static void push(LivingEntity target, Vec3 direction, double magnitude) {
		// A zero or negative magnitude leaves velocity untouched.
		if (magnitude <= 0)
			return;
		Vec3 motion = target.getDeltaMovement().add(direction.scale(magnitude));
		double speed = motion.length();
		// For example, a motion of length 4.4 is scaled by 0.5, down to 2.2.
		if (speed > 2.2)
			motion = motion.scale(2.2 / speed);
		target.setDeltaMovement(motion);
		// hurtMarked makes the server send the changed velocity to clients.
		target.hurtMarked = true;
	}
}
