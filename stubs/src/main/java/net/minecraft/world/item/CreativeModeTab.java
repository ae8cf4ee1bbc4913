// Stand-in for Minecraft: a creative inventory tab whose contents a generator fills.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private final List<ItemStack> searchItems = new ArrayList<>();

    CreativeModeTab(Builder b) {
        this.displayName = b.title;
        this.iconGenerator = b.icon;
        this.displayItemsGenerator = b.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }

    /**
     * The supplier runs again on every call, while Minecraft calls it once and keeps the icon
     * stack it gets.
     */
    public ItemStack getIconItem() { return iconGenerator.get(); }

    /** Host: runs the tab's generator; the loader then posts the contents event over the two lists. */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        searchItems.clear();
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            // Only empty stacks are refused here, whereas Minecraft's tab builder also throws for
            // a stack whose count is not exactly one.
            if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack in creative tab " + displayName);
            for (ItemStack s : displayItems)
                if (visibility != TabVisibility.SEARCH_TAB_ONLY && ItemStack.isSameItemSameComponents(s, stack))
                    throw new IllegalStateException("Duplicate stack in creative tab " + displayName + ": " + stack);
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) displayItems.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) searchItems.add(stack);
        });
    }

    public List<ItemStack> getDisplayItems() { return displayItems; }

    public List<ItemStack> getSearchTabDisplayItems() { return searchItems; }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }

    public static class Builder {
        Component title;
        Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        DisplayItemsGenerator generator = (p, o) -> {};

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
