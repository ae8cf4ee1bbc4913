/*
 * Runs the server side of a scythe/rifle weapon from one static map of per-player State keyed by
 * UUID. Damage hooks work in pairs: strike rescales a melee blow before it lands, and landed
 * advances the combo and queues a Hit, which tick() turns into a cleave plus a blood-scaled extra
 * hit on the following tick. Key handlers (fire, begin, release, requiem) start shots, dashes,
 * beam charges and the finale. tick() then walks every online player to detect unhit swings, run
 * dash cuts, reset airborne counters, cancel broken charges, advance the requiem and prune stale
 * states. The static flags cleaving and landing mark the class's own nested hurt calls, so the
 * hooks can tell them from real swings.
 */
package com.oblelin.item;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.CrescentRoseNet;
import com.oblelin.FormLock;
import com.oblelin.ObleLinCommon;
import com.oblelin.ManaSync;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the Crescent Rose: the 4-hit combo, the sniper rifle, the
 * dash, the beam, the blood damage scaling and the Black Rose Requiem.
 */
public final class CrescentRoseLogic {

    /** Damage type of the blood damage. */
    public static final ResourceKey<DamageType> BLOOD =
            ResourceKey.create(Registries.DAMAGE_TYPE, ObleLinCommon.id("crescent_rose"));

    /**
     * Combo length: the step is kept modulo CUTS, so it cycles 0, 1, 2, 3 and then back to 0, with
     * 3 read as the heavy step.
     */
    public static final int CUTS = 4;
    /** Minimum ticks between air swings. */
    private static final int AIR_GAP = 8;
    /** Pseudo-step of the hurricane cut - only the requiem uses it. */
    public static final int TORNADO = 9;
    /** Order of the requiem's stages. */
    private static final int[] ORDER = {0, TORNADO, 1, 2, 3, 4, 5, 6, 7};
    /** Tick (of 20/s, counted after the stance) each slot of {@link #ORDER} is reached. */
    public static final int[] REQUIEM_AT = {0, 0, 16, 21, 28, 33, 38, 48, 60};
    /**
     * While the tornado stage is current, whirl fires on every tick where time % TORNADO_EVERY ==
     * 0 and time < TORNADO_TICKS. That gives pulses at times 0, 4, 8 and 12, after which slot 2
     * (REQUIEM_AT 16) takes over.
     */
    private static final int TORNADO_TICKS = 16;
    private static final int TORNADO_EVERY = 4;
    /** Default ticks of stance before the finale begins. */
    public static final int STANCE = 8;

    /** Arc of the requiem's forward sweeps. */
    private static final double CUT_ANGLE = 150.0;
    /** Arc of the requiem's finisher. */
    private static final double LAST_ANGLE = 170.0;

    /**
     * Mutable per-player bookkeeping, reached only through STATES. The Long.MIN_VALUE / 2 defaults
     * keep now - field hugely positive without overflowing, so an untouched cooldown or timeout
     * reads as long expired.
     */
    private static final class State {
        /** Combo step the next landed swing uses; cycles 0-3, 3 = heavy. */
        int step;
        /** Server tick of the last counted swing (idle timeout). */
        long last = Long.MIN_VALUE / 2;
        /** Tick of the swing being resolved, and the step latched then. */
        long swingAt = -1;
        /**
         * Latched at the first scaled hurt of a tick, so every hurt event in that same tick uses
         * one step even after landed has advanced state.step.
         */
        int swingStep;
        /** Whether that swing rides on a recent dash. */
        boolean swingStrong;
        /** Entity id the swing's combo counts on - one target per swing. */
        int target;
        /**
         * Set by landed so that one swing advances the combo and queues a follow-up at most once.
         */
        boolean counted;
        /** previous tick's swinging flag and swing progress - to detect a swing's start. */
        boolean swinging;
        /**
         * Compared with the player's current swingTime in air(); a drop means the arm animation
         * restarted.
         */
        int swingTime;
        /**
         * The reach bonus last pushed through CrescentRoseItem.reach; 0 means none is applied.
         * tick pushes a new value only on change, and left and the pruning test check it.
         */
        double reach;

        /** Server tick of the last rifle shot. */
        long shotAt = Long.MIN_VALUE / 2;
        /**
         * Airborne shots that used the stronger air kick; tick resets it to 0 whenever the player
         * is on the ground.
         */
        int airShots;

        /** Server tick of the last dash. */
        long dashAt = Long.MIN_VALUE / 2;
        /** Position at the last dash check - the dash sweeps from here to the new one. */
        Vec3 dashFrom;
        /** Entities the CURRENT dash already sliced - a target is cut once per dash. */
        final Set<Integer> dashCut = new HashSet<>();
        /**
         * Airborne dashes since the last ground contact. tick resets it on the ground, and landed
         * resets it after a strong airborne swing when DASH_AGAIN is on.
         */
        int airDashes;
        /** Tick until which the next landed swing is strengthened by the dash. */
        long strongUntil = -1;

        /** Tick charging the beam began (-1 = not charging). */
        long chargeAt = -1;
        /** Charge ticks the beam needs. */
        int chargeFull;
        /** Server tick the beam was last fired. */
        long beamAt = Long.MIN_VALUE / 2;
        /** Tick of the last out-of-mana/out-of-cooldown notice (spam guard). */
        long noticeAt;

        /** Server tick the requiem started (-1 = not dancing). */
        long requiemAt = -1;
        /**
         * Ticks waited after requiemAt before REQUIEM_AT timing starts: STANCE normally, longer
         * when the weapon must first change shape.
         */
        int stance;
        /**
         * Index into ORDER and REQUIEM_AT, not the stage id; ORDER[stage] gives the id.
         */
        int stage;
        /** Damage scale of the finale. */
        float power = 1f;
        /** Tick until which fall damage is cushioned. */
        long softUntil = -1;
        /** A strong airborne swing already refreshed the dashes - until landing. */
        boolean again;
    }

    /** A landed swing, followed up on the next tick. */
    private record Hit(ServerPlayer wielder, LivingEntity victim, int step, boolean strong) {}

    /**
     * Entries are created lazily by state(), and are removed by left, died and forget, and by the
     * pruning loop in tick.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * landed fills this during damage events. tick copies and clears it before processing, so a
     * hit queued while the batch runs waits for the next tick instead of changing the list being
     * walked.
     */
    private static final List<Hit> HITS = new ArrayList<>();
    /** True while a Crescent strike is landing. */
    private static boolean landing;

    /** Guard for the cleave's own hits - they skip the combo scaling. */
    private static boolean cleaving;

