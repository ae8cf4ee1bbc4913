/*
 * Runs the rules of a barrier entity that one caster owns. start registers the field in a static
 * map keyed by the caster's UUID, and activate switches it from charging to spread. Each server
 * tick the field follows its caster, slows and holds incoming projectiles, and presses nearby
 * living bodies back. Damage and projectile hooks look the field up through of and call blocks or
 * turnsAway. Every contact goes through stopped, which flares the field and drains the caster's
 * mana; once mana reaches the tuning's floor the field is flagged broken and end discards it.
 * letGo then hands back or dissolves whatever was held.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.ManaSync;
import com.oblelin.client.InfinityVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModEffects;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.damage.DamageSources;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rules of the Infinity field: holding projectiles and bodies back, stopping hits, and draining mana.
 */
public final class InfinityLogic {

    /** Entity types that always pass through the field. */
    public static final TagKey<EntityType<?>> IGNORED = TagKey.create(Registries.ENTITY_TYPE, ObleLinCommon.id("infinity_ignored"));

    /**
     * Holds the live field for each caster UUID. start replaces an entry, letGo removes it only
     * while it still maps to that same field, and of reaps entries whose field was removed.
     */
    private static final Map<UUID, InfinityEntity> FIELDS = new HashMap<>();
    /** Extra search reach around the field for incoming projectiles. */
    private static final double REACH = 8.0;
    /** Closest a held projectile may come to the shell. */
    private static final double NEAREST = 0.03;
    /**
     * Filled once by sameParty. partyCheck stays null when the lookup failed, and it is set back
     * to null if a later call throws, which turns party checks off for the rest of the run.
     */
    private static boolean partyLooked;
    private static Object partyManager;
    private static Method partyCheck;

    private InfinityLogic() {}

    /** A projectile caught inside the field: how it was flying, and the gap it was last left at. */
    public static final class Held {
        /**
         * Captured at first contact and never updated. Each tick scales this stored velocity
         * rather than the current slowed one, so the slowing never compounds, and free restores it
         * as it was.
         */
        final Vec3 velocity;
        final boolean noGravity;
        /**
         * -1 means no gap has been recorded yet, so Math.max(NEAREST, gap) uses NEAREST on the
         * first held tick.
         */
        double gap = -1;

        Held(Vec3 velocity, boolean noGravity) {
            this.velocity = velocity;
            this.noGravity = noGravity;
        }
    }

    /** A living body pressed against the field; ticks count how long it has been pressed back. */
    public static final class Pressed {
        /**
         * gap is the closest distance the body is currently allowed. ticks counts consecutive
         * pushed ticks and is reset to 0 on a tick without a push.
         */
        double gap;
        int ticks;

        Pressed(double gap) {
            this.gap = gap;
        }
    }

    /* ------------------------------------------------------------------ lifecycle ---------------------------------------------------- */

    public static void start(ServerLevel level, LivingEntity caster, InfinityEntity field) {
        // Any earlier field for this caster is discarded before the new one is registered, so a
        // caster never has two fields in the map.
        InfinityEntity stale = FIELDS.remove(caster.getUUID());
        if (stale != null) stale.discard();
        field.setPos(caster.getX(), caster.getY(), caster.getZ());
        level.addFreshEntity(field);
        FIELDS.put(caster.getUUID(), field);
        sound(level, caster.position().add(0, 1, 0), ModSounds.INFINITY_CAST.get(), 1.2f, 1.0f);
    }

    /** True while the field has gathered but not yet spread — casting is still open. */
    public static boolean isCharging(LivingEntity caster) {
        InfinityEntity field = FIELDS.get(caster.getUUID());
        return field != null && !field.isRemoved() && field.isCharging();
    }

    /** Spreads the charging field into the active barrier. */
    public static void activate(LivingEntity caster) {
        InfinityEntity field = FIELDS.get(caster.getUUID());
        if (field != null && !field.isRemoved() && field.isCharging()) {
            field.activate();
            sound((ServerLevel) field.level(), caster.position().add(0, 1, 0), ModSounds.INFINITY_ON.get(), 1.4f, 1.0f);
        }
    }

