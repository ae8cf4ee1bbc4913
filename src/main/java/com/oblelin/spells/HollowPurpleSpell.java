/*
 * Runs a long eldritch cast around one HollowPurpleEntity per caster, tracked across calls in
 * three static maps keyed by the caster's UUID and shared by every instance and world.
 * onServerPreCast spawns a charging ball and records it in CHARGING. onCast resolves an aim point,
 * claims that ball or spawns a replacement, releases it, and records it in FLYING with the current
 * game time in ASKED. canBeCastedBy then reads FLYING and ASKED on each cast request, either
 * letting a normal cast through or turning a fresh press into an early detonation. Every balance
 * number is read from config through param and flag on each use.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.HollowPurpleEntity;
import com.oblelin.entity.HollowPurpleLogic;
import com.oblelin.entity.HollowPurpleShape;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * HOLLOW PURPLE — a long-cast eldritch spell. A purple ball charges at the caster
 * while the cast is held, then is released toward the aimed target or point. While
 * the ball is in flight, recasting can detonate it early (when RECAST_DETONATES is on).
 *
 * Every balance number is a per-world config parameter (SpellParams).
 */
public class HollowPurpleSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("hollow_purple");

    /**
     * Max level 1 means spellLevel is 1 in every level-based call this spell makes.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(85)
            .build();

    /**
     * The spell power base of 55 and step of 4 are what getDamage returns through getSpellPower,
     * and every damage figure scales from it.
     */
    public HollowPurpleSpell() {
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 55;
        this.spellPowerPerLevel = 4;
        this.castTime = 100; // getCastTime derives the real charge length from the config
        this.baseManaCost = 260;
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
        // The cast length is the charge of the shape at scale 1.0, so it ignores the per-caster
        // scale that onServerPreCast and onCast apply to the ball itself.
        return shape().charge();
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        return new AnimationHolder(ObleLinCommon.id("hollow_purple_charge"), false, false);
    }

    @Override
    public AnimationHolder getCastFinishAnimation() {
        return new AnimationHolder(ObleLinCommon.id("hollow_purple_throw"), true, false);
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
        // Each line multiplies the same power by a config multiplier. With power 55, HIT_DAMAGE
        // 0.5 and BLAST_DAMAGE 1.0, the lines read 82.5 total, 27.5 pass and 55.0 blast.
        float power = getDamage(spellLevel, caster);
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage",
                        Utils.stringTruncation(power * (param(SpellParams.HIT_DAMAGE)
                                + param(SpellParams.BLAST_DAMAGE)), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.pass_damage",
                        Utils.stringTruncation(power * param(SpellParams.HIT_DAMAGE), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.blast_damage",
                        Utils.stringTruncation(power * param(SpellParams.BLAST_DAMAGE), 1)),
                Component.translatable("ui.irons_spellbooks.radius",
                        Utils.stringTruncation(param(SpellParams.BLAST_RADIUS), 1)));
    }

    /**
     * While a released ball is still in flight, a recast (with RECAST_DETONATES on)
     * detonates it instead of starting a new cast. A held button re-asks every tick,
     * so only a fresh press detonates, and only after the ball has flown a few ticks.
     */
    @Override
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData playerMagicData, Player player) {
        // No entry in FLYING means no released ball is tracked, and the request goes straight to
        // the base check at the end.
        HollowPurpleEntity inFlight = FLYING.get(player.getUUID());
        if (inFlight != null) {
            long now = player.level().getGameTime();
            // The put records this request's time and hands back the previous one, which is the
            // basis for telling a fresh press from a held button.
            Long lastAsked = ASKED.put(player.getUUID(), now);
            // A ball that is gone or has already hit clears both entries, and the request falls
            // through to a normal cast.
            if (inFlight.isRemoved() || inFlight.hasImpacted()) {
                FLYING.remove(player.getUUID());
                ASKED.remove(player.getUUID());
            } else if (inFlight.isCharging()) {
                // A ball still charging is not in flight yet, so the normal cast check applies.
                return super.canBeCastedBy(spellLevel, castSource, playerMagicData, player);
            } else if (flag(SpellParams.RECAST_DETONATES)) {
                // a press counts only if the previous request is at least the hold gap old
                boolean justPressed = lastAsked == null || now - lastAsked >= HOLD_GAP_TICKS;
                // Flight age is counted from the tick the shape says flight begins for this
                // launch; a ball 3 ticks into flight ignores the press, while one 5 ticks in
                // detonates.
                if (justPressed
                        && inFlight.tickCount - inFlight.getShape().flightStart(inFlight.getLaunch())
                           >= LEAST_FLIGHT_TICKS) {
                    // Detonating also ends tracking, so the next request sees no ball in flight
                    // and can start a fresh cast.
                    inFlight.detonate();
                    FLYING.remove(player.getUUID());
                    ASKED.remove(player.getUUID());
                }
                // the recast belongs to the flying ball, never to a new cast
                return new CastResult(CastResult.Type.FAILURE);
            }
        }
        // Also reached when RECAST_DETONATES is off: a new cast may then start while the old ball
        // still flies, and its FLYING entry stays until a later request finds it removed or
        // impacted.
        return super.canBeCastedBy(spellLevel, castSource, playerMagicData, player);
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Pre-resolve a target for aiming, but never block the cast: onCast falls back
        // to a raycast when no target was found.
        Utils.preCastTargetHelper(level, entity, playerMagicData, this,
                (int) param(SpellParams.RANGE), 0.35f, false);
        return true;
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        // Only the server spawns and tracks balls; the client returns after the base pre-cast.
        if (!(level instanceof ServerLevel)) {
            return;
        }
        // a fresh cast begins: discard any stale previous ball of this caster
        HollowPurpleEntity previous = CHARGING.remove(entity.getUUID());
        if (previous != null) {
            previous.discard();
        }
        HollowPurpleEntity ball = new HollowPurpleEntity(level);
        // The charge phases are scaled by the factor CastScale.of gives for this caster and level;
        // the release, impact and aftermath phases are not.
        HollowPurpleShape charge = shape(CastScale.of(this, spellLevel, entity));
        ball.beginCharge(entity, charge, tuning());
        // snap to the charge focus now so the ball starts in the right place
        Vec3 focus = HollowPurpleLogic.focus(entity, charge, 0);
        ball.moveTo(focus.x, focus.y, focus.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(ball);
        CHARGING.put(entity.getUUID(), ball);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        double range = param(SpellParams.RANGE);
        Vec3 aim = null;
        // A pre-resolved target takes the place of the crosshair.
        if (level instanceof ServerLevel && playerMagicData != null
                && (Object) playerMagicData.getAdditionalCastData()
                instanceof TargetEntityCastData targetData) {
            LivingEntity target = targetData.getTarget((ServerLevel) level);
            if (target != null) {
                aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
            }
        }
        // Otherwise aim at whatever the raycast hits.
        if (aim == null) {
            // The raycast runs to the configured range and stops at blocks. An entity hit aims at
            // that entity's middle; any other result, a block or empty air, aims at the ray's end
            // location.
            HitResult aimRay = RaycastBuilder.begin(level, entity)
                    .range((float) range)
                    .checkForBlocks(true)
                    .build();
            if (aimRay.getType() == HitResult.Type.ENTITY) {
                Entity aimedAt = ((EntityHitResult) aimRay).getEntity();
                aim = aimedAt.position().add(0, aimedAt.getBbHeight() * 0.5, 0);
            } else {
                aim = aimRay.getLocation();
            }
        }
        // Claim the charging ball, else spawn one; then launch it toward the aim point.
        HollowPurpleEntity ball = CHARGING.remove(entity.getUUID());
        if (ball == null || ball.isRemoved()) {
            ball = new HollowPurpleEntity(level);
            HollowPurpleShape charge = shape(CastScale.of(this, spellLevel, entity));
            ball.beginCharge(entity, charge, tuning());
            Vec3 focus = HollowPurpleLogic.focus(entity, charge, 0);
            ball.moveTo(focus.x, focus.y, focus.z, entity.getYRot(), entity.getXRot());
            level.addFreshEntity(ball);
        }
        Vec3 direction = aim.subtract(ball.position());
        // aim point too close to give a direction: use the look vector
        if (direction.lengthSqr() < 1.0) {
            direction = entity.getLookAngle();
        }
        ball.release(entity, direction, getDamage(spellLevel, entity), tuning());
        FLYING.put(entity.getUUID(), ball);
        // Seeding ASKED with the release tick means the button still held from the cast counts as
        // held, not as a fresh detonating press.
        ASKED.put(entity.getUUID(), level.getGameTime());

        // The base onCast runs on both sides after the ball is launched.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
        // A cancelled charge never reaches onCast, so its ball is taken out of CHARGING and discarded here.
        if (cancelled) {
            HollowPurpleEntity ball = CHARGING.remove(entity.getUUID());
            if (ball != null) {
                ball.discard();
            }
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    /** The raw cast power the damage values are scaled from. */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        return getSpellPower(spellLevel, caster);
    }

    private HollowPurpleShape shape() {
        return shape(1.0);
    }

    /**
     * With scale 0.5, each charge phase of blue, red and fusion is halved while the release,
     * impact and aftermath lengths stay as configured.
     */
    private HollowPurpleShape shape(double scale) {
        // Only the charge phases (blue, red, fusion) scale; the later phases keep
        // their configured length.
        return HollowPurpleShape.of(
                param(SpellParams.BLUE_SECONDS) * scale,
                param(SpellParams.RED_SECONDS) * scale,
                param(SpellParams.FUSION_SECONDS) * scale,
                param(SpellParams.RELEASE_SECONDS),
                param(SpellParams.IMPACT_SECONDS), param(SpellParams.AFTERMATH_SECONDS),
                param(SpellParams.BLAST_RADIUS),
                param(SpellParams.BALL_SIZE));
    }

    private HollowPurpleShape.Tuning tuning() {
        // Floors keep the flight working at low config values: speed at least 0.1, max speed at
        // least 0.2, range at least 4, and at least one block per tick; RANGE 2 becomes 4. The
        // integer fields truncate, so MAX_HITS 3.9 becomes 3.
        return new HollowPurpleShape.Tuning(
                (float) param(SpellParams.HIT_DAMAGE),
                (float) param(SpellParams.BLAST_DAMAGE),
                (float) param(SpellParams.KNOCKBACK),
                (float) param(SpellParams.HIT_RADIUS),
                (float) param(SpellParams.CARVE_RADIUS),
                (float) param(SpellParams.CRATER_RADIUS),
                (float) Math.max(0.1, param(SpellParams.PROJECTILE_SPEED)),
                (float) param(SpellParams.PROJECTILE_ACCEL),
                (float) Math.max(0.2, param(SpellParams.PROJECTILE_MAX_SPEED)),
                (float) Math.max(4.0, param(SpellParams.RANGE)),
                (int) param(SpellParams.MAX_HITS),
                flag(SpellParams.PIERCE),
                flag(SpellParams.DESTROY_BLOCKS),
                (int) param(SpellParams.MAX_BLOCKS),
                (int) Math.max(1.0, param(SpellParams.BLOCKS_PER_TICK)),
                flag(SpellParams.DESTROY_DROPS),
                flag(SpellParams.DESTROY_FLUIDS),
                flag(SpellParams.DESTROY_BLOCK_ENTITIES),
                flag(SpellParams.SLOW_CASTER));
    }

    private double param(SpellConfigParameter<Double> param) {
        Double value = (Double) SpellConfigManager.getSpellConfigValue(this, param);
        // The clamp here is 0 through 4096; a missing value returns the parameter's default
        // unclamped.
        return value == null ? param.defaultValue().get() : Mth.clamp(value, 0.0, 4096.0);
    }

    private boolean flag(SpellConfigParameter<Boolean> param) {
        Boolean value = (Boolean) SpellConfigManager.getSpellConfigValue(this, param);
        return value == null ? param.defaultValue().get() : value;
    }

    // ---- state -------------------------------------------------------------

    /** Balls that started charging and await their release cast, keyed by caster. */
    private static final Map<UUID, HollowPurpleEntity> CHARGING = new HashMap<>();
    /** Released balls still in flight (the RECAST_DETONATES window). */
    private static final Map<UUID, HollowPurpleEntity> FLYING = new HashMap<>();
    /** Game time of each caster's last cast request while a ball flies. */
    private static final Map<UUID, Long> ASKED = new HashMap<>();
    /**
     * Least number of game ticks between two cast requests for the second to count as a fresh
     * press rather than a held button.
     */
    private static final int HOLD_GAP_TICKS = 6;
    /** Least flight time, in ticks, before a recast may detonate the ball. */
    private static final int LEAST_FLIGHT_TICKS = 5;

}
