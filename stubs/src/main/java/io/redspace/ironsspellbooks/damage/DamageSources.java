// Stand-in for Iron's Spells 'n Spellbooks: spell damage with resistances, and friendly-fire checks.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.util.Utils;
import javax.annotation.Nullable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    /** Hurts the target, a living one scaled by its resistance to the spell's school. */
    public static boolean applyDamage(Entity target, float amount, DamageSource source) {
        if (target instanceof LivingEntity living && source instanceof SpellDamageSource spell && spell.spell() != null) {
            amount *= getResist(living, spell.spell().getSchoolType());
        }
        boolean hurt = amount > 0 && target.hurt(source, amount);
        if (hurt && source instanceof SpellDamageSource spell && spell.getIFrames() >= 0) target.invulnerableTime = spell.getIFrames();
        return hurt;
    }

    /** Damage multiplier from general and school resistance: 1 at no resistance, lower with more. */
    public static float getResist(LivingEntity entity, @Nullable SchoolType school) {
        double resist = entity.getAttributes().hasAttribute(AttributeRegistry.SPELL_RESIST)
                ? entity.getAttributeValue(AttributeRegistry.SPELL_RESIST) : 1;
        if (school != null && school.resistAttribute() != null && entity.getAttributes().hasAttribute(school.resistAttribute())) {
            resist *= entity.getAttributeValue(school.resistAttribute());
        }
        return (float) (2 - Utils.softCapFormula(resist));
    }

    /** True when the two are allies, whom spells spare. */
    public static boolean isFriendlyFireBetween(@Nullable Entity a, @Nullable Entity b) {
        return a != null && b != null && a.isAlliedTo(b);
    }
}