    @Nullable
    public static InfinityEntity of(Entity entity) {
        InfinityEntity field = FIELDS.get(entity.getUUID());
        if (field == null) return null;
        if (field.isRemoved()) { // a field can die without telling us — reap it so the map cannot leak
            FIELDS.remove(entity.getUUID());
            return null;
        }
        // only the barrier stops things — the charging ball is just a ball
        return field.isCharging() ? null : field;
    }

    /* ------------------------------------------------------------------ per tick ----------------------------------------------------- */

    public static void tick(InfinityEntity field) {
        LivingEntity caster = field.getCaster();
        // The client side only drives visuals; all physics, blocking and mana work below runs on
        // the server.
        if (field.level().isClientSide) {
            InfinityVisuals.tick(field, caster);
            return;
        }
        ServerLevel level = (ServerLevel) field.level();
        // A missing or dead caster, or one now in another level, discards the field silently,
        // without end's sound or sparks.
        if (caster == null || !caster.isAlive() || caster.level() != level) {
            field.discard();
            return;
        }
        field.setPos(caster.getX(), caster.getY(), caster.getZ());

        // While charging, the field only follows the caster, and of returns null for it so it
        // blocks nothing. For its first three ticks it is kept unconditionally; after that, a lost
        // cast discards it.
        if (field.isCharging()) {
            // interrupted: the charging field fizzles
            if (field.tickCount > 3 && !casting(caster)) {
                field.discard();
            }
            return;
        }
        // The timer counts only active ticks, so time spent charging does not shorten the barrier.
        // Running out ends it with broke=false: end sound, no sparks.
        if (field.activeTicks() >= field.getDuration()) {
            end(field, false);
            return;
        }
        // Example: duration 200 and 50 active ticks show 150 remaining.
        int remainingTicks = field.getDuration() - field.activeTicks();
        ModEffects.showInfinityTimer(caster, remainingTicks);
        // Recomputed every tick so that spared on the client can read the server's answer. A
        // player caster holds players only when the server allows PvP; any other caster needs only
        // affectPlayers.
        field.setHoldsPlayers(field.getTuning().affectPlayers()
                && (!(caster instanceof Player) || level.getServer().isPvpAllowed()));

        // Both passes may drain mana and set broken. The flag is checked only after both have run,
        // so the current tick finishes before the field breaks.
        holdProjectiles(field, caster, level);
        holdBodies(field, caster, level);

        if (field.broken) end(field, true);
    }

    /**
     * Ends Infinity and discards the field.
     *
     * @param broke true when the field broke because mana ran low, false when the timer simply elapsed
     */
    public static void end(InfinityEntity field, boolean broke) {
        // Returns early once the field is discarded, so a second call in the same tick (from
        // blocks and from tick) does nothing.
        if (field.isRemoved() || !(field.level() instanceof ServerLevel level)) return;
        Vec3 at = field.position().add(0, 1, 0);
        sound(level, at, broke ? ModSounds.INFINITY_BREAK.get() : ModSounds.INFINITY_END.get(), 1.3f, 1.0f);
        if (broke) {
            level.sendParticles(ModParticles.INFINITY_SPARK.get(), at.x, at.y, at.z, 26, 0.35, 0.6, 0.35, 0.22);
            level.sendParticles(ModParticles.INFINITY_ARC.get(), at.x, at.y, at.z, 6, 0.4, 0.7, 0.4, 0.0);
        }
        field.discard();
    }

