// Stand-in for Minecraft: a loot pool: rolls a number of times, when its conditions pass, one weighted entry each roll.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    LootPool(NumberProvider rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.rolls = rolls;
        this.conditions = conditions;
        this.entries = entries;
    }

    public static Builder lootPool() { return new Builder(); }

    /**
     * Takes a random source where Minecraft takes a loot context, and has no bonus rolls, luck,
     * entry qualities or per-entry conditions.
     */
    void addRandomItems(Consumer<ItemStack> output, RandomSource random) {
        for (LootItemCondition condition : conditions) if (!condition.test(random)) return;
        int total = 0;
        for (LootPoolEntryContainer entry : entries) total += entry.getWeight();
        for (int roll = rolls.getInt(random); roll > 0 && total > 0; roll--) {
            int pick = random.nextInt(total);
            for (LootPoolEntryContainer entry : entries) {
                pick -= entry.getWeight();
                if (pick < 0) { entry.createItemStack(output, random); break; }
            }
        }
    }

    public static class Builder {
        private NumberProvider rolls = ConstantValue.exactly(1);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public Builder setRolls(NumberProvider rolls) { this.rolls = rolls; return this; }

        public Builder when(LootItemCondition.Builder condition) { conditions.add(condition.build()); return this; }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.build()); return this; }

        Builder add(LootPoolEntryContainer entry) { entries.add(entry); return this; }

        Builder when(LootItemCondition condition) { conditions.add(condition); return this; }

        public LootPool build() { return new LootPool(rolls, List.copyOf(conditions), List.copyOf(entries)); }
    }
}
