/*
 * Builds a mask entity for the caster during a long eldritch cast and then activates it for a
 * computed number of ticks. onServerPreCast builds the entity when the hold begins and hands it to
 * HollowMaskLogic.start. onCast, on the server only, builds and starts one only if HollowMaskLogic
 * reports nothing charging for this caster, then calls activate with the duration. Cast time, buff
 * fraction and duration are read from config through param on every call, so a config change
 * applies to the next cast.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.HollowMaskEntity;
import com.oblelin.entity.HollowMaskLogic;
import com.oblelin.entity.HollowMaskShape;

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

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Hollow Mask — a long-cast eldritch spell. A mask assembles on the caster over the
 * cast time and, once the cast completes, is activated for a level-scaled duration.
 */
public class HollowMaskSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("hollow_mask");

    /**
     * Max level 10 bounds the spellLevel values that reach fraction and duration; the cooldown is
     * 60 seconds.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.COMMON)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(10)
            .setCooldownSeconds(60)
            .build();

    /**
     * The castTime of 28 ticks is only the field value; getCastTime below never reads it and
     * derives the length from config instead.
     */
    public HollowMaskSpell() {
        this.manaCostPerLevel = 12;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 28;
        this.baseManaCost = 50;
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
        return CastType.LONG; // the hold-to-charge mask growth
    }

    @Override
    public int getCastTime(int spellLevel) {
        // Converts configured seconds to ticks at 20 per second with rounding and a 10-tick floor:
        // 1.4 s gives 28 ticks, while 0.2 s gives 4 and is raised to 10. The spell level plays no
        // part.
        return Math.max(10, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20));
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("hollow_mask_cast"), false, false);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("hollow_mask_release"), true, false);
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.empty();
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Shows the buff as a percentage to one decimal, so a fraction of 0.25 reads 25.0, and the
        // active time from the same tick count that onCast passes to activate.
        return List.of(
                Component.translatable("ui.hyper_n_hieis_shenanigans.physical_damage",
                        Utils.stringTruncation(fraction(spellLevel) * 100.0, 1)),
                Component.translatable("ui.irons_spellbooks.effect_length",
                        Utils.timeFromTicks(duration(spellLevel), 1)));
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        // On the client nothing is built; the mask exists only where a ServerLevel is available.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Assemble the mask so it grows with the cast.
        HollowMaskLogic.start(serverLevel, entity, build(level, spellLevel, entity));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            // When no mask is charging for this caster, a fresh one is built and started first, so
            // in this method activate always follows a start.
            if (!HollowMaskLogic.isCharging(entity)) {
                // Nothing is charging — assemble a fresh mask.
                HollowMaskLogic.start(serverLevel, entity, build(level, spellLevel, entity));
            }
            HollowMaskLogic.activate(entity, duration(spellLevel));
        }
        // The base onCast runs after activation and on both sides.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private HollowMaskEntity build(Level level, int spellLevel, LivingEntity caster) {
        HollowMaskEntity mask = new HollowMaskEntity(level);
        // The charge length is the caster's effective cast time with a 4-tick floor. The variant
        // index is drawn from 0 to VARIANTS.length - 1 by the level's random source.
        mask.begin(caster,
                Math.max(4, this.getEffectiveCastTime(spellLevel, caster)),
                level.random.nextInt(HollowMaskShape.VARIANTS.length),
                new HollowMaskShape.Tuning((float) fraction(spellLevel)));
        return mask;
    }

    /** Buff fraction at this level, between the configured buff percents. */
    public double fraction(int spellLevel) {
        // The same value feeds both the tooltip percentage and the mask's tuning, so the two
        // always agree.
        return HollowMaskShape.fraction(spellLevel, getMaxLevel(),
                param(SpellParams.BUFF_PERCENT), param(SpellParams.BUFF_PERCENT_MAX));
    }

    private int duration(int spellLevel) {
        // Linear in level: base seconds at level 1 plus one step per level above it, converted to
        // ticks with a 40-tick floor. Base 10 s, step 2 s, level 4 gives 16 s, or 320 ticks.
        double seconds = param(SpellParams.DURATION_SECONDS)
                + param(SpellParams.DURATION_SECONDS_PER_LEVEL) * (spellLevel - 1);
        return Math.max(40, (int) Math.round(seconds * 20));
    }

    private double param(SpellConfigParameter<Double> param) {
        // Stored values are clamped to 0 through 512; a missing value falls back to the
        // parameter's default, which is returned without clamping.
        Double value = (Double) SpellConfigManager.getSpellConfigValue(this, param);
        return value == null ? param.defaultValue().get() : Mth.clamp(value, 0.0, 512.0);
    }
}
