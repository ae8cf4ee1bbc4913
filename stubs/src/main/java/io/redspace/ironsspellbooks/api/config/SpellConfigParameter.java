// Stand-in for Iron's Spells 'n Spellbooks: one key of a spell's config file.
package io.redspace.ironsspellbooks.api.config;

import com.mojang.serialization.Codec;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import java.util.Locale;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public record SpellConfigParameter<T>(ResourceLocation key, Codec<T> datatype, Supplier<T> defaultValue) {
    public static final SpellConfigParameter<Boolean> ENABLED = base("enabled", Codec.BOOL, true);
    public static final SpellConfigParameter<SchoolType> SCHOOL = base("school",
            ResourceLocation.CODEC.xmap(SchoolRegistry::getSchool, SchoolType::getId), null);
    public static final SpellConfigParameter<SpellRarity> MIN_RARITY = base("min_rarity",
            Codec.STRING.xmap(s -> SpellRarity.valueOf(s.toUpperCase(Locale.ROOT)), r -> r.name().toLowerCase(Locale.ROOT)), SpellRarity.COMMON);
    public static final SpellConfigParameter<Integer> MAX_LEVEL = base("max_level", Codec.INT, 1);
    public static final SpellConfigParameter<Double> COOLDOWN_IN_SECONDS = base("cooldown_in_seconds", Codec.DOUBLE, 0.0);
    public static final SpellConfigParameter<Double> POWER_MULTIPLIER = base("power_multiplier", Codec.DOUBLE, 1.0);
    public static final SpellConfigParameter<Double> MANA_MULTIPLIER = base("mana_multiplier", Codec.DOUBLE, 1.0);
    public static final SpellConfigParameter<Boolean> ALLOW_CRAFTING = base("allow_crafting", Codec.BOOL, true);

    public SpellConfigParameter(ResourceLocation key, Codec<T> datatype, T defaultValue) {
        this(key, datatype, () -> defaultValue);
    }

    private static <T> SpellConfigParameter<T> base(String path, Codec<T> codec, T value) {
        return new SpellConfigParameter<>(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path), codec, value);
    }
}
