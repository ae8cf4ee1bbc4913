/*
 * Static helpers that guard spell bar fills and report refused or stopped casts. fillSafely runs a
 * fill and turns any Throwable into an error log line, so the failure does not propagate.
 * logRefusal and reportStoppedByAnotherMod act only for server players. Their log lines share one
 * per-player rate limit through mayLog and LAST_LOGGED_AT, so a player spamming a refused cast
 * writes at most one line per twenty ticks of game time. isOurs tells this mod's spell ids apart
 * by their namespace prefix.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Logs refused casts, and keeps a failing spell bar fill from throwing.
 */
public final class CastGuard {

	/** Least game time between two log lines for one player. */
	private static final long LOG_GAP_TICKS = 20L;

	/** Game time of the last line written per player, so the log stays a warning and not a spray. */
	private static final Map<UUID, Long> LAST_LOGGED_AT = new HashMap<>();

	private CastGuard() {
	}

	// =========================================================================
	// Survival
	// =========================================================================

	/**
	 * Fills a spell bar, logging instead of throwing if the fill fails.
	 */
	public static void fillSafely(String barName, Runnable fill) {
		try {
			// Throwable is caught rather than Exception, so errors thrown by the fill are logged
			// here as well. The problem is passed last, after the bar name.
			fill.run();
		} catch (Throwable problem) {
			ObleLinCommon.LOGGER.error("the {} spell bar could not be built, the cast key does nothing until this is fixed", barName, problem);
		}
	}

	// =========================================================================
	// Accounting
	// =========================================================================

	/**
	 * Logs a refused cast, at most once per gap per player.
	 */
	public static void logRefusal(Player player, AbstractSpell spell, CastResult result) {
		// Non-server players, such as the client-side copy, are ignored.
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		// Success is checked before mayLog, so only failures record a timestamp and use up the
		// gap.
		if (result.isSuccess() || !mayLog(serverPlayer)) {
			return;
		}

		// A refusal with no message still logs, using a fallback text.
		String reason = result.message == null ? "no reason given" : result.message.getString();
		ObleLinCommon.LOGGER.info(
				"cast of {} refused for {}: {}",
				spell.getSpellId(), serverPlayer.getGameProfile().getName(), reason);
	}

	/**
	 * Tells the player the cast was stopped by another mod, and logs it.
	 */
	public static void reportStoppedByAnotherMod(Player player, String spellId) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}

		// The message is always shown to the player, with true placing it in the action bar rather
		// than chat. Only the log line below is rate-limited.
		serverPlayer.displayClientMessage(
				Component.translatable("ui.hyper_n_hieis_shenanigans.cast_stopped_by_another_mod")
						.withStyle(ChatFormatting.DARK_RED),
				true);

		if (mayLog(serverPlayer)) {
			ObleLinCommon.LOGGER.info("cast of {} by {} was cancelled by another mod before it started",
					spellId, serverPlayer.getGameProfile().getName());
		}
	}

	/** Whether a spell id belongs to this mod. */
	public static boolean isOurs(String spellId) {
		// A null id counts as not ours instead of throwing.
		return spellId != null && spellId.startsWith("hyper_n_hieis_shenanigans:");
	}

	/** At most one line per player per gap. */
	private static boolean mayLog(ServerPlayer player) {
		long now = player.level().getGameTime();
		Long lastLoggedAt = LAST_LOGGED_AT.get(player.getUUID());

		// Within the gap the call is refused. Last at 100 and now at 110 returns false, and now at
		// 120 returns true and stores 120. If game time is earlier than the stored value, the call
		// is allowed and the entry reset.
		if (lastLoggedAt != null && now >= lastLoggedAt && now - lastLoggedAt < LOG_GAP_TICKS) {
			return false;
		}

		// The time is recorded only when a line is allowed, so the gap counts from the last line
		// written, not from the last attempt.
		LAST_LOGGED_AT.put(player.getUUID(), now);
		return true;
	}
}
