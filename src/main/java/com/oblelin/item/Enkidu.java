/*
 * Tracks chain bindings in two static maps keyed by UUID: READY holds the tick at which each
 * wearer may bind again, and HELD holds the active binding for each target. onHit checks the
 * config flag, the cooldown, the target's eligibility and a chance roll, then calls bind. bind
 * sets the hold strength through KingOfHeroesItem.hold, sends the visual to watchers, and deals
 * damage. tick must run every server tick to release holds that have expired or whose target died,
 * resetting their strength to 0. clear releases every hold and forgets all cooldowns. Because the
 * state is static, it is shared across all levels.
 */
package com.oblelin.item;

import com.oblelin.ObleLinCommon;
import com.oblelin.KingConfig;
import com.oblelin.KingOfHeroesNet;
import com.oblelin.entity.Severance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Enkidu's chains: a melee hit may bind its target for a few seconds, slowing or
 *  freezing it and dealing damage, on a chance and a cooldown per wearer. */
public final class Enkidu {
    /** The binding's own damage type. */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ObleLinCommon.id("enkidu"));

    /** Entity types the binding leaves alone. */
    public static final TagKey<EntityType<?>> IGNORED = TagKey.create(Registries.ENTITY_TYPE,
            ObleLinCommon.id("enkidu_ignored"));
    /** Always immune, by entity type id. */
    private static final ResourceLocation MAHORAGA = ObleLinCommon.id("mahoraga");

    /** The binding's strand count rolls in this band. */
    public static final int FEWEST_STRANDS = 4;
    /**
     * bind computes the strand count as 4 + seed % 3, which stays inside this band. For example,
     * seed 65535 gives 4 + 0 = 4.
     */
    public static final int MOST_STRANDS = 6;

    /** One active binding: its target, the tick it ends, and whether it freezes outright. */
    private record Hold(LivingEntity target, long until, boolean still) {}

    /**
     * Maps a wearer's UUID to the first tick at which they may bind again. A missing entry counts
     * as 0, and entries are removed only by clear().
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /**
     * Maps a target's UUID to its hold, so each target has at most one binding. Binding it again
     * replaces the entry.
     */
    private static final Map<UUID, Hold> HELD = new HashMap<>();

    private Enkidu() {}

    static void clear() {
        READY.clear();
        // Each target's strength is reset to 0 before the map is emptied, so no slowdown outlives
        // its entry.
        for (Hold hold : HELD.values()) KingOfHeroesItem.hold(hold.target, 0.0);
        HELD.clear();
    }

    /** Releases expired or dead holds and keeps frozen mobs in place. */
    static void tick(long now) {
        if (HELD.isEmpty()) return;
        // An explicit iterator allows it.remove(), which drops entries without a
        // concurrent-modification failure.
        Iterator<Hold> it = HELD.values().iterator();
        while (it.hasNext()) {
            Hold hold = it.next();
            LivingEntity target = hold.target;
            // A hold is released on the tick that equals until. For example, a bind at tick 100
            // lasting 60 ticks is released by the tick call at 160.
            if (now >= hold.until || !target.isAlive() || target.isRemoved()) {
                KingOfHeroesItem.hold(target, 0.0);
                it.remove();
                continue;
            }
            // Players keep their own motion and are affected only by the hold strength. Only
            // non-player targets have their velocity overwritten.
            if (hold.still && !(target instanceof Player)) {
                // A frozen mob keeps only its fall; a floating one stops entirely.
                Vec3 motion = target.getDeltaMovement();
                boolean floats = target.isNoGravity() || target instanceof FlyingMob;
                // Capping y at 0 keeps a fall but cancels upward motion: 0.4 becomes 0, while -0.3
                // stays -0.3.
                target.setDeltaMovement(0, floats ? 0 : Math.min(0, motion.y), 0);
            }
        }
    }

    public static boolean ready(Player wearer, long now) {
        // A wearer with no entry is ready at any tick of 0 or later.
        return now >= READY.getOrDefault(wearer.getUUID(), 0L);
    }

    public static boolean holds(LivingEntity target) {
        // The check goes by UUID, not by entity object.
        return HELD.containsKey(target.getUUID());
    }

    /** A melee hit: binds on a chance roll once the wearer's cooldown has passed. */
    static void onHit(ServerPlayer wearer, LivingEntity target, long now) {
        // A disabled feature or an active cooldown exits before the costlier eligibility checks
        // run.
        if (!KingConfig.flag(KingKey.KOH_ENKIDU) || !ready(wearer, now)) return;
        if (!canBind(wearer, target)) return;
        // Rolled after the eligibility checks; a miss does not start the cooldown.
        if (wearer.getRandom().nextFloat() * 100f >= KingConfig.number(KingKey.KOH_ENKIDU_CHANCE))
            return;
        // The configured seconds are converted to ticks and rounded, so 7.5 s becomes 150 ticks.
        READY.put(wearer.getUUID(), now + Math.round(
                KingConfig.number(KingKey.KOH_ENKIDU_COOLDOWN) * 20));
        bind(wearer, target, now);
    }

    /** A living, present target in the wearer's level, not immune and not a friend;
     *  players only when allowed by config and PvP. */
    public static boolean canBind(ServerPlayer wearer, LivingEntity target) {
        // The cheap identity, life and level checks run before the immunity lookup.
        if (target == wearer || !target.isAlive() || target.isRemoved()
                || target.level() != wearer.level() || immune(target)) return false;
        // Friends are never bound, whether they are mobs or players.
        if (KingOfHeroes.friend(wearer, target)) return false;
        if (target instanceof Player player) {
            return KingConfig.flag(KingKey.KOH_ENKIDU_PLAYERS)
                    && !player.isCreative() && !player.isSpectator()
                    && wearer.server.isPvpAllowed() && wearer.canHarmPlayer(player);
        }
        return true;
    }

    /** Bosses, the ignored tag, health above the configured limit, Mahoraga, and the
     *  configured comma-separated list of entity ids. */
    public static boolean immune(LivingEntity target) {
        // The health limit is compared against maximum health, not current health.
        if (Severance.isBoss(target) || target.getType().is(IGNORED)
                || target.getMaxHealth() > KingConfig.number(KingKey.KOH_ENKIDU_MAX_HEALTH))
            return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (MAHORAGA.equals(id)) return true;
        // The list is parsed again only when the config text changes.
        String text = KingConfig.text(KingKey.KOH_ENKIDU_IGNORED);
        // listText starts as null, so the first call always parses the list.
        if (!text.equals(listText)) {
            listText = text;
            LISTED.clear();
            // Parts are trimmed and lowercased, and blank or unparseable parts are dropped. For
            // example, " Minecraft:Zombie ,," yields only minecraft:zombie.
            for (String part : text.split(",")) {
                ResourceLocation listed = ResourceLocation.tryParse(
                        part.trim().toLowerCase(Locale.ROOT));
                if (listed != null && !part.isBlank()) LISTED.add(listed);
            }
        }
        return LISTED.contains(id);
    }

    private static String listText;
    private static final Set<ResourceLocation> LISTED = new HashSet<>();
    /**
     * binding is true only while bind's hurt call runs, and the finally block resets it even if
     * hurt throws.
     */
    static boolean binding; // set while the binding's own damage is dealt

    private static void bind(ServerPlayer wearer, LivingEntity target, long now) {
        // The duration is at least one tick even when the configured seconds are 0; 3 s gives 60
        // ticks.
        int ticks = Math.max(1,
                (int) Math.round(KingConfig.number(KingKey.KOH_ENKIDU_SECONDS) * 20));
        // The configured percentage becomes a fraction. Anything from 99.9% up counts as full
        // strength, which absorbs rounding.
        double strength = KingConfig.number(KingKey.KOH_ENKIDU_STRENGTH) / 100;
        boolean still = strength >= 0.999; // full strength freezes the target
        // If the stored hold for this UUID belongs to a different entity object, that old entity
        // is released. Binding the same object again just extends its end tick.
        Hold old = HELD.put(target.getUUID(), new Hold(target, now + ticks, still));
        if (old != null && old.target != target)
            KingOfHeroesItem.hold(old.target, 0.0);
        KingOfHeroesItem.hold(target, strength);
        // Stopping navigation makes a frozen mob drop its current path.
        if (still && target instanceof Mob mob)
            mob.getNavigation().stop();
        // Sending one seed along with the strand count lets watchers derive the chain visuals from
        // the same roll.
        int seed = wearer.getRandom().nextInt(65536);
        int strands = FEWEST_STRANDS + seed % 3;
        // Horizontal direction from wearer to target, or the wearer's facing when they overlap.
        Vec3 way = new Vec3(target.getX() - wearer.getX(), 0, target.getZ() - wearer.getZ());
        // When wearer and target overlap within a squared distance of 1e-6, the wearer's yaw with
        // pitch 0 gives a level fallback direction.
        way = way.lengthSqr() > 1.0E-6 ? way.normalize()
                : Vec3.directionFromRotation(0, wearer.getYRot());
        KingOfHeroesNet.toWatchers(target, KingMessage.enkidu(target.getId(), ticks, strands,
                seed, still, way));
        // Damage equals the configured amount times the wearer's spell power times the target's
        // resistance. A result of 0 or less deals nothing.
        float amount = (float) (KingConfig.number(KingKey.KOH_ENKIDU_DAMAGE)
                * KingOfHeroesItem.spellPower(wearer))
                * KingOfHeroesItem.spellResist(target);
        if (amount > 0) {
            // Bypass invulnerability frames for this hit, then restore them.
            int grace = target.invulnerableTime;
            // Zeroing invulnerability lets this hit land even straight after the melee hit that
            // triggered it.
            target.invulnerableTime = 0;
            binding = true;
            try {
                target.hurt(GateOfBabylon.source(wearer, DAMAGE), amount);
            } finally {
                binding = false;
            }
            // The saved invulnerability time is restored only if the target survived the hit.
            if (target.isAlive())
                target.invulnerableTime = grace;
        }
    }
}
