// Stand-in for Minecraft: a container that fills itself from a loot table the first time it is opened.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer {
    ResourceKey<LootTable> getLootTable();

    void setLootTable(ResourceKey<LootTable> table);

    long getLootTableSeed();

    void setLootTableSeed(long seed);

    void unpackLootTable(Player player);

    /** Gives the container at the position, if there is one, the table and a seed drawn from the random. */
    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer container) {
            container.setLootTable(table);
            container.setLootTableSeed(random.nextLong());
        }
    }
}
