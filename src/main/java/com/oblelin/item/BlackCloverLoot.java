/*
 * Adds a loot pool of one roll to a loot table whose id is in a comma-separated config list, so a
 * matching chest drops at most one black clover with the configured percent chance.
 */
package com.oblelin.item;

import com.oblelin.GrimoireConfig;
import com.oblelin.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

// adds the black clover to the loot tables listed in the config

public final class BlackCloverLoot {
    private BlackCloverLoot() { }

    public static void add(ResourceLocation id, LootTable table) {
        double chance = GrimoireConfig.number(GrimoireKey.BLACK_CLOVER_CHANCE);
        // A chance of zero or less turns the feature off.
        if (chance <= 0 || table == null) return;
        // Entries are trimmed and compared to the full id string, including its namespace.
        for (String chest : GrimoireConfig.text(GrimoireKey.BLACK_CLOVER_CHESTS).split(",")) {
            if (chest.trim().equals(id.toString())) {
                // The chance is a percent: 5 becomes a roll chance of 0.05.
                table.addPool(LootPool.lootPool().setRolls(ConstantValue.exactly(1))
                    .when(LootItemRandomChanceCondition.randomChance((float) (chance / 100)))
                    .add(LootItem.lootTableItem((ItemLike) ModItems.BLACK_CLOVER.get())).build());
                // Stopping at the first match means a duplicate entry cannot add a second pool.
                return;
            }
        }
    }
}
