/*
 * Decides whether a server player's teleport is refused: only when they ride a RiddenTitan whose
 * phase is ALIVE. In that case the rider sees a notice on the action bar, and true tells the
 * caller to block the move.
 */
package com.oblelin.titan;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Refuses teleports for a rider while their titan is alive, so the rider cannot
 * leave the body behind.
 */
public final class TitanTeleports {

    private static final String REFUSED_MESSAGE_KEY =
            "ui.hyper_n_hieis_shenanigans.titan_no_teleport";

    private TitanTeleports() {
    }

    /**
     * Refuses the teleport if {@code teleportingEntity} is a player riding a living titan.
     *
     * @return whether the teleport is refused
     */
    public static boolean refuseTeleport(Entity teleportingEntity) {

        if (!(teleportingEntity instanceof ServerPlayer rider)
                || !(rider.getVehicle() instanceof RiddenTitan titan)) {
            return false;
        }

        // In any phase other than ALIVE the teleport goes through with no message.
        if (titan.phase() != TitanPhase.ALIVE) {
            return false;
        }

        rider.displayClientMessage(Component.translatable(REFUSED_MESSAGE_KEY), true);
        return true;
    }
}