    /**
     * The base reach that the REACH bonus is added to when cleave measures distances.
     */
    private static final double GAME_REACH = 3.0;

    private CrescentRoseLogic() {}

    /** Every number the gameplay uses is one config read. */
    private static double number(CrescentRoseKey key) {
        return CrescentRoseConfig.number(key);
    }

    private static State state(Player player) {
        // Creates a State on first use. Paths that must not create one (strike, landed, release,
        // busy, step, stage) use STATES.get instead.
        return STATES.computeIfAbsent(player.getUUID(), id -> new State());
    }

    /** The active scythe, or empty. */
    private static ItemStack scythe(ServerPlayer player) {
        // Empty while the item is in rifle form or mid-change, so callers read isEmpty() as "not
        // usable as a scythe right now".
        ItemStack stack = player.getMainHandItem();
        return stack.getItem() instanceof CrescentRoseItem && !CrescentRoseItem.rifle(stack)
                && !CrescentRose.changing(stack, player.level().getGameTime()) ? stack : ItemStack.EMPTY;
    }

    private static ItemStack rifle(ServerPlayer player) {
        // Mirror of scythe(): yields the stack only in settled rifle form.
        ItemStack stack = player.getMainHandItem();
        return stack.getItem() instanceof CrescentRoseItem && CrescentRoseItem.rifle(stack)
                && !CrescentRose.changing(stack, player.level().getGameTime()) ? stack : ItemStack.EMPTY;
    }

    /**
     * The player behind a direct melee blow with the scythe - null for anything
     * else, including the cleave's own hits.
     */
    private static ServerPlayer swinger(LivingEntity victim, DamageSource source) {
        // Requiring the direct entity to be the player excludes projectiles. The cleaving flag
        // excludes the playerAttack hits made by cleave and dashCuts. Blood hits use the BLOOD
        // type, so they fail the PLAYER_ATTACK test.
        return !cleaving && source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() instanceof ServerPlayer player
                && source.getDirectEntity() == player && victim != player && !scythe(player).isEmpty()
                && !FormLock.locked(player) ? player : null;
    }

    /** The combo's damage slice of the swing for the given step. */
    private static double share(int step) {
        // Step 0, 1 and 2 read FIRST, SECOND and THIRD, and any other step reads HEAVY. Config
        // values are percents, so 80 becomes 0.8.
        return number(step == 0 ? CrescentRoseKey.FIRST : step == 1 ? CrescentRoseKey.SECOND
                : step == 2 ? CrescentRoseKey.THIRD : CrescentRoseKey.HEAVY) / 100.0;
    }

    private static long timeout() {
        // TIMEOUT is read as ticks and truncated to a whole number.
        return (long) number(CrescentRoseKey.TIMEOUT);
    }

    // === MELEE COMBO ============================================================

    /**
     * Scales a melee hit by the combo step (and the dash bonus). Hits on a
     * dashing wielder, hits involving a petrified entity and blows with the
     * rifle or during the requiem are dropped to zero. Returns the new amount.
     */
    public static float strike(LivingEntity victim, DamageSource source, float amount) {
        // dash safety: mid-dash nothing can touch the wielder
        if (victim instanceof ServerPlayer dashing && CrescentRoseConfig.flag(CrescentRoseKey.DASH_SAFE)) {
            // Uses get, not state, so a victim who never held the weapon gets no entry. With
            // dashAt 100 and DASH_TICKS 6, every hit at ticks 100 through 106 is zeroed, from any
            // source.
            State dash = STATES.get(dashing.getUUID());
            if (dash != null && dashing.server.getTickCount() - dash.dashAt
                    <= (long) number(CrescentRoseKey.DASH_TICKS)) {
                return 0.0f;
            }
        }
        // a petrified attacker deals nothing
        if (SilverEyesLogic.petrified(source.getEntity())
                || SilverEyesLogic.petrified(source.getDirectEntity())) {
            return 0.0f;
        }
        // the rifle, a changing weapon or a dancing wielder don't swing
        if (source.is(DamageTypes.PLAYER_ATTACK)
                && source.getEntity() instanceof ServerPlayer holder
                && source.getDirectEntity() == holder
                && holder.getMainHandItem().getItem() instanceof CrescentRoseItem) {
            State held = STATES.get(holder.getUUID());
            // By precedence this reads: scythe empty, OR (state exists AND requiem running). A
            // blow with a rifle-form or changing item is zeroed even with no state.
            if (scythe(holder).isEmpty() || held != null && held.requiemAt >= 0) {
                return 0.0f;
            }
        }
        ServerPlayer wielder = swinger(victim, source);
        // Weak swings pass unchanged and never touch the combo. With attack 8 and FULL_SWING 90,
        // any amount below 7.2 is returned as is.
        if (wielder == null || amount < attack(wielder) * number(CrescentRoseKey.FULL_SWING) / 100.0) {
            return amount;
        }
        State state = state(wielder);
        long now = wielder.server.getTickCount();
        // Only the first qualifying hurt of a tick latches the swing. The idle reset is measured
        // from the last counted swing, so a pause longer than timeout() restarts at step 0.
        if (state.swingAt != now) {
            if (now - state.last > timeout()) {
                state.step = 0;
            }
            state.swingAt = now;
            state.swingStep = state.step;
            // Inclusive comparison: a swing on the tick strongUntil names still gets the dash
            // bonus.
            state.swingStrong = now <= state.strongUntil;
            state.target = victim.getId();
            state.counted = false;
        }
        // Further victims in the same tick keep their vanilla amount and are left to the cleave
        // instead.
        if (state.target != victim.getId()) {
            // one target per swing
            return amount;
        }
        // Example: amount 10, share 0.6 and a strong swing with DASH_STRIKE 150 give 10 × 0.6 ×
        // 1.5 = 9.
        return (float) (amount * share(state.swingStep)
                * (state.swingStrong ? number(CrescentRoseKey.DASH_STRIKE) / 100.0 : 1.0));
    }

