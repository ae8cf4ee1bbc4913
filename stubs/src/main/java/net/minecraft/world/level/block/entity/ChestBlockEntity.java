// Stand-in for Minecraft: a chest's 27 slots, filled from its loot table when first opened.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Overrides no save or load, so its slots and loot table stay out of the tag, whereas Minecraft's
 * chest writes both.
 */
public class ChestBlockEntity extends BlockEntity implements RandomizableContainer {
    public static final BlockEntityType<ChestBlockEntity> TYPE =
            BlockEntityType.Builder.of(ChestBlockEntity::new, net.minecraft.world.level.block.Blocks.CHEST).build(null);

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    @Override
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    @Override
    public void setLootTable(ResourceKey<LootTable> table) { lootTable = table; }

    @Override
    public long getLootTableSeed() { return lootTableSeed; }

    @Override
    public void setLootTableSeed(long seed) { lootTableSeed = seed; }

    public int getContainerSize() { return items.size(); }

    public ItemStack getItem(int slot) { return items.get(slot); }

    /** Draws the table with the seed into random empty slots, once, on the server. */
    @Override
    public void unpackLootTable(Player player) {
        if (lootTable == null || level == null || level.isClientSide) return;
        RandomSource random = RandomSource.create(lootTableSeed);
        List<ItemStack> drawn = LootTable.byKeyStandIn(lootTable).getRandomItems(random);
        lootTable = null;
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) free.add(i);
        // Each drawn stack goes whole into one free slot; Minecraft's loot fill can split stacks
        // across empty slots.
        for (ItemStack stack : drawn) {
            if (stack.isEmpty() || free.isEmpty()) continue;
            items.set(free.remove(random.nextInt(free.size())), stack);
        }
        setChanged();
    }
}