    /** Hands every held projectile back as the field goes away; on the client, drops the field's visuals. */
    public static void letGo(InfinityEntity field) {
        if (!(field.level() instanceof ServerLevel level)) {
            InfinityVisuals.forget(field);
            return;
        }
        UUID casterId = field.getCasterId();
        // The two-argument remove leaves the map alone if start has already registered a newer
        // field for this caster.
        if (casterId != null) FIELDS.remove(casterId, field);
        // Gravity-free projectiles are dissolved only if the field had spread; otherwise they are
        // handed back like the rest.
        boolean wasUp = !field.isCharging();
        LivingEntity caster = field.getCaster();
        // Passing 0 clears the caster's timer display.
        if (caster != null) ModEffects.showInfinityTimer(caster, 0);
        for (Map.Entry<UUID, Held> entry : field.held.entrySet()) {
            Entity entity = level.getEntity(entry.getKey());
            if (entity == null || !entity.isAlive()) continue; // already gone
            Held held = entry.getValue();
            entity.setNoGravity(held.noGravity);
            if (held.noGravity && wasUp) {
                // gravity-free projectiles are dissolved rather than handed back
                level.sendParticles(ModParticles.INFINITY_SPARK.get(), entity.getX(), entity.getY(0.5), entity.getZ(), 5, 0.1, 0.1, 0.1, 0.08);
                entity.discard();
            } else if (caster != null) {
                Vec3 away = entity.position().subtract(caster.position()).multiply(1, 0, 1); // push it clear horizontally, away from the caster
                // 0.04 is a squared length, so this branch covers projectiles within 0.2 blocks of
                // the caster horizontally.
                if (away.lengthSqr() < 0.04) {
                    // right on top of the caster: pick a random direction
                    float turn = level.random.nextFloat() * 6.2832f;
                    away = new Vec3(Math.cos(turn), 0, Math.sin(turn));
                }
                // Unlike free, the projectile leaves at a fixed 0.16 blocks per tick and its
                // stored velocity is not restored.
                entity.setDeltaMovement(away.normalize().scale(0.16));
                entity.hasImpulse = true;
            } else {
                // With no caster to push away from, the projectile is simply stopped.
                entity.setDeltaMovement(Vec3.ZERO);
                entity.hasImpulse = true;
            }
        }
        field.held.clear();
        field.pressed.clear();
    }

    /* ------------------------------------------------------------------ projectiles -------------------------------------------------- */

