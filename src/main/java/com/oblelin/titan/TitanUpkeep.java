/*
 * Turns a titan's configured seconds into ticks at 20 per second and checks them against a
 * standing-tick count the caller supplies. timeIsUp and tellTimeLeft share standTicks, while
 * payMana drains a percentage of max mana on each drain interval. Nothing is stored here, and the
 * modulo checks fire only on exact multiples, so a count that skips a tick misses that drain or
 * message.
 */
package com.oblelin.titan;

import com.oblelin.ManaSync;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * What standing as a titan costs, and when the stand runs out.
 */
public final class TitanUpkeep {

    private static final int TICKS_PER_SECOND = 20;
    private static final double PERCENT = 100.0;

    /** The seconds left at which the rider is told the remaining time. */
    private static final int[] COUNTDOWN_SECONDS = {30, 10, 5, 4, 3, 2, 1};

    private TitanUpkeep() {
    }

    /**
     * Whether the titan's stand time is up. A stand time of zero or less never runs out.
     */
    public static boolean timeIsUp(TitanKind titan, long standingTicks) {

        long standTicks = standTicks(titan);
        // Example: 60 stand seconds give 1200 ticks, so the time is up from tick 1200 on.
        return standTicks > 0 && standingTicks >= standTicks;
    }

    /**
     * Takes the mana upkeep from the rider on each drain interval and syncs it to the client.
     *
     * @return whether the rider still has mana left
     */
    public static boolean payMana(ServerPlayer rider, TitanKind titan, long standingTicks) {

        double drainPercent = titan.drainPercentOfMax();
        // Clamped to at least 1 so the modulo below never divides by zero; 0.5 seconds gives 10
        // ticks, while 0.01 seconds rounds to 0 and becomes 1.
        long drainEveryTicks = Math.max(1, Math.round(titan.drainEverySeconds() * TICKS_PER_SECOND));

        // Tick 0 is skipped, so no mana is taken the moment the stand begins.
        if (drainPercent <= 0 || standingTicks <= 0 || standingTicks % drainEveryTicks != 0) {
            return true;
        }

        // Creative riders pay no upkeep.
        if (rider.getAbilities().instabuild) return true;

        MagicData data = MagicData.getPlayerMagicData(rider);
        // Example: a 5 percent drain on a 200 mana maximum takes 10 mana.
        float manaTaken = (float) (drainPercent / PERCENT * ManaSync.max(rider));
        data.setMana(Math.max(0f, data.getMana() - manaTaken));
        ManaSync.send(rider, data);

        // Mana is clamped at zero, so this turns false once a drain empties it.
        return data.getMana() > 0f;
    }

    /**
     * Tells the rider how long the stand has left, at the countdown's marks.
     */
    public static void tellTimeLeft(ServerPlayer rider, TitanKind titan, long standingTicks) {

        long standTicks = standTicks(titan);
        if (standTicks <= 0) {
            return;
        }

        long ticksLeft = standTicks - standingTicks;
        // Only whole-second marks go on; a negative or zero remainder means the stand is over.
        if (ticksLeft <= 0 || ticksLeft % TICKS_PER_SECOND != 0) {
            return;
        }

        // Example: 1200 stand ticks at tick 1000 leave 200 ticks, which is 10 seconds and matches
        // a countdown mark.
        long secondsLeft = ticksLeft / TICKS_PER_SECOND;

        for (int countdownSecond : COUNTDOWN_SECONDS) {

            if (secondsLeft == countdownSecond) {
                rider.displayClientMessage(
                        Component.translatable("ui.hyper_n_hieis_shenanigans.titan_time_left", secondsLeft)
                                .withStyle(ChatFormatting.GOLD), true);
                return;
            }
        }
    }

    private static long standTicks(TitanKind titan) {
        // Rounded to the nearest tick; a stand of zero or less disables both the time limit and
        // the countdown.
        return Math.round(titan.standSeconds() * TICKS_PER_SECOND);
    }
}
