/*
 * Casts a ring of gaster blasters around an aimed point in one instant cast. Every tuning value is
 * read through param, turned from seconds into ticks (times 20) with a floor, and packed into a
 * GasterBlasterShape for timing and radii and a GasterBlasterLogic.Tuning for damage and
 * knockback. A BadTimeRing is then built from these, along with the caster, the ring centre, the
 * blaster count and the starting angle, and started at tick 0 before the base cast handling runs.
 * The tooltip repeats the same tick conversions, so its figures match the blasters a cast really
 * spawns.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BadTimeRing;
import com.oblelin.entity.GasterBlasterLogic;
import com.oblelin.entity.GasterBlasterShape;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Bad Time's Gaster Blaster ring.
 *
 * <p>Instant cast. Summons a ring of {@code blaster_count} gaster blasters
 * around the targeted spot, which then fire their beams in sequence.</p>
 */
public class BadTimeSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("bad_time");

    /**
     * Max level is 1 and every per-level field below is zero, so power and mana do not scale with
     * level.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(60)
            .build();

    /**
     * Power is a flat 18 and mana a flat 300; castTime 0 agrees with the INSTANT cast type.
     */
    public BadTimeSpell() {
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 18;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
        this.baseManaCost = 300;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    public CastType getCastType() {
        return CastType.INSTANT;
    }

    public Optional<SoundEvent> getCastStartSound() {
        return Optional.empty();
    }

    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    /**
     * The worst case is per-shot power times the blast factor, times the number of damage ticks,
     * times the blaster count. For example, with power 18, BLAST_DAMAGE 1.0, 10 damage ticks and 5
     * blasters, the total is 18 * 1 * 10 * 5 = 900.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float perShot = getDamage(spellLevel, caster);
        // This uses the same conversion as onCast, with a floor of 4 ticks, so the tooltip matches
        // the real beam. For example, 1.5 s becomes 30 ticks and 0.1 s becomes 2, which is raised
        // to 4.
        int beamTicks = Math.max(4, (int) Math.round(param(SpellParams.BEAM_SECONDS) * 20.0));
        // The interval is at least 1 tick, so damageTickCount is never given a zero step.
        int tickEvery = Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20.0));
        int damageTicks = GasterBlasterShape.damageTickCount(beamTicks, tickEvery);
        float worst = perShot * (float) param(SpellParams.BLAST_DAMAGE) * damageTicks * count();
        return List.of(
                Component.translatable("ui.hyper_n_hieis_shenanigans.up_to_damage",
                        Utils.stringTruncation(worst, 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.blaster_count", count()),
                Component.translatable("ui.hyper_n_hieis_shenanigans.gaster_beam_damage",
                        Utils.stringTruncation(perShot * param(SpellParams.BEAM_TICK_DAMAGE), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.gaster_blast_damage",
                        Utils.stringTruncation(perShot * param(SpellParams.BLAST_DAMAGE), 1)),
                Component.translatable("ui.irons_spellbooks.distance",
                        Utils.stringTruncation(param(SpellParams.RANGE), 1)),
                Component.translatable("ui.irons_spellbooks.radius",
                        Utils.stringTruncation(param(SpellParams.RING_RADIUS), 1)));
    }

    /**
     * Updates the targeting reticle; never blocks the cast.
     */
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // The cast to int truncates the range, so 24.9 becomes 24 for the reticle. Because the
        // method always returns true, targeting only marks the aim and never stops the cast.
        Utils.preCastTargetHelper(level, entity, playerMagicData, this,
                (int) param(SpellParams.RANGE), GasterBlasterShape.TARGET_AIM_ASSIST, false);
        return true;
    }

    public float findTargetRange() {
        return (float) param(SpellParams.RANGE);
    }

    public Vector3f getTargetingColor() {
        return GasterBlasterShape.createBeamColour();
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // The summon, formation and beam phases each last at least 4 ticks, and the leave phase at
        // least 8.
        GasterBlasterShape shape = new GasterBlasterShape(
                Math.max(4, (int) Math.round(param(SpellParams.SUMMON_SECONDS) * 20.0)),
                Math.max(4, (int) Math.round(param(SpellParams.FORMATION_SECONDS) * 20.0)),
                Math.max(4, (int) Math.round(param(SpellParams.BEAM_SECONDS) * 20.0)),
                Math.max(8, (int) Math.round(param(SpellParams.LEAVE_SECONDS) * 20.0)),
                (float) param(SpellParams.BEAM_RADIUS), (float) param(SpellParams.BLAST_RADIUS));
        GasterBlasterLogic.Tuning tuning = new GasterBlasterLogic.Tuning(
                (float) param(SpellParams.BEAM_TICK_DAMAGE),
                Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20.0)),
                (float) param(SpellParams.BLAST_DAMAGE),
                (float) param(SpellParams.KNOCKBACK),
                this);
        float range = (float) param(SpellParams.RANGE);
        // ringCentre works out the centre from the caster's targeting data and the configured
        // range.
        Vec3 centre = GasterBlasterLogic.ringCentre(entity, playerMagicData, range);
        // This is the angle of the caster as seen from the centre, in radians, so the ring's
        // starting angle points back toward the caster.
        double startAngle = Mth.atan2(entity.getZ() - centre.z, entity.getX() - centre.x);
        // Keeps the sequence step inside the blaster's lifetime.
        int sequenceTicks = Mth.clamp(
                (int) Math.round(param(SpellParams.SEQUENCE_SECONDS) * 20.0),
                1, shape.lifetime() - 1);

        // The sequence step was clamped to the range 1 to lifetime minus 1 above. For example,
        // with a lifetime of 40 ticks and SEQUENCE_SECONDS of 3 (60 ticks), the step becomes 39.
        BadTimeRing ring = new BadTimeRing(entity, shape, tuning,
                getDamage(spellLevel, entity), range, centre, count(),
                (float) param(SpellParams.RING_RADIUS),
                (float) param(SpellParams.RING_HEIGHT),
                (float) param(SpellParams.LANDING_RADIUS),
                startAngle, sequenceTicks);
        // The ring starts at tick 0 during the cast itself, and only then does the base onCast
        // run.
        ring.call(level, 0);
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Damage per shot is simply the spell power for this level and caster.
     */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        return getSpellPower(spellLevel, caster);
    }

    /**
     * The count is rounded and has a floor of 1. For example, 0.4 gives 1 and 5.6 gives 6.
     */
    private int count() {
        return Math.max(1, (int) Math.round(param(SpellParams.BLASTER_COUNT)));
    }

    /**
     * When no value is configured, the key's default is used as it is. A configured value is
     * clamped to the range 0 to 512.
     */
    private double param(SpellConfigParameter<Double> key) {
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null
                ? key.defaultValue().get()
                : Mth.clamp(value, 0.0, 512.0);
    }
}
