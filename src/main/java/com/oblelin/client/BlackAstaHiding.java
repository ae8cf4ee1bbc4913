/*
 * Hides a player's worn armour, main-hand item, rendered curios and cape while they are in the
 * form, and stores what it removed per entity so it can be restored exactly. `hide` records the
 * items, the curio render flags it switched off and the old model-part bitmask in a `Hidden`
 * entry. `show` restores one entity and `showAll` restores every entity and empties the map.
 * `putBack` is the single restore path both use.
 */
package com.oblelin.client;

import com.oblelin.entity.BlackAstaLogic;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Hides a player's armour, main-hand item, rendered curios and cape while they are in the form.
 *
 * Takes the original items out and puts them back afterwards, and switches off the curio render
 * flags and the cape model part, restoring each of them later.
 */
public final class BlackAstaHiding {

    /**
     * The offhand is not listed, so it stays visible.
     */
    private static final EquipmentSlot[] HIDDEN_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND
    };

    /**
     * Keyed by object identity; having an entry is what marks an entity as hidden, and the entity
     * stays referenced until it is shown again.
     */
    private static final Map<LivingEntity, Hidden> HIDDEN = new IdentityHashMap<>();

    private static final class Hidden {
        /**
         * Only non-empty stacks are stored, so restoring touches only slots that were emptied.
         */
        private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
        private final List<Runnable> curioSlotsToShow = new ArrayList<>();
        /** The model-part switches as they were before, or null if the cape was not switched on. */
        private Byte skinPartSwitches;
    }

    private BlackAstaHiding() {
    }

    public static void hide(LivingEntity entity) {
        // Without this guard a second call would record the already-emptied slots and lose the
        // real items.
        if (!(entity instanceof Player player) || HIDDEN.containsKey(entity)) {
            return;
        }
        if (BlackAstaLogic.formOf(player) == null) {
            return;
        }

        Hidden hidden = new Hidden();
        for (EquipmentSlot slot : HIDDEN_SLOTS) {
            ItemStack worn = player.getItemBySlot(slot);
            if (!worn.isEmpty()) {
                hidden.items.put(slot, worn);
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        // Every curio slot that renders is switched off and remembered.
        CuriosApi.getCuriosInventory(player).ifPresent(inventory ->
                inventory.getCurios().values().forEach(handler -> {
                    // The render list is changed in place, and the restore lambdas keep a
                    // reference to that same list.
                    NonNullList<Boolean> shownSlots = handler.getRenders();
                    for (int slotIndex = 0; slotIndex < shownSlots.size(); slotIndex++) {
                        if (shownSlots.get(slotIndex)) {
                            // The loop index is copied because the lambda needs an effectively
                            // final value.
                            int shownSlotIndex = slotIndex;
                            shownSlots.set(slotIndex, false);
                            hidden.curioSlotsToShow.add(() -> shownSlots.set(shownSlotIndex, true));
                        }
                    }
                })
        );

        // If the cape model part is on, remember the switches and turn the cape off for the duration.
        var skinPartSwitches = SkinPartSwitches.accessor();
        byte switches = player.getEntityData().get(skinPartSwitches);
        int capeMask = PlayerModelPart.CAPE.getMask();
        // If the cape is already off, `skinPartSwitches` stays null and restoring leaves the
        // bitmask alone.
        if ((switches & capeMask) != 0) {
            hidden.skinPartSwitches = switches;
            // Only the cape bit is cleared; the other model-part bits keep their values.
            player.getEntityData().set(skinPartSwitches, (byte) (switches & ~capeMask));
        }

        HIDDEN.put(entity, hidden);
    }

    public static void show(LivingEntity entity) {
        // Removing first means a second `show` finds nothing and does nothing.
        Hidden hidden = HIDDEN.remove(entity);
        if (hidden != null) {
            putBack(entity, hidden);
        }
    }

    public static void showAll() {
        if (HIDDEN.isEmpty()) {
            return;
        }
        // `putBack` never touches the map, so iterating and then clearing raises no concurrent
        // modification.
        for (var entry : HIDDEN.entrySet()) {
            putBack(entry.getKey(), entry.getValue());
        }
        HIDDEN.clear();
    }

    private static void putBack(LivingEntity entity, Hidden hidden) {
        for (var entry : hidden.items.entrySet()) {
            entity.setItemSlot(entry.getKey(), entry.getValue());
        }
        // Only slots that were rendering before the hide are switched back on.
        hidden.curioSlotsToShow.forEach(Runnable::run);
        if (hidden.skinPartSwitches != null) {
            // The whole byte saved at hide time is written back, so any model-part change made
            // while hidden is overwritten.
            entity.getEntityData().set(SkinPartSwitches.accessor(), hidden.skinPartSwitches);
        }
    }

    /** Reaches the protected synced field for the player model-customisation bitmask. */
    private abstract static class SkinPartSwitches extends Player {
        private SkinPartSwitches(Level level, BlockPos position, float yaw, GameProfile profile) {
            super(level, position, yaw, profile);
        }

        /**
         * The class is abstract with a private constructor and is never instantiated; subclassing
         * `Player` only gives this static method access to the protected field.
         */
        private static EntityDataAccessor<Byte> accessor() {
            return DATA_PLAYER_MODE_CUSTOMISATION;
        }
    }
}
