/*
 * Counts how long a rider of a RiddenTitan holds the leave key. setHolding records presses and
 * releases, and countHold is polled with the required seconds; it returns true once, when the hold
 * is long enough. State sits in one static map keyed by player UUID and is shared across all
 * riders.
 */
package com.oblelin.titan;

import com.oblelin.ObleLinCommon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class TitanLeave {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * A release shorter than this keeps the tick count, so a brief key flicker does not restart
     * the countdown.
     */
    private static final int LET_GO_GRACE_TICKS = 5;
    private static final int COUNTDOWN_EVERY_TICKS = 10;
    private static final int LOGGED_RESET_TICKS = 10;

    private static final class Hold {
        boolean keyDown;
        /**
         * Game time of the most recent change from held to released.
         */
        long letGoAt;
        int heldTicks;
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private TitanLeave() {
    }

    public static void setHolding(Player player, boolean holding) {
        // A player who is not riding a titan has their state dropped, so a stale hold cannot carry
        // over into a later ride.
        if (!(player.getVehicle() instanceof RiddenTitan)) {
            HOLDS.remove(player.getUUID());
            return;
        }
        Hold hold = HOLDS.computeIfAbsent(player.getUUID(), id -> new Hold());
        if (hold.keyDown && !holding) {
            hold.letGoAt = player.level().getGameTime();
        }
        hold.keyDown = holding;
    }

    public static boolean countHold(ServerPlayer rider, double holdSeconds) {
        Hold hold = HOLDS.get(rider.getUUID());
        if (holdSeconds <= 0.0 || hold == null) {
            return false;
        }
        long now = rider.level().getGameTime();
        if (!hold.keyDown) {
            // Example: released at tick 100, the count survives through tick 105 and is reset to
            // zero at tick 106.
            boolean withinGrace = now - hold.letGoAt <= LET_GO_GRACE_TICKS;
            if (!withinGrace) {
                if (hold.heldTicks >= LOGGED_RESET_TICKS) {
                    ObleLinCommon.LOGGER.info("titan leave hold let go after {} ticks", hold.heldTicks);
                }
                hold.heldTicks = 0;
            }
            return false;
        }
        hold.heldTicks++;
        // Example: 1.5 seconds needs 30 ticks. The countdown message is shown at 10 and at 20 held
        // ticks.
        int neededTicks = (int) Math.round(holdSeconds * TICKS_PER_SECOND);
        if (hold.heldTicks >= neededTicks) {
            // Dropping the entry means the next leave needs a fresh key-down and starts counting
            // from zero.
            HOLDS.remove(rider.getUUID());
            return true;
        }
        if (hold.heldTicks % COUNTDOWN_EVERY_TICKS == 0) {
            int ticksLeft = neededTicks - hold.heldTicks;
            // Ceiling division, so 20 ticks left shows 1 second and 21 ticks left shows 2.
            int secondsLeft = (ticksLeft + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
            rider.displayClientMessage(
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_leaving", secondsLeft),
                true
            );
        }
        return false;
    }
}
