// Stand-in for Iron's Spells 'n Spellbooks: a spell's built-in config defaults.
package io.redspace.ironsspellbooks.api.config;

import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import net.minecraft.resources.ResourceLocation;

public class DefaultConfig {
    public ResourceLocation schoolResource;
    public int maxLevel = 1;
    public SpellRarity minRarity = SpellRarity.COMMON;
    public double cooldownInSeconds;
    public boolean enabled = true;
    public boolean allowCrafting = true;

    public DefaultConfig setSchoolResource(ResourceLocation school) { schoolResource = school; return this; }

    public DefaultConfig setMaxLevel(int level) { maxLevel = level; return this; }

    public DefaultConfig setMinRarity(SpellRarity rarity) { minRarity = rarity; return this; }

    public DefaultConfig setCooldownSeconds(double seconds) { cooldownInSeconds = seconds; return this; }

    public DefaultConfig setEnabled(boolean on) { enabled = on; return this; }

    public DefaultConfig setAllowCrafting(boolean on) { allowCrafting = on; return this; }

    public DefaultConfig build() {
        if (schoolResource == null) throw new IllegalStateException("spell config has no school");
        return this;
    }
}
