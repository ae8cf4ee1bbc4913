/*
 * Records, per player UUID, the game tick at which a titan was killed under that player, so a
 * later check can tell whether the kill was recent. takeRecentKill removes the record whatever it
 * answers, so each kill is reported at most once.
 */
package com.oblelin.titan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Which riders a titan has just been killed under, remembered by game time for a short while. */
public final class TitanDeaths {
    private TitanDeaths() { }

    /**
     * A later kill under the same player overwrites the earlier tick.
     */
    private static final Map<UUID, Long> KILLED_AT = new ConcurrentHashMap<>();

    /** How many ticks a kill is remembered for. */
    private static final long KILL_REMEMBERED_TICKS = 40;

    public static void recordKilled(@Nullable ServerPlayer player) {
        if (player == null) return;
        KILLED_AT.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    /** Answer and forget, one death or none. */
    public static boolean takeRecentKill(UUID player, long now) {
        Long at = KILLED_AT.remove(player);
        // A kill recorded at tick 100 counts from tick 100 through 140; a now earlier than the
        // recorded tick answers false.
        return at != null && now - at <= KILL_REMEMBERED_TICKS && now >= at;
    }
}
