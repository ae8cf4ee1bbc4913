/*
 * Defines a nature healing spell whose field entity is spawned at the caster when charging begins
 * and then released when the cast completes. The static GROWING map carries that entity from
 * onServerPreCast to onCast, keyed by the caster's UUID. If no field survived to onCast, a fresh
 * one is spawned there. Size, duration, healing and behaviour flags are computed per level from
 * config in radius, seconds, heal, shape and tuning. The tooltip uses the same helpers, so
 * displayed and applied values come from one place.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.FlowerFieldEntity;
import com.oblelin.entity.FlowerFieldShape;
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

import org.jetbrains.annotations.Nullable;

public class FlowerFieldSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("field_of_flowers");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(70)
            .build();

    /** The live field per caster, kept between cast phases. */
    private static final Map<UUID, FlowerFieldEntity> GROWING = new HashMap<>();

    /**
     * baseSpellPower 1 with no per-level gain makes spell power a multiplier on the configured
     * healing rather than a heal amount of its own.
     */
    public FlowerFieldSpell() {
        this.baseManaCost = 90;
        this.manaCostPerLevel = 37;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 200;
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
        return CastType.LONG;
    }

    @Override
    public int getCastTime(int spellLevel) {
        // Each level above 1 shortens the cast by CAST_SECONDS_DROP, down to a floor of 10 ticks.
        // For example, 10 seconds with a drop of 1 gives 6 seconds, or 120 ticks, at level 5.
        double seconds = param(SpellParams.CAST_SECONDS) - param(SpellParams.CAST_SECONDS_DROP) * (spellLevel - 1);
        return Math.max(10, (int) Math.round(seconds * 20.0));
    }

    @Override
    public SpellRarity getRarity(int level) {
        // With the default max level of 5, level 5 is legendary, level 4 epic and levels 1 to 3
        // rare. The max-level check comes first, so a lowered max level still makes its top level
        // legendary.
        if (level >= getMaxLevel()) {
            return SpellRarity.LEGENDARY;
        }
        return level >= 4 ? SpellRarity.EPIC : SpellRarity.RARE;
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("field_of_flowers_cast"), false, false);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("field_of_flowers_finish"), true, false);
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(ModSounds.FLOWER_FIELD_CAST.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of(
                Component.translatable("ui.irons_spellbooks.radius", Utils.stringTruncation(radius(spellLevel), 1)),
                Component.translatable("ui.irons_spellbooks.healing", Utils.stringTruncation(heal(spellLevel, caster), 1)),
                Component.translatable("ui.irons_spellbooks.effect_length", Utils.timeFromTicks(seconds(spellLevel) * 20, 1))
        );
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        // Only a server-side pre-cast creates a field, so the map holds only server entities.
        if (!(level instanceof ServerLevel)) {
            return;
        }
        // The field grows while the cast is charging; a field left from an earlier cast is
        // discarded first so the caster never has two.
        FlowerFieldEntity stale = GROWING.remove(entity.getUUID());
        if (stale != null) {
            stale.discard();
        }
        GROWING.put(entity.getUUID(), grow(level, spellLevel, entity));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Removing the entry here means a finished cast leaves nothing in the map for this caster.
        FlowerFieldEntity field = GROWING.remove(entity.getUUID());
        // When no field was stored, or it has since been removed from the level, a new one is
        // spawned so that release always acts on a live entity.
        if (field == null || field.isRemoved()) {
            field = grow(level, spellLevel, entity);
        }
        field.release();
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        // A cancelled or interrupted cast never reaches onCast, so its growing field is taken down here.
        if (cancelled) {
            FlowerFieldEntity field = GROWING.remove(entity.getUUID());
            if (field != null) {
                field.discard();
            }
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    /** Spawns the field at the caster's position and hands it the caster's stats. */
    private FlowerFieldEntity grow(Level level, int spellLevel, LivingEntity caster) {
        // begin is called before the position is set and before the entity joins the level, so it
        // enters already configured; its rotation is zeroed.
        FlowerFieldEntity field = new FlowerFieldEntity(level);
        field.begin(caster, shape(spellLevel, caster), tuning(spellLevel, caster));
        field.moveTo(caster.getX(), caster.getY(), caster.getZ(), 0.0f, 0.0f);
        level.addFreshEntity(field);
        return field;
    }

    /** Radius in blocks for this level. */
    private double radius(int spellLevel) {
        // Example: FLOWERS_RADIUS 6 and FIELD_RADIUS_PER_LEVEL 1.5 give 6 + 1.5 × 2 = 9 blocks at
        // level 3. A negative per-level value shrinks the radius instead.
        return param(SpellParams.FLOWERS_RADIUS) + param(SpellParams.FIELD_RADIUS_PER_LEVEL) * (spellLevel - 1);
    }

    /** Field duration for this level, in seconds. */
    private int seconds(int spellLevel) {
        // Rounded to whole seconds, so fractional settings are lost before callers multiply by 20.
        return (int) Math.round(param(SpellParams.FIELD_SECONDS) + param(SpellParams.FIELD_SECONDS_PER_LEVEL) * (spellLevel - 1));
    }

    /** Healing for this level, scaled by spell power. */
    private float heal(int spellLevel, @Nullable LivingEntity caster) {
        double base = param(SpellParams.FIELD_HEAL) + param(SpellParams.FIELD_HEAL_PER_LEVEL) * (spellLevel - 1);
        // The per-level base is multiplied by the caster's spell power, which starts at 1 and
        // gains nothing per level.
        return (float) (base * getSpellPower(spellLevel, caster));
    }

    private FlowerFieldShape shape(int spellLevel, LivingEntity caster) {
        // Growth time is the caster's effective cast time, at least 4 ticks, which ties the
        // growing phase to how long the charge lasts; expand, duration and wilt follow in ticks.
        return new FlowerFieldShape(
                spellLevel,
                (float) radius(spellLevel),
                Math.max(4, getEffectiveCastTime(spellLevel, caster)),
                ticks(param(SpellParams.EXPAND_SECONDS)),
                seconds(spellLevel) * 20,
                ticks(param(SpellParams.WILT_SECONDS)));
    }

    private FlowerFieldShape.Tuning tuning(int spellLevel, LivingEntity caster) {
        // The hope bonus fills two Tuning slots with the same per-level value, and the heal cap
        // scales by level in the same linear way.
        double hope = param(SpellParams.HOPE_BONUS) + param(SpellParams.HOPE_BONUS_PER_LEVEL) * (spellLevel - 1);
        double cap = param(SpellParams.FIELD_HEAL_CAP) + param(SpellParams.FIELD_HEAL_CAP_PER_LEVEL) * (spellLevel - 1);
        return new FlowerFieldShape.Tuning(
                heal(spellLevel, caster),
                Math.max(2, ticks(param(SpellParams.HEAL_SECONDS))),
                (float) cap,
                (float) hope, (float) hope,
                Math.max(2, ticks(param(SpellParams.PULSE_SECONDS))),
                flag(SpellParams.HEAL_CASTER),
                flag(SpellParams.HEAL_PETS),
                flag(SpellParams.HEAL_NEUTRAL),
                flag(SpellParams.ROOT),
                (float) param(SpellParams.ROOT_BOSS_HEALTH),
                (int) Math.max(1.0, param(SpellParams.MAX_TARGETS)),
                (float) Math.max(2.0, param(SpellParams.FIELD_HEIGHT)),
                spellLevel);
    }

    private static int ticks(double seconds) {
        // Rounds to the nearest tick with no floor; callers apply their own minimums.
        return (int) Math.round(seconds * 20.0);
    }

    private double param(SpellConfigParameter<Double> key) {
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        if (value == null) {
            return key.defaultValue().get();
        }
        // Defaults are returned unclamped. Configured values may be negative down to -4096, so
        // per-level settings can reduce a value as the level rises.
        return Mth.clamp(value, -4096.0, 4096.0);
    }

    private boolean flag(SpellConfigParameter<Boolean> key) {
        Boolean value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null ? key.defaultValue().get() : value;
    }

}
