/*
 * Client-side handling of riding a titan. tick watches the local player's vehicle, rebuilds the
 * spell selection when it changes, and reports the sneak key to the server as leave-held or
 * leave-let-go messages. Clicks and other actions become TitanNet messages, and these are only
 * sent while the titan is ALIVE. Render hooks use looksOutOf, shrinkRider and hidesPlayer to
 * decide how the rider is drawn in each titan phase.
 */
package com.oblelin.client;

import com.oblelin.TitanNet;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanAction;
import com.oblelin.titan.TitanAnchors;
import com.oblelin.titan.TitanMessage;
import com.oblelin.titan.TitanPhase;
import com.mojang.blaze3d.vertex.PoseStack;

import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The client's half of riding a titan: the keys and the spell bar. */
public final class TitanClient {

    /** The bar is rebuilt when our vehicle changes, including when it goes away. */
    private static Entity barBuiltFor;

    /** The last state of LEAVE held we sent, for sending it only when it changes. */
    private static Boolean leaveHeldSent;

    private TitanClient() {}

    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only a RiddenTitan vehicle counts; any other mount is treated like none, so the bar is
        // rebuilt on leaving the titan.
        Entity titan = player != null && player.getVehicle() instanceof RiddenTitan
                ? player.getVehicle() : null;
        if (titan != barBuiltFor) {
            barBuiltFor = titan;
            // With no player, the change is recorded but the rebuild is skipped.
            if (player != null) ClientMagicData.updateSpellSelectionManager();
        }
        sendLeaveHold(player);
    }

    /**
     * While riding a live titan, tells the server whenever the sneak key is
     * pressed or let go. Once that no longer holds, a hold still on record is
     * let go.
     */
    private static void sendLeaveHold(LocalPlayer player) {
        if (player != null && player.getVehicle() instanceof RiddenTitan titan
                && titan.phase() == TitanPhase.ALIVE) {
            boolean held = Minecraft.getInstance().options.keyShift.isDown();
            // Null means nothing is on record, so the first tick on a live titan always sends its
            // state, even when the key is up.
            if (leaveHeldSent == null || leaveHeldSent != held) {
                leaveHeldSent = held;
                TitanNet.toServer(TitanMessage.of(held
                        ? TitanAction.LEAVE_HELD : TitanAction.LEAVE_LET_GO));
            }
        } else if (Boolean.TRUE.equals(leaveHeldSent)) {
            // No longer riding a live titan while the hold was on: release it.
            if (player != null) TitanNet.toServer(TitanMessage.of(TitanAction.LEAVE_LET_GO));
            leaveHeldSent = null;
        } else {
            leaveHeldSent = null;
        }
    }

    /**
     * Whether a click belongs to the titan because we ride one. A live titan
     * is asked for a light or a heavy attack.
     */
    public static boolean eatsClick(boolean leftClick) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Returns true for any ridden titan, even one forming or dying, so the click is used up
        // although nothing is sent then.
        if (player == null || !(player.getVehicle() instanceof RiddenTitan)) return false;
        RiddenTitan titan = (RiddenTitan) player.getVehicle();
        // A hit is only asked for while the titan is alive.
        if (titan.phase() == TitanPhase.ALIVE) {
            TitanNet.toServer(TitanMessage.of(leftClick ? TitanAction.ATTACK : TitanAction.HEAVY));
        }
        return true;
    }

    /** Sends an action while riding a live titan. */
    public static void ask(TitanAction action) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.getVehicle() instanceof RiddenTitan titan
                && titan.phase() == TitanPhase.ALIVE) {
            TitanNet.toServer(TitanMessage.of(action));
        }
    }

    /** Whether we ride this titan and look out of it in first person. */
    public static boolean looksOutOf(Entity titan) {
        Minecraft minecraft = Minecraft.getInstance();
        // Compares by identity, so only the exact vehicle entity matches.
        return minecraft.player != null && minecraft.player.getVehicle() == titan
                && minecraft.options.getCameraType().isFirstPerson();
    }

    /** Scales the rider by the climb while the titan forms or dies. */
    public static void shrinkRider(Player rider, PoseStack pose) {
        if (!(rider.getVehicle() instanceof RiddenTitan titan)) return;
        if (titan.phase() != TitanPhase.FORMING && titan.phase() != TitanPhase.DYING) return;
        // The same uniform factor is applied to all three axes, so the rider's proportions stay
        // the same.
        float scale = TitanAnchors.scale(titan.riderClimb());
        pose.scale(scale, scale, scale);
    }

    /** Whether the jump key is held. */
    public static boolean jumpPressed() {
        return Minecraft.getInstance().options.keyJump.isDown();
    }

    /**
     * The rider is hidden only while the titan is alive; while it forms or dies the rider is
     * drawn, scaled by shrinkRider.
     */
    public static boolean hidesPlayer(Player player) {
        return player.getVehicle() instanceof RiddenTitan titan
                && titan.phase() == TitanPhase.ALIVE;
    }

}
