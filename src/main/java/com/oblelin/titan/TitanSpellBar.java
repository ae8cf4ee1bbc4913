/*
 * Decides what the spell wheel holds and what may be cast while a player rides a titan. riding()
 * is the shared test, giving the titan kind only when the vehicle is a RiddenTitan. fill() wipes
 * the manager's spell list and adds one option per registered skill spell under SLOT. allows()
 * lets anything through on foot, but only titan skill and transformation spells while mounted.
 */
package com.oblelin.titan;

import com.oblelin.ObleLinCommon;
import com.oblelin.spells.TitanSkillSpell;
import com.oblelin.spells.TitanTransformationSpell;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.gui.overlays.SpellSelection;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * The spell wheel while riding a titan: which titan the rider is on, and which spells
 * the wheel shows and allows.
 */
public final class TitanSpellBar {

    /** The slot name on the titan's selection options. */
    public static final String SLOT = "titan_skills";

    private TitanSpellBar() {
    }

    /** The titan the player is riding, or {@code null} if they are not riding one. */
    public static TitanKind riding(Player player) {

        // A null player counts as not riding.
        if (player != null && player.getVehicle() instanceof RiddenTitan titan) {
            return titan.kind();
        }
        return null;
    }

    /** A target for {@link #fill}: one spell option on the wheel. */
    public interface Options {

        /**
         * position is the skill's index in the titan's skill list.
         */
        void add(SpellData spell, String slot, int position);
    }

    /**
     * Replaces the wheel with the skills of the titan {@code player} is riding, and lands
     * the cursor on the first one unless it is already on the bar.
     */
    public static void fill(Player player, SpellSelectionManager manager, Options options) {

        TitanKind titan = riding(player);
        if (titan == null) {
            return;
        }

        // Cleared first so ordinary spells never mix with titan skills on the wheel.
        manager.getAllSpells().clear();

        List<TitanSkill> skills = titan.skills();
        // Bounds the cursor by the full skill count, before any option is added and whether or not
        // each spell resolves.
        selectFirstUnlessOnBar(manager, SLOT, skills.size());

        for (int position = 0; position < skills.size(); position++) {

            AbstractSpell spell = SpellRegistry.getSpell(ObleLinCommon.id(skills.get(position).spellName()));
            // An unregistered skill is skipped but still uses up its index, so later skills keep
            // their positions and leave a gap.
            if (spell != null) {
                options.add(new SpellData(spell, 1), SLOT, position);
            }
        }
    }

    /**
     * Lands the cursor on the bar's first option, unless it is already somewhere on the bar.
     */
    public static void selectFirstUnlessOnBar(SpellSelectionManager manager, String slot, int optionCount) {

        SpellSelection saved = manager.getCurrentSelection();
        // Example with 5 skills: an index of 3 on SLOT is kept, while an index of 5 or any other
        // slot moves the cursor to 0.
        boolean alreadyOnBar = slot.equals(saved.equipmentSlot)
                && saved.index >= 0 && saved.index < optionCount;

        if (!alreadyOnBar) {
            // Changes the selection object the manager returned, so the manager itself is updated.
            saved.makeSelection(slot, 0);
        }
    }

    /**
     * Whether casting {@code spellId} is allowed right now: yes on the ground for anything,
     * while riding only for the titan's own skills and transformation spells.
     */
    public static boolean allows(Player player, String spellId) {

        if (riding(player) == null) {
            return true;
        }

        // If the lookup gives null, both instanceof checks are false and the cast is refused while
        // riding.
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        return spell instanceof TitanSkillSpell || spell instanceof TitanTransformationSpell;
    }
}
