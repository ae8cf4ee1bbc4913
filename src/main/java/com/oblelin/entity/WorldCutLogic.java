/*
 * Drives one World Cutting Slash entity every tick on both sides. The client only forwards to the
 * visuals. The server first pins the charging cut in front of its caster. After launch it sweeps a
 * bowed, widening sheet forward over a fixed number of travel ticks. Each sweep tick gathers
 * living bodies and projectiles in a prefilter box, tests them with inSheet, filters them through
 * allowed, and hands hits to Severance. The cut's hitTargets set is the state carried between
 * ticks, so a body is cut at most once per flight.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.WorldCutVisuals;
import com.oblelin.registry.AnimeSpells;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ticks the World Cutting Slash. On the client the work is handed to
 * {@link WorldCutVisuals}; on the server the cut is held while charging,
 * then severs what its sheet passes over while it travels.
 */
public final class WorldCutLogic {

    private WorldCutLogic() {
    }

    /**
     * The phase comes from tickCount measured against the launch tick: while charging the cut is
     * held, after launch sever runs for fly values 0 to travel-1, and the entity is removed at
     * lifetime. For launch 100, travel 20 and tear 30, severing covers ticks 100 to 119 and the
     * cut is discarded at tick 164 (100+20+30+14).
     */
    public static void tick(WorldCutEntity cut) {
        WorldCutShape s = cut.getShape();
        int age = cut.tickCount;
        if (cut.level().isClientSide) {
            WorldCutVisuals.tick(cut, s, age);
            return;
        }
        if (cut.isCharging()) {
            holdInHand(cut, s);
            return;
        }
        int fly = age - cut.getLaunch();
        int travel = cut.travelTicks();
        if (fly < travel) {
            sever(cut, s, fly, travel);
        }
        if (age >= s.lifetime(cut.getLaunch(), travel)) {
            cut.discard();
        }
    }

    /**
     * The point the cut is held at: out in front of the chest about arm's
     * length, tilted by half the caster's pitch.
     */
    public static Vec3 focus(LivingEntity caster) {
        // With the pitch halved, looking straight down at 90 degrees tilts the hold point only 45
        // degrees; the chest point is 0.35 below eye height and the cut sits 1.6 blocks out along
        // that tilted look.
        Vec3 look = Vec3.directionFromRotation(caster.getXRot() * 0.5F, caster.getYRot());
        Vec3 chest = caster.position().add(0, caster.getEyeHeight() - 0.35, 0);
        return chest.add(look.scale(1.6));
    }

