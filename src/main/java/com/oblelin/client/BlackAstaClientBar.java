/*
 * Rebuilds the spell selection on the client only when the local player's form state flips,
 * tracked by a single static flag.
 */
package com.oblelin.client;

import com.oblelin.spells.BlackAstaSpellBar;

import io.redspace.ironsspellbooks.player.ClientMagicData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Keeps the spell selection in step with the form, rebuilding it when the local player
 * enters or leaves the form.
 */
public final class BlackAstaClientBar {

    /**
     * Starts false, so the first call that finds the player in the form triggers a rebuild.
     */
    private static boolean builtForForm;

    private BlackAstaClientBar() {
    }

    public static void refresh(LivingEntity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Calls for any entity other than this client's player are ignored.
        if (player == null || player != entity) {
            return;
        }
        boolean inForm = BlackAstaSpellBar.inForm(player);
        if (inForm != builtForForm) {
            builtForForm = inForm;
            ClientMagicData.updateSpellSelectionManager();
        }
    }
}
