// Stand-in for Iron's Spells 'n Spellbooks: per-spell config values, from each spell's JSON file over its defaults.
package io.redspace.ironsspellbooks.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.neoforge.common.NeoForge;

public class SpellConfigManager {
    public static final List<SpellConfigParameter<?>> ALL_TYPES = new ArrayList<>(List.of(
            SpellConfigParameter.ENABLED, SpellConfigParameter.SCHOOL, SpellConfigParameter.MIN_RARITY,
            SpellConfigParameter.MAX_LEVEL, SpellConfigParameter.COOLDOWN_IN_SECONDS,
            SpellConfigParameter.POWER_MULTIPLIER, SpellConfigParameter.MANA_MULTIPLIER,
            SpellConfigParameter.ALLOW_CRAFTING));
    private static final Map<AbstractSpell, Map<SpellConfigParameter<?>, Object>> DEFAULTS = new HashMap<>();
    private static final Map<AbstractSpell, Object[]> FILES = new HashMap<>();
    private static boolean registered;

    public static File getSpellConfigDir() {
        return new File("config", "irons_spellbooks_spell_config");
    }

    private static synchronized void registerParameters() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.post(new RegisterConfigParametersEvent(ALL_TYPES));
    }

    private static synchronized Map<SpellConfigParameter<?>, Object> defaults(AbstractSpell spell) {
        registerParameters();
        return DEFAULTS.computeIfAbsent(spell, s -> {
            DefaultConfig own = s.getDefaultConfig();
            Map<SpellConfigParameter<?>, Object> map = new LinkedHashMap<>();
            for (SpellConfigParameter<?> p : ALL_TYPES) map.put(p, p.defaultValue().get());
            map.put(SpellConfigParameter.ENABLED, own.enabled);
            map.put(SpellConfigParameter.SCHOOL, SchoolRegistry.getSchool(own.schoolResource));
            map.put(SpellConfigParameter.MIN_RARITY, own.minRarity);
            map.put(SpellConfigParameter.MAX_LEVEL, own.maxLevel);
            map.put(SpellConfigParameter.COOLDOWN_IN_SECONDS, own.cooldownInSeconds);
            map.put(SpellConfigParameter.ALLOW_CRAFTING, own.allowCrafting);
            NeoForge.EVENT_BUS.post(new ModifyDefaultConfigValuesEvent(s, map));
            return map;
        });
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSpellDefaultConfigValue(AbstractSpell spell, SpellConfigParameter<T> parameter) {
        Map<SpellConfigParameter<?>, Object> map = defaults(spell);
        return map.containsKey(parameter) ? (T) map.get(parameter) : null;
    }

    /** The value in the spell's file when it holds a readable one, else the default; null for a key nobody registered. */
    public static <T> T getSpellConfigValue(AbstractSpell spell, SpellConfigParameter<T> parameter) {
        T fallback = getSpellDefaultConfigValue(spell, parameter);
        if (fallback == null && !ALL_TYPES.contains(parameter)) return null;
        JsonObject json = file(spell);
        JsonElement value = json == null ? null : json.get(parameter.key().toString());
        if (value == null) return fallback;
        return parameter.datatype().parse(JsonOps.INSTANCE, value).result().orElse(fallback);
    }

    private static synchronized JsonObject file(AbstractSpell spell) {
        File file = getSpellConfigDir().toPath().resolve(spell.getSpellResource().getNamespace())
                .resolve(spell.getSpellResource().getPath() + ".json").toFile();
        long stamp = file.exists() ? file.lastModified() : -1;
        Object[] cached = FILES.get(spell);
        if (cached != null && (long) cached[0] == stamp) return (JsonObject) cached[1];
        JsonObject json = null;
        if (stamp >= 0) {
            try (FileReader reader = new FileReader(file)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (Exception unreadable) {
                json = null;
            }
        }
        FILES.put(spell, new Object[]{stamp, json});
        return json;
    }
}
