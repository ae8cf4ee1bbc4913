// Stand-in for NeoForge: mod-bus event with the entries of a creative tab being built.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final List<ItemStack> parent, search;

    public BuildCreativeModeTabContentsEvent(List<ItemStack> parent, List<ItemStack> search) {
        this.parent = parent;
        this.search = search;
    }

    public List<ItemStack> getParentEntries() { return parent; }
    public List<ItemStack> getSearchEntries() { return search; }

    public void remove(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (visibility != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parent.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
        if (visibility != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY) search.removeIf(s -> ItemStack.isSameItemSameComponents(s, stack));
    }
}
