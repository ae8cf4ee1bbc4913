/*
 * Applies a cutting hit whose behaviour comes from a WorldCutShape.Tuning. It skips dead, creative
 * or spectating victims, may skip bosses or invulnerable targets, and either deals normal damage
 * or writes health directly past armor and similar defenses. cut returns true when it acted and
 * false when the victim was left alone.
 */
package com.oblelin.entity;

import io.redspace.ironsspellbooks.damage.DamageSources;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;

/**
 * Разрез, который по настройкам может обходить защиту и неуязвимость цели,
 * а боссов — щадить, оставляя им хотя бы 1 HP.
 */
public final class Severance {
    private static final TagKey<EntityType<?>> BOSSES_C =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.tryParse("c:bosses"));

    private static final TagKey<EntityType<?>> BOSSES_FORGE =
            TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.tryParse("forge:bosses"));

    private Severance() {
    }

    /**
     * A boss is the dragon, the wither, or any type in the c:bosses or forge:bosses entity tag.
     */
    public static boolean isBoss(Entity entity) {
        return entity instanceof EnderDragon
                || entity instanceof WitherBoss
                || entity.getType().is(BOSSES_C)
                || entity.getType().is(BOSSES_FORGE);
    }

    public static boolean cut(
            LivingEntity victim,
            float directDamage,
            DamageSource source,
            WorldCutShape.Tuning tuning
    ) {
        if (!victim.isAlive() || victim.isRemoved()) {
            return false;
        }

        // Creative and spectator players are never cut, even when invulnerability is ignored.
        if (victim instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        boolean boss = isBoss(victim);
        if (boss && !tuning.affectBosses()) {
            return false;
        }

        if (!tuning.ignoreInvulnerability()
                && (victim.isInvulnerable() || victim.isInvulnerableTo(source))) {
            return false;
        }

        if (!tuning.ignoreDefenses()) {
            // Resetting the hurt cooldown lets the hit land even right after another one. Example:
            // 10 direct damage on a victim with 40 max health at 25 percent adds 10, for 20 in
            // all.
            victim.invulnerableTime = 0;
            DamageSources.applyDamage(
                    victim,
                    directDamage + victim.getMaxHealth() * tuning.healthPercent() * 0.01F,
                    source
            );
            return true;
        }

        float remaining = directDamage + victim.getMaxHealth() * tuning.healthPercent() * 0.01F;
        victim.invulnerableTime = 0;
        // A token hit sends the source through the normal hurt path; health is read after it, so
        // its small loss is counted before the cut is subtracted.
        victim.hurt(source, 0.01F);
        victim.invulnerableTime = 0;
        remaining = victim.getHealth() - remaining;

        // This floor applies only on the direct-health path.
        if (boss && !tuning.killBosses()) {
            remaining = Math.max(remaining, 1.0F);
        }

        if (remaining > 0.0F) {
            victim.setHealth(remaining);
            victim.level().broadcastEntityEvent(victim, (byte) 2);
            return true;
        }

        // Health of zero or less kills the victim through die with the same source.
        victim.setHealth(0.0F);
        victim.die(source);
        return true;
    }
}
