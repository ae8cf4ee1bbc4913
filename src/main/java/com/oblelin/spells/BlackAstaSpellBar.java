/*
 * Swaps a player's spell selection for the Black form's moves once the form is fully cast, and
 * decides which spells may be cast. fill runs on each selection listing: it empties the manager's
 * list, keeps or resets the selected slot through TitanSpellBar, and adds each registered move in
 * name order under SLOT. allows uses the grimoire's put-away rules outside the form, and inside
 * the form accepts only BlackAstaMoveSpell instances.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.item.GrimoireRules;
import com.oblelin.titan.TitanSpellBar;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * The form's temporary spell bar: while the form is up, the selection is
 * replaced by the move spells, following the same pattern as
 * {@link TitanSpellBar}.
 */
public final class BlackAstaSpellBar {
    /** Slot key of the move options. */
    public static final String SLOT = "black_asta_moves";

    /** Move spells, in bar order. */
    public static final List<String> MOVE_SPELL_NAMES = List.of(
            "black_divider", "black_meteorite", "bull_thrust",
            "black_slash", "black_asta_release");

    private BlackAstaSpellBar() {

    }

    /** True while the form exists and is no longer being cast. */
    public static boolean inForm(Player player) {
        // A null player, or a form still being cast, counts as not in the form, so the bar is only
        // swapped once the cast finishes.
        BlackAstaFormEntity form = player == null ? null : BlackAstaLogic.formOf(player);
        return form != null && !form.isCasting();
    }

    /**
     * Replaces the manager's spells with the move spells while the player is
     * in the form.
     */
    public static void fill(Player player, SpellSelectionManager manager,
            TitanSpellBar.Options options) {
        if (!inForm(player)) {
            return;
        }
        // The usual spells are removed before the moves are added, so only the five moves appear.
        manager.getAllSpells().clear();
        TitanSpellBar.selectFirstUnlessOnBar(manager, SLOT, MOVE_SPELL_NAMES.size());
        for (int i = 0; i < MOVE_SPELL_NAMES.size(); i++) {
            // A move missing from the registry is skipped, but the index i still advances, so the
            // remaining moves keep their fixed positions.
            AbstractSpell spell = SpellRegistry.getSpell(ObleLinCommon.id(MOVE_SPELL_NAMES.get(i)));
            if (spell != null) {
                options.add(new SpellData(spell, 1), SLOT, i);
            }
        }
    }

    /**
     * Outside the form, spells the grimoire puts away are refused; in the form
     * only the move spells are allowed.
     */
    public static boolean allows(Player player, String spellId) {
        // Outside the form, the grimoire decides which spells are put away. Inside it, every spell
        // that is not a move is refused.
        if (!inForm(player)) {
            return !GrimoireRules.putsAway(player, spellId);
        }
        return SpellRegistry.getSpell(spellId) instanceof BlackAstaMoveSpell;
    }
}
