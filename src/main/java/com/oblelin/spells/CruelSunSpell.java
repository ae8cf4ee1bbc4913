/*
 * A legendary fire spell, up to level three, whose long cast charges a sun that is then thrown.
 * onServerPreCast builds a CruelSunEntity through build and hands it to CruelSunLogic.start.
 * onCast releases a charge still running for that caster, or starts a self-timed orb when there is
 * none. build and getUniqueInfo read the same config through param and flag, which clamp or
 * default the values. The orb's damage is the caster's spell power for the level.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.CruelSunLogic;
import com.oblelin.entity.CruelSunShape;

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
 * The Cruel Sun: a legendary fire spell, held to charge a sun and then thrown.
 */
public class CruelSunSpell extends AbstractSpell {

	private final ResourceLocation spellId = ObleLinCommon.id("cruel_sun");

	private final DefaultConfig defaultConfig = new DefaultConfig()
			.setMinRarity(SpellRarity.LEGENDARY)
			.setSchoolResource(SchoolRegistry.FIRE_RESOURCE)
			.setMaxLevel(3)
			.setCooldownSeconds(110)
			.build();

	public CruelSunSpell() {
		this.baseManaCost = 280;
		this.manaCostPerLevel = 70;
		this.baseSpellPower = 34;
		this.spellPowerPerLevel = 12;
		this.castTime = 120;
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

	/** The configured hold, never shorter than three seconds. */
	@Override
	public int getCastTime(int spellLevel) {
		// Config seconds become ticks, with 60 as the floor, so 2 seconds is 40 and gives 60, and
		// 8 seconds gives 160.
		return Math.max(60, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20.0));
	}

	@Override
	public AnimationHolder getCastStartAnimation() {
		return new AnimationHolder(ObleLinCommon.id("cruel_sun_charge"), false, false);
	}

	@Override
	public AnimationHolder getCastFinishAnimation() {
		return new AnimationHolder(ObleLinCommon.id("cruel_sun_throw"), true, false);
	}

	/** No cast-start sound. */
	@Override
	public Optional<SoundEvent> getCastStartSound() {
		// The finish sound below is empty too, so the spell plays neither sound itself.
		return Optional.empty();
	}

	@Override
	public Optional<SoundEvent> getCastFinishSound() {
		return Optional.empty();
	}

	/**
	 * Tooltip figures: total damage of the blast and heat ticks, heat damage, blast radius and range.
	 */
	@Override
	public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
		float power = getDamage(spellLevel, caster);
		// The heat interval is at least one tick, so 0.5 seconds gives 10 ticks and 0 seconds
		// gives 1.
		int heatInterval = Math.max(1, (int) Math.round(param(SpellParams.HEAT_SECONDS) * 20.0));
		// Integer division counts whole intervals in 42 ticks, so an interval of 10 gives 4 heat
		// ticks and an interval of 50 gives 0.
		int heatTicks = 42 / heatInterval;
		// The total is power times the blast share plus the heat share per tick. A power of 40,
		// blast 1.0, heat 0.1 and 4 ticks gives 40 times 1.4, or 56.
		float totalDamage = power * (float) (param(SpellParams.BLAST_DAMAGE)
				+ param(SpellParams.HEAT_DAMAGE) * heatTicks);

