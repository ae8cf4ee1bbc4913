// Stand-in for Minecraft: the vanilla damage type tags the mod checks, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = tag("bypasses_invulnerability", "out_of_world", "generic_kill");
    /**
     * Minecraft's tag also holds drown, starve, in_wall and more, which are missing here.
     */
    public static final TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor", "generic", "magic", "indirect_magic", "sonic_boom", "wither", "fall", "on_fire", "out_of_world", "generic_kill");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = tag("bypasses_resistance", "out_of_world", "generic_kill");
    public static final TagKey<DamageType> IS_EXPLOSION = tag("is_explosion", "fireworks", "explosion", "player_explosion", "bad_respawn_point");
    public static final TagKey<DamageType> IS_FALL = tag("is_fall", "fall", "ender_pearl", "stalagmite");
    public static final TagKey<DamageType> IS_FIRE = tag("is_fire", "in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");
    public static final TagKey<DamageType> IS_FREEZING = tag("is_freezing", "freeze");
    public static final TagKey<DamageType> IS_LIGHTNING = tag("is_lightning", "lightning_bolt");
    public static final TagKey<DamageType> IS_PROJECTILE = tag("is_projectile", "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown", "wind_charge");
    /**
     * Minecraft's tag also holds generic, drown, starve, lava and more, which are missing here.
     */
    public static final TagKey<DamageType> NO_KNOCKBACK = tag("no_knockback", "magic", "wither", "fall", "on_fire", "out_of_world");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> tag(String name, String... members) {
        return Registry.builtInTag(TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)), members);
    }
}
