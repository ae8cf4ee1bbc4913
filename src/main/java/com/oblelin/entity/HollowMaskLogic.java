/*
 * Keeps one mask per caster in a static map keyed by the caster's UUID and drives each mask
 * through its lifecycle. The lifecycle runs charging, then active, then shattering, then
 * discarded. start registers and spawns a mask, and activate turns a charging mask active and
 * applies the buff. tick runs every entity tick: the client only updates visuals, while the server
 * makes the mask follow the caster, plays staged crack sounds, shows the remaining time and strips
 * the buff once the shatter time passes. letGo is the cleanup path for a mask entity that
 * disappears, undoing the map entry, buff and timer.
 */
package com.oblelin.entity;

import com.oblelin.client.HollowMaskVisuals;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModEffects;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Controls the mask entity once it exists, including its links to the caster and its lifetime. */
public final class HollowMaskLogic {

    /**
     * Caster UUID to that caster's current mask; entries for removed masks are pruned lazily in of
     * and letGo.
     */
    private static final Map<UUID, HollowMaskEntity> MASKS = new HashMap<>();

    private HollowMaskLogic() {}

    /** Adds a freshly created mask to the world and starts it forming on the caster. */
    public static void start(ServerLevel level, LivingEntity caster, HollowMaskEntity mask) {
        // Only one mask per caster: any earlier mask is discarded before the new one is spawned
        // and takes its map slot.
        HollowMaskEntity stale = MASKS.remove(caster.getUUID());
        if (stale != null) stale.discard();

        // The position is set before the entity is added so it appears on the caster rather than
        // at the origin.
        mask.setPos(caster.getX(), caster.getY(), caster.getZ());
        level.addFreshEntity(mask);

        MASKS.put(caster.getUUID(), mask);

        sound(level, caster, ModSounds.HOLLOW_MASK_FORM.get(), 1.2F, 1.0F);
    }

    public static boolean isCharging(LivingEntity caster) {
        HollowMaskEntity mask = MASKS.get(caster.getUUID());
        // False when the caster has no mask, or when the mask is already removed.
        return mask != null && !mask.isRemoved() && mask.isCharging();
    }

    /** Turns a charging mask active for the given duration and applies its buff to the caster. */
    public static void activate(LivingEntity caster, int durationTicks) {
        HollowMaskEntity mask = MASKS.get(caster.getUUID());
        // Ignored unless a live mask is still charging, so no buff is applied without a matching
        // mask.
        if (mask == null || mask.isRemoved() || !mask.isCharging()) return;

        mask.activate(durationTicks);
        // buffOn tells tick to show the timer and later strip the buff exactly once.
        mask.buffOn = true;
        MaskBuff.apply(caster, mask.getTuning().fraction());
    }

    @Nullable
    public static HollowMaskEntity of(LivingEntity caster) {
        HollowMaskEntity mask = MASKS.get(caster.getUUID());
        if (mask == null) return null;

        // A removed mask is dropped from the map here so later lookups skip the check.
        if (mask.isRemoved()) {
            MASKS.remove(caster.getUUID());
            return null;
        }

        return mask;
    }

