/*
 * Runs a server-side volley of weapons fired from gates behind a player. It opens either when the
 * player hits a suitable victim or, on a cast, at the nearest visible hostile in range. Plan turns
 * the feet position, aim point, counts, seed and timing into gate positions plus open, close,
 * departure and landing ticks. Because the same inputs always produce the same Plan, the server
 * sends only those inputs to watchers. open() queues one Shot per landing tick and sets a
 * per-player cooldown. tick() must run every game tick on the same clock passed as now everywhere
 * else: it deals damage for shots whose time has come and prunes old openings. READY, OPENINGS and
 * SHOTS are static state shared by all players, and clear() resets them together.
 */
package com.oblelin.item;

import com.oblelin.ObleLinCommon;
import com.oblelin.KingConfig;
import com.oblelin.KingOfHeroesNet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class GateOfBabylon
{
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ObleLinCommon.id("gate_of_babylon"));

    /**
     * Most gates one volley opens.
     */
    public static final int MOST_PORTALS = 4;
    /**
     * How many weapon kinds a volley cycles through.
     */
    public static final int KINDS = 4;
    /**
     * Ticks after a gate appears before a weapon may leave it (plus two).
     */
    public static final int OPENS = 6;

    /**
     * Ticks between one gate appearing and the next.
     */
    public static final int STAGGER = 3;
    /**
     * Earliest tick the first weapon leaves.
     */
    public static final int FIRST = 8;
    /**
     * How long a gate stays after its last weapon has left.
     */
    public static final int LINGERS = 6;

    public static final float PORTAL_RADIUS = 1.05F;

    /**
     * Gate offsets for each gate count, as {@code {across, up}} relative to the aim line.
     */
    private static final float[][][] SLOTS = new float[][][]{
        {{0.0F, 3.4F}},
        {{-1.75F, 2.85F}, {1.75F, 2.85F}},
        {{-1.9F, 2.7F}, {1.9F, 2.7F}, {0.0F, 4.0F}},
        {{-2.0F, 2.5F}, {2.0F, 2.5F}, {-1.05F, 4.1F}, {1.05F, 4.1F}}
    };
    /**
     * How far behind the player the gates open.
     */
    private static final float BEHIND = 0.95F;

    /**
     * The whole volley worked out from one command, so the same inputs always build the same one.
     * All ticks are relative to the opening.
     */
    public static final class Plan
    {
        public final Vec3 aim;
        public final Vec3[] portals;
        public final Vec3[] faces;
        public final int[] opens;
        public final int[] closes;
        public final int[] from;
        public final int[] leaves;
        public final int[] lands;
        public final int[] kinds;
        public final int ends;

        /**
         * @param feet    where the player stands
         * @param aim     where the weapons strike
         * @param weapons how many weapons
         * @param portals how many gates
         * @param seed    drives the layout jitter, mirror and weapon kinds
         * @param speed   weapon speed, to time the strike
         */
        public Plan(Vec3 feet, Vec3 aim, int weapons, int portals, int seed, int spread, int linger, double speed)
        {
            // Weapons are clamped to 1..3, and gates to no more than the weapon count, so every
            // gate fires at least once. Example: 5 weapons and 4 gates become 3 and 3.
            weapons = Mth.clamp(weapons, 1, 3);
            portals = Mth.clamp(portals, 1, Math.min(MOST_PORTALS, weapons));
            spread = Math.max(1, spread);

            this.aim = aim;

            // Flattened to the horizontal plane, so the gate layout ignores how far up or down the
            // target is.
            Vec3 ahead = new Vec3(aim.x - feet.x, 0.0D, aim.z - feet.z);

            // When the aim point is straight above or below the feet, the layout falls back to
            // facing +Z.
            ahead = ahead.lengthSqr() > 1.0E-6D ? ahead.normalize() : new Vec3(0.0D, 0.0D, 1.0D);

            // Ahead rotated a quarter turn about the vertical axis, giving the sideways axis in
            // the horizontal plane.
            Vec3 side = new Vec3(-ahead.z, 0.0D, ahead.x);

            // The seed mirrors the layout to one side or the other.
            float flip = (seed & 1) == 0 ? 1.0F : -1.0F;

            this.portals = new Vec3[portals];
            this.faces = new Vec3[portals];
            this.opens = new int[portals];
            this.closes = new int[portals];

            for (int i = 0; i < portals; i++)
            {
                // The row is chosen by gate count, and row portals - 1 holds exactly portals
                // entries, so i is always in bounds.
                float[] slot = SLOTS[portals - 1][i];
                // Steps i*3, i*3+1 and i*3+2 give each gate three separate jitter values: up to
                // 0.22 sideways, 0.18 vertically and 0.15 backward.
                double across = slot[0] * flip + wobble(seed, i * 3) * 0.22D;
                double up = slot[1] + wobble(seed, i * 3 + 1) * 0.18D;
                double back = BEHIND + wobble(seed, i * 3 + 2) * 0.15D;
                this.portals[i] = feet.add(side.scale(across)).add(ahead.scale(-back)).add(0.0D, up, 0.0D);

                Vec3 look = aim.subtract(this.portals[i]);

                // A gate sitting exactly at the aim point faces straight ahead instead of
                // normalising a zero vector.
                this.faces[i] = look.lengthSqr() > 1.0E-6D ? look.normalize() : ahead;

                // Gates appear 0, 3, 6, ... ticks after the opening.
                this.opens[i] = i * STAGGER;
            }

            this.from = new int[weapons];
            this.leaves = new int[weapons];
            this.lands = new int[weapons];
            this.kinds = new int[weapons];

            int[] last = new int[portals];

            for (int i = 0; i < weapons; i++)
            {
                // Weapons are dealt round-robin across the gates.
                int portal = i % portals;

                this.from[i] = portal;
                // A weapon never leaves before its gate has opened.
                this.leaves[i] = Math.max(FIRST + i * spread, this.opens[portal] + OPENS + 2);
                // Flight takes the distance divided by speed, rounded up and at least 2 ticks.
                // Speed is floored at 0.05 so it never divides by zero. Example: distance 10 at
                // speed 1.5 gives ceil(6.67) = 7 ticks.
                this.lands[i] = this.leaves[i] + Math.max(2, Mth.ceil(aim.distanceTo(this.portals[portal]) / Math.max(0.05D, speed)));
                // seed / 2 skips the mirror bit. Consecutive weapons get consecutive kinds, and
                // floorMod keeps the result in 0..3.
                this.kinds[i] = Math.floorMod(seed / 2 + i, KINDS);

                // A later weapon on the same gate has a larger i, so it never leaves earlier. The
                // last write is therefore that gate's final departure.
                last[portal] = this.leaves[i];
            }

            // A gate closes once its last weapon has left and it has lingered, but stays at least the configured time.
            int end = 0;

            for (int i = 0; i < portals; i++)
            {
                // Example with spread 4 and linger 20: gate 0 opens at 0 and its weapon leaves at
                // max(8, 0 + 8) = 8, so it closes at max(20, 14) = 20. Linger is raised to at
                // least 8 ticks.
                this.closes[i] = Math.max(this.opens[i] + Math.max(linger, 8), last[i] + LINGERS);
                end = Math.max(end, this.closes[i]);
            }

            // The tick when the last gate closes, which the server uses as a floor on the
            // cooldown.
            this.ends = end;
        }

        /**
         * A hash, not a random, so the same seed always gives the same jitter.
         *
         * @return a value in {@code [-1, 1]}
         */
        private static double wobble(int seed, int step)
        {
            // Int arithmetic wraps on overflow, which the mixing relies on.
            int h = seed * -1640531535 + step * -2048144789;

            h ^= h >>> 15;
            h *= 0x2C1B3C6D;
            h ^= h >>> 12;

            // The low 16 bits (0..65535) are mapped onto [-1, 1]: 0 gives -1 and 65535 gives 1.
            return (h & 0xFFFF) / 32767.5D - 1.0D;
        }

        /**
         * The gates showing at tick {@code t} after the opening.
         */
        public int open(long t)
        {
            int count = 0;

            for (int i = 0; i < portals.length; i++)
            {
                // Open over the half-open span [opens, closes). A negative t counts no gates.
                if (t >= opens[i] && t < closes[i])
                {
                    count++;
                }
            }

            return count;
        }
    }

    /**
     * The tick from which each player may open a new volley. A missing entry reads as 0, meaning
     * ready.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /**
     * The latest volley per player. Each new opening replaces the previous one.
     */
    private static final Map<UUID, Opening> OPENINGS = new HashMap<>();
    /**
     * Pending weapons from every player, in no particular order, scanned every tick.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();

    /**
     * Set while a gate weapon deals its damage.
     */
    static boolean landing;

    private GateOfBabylon()
    {
    }

    static void clear()
    {
        READY.clear();
        OPENINGS.clear();
        SHOTS.clear();
    }

    /**
     * due is an absolute tick. The entities are held directly and checked again when the shot
     * lands.
     */
    private record Shot(ServerPlayer wearer, LivingEntity target, long due, float damage)
    {
    }

    public static boolean ready(Player wearer, long now)
    {
        return now >= READY.getOrDefault(wearer.getUUID(), 0L);
    }

    /**
     * How many gates are open for this player right now, or 0.
     */
    public static int portalsOpen(Player wearer, long now)
    {
        Opening opening = OPENINGS.get(wearer.getUUID());

        // Converts the absolute tick to one relative to the volley's opening.
        return opening == null ? 0 : opening.plan.open(now - opening.at);
    }

    /**
     * How many weapons are in flight.
     */
    public static int flying()
    {
        return SHOTS.size();
    }

    static void onHit(ServerPlayer wearer, LivingEntity victim, long now)
    {
        // Unlike onCast, a hit does not require the victim to be hostile or within range.
        if (KingConfig.flag(KingKey.KOH_GATE) && ready(wearer, now) && fair(wearer, victim))
        {
            open(wearer, victim, now);
        }
    }

    static void onCast(ServerPlayer wearer, long now)
    {
        if (!KingConfig.flag(KingKey.KOH_GATE) || !ready(wearer, now))
        {
            return;
        }

        LivingEntity target = nearest(wearer, KingConfig.number(KingKey.KOH_GATE_RANGE));

        if (target != null)
        {
            open(wearer, target, now);
        }
    }

    private static boolean fair(ServerPlayer wearer, LivingEntity other)
    {
        // Rejects the wearer itself, dead or removed entities, entities in another level, and
        // friends.
        if (other != wearer && other.isAlive() && !other.isRemoved() && other.level() == wearer.level()
            && !KingOfHeroes.friend(wearer, other))
        {
            if (other instanceof Player player)
            {
                // A player target also needs to be outside creative and spectator mode, with PvP
                // enabled on the server and allowed by canHarmPlayer.
                return !player.isCreative() && !player.isSpectator() && wearer.server.isPvpAllowed()
                    && wearer.canHarmPlayer(player);
            }

            return true;
        }

        return false;
    }

    /**
     * The closest hostile target in range that the wearer can see, or null.
     */
    @Nullable
    private static LivingEntity nearest(ServerPlayer wearer, double range)
    {
        // The inflated box also reaches its corners, so the squared-distance test trims the result
        // to a true sphere of the given range.
        List<LivingEntity> near = wearer.level().getEntitiesOfClass(LivingEntity.class, wearer.getBoundingBox().inflate(range),
            candidate -> hostile(wearer, candidate) && fair(wearer, candidate)
                && candidate.distanceToSqr(wearer) <= range * range);

        // Sorted nearest first, so the first candidate in line of sight is the closest visible
        // one.
        near.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(wearer)));

        for (LivingEntity other : near)
        {
            if (wearer.hasLineOfSight(other))
            {
                return other;
            }
        }

        return null;
    }

    private static boolean hostile(ServerPlayer wearer, LivingEntity other)
    {
        // Parsed as Enemy, or a Mob whose current target is the wearer.
        return other instanceof Enemy || other instanceof Mob mob && mob.getTarget() == wearer;
    }

    private static void open(ServerPlayer wearer, LivingEntity target, long now)
    {
        Vec3 feet = wearer.position();
        // Aims at 55% of the target's height.
        Vec3 aim = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);
        int weapons = (int) KingConfig.number(KingKey.KOH_GATE_WEAPONS);
        int gates = (int) KingConfig.number(KingKey.KOH_GATE_PORTALS);
        // Config values in seconds are multiplied by 20 to get ticks. Example: 0.2 s gives 4
        // ticks, and the spread is at least 1.
        int spread = Math.max(1, (int) Math.round(KingConfig.number(KingKey.KOH_GATE_SPREAD) * 20.0D));
        int linger = (int) Math.round(KingConfig.number(KingKey.KOH_GATE_PORTAL_SECONDS) * 20.0D);
        double speed = KingConfig.number(KingKey.KOH_GATE_SPEED);
        // A 16-bit seed that is sent to watchers, so their Plan matches this one.
        int seed = wearer.getRandom().nextInt(1 << 16);

        Plan plan = new Plan(feet, aim, weapons, gates, seed, spread, linger, speed);
        // One damage value for the whole volley, scaled once by the wearer's spell power.
        float damage = (float) (KingConfig.number(KingKey.KOH_GATE_DAMAGE) * KingOfHeroesItem.spellPower(wearer));

        for (int land : plan.lands)
        {
            // Every weapon of the volley hits the target chosen now. Where the target is at
            // landing time is not used.
            SHOTS.add(new Shot(wearer, target, now + land, damage));
        }

        long cooldown = Math.round(KingConfig.number(KingKey.KOH_GATE_COOLDOWN) * 20.0D);
        // The cooldown lasts at least as long as the volley, so a player's gates never overlap
        // with a new opening.
        READY.put(wearer.getUUID(), now + Math.max(cooldown, plan.ends));
        OPENINGS.put(wearer.getUUID(), new Opening(now, plan));

        // Sends the counts after Plan has clamped them, so watchers rebuild the same layout.
        KingOfHeroesNet.toWatchers(wearer, KingMessage.gate(wearer.getId(), target.getId(),
            feet, aim, plan.lands.length, plan.portals.length,
            seed, spread, linger, speed));
    }

    /**
     * Lands every weapon whose flight is up, and every 100 ticks drops openings that have ended.
     */
    static void tick(long now)
    {
        if (!SHOTS.isEmpty())
        {
            List<Shot> due = null;

            // Due shots are collected first and landed only after the iterator finishes, so SHOTS
            // can change while land() runs without breaking the scan.
            for (Iterator<Shot> i = SHOTS.iterator(); i.hasNext(); )
            {
                Shot shot = i.next();

                if (now >= shot.due)
                {
                    i.remove();

                    if (due == null)
                    {
                        due = new ArrayList<>();
                    }

                    due.add(shot);
                }
            }

            if (due != null)
            {
                for (Shot shot : due)
                {
                    land(shot);
                }
            }
        }

        if (!OPENINGS.isEmpty() && now % 100L == 0L)
        {
            // An opening is dropped once it is more than ends ticks old. portalsOpen already
            // reports 0 by then.
            OPENINGS.values().removeIf(opening -> now - opening.at > opening.plan.ends);
        }
    }

    private static void land(Shot shot)
    {
        ServerPlayer wearer = shot.wearer;
        LivingEntity target = shot.target;

        // Checked again at the strike, not only at the cast.
        if (wearer.isRemoved() || !fair(wearer, target))
        {
            return;
        }

        // The damage is scaled by the target's resistance, and a result of zero or less deals
        // nothing.
        float amount = shot.damage * KingOfHeroesItem.spellResist(target);

        if (amount <= 0.0F)
        {
            return;
        }

        // Clear the hit cooldown so every weapon lands; it is restored only if the target lives.
        int grace = target.invulnerableTime;
        boolean hit;

        // Without this reset, hurt could absorb a second weapon landing inside the hit cooldown
        // left by the first.
        target.invulnerableTime = 0;

        landing = true;

        try
        {
            hit = target.hurt(source(wearer, DAMAGE), amount);
        }
        finally
        {
            landing = false;
        }

        // A dead target keeps its cleared timer.
        if (target.isAlive())
        {
            target.invulnerableTime = grace;

            if (hit && KingConfig.flag(KingKey.KOH_GATE_KNOCKBACK))
            {
                // The direction runs toward the wearer, so knockback pushes the target away from
                // the wearer.
                target.knockback(0.4D, wearer.getX() - target.getX(), wearer.getZ() - target.getZ());
            }
        }
    }

    /**
     * Damage attributed to the wearer.
     */
    static DamageSource source(ServerPlayer wearer, ResourceKey<DamageType> kind)
    {
        // There is no direct entity, and the wearer is recorded as the cause. The lookup throws if
        // the damage type is missing from the registry.
        return new DamageSource(wearer.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(kind), null, wearer);
    }

    /**
     * at is the absolute tick when the volley opened, and Plan ticks are counted from it.
     */
    private record Opening(long at, Plan plan)
    {
    }
}
