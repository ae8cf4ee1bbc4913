/*
 * A static check that decides whether an area spell's damage reaches a living entity. It rules out
 * the caster itself, and rules out the caster's allies unless the spell's "Affect Allies" setting
 * is on.
 */
package com.oblelin.entity;

import com.oblelin.spells.SpellParams;

import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Decides whether an area spell may hurt a given living entity.
 */
public final class AreaTargets {

    private AreaTargets() {
    }

    /**
     * Whether @p entity may take @p spell's damage from @p caster. The caster is always free of its own spell, and
     * its allies are too unless the spell affects allies.
     */
    public static boolean mayHurt(@Nullable AbstractSpell spell, @Nullable Entity caster, LivingEntity entity) {
        // A null caster never matches an entity here, so it does not block damage.
        if (entity == caster) return false;
        // The ally check needs a living caster. A null or non-living caster skips it, and the
        // entity may be hurt.
        if (caster instanceof LivingEntity living && !affectsAllies(spell) && InfinityLogic.allied(living, entity)) {
            return false;
        }
        return true;
    }

    /**
     * The "Affect Allies" setting: the spell's configured value, or the default when there is no spell or no
     * configured value.
     */
    public static boolean affectsAllies(@Nullable AbstractSpell spell) {
        // With no spell there is no config to read, so the parameter's default is used.
        if (spell == null) return SpellParams.AFFECT_ALLIES.defaultValue().get();
        Boolean live = SpellConfigManager.getSpellConfigValue(spell, SpellParams.AFFECT_ALLIES);
        // A null config value falls back to the same default as a missing spell.
        return live == null ? SpellParams.AFFECT_ALLIES.defaultValue().get() : live;
    }
}
