/*
 * Static server-side helpers for boss fights. They put a player's shield on cooldown, remove the
 * heartstop effect and cut short an extinction spear, grant or check this mod's advancements, and
 * assign a loot table to a container block. Each method stands alone and keeps no state, resolving
 * its ids on every call.
 */
package com.oblelin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Small server-side helpers used by the boss mixins. */
public final class BossHooks {

    private BossHooks() {
    }

    /** Force the player's shield onto cooldown through {@link Player#disableShield()}. */
    public static void breakShield(Player player) {
        player.disableShield();
    }

    /**
     * Strip Iron's Spellbooks' heartstop effect from an entity, optionally clearing the damage it
     * stored, and for a player put a spear they are using onto the given cooldown.
     */
    public static void dispel(LivingEntity who, boolean resetHeart, int cooldown) {
        // The effect is looked up by id on every call. When that id isn't registered the Optional
        // is empty, so removal is skipped but the spear step below still runs.
        BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation
                .fromNamespaceAndPath("irons_spellbooks", "heartstop")).ifPresent(heartstop -> {
            if (who.hasEffect(heartstop)) {
                // The stored damage is cleared only while the entity still has the effect, and
                // before that effect is removed; with resetHeart false it stays in the synced
                // magic data.
                if (resetHeart)
                    io.redspace.ironsspellbooks.api.magic.MagicData.getPlayerMagicData(who)
                            .getSyncedData().setHeartstopAccumulatedDamage(0.0f);

                who.removeEffect(heartstop);
            }
        });

        // The spear step runs only for players and only with a positive cooldown; zero or less
        // skips it.
        if (cooldown > 0 && who instanceof Player player) 
            spear(player, cooldown);
    }

    /**
     * Stops an active use of the spear item and discards spirit entities this player rides within
     * 30 blocks, then sets the spear cooldown if either happened. Without the spear item
     * registered it returns at once.
     */
    private static void spear(Player player, int cooldownTicks) {
        var spearId = ResourceLocation.fromNamespaceAndPath("alexscaves", "extinction_spear");
        var spiritId = ResourceLocation.fromNamespaceAndPath("alexscaves", "dinosaur_spirit");
        if (!BuiltInRegistries.ITEM.containsKey(spearId)) return;
        var spearItem = BuiltInRegistries.ITEM.get(spearId);
        boolean consumed = false;

        if (player.isUsingItem() && player.getUseItem().is(spearItem)) {
            player.stopUsingItem();
            consumed = true;
        }

        if (BuiltInRegistries.ENTITY_TYPE.containsKey(spiritId)) {
            var spiritType = BuiltInRegistries.ENTITY_TYPE.get(spiritId);
            // Searches a box grown by 30 blocks on every side, excluding the player, for entities
            // of exactly the spirit type.
            var spirits = player.level().getEntities(player, player.getBoundingBox().inflate(30), entity -> entity.getType() == spiritType);

            for (var spirit : spirits) {
                // The rider is read from the entity's saved NBT, so each candidate is serialized
                // in full to compare UsingPlayerUUID with the player's.
                var saved = spirit.saveWithoutId(new net.minecraft.nbt.CompoundTag());

                //only the spirit ridden by this player
                if (saved.hasUUID("UsingPlayerUUID") && saved.getUUID("UsingPlayerUUID").equals(player.getUUID())) {
                    spirit.discard();
                    consumed = true;
                }
            }
        }

        // A running cooldown is left as it is; e.g. with 40 ticks left and cooldownTicks 200, it
        // stays at 40.
        if (consumed && !player.getCooldowns().isOnCooldown(spearItem))
            player.getCooldowns().addCooldown(spearItem, cooldownTicks);
    }

    /**
     * Completes the advancement named by this mod's id by awarding every criterion still
     * remaining; an id with no loaded advancement does nothing.
     */
    public static void award(net.minecraft.server.level.ServerPlayer player, String id) {
        var advancement = player.server.getAdvancements().get(ObleLinCommon.id(id));
        if (advancement == null)
            return;

        var progress = player.getAdvancements().getOrStartProgress(advancement);
        var criteria = new java.util.ArrayList<String>();

        // The remaining criteria are copied out first, so the iteration finishes before awarding
        // starts changing that same progress.
        java.util.Iterator<String> remaining = progress.getRemainingCriteria().iterator();
        while (remaining.hasNext()) criteria.add(remaining.next());

        for (var criterion : criteria) player.getAdvancements().award(advancement, criterion);
    }

    /**
     * An unknown id gives false, as does an advancement not yet done.
     */
    public static boolean has(net.minecraft.server.level.ServerPlayer player, String id) {
        var advancement = player.server.getAdvancements().get(ObleLinCommon
                .id(id));

        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * Keys the table under this mod's namespace and sets it on the container block entity at pos,
     * with the random source passed along.
     */
    public static void loot(net.minecraft.world.level.BlockGetter blocks, RandomSource random,
            BlockPos pos, String id) {
        var table = ResourceKey.create(Registries.LOOT_TABLE, ObleLinCommon.id(id));

        RandomizableContainer.setBlockEntityLootTable(blocks, random, pos, table);
    }
}
