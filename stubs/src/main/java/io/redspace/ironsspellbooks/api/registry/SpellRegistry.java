// Stand-in for Iron's Spells 'n Spellbooks: the spell registry, filled by mods' deferred registers.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SpellRegistry {
    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spells"));
    public static final Registry<AbstractSpell> REGISTRY = BuiltInRegistries.create(SPELL_REGISTRY_KEY, null);

    public static AbstractSpell getSpell(ResourceLocation id) {
        // An unknown or unparsable id gives null in this stub, unlike Iron's Spells, which gives
        // its empty "none" spell.
        return id == null || !REGISTRY.containsKey(id) ? null : REGISTRY.get(id);
    }

    public static AbstractSpell getSpell(String id) {
        return getSpell(ResourceLocation.tryParse(id));
    }
}
