/*
 * A held Black Asta move: the caster charges, then dashes, and the dash deals more and carries
 * further the longer the charge. The cast time and the charge length both come from chargeTicks,
 * so they always agree. onServerPreCast starts the charge, and onServerCastComplete releases the
 * thrust through BlackAstaMoves on the server. damage and blocks pass a charge fraction to
 * BlackAstaShape.chargedValue along with the configured uncharged and full-charge values, and the
 * tooltip calls them at fractions 0 and 1.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaMoves;
import com.oblelin.entity.BlackAstaShape;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Bull Thrust: a held charge released as a dash, dealing more and carrying further
 * the longer it is held.
 */
public class BullThrustSpell extends BlackAstaMoveSpell {

	/** The shortest charge allowed. */
	private static final int MINIMUM_CHARGE_TICKS = 1;

	public BullThrustSpell() {
		super("bull_thrust", 8.0);
	}

	@Override
	public CastType getCastType() {
		return CastType.LONG;
	}

	@Override
	public int getCastTime(int spellLevel) {
		// Using chargeTicks here ties the cast bar to the same length the charge is started with.
		return chargeTicks();
	}

	/** A charging thrust cannot be interrupted. */
	@Override
	public boolean canBeInterrupted(@Nullable Player player) {
		// Always false, so a charge in progress is never broken off.
		return false;
	}

	/** Begins the charge for the length of the hold. */
	@Override
	public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
		super.onServerPreCast(level, spellLevel, entity, playerMagicData);
		// The base pre-cast runs first, then the charge starts with the same tick count the cast
		// time uses.
		BlackAstaMoves.beginThrustCharge(entity, chargeTicks());
	}

	/** Releases the thrust when the cast ends, whether or not it was cancelled. */
	@Override
	public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
		if (level instanceof ServerLevel serverLevel) {
			// The cancelled flag is not checked, so a cancelled charge is released too. The magic
			// data goes along with the release.
			BlackAstaMoves.releaseThrust(serverLevel, entity, this, playerMagicData);
		}
		super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
	}

	/** The full charge in ticks. */
	public int chargeTicks() {
		// The configured charge seconds become ticks, with one tick as the least allowed.
		return Math.max(MINIMUM_CHARGE_TICKS, secondsToTicks(param(SpellParams.CHARGE_SECONDS)));
	}

	/** Damage at the given charge fraction, with the form's strength applied. */
	public float damage(float formPower, double chargeFraction) {
		double base = BlackAstaShape.chargedValue(param(SpellParams.THRUST_DAMAGE),
				param(SpellParams.THRUST_DAMAGE_AT_FULL_CHARGE), chargeFraction);
		// Form power scales only the damage. The distance from blocks is never scaled by it.
		return formPower * (float) base;
	}

	/** Distance in blocks at the given charge fraction. */
	public double blocks(double chargeFraction) {
		return BlackAstaShape.chargedValue(param(SpellParams.THRUST_BLOCKS),
				param(SpellParams.THRUST_BLOCKS_AT_FULL_CHARGE), chargeFraction);
	}
}
