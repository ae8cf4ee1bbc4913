/*
 * Tells whether a player is locked into a form: true while riding a RiddenTitan, or while
 * BlackAstaLogic reports a black form. The Entity overload gives the same answer for any entity.
 */
package com.oblelin;

import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.titan.RiddenTitan;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a player is locked into a form: riding a titan or in the black form.
 */
public final class FormLock {
    private FormLock() {}

    /** Is the player riding a titan? */
    public static boolean inTitan(Player player) {
        return player.getVehicle() instanceof RiddenTitan;
    }

    /** Is the player in a black form? */
    public static boolean inBlackForm(Player player) {
        // A null form means the player is not in a black form.
        return BlackAstaLogic.formOf(player) != null;
    }

    /** Either one locks the player. */
    public static boolean locked(Player player) {
        return inTitan(player) || inBlackForm(player);
    }

    /** The same question for any entity; only players can be locked. */
    public static boolean locked(@Nullable Entity entity) {
        // A null entity or one that is not a player gives false.
        return entity instanceof Player player && locked(player);
    }
}
