// Stand-in for Iron's Spells 'n Spellbooks: a player's spell bar, built from the worn spellbook and SpellSelectionEvent.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.gui.overlays.SpellSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public class SpellSelectionManager {
    public static final String SPELLBOOK_SLOT = "spellbook";
    private static final Map<UUID, SpellSelection> CURSORS = new ConcurrentHashMap<>();
    private final List<SelectionOption> options = new ArrayList<>();
    private final SpellSelection selection;

    public SpellSelectionManager(Player player) {
        selection = CURSORS.computeIfAbsent(player.getUUID(), id -> new SpellSelection(SPELLBOOK_SLOT, 0));
        ItemStack book = Utils.getPlayerSpellbookStack(player);
        if (ISpellContainer.isSpellContainer(book)) {
            ISpellContainer container = ISpellContainer.get(book);
            for (int i = 0; i < container.getMaxSpellCount(); i++) {
                SpellData data = container.getSpellAtIndex(i);
                if (data.getSpell() != null) options.add(new SelectionOption(data, SPELLBOOK_SLOT, i));
            }
        }
        NeoForge.EVENT_BUS.post(new SpellSelectionEvent(player, this));
    }

    public List<SelectionOption> getAllSpells() { return options; }

    public SpellSelection getCurrentSelection() { return selection; }

    /** The option under the cursor, else the first one; null for an empty bar. */
    public SpellData getSelectedSpellData() {
        for (SelectionOption option : options) {
            if (option.slot.equals(selection.equipmentSlot) && option.slotIndex == selection.index) return option.spellData;
        }
        return options.isEmpty() ? null : options.get(0).spellData;
    }

    public static class SelectionOption {
        public final SpellData spellData;
        public final String slot;
        public final int slotIndex;

        public SelectionOption(SpellData spellData, String slot, int slotIndex) {
            this.spellData = spellData;
            this.slot = slot;
            this.slotIndex = slotIndex;
        }
    }

    /** Posted while the bar is built; listeners may clear it and add their own options. */
    public static class SpellSelectionEvent extends Event {
        private final Player player;
        private final SpellSelectionManager manager;

        public SpellSelectionEvent(Player player, SpellSelectionManager manager) {
            this.player = player;
            this.manager = manager;
        }

        public Player getEntity() { return player; }

        public SpellSelectionManager getManager() { return manager; }

        public void addSelectionOption(SpellData spellData, String slot, int localIndex) {
            manager.options.add(new SelectionOption(spellData, slot, localIndex));
        }
    }
}
