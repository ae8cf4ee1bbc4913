// Stand-in for Minecraft: vanilla damage type keys, built into the data-driven damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private DamageTypes() {}
    private static final Registry<DamageType> REGISTRY = RegistryAccess.dataRegistry(Registries.DAMAGE_TYPE, DamageType::fromJson);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic", 0.0F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom", 0.0F);
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither", 0.0F);
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", 0.0F);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld", 0.0F);

    /**
     * In the game, the DamageTypes constants are only keys, and the types come from data-pack
     * JSON; here each key also gets a fixed DamageType with default scaling when the class loads.
     */
    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        Registry.register(REGISTRY, key, new DamageType(msgId, exhaustion));
        return key;
    }

    /** Host: makes sure the vanilla entries are in the registry before the first lookup. */
    public static void bootstrap() {}
}
