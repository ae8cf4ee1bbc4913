/*
 * An instant Black Asta move that throws a forward blade. onCast hands the throw to BlackAstaMoves
 * on the server and then runs the base onCast. slashTuning gathers the blade's range, speed,
 * width, damage and hold time from config in one record, and the tooltip reads the same record.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaMoves;
import com.oblelin.entity.BlackAstaShape;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The Black Slash: a blade of darkness thrown forward.
 */
public class BlackSlashSpell extends BlackAstaMoveSpell {

	/** Minecraft runs twenty ticks to the second. */
	private static final double TICKS_PER_SECOND = 20.0;

	public BlackSlashSpell() {
		super("black_slash", 1.5);
	}

	@Override
	public CastType getCastType() {
		return CastType.INSTANT;
	}

	/** Throws the slash. */
	@Override
	public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource,
									   MagicData playerMagicData) {
		// The throw happens only on a server level. The base onCast runs afterward on either side.
		if (level instanceof ServerLevel serverLevel) {
			BlackAstaMoves.throwSlash(serverLevel, entity, this);
		}
		super.onCast(level, spellLevel, entity, castSource, playerMagicData);
	}

	/**
	 * What the blade reads when it is cast, with the form's strength applied to the damage.
	 */
	public BlackAstaShape.SlashTuning slashTuning(float formPower) {
		// Hold seconds are rounded to the nearest tick, so 0.26 seconds is 5.2 and becomes 5
		// ticks.
		int holdTicks = (int) Math.round(param(SpellParams.SLASH_HOLD_SECONDS) * TICKS_PER_SECOND);
		// Only the damage is scaled by form power. Range, speed and width are passed through as
		// configured, and a negative hold is raised to zero.
		return new BlackAstaShape.SlashTuning(
				param(SpellParams.RANGE),
				param(SpellParams.PROJECTILE_SPEED),
				param(SpellParams.SLASH_WIDTH),
				formPower * (float) param(SpellParams.SLASH_DAMAGE),
				Math.max(0, holdTicks));
	}
}
