// Stand-in for Minecraft: a loot table, read from data/<ns>/loot_table/<path>.json the first time it is asked
// for (a missing one is empty), then handed to LootTableLoadEvent listeners.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public class LootTable {
    private static final Map<ResourceLocation, LootTable> LOADED = new HashMap<>();

    private final List<LootPool> pools = new ArrayList<>();

    public void addPool(LootPool pool) { pools.add(pool); }

    /** Host-only: the table under this key, loaded once. */
    public static synchronized LootTable byKeyStandIn(ResourceKey<LootTable> key) {
        LootTable table = LOADED.get(key.location());
        if (table == null) {
            table = new LootTable();
            JsonElement json = Registry.readJson(key.location().getNamespace(), "loot_table/" + key.location().getPath());
            if (json != null && json.getAsJsonObject().has("pools"))
                for (JsonElement pool : json.getAsJsonObject().getAsJsonArray("pools")) table.addPool(readPool(pool.getAsJsonObject()));
            LOADED.put(key.location(), table);
            NeoForge.EVENT_BUS.post(new LootTableLoadEvent(key.location(), table));
        }
        return table;
    }

    /** Host-only: one draw of the table. */
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(out::add, random);
        return out;
    }

    private static LootPool readPool(JsonObject json) {
        LootPool.Builder pool = LootPool.lootPool().setRolls(json.has("rolls") ? NumberProvider.read(json.get("rolls")) : ConstantValue.exactly(1));
        if (json.has("conditions")) {
            for (JsonElement c : json.getAsJsonArray("conditions")) {
                JsonObject condition = c.getAsJsonObject();
                // Only random_chance conditions are kept; any other pool condition is skipped, so
                // the pool rolls where Minecraft's might not.
                if (condition.get("condition").getAsString().endsWith("random_chance"))
                    pool.when(new LootItemRandomChanceCondition(condition.get("chance").getAsFloat()));
            }
        }
        for (JsonElement e : json.getAsJsonArray("entries")) {
            JsonObject entry = e.getAsJsonObject();
            int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
            NumberProvider count = ConstantValue.exactly(1);
            if (entry.has("functions")) {
                for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    // Only set_count is applied; every other item function is ignored, unlike
                    // Minecraft, which runs them all.
                    if (function.get("function").getAsString().endsWith("set_count")) count = NumberProvider.read(function.get("count"));
                }
            }
            // Entries whose type does not end in "item", such as tag or nested-table entries,
            // become weighted entries that give nothing; Minecraft would expand or roll them.
            Item item = entry.get("type").getAsString().endsWith("item") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())) : null;
            pool.add(item == null ? empty(weight) : new LootItem(item, weight, count));
        }
        return pool.build();
    }

    private static LootPoolEntryContainer empty(int weight) {
        return new LootPoolEntryContainer(weight) {
            @Override
            public void createItemStack(java.util.function.Consumer<ItemStack> output, RandomSource random) {}
        };
    }
}
