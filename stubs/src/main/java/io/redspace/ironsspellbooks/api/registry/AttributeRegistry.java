// Stand-in for Iron's Spells 'n Spellbooks: the mana, spell power and resist attributes.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class AttributeRegistry {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "irons_spellbooks");
    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = make("max_mana", 100, 0, 1_000_000);
    public static final DeferredHolder<Attribute, Attribute> MANA_REGEN = make("mana_regen", 1, 0, 100);
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = make("spell_power", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> SPELL_RESIST = make("spell_resist", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> CAST_TIME_REDUCTION = make("cast_time_reduction", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> BLOOD_SPELL_POWER = make("blood_spell_power", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> HOLY_SPELL_POWER = make("holy_spell_power", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> NATURE_SPELL_POWER = make("nature_spell_power", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> BLOOD_MAGIC_RESIST = make("blood_magic_resist", 1, 0, 10);
    public static final DeferredHolder<Attribute, Attribute> HOLY_MAGIC_RESIST = make("holy_magic_resist", 1, 0, 10);

    private static DeferredHolder<Attribute, Attribute> make(String name, double base, double min, double max) {
        return ATTRIBUTES.register(name, () -> new RangedAttribute("attribute.irons_spellbooks." + name, base, min, max));
    }
}
