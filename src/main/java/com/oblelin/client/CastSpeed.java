/*
 * Runs once per client tick over the players in the client level, keeping only those casting one
 * of this mod's spells with a CastScale of 0.97 or less, and ticks their spell animation layer
 * extra times. OWED holds each such player's unspent fraction of a tick by UUID. It is cleared
 * when there is no level, and a player's entry is dropped as soon as they stop qualifying.
 */
package com.oblelin.client;

import com.oblelin.spells.CastScale;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Speeds up the cast animation of this mod's spells when their cast has been made shorter.
 *
 * <p>Each tick, the cast animation layer of every casting player is ticked extra times,
 * so it plays at {@code 1 / scale} its normal speed. Casts scaled above 0.97 are left
 * alone.
 */
public final class CastSpeed {

	/** The extra ticks each player is owed, carried so no fraction is lost between ticks. */
	private static final Map<UUID, Float> OWED = new HashMap<>();

	private CastSpeed() {
	}

	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			// Without a level no player is tracked, so every carried remainder is dropped.
			OWED.clear();
			return;
		}

		for (Player player : mc.level.players()) {
			// Only client players have an animation layer to tick.
			if (!(player instanceof AbstractClientPlayer)) {
				continue;
			}

			UUID id = player.getUUID();
			MagicData data = MagicData.getPlayerMagicData(player);
			if (data == null || !data.isCasting()) {
				OWED.remove(id);
				continue;
			}

			AbstractSpell spell = SpellRegistry.getSpell(data.getCastingSpellId());
			// Spells from other namespaces keep their normal speed.
			if (spell == null || !"hyper_n_hieis_shenanigans".equals(spell.getSpellResource().getNamespace())) {
				OWED.remove(id);
				continue;
			}

			// The cast's scaled length as a fraction of its base length.
			double scale = CastScale.of(spell, data.getCastingSpellLevel(), player);
			// Casts shortened only a little, or not at all, are left at normal speed.
			if (scale > 0.97) {
				OWED.remove(id);
				continue;
			}

			// The cast animation layer, looked up from this player's data every tick.
			ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData((AbstractClientPlayer) player)
					.get(SpellAnimations.ANIMATION_RESOURCE);

			// With no layer the carried remainder is kept as it was.
			if (layer == null)
				continue;

			// Together with the normal tick, the playback comes out as a speed of 1 / scale.
			float owed = OWED.getOrDefault(id, 0f) + (float) (1.0 / scale - 1.0);
			while (owed >= 1f) {
				layer.tick();
				owed -= 1f;
			}
			OWED.put(id, owed);
		}
	}
}
