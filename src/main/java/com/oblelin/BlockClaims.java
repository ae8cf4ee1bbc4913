/*
 * Decides whether a titan may break a block. It posts the same break event a player would trigger,
 * so protection listeners on that event can veto it. Nothing is broken here; the caller does the
 * breaking only after a true answer.
 */
package com.oblelin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The question a titan asks before it breaks a block: is it allowed here?
 */
public final class BlockClaims {
    private BlockClaims() {}

    /**
     * False off the server or when {@code mobGriefing} is off; otherwise posts a
     * break event for the block, as the breaking player or a fake player, and
     * allows the break unless a listener cancels it.
     */
    public static boolean allows(Level level, BlockPos pos, @Nullable Entity breaker) {
        // A client level or the mobGriefing rule being off refuses every break before any event is
        // posted.
        if (!(level instanceof ServerLevel server)
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))
            return false;

        // A breaker that is not a player, including null, is stood in for by the server's shared
        // fake player, so the event always has a player.
        Player who = breaker instanceof Player player ? player : FakePlayerFactory.getMinecraft(server);
        var event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), who);
        NeoForge.EVENT_BUS.post(event);
        // The result depends only on cancellation by listeners; the event is never used to break
        // the block.
        return !event.isCanceled();
    }
}
