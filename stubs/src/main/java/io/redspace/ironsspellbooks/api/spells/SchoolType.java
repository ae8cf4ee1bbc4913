// Stand-in for Iron's Spells 'n Spellbooks: a school of magic with its power and resist attributes.
package io.redspace.ironsspellbooks.api.spells;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class SchoolType {
    private final ResourceLocation id;
    final Supplier<Holder<Attribute>> power;
    final Supplier<Holder<Attribute>> resist;

    public SchoolType(ResourceLocation id, Supplier<Holder<Attribute>> power, Supplier<Holder<Attribute>> resist) {
        this.id = id;
        this.power = power;
        this.resist = resist;
    }

    public ResourceLocation getId() { return id; }

    public Holder<Attribute> powerAttribute() { return power == null ? null : power.get(); }

    public Holder<Attribute> resistAttribute() { return resist == null ? null : resist.get(); }
}