    /**
     * Advances the combo once a swing actually landed, and queues its
     * follow-up for the next tick.
     */
    public static void landed(LivingEntity victim, DamageSource source, float amount) {
        // Written as !(amount > 0) so that NaN is rejected along with zero and negative amounts.
        if (!(amount > 0f)) {
            return;
        }
        ServerPlayer wielder = swinger(victim, source);
        State state = wielder == null ? null : STATES.get(wielder.getUUID());
        // Counts only the latched target, only in the tick strike latched it, and only once; a
        // late or second landing is ignored.
        if (state == null || state.counted || state.swingAt != wielder.server.getTickCount()
                || state.target != victim.getId()) {
            return;
        }
        state.counted = true;
        // swingAt equals the current tick here, so last marks this swing for both the timeout and
        // the air-swing gap.
        state.last = state.swingAt;
        // Example: a swing latched at step 3 moves the combo back to 0.
        state.step = (state.swingStep + 1) % CUTS;
        if (state.swingStrong) {
            // The dash bonus is spent by the first landed swing.
            state.strongUntil = -1;
            // a strong swing airborne refreshes the air dashes once
            if (!wielder.onGround() && !state.again && CrescentRoseConfig.flag(CrescentRoseKey.DASH_AGAIN)) {
                state.again = true;
                state.airDashes = 0;
                // Moving dashAt far into the past makes the cooldown in pays pass at once. It also
                // closes the dash-safety and dash-cut windows of the previous dash.
                state.dashAt = Long.MIN_VALUE / 2;
            }
        }
        // the follow-up runs next tick, after the current hurt has finished
        HITS.add(new Hit(wielder, victim, state.swingStep, state.swingStrong));
    }

