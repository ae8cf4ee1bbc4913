/*
 * Routes incoming titan messages on the server. Leave-key press and release always go to
 * TitanLeave, which clears state for non-riders. Every other action goes to the ridden titan and
 * is ignored otherwise.
 */
package com.oblelin.titan;

import net.minecraft.server.level.ServerPlayer;

public final class TitanLogic {
    private TitanLogic() {
    }

    public static void handle(ServerPlayer player, TitanMessage message) {
        TitanAction action = TitanAction.byId(message.action);
        if (action == TitanAction.LEAVE_HELD || action == TitanAction.LEAVE_LET_GO) {
            TitanLeave.setHolding(player, action == TitanAction.LEAVE_HELD);
            return;
        }
        if (player.getVehicle() instanceof RiddenTitan titan) {
            titan.perform(action);
        }
    }
}
