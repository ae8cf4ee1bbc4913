/*
 * Registers two listeners on the given event bus and hands both decisions to TitanSpellBar. The
 * selection listener rebuilds the spell wheel from the ridden titan's skills. The pre-cast
 * listener blocks casts the titan bar does not permit and tells the player why.
 */
package com.oblelin.titan;

import com.oblelin.spells.CastGuard;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;

/**
 * Wires the titan skill bar into Iron's Spells.
 *
 * <p>The selection event fills the spell wheel with the titan's skills, and
 * {@link SpellPreCastEvent} cancels casts that are not allowed while riding a titan.</p>
 */
public final class TitanSkillBarHook {

    private TitanSkillBarHook() {
    }

    public static void listen(IEventBus bus) {
        bus.addListener(TitanSkillBarHook::onSelection);
        bus.addListener(TitanSkillBarHook::onPreCast);
    }

    private static void onSelection(SpellSelectionManager.SpellSelectionEvent event) {

        Player player = event.getEntity();
        // fill() returns at once when the player is not riding a titan, so the normal wheel is
        // left as it is.
        CastGuard.fillSafely("titan",
                () -> TitanSpellBar.fill(player, event.getManager(), event::addSelectionOption));
    }

    private static void onPreCast(SpellPreCastEvent event) {

        Player player = event.getEntity();
        if (TitanSpellBar.allows(player, event.getSpellId())) {
            return;
        }
        // The true flag shows the refusal on the action bar instead of in chat.
        event.setCanceled(true);
        player.displayClientMessage(
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_spells_put_away")
                        .withStyle(ChatFormatting.DARK_RED),
                true);
    }
}