		// The area line shows one heat tick's damage, power times heat share, not the total.
		// Radius and distance are the raw configured values, while build raises them to at least
		// 1.0 and 4.0.
		return List.of(
				Component.translatable("ui.irons_spellbooks.damage", Utils.stringTruncation(totalDamage, 1)),
				Component.translatable("ui.irons_spellbooks.aoe_damage",
						Utils.stringTruncation(power * param(SpellParams.HEAT_DAMAGE), 1)),
				Component.translatable("ui.irons_spellbooks.radius",
						Utils.stringTruncation(param(SpellParams.BLAST_RADIUS), 1)),
				Component.translatable("ui.irons_spellbooks.distance",
						Utils.stringTruncation(param(SpellParams.RANGE), 1)));
	}

	// =========================================================================
	// Casting
	// =========================================================================

	@Override
	public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
		// The base pre-cast runs first. The orb is built and started only on a server level,
		// before the hold completes.
		super.onServerPreCast(level, spellLevel, entity, playerMagicData);
		if (level instanceof ServerLevel serverLevel) {
			CruelSunLogic.start(serverLevel, entity, build(level, spellLevel, entity));
		}
	}

	/**
	 * Releases a charging sun, or starts a self-timed one when none is charging.
	 */
	@Override
	public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
		if (level instanceof ServerLevel serverLevel) {
			// A charge started by the pre-cast for this caster is released instead of building a
			// second orb.
			if (CruelSunLogic.isCharging(entity)) {
				CruelSunLogic.release(entity);
			} else {
				CruelSunEntity orb = build(level, spellLevel, entity);
				// With no charge running, a new orb is marked selfTimed before it is started.
				orb.selfTimed = true;
				CruelSunLogic.start(serverLevel, entity, orb);
			}
		}
		super.onCast(level, spellLevel, entity, castSource, playerMagicData);
	}

	private CruelSunEntity build(Level level, int spellLevel, LivingEntity caster) {
		// The arguments must follow Tuning's component order. The charge is at least 20 ticks of
		// effective cast time, speed is at least 0.2, range is at least 4, and edge damage is held
		// to 0 through 1. Heat interval is floored at one tick, ignite and burn seconds are
		// rounded to ticks, and the flags pass through as read.
		CruelSunShape.Tuning tuning = new CruelSunShape.Tuning(
				Math.max(20, getEffectiveCastTime(spellLevel, caster)),
				Math.max(0.2, param(SpellParams.PROJECTILE_SPEED)),
				Math.max(4.0, param(SpellParams.RANGE)),
				(float) param(SpellParams.HEAT_DAMAGE),
				Math.max(1, (int) Math.round(param(SpellParams.HEAT_SECONDS) * 20.0)),
				(float) param(SpellParams.BLAST_DAMAGE),
				(float) Mth.clamp(param(SpellParams.EDGE_DAMAGE), 0.0, 1.0),
				param(SpellParams.KNOCKBACK),
				(int) Math.round(param(SpellParams.IGNITE_SECONDS) * 20.0),
				(int) Math.round(param(SpellParams.HEAT_BURN_SECONDS) * 20.0),
				flag(SpellParams.SLOW_CASTER),
				flag(SpellParams.CHARGE_INVULNERABLE),
				flag(SpellParams.SURROUNDINGS_CATCH_FIRE),
				flag(SpellParams.DESTROY_BLOCKS),
				flag(SpellParams.START_FIRES));

		CruelSunEntity orb = new CruelSunEntity(level);
		// The orb radius is at least 0.5 and the blast radius at least 1.0. Damage is the caster's
		// spell power, set at build time.
		orb.begin(caster,
				(float) Math.max(0.5, param(SpellParams.ORB_RADIUS)),
				(float) Math.max(1.0, param(SpellParams.BLAST_RADIUS)),
				getDamage(spellLevel, caster),
				tuning);
		return orb;
	}

	/** The sun's damage is the caster's spell power for this level. */
	public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
		return getSpellPower(spellLevel, caster);
	}

	// =========================================================================
	// Config
	// =========================================================================

	private double param(SpellConfigParameter<Double> parameter) {
		Double value = SpellConfigManager.getSpellConfigValue(this, parameter);
		// A configured value is clamped to 0 through 512. A missing value falls back to the
		// parameter's default, which is not clamped.
		return value == null ? parameter.defaultValue().get() : Mth.clamp(value, 0.0, 512.0);
	}

	private boolean flag(SpellConfigParameter<Boolean> parameter) {
		Boolean value = SpellConfigManager.getSpellConfigValue(this, parameter);
		// Flags have no clamp, only the fallback to the default when the value is missing.
		return value == null ? parameter.defaultValue().get() : value;
	}
}
