// Stand-in for Minecraft: a player's 36 item slots, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private final ItemStack[] armor = new ItemStack[4];
    private final ItemStack[] offhand = new ItemStack[1];
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        java.util.Arrays.fill(armor, ItemStack.EMPTY);
        java.util.Arrays.fill(offhand, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length + armor.length + offhand.length; }

    public ItemStack getItem(int slot) {
        if (slot < items.length) return items[slot];
        slot -= items.length;
        if (slot < armor.length) return armor[slot];
        slot -= armor.length;
        return slot < offhand.length ? offhand[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < items.length) items[slot] = stack;
        else if ((slot -= items.length) < armor.length) armor[slot] = stack;
        else if ((slot -= armor.length) < offhand.length) offhand[slot] = stack;
    }

    /**
     * Minecraft returns an empty stack when selected is not a hotbar slot (0 to 8); this stub
     * indexes all 36 slots and throws outside them.
     */
    public ItemStack getSelected() { return items[selected]; }

    public void tick() {
        for (ItemStack[] list : new ItemStack[][] {items, armor, offhand}) {
            for (int i = 0; i < list.length; i++) {
                if (!list[i].isEmpty()) list[i].inventoryTick(player.level(), player, i, list == items && i == selected);
            }
        }
    }
    ItemStack getArmor(int index) { return armor[index]; }
    void setArmor(int index, ItemStack stack) { armor[index] = stack; }
    ItemStack getOffhand() { return offhand[0]; }
    void setOffhand(ItemStack stack) { offhand[0] = stack; }

    /** Puts the stack into matching stacks, then free slots; what is left stays in it. True when all fitted. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Minecraft tries the selected slot and the offhand first when merging; this stub merges
        // into the 36 main slots in order only.
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            ItemStack here = items[i];
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }
}
