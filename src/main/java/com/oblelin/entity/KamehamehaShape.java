/*
 * Holds an immutable beam size and timeline, with every field clamped to a floor on construction.
 * The of method converts seconds to ticks at 20 per second with charge 0. withCharge copies the
 * shape with the release tick stamped in, and the timeline methods and the head and swelling
 * curves all measure from that tick. Tuning carries the per-cast damage multipliers and knockback
 * that the logic reads.
 */
package com.oblelin.entity;

import net.minecraft.util.Mth;

/**
 * The channel's dimensions and timeline, in ticks of the entity's age: the
 * beam fires at {@code charge}, runs {@code [charge, charge+beam)}, fades for
 * {@link #FADE} ticks, and then the aftermath lingers.
 */
public final class KamehamehaShape {
	/** Ticks after the beam ends during which it fades out. */
	public static final int FADE = 34;

	public final float radius;    // beam radius, blocks
	public final float range;     // maximum beam length, blocks
	public final float speed;     // blocks per tick the beam advances
	public final int charge;      // tick the beam actually fires (strike commit)
	public final int beam;        // ticks from first light to burst
	public final int swell;       // last ticks where the beam billows outward
	public final int aftermath;   // lingering ticks after the beam fades

	public KamehamehaShape(float radius, float range, float speed, int charge, int beam, int swell, int aftermath) {
		// Each value has a floor. For example, beam 10 becomes 20, swell 0 becomes 1, and swell is
		// capped at beam so the widening never starts before release.
		this.radius = Math.max(0.4F, radius);
		this.range = Math.max(4F, range);
		this.speed = Math.max(0.2F, speed);
		this.charge = Math.max(0, charge);
		this.beam = Math.max(20, beam);
		this.swell = Mth.clamp(swell, 1, this.beam);
		this.aftermath = Math.max(20, aftermath);
	}

	/** Designer units → ticks. */
	public static KamehamehaShape of(double radius, double range, double speed, double beamSec, double swellSec, double afterSec) {
		// For example, 5.5 seconds of beam becomes 110 ticks.
		return new KamehamehaShape((float) radius, (float) range, (float) speed, 0,
				(int) Math.round(beamSec * 20), (int) Math.round(swellSec * 20), (int) Math.round(afterSec * 20));
	}

	/** Same shape, charge stamped in at the moment the cast commits. */
	public KamehamehaShape withCharge(int chargeTick) {
		return new KamehamehaShape(radius, range, speed, chargeTick, beam, swell, aftermath);
	}

	/**
	 * Per-cast tuning. Damage values are multipliers of the base damage: the
	 * sustained tick, the first-contact burst and the end detonation.
	 */
	public record Tuning(float tickDamage, int tickInterval, float burstDamage,
			float detonationDamage, float detonationRadius, float knockback, float recoil,
			boolean rootCaster) {
		/**
		 * This is what an entity uses until release replaces it.
		 */
		public static final Tuning DEFAULT = new Tuning(0.14F, 10, 0.60F, 1.00F, 7.00F, 1.00F, 0.35F, true);
	}

	/** First lit tick == the release tick (the beam never exists before). */
	public int release() {
		return charge;
	}

	public int beamEnd() {
		return charge + beam;
	}

	public int fadeEnd() {
		return beamEnd() + FADE;
	}

	public int lifetime() {
		return fadeEnd() + aftermath;
	}

	/** The wavefront: how far from the muzzle the channel is lit at tick t. */
	public float head(float t, float effectiveReach) {
		// For example, charge 40, speed 5 and t 50 give 50 blocks, cut down to the reach if that
		// is shorter.
		return Mth.clamp((t - charge) * speed, 0F, effectiveReach);
	}

	/** Swell curve: the beam widens over its last {@code swell} ticks. */
	public float swelling(float p) {
		// For example, with beamEnd 150 and swell 18 the widening starts at 132. At tick 141, b =
		// 0.5 and the factor is 1.1125, and from 150 on it stays 1.45.
		float b = Mth.clamp((p - (beamEnd() - swell)) / (float) swell, 0F, 1F);
		return 1F + 0.45F * b * b;
	}
}