    /**
     * The swing's cleave: hits everyone else in the arc in front of the
     * wielder (the heavy step uses its own arc and pushes).
     */
    private static void cleave(ServerPlayer wielder, LivingEntity struck, int step, boolean strong) {
        // The heavy step uses the SPIN arc and HEAVY_PUSH; every other step uses CLEAVE and no
        // push.
        double degrees = number(step == 3 ? CrescentRoseKey.SPIN : CrescentRoseKey.CLEAVE);
        double part = number(CrescentRoseKey.CLEAVE_SHARE) / 100.0;
        // A zero or negative arc or share turns the cleave off entirely.
        if (degrees <= 0 || part <= 0) {
            return;
        }
        double reach = GAME_REACH + number(CrescentRoseKey.REACH);
        double strength = strong ? number(CrescentRoseKey.DASH_STRIKE) / 100.0 : 1.0;
        // Each bystander takes two parts: a playerAttack hit of attack × share × part × strength,
        // then a blood hit. Example: attack 10, share 0.5, part 0.5, not strong gives 2.5.
        float damage = (float) (attack(wielder) * share(step) * part * strength);
        float blood = blood(wielder, number(CrescentRoseKey.BLOOD) * share(step) * part * strength);
        Vec3 eye = wielder.getEyePosition();
        double yaw = Math.toRadians(wielder.getYRot());
        // Horizontal facing from yaw alone: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        // Pitch is ignored.
        Vec3 ahead = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Cosine of half the arc. A 120-degree cleave gives cos 60° = 0.5, so a target's
        // horizontal direction must score a dot product of at least 0.5 with ahead.
        double least = Math.cos(Math.toRadians(degrees / 2.0));
        double push = step == 3 ? number(CrescentRoseKey.HEAVY_PUSH) : 0;
        // The struck victim is excluded because tick gives it its own follow-up hit. An air swing
        // passes null and excludes nobody.
        for (LivingEntity near : wielder.level().getEntitiesOfClass(LivingEntity.class,
                wielder.getBoundingBox().inflate(reach + 1.0, reach, reach + 1.0),
                candidate -> candidate != struck && valid(wielder, candidate))) {
            // distance to the whole body, not its center
            AABB box = near.getBoundingBox();
            // Per-axis gap from the eye to the box, which is 0 when the eye lies within that axis
            // range. A large body whose center is out of reach can still be cut.
            double deltaX = Math.max(Math.max(box.minX - eye.x, eye.x - box.maxX), 0);
            double deltaY = Math.max(Math.max(box.minY - eye.y, eye.y - box.maxY), 0);
            double deltaZ = Math.max(Math.max(box.minZ - eye.z, eye.z - box.maxZ), 0);
            if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > reach * reach) {
                continue;
            }
            Vec3 middle = box.getCenter();
            double toX = middle.x - eye.x;
            double toZ = middle.z - eye.z;
            double flatDistance = Math.sqrt(toX * toX + toZ * toZ);
            // The arc test is skipped for a full circle, or when the horizontal distance is within
            // the body's width. This also avoids dividing by a near-zero flatDistance.
            if (degrees < 360 && flatDistance > near.getBbWidth()
                    && (toX * ahead.x + toZ * ahead.z) / flatDistance < least) {
                continue;
            }
            if (!wielder.hasLineOfSight(near)) {
                continue;
            }
            // The flag makes swinger() return null during this hurt, so strike and landed don't
            // treat the cleave as a new combo swing. The finally clears it even if hurt throws.
            cleaving = true;
            boolean cut;
            try {
                cut = near.hurt(wielder.damageSources().playerAttack(wielder), damage);
            } finally {
                cleaving = false;
            }
            // The blood part follows only if the playerAttack hit landed and the target survived
            // it.
            if (cut && near.isAlive()) {
                // Push direction is horizontal and away from the eye, falling back to the facing
                // when the target stands directly at the eye.
                Vec3 away = flatDistance < 1.0e-3 ? ahead : new Vec3(toX / flatDistance, 0, toZ / flatDistance);
                hurt(wielder, near, blood, push, away);
            }
            if (cut) {
                CrescentRoseNet.toWatchers(wielder, CrescentRoseMessage.of(
                        CrescentRoseMessage.CLEFT, wielder.getId(), step, near.getId()));
            }
        }
    }

    /**
     * A swing that hit nothing: it still advances the combo, tells the
     * watchers and cleaves around the wielder.
     */
    private static void air(ServerPlayer wielder, State state, long now) {
        // A swing begins when swinging turns true or when swingTime falls, which means the
        // animation restarted. The previous values are saved on every call, even when the swing is
        // rejected below. Rejected swings are those within 2 ticks of a latched hit (already
        // handled by strike/landed), those closer than AIR_GAP to the last counted swing, those
        // without a usable scythe, and those during the requiem.
        boolean swingBegan = wielder.swinging && (!state.swinging || wielder.swingTime < state.swingTime);
        state.swinging = wielder.swinging;
        state.swingTime = wielder.swingTime;
        // only a swing that began now, not one already counted as a hit, and not faster than AIR_GAP
        if (!swingBegan || now - state.swingAt <= 2 || now - state.last < AIR_GAP || scythe(wielder).isEmpty()
                || state.requiemAt >= 0) {
            return;
        }
        // Same idle reset as strike, so air swings and landed swings share one combo counter.
        if (now - state.last > timeout()) {
            state.step = 0;
        }
        int step = state.step;
        state.step = (step + 1) % CUTS;
        state.last = now;
        CrescentRoseNet.toWatchers(wielder, CrescentRoseMessage.of(CrescentRoseMessage.CUT, wielder.getId(), step, -1));
        // An unhit swing cleaves with no excluded target and never carries the dash bonus.
        cleave(wielder, null, step, false);
    }

    // === DAMAGE SCALING =========================================================

    /**
     * Blood scaling: the base damage grows with the wielder's blood power,
     * clamped between zero and the configured cap.
     */
    public static float blood(LivingEntity wielder, double base) {
        // Example: bloodPower 1.5 with BLOOD_SCALING 100 gives bonus 0.5 and a multiplier of 1.5,
        // capped at BLOOD_CAP / 100 and floored at 0. A bloodPower below 1 lowers the damage.
        double bonus = (CrescentRoseItem.bloodPower(wielder) - 1.0) * number(CrescentRoseKey.BLOOD_SCALING) / 100.0;
        return (float) (base * Math.max(0, Math.min(number(CrescentRoseKey.BLOOD_CAP) / 100.0, 1.0 + bonus)));
    }

    /** The wielder's attack damage. */
    static double attack(LivingEntity wielder) {
        // The attribute value includes every active modifier, such as the held weapon's.
        return wielder.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    public static DamageSource source(ServerPlayer wielder) {
        // No direct entity and the wielder as cause. Because the type is not PLAYER_ATTACK, strike
        // returns these amounts unscaled, apart from the dash and petrified zeroing.
        return new DamageSource(wielder.level().registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(BLOOD), null, wielder);
    }

    /**
     * Lands a Crescent strike: the victim's blood resistance applies, grace
     * ticks are cleared for the hit and restored after it, and the knockback
     * is applied only if the damage actually landed.
     */
    static boolean hurt(ServerPlayer wielder, LivingEntity victim, float amount, double push, Vec3 way) {
        // bloodResist multiplies the amount; a result of zero or less skips the hit, the grace
        // change and the push.
        amount *= CrescentRoseItem.bloodResist(victim);
        if (amount <= 0) {
            return false;
        }
        // Clearing invulnerableTime lets this hit land right after the vanilla blow. Restoring the
        // saved value afterwards leaves the victim's grace window as it was before.
        int grace = victim.invulnerableTime;
        victim.invulnerableTime = 0;
        // Exposed through quiet() so that other damage code can recognise these nested hits.
        landing = true;
        boolean done;
        try {
            done = victim.hurt(source(wielder), amount);
        } finally {
            landing = false;
        }
        // a dead victim is left as it is
        if (victim.isAlive()) {
            victim.invulnerableTime = grace;
            if (done && push > 0) {
                // Vanilla knockback pushes opposite to the (x, z) it is given, so negating way
                // pushes the victim along way.
                victim.knockback(push, -way.x, -way.z);
            }
        }
        return done;
    }

    /** True while a Crescent strike is landing right now. */
    public static boolean quiet() {
        return landing;
    }

    /** Anything the Crescent Rose may strike. */
    static boolean valid(ServerPlayer wielder, Entity entity) {
        // The shared filter for every area query and line test here. It rejects teammates in both
        // directions, riders of the same vehicle, the wielder's own pets, marker armor stands and
        // players the wielder may not harm.
        return entity instanceof LivingEntity living && living != wielder
                && living.isAlive() && !living.isSpectator() && living.isPickable()
                && !wielder.isAlliedTo(living) && !living.isAlliedTo(wielder)
                && !wielder.isPassengerOfSameVehicle(living)
                && !(living instanceof OwnableEntity pet && wielder.getUUID().equals(pet.getOwnerUUID()))
                && !(living instanceof ArmorStand stand && stand.isMarker())
                && !(living instanceof Player other && !wielder.canHarmPlayer(other));
    }

    // === SNIPER RIFLE ===========================================================

    /** Where {@code from -> to} hits a block, or null for free air. */
    private static Vec3 wall(ServerPlayer player, Vec3 from, Vec3 to) {
        // Only collision shapes stop the line; fluids are ignored.
        BlockHitResult hit = player.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    /** Living crossings of {@code from -> to}, fattened by {@code fat}, nearest the origin first. */
    private static List<Map.Entry<LivingEntity, Vec3>> along(ServerPlayer player, Vec3 from, Vec3 to, double fat) {
        List<Map.Entry<LivingEntity, Vec3>> out = new ArrayList<>();
        // Broad phase: the box spanning the segment, inflated by fat + 1. Each candidate is then
        // clipped exactly against its own box inflated by fat.
        for (Entity entity : player.level().getEntities(player, new AABB(from, to).inflate(fat + 1.0),
                candidate -> valid(player, candidate))) {
            AABB box = entity.getBoundingBox().inflate(fat);
            // When the origin is already inside the fattened box, clip finds no entry. The entity
            // then counts at the origin, but only if its center lies ahead along the segment.
            Optional<Vec3> point = box.contains(from)
                    // starting inside a body only counts if it lies ahead
                    ? entity.getBoundingBox().getCenter().subtract(from).dot(to.subtract(from)) > 0
                    ? Optional.of(from) : Optional.empty()
                    : box.clip(from, to);
            point.ifPresent(at -> out.add(Map.entry((LivingEntity) entity, at)));
        }
        // Sorted by squared distance of the hit point, so index 0 is the first body the line
        // meets.
        out.sort((a, b) -> Double.compare(a.getValue().distanceToSqr(from), b.getValue().distanceToSqr(from)));
        return out;
    }

    /** A rifle shot - the first entity met takes the blood-scaled shot. */
    @SuppressWarnings("null") // vanilla's always-present fields read through nullable annotations
    public static void fire(ServerPlayer player) {
        if (FormLock.locked(player)) {
            return;
        }
        State state = state(player);
        // Cooldown example: SHOT_TICKS 10 and a shot at tick 100 allow the next shot from tick
        // 109, one tick early.
        long now = player.server.getTickCount();
        // one tick of slack on the shot cooldown
        if (rifle(player).isEmpty() || player.isSpectator() || !player.isAlive()
                || state.chargeAt >= 0 || state.requiemAt >= 0
                || now - state.shotAt < (long) number(CrescentRoseKey.SHOT_TICKS) - 1) {
            return;
        }
        state.shotAt = now;
        Vec3 from = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 to = from.add(look.scale(number(CrescentRoseKey.SHOT_RANGE)));
        // met ends as 0 for free air, 1 when a block stops the line, or 2 when an entity does. The
        // entity search already stops at the block.
        Vec3 stop = wall(player, from, to);
        Vec3 end = stop != null ? stop : to;
        int met = stop != null ? 1 : 0;
        List<Map.Entry<LivingEntity, Vec3>> line = along(player, from, end, 0.2);
        if (!line.isEmpty()) {
            // The shot does not pierce: end moves to the first body's hit point, and only that
            // body is hurt.
            end = line.get(0).getValue();
            met = 2;
            float damage = blood(player, number(CrescentRoseKey.SHOT));
            hurt(player, line.get(0).getKey(), damage, number(CrescentRoseKey.SHOT_PUSH), look);
        }
        // recoil: a limited number of airborne shots per airtime kick harder,
        // and shooting downward stops the fall
        boolean flying = !player.onGround();
        double kick = number(CrescentRoseKey.KICK);
        // The stronger AIR_KICK applies to at most AIR_SHOTS shots per airtime; later airborne
        // shots use the ground kick.
        if (flying && state.airShots < (int) number(CrescentRoseKey.AIR_SHOTS)) {
            state.airShots++;
            kick = number(CrescentRoseKey.AIR_KICK);
            // A look.y below -0.3 means aiming more than about 17.5 degrees downward.
            if (look.y < -0.3) {
                player.fallDistance = 0; // the air brake: the shot catches the fall
            }
        }
        // Watchers receive the traced segment from the eye to end, together with met.
        CrescentRoseMessage shot = CrescentRoseMessage.of(CrescentRoseMessage.SHOT, player.getId(), met, 0).from(from).to(end);
        shot.scale = (float) kick;
        CrescentRoseNet.toWatchers(player, shot);
    }

    // === GATES + BOOKKEEPING ====================================================

    /**
     * Cooldown and mana gate: when blocked, the player hears why at most once
     * per 10 ticks. False = abandon.
     */
    private static boolean pays(ServerPlayer player, State state, CrescentRoseKey mana, long used, CrescentRoseKey cooldown) {
        long now = player.server.getTickCount();
        // Ticks still to wait. Example: used at 100 with a cooldown of 2.5 s gives ready at 150;
        // at tick 130, waits is 20 and the notice shows "1.0".
        long waits = used + Math.round(number(cooldown) * 20.0) - now;
        // Creative players are never short of mana. This only checks the cost; pay() spends it.
        boolean poor = !player.isCreative()
                && MagicData.getPlayerMagicData(player).getMana() < number(mana);
        if (waits <= 0 && !poor) {
            return true;
        }
        // Blocked attempts stay silent for 10 ticks after a notice, and always when NOTICES is
        // off.
        if (now - state.noticeAt >= 10 && CrescentRoseConfig.flag(CrescentRoseKey.NOTICES)) {
            state.noticeAt = now;
            player.displayClientMessage(waits > 0
                    ? Component.translatable("message.hyper_n_hieis_shenanigans.crescent_rose.not_ready",
                    String.format("%.1f", waits / 20.0))
                    : Component.translatable("message.hyper_n_hieis_shenanigans.crescent_rose.no_mana"), true);
        }
        return false;
    }

    private static void pay(ServerPlayer player, CrescentRoseKey mana) {
        // A zero or negative cost, or creative mode, spends nothing.
        double cost = number(mana);
        if (player.isCreative() || cost <= 0) {
            return;
        }
        MagicData magic = MagicData.getPlayerMagicData(player);
        // Mana is clamped at 0 and then synced to the client through ManaSync.
        magic.setMana((float) Math.max(0, magic.getMana() - cost));
        ManaSync.send(player, magic);
    }

    // === KEYS ===================================================================

    /**
     * Right click: the dash for a scythe, the beam charge for the rifle.
     * Returns true when a beam charge started.
     */
    @SuppressWarnings("null") // vanilla's always-present fields read through nullable annotations
    public static boolean begin(ServerPlayer player) {
        if (FormLock.locked(player)) {
            return false;
        }
        State state = state(player);
        if (state.requiemAt >= 0 || player.isSpectator() || !player.isAlive()) {
            return false;
        }
        long now = player.server.getTickCount();
        // In scythe form the key always dashes and returns false, even when the dash is refused.
        if (!scythe(player).isEmpty()) {
            dash(player, state, now);
            return false;
        }
        if (rifle(player).isEmpty() || state.chargeAt >= 0) {
            return false;
        }
        // Only the cooldown and mana are checked here; the cost is paid when the beam fires in
        // release.
        if (!pays(player, state, CrescentRoseKey.BEAM_MANA, state.beamAt, CrescentRoseKey.BEAM_COOLDOWN)) {
            // tell the watchers there is no charge
            CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(CrescentRoseMessage.CHARGE, player.getId(), 0, 0));
            return false;
        }
        state.chargeAt = now;
        // BEAM_HOLD seconds × 20, with a minimum of 2 ticks. Example: 0.05 s rounds to 1 tick and
        // becomes 2.
        state.chargeFull = Math.max(2, (int) Math.round(number(CrescentRoseKey.BEAM_HOLD) * 20));
        CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                CrescentRoseMessage.CHARGE, player.getId(), state.chargeFull, 0));
        return true;
    }

    /**
     * Charge key up: a full charge fires the beam if the rifle is still held
     * and the mana suffices; otherwise the charge is dropped.
     */
    public static void release(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null || state.chargeAt < 0) {
            return;
        }
        // chargeAt is cleared before any check, so every path out of release ends the charge.
        long held = player.server.getTickCount() - state.chargeAt;
        state.chargeAt = -1;
        // Mana is checked again because it may have been spent during the charge.
        boolean poor = !player.isCreative()
                && MagicData.getPlayerMagicData(player).getMana() < number(CrescentRoseKey.BEAM_MANA);
        if (held < state.chargeFull || rifle(player).isEmpty() || poor) {
            CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(CrescentRoseMessage.CHARGE, player.getId(), 0, 0));
            return;
        }
        beam(player, state);
    }

    private static void beam(ServerPlayer player, State state) {
        // Paid first and stamped with beamAt, which pays() reads as the base of the cooldown.
        pay(player, CrescentRoseKey.BEAM_MANA);
        state.beamAt = player.server.getTickCount();
        Vec3 from = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 to = from.add(look.scale(number(CrescentRoseKey.BEAM_RANGE)));
        Vec3 stop = wall(player, from, to);
        Vec3 end = stop != null ? stop : to;
        float damage = blood(player, number(CrescentRoseKey.BEAM_DAMAGE));
        int count = 0;
        // Half the width fattens the line. Every crossing up to the wall is visited nearest first,
        // and each one still needs its own line of sight.
        for (Map.Entry<LivingEntity, Vec3> met : along(player, from, end, number(CrescentRoseKey.BEAM_WIDTH) / 2.0)) {
            if (!player.hasLineOfSight(met.getKey())) {
                continue;
            }
            // the beam pierces: every entity it hurts counts
            if (!hurt(player, met.getKey(), damage, number(CrescentRoseKey.BEAM_PUSH), look)) {
                continue;
            }
            count++;
            CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                    CrescentRoseMessage.STRUCK, player.getId(), 0, met.getKey().getId()));
        }
        // same fall stop as the shot
        if (look.y < -0.3) {
            player.fallDistance = 0;
        }
        CrescentRoseMessage beam = CrescentRoseMessage.of(CrescentRoseMessage.BEAM, player.getId(), count, 0).from(from).to(end);
        // the beam width
        beam.scale = (float) number(CrescentRoseKey.BEAM_WIDTH);
        // the recoil, in thousandths
        beam.extra = (int) Math.round(number(CrescentRoseKey.BEAM_RECOIL) * 1000);
        CrescentRoseNet.toWatchers(player, beam);
    }

    /** The dash: along the look, plus a little lift. */
    private static void dash(ServerPlayer player, State state, long now) {
        boolean flying = !player.onGround();
        // Airborne dashes are limited to DASH_AIR per airtime; ground dashes have no count.
        if (flying && state.airDashes >= (int) number(CrescentRoseKey.DASH_AIR)) {
            return;
        }
        if (!pays(player, state, CrescentRoseKey.DASH_MANA, state.dashAt, CrescentRoseKey.DASH_COOLDOWN)) {
            return;
        }
        pay(player, CrescentRoseKey.DASH_MANA);
        // dashAt opens the DASH_TICKS window used by strike's dash safety and by tick's dashCuts.
        // dashFrom and the cleared dashCut set start the sweep afresh.
        state.dashAt = now;
        state.dashFrom = player.position();
        state.dashCut.clear();
        if (flying) {
            state.airDashes++;
        }
        // the swing landed right after the dash is strengthened
        state.strongUntil = now + (long) number(CrescentRoseKey.DASH_STRIKE_TICKS);
        Vec3 look = player.getLookAngle();
        Vec3 way = look.scale(number(CrescentRoseKey.DASH));
        // grounded dashes never point into the floor; airborne keeps the look
        if (!flying && way.y < 0) {
            way = new Vec3(way.x, 0, way.z);
        }
        // The lift is added after the floor clamp, so even a grounded dash rises by DASH_LIFT.
        way = way.add(0, number(CrescentRoseKey.DASH_LIFT), 0);
        player.fallDistance = 0;
        // Fall damage is cushioned for 30 ticks; max keeps a longer cushion that is already set.
        state.softUntil = Math.max(state.softUntil, now + 30L);
        // the start position and the dash velocity
        CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(CrescentRoseMessage.DASH, player.getId(), 0, 0)
                .from(player.position()).to(way));
    }

    /**
     * Cuts everything the dash swept since the last check, each target once
     * per dash.
     */
    private static void dashCuts(ServerPlayer player, State state) {
        // Called by tick on every tick of the dash window, each call covering only the movement
        // since the previous call.
        double part = number(CrescentRoseKey.DASH_CUT) / 100.0;
        Vec3 now = player.position();
        // minmax of the current box and the box moved back to dashFrom covers the whole path, not
        // just its ends, and is inflated by 0.4.
        AABB body = player.getBoundingBox();
        // the whole track since the last check, not just the destination box
        AABB swept = body.minmax(body.move(state.dashFrom.subtract(now))).inflate(0.4);
        // dashFrom moves on before the early return, so later checks never sweep the same stretch
        // twice, even while cuts are disabled.
        state.dashFrom = now;
        if (part <= 0 || scythe(player).isEmpty()) {
            return;
        }
        float damage = (float) (attack(player) * part);
        float blood = blood(player, number(CrescentRoseKey.BLOOD) * part);
        for (LivingEntity near : player.level().getEntitiesOfClass(LivingEntity.class, swept,
                candidate -> valid(player, candidate))) {
            // add returns false for an id already cut, which keeps it to one cut per target per
            // dash.
            if (!state.dashCut.add(near.getId())) {
                continue;
            }
            // Same nested-hit guard and two-part damage as cleave, but with no push.
            cleaving = true;
            boolean cut;
            try {
                cut = near.hurt(player.damageSources().playerAttack(player), damage);
            } finally {
                cleaving = false;
            }
            if (cut && near.isAlive()) {
                hurt(player, near, blood, 0, player.getLookAngle());
            }
            if (cut) {
                CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                        CrescentRoseMessage.CLEFT, player.getId(), 0, near.getId()));
            }
        }
    }

    // === THE BLACK ROSE REQUIEM ================================================

    /** Whether the player is dancing the requiem or charging the beam. */
    public static boolean busy(LivingEntity entity) {
        // Read-only: uses get, so asking never creates a state.
        State state = STATES.get(entity.getUUID());
        return state != null && (state.requiemAt >= 0 || state.chargeAt >= 0);
    }

    /**
     * Starts the finale with the given power. A rifle is turned back into the
     * scythe first, and the stance waits for the change.
     */
    public static void requiem(ServerPlayer player, float power) {
        ItemStack stack = player.getMainHandItem();
        State state = state(player);
        // A running requiem is never restarted.
        if (!(stack.getItem() instanceof CrescentRoseItem) || state.requiemAt >= 0) {
            return;
        }
        // Any beam charge is dropped without firing.
        state.chargeAt = -1;
        state.stance = STANCE;
        // If the weapon is in rifle form or mid-change, the stance is stretched to a count derived
        // from CrescentRose.speed(), plus 2. A rifle is also shifted back to the scythe.
        if (CrescentRoseItem.rifle(stack) || CrescentRose.changing(stack, player.level().getGameTime())) {
            if (CrescentRoseItem.rifle(stack)) {
                CrescentRoseItem.shift(stack, false, player.level().getGameTime());
            }
            // the shape change must finish before the dance begins
            state.stance = (int) Math.ceil(CrescentRose.UNFOLD / CrescentRose.speed()) + 2;
        }
        // Timing is counted from this tick; stage 0 is the stance slot of ORDER.
        state.requiemAt = player.server.getTickCount();
        state.stage = 0;
        state.power = power;
        CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                CrescentRoseMessage.REQUIEM, player.getId(), 0, state.stance));
    }

    /** Advances a running requiem. */
    private static void requiem(ServerPlayer player, State state, long now) {
        // losing the weapon or dying ends the dance
        if (!(player.getMainHandItem().getItem() instanceof CrescentRoseItem) || !player.isAlive()) {
            // The weapon leaving the main hand or death aborts the dance, with a 60-tick fall
            // cushion.
            state.requiemAt = -1;
            state.softUntil = now + 60L;
            CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                    CrescentRoseMessage.REQUIEM, player.getId(), 8, 0));
            return;
        }
        player.fallDistance = 0;
        // Negative during the stance. Since REQUIEM_AT[1] is 0, no stage fires until the stance
        // has elapsed.
        long time = now - state.requiemAt - state.stance;
        double base = number(CrescentRoseKey.ULT_BASE) * state.power / 100.0;
        // A while loop so that a late call catches up. Example: if time jumps from 15 to 22, slots
        // 2 (16) and 3 (21) both fire in this one call.
        while (state.stage < ORDER.length - 1 && time >= REQUIEM_AT[state.stage + 1]) {
            state.stage++;
            // every stage is sent to the watchers
            CrescentRoseMessage told = CrescentRoseMessage.of(CrescentRoseMessage.REQUIEM, player.getId(), ORDER[state.stage], 0);
            // base = ULT_BASE × power / 100. Example: ULT_BASE 100 and power 1.5 give 1.5, and
            // with ULT_DAMAGE 8 each forward cut deals 12.
            double cut = base * number(CrescentRoseKey.ULT_DAMAGE);
            double move = number(CrescentRoseKey.ULT_MOVE);
            Vec3 look = player.getLookAngle();
            // Movement stages only put a vector in the watcher message; strike stages hurt through
            // sweep.
            switch (ORDER[state.stage]) {
                case 1, 5 -> // forward strikes - a wedge in front of the wielder
                    sweep(player, number(CrescentRoseKey.ULT_RANGE), CUT_ANGLE, (float) cut, 0.3, false);
                case 2 -> {
                    // the leap, forward and up
                    Vec3 flat = new Vec3(look.x, 0, look.z);
                    // Looking almost straight up or down leaves no horizontal part, so the yaw
                    // direction is used instead.
                    flat = flat.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0, player.getYRot()) : flat.normalize();
                    told.to(flat.scale(move).add(0, move * 0.5, 0));
                }
                case 3 -> // the spin reaches all around
                    sweep(player, number(CrescentRoseKey.ULT_RANGE), 360.0, (float) cut, 0.3, false);
                case 4 -> {
                    // lunge toward the nearest target, or along the look
                    LivingEntity near = nearest(player, 12.0);
                    Vec3 way = near == null ? look
                            : near.getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize();
                    told.to(way.scale(0.6 * move).add(0, 0.12 * move, 0));
                }
                case 6 -> // the finisher
                    sweep(player, number(CrescentRoseKey.ULT_FINISHER_RANGE), LAST_ANGLE,
                            (float) (base * number(CrescentRoseKey.ULT_FINISHER)), number(CrescentRoseKey.ULT_PUSH), true);
                case TORNADO -> // the hurricane lifts the wielder
                    told.to(new Vec3(0, 0.38 * move, 0));
                default -> { }
            }
            CrescentRoseNet.toWatchers(player, told);
        }
        // Pulses at times 0, 4, 8 and 12; the other stages deal damage only on the tick they are
        // entered.
        if (ORDER[state.stage] == TORNADO && time >= 0 && time < TORNADO_TICKS
                && time % TORNADO_EVERY == 0) {
            whirl(player, number(CrescentRoseKey.ULT_RANGE), (float) (base * number(CrescentRoseKey.ULT_TORNADO)));
        }
        // Reaching the last slot ends the dance with a 60-tick fall cushion.
        if (ORDER[state.stage] == 7) {
            state.requiemAt = -1;
            state.softUntil = now + 60L;
        }
    }

    /** The nearest valid target in {@code within} blocks of the wielder. */
    private static LivingEntity nearest(ServerPlayer player, double within) {
        LivingEntity best = null;
        // Compared as squared distances; the strict < keeps the first of two equally near targets.
        double least = within * within;
        for (Entity entity : player.level().getEntities(player, player.getBoundingBox().inflate(within),
                candidate -> valid(player, candidate))) {
            double far = entity.distanceToSqr(player);
            if (far < least && player.hasLineOfSight(entity)) {
                least = far;
                best = (LivingEntity) entity;
            }
        }
        return best;
    }

    /**
     * The whirl: hits everything within reach around the wielder and draws it
     * inward.
     */
    private static void whirl(ServerPlayer player, double reach, float damage) {
        // Distance is horizontal, from mid-height; the vertical range comes only from the 1.5
        // inflate of the query box.
        Vec3 middle = player.position().add(0, player.getBbHeight() * 0.5, 0);
        for (Entity entity : player.level().getEntities(player, player.getBoundingBox().inflate(reach + 1.0, 1.5, reach + 1.0),
                candidate -> valid(player, candidate))) {
            Vec3 to = middle.subtract(entity.getBoundingBox().getCenter());
            double far = Math.sqrt(to.x * to.x + to.z * to.z);
            if (far > reach + entity.getBbWidth() / 2.0f) {
                continue;
            }
            if (!player.hasLineOfSight(entity)) {
                continue;
            }
            // in points toward the wielder. Because hurt passes it negated to knockback, targets
            // are drawn inward, and within 1 block they are not pushed at all.
            Vec3 in = far < 1.0 ? Vec3.ZERO : new Vec3(to.x / far, 0, to.z / far);
            if (hurt(player, (LivingEntity) entity, damage, far < 1.0 ? 0 : 0.28, in)) {
                CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                        CrescentRoseMessage.STRUCK, player.getId(), 0, entity.getId()));
            }
        }
    }

    /**
     * A sweep from the wielder's eye: everything within reach and inside the
     * arc - or within 1.5 blocks - is hit and pushed straight away from it.
     * {@code last} marks the finisher for the watchers.
     */
    private static void sweep(ServerPlayer player, double reach, double degrees, float damage, double push, boolean last) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Unlike cleave, the arc uses the full 3D look, including pitch.
        double least = Math.cos(Math.toRadians(degrees / 2.0));
        for (Entity entity : player.level().getEntities(player, player.getBoundingBox().inflate(reach + 1.0),
                candidate -> valid(player, candidate))) {
            Vec3 to = entity.getBoundingBox().getCenter().subtract(eye);
            double far = to.length();
            // half the body width is added to the reach, since the distance is to the center
            if (far > reach + entity.getBbWidth() / 2.0f
                    || far > 1.5 && degrees < 360 && to.scale(1.0 / far).dot(look) < least) {
                continue;
            }
            if (!player.hasLineOfSight(entity)) {
                continue;
            }
            Vec3 away = far < 1.0e-3 ? look : to.scale(1.0 / far);
            if (hurt(player, (LivingEntity) entity, damage, push, away)) {
                CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                        CrescentRoseMessage.STRUCK, player.getId(), last ? 1 : 0, entity.getId()));
            }
        }
    }

    // === TICK, DEATH, OVERLAPS =================================================

    public static void tick(MinecraftServer server) {
        // SilverEyesLogic ticks first, before any Crescent hit resolves.
        SilverEyesLogic.tick(server);
        if (!HITS.isEmpty()) {
            List<Hit> hits = new ArrayList<>(HITS);
            HITS.clear();
            for (Hit hit : hits) {
                // A removed wielder's hits are dropped. A dead victim still triggers the cleave
                // but gets no extra hit.
                if (hit.wielder.isRemoved()) {
                    continue;
                }
                CrescentRoseMessage cut = CrescentRoseMessage.of(
                        CrescentRoseMessage.CUT, hit.wielder.getId(), hit.step, hit.victim.getId());
                cut.extra = hit.strong ? 1 : 0;
                CrescentRoseNet.toWatchers(hit.wielder, cut);
                cleave(hit.wielder, hit.victim, hit.step, hit.strong);
                if (hit.victim.isAlive()) {
                    double strength = hit.strong ? number(CrescentRoseKey.DASH_STRIKE) / 100.0 : 1.0;
                    // Follow-up damage is BLOOD × share × dash factor, blood-scaled, with
                    // HEAVY_PUSH only on the heavy step.
                    hurt(hit.wielder, hit.victim, blood(hit.wielder, number(CrescentRoseKey.BLOOD)
                                    * share(hit.step) * strength), hit.step == 3 ? number(CrescentRoseKey.HEAVY_PUSH) : 0,
                            hit.wielder.getLookAngle());
                }
            }
        }
        long now = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only holders get a new state; others are processed only if one already exists.
            boolean holds = player.getMainHandItem().getItem() instanceof CrescentRoseItem
                    && !player.isSpectator();
            // only holders get a new state; others just keep an existing one
            State state = holds ? state(player) : STATES.get(player.getUUID());
            if (state == null) {
                continue;
            }
            // Air swings and the once-a-second spell container refresh run only for an unlocked
            // holder.
            if (holds && !FormLock.locked(player)) {
                air(player, state, now);
                if (now % 20 == 0) {
                    // refresh the spell container once a second
                    ((CrescentRoseItem) player.getMainHandItem().getItem())
                            .initializeSpellContainer(player.getMainHandItem());
                }
            }
            double reach = scythe(player).isEmpty() ? 0 : number(CrescentRoseKey.REACH);
            // The reach bonus is pushed when it changes and reapplied every 20 ticks while
            // nonzero. Losing the scythe form drops it to 0.
            if (reach != state.reach || reach != 0 && now % 20 == 0) {
                state.reach = reach;
                CrescentRoseItem.reach(player, reach);
            }
            // dashFrom is null until the first dash; after that, cuts run for DASH_TICKS ticks
            // after each dash.
            if (state.dashFrom != null && now - state.dashAt <= (long) number(CrescentRoseKey.DASH_TICKS)) {
                dashCuts(player, state);
            }
            // Ground contact restores air shots, air dashes and the one-time dash refresh.
            if (player.onGround()) {
                state.airShots = 0;
                state.airDashes = 0;
                state.again = false;
            }
            // A charge ends when the rifle form is gone or the use key is no longer held.
            if (state.chargeAt >= 0 && (rifle(player).isEmpty() || !player.isUsingItem())) {
                state.chargeAt = -1;
                // an interrupted charge ends its pose on the watchers too
                CrescentRoseNet.toWatchers(player, CrescentRoseMessage.of(
                        CrescentRoseMessage.CHARGE, player.getId(), 0, 0));
            }
            // The requiem keeps fallDistance at 0 itself, so the cushion check below is skipped.
            if (state.requiemAt >= 0) {
                requiem(player, state, now);
                continue;
            }
            if (now <= state.softUntil) {
                player.fallDistance = 0;
            }
        }
        // Pruning: offline players are removed, and so are idle ones whose weapon is away with no
        // reach bonus, no requiem, and no beam, dash or counted swing for 12000 ticks (600 s at 20
        // ticks per second).
        Iterator<Map.Entry<UUID, State>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, State> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            State state = entry.getValue();
            if (player == null) {
                iterator.remove();
                continue;
            }
            // drop the state of a player who put the weapon away long ago
            if (!(player.getMainHandItem().getItem() instanceof CrescentRoseItem)
                    && state.reach == 0 && state.requiemAt < 0
                    && now - Math.max(Math.max(state.beamAt, state.dashAt), state.last) > 12_000L) {
                iterator.remove();
            }
        }
    }

    /** A dead player's state is dropped. */
    public static void died(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            left(player);
        }
    }

    /**
     * Forgets the player's state, resetting the reach bonus and ending a
     * running requiem for the watchers.
     */
    public static void left(Player player) {
        // Removing the entry first means any later call starts from a fresh State.
        State state = STATES.remove(player.getUUID());
        if (state != null && state.reach != 0) {
            CrescentRoseItem.reach(player, 0);
        }
        // Watchers are told that a running dance ended.
        if (state != null && state.requiemAt >= 0 && player instanceof ServerPlayer wielder) {
            CrescentRoseNet.toWatchers(wielder, CrescentRoseMessage.of(
                    CrescentRoseMessage.REQUIEM, wielder.getId(), 8, 0));
        }
    }

    /** The combo step the next swing lands. */
    public static int step(Player player) {
        State state = STATES.get(player.getUUID());
        // Returns 0 once the combo has timed out, matching the reset strike applies on the next
        // swing.
        return state == null || player.getServer() == null
                || player.getServer().getTickCount() - state.last > timeout() ? 0 : state.step;
    }

    /** The current requiem stage (-1 = not dancing). */
    public static int stage(Player player) {
        State state = STATES.get(player.getUUID());
        // Returns the stage id from ORDER, such as TORNADO, not the slot index.
        return state == null || state.requiemAt < 0 ? -1 : ORDER[state.stage];
    }

    /** Forget a player's state. */
    public static void forget(Player player) {
        left(player);
    }
}
