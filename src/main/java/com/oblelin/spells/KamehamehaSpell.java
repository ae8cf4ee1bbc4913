/*
 * Defines a charged beam spell that runs in two server-side phases joined by a static map keyed by
 * caster UUID. When casting starts, onServerPreCast discards any earlier orb of that caster,
 * spawns a new KamehamehaEntity at the hip and records it in the map. When the cast completes,
 * onCast takes the orb back out of the map, moves it to the muzzle along the caster's current view
 * and releases it with a shape and a damage tuning built from config rows. If the first phase
 * never ran, onCast builds an orb with no charge instead. Every tuning value is read through param
 * or flag at call time, so the tooltip and the next cast both follow config edits.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.KamehamehaEntity;
import com.oblelin.entity.KamehamehaLogic;
import com.oblelin.entity.KamehamehaShape;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Kamehameha — a long-charged beam. {@link #onServerPreCast} spawns a
 * {@link KamehamehaEntity} that charges at the caster's hip, and
 * {@link #onCast} moves it to the muzzle and releases it with the configured
 * shape and tuning. Tuning values come from the spell config via {@link #param}.
 */
public class KamehamehaSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("kamehameha");
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(125)
            .build();

    /** Caster UUID → the orb charging for them. */
    private static final Map<UUID, KamehamehaEntity> CHARGING = new HashMap<>();

    /**
     * AbstractSpell scales the mana and spell power fields per level, and spell power feeds
     * getDamage. The castTime field is not read by getCastTime below, which takes its value from
     * the config instead.
     */
    public KamehamehaSpell() {
        this.baseManaCost = 260;
        this.manaCostPerLevel = 70;
        this.baseSpellPower = 30;
        this.spellPowerPerLevel = 12;
        this.castTime = 60;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public CastType getCastType() {
        // LONG: hold to charge, the beam fires when the cast completes.
        return CastType.LONG;
    }

    /**
     * The spell level is ignored here. For example, 3.0 seconds gives 60 ticks, and 0.01 seconds
     * rounds to 0 and is raised to 1.
     */
    @Override
    public int getCastTime(int spellLevel) {
        // Configured charge time in ticks, at least one tick.
        return Math.max(1, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20));
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("kamehameha_charge"), false, true);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("kamehameha_fire"), true, true);
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(ModSounds.KAMEHAMEHA_CHARGE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float d = getDamage(spellLevel, caster);
        // Total damage: burst + every beam tick after the first + detonation.
        int ticks = Math.max(20, (int) Math.round(param(SpellParams.BEAM_SECONDS) * 20));
        // The gap is floored at 1 so the division on the next line can never divide by zero.
        int tickGap = Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20));
        // This is ceiling division. For example, 60 beam ticks with a gap of 5 gives 12 damage
        // ticks, minus the first gives 11. A beam shorter than one gap gives 1 - 1 = 0.
        int dmgTicks = Math.max(0, (ticks + tickGap - 1) / tickGap - 1);
        // The config damage values are multipliers on spell power. For example, with d = 30, burst
        // 2, tick 0.5 over 11 ticks and detonation 4, the total is 30 × (2 + 5.5 + 4) = 345.
        float peak = d * (float) (param(SpellParams.BURST_DAMAGE)
                + param(SpellParams.BEAM_TICK_DAMAGE) * dmgTicks
                + param(SpellParams.DETONATION_DAMAGE));
        // The damage rows are scaled by spell power, while range and radius are raw config values.
        // Every row is truncated to one decimal.
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage",
                        Utils.stringTruncation(peak, 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.burst_damage",
                        Utils.stringTruncation(d * param(SpellParams.BURST_DAMAGE), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.tick_damage",
                        Utils.stringTruncation(d * param(SpellParams.BEAM_TICK_DAMAGE), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.blast_damage",
                        Utils.stringTruncation(d * param(SpellParams.DETONATION_DAMAGE), 1)),
                Component.translatable("ui.irons_spellbooks.distance",
                        Utils.stringTruncation(param(SpellParams.RANGE), 1)),
                Component.translatable("ui.irons_spellbooks.radius",
                        Utils.stringTruncation(param(SpellParams.BEAM_RADIUS), 1))
        );
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        // super still runs on the client, but the orb bookkeeping happens only on a ServerLevel.
        if (!(level instanceof ServerLevel)) return;

        // Any stale orb of this caster goes first — one orb per caster.
        KamehamehaEntity stale = CHARGING.remove(entity.getUUID());
        if (stale != null) stale.discard();

        KamehamehaEntity orb = new KamehamehaEntity(level);
        // The charge length is this caster's effective cast time, never under 4 ticks.
        orb.beginCharge(entity, Math.max(4, getEffectiveCastTime(spellLevel, entity)));
        // Spawn at the hip so the orb starts where it charges.
        Vec3 hip = KamehamehaLogic.hip(entity);
        orb.moveTo(hip.x, hip.y, hip.z);
        level.addFreshEntity(orb);
        // The orb is recorded only after it is in the level, so onCast can find it under the same
        // UUID.
        CHARGING.put(entity.getUUID(), orb);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Removing the entry here means the map never keeps an orb after release.
        KamehamehaEntity orb = CHARGING.remove(entity.getUUID());
        // No live orb means the charge phase never ran — create one on the spot.
        if (orb == null || orb.isRemoved()) {
            orb = new KamehamehaEntity(level);
            // A charge of 0 ticks is passed because no charge time elapsed for this orb; the
            // muzzle move below positions it.
            orb.beginCharge(entity, 0);
            level.addFreshEntity(orb);
        }

        // Aim along the caster's current view direction.
        float yaw = entity.getYRot();
        float pitch = entity.getXRot();
        // directionFromRotation takes pitch before yaw and returns a unit vector, so recoil below
        // scales directly by the tuning value.
        Vec3 aim = Vec3.directionFromRotation(pitch, yaw);
        Vec3 muzzle = KamehamehaLogic.muzzle(entity, aim);
        orb.moveTo(muzzle.x, muzzle.y, muzzle.z);

        // The six values are passed positionally in the order KamehamehaShape.of expects; swapping
        // two rows would silently mix up radius, range, speed and the timings.
        KamehamehaShape shape = KamehamehaShape.of(
                param(SpellParams.BEAM_RADIUS),
                param(SpellParams.RANGE),
                param(SpellParams.BEAM_SPEED),
                param(SpellParams.BEAM_SECONDS),
                param(SpellParams.SWELL_SECONDS),
                param(SpellParams.AFTERMATH_SECONDS)
        );
        // The tick gap is converted with the same rounding and floor as in getUniqueInfo, so the
        // tooltip count matches the beam.
        KamehamehaShape.Tuning tuning = new KamehamehaShape.Tuning(
                (float) param(SpellParams.BEAM_TICK_DAMAGE),
                Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20)),
                (float) param(SpellParams.BURST_DAMAGE),
                (float) param(SpellParams.DETONATION_DAMAGE),
                (float) param(SpellParams.DETONATION_RADIUS),
                (float) param(SpellParams.KNOCKBACK),
                (float) param(SpellParams.RECOIL),
                flag(SpellParams.ROOT_CASTER)
        );
        // The plain spell-power damage goes in alongside the multipliers in tuning, the same base
        // the tooltip multiplies.
        orb.release(entity, yaw, pitch, shape, getDamage(spellLevel, entity), tuning);

        if (tuning.recoil() > 0f) {
            // Push the caster opposite the aim; aiming down adds some upward lift.
            Vec3 kick = new Vec3(-aim.x, Math.max(0.0, -aim.y) * 0.4, -aim.z).scale(tuning.recoil());
            // Add onto the current motion and force a movement re-sync.
            entity.setDeltaMovement(entity.getDeltaMovement().add(kick));
            entity.hurtMarked = true;
        }

        // super.onCast runs only after the beam is released and any recoil is applied.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        // A cancelled charge never reaches onCast, so its orb is taken out of the map and discarded here.
        if (cancelled) {
            KamehamehaEntity orb = CHARGING.remove(entity.getUUID());
            if (orb != null) orb.discard();
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    /**
     * Both the tooltip and the released beam take their damage base from here.
     */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        return getSpellPower(spellLevel, caster);
    }

    /**
     * Current value of a config row: the saved value clamped to 0..512, or the
     * parameter's default when none is saved.
     */
    private double param(SpellConfigParameter<Double> key) {
        Double saved = SpellConfigManager.getSpellConfigValue(this, key);
        // Only saved values are clamped, so a parameter default outside 0..512 passes through
        // unchanged.
        return saved == null ? key.defaultValue().get() : Mth.clamp(saved, 0.0, 512.0);
    }

    /**
     * Same lookup as param for boolean rows, with no clamping.
     */
    private boolean flag(SpellConfigParameter<Boolean> key) {
        Boolean saved = SpellConfigManager.getSpellConfigValue(this, key);
        return saved == null ? key.defaultValue().get() : saved;
    }
}
