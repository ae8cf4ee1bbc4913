package com.oblelin.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Game time as the int that synched data holds. Game time is shared by server and client, unlike
 * each side's own tickCount, which on a client starts when it begins tracking the entity.
 */
final class GameTicks {
    private GameTicks() {
    }

    /** The level's game time kept non-negative, so it never reads as a -1 "not yet" value. */
    static int now(Level level) {
        return (int) (level.getGameTime() & Integer.MAX_VALUE);
    }

    /** A synced game time as the tick of this client copy's own tickCount. */
    static int onClient(Entity entity, int stamp) {
        return entity.tickCount - (now(entity.level()) - stamp);
    }

    /**
     * Raises the tickCount of a client copy that began tracking after the stamp, so it counts from
     * the stamp and onClient is never negative there.
     */
    static void catchUp(Entity entity, int stamp) {
        entity.tickCount = Math.max(entity.tickCount, now(entity.level()) - stamp);
    }
}
