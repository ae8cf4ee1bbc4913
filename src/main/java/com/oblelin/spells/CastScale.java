/*
 * Gives the ratio of a caster's effective cast time to the spell's base cast time, falling back to
 * 1.0 when there is no caster or no positive base, and clamping the result to 0.1 through 4.0.
 */
package com.oblelin.spells;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The cast time a caster actually has, as a fraction of the spell's base cast time.
 */
public final class CastScale {

	private CastScale() {
	}

	/**
	 * @param caster null for the book.
	 * @return 1.0 without a caster or base cast time, otherwise the fraction clamped to 0.1 to 4.0.
	 */
	public static double of(AbstractSpell spell, int spellLevel, @Nullable LivingEntity caster) {
		if (caster == null) {
			return 1.0;
		}
		int base = spell.getCastTime(spellLevel);
		// A base of zero or less returns 1.0 before the division, so no division by zero happens.
		if (base <= 0) {
			return 1.0;
		}
		// With a base of 40 ticks, an effective 20 gives 0.5, and an effective 400 gives 10,
		// clamped to 4.0.
		double fraction = (double) spell.getEffectiveCastTime(spellLevel, caster) / base;
		return Mth.clamp(fraction, 0.1, 4.0);
	}
}
