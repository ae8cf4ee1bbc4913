/*
 * Charges a field entity around the caster during a long ender cast, then activates it for a
 * level-based time. onServerPreCast builds the field and hands it to InfinityLogic.start. onCast,
 * on the server, builds and starts one only if InfinityLogic reports nothing charging, then calls
 * activate. All mana costs are the configured percents scaled by drain, which falls with level,
 * and every number is read from config on each call.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.InfinityEntity;
import com.oblelin.entity.InfinityLogic;
import com.oblelin.entity.InfinityShape;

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
 * INFINITY — a long-cast ender spell. A field charges around the caster during the
 * cast and is then activated for a level-scaled duration, draining the caster's mana
 * as it stops projectiles and melee. See {@link InfinityLogic}.
 *
 * Every balance number is a per-world config parameter (SpellParams).
 */
public class InfinitySpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("infinity");

    /**
     * Max level 3 bounds the levels fed to duration and drain.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ENDER_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(65)
            .build();

    public InfinitySpell() {
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 30; // the charge length; overridden by getCastTime below
        this.baseManaCost = 120;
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
        return CastType.LONG; // charge, then activate on release
    }

    @Override
    public int getCastTime(int spellLevel) {
        // Configured seconds become ticks at 20 per second, rounded, with a 10-tick floor: 1.5 s
        // gives 30 ticks. The level plays no part.
        return Math.max(10, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20));
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("infinity_cast"), false, false);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("infinity_release"), true, false);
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
        // The tooltip uses the same drain as build, so the shown cost per stopped projectile
        // matches the field's tuning. PROJECTILE_MANA_PERCENT 4 with drain 0.5 reads 2.0.
        float drain = drain(spellLevel);
        return List.of(
                Component.translatable("ui.irons_spellbooks.effect_length",
                        Utils.timeFromTicks(duration(spellLevel), 1)),
                Component.translatable("ui.irons_spellbooks.radius",
                        Utils.stringTruncation(param(SpellParams.FIELD_RADIUS), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.mana_per_stop",
                        Utils.stringTruncation(param(SpellParams.PROJECTILE_MANA_PERCENT) * drain, 1)));
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        // On the client the base pre-cast runs and no field is built.
        if (level instanceof ServerLevel serverLevel) {
            InfinityLogic.start(serverLevel, entity, build(level, spellLevel, entity));
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            // When no field is charging for this caster, a fresh one is built and started first,
            // so activate is always preceded by a start in this method.
            if (!InfinityLogic.isCharging(entity)) {
                InfinityLogic.start(serverLevel, entity, build(level, spellLevel, entity));
            }
            // activate takes no duration; the lifetime was already fixed when build passed it to
            // begin.
            InfinityLogic.activate(entity);
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private InfinityEntity build(Level level, int spellLevel, LivingEntity caster) {
        float drain = drain(spellLevel);
        // The projectile, melee and hold costs are each scaled by drain; the minimum mana and the
        // player flag are not. The pause in seconds becomes ticks, so 1.5 s gives 30.
        InfinityShape.Tuning tuning = new InfinityShape.Tuning(
                (float) param(SpellParams.PROJECTILE_MANA_PERCENT) * drain,
                (float) param(SpellParams.MELEE_MANA_PERCENT) * drain,
                (float) param(SpellParams.HOLD_MANA_PERCENT) * drain,
                (float) param(SpellParams.MIN_MANA),
                (int) Math.round(param(SpellParams.DRAIN_PAUSE_SECONDS) * 20),
                flag(SpellParams.AFFECT_PLAYERS));
        InfinityEntity field = new InfinityEntity(level);
        // The charge lasts the effective cast time with a 4-tick floor. The radius is clamped to
        // 1.5 through 16 blocks on top of the general config clamp, so 20 becomes 16.
        field.begin(caster, Math.max(4, this.getEffectiveCastTime(spellLevel, caster)),
                duration(spellLevel),
                (float) Mth.clamp(param(SpellParams.FIELD_RADIUS), 1.5, 16.0),
                tuning);
        return field;
    }

    /** Field lifetime in ticks. */
    private int duration(int spellLevel) {
        // Base seconds at level 1 plus one step per level above it, in ticks with a 20-tick floor.
        // Base 8 s, step 4 s, level 3 gives 16 s, or 320 ticks.
        double seconds = param(SpellParams.DURATION_SECONDS)
                + param(SpellParams.DURATION_SECONDS_PER_LEVEL) * (spellLevel - 1);
        return Math.max(20, (int) Math.round(seconds * 20));
    }

    /** Per-level multiplier on the mana costs; level 1 pays full. */
    private float drain(int spellLevel) {
        // Each level above 1 cuts the multiplier by DRAIN_CUT_PER_LEVEL. A cut of 0.25 at level 3
        // gives 0.5; a cut of 0.6 at level 3 gives -0.2, raised to the 0.05 floor.
        return (float) Mth.clamp(
                1.0 - param(SpellParams.DRAIN_CUT_PER_LEVEL) * (spellLevel - 1),
                0.05, 1.0);
    }

    private double param(SpellConfigParameter<Double> param) {
        // Stored values are clamped to 0 through 512; a missing value falls back to the
        // parameter's default without clamping.
        Double value = (Double) SpellConfigManager.getSpellConfigValue(this, param);
        return value == null ? param.defaultValue().get() : Mth.clamp(value, 0.0, 512.0);
    }

    private boolean flag(SpellConfigParameter<Boolean> param) {
        Boolean value = (Boolean) SpellConfigManager.getSpellConfigValue(this, param);
        return value == null ? param.defaultValue().get() : value;
    }
}
