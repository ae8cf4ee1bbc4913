/*
 * Denies sleep on server-side players while FloraTrials reports a trial night, by setting a bed
 * problem and showing a translated action-bar note. Client-side players, and all nights outside a
 * trial, pass unchanged.
 */
package com.oblelin.flora;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

/** Stops players from sleeping while a trial night is on. */
public final class FloraSleep {
    private FloraSleep() {
    }

    public static void onCanSleep(CanPlayerSleepEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!FloraTrials.nightIsOn(player.server)) return;

        event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
        // true shows the note on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable("message.hyper_n_hieis_shenanigans.flora_trial.no_sleep"), true);
    }
}
