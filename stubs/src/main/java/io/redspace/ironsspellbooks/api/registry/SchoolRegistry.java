// Stand-in for Iron's Spells 'n Spellbooks: the schools of magic by id.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SchoolType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class SchoolRegistry {
    private static final Map<ResourceLocation, SchoolType> SCHOOLS = new HashMap<>();
    public static final ResourceLocation FIRE_RESOURCE = id("fire");
    public static final ResourceLocation HOLY_RESOURCE = id("holy");
    public static final ResourceLocation ENDER_RESOURCE = id("ender");
    public static final ResourceLocation BLOOD_RESOURCE = id("blood");
    public static final ResourceLocation EVOCATION_RESOURCE = id("evocation");
    public static final ResourceLocation NATURE_RESOURCE = id("nature");
    public static final ResourceLocation ELDRITCH_RESOURCE = id("eldritch");
    public static final Supplier<SchoolType> BLOOD = school(BLOOD_RESOURCE, () -> AttributeRegistry.BLOOD_SPELL_POWER, () -> AttributeRegistry.BLOOD_MAGIC_RESIST);
    public static final Supplier<SchoolType> HOLY = school(HOLY_RESOURCE, () -> AttributeRegistry.HOLY_SPELL_POWER, () -> AttributeRegistry.HOLY_MAGIC_RESIST);

    static {
        // Fire, ender, evocation and eldritch get no power or resist attribute here, and nature no
        // resist, unlike Iron's Spells, which gives each school both.
        school(FIRE_RESOURCE, null, null);
        school(ENDER_RESOURCE, null, null);
        school(EVOCATION_RESOURCE, null, null);
        school(NATURE_RESOURCE, () -> AttributeRegistry.NATURE_SPELL_POWER, null);
        school(ELDRITCH_RESOURCE, null, null);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
    }

    private static Supplier<SchoolType> school(ResourceLocation id, Supplier<Holder<Attribute>> power,
            Supplier<Holder<Attribute>> resist) {
        SchoolType type = new SchoolType(id, power, resist);
        SCHOOLS.put(id, type);
        return () -> type;
    }

    public static SchoolType getSchool(ResourceLocation id) { return SCHOOLS.get(id); }
}
