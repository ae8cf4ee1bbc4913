// Stand-in for Iron's Spells 'n Spellbooks: its server config (read before loading throws, as config values do).
package io.redspace.ironsspellbooks.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ServerConfigs {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue SPELL_GREIFING = BUILDER.define("spellGreifing", true);
    public static final ModConfigSpec SPEC = BUILDER.build();
}
