/*
 * Decides whether a spell effect may change the world, by combining the mobGriefing game rule with
 * the spell's own switch and Iron's server config flag.
 */
package com.oblelin.spells;

import io.redspace.ironsspellbooks.config.ServerConfigs;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * The one place that decides whether a spell may change the world, shared so it is not written a dozen different ways.
 *
 * The vanilla mobGriefing gamerule must be on, and then either the spell's own switch or Iron's spell griefing flag.
 */
public final class SpellGriefing {
    private SpellGriefing() {
    }

    /**
     * Whether this spell may affect the world.
     *
     * @param spellOwnSwitch the spell's own griefing setting
     */
    public static boolean allows(Level level, boolean spellOwnSwitch) {
        // With the game rule off, the answer is no even when the spell's own switch is on.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        // Once the rule allows it, either switch alone is enough.
        return spellOwnSwitch || ironsSpellGriefing();
    }

    /** Iron's own spell griefing switch. Config not loaded yet means off, never a crash mid cast. */
    public static boolean ironsSpellGriefing() {
        try {
            // get throws IllegalStateException while the server config is not loaded yet.
            return ServerConfigs.SPELL_GREIFING.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }
}