    private static void holdProjectiles(InfinityEntity field, LivingEntity caster, ServerLevel level) {
        AABB body = caster.getBoundingBox();
        // Projectiles meet a shell padded by SHELL (0.6); bodies and melee use the smaller SKIN.
        AABB shell = body.inflate(InfinityShape.SHELL);
        double radius = field.getRadius();
        // Collects every projectile handled this tick. The sweep after the loop frees held
        // projectiles that were not reached, for example ones that left the search box.
        Set<UUID> seen = new HashSet<>();
        // the search box reaches past the field; the exact distance test below is what actually decides
        for (Projectile shot : level.getEntitiesOfClass(Projectile.class, body.inflate(radius + REACH), Entity::isAlive)) {
            Held held = field.held.get(shot.getUUID());
            // new shots from the caster or a spared owner, and shots at rest, are left alone; captured shots stay held
            if (held == null) {
                // For ownerless projectiles, spared checks the projectile itself, so IGNORED
                // projectile types still pass.
                if (shot.getOwner() == caster
                        || spared(caster, shot.getOwner() != null ? shot.getOwner() : shot, field)
                        || !flying(shot)) continue;
            }
            seen.add(shot.getUUID());
            Vec3 velocity = held != null ? held.velocity : shot.getDeltaMovement();
            Vec3 centre = shot.getBoundingBox().getCenter();
            // Points from the projectile's centre to the nearest point of the shell; its length is
            // zero once the centre lies inside the shell.
            Vec3 toward = InfinityShape.closest(shell, centre).subtract(centre);
            double far = toward.length();
            // already inside the shell: head for the body's centre instead
            Vec3 inwards = far > 1.0E-4 ? toward.scale(1 / far) : body.getCenter().subtract(centre).normalize();
            // Measured from the projectile's edge by removing half its width, so it can go
            // negative for wide projectiles.
            double gap = far - shot.getBbWidth() * 0.5;
            // Speed toward the shell per tick, taken from the stored velocity for held
            // projectiles.
            double closing = velocity.dot(inwards);
            // With radius 3 and closing 0.5, a projectile at gap 4 is still left alone, while one
            // at gap 3.4 is caught because it would enter the field this tick.
            if (closing <= 1.0E-5 || gap > radius + closing) {
                // heading away or still out of reach: let it go
                if (held != null) {
                    free(shot, held);
                    field.held.remove(shot.getUUID());
                }
                continue;
            }
            if (held == null) {
                // first contact: remember how it was flying and stop it
                held = new Held(velocity, shot.isNoGravity());
                field.held.put(shot.getUUID(), held);
                shot.setNoGravity(true);
                // Feedback and drain fire once per projectile, at capture, and not on later held
                // ticks.
                stopped(field, caster, level, centre, inwards.scale(-1.0), field.getTuning().projectilePercent());
            }
            // never let it closer than the gap it was last left at
            double least = Math.max(NEAREST, held.gap);
            if (gap < least) {
                // gap - least is negative, so moving by it along inwards pushes the projectile
                // outward until it sits exactly at least.
                Vec3 out = inwards.scale(gap - least);
                shot.setPos(shot.getX() + out.x, shot.getY() + out.y, shot.getZ() + out.z);
                gap = least;
            }
            // With radius 3, gap 1 and closing 0.5, step is 1 * 0.45 * (1/3) = 0.15, so scale is
            // 0.3 and held.gap becomes 0.85. Far out, step exceeds closing and scale caps at full
            // speed. The step shrinks toward 0 as the gap closes, so the projectile approaches the
            // shell but never reaches it.
            double scale = Math.min(1.0, InfinityShape.step(gap, radius) / closing);
            shot.setDeltaMovement(velocity.scale(scale));
            shot.hasImpulse = true;
            // where it will be left after this tick's slowed step
            held.gap = gap - closing * scale;
        }
        // Any held projectile not seen this tick is dropped from the map and, if it still exists,
        // restored.
        for (Iterator<Map.Entry<UUID, Held>> iterator = field.held.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<UUID, Held> entry = iterator.next();
            if (!seen.contains(entry.getKey())) { // no longer found near the field — give it back if it still exists
                Entity gone = level.getEntity(entry.getKey());
                if (gone != null && gone.isAlive()) free(gone, entry.getValue());
                iterator.remove();
            }
        }
    }

    /** Restore a projectile's pre-field physics so it simply resumes its flight. */
    private static void free(Entity shot, Held held) {
        // Restores both the gravity flag and the velocity captured at first contact.
        shot.setNoGravity(held.noGravity);
        shot.setDeltaMovement(held.velocity);
        shot.hasImpulse = true;
    }

    /** A projectile counts as "in flight" while it has speed and has moved, or was only just spawned. */
    private static boolean flying(Projectile shot) {
        // 1.0E-6 is a squared speed, about 0.001 blocks per tick. Projectiles under two ticks old
        // count as flying even before their first move.
        return shot.getDeltaMovement().lengthSqr() > 1.0E-6
                && (shot.getX() != shot.xo || shot.getY() != shot.yo || shot.getZ() != shot.zo || shot.tickCount < 2);
    }

    /* ------------------------------------------------------------------ bodies ------------------------------------------------------- */