    // Keeps the charging cut at the caster's hands; it is discarded once the
    // caster dies, stops casting the spell, or the charge runs too long.
    private static void holdInHand(WorldCutEntity cut, WorldCutShape s) {
        LivingEntity caster = cut.getCaster();
        int age = cut.tickCount;
        // The first 10 ticks are a grace window before the casting check applies, and kept skips
        // that check entirely, but the charge+60 cap always holds; with the smallest shape the
        // floors allow (charge 26 ticks) a held cut lasts at most 86 ticks.
        boolean held = caster != null && caster.isAlive()
                && age <= s.charge() + 60
                && (age <= 10 || cut.kept || casting(caster));
        if (!held) {
            cut.discard();
            return;
        }
        Vec3 focus = focus(caster);
        // Position and rotation are copied every tick, so the cut follows the caster until launch.
        cut.setPos(focus.x, focus.y, focus.z);
        cut.setYRot(caster.getYRot());
        cut.setXRot(caster.getXRot());
        // A fresh 8-tick effect every 5 ticks overlaps the previous one, so the slow never lapses;
        // amplifier 3 is level IV, and the two false flags make it non-ambient and hide its
        // particles.
        if (cut.getTuning().slowCaster() && age % 5 == 0) {
            // The caster is slowed while holding the charge.
            caster.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 8, 3, false, false));
        }
    }

    private static boolean casting(LivingEntity caster) {
        MagicData data = MagicData.getPlayerMagicData(caster);
        // Only the World Cutting Slash counts, so once past the grace window and not kept, casting
        // any other spell discards the held cut.
        return data.isCasting() && data.getCastingSpellId().equals(AnimeSpells.WORLD_CUTTING_SLASH.get().getSpellId());
    }

    private static void sever(WorldCutEntity cut, WorldCutShape s, int fly, int travel) {
        CutPlane plane = cut.getPlane();
        WorldCutShape.Tuning tun = cut.getTuning();
        ServerLevel level = (ServerLevel) cut.level();

        Vec3 origin = cut.position();
        float range = cut.flightDistance();
        // The spine of the plane at full width, halfway along its range.
        Vec3 spine = plane.at(plane.range * 0.5, 0, 0);
        // halfFar is half of plane.range, while the edge is measured against flightDistance; on
        // the last travel tick front is the full range even if speed*(fly+1) falls short, and
        // otherwise with speed 2 at fly 3 it is min(range, 8).
        float halfFar = (float) plane.range * 0.5F;
        // How far the leading edge reaches by the end of this tick.
        double front = fly + 1 >= travel ? range : Math.min(range, s.speed * (fly + 1));
        // The prefilter covers the full width, the bow and the height of the
        // wall, with a margin.
        AABB box = new AABB(origin, spine).inflate(halfFar + 2.0F + s.curve, plane.halfHeight + 2.0,
                halfFar + 2.0F + s.curve);
        LivingEntity caster = cut.getCaster();
        // Half the tuned thickness is the slack inSheet allows past either edge; the default
        // thickness 3 gives 1.5 blocks.
        double cushion = tun.thickness() * 0.5;
        // count starts from the hits of earlier ticks, so maxTargets caps the flight as a whole,
        // not each tick.
        int count = cut.hitTargets().size();
        // Excluding the caster and every UUID already in hitTargets is what keeps each body to one
        // cut per flight.
        List<LivingEntity> living = level.getEntitiesOfClass(
                LivingEntity.class, box,
                le -> le != caster && le.isAlive() && !le.isSpectator()
                        && !cut.hitTargets().contains(le.getUUID()));
        for (LivingEntity target : living) {
            // Once the cap is reached the rest of the list is skipped, and every later tick breaks
            // at once too, since count never falls.
            if (count >= tun.maxTargets()) {
                break;
            }
            if (!inSheet(plane, s, target, origin, spine, range, front, cushion, halfFar)) {
                continue;
            }
            if (!allowed(cut, caster, target, level)) {
                continue;
            }
            // The UUID is recorded before damage is dealt, so a body whose hit does not land is
            // still never tried again.
            cut.hitTargets().add(target.getUUID());
            count++;
            Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
            DamageSource source = AnimeSpells.WORLD_CUTTING_SLASH.get()
                    .getDamageSource(cut, caster != null ? caster : cut);
            boolean landed = Severance.cut(target, cut.getDamage() * tun.damage(), source, tun);
            // Survivors are pushed up or down away from the cut's spine and
            // along its heading.
            if (landed && target.isAlive() && tun.push() > 0.0F) {
                // With the default push 0.35 this adds 0.21 up or down and 0.14 along
                // plane.forward; setting hurtMarked makes the server send the new velocity to the
                // client.
                boolean above = center.y >= spine.y;
                Vec3 apart = new Vec3(0, (above ? 1 : -1) * tun.push() * 0.6, 0)
                        .add(plane.forward.scale(tun.push() * 0.4));
                target.setDeltaMovement(target.getDeltaMovement().add(apart));
                target.hurtMarked = true;
            }
        }

        // Projectiles not fired by the caster are destroyed where the sheet
        // passes them.
        if (tun.cutProjectiles()) {
            // With a null caster this predicate passes only projectiles that report an owner, so
            // ownerless ones are left alone.
            for (Projectile proj : level.getEntitiesOfClass(Projectile.class, box,
                    p -> p.getOwner() != caster)) {
                if (inSheet(plane, s, proj, origin, spine, range, front, cushion, halfFar)) {
                    proj.discard();
                }
            }
        }

        // Logged once per flight, on the last travel tick.
        if (fly == travel - 1) {
            ObleLinCommon.LOGGER.debug("World Cutting Slash landed at {}: {} targets cut for {} damage",
                    spine, cut.hitTargets().size(), cut.getDamage() * tun.damage());
        }
    }

    /**
     * Whether this body lies inside the part of the sheet the cut has swept
     * by this tick: within the bowed width, behind the leading edge and
     * within the wall's height.
     */
    private static boolean inSheet(CutPlane plane, WorldCutShape s, Entity target, Vec3 origin, Vec3 spine,
            float range, double front, double cushion, float halfFar) {
        // The body is tested at mid-height, and reach, half its box width, widens every horizontal
        // bound by the body's own size.
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
        double reach = target.getBbWidth() * 0.5;
        // along is the distance ahead of the origin on plane.forward, and across is the sideways
        // distance from the spine on plane.direction; path and now are fractions of range clamped
        // to 0..1.
        double along = center.subtract(origin).dot(plane.forward);
        float path = (float) Math.max(0.0, Math.min(1.0, along / range));
        double across = Math.abs(center.subtract(spine).dot(plane.direction));
        float now = (float) Math.max(0.0, Math.min(1.0, front / range));
        double wide = s.halfWidth(now, halfFar);
        if (across > wide + reach) {
            return false;
        }
        // The edge lags behind at the sides by the bow, both now and once landed.
        double u = Math.min(1.0, across / Math.max(1.0, wide));
        double nowBow = s.bow(now) * u * u;
        double full = Math.min(1.0, across / halfFar);
        double eventual = s.curve * full * full;
        // A body is rejected if it is more than a block behind the origin, past the moving edge,
        // or past where the edge will finally land; cushion lets bodies up to half the thickness
        // beyond either edge still count.
        if (along + reach < -1.0
                || along - reach > front - nowBow + cushion
                || along - reach > range - eventual + cushion) {
            return false;
        }
        // The wall's centre height runs from the origin's height to the spine's.
        double height = origin.y + (spine.y - origin.y) * path;
        // The vertical test allows the wall's half height plus half the body's height.
        return Math.abs(center.y - height) <= plane.halfHeight + target.getBbHeight() * 0.5;
    }

    private static boolean allowed(WorldCutEntity cut, LivingEntity caster,
            LivingEntity target, ServerLevel level) {
        WorldCutShape.Tuning tun = cut.getTuning();
        // Players are gated first by affectPlayers and then by PvP, and the PvP setting is read
        // only when the caster is a player, so a mob caster or a casterless cut hits players
        // whenever affectPlayers holds; a casterless cut also skips the ally check.
        if (target instanceof Player) {
            if (!tun.affectPlayers()) {
                return false;
            }
            // PvP stays the server's call when this is a player's spell.
            if (caster instanceof Player && !level.getServer().isPvpAllowed()) {
                return false;
            }
        }
        // Allies are only cut when the tuning allows it.
        return tun.affectAllies() || caster == null || !InfinityLogic.allied(caster, target);
    }
}
