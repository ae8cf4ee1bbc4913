/*
 * Runs a held cast that spawns a WorldCutEntity when the channel starts and releases it as a
 * curved slash toward the caster's gaze when the channel ends. onServerPreCast creates the cut and
 * stores it in the static CHARGING map under the caster's UUID. onCast takes it back out, or
 * spawns a replacement, and hands it endpoints, damage and tuning. Nearly every number comes from
 * SpellParams through param and flag, which read config on every call, so shape, tuning and
 * tooltip follow config changes. Pre-cast should come before cast for the charging visuals to
 * show, but onCast still works if it did not.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.WheelConfig;
import com.oblelin.entity.WorldCutAim;
import com.oblelin.entity.WorldCutEntity;
import com.oblelin.entity.WorldCutLogic;
import com.oblelin.entity.WorldCutShape;
import com.oblelin.item.WheelKey;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The world-cutting slash.
 *
 * <p>A held cast. While it charges a {@link WorldCutEntity} stands in front of the
 * caster; on release it is aimed and let go as a curved cut. Everything tunable is
 * exposed through {@link SpellParams} config.
 */
public class WorldCuttingSlashSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("world_cutting_slash");

    /**
     * A 60-second cooldown, a single level and no crafting; the per-level power is replaced from
     * wheel config in getSpellPower.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(60)
            .setAllowCrafting(false)
            .build();

    /** Each caster's in-flight cut, spawned at pre-cast and released at cast, keyed by the caster's UUID. */
    private static final Map<UUID, WorldCutEntity> CHARGING = new HashMap<>();

    public WorldCuttingSlashSpell() {
        // 380 mana is a fixed cost, since manaCostPerLevel is 0.
        this.baseManaCost = 380;
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 45;
        this.spellPowerPerLevel = 5;
        this.castTime = 118;
    }

    @Override
    public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public DefaultConfig getDefaultConfig() { return defaultConfig; }
    /**
     * Returning false keeps the spell out of loot.
     */
    @Override
    public boolean allowLooting() { return false; }

    /** A held channel. */
    @Override
    public CastType getCastType() { return CastType.LONG; }

    /** Takes the per-level power from the wheel config before computing the spell power. */
    @Override
    public float getSpellPower(int spellLevel, @Nullable Entity sourceEntity) {
        // The per-level power is overwritten from wheel config on every call, before the inherited
        // formula reads it. A configured 7.9 becomes 7 after the int cast.
        spellPowerPerLevel = (int) WheelConfig.number(WheelKey.WHEEL_SLASH_POWER);
        return super.getSpellPower(spellLevel, sourceEntity);
    }

    /** The charge length of the full-charge shape. */
    @Override
    public int getCastTime(int spellLevel) {
        // Built at full charge (factor 1.0), so the channel length does not depend on CastScale.
        return shape().charge();
    }

    /** The chant plays for the whole channel. */
    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("world_cutting_slash_chant"), false, false);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("world_cutting_slash_cut"), true, false);
    }

    /** Deliberately silent: no default cast sounds. */
    @Override
    public Optional<SoundEvent> getCastStartSound() { return Optional.empty(); }

    @Override
    public Optional<SoundEvent> getCastFinishSound() { return Optional.empty(); }
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Damage shown is spell power times SEVERANCE_DAMAGE: power 50 with 1.5 reads 75.0.
        // Distance is CUT_WIDTH doubled: 40 reads 80.0.
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage", Utils.stringTruncation(getDamage(spellLevel, caster) * param(SpellParams.SEVERANCE_DAMAGE), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.health_damage", Utils.stringTruncation(param(SpellParams.MAX_HEALTH_PERCENT), 0)),
                Component.translatable("ui.irons_spellbooks.distance", Utils.stringTruncation(param(SpellParams.CUT_WIDTH) * 2.0, 1)));
    }

    /** No limitations. */
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return true;
    }

    /** Spawns the charging cut on the server, replacing any stale one left by this caster. */
    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        // The inherited pre-cast runs first, then the client side stops, so only the server spawns
        // and tracks cuts.
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        if (!(level instanceof ServerLevel)) return;
        // Any cut this caster left from an earlier, unfinished channel is discarded, so the map
        // holds at most one cut per caster.
        WorldCutEntity stale = CHARGING.remove(entity.getUUID());
        if (stale != null) stale.discard();
        CHARGING.put(entity.getUUID(), begin(level, entity, spellLevel));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Use the charging cut, or start a fresh one if it is missing or gone.
        WorldCutEntity cut = CHARGING.remove(entity.getUUID());
        // A cut killed during the charge, or a cast with no pre-cast, still gets a fresh cut so
        // the release always has an entity.
        if (cut == null || cut.isRemoved()) {
            cut = begin(level, entity, spellLevel);
        }
        // Where the caster looks is where the cut lands.
        Vec3 look = entity.getLookAngle();
        Vec3 aim = WorldCutAim.point(level, entity, entity.getEyePosition(), look,
                param(SpellParams.RANGE),
                param(SpellParams.CUT_DISTANCE),
                param(SpellParams.MIN_AIM_DISTANCE));
        // Capped at 256, matching the 512-block full width that shape() allows.
        double halfLength = Math.min(256.0, param(SpellParams.CUT_WIDTH));
        // The curve is a share of the half length, capped by how far the aim point lies beyond 6 blocks.
        double reach = aim.subtract(entity.getEyePosition()).dot(WorldCutAim.flat(look));
        // With CUT_WIDTH 40 and CUT_CURVE 0.3 the curve could reach 12. If the aim lies 10 blocks
        // ahead along the look direction, reach minus 6 gives 4, so the curve is 4. An aim within
        // 6 blocks gives no curve.
        double curve = Math.min(param(SpellParams.CUT_CURVE) * halfLength,
                Math.max(0.0, reach - 6.0));
        Vec3[] slash = WorldCutAim.slash(aim, look, halfLength, curve);
        // The endpoints come from WorldCutAim.slash, and damage is the current spell power.
        cut.release(entity, slash[0], slash[1],
                getDamage(spellLevel, entity), tuning(), (float) curve);
        // Removing the map entry above means the next pre-cast starts a new cut.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        // A cancelled charge never reaches onCast, so its cut is taken out of the map and discarded here.
        if (cancelled) {
            WorldCutEntity cut = CHARGING.remove(entity.getUUID());
            if (cut != null) cut.discard();
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    /** Spawns the caster's charging cut at the caster's focus point. */
    private WorldCutEntity begin(Level level, LivingEntity entity, int spellLevel) {
        WorldCutEntity cut = new WorldCutEntity(level);
        // Charge beats are scaled by CastScale for this caster and level, while tuning is read
        // from config now.
        cut.beginCharge(entity, shape(CastScale.of(this, spellLevel, entity)), tuning());
        Vec3 focus = WorldCutLogic.focus(entity);
        // Position and rotation are set before the entity is added, so it appears at the focus
        // point already facing the caster's way.
        cut.moveTo(focus.x, focus.y, focus.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(cut);
        return cut;
    }

    /**
     * Damage is just the spell power, so wheel config feeds it through getSpellPower.
     */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        return getSpellPower(spellLevel, caster);
    }

    /** The cut's shape, fresh from config at full charge. */
    private WorldCutShape shape() { return shape(1.0); }

    /** The cut's shape from config, with the charge-time beats scaled by {@code charge}. */
    private WorldCutShape shape(double charge) {
        // Only the four charge-beat durations scale with charge. Full width is CUT_WIDTH doubled
        // and capped at 512, so 300 gives 512; height caps at 256. The curve passed in here is the
        // uncapped share of the half length, not the reach-limited value onCast uses.
        return WorldCutShape.of(
                param(SpellParams.SCALES_SECONDS) * charge,
                param(SpellParams.REPULSION_SECONDS) * charge,
                param(SpellParams.STARS_SECONDS) * charge,
                param(SpellParams.HUSH_SECONDS) * charge,
                param(SpellParams.CUT_SPEED),
                param(SpellParams.CUT_START_WIDTH),
                param(SpellParams.TEAR_SECONDS), Math.min(512.0, param(SpellParams.CUT_WIDTH) * 2.0),
                Math.min(256.0, param(SpellParams.CUT_HEIGHT)),
                param(SpellParams.TEAR_WIDTH),
                param(SpellParams.CUT_CURVE) * Math.min(256.0, param(SpellParams.CUT_WIDTH)),
                param(SpellParams.RANGE),
                param(SpellParams.CUT_DISTANCE),
                param(SpellParams.CLOSING_SECONDS),
                param(SpellParams.WAKE_LENGTH),
                param(SpellParams.MIN_AIM_DISTANCE));
    }

    /** Every behavioural knob for this cast, gathered from {@link SpellParams}. */
    private WorldCutShape.Tuning tuning() {
        // MAX_TARGETS is floored at 1 and CUT_THICKNESS at 0.5, so a config of 0 still hits one
        // target with a thin cut.
        return new WorldCutShape.Tuning(
                (float) param(SpellParams.SEVERANCE_DAMAGE),
                (float) param(SpellParams.MAX_HEALTH_PERCENT),
                flag(SpellParams.IGNORE_DEFENSES),
                flag(SpellParams.IGNORE_INVULNERABILITY),
                flag(SpellParams.CAN_AFFECT_BOSSES),
                flag(SpellParams.CAN_KILL_BOSSES),
                flag(SpellParams.AFFECT_PLAYERS),
                flag(SpellParams.AFFECT_ALLIES),
                flag(SpellParams.CUT_PROJECTILES),
                (int) Math.max(1, param(SpellParams.MAX_TARGETS)),
                (float) Math.max(0.5, param(SpellParams.CUT_THICKNESS)),
                (float) param(SpellParams.SPLIT_PUSH),
                flag(SpellParams.SLOW_CASTER));
    }

    /** Reads a double {@link SpellConfigParameter}, clamped to 0..4096,
     *  falling back to the param's own default if the value is missing. */
    private double param(SpellConfigParameter<Double> key) {
        Double stored = (Double) SpellConfigManager.getSpellConfigValue(this, key);
        // A stored value is clamped to 0..4096, so -5 reads 0 and 10000 reads 4096. The default
        // used when nothing is stored is returned unclamped.
        return stored == null
                ? (Double) key.defaultValue().get()
                : Mth.clamp(stored, 0.0, 4096.0);
    }
    /** Reads a boolean {@link SpellConfigParameter},
     *  falling back to the param's own default if the value is missing. */
    private boolean flag(SpellConfigParameter<Boolean> key) {
        Boolean stored = (Boolean) SpellConfigManager.getSpellConfigValue(this, key);
        return stored == null ? (Boolean) key.defaultValue().get() : stored;
    }
}
