/*
 * Connects the Black form and grimoire rules to game and spell events; listen registers every
 * handler on the given bus. Two handlers watch the pre-cast event. onPreCast cancels casts the
 * form's bar does not allow. onPreCastOutcome runs last, also sees events that were already
 * cancelled, and reports only those cancellations that neither this mod's bar nor the titan bar
 * caused. The damage, fall, mana and tick handlers pass the work to BlackAstaLogic and
 * GrimoireRules.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.item.GrimoireRules;
import com.oblelin.titan.TitanSpellBar;

import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Black form's engine wiring.
 *
 * <ul>
 *   <li>move bar refill on every spell-selection listing</li>
 *   <li>pre-cast gate: only allowed spells cast, and casts cancelled by
 *       another mod are reported</li>
 *   <li>incoming-damage hook handled by the form logic</li>
 *   <li>fall hook: no fall damage while the form cancels it</li>
 *   <li>mana and player-tick hooks for the grimoire rules</li>
 * </ul>
 */
public final class BlackAstaHooks {
    private BlackAstaHooks() {

    }

    public static void listen(IEventBus bus) {
        bus.addListener(BlackAstaHooks::onSelection);
        bus.addListener(BlackAstaHooks::onPreCast);
        // LOWEST priority with receiveCanceled set to true makes this handler run after every
        // other listener and still receive events they cancelled, so it sees the final outcome.
        bus.addListener(EventPriority.LOWEST, true, SpellPreCastEvent.class,
                BlackAstaHooks::onPreCastOutcome);
        bus.addListener(BlackAstaHooks::onIncomingDamage);
        bus.addListener(BlackAstaHooks::onFall);
        bus.addListener(BlackAstaHooks::onManaChange);
        bus.addListener(BlackAstaHooks::onPlayerTick);
    }

    private static void onManaChange(ChangeManaEvent event) {
        GrimoireRules.holdManaAtZero(event);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Grimoire rules are only ticked for server-side players.
        if (event.getEntity() instanceof ServerPlayer player) {
            GrimoireRules.tick(player);
        }
    }

    private static void onSelection(SpellSelectionManager.SpellSelectionEvent event) {
        // The move bar is filled inside CastGuard.fillSafely, with the label "black form". The
        // event's addSelectionOption serves as the place where options are added.
        CastGuard.fillSafely("black form", () -> BlackAstaSpellBar.fill(
                event.getEntity(), event.getManager(), event::addSelectionOption));
    }

    private static void onPreCastOutcome(SpellPreCastEvent event) {
        Player player = event.getEntity();
        // Both gates are checked again here, so that a cancel caused by this mod's own bar or the
        // titan bar is not blamed on another mod.
        boolean refusedByUs = !BlackAstaSpellBar.allows(player, event.getSpellId())
                || !TitanSpellBar.allows(player, event.getSpellId());
        if (event.isCanceled() && CastGuard.isOurs(event.getSpellId()) && !refusedByUs) {
            CastGuard.reportStoppedByAnotherMod(player, event.getSpellId());
        }
    }

    private static void onPreCast(SpellPreCastEvent event) {
        Player player = event.getEntity();
        if (!BlackAstaSpellBar.allows(player, event.getSpellId())) {
            event.setCanceled(true);
            // Passing true shows the refusal above the hotbar rather than in chat.
            player.displayClientMessage(
                    Component.translatable("ui.hyper_n_hieis_shenanigans.black_asta_spells_put_away")
                            .withStyle(ChatFormatting.DARK_RED),
                    true);
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage is only rewritten on the server; on the client the event keeps its original
        // amount.
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // Whatever strike returns replaces the incoming amount, so the form logic can raise it,
        // lower it or set it to zero.
        event.setAmount(BlackAstaLogic.strike(
                event.getEntity(), event.getSource(), event.getAmount()));
    }

    private static void onFall(LivingFallEvent event) {
        if (BlackAstaLogic.cancelsFall(event.getEntity())) {
            // Setting the multiplier to zero removes fall damage without cancelling the event
            // itself.
            event.setDamageMultiplier(0.0f);
        }
    }
}
