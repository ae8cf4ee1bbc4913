// Stand-in for Minecraft: one weighted entry of a loot pool.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public abstract class LootPoolEntryContainer {
    /**
     * Minecraft keeps weight, with quality, on singleton entries instead.
     */
    protected final int weight;

    protected LootPoolEntryContainer(int weight) { this.weight = weight; }

    public int getWeight() { return weight; }

    public abstract void createItemStack(Consumer<ItemStack> output, RandomSource random);

    public abstract static class Builder<T extends Builder<T>> {
        public abstract LootPoolEntryContainer build();
    }
}