    /** Runs for the mask while it lives. */
    public static void tick(HollowMaskEntity mask) {
        LivingEntity caster = mask.getCaster();

        if (mask.level().isClientSide) {
            HollowMaskVisuals.tick(mask, caster);

            return;
        }

        ServerLevel level = (ServerLevel) mask.level();

        // Missing caster or caster in another level: the mask is discarded without running the
        // shatter sequence.
        if (caster == null || caster.level() != level) {
            mask.discard();

            return;
        }

        long now = level.getGameTime();

        if (mask.isCharging()) {
            // leaving the spell before the charge completes drops the mask.
            if (mask.tickCount > 3 && !casting(caster)) {
                mask.discard();
            } else {
                mask.setPos(caster.getX(), caster.getY(), caster.getZ());
            }
            return;
        }

        // death breaks the mask even before the timer runs out.
        if (!caster.isAlive()) end(mask);

        long shatterAt = mask.getShatterAt();

        if (now < shatterAt) {
            // the mask follows the caster.
            mask.setPos(caster.getX(), caster.getY(), caster.getZ());
            sounds(level, mask, caster, now, shatterAt);

            // the caster sees how long the mask has left.
            if (mask.buffOn) {
                // Positive here since now < shatterAt; for example shatterAt 500 and now 460 shows
                // 40 ticks.
                int remainingTicks = (int) (shatterAt - now);
                ModEffects.showHollowMaskTimer(caster, remainingTicks);
            }

            return;
        }

        // time is up: strip the buff and play the shatter, then let the shards finish and clean up.
        if (mask.buffOn) {
            // Cleared first so the buff removal, timer reset and shatter sound happen only on the
            // first tick past shatterAt.
            mask.buffOn = false;
            MaskBuff.remove(caster);
            ModEffects.showHollowMaskTimer(caster, 0);
            sound(level, caster, ModSounds.HOLLOW_MASK_SHATTER.get(), 1.3F, 1.0F);
        }

        // The entity lingers for the SHATTER run plus two ticks; with shatterAt 500 it is
        // discarded at tick 524 or later.
        if (now >= shatterAt + HollowMaskShape.SHATTER + 2) {
            mask.discard();
        }
    }

    /** Plays the escalating face-crack as the mask approaches its end. */
    private static void sounds(ServerLevel level, HollowMaskEntity mask, LivingEntity caster, long now, long shatterAt) {
        // Cracking never starts before the form finishes: began 0, castTicks 20, shatterAt 200
        // gives crackAt 170, while shatterAt 40 gives crackAt 20.
        long crackAt = Math.max(mask.getBegan() + mask.getCastTicks(),
                shatterAt - HollowMaskShape.CRACK);

        long since = now - crackAt;

        // three stages so the breakdown feels like it escalates rather than clicking once.
        int[] at = { 3, 13, 22 };
        float[] pitch = { 0.9F, 1.0F, 1.12F };

        // soundStage lives on the mask, so each stage fires once and at most one per tick; with
        // crackAt 170 they fire at ticks 173, 183 and 192.
        if (mask.soundStage >= at.length || since < at[mask.soundStage]) return;

        sound(level, caster, ModSounds.HOLLOW_MASK_CRACK.get(), 1.0F, pitch[mask.soundStage]);
        mask.soundStage++;
    }

    /** Breaks the mask ahead of its timer; a mask still charging is simply removed. */
    public static void end(HollowMaskEntity mask) {
        // Only the server changes mask state.
        if (mask.isRemoved() || mask.level().isClientSide) return;

        if (mask.isCharging()) mask.discard();
        else mask.breakAt(mask.level().getGameTime());
    }

    /**
     * Drops the buff and timer before the mask entity disappears.
     * <p>
     * The entity can vanish without shattering; cleaning up here keeps the caster from holding on to its
     * power or its timer.
     */
    public static void letGo(HollowMaskEntity mask) {
        if (mask.level().isClientSide) return;

        UUID casterId = mask.getCasterId();
        // The two-argument remove clears the entry only if it still maps to this mask, so
        // discarding a stale mask in start does not unregister its replacement.
        if (casterId != null) MASKS.remove(casterId, mask);

        LivingEntity caster = mask.getCaster();
        if (caster != null) {
            MaskBuff.remove(caster);
            ModEffects.showHollowMaskTimer(caster, 0);
        }
    }

    /**
     * True only while the caster is actively casting the hollow mask spell itself, matched by
     * spell id.
     */
    private static boolean casting(LivingEntity caster) {
        MagicData data = MagicData.getPlayerMagicData(caster);

        return data.isCasting()
                && data.getCastingSpellId().equals(AnimeSpells.HOLLOW_MASK.get().getSpellId());
    }

    private static void sound(ServerLevel level, LivingEntity at, SoundEvent sound, float volume, float pitch) {
        Vec3 head = at.getEyePosition();

        // A null player means every nearby player hears it, the caster included, from the caster's
        // eye height.
        level.playSound(null, head.x, head.y, head.z, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
