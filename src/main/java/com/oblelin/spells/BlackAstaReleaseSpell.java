/*
 * The Black form's last move: an instant cast that ends the active form through
 * BlackAstaLogic.release, which starts its release phase. Like the other moves it costs no mana.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaLogic;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Black Asta Release: lets the form go.
 */
public class BlackAstaReleaseSpell extends BlackAstaMoveSpell {

	public BlackAstaReleaseSpell() {
		super("black_asta_release", 1.0);
	}

	@Override
	public CastType getCastType() {
		return CastType.INSTANT;
	}

	/** Ends the form on the server, then runs the base onCast. */
	@Override
	public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource,
									   MagicData playerMagicData) {
		if (level instanceof ServerLevel) {
			BlackAstaLogic.release(entity);
		}
		super.onCast(level, spellLevel, entity, castSource, playerMagicData);
	}
}