    private static void holdBodies(InfinityEntity field, LivingEntity caster, ServerLevel level) {
        AABB body = caster.getBoundingBox();
        // The search reaches radius + 1 beyond the body; the real range test happens in press.
        AABB shell = body.inflate(InfinityShape.SKIN);
        double radius = field.getRadius();
        Set<UUID> seen = new HashSet<>();
        for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, body.inflate(radius + 1),
                candidate -> candidate != caster && candidate.isAlive() && !candidate.isSpectator())) {
            // Players, riders and spared entities are never pressed here. Players are still
            // stopped by the projectile and melee rules.
            if (other instanceof Player || other.isPassenger() || spared(caster, other, field)) continue;
            seen.add(other.getUUID());
            Pressed state = field.pressed.get(other.getUUID());
            if (!press(field.pressed, shell, body, radius, other)) {
                // The count is reset so that the next push fires feedback at once, since 0 % 20 ==
                // 0.
                if (state != null) state.ticks = 0;
                continue;
            }
            state = field.pressed.get(other.getUUID());
            // The post-increment fires on the 1st, 21st, 41st and later consecutive pushes, which
            // is about once a second while a body keeps leaning in.
            if (state.ticks++ % 20 == 0) {
                Vec3 out = outward(shell, body, other.getBoundingBox());
                // The spark point sits 0.15 outside the shell surface, along the push direction.
                Vec3 at = InfinityShape.closest(shell, other.getBoundingBox().getCenter()).add(out.scale(0.15));
                stopped(field, caster, level, at, out, field.getTuning().holdPercent());
            }
        }
        // anyone who left the field is free from this frame on
        field.pressed.keySet().retainAll(seen);
    }

    /**
     * Eases one body toward the shell ever more slowly, pushing it back out when it comes closer than allowed.
     *
     * @return true when the body had to be pushed back this tick
     */
    public static boolean press(Map<UUID, Pressed> states, AABB shell, AABB body, double radius, Entity other) {
        AABB box = other.getBoundingBox();
        // The length of the per-axis separation, which is 0 while the boxes overlap.
        double gap = InfinityShape.between(shell, box).length();
        Pressed state = states.get(other.getUUID());
        if (state == null) {
            if (gap > radius) return false;
            // The starting gap is floored at 0.05. A body that arrives already touching the shell
            // would otherwise record 0, get a step of 0, and never be pushed.
            state = new Pressed(Math.max(gap, 0.05));
            states.put(other.getUUID(), state);
        }
        if (gap > radius) {
            // A body that moves beyond the radius loses its state and starts fresh if it returns.
            states.remove(other.getUUID());
            return false;
        }
        // With radius 3 and state.gap 1, step is 1 * 0.12 * (1/3) = 0.04, so least is 0.96. A body
        // at 0.97 just updates the gap; a body at 0.9 is moved 0.06 back out.
        double least = state.gap - InfinityShape.step(state.gap, radius, InfinityShape.BODY_RATE);
        if (gap >= least - 1.0E-4) { // still settling at the capped rate
            state.gap = gap;
            return false;
        }
        // push out along the line between the nearest points
        Vec3 out = outward(shell, body, box);
        // MoverType.SELF makes the push collide with blocks, so the body may end up short of
        // least.
        other.move(MoverType.SELF, out.scale(least - gap));
        Vec3 velocity = other.getDeltaMovement();
        // Only the inward part of the velocity is cancelled, so sideways motion stays and bodies
        // slide along the barrier.
        double closing = -velocity.dot(out);
        if (closing > 0) other.setDeltaMovement(velocity.add(out.scale(closing)));
        // least is recorded even if a block stopped the move, so the next tick compares against it
        // again.
        state.gap = least;
        return true;
    }

    /** Outward direction from the barrier, or the horizontal centre-to-centre axis when already inside. */
    private static Vec3 outward(AABB shell, AABB body, AABB box) {
        Vec3 apart = InfinityShape.between(shell, box);
        // between's signs point from the shell toward the box, so the normalised vector faces
        // outward.
        if (apart.lengthSqr() > 1.0E-8) return apart.normalize();
        Vec3 flat = box.getCenter().subtract(body.getCenter()).multiply(1, 0, 1);
        // When both centres line up horizontally, +X is used as the direction.
        return flat.lengthSqr() > 1.0E-8 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    /* ------------------------------------------------------------------ predicates --------------------------------------------------- */

    /**
     * Does the victim's field stop this hit?
     *
     * <p>Projectiles are always stopped. Direct melee hits are stopped too, flaring the field and draining mana
     * at most once every 8 ticks per attacker.</p>
     */
    public static boolean blocks(LivingEntity victim, DamageSource source) {
        InfinityEntity field = of(victim);
        if (field == null) return false;
        // Damage tagged as bypassing invulnerability always gets through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Entity direct = source.getDirectEntity();
        // Hits with no direct entity, and self-inflicted hits, are never blocked.
        if (direct == null || direct == victim) return false;
        // The credited attacker is used when there is one; otherwise the direct entity stands in.
        Entity from = source.getEntity() != null ? source.getEntity() : direct;
        if (from == victim || spared(victim, from, field)) return false;
        // Projectile hits are blocked with no flare or drain from this method.
        if (direct instanceof Projectile) return true;
        // Counts only as a punch when a living direct attacker is also the credited one, and the
        // damage is neither spell nor explosion damage. Every other kind passes through.
        boolean punch = direct instanceof LivingEntity && direct == source.getEntity()
                && !(source instanceof SpellDamageSource) && !source.is(DamageTypeTags.IS_EXPLOSION);
        if (!punch) return false;
        ServerLevel level = (ServerLevel) field.level();
        long now = level.getGameTime();
        Long last = field.struck.get(direct.getUUID());
        // Cooldown per attacker in game ticks. Hits at 100, 104 and 108 are all blocked, but only
        // 100 and 108 flare and drain.
        if (last == null || now - last >= 8) {
            field.struck.put(direct.getUUID(), now);
            AABB shell = victim.getBoundingBox().inflate(InfinityShape.SKIN);
            // Aims 20% of the attacker's height above its centre.
            Vec3 aim = direct.getBoundingBox().getCenter().add(0, direct.getBbHeight() * 0.2, 0);
            Vec3 at = InfinityShape.closest(shell, aim);
            Vec3 out = aim.subtract(at);
            // Falls back to straight up when the aim point lies on the shell.
            out = out.lengthSqr() > 1.0E-6 ? out.normalize() : new Vec3(0, 1, 0);
            stopped(field, victim, level, at.add(out.scale(0.15)), out, field.getTuning().meleePercent());
            // Breaks at once if this drain left the field broken, without waiting for the next
            // tick.
            if (field.broken) end(field, true);
        }
        return true;
    }

    /** Should this projectile be turned away by the target's field? */
    public static boolean turnsAway(Entity target, Projectile shot) {
        InfinityEntity field = of(target);
        // Only living targets turn projectiles, and never a projectile fired by the target itself.
        if (field == null || !(target instanceof LivingEntity living) || shot.getOwner() == target) return false;
        return !spared(living, shot.getOwner() != null ? shot.getOwner() : shot, field);
    }

    /**
     * Is this entity untouched by the field's rules?
     *
     * <p>The caster itself, ignored entity types, a Mahoraga whose brain reaches through to the caster,
     * spectators, players the field may not hold, and allies are spared. A missing entity is not.</p>
     */
    public static boolean spared(LivingEntity caster, @Nullable Entity other, InfinityEntity field) {
        // A missing entity falls through as not spared, so a projectile with no owner is judged by
        // the projectile itself.
        if (other == null) return false;
        if (other == caster || other.getType().is(IGNORED)) return true;
        // A MahoragaEntity passes only when its brain reports reachesThrough for this caster.
        if (other instanceof MahoragaEntity boss) {
            var brain = boss.brain();
            if (brain != null && brain.reachesThrough(caster)) return true;
        }
        if (other instanceof Player player) {
            if (player.isSpectator()) return true;
            // on the client, trust what the server last said about holding players
            boolean held = field.level().isClientSide
                    ? field.holdsPlayers()
                    : field.getTuning().affectPlayers()
                            && (!(caster instanceof Player) || field.level().getServer().isPvpAllowed());
            if (!held) return true;
        }
        return allied(caster, other);
    }

    /** Is the other entity on the caster's side? */
    public static boolean allied(LivingEntity caster, Entity other) {
        // Checked in both directions because isAlliedTo is called on each side separately.
        if (caster.isAlliedTo(other) || other.isAlliedTo(caster)) return true;
        // Pets whose owner UUID is the caster's count as allies.
        if (other instanceof OwnableEntity pet && caster.getUUID().equals(pet.getOwnerUUID())) return true;
        if (DamageSources.isFriendlyFireBetween(other, caster)) return true;
        // players in the same FTB Teams party are allies
        return caster instanceof Player && other instanceof Player && sameParty(caster.getUUID(), other.getUUID());
    }

    /** The party check, reached reflectively: the optional integration costs nothing when no party mod is installed */
    private static boolean sameParty(UUID one, UUID two) {
        // The flag is set before the attempt, so a failed lookup is never retried.
        if (!partyLooked) {
            partyLooked = true;
            try {
                Class<?> api = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
                Object instance = api.getMethod("api").invoke(null);
                partyManager = instance.getClass().getMethod("getManager").invoke(instance);
                partyCheck = partyManager.getClass().getMethod("arePlayersInSameTeam", UUID.class, UUID.class);
                partyCheck.setAccessible(true);
            } catch (Throwable notInstalled) {
                partyCheck = null;
            }
        }
        if (partyCheck == null) return false;
        try {
            return (Boolean) partyCheck.invoke(partyManager, one, two);
        } catch (Throwable broken) {
            // A call that fails once disables the party check from then on.
            partyCheck = null;
            return false;
        }
    }

    /* ------------------------------------------------------------------ contact feedback ---------------------------------------------- */

    /**
     * A contact pulses the field, sparks where it lands, plays the stop sound at most every 2 ticks and drains mana.
     */
    private static void stopped(InfinityEntity field, LivingEntity caster, ServerLevel level, Vec3 at, Vec3 out, float percent) {
        field.pulse();
        // With a count of 0, the offsets act as the particle's direction and the last argument as
        // its speed, so one spark flies outward.
        level.sendParticles(ModParticles.INFINITY_CONTACT.get(), at.x, at.y, at.z, 0, out.x, out.y, out.z, 1);
        long now = level.getGameTime();
        // At most one stop sound every 2 game ticks per field, with pitch spread between 0.88 and
        // 1.14.
        if (now - field.lastSound >= 2) {
            field.lastSound = now;
            sound(level, at, ModSounds.INFINITY_STOP.get(), 0.9f, 0.88f + level.random.nextFloat() * 0.26f);
        }
        drain(field, caster, percent);
    }

    private static void drain(InfinityEntity field, LivingEntity caster, float percent) {
        // Only server players outside creative mode pay mana, so no other caster can break through
        // drain.
        if (percent <= 0 || !(caster instanceof ServerPlayer player) || player.getAbilities().instabuild) return;
        long now = field.level().getGameTime();
        // All contact kinds share one throttle; with the default pause of 20, at most one drain a
        // second.
        if (now - field.lastDrain < field.getTuning().drainPause()) return;
        field.lastDrain = now;
        MagicData data = MagicData.getPlayerMagicData(player);
        // Example: with max mana 200 and 10 percent, 20 is removed, never going below 0.
        data.setMana(Math.max(0, data.getMana() - percent / 100f * ManaSync.max(player)));
        ManaSync.send(player, data);
        // With the default minMana of 0, the field breaks when mana hits 0.
        if (data.getMana() <= field.getTuning().minMana()) field.broken = true;
    }

    /* ------------------------------------------------------------------ helpers ------------------------------------------------------ */

    /** Is the caster still casting Infinity? */
    private static boolean casting(LivingEntity caster) {
        MagicData data = MagicData.getPlayerMagicData(caster);
        // Requires an active cast whose spell id is Infinity's, not just any cast.
        return data.isCasting() && data.getCastingSpellId().equals(AnimeSpells.INFINITY.get().getSpellId());
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player sends the sound to everyone nearby, the caster included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
