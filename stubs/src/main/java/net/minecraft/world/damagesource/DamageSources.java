// Stand-in for Minecraft: the damage sources of a level, built from its damage type registry.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;
    private final DamageSource generic, fall, onFire, fellOutOfWorld;

    public DamageSources(RegistryAccess access) {
        // Calls the stub's empty bootstrap only so that DamageTypes loads and runs its
        // registrations; the game's DamageSources makes no such call.
        DamageTypes.bootstrap();
        damageTypes = access.registryOrThrow(Registries.DAMAGE_TYPE);
        generic = source(DamageTypes.GENERIC);
        fall = source(DamageTypes.FALL);
        onFire = source(DamageTypes.ON_FIRE);
        fellOutOfWorld = source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.getHolderOrThrow(key)); }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), direct, causing);
    }

    public DamageSource generic() { return generic; }
    public DamageSource fall() { return fall; }
    public DamageSource onFire() { return onFire; }
    public DamageSource fellOutOfWorld() { return fellOutOfWorld; }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
}
