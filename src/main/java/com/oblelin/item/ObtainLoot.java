/*
 * called for each loot table as it loads; add appends whole new pools and never edits existing
 * ones, so the table's own drops stay as they were. the piglin bartering table gets a pool for the
 * king's seal, and each titan serum gets a pool in every table its config lists. tables are
 * matched by their full namespace:path string, and every added pool rolls once behind a
 * random-chance condition.
 */
package com.oblelin.item;

import com.oblelin.ArmoredTitanConfig;
import com.oblelin.AttackTitanConfig;
import com.oblelin.ColossalTitanConfig;
import com.oblelin.KingConfig;
import com.oblelin.registry.ModItems;
import com.oblelin.titan.ArmoredTitanKey;
import com.oblelin.titan.AttackTitanKey;
import com.oblelin.titan.ColossalTitanKey;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/** adds the mod's items to loaded loot tables: the seal to piglin bartering, the serums to configured tables */
public final class ObtainLoot
{
    private static final String BARTER = "minecraft:gameplay/piglin_bartering";

    private ObtainLoot() {}

    public static void add(ResourceLocation id, LootTable table)
    {
        if (table == null) return; // never crash the loader over a missing table

        // exact string match against the bartering id, so only that one table gets the seal.
        if (BARTER.equals(id.toString()))
        {
            double chance = KingConfig.number(KingKey.SEAL_CHANCE);
            // a chance of zero or below adds no pool at all, rather than a pool that never drops.
            if (chance > 0) table.addPool(pool(chance).add(LootItem.lootTableItem(ModItems.KINGS_SEAL.get())).build());
        }

        // the three serums are checked independently; a table listed by several configs gets one
        // extra pool per serum.
        addListed(id, table, AttackTitanConfig.list(AttackTitanKey.SERUM_LOOT_TABLES),
            AttackTitanConfig.number(AttackTitanKey.SERUM_LOOT_CHANCE), ModItems.ATTACK_TITAN_SERUM.get());
        addListed(id, table, ColossalTitanConfig.list(ColossalTitanKey.SERUM_LOOT_TABLES),
            ColossalTitanConfig.number(ColossalTitanKey.SERUM_LOOT_CHANCE), ModItems.COLOSSAL_TITAN_SERUM.get());
        addListed(id, table, ArmoredTitanConfig.list(ArmoredTitanKey.SERUM_LOOT_TABLES),
            ArmoredTitanConfig.number(ArmoredTitanKey.SERUM_LOOT_CHANCE), ModItems.ARMORED_TITAN_SERUM.get());
    }

    private static void addListed(ResourceLocation id, LootTable table, List<String> tables, double chance, Item item)
    {
        // nothing is added unless the chance is positive and the table id appears in the list
        // verbatim, e.g. "minecraft:gameplay/piglin_bartering" matches but
        // "gameplay/piglin_bartering" does not.
        if (chance <= 0 || !tables.contains(id.toString())) return;
        // one roll per loot event; the chance condition decides whether that roll yields the
        // serum.
        table.addPool(LootPool.lootPool().setRolls(ConstantValue.exactly(1f))
            .when(LootItemRandomChanceCondition.randomChance((float) chance))
            .add(LootItem.lootTableItem(item)).build());
    }

    /**
     * percent is 0..100; LootItemRandomChanceCondition wants 0..1.
     */
    private static LootPool.Builder pool(double percent)
    {
        // e.g. a configured 5 becomes 0.05, one seal per twenty barters on average; the builder is
        // returned unbuilt so the caller can add its entry first.
        return LootPool.lootPool().setRolls(ConstantValue.exactly(1f))
            .when(LootItemRandomChanceCondition.randomChance((float) (percent / 100.0)))
            ;
    }
}
