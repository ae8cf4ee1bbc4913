/*
 * Blocks what a player can do while FormLock reports their form as locked, by cancelling NeoForge
 * interaction, item-use, mining, breaking and placing events. listen must be called once on the
 * event bus before any of this takes effect. The four right-click handlers go through refuse,
 * which both decides and, on the server, sends a throttled action-bar notice. The other handlers
 * cancel without any message. Attacks are the one case decided by FormLock.inTitan rather than
 * FormLock.locked. No state is kept here; every decision reads FormLock at the moment the event
 * fires.
 */
package com.oblelin;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Cancels the actions of players whose form is locked according to {@link FormLock}.
 *
 * <p>Right-click refusals also show the reason on the action bar, every
 * {@link #NOTICE_EVERY_TICKS} ticks instead of every tick.</p>
 */
public final class FormLockHooks {
    /** How often, in ticks, the refusal message is shown.*/
    private static final int NOTICE_EVERY_TICKS = 20;

    /**
     * Holds only static members and is never instantiated.
     */
    private FormLockHooks() {
    }

    /**
     * Hooks the event bus.
     *
     * @param bus the bus to listen on
     */
    public static void listen(IEventBus bus) {
        // Each handler is a static method whose parameter type tells the bus which event it
        // listens to. Dropping a line here quietly turns that block off with no error.
        bus.addListener(FormLockHooks::onUseItem);
        bus.addListener(FormLockHooks::onUseOnBlock);
        bus.addListener(FormLockHooks::onHitBlock);
        bus.addListener(FormLockHooks::onUseOnEntity);
        bus.addListener(FormLockHooks::onUseOnEntityPart);
        bus.addListener(FormLockHooks::onAttack);
        bus.addListener(FormLockHooks::onStartUsing);
        bus.addListener(FormLockHooks::onBreakSpeed);
        bus.addListener(FormLockHooks::onBreak);
        bus.addListener(FormLockHooks::onPlace);
    }

    /**
     * Refuses right-clicking with an item.
     *
     * @param event the use event
     */
    private static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (refuse(event.getEntity())) {
            event.setCanceled(true);
            // Cancelling stops the interaction, and the cancellation result is what the
            // interaction reports instead. FAIL is used here in place of the default.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Refuses right-clicking a block.
     *
     * @param event the use-on-block event
     */
    private static void onUseOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (refuse(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Cancels left-clicking a block.
     *
     * @param event the hit-on-block event
     */
    private static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Left-clicks go straight to FormLock.locked and skip refuse, so a locked player gets no
        // action-bar notice for them.
        if (FormLock.locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Refuses interacting with an entity.
     *
     * @param event the use-on-entity event
     */
    private static void onUseOnEntity(PlayerInteractEvent.EntityInteract event) {
        if (refuse(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Refuses interacting with a specific spot on an entity.
     *
     * @param event the use-on-entity-part event
     */
    private static void onUseOnEntityPart(PlayerInteractEvent.EntityInteractSpecific event) {
        if (refuse(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Cancels attacks, but only while the player is in the titan form.
     *
     * @param event the attack event
     */
    private static void onAttack(AttackEntityEvent event) {
        // Uses FormLock.inTitan rather than FormLock.locked, so whether attacks are blocked
        // depends only on the titan form.
        if (FormLock.inTitan(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels a player starting to use an item.
     *
     * @param event the start-use-item event
     */
    private static void onStartUsing(LivingEntityUseItemEvent.Start event) {
        // Start fires for every living entity. The pattern both limits this to players and binds
        // the variable, so mobs are never affected.
        if (event.getEntity() instanceof Player player && FormLock.locked(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels block breaking progress.
     *
     * @param event the break-speed event
     */
    private static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (FormLock.locked(event.getEntity())) {
            // Cancelling the break-speed event means no mining progress builds up, which is why
            // the break event below rarely has anything to cancel.
            event.setCanceled(true);
        }
    }

    /**
     * Cancels breaking a block.
     *
     * @param event the break-block event
     */
    private static void onBreak(BlockEvent.BreakEvent event) {
        if (FormLock.locked(event.getPlayer())) {
            // Guards the break itself, in case a break event still arrives for a locked player.
            event.setCanceled(true);
        }
    }

    /**
     * Cancels placing a block.
     *
     * @param event the place-block event
     */
    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (FormLock.locked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Tells whether the player's action should be refused. On the server, the reason is shown
     * on the action bar every {@link #NOTICE_EVERY_TICKS} ticks.
     *
     * @param player the acting player
     *
     * @return {@code true} if the action should be cancelled
     */
    private static boolean refuse(Player player) {
        // An unlocked player is allowed through, and no message is sent.
        if (!FormLock.locked(player)) {
            return false;
        }
        // Only the server sends the notice, but the client side still returns true, so both sides
        // cancel the same action. With tickCount 40 the notice is sent, and on ticks 41 to 59 it
        // is not. Holding right-click therefore shows it about once a second, and a single click
        // that lands between multiples of 20 shows nothing.
        if (!player.level().isClientSide && player.tickCount % NOTICE_EVERY_TICKS == 0) {
            // The titan form gets its own text, and every other locked form gets the other key.
            String key = FormLock.inTitan(player) ? "ui.hyper_n_hieis_shenanigans.form_lock_titan" : "ui.hyper_n_hieis_shenanigans.form_lock_black_asta";
            // The true argument puts the text on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_RED), true);
        }
        return true;
    }
}
