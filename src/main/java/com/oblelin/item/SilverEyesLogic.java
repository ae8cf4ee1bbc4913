/*
 * casts a horizontal cone from the player's eyes that damages enemies, starts a bleed on them and
 * freezes the ones that are not bosses; tick must run every server tick to carry the bleed and the
 * freeze forward. both effects live in two weak maps keyed by the victim, cleared by the checks in
 * tick as well as by garbage collection. petrified reads the freeze map for code that needs to
 * know whether an entity is held still.
 */
package com.oblelin.item;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.CrescentRoseNet;
import com.oblelin.registry.ModSounds;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Silver eyes: a cone cast in line of sight that hurts and bleeds enemies and petrifies
 * every one that is not a boss.
 */
public final class SilverEyesLogic
{
    /**
     * both boss tags are checked so an entity carrying either one escapes petrification.
     */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
        ResourceLocation.tryParse("c:bosses"));
    private static final TagKey<EntityType<?>> FORGE_BOSSES = TagKey.create(Registries.ENTITY_TYPE,
        ResourceLocation.tryParse("forge:bosses"));
    private static final DustParticleOptions BLOOD_DROP = new DustParticleOptions(
        new Vector3f(0.62f, 0.04f, 0.1f), 0.9f);

    private static final class Bleed
    {
        /**
         * from is the cast tick and bleed hits count whole seconds from it; until is the tick the
         * bleed stops; each is the damage per hit, already scaled by charge and the undead factor.
         */
        final ServerPlayer wielder; final float each; final long from, until;
        Bleed(ServerPlayer wielder, float each, long from, long until)
        { this.wielder = wielder; this.each = each; this.from = from; this.until = until; }
    }

    /**
     * victim to the game tick at which its freeze ends.
     */
    private static final Map<LivingEntity, Long> STONE = new WeakHashMap<>();
    private static final Map<LivingEntity, Bleed> BLEEDING = new WeakHashMap<>();

    private SilverEyesLogic() {}

    private static double number(CrescentRoseKey key)
    { return CrescentRoseConfig.number(key); }

    /** the wither, the dragon, or anything tagged as a boss */
    public static boolean boss(Entity e)
    {
        return e instanceof WitherBoss || e instanceof EnderDragon
            || e.getType().is(BOSSES) || e.getType().is(FORGE_BOSSES);
    }

    public static boolean petrified(Entity e)
    {
        if (!(e instanceof LivingEntity le)) return false;
        // the stored expiry is compared with the current time, so an entry that tick has not yet
        // removed already reads as free once its time is up.
        Long until = STONE.get(le);
        return until != null && le.level().getGameTime() < until;
    }

    public static void cast(ServerPlayer player, float charge)
    {
        // the cone is measured on the horizontal plane only; pitch is ignored.
        double range = number(CrescentRoseKey.SE_RANGE);
        // the cosine of half the arc is the threshold for the dot product below; an arc of 90
        // gives half 45 and a threshold of about 0.707.
        double cos = Math.cos(Math.toRadians(number(CrescentRoseKey.SE_ARC) / 2));
        Vec3 eye = player.getEyePosition();
        double yaw = Math.toRadians(player.getYRot());
        // unit facing vector from yaw, where yaw 0 faces +z: sin 0 = 0, cos 0 = 1.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        long now = player.level().getGameTime();

        // damage and bleed scale linearly with charge, e.g. charge 0.5 halves both; freeze and
        // bleed lengths do not.
        float damage = (float) (number(CrescentRoseKey.SE_DAMAGE) * charge);
        float bleed = (float) (number(CrescentRoseKey.SE_BLEED) * charge);
        // seconds to ticks at 20 per second: 3 seconds gives 60 ticks.
        long petrifyFor = Math.round(number(CrescentRoseKey.SE_PETRIFY) * 20);
        long bleedFor = Math.round(number(CrescentRoseKey.SE_BLEED_SECONDS) * 20);

        CrescentRoseNet.toWatchers(player, CrescentRoseMessage
            .of(CrescentRoseMessage.SILVER, player.getId(), 0, 0).from(eye).to(new Vec3(fx, 0, fz)));

        // the search box spans range horizontally but only 0.6 of range up and down, and takes
        // only Enemy mobs that CrescentRoseLogic.valid accepts.
        for (LivingEntity it : player.level().getEntitiesOfClass(LivingEntity.class,
            new AABB(eye, eye).inflate(range, range * 0.6, range),
            e -> e instanceof Enemy && CrescentRoseLogic.valid(player, e)))
        {
            Vec3 c = it.getBoundingBox().getCenter();
            double dx = c.x - eye.x, dz = c.z - eye.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // half the target's width is added so a large mob whose centre is just out of range
            // but whose edge is inside still counts.
            if (dist > range + it.getBbWidth() / 2) continue;
            // the angle test is skipped when the target is closer than its own width, since a
            // centre that near can lie in any direction; otherwise the normalised dot product must
            // reach the half-arc cosine.
            if (dist > it.getBbWidth() && (dx * fx + dz * fz) / dist < cos) continue;
            if (!player.hasLineOfSight(it)) continue;

            // undead take a configured percent of the damage and bleed, e.g. 50 makes scale 0.5.
            double scale = it.isInvertedHealAndHarm() ? number(CrescentRoseKey.SE_UNDEAD) / 100.0 : 1.0;
            CrescentRoseLogic.hurt(player, it, (float) (damage * scale), 0.2, new Vec3(dx, 0, dz).normalize());
            // a new cast replaces any bleed already running on the target, restarting its timer.
            if (bleed > 0 && bleedFor > 0 && it.isAlive())
                BLEEDING.put(it, new Bleed(player, (float) (bleed * scale), now, now + bleedFor));
            // bosses still take the hit and the bleed, only the freeze is withheld; the alive
            // check skips targets the hit has just killed.
            if (petrifyFor > 0 && it.isAlive() && !boss(it))
            {
                STONE.put(it, now + petrifyFor);
                CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(CrescentRoseMessage.PETRIFY, it.getId(), (int) petrifyFor, 0));
            }
        }
    }

    public static void tick(MinecraftServer server)
    {
        Iterator<Map.Entry<LivingEntity, Long>> stones = STONE.entrySet().iterator();
        while (stones.hasNext())
        {
            Map.Entry<LivingEntity, Long> e = stones.next();
            LivingEntity le = e.getKey();
            // entries end when the victim dies, is removed or reaches its freeze time; removal
            // goes through the iterator so the loop is not disturbed.
            if (!le.isAlive() || le.isRemoved() || le.level().getGameTime() >= e.getValue())
            { stones.remove(); continue; }
            Vec3 d = le.getDeltaMovement();
            le.setDeltaMovement(0, Math.min(0, d.y), 0); //gravity lets go, sideways does not
            if (le instanceof Mob mob)
            { mob.getNavigation().stop(); mob.setTarget(null); mob.setAggressive(false); } //brains freeze with the limbs
        }

        Iterator<Map.Entry<LivingEntity, Bleed>> bleeds = BLEEDING.entrySet().iterator();
        while (bleeds.hasNext())
        {
            Map.Entry<LivingEntity, Bleed> e = bleeds.next();
            LivingEntity le = e.getKey();
            Bleed b = e.getValue();
            long now = le.level().getGameTime();
            if (!le.isAlive() || le.isRemoved() || now >= b.until || b.wielder.isRemoved())
            { bleeds.remove(); continue; }
            // hits fall on every 20th tick after the cast but never on the cast tick itself: from
            // 100 with until 160, damage lands at 120 and 140, and the entry is dropped at 160
            // before a third.
            if (now > b.from && (now - b.from) % 20 == 0)
            {
                // bleed damage is credited to the wielder, and the bleed stops once the wielder is
                // removed.
                CrescentRoseLogic.hurt(b.wielder, le, b.each, 0, Vec3.ZERO);
                le.level().playSound(null, le.getX(), le.getY(), le.getZ(),
                    ModSounds.CRESCENT_ROSE_BLEED.get(), SoundSource.HOSTILE, 0.6f,
                    0.9f + le.getRandom().nextFloat() * 0.2f);
            }
            // blood particles every fourth game tick, apart from the damage rhythm.
            if (now % 4 == 0 && le.level() instanceof ServerLevel sl)
            {
                Vec3 c = le.getBoundingBox().getCenter();
                sl.sendParticles(BLOOD_DROP, c.x, c.y + le.getBbHeight() * 0.2, c.z, 2,
                    le.getBbWidth() * 0.3, le.getBbHeight() * 0.25, le.getBbWidth() * 0.3, 0);
            }
        }
    }
}
