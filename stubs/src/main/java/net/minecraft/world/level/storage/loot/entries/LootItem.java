// Stand-in for Minecraft: a loot entry that gives an item, in a drawn count.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootItem extends LootPoolEntryContainer {
    private final ItemLike item;
    private final NumberProvider count;

    public LootItem(ItemLike item, int weight, NumberProvider count) {
        super(weight);
        this.item = item;
        this.count = count;
    }

    public static LootPoolEntryContainer.Builder<?> lootTableItem(ItemLike item) {
        return new Single(item);
    }

    /**
     * Draws size from its own count, skipping sizes below one; Minecraft's entry yields one item,
     * resized by item functions.
     */
    @Override
    public void createItemStack(Consumer<ItemStack> output, RandomSource random) {
        int n = count.getInt(random);
        if (n > 0) output.accept(new ItemStack(item, n));
    }

    private static final class Single extends LootPoolEntryContainer.Builder<Single> {
        private final ItemLike item;

        Single(ItemLike item) { this.item = item; }

        @Override
        public LootPoolEntryContainer build() { return new LootItem(item, 1, ConstantValue.exactly(1)); }
    }
}
