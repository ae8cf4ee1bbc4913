/*
 * An instant Black Asta move that starts a leap which lands in a slam and a wider ring. onCast
 * hands the leap to BlackAstaMoves on the server and then runs the base onCast. slamDamage and
 * ringDamage scale their own configured damage by form power, and the tooltip reads both.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaMoves;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The Black Meteorite: a leap that lands in a slam, with a wider ring around it.
 */
public class BlackMeteoriteSpell extends BlackAstaMoveSpell {

	public BlackMeteoriteSpell() {
		super("black_meteorite", 12.0);
	}

	@Override
	public CastType getCastType() {
		return CastType.INSTANT;
	}

	/** Starts the leap. */
	@Override
	public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource,
									   MagicData playerMagicData) {
		// The leap starts only on a server level. The base onCast runs on either side afterward.
		if (level instanceof ServerLevel serverLevel) {
			BlackAstaMoves.leap(serverLevel, entity, this);
		}
		super.onCast(level, spellLevel, entity, castSource, playerMagicData);
	}

	/** The slam's damage, scaled by the form's strength. */
	public float slamDamage(float formPower) {
		// With a form power of 2 and a slam damage of 8, this gives 16.
		return formPower * (float) param(SpellParams.SLAM_DAMAGE);
	}

	/** The ring's damage, scaled by the form's strength. */
	public float ringDamage(float formPower) {
		// The ring reads its own parameter, so the ring and the slam can be tuned apart.
		return formPower * (float) param(SpellParams.RING_DAMAGE);
	}
}
