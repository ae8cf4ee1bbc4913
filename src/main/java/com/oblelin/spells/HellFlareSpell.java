/*
 * Defines a legendary fire spell that runs in two stages, linked by a static map keyed by caster.
 * onServerPreCast spawns a charging flame at the caster's palm and records it under the caster's
 * UUID. onCast removes that entry, picks a target point snapped to the ground, and times the
 * flight from the flame's current position. It then releases the flame with a dome shape and
 * damage tuning built from config. If no live charging flame is found at release, a fresh one with
 * zero charge is spawned so the cast still throws. The tooltip total repeats the burn-length and
 * tick-interval arithmetic.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.HellFlareEntity;
import com.oblelin.entity.HellFlareLogic;
import com.oblelin.entity.HellFlareShape;
import com.oblelin.registry.ModParticles;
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
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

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
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Hell Flare: a flame is charged at the caster's palm during the cast, then thrown at the
 * targeted point, where it forms a burning dome.
 */
public class HellFlareSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("hell_flare");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.FIRE_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(105)
            .build();

    /** The flame each caster is currently charging, so the release throws the one they started. */
    private static final Map<UUID, HellFlareEntity> CHARGING = new HashMap<>();

    /**
     * The castTime of 44 is superseded by the config-driven getCastTime.
     */
    public HellFlareSpell() {
        this.baseManaCost = 220;
        this.manaCostPerLevel = 60;
        this.baseSpellPower = 28;
        this.spellPowerPerLevel = 11;
        this.castTime = 44;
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

    /** How long the flame is held, in ticks. */
    @Override
    public int getCastTime(int spellLevel) {
        // For example, 2.2 s gives 44 ticks, and the floor of 1 keeps the cast from being zero
        // ticks long.
        return Math.max(1, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20));
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("hell_flare_charge"), false, false);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("hell_flare_throw"), true, false);
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(ModSounds.HELL_FLARE_CHARGE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The radius shown is the dome radius times the level factor from sizeScale.
        // SIZE_PER_LEVEL is the same value forLevel receives in onCast.
        float scale = HellFlareShape.sizeScale(spellLevel, param(SpellParams.SIZE_PER_LEVEL));
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage", Utils.stringTruncation(total(spellLevel, caster), 1)),
                Component.translatable("ui.irons_spellbooks.radius", Utils.stringTruncation(param(SpellParams.DOME_RADIUS) * scale, 1))
        );
    }

    /** Caches a target through Iron's targeting helper; the cast is never blocked. */
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // The range is cast to int. The helper's result is ignored, and the cast always proceeds.
        Utils.preCastTargetHelper(level, entity, playerMagicData, this, (int) param(SpellParams.RANGE), 0.35f, false);
        return true;
    }

    /** A new charge replaces any unreleased flame, so a stray entity can never accumulate. */
    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        // Calls super first, then returns early off the server because the rest spawns entities.
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // Removing before spawning keeps at most one flame per caster. The previous flame is
        // discarded rather than left in the world.
        HellFlareEntity stale = CHARGING.remove(entity.getUUID());
        if (stale != null) {
            stale.discard();
        }

        HellFlareEntity flame = new HellFlareEntity(level);
        // The charge length follows the effective cast time, with a floor of 4 ticks.
        flame.beginCharge(entity, Math.max(4, getEffectiveCastTime(spellLevel, entity)));
        Vec3 palm = HellFlareLogic.palm(entity);
        flame.moveTo(palm.x, palm.y, palm.z);
        level.addFreshEntity(flame);
        // The flame is recorded only after it is added to the level, so onCast finds a live entity
        // under this UUID.
        CHARGING.put(entity.getUUID(), flame);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        double range = param(SpellParams.RANGE);
        Vec3 point = null;
        // The first choice is the target position cached by the pre-cast helper. It is read only
        // on a server level when magic data is present.
        if (level instanceof ServerLevel && playerMagicData != null) {
            if (playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetedData) {
                point = targetedData.getTargetPosition((ServerLevel) level);
            }
        }
        if (point == null) {
            // The fallback raycast runs up to the range and stops at blocks. An entity hit aims at
            // that entity's position. Otherwise the point is pulled back one unit along the
            // caster's forward vector from the hit location.
            HitResult ray = RaycastBuilder.begin(level, entity).range((float) range).checkForBlocks(true).build();
            if (ray.getType() == HitResult.Type.ENTITY) {
                Entity target = ((EntityHitResult) ray).getEntity();
                point = target.position();
            } else {
                point = ray.getLocation().subtract(entity.getForward().normalize());
            }
        }

        // Snap the target point to nearby ground.
        point = Utils.moveToRelativeGroundLevel(level, point.add(0, 1, 0), 3, 20);

        // Removing here means the entry never outlives a release, even when the stored flame has
        // already been removed.
        HellFlareEntity flame = CHARGING.remove(entity.getUUID());
        // This covers a missing pre-cast or a flame removed since. The replacement gets 0 charge
        // ticks and is released right below.
        if (flame == null || flame.isRemoved()) {
            flame = new HellFlareEntity(level);
            flame.beginCharge(entity, 0);
            Vec3 palm = HellFlareLogic.palm(entity);
            flame.moveTo(palm.x, palm.y, palm.z);
            level.addFreshEntity(flame);
        }

        // Time the flight from where the flame actually is.
        Vec3 origin = flame.position();
        // The speed floor of 0.2 bounds flight time. Flight is ceil(distance / speed) ticks with a
        // minimum of 4. For example, 30 blocks at 1.5 gives 20 ticks, and 2 blocks at 1.5 gives 2,
        // raised to 4.
        double speed = Math.max(0.2, param(SpellParams.PROJECTILE_SPEED));
        int flightTicks = Math.max(4, (int) Math.ceil(origin.distanceTo(point) / speed));

        HellFlareShape shape = HellFlareShape.forLevel(spellLevel,
                param(SpellParams.DOME_RADIUS), param(SpellParams.SIZE_PER_LEVEL),
                flightTicks, param(SpellParams.DOME_FORM_SECONDS),
                param(SpellParams.DOME_SECONDS), param(SpellParams.DOME_SECONDS_PER_LEVEL),
                param(SpellParams.FLASH_SECONDS),
                param(SpellParams.AFTERMATH_SECONDS), param(SpellParams.AFTERMATH_SECONDS_PER_LEVEL));

        // The flare interval has a floor of 1 tick. Ignite seconds are rounded to ticks with no
        // floor, so 0 stays 0.
        HellFlareShape.Tuning tuning = new HellFlareShape.Tuning(
                (float) param(SpellParams.FLARE_TICK_DAMAGE),
                Math.max(1, (int) Math.round(param(SpellParams.FLARE_TICK_SECONDS) * 20)),
                (float) param(SpellParams.FINALE_DAMAGE),
                (int) Math.round(param(SpellParams.IGNITE_SECONDS) * 20),
                flag(SpellParams.TRAP_TARGETS),
                flag(SpellParams.SLOW_TARGETS));

        // origin was captured before release, so the burst particles appear where the flame left
        // from. They are sent only on a server level.
        flame.release(entity, point, shape, getDamage(spellLevel, entity), tuning);
        if (level instanceof ServerLevel server) {
            server.sendParticles(ModParticles.EMBER.get(), origin.x, origin.y, origin.z, 16, 0.3, 0.3, 0.3, 0.18);
        }

        // super.onCast runs after the flame has been released.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        // A cancelled charge never reaches onCast, so its flame is taken out of the map and discarded here.
        if (cancelled) {
            HellFlareEntity flame = CHARGING.remove(entity.getUUID());
            if (flame != null) {
                flame.discard();
            }
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    /** Tooltip total: every flare tick over the full burn plus the finale burst. */
    public float total(int spellLevel, @Nullable LivingEntity caster) {
        // Levels below 1 are treated as 1, so the offset is never negative.
        int levelOffset = Math.max(1, spellLevel) - 1;
        // Mirrors the dome duration. For example, 5 s plus 1 s per level gives 7 s at level 3,
        // which is 140 ticks, with a floor of 20.
        int burn = Math.max(20, (int) Math.round((param(SpellParams.DOME_SECONDS)
                + param(SpellParams.DOME_SECONDS_PER_LEVEL) * levelOffset) * 20));
        int every = Math.max(1, (int) Math.round(param(SpellParams.FLARE_TICK_SECONDS) * 20));
        // Counts ticks at 0, every, 2 × every and so on below burn. For example, burn 140 with
        // every 10 gives 139 / 10 + 1 = 14.
        int ticks = (burn - 1) / every + 1;
        // The total is scale × (tick factor × ticks + finale). For example, scale 50, factor 0.2,
        // 14 ticks and a finale of 3 give 50 × 5.8 = 290.
        return getDamage(spellLevel, caster) * (float) (param(SpellParams.FLARE_TICK_DAMAGE) * ticks + param(SpellParams.FINALE_DAMAGE));
    }

    /** Per-burst damage scale. */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        // Passes the caster through so its modifiers apply when it is non-null.
        return getSpellPower(spellLevel, caster);
    }

    /** Config value clamped to 0..512, or the parameter's default when unset. */
    private double param(SpellConfigParameter<Double> key) {
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        // Unset values return the default unclamped, and set values are clamped, so 900 reads as
        // 512.
        return value == null ? key.defaultValue().get() : Mth.clamp(value, 0.0, 512.0);
    }

    private boolean flag(SpellConfigParameter<Boolean> key) {
        // Boolean counterpart of param with no clamping. An unset value falls back to the
        // parameter's default.
        Boolean value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null ? key.defaultValue().get() : value;
    }
}
