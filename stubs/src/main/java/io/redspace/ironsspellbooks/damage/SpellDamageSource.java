// Stand-in for Iron's Spells 'n Spellbooks: damage dealt by a spell, typed by its school.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Damage types here are unregistered direct holders, one cached per school name with zero
 * exhaustion, whereas the mod takes each school's damage type from the registry.
 */
public class SpellDamageSource extends DamageSource {
    private static final Map<String, Holder<DamageType>> TYPES = new HashMap<>();
    private final AbstractSpell spell;
    private int iFrames = -1;

    public SpellDamageSource(@Nullable Entity directEntity, @Nullable Entity causingEntity, AbstractSpell spell) {
        super(typeOf(spell), directEntity, causingEntity);
        this.spell = spell;
    }

    private static synchronized Holder<DamageType> typeOf(AbstractSpell spell) {
        SchoolType school = spell == null ? null : spell.getSchoolType();
        String name = (school == null ? "irons_spellbooks.magic" : school.getId().getNamespace() + "." + school.getId().getPath() + "_magic");
        return TYPES.computeIfAbsent(name, n -> Holder.direct(new DamageType(n, 0f)));
    }

    public AbstractSpell spell() { return spell; }

    /** The hurt cooldown the target keeps after this hit (unset: the host's own). */
    public SpellDamageSource setIFrames(int ticks) {
        iFrames = ticks;
        return this;
    }

    public int getIFrames() { return iFrames; }
}
