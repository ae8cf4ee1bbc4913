/*
 * Clears every client-side visual and transform cache in one call, delegating to each module's own
 * reset so no state from one session carries into the next.
 */
package com.oblelin.client;

import com.oblelin.client.boss.ApostleBossBar;
import com.oblelin.client.render.ArmoredLook;
import com.oblelin.client.render.WheelCurioRenderer;
import com.oblelin.entity.BlackAstaLogic;

/** Drops all client-side transform and visual state for a new session. */
public final class ClientSessionReset {

    private ClientSessionReset() {}

    /**
     * Any new holder of per-session client state has to be added to this list to be cleared with
     * the rest.
     */
    public static void clearAll() {
        CameraVisuals.reset();
        BlackAstaLogic.clearClientForms();
        TitanShiftVisuals.clearForNewSession();
        ColossalShiftVisuals.clearForNewSession();
        ArmoredShiftVisuals.clearForNewSession();
        CrescentRoseVisuals.clearForNewSession();
        InfinityVisuals.clearForNewSession();
        KingOfHeroesVisuals.clearForNewSession();
        HollowMaskVisuals.clearForNewSession();
        ApostleBossBar.clearForNewSession();
        GeppoVisuals.clearForNewSession();
        ExcaliburVisuals.clearForNewSession();
        ArmoredLook.clearForNewSession();
        WheelCurioRenderer.clearForNewSession();
    }
}
