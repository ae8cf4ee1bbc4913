/*
 * Defines a long-cast evocation spell that, for a server-side player caster, opens a timed window
 * of air jumps through GeppoLogic.start. Jump count, window length and kick tuning are all derived
 * here from config parameters read through param. Jumps and duration grow per level, and all
 * values are passed on as plain numbers. Non-player casters still reach super.onCast, but start is
 * never called for them. The tooltip uses the same jumps and duration methods, so the numbers
 * shown match what start receives.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.movement.GeppoLogic;
import com.oblelin.movement.GeppoShape;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Geppo: grants a number of air jumps for a limited time. Only player casters get the jumps.
 */
public class GeppoSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("geppo");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.COMMON)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(40)
            .build();

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * Spell power stays flat because level scaling comes from the per-level config parameters
     * instead. The castTime of 10 is superseded by getCastTime.
     */
    public GeppoSpell() {
        this.baseManaCost = 40;
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 10;
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    /** Cast time in ticks from config, at least 4. */
    @Override
    public int getCastTime(int spellLevel) {
        // For example, 0.5 s gives 10 ticks, while 0.1 s rounds to 2 and is raised to the floor of
        // 4.
        return Math.max(4, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20));
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("geppo_cast"), false, true);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("geppo_release"), true, true);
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
        // Both lines call the same helpers as onCast, so the tooltip shows exactly what a cast
        // grants.
        return List.of(
                Component.translatable("ui.hyper_n_hieis_shenanigans.geppo_jumps", jumps(spellLevel)),
                Component.translatable("ui.irons_spellbooks.effect_length", Utils.timeFromTicks(duration(spellLevel), 1))
        );
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // The ServerPlayer check means mobs and client-side calls skip start entirely.
        if (entity instanceof ServerPlayer player) {
            GeppoLogic.start(player, jumps(spellLevel), duration(spellLevel), tuning());
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /** Airborne leaps a cast gives. */
    public int jumps(int spellLevel) {
        // Level 1 uses only the base value. For example, a base of 2 with 1 per level gives 2 + 1
        // × 3 = 5 at level 4.
        double count = param(SpellParams.JUMPS) + param(SpellParams.JUMPS_PER_LEVEL) * (spellLevel - 1);
        // The floor of 1 guarantees at least one jump even when both settings are 0.
        return Math.max(1, (int) Math.round(count));
    }

    /** How long one cast of Geppo lasts, in ticks. */
    private int duration(int spellLevel) {
        // For example, 6 s plus 2 s per level gives 10 s at level 3, which is 200 ticks.
        double seconds = param(SpellParams.DURATION_SECONDS)
                + param(SpellParams.DURATION_SECONDS_PER_LEVEL) * (spellLevel - 1);
        // The floor of 20 ticks keeps the window at least one second long.
        return Math.max(20, (int) Math.round(seconds * 20));
    }

    /** Kick tuning from config, each value clamped to its own range. */
    private GeppoShape.Tuning tuning() {
        // Each field narrows param's 0..512 range further. The upward kick has a floor of 0.1, so
        // it is never zero. Momentum keep stays a 0..1 fraction, the kick gap becomes ticks with a
        // floor of 1, and the landing save is capped at 16 blocks.
        return new GeppoShape.Tuning(
                (float) Mth.clamp(param(SpellParams.KICK_UP), 0.1, 2.0),
                (float) Mth.clamp(param(SpellParams.KICK_FORWARD), 0.0, 2.0),
                (float) Mth.clamp(param(SpellParams.LOOK_LIFT), 0.0, 2.0),
                (float) Mth.clamp(param(SpellParams.MOMENTUM_KEEP), 0.0, 1.0),
                Math.max(1, (int) Math.round(param(SpellParams.KICK_GAP_SECONDS) * 20)),
                (float) Mth.clamp(param(SpellParams.LANDING_SAVE_BLOCKS), 0.0, 16.0));
    }

    /** Config value clamped to 0..512, or the parameter's default when unset. */
    private double param(SpellConfigParameter<Double> key) {
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        // Unset values skip the clamp and return the parameter's default unchanged.
        return value == null ? key.defaultValue().get() : Mth.clamp(value, 0.0, 512.0);
    }
}
