/*
 * Defines a legendary holy spell that charges for a configured time and then spawns a
 * DisintegrationEntity on the ground at the aim point to run the beam. While charging, it draws
 * particle motes toward the caster's hands on each server tick. The aim point comes from the
 * target recorded by checkPreCastConditions, or from a fresh raycast when none was recorded. Every
 * numeric setting goes through param, which returns the parameter default when nothing is
 * configured and clamps configured values to 0–512. total rebuilds the beam length and strike
 * interval from those same parameters so the tooltip can show the full damage.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.DisintegrationEntity;
import com.oblelin.entity.DisintegrationShape;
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
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.SimpleParticleType;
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

public class DisintegrationSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("disintegration");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.HOLY_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(85)
            .build();

    /**
     * getDamage returns exactly the spell power, so baseSpellPower and spellPowerPerLevel set the
     * blast damage that the beam entity receives.
     */
    public DisintegrationSpell() {
        this.baseManaCost = 200;
        this.manaCostPerLevel = 50;
        this.baseSpellPower = 30;
        this.spellPowerPerLevel = 12;
        this.castTime = 40;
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
        // Converts the configured seconds to ticks at 20 per second, ignoring the level. A value
        // of 2.0 gives 40 ticks, and anything under 0.025 seconds rounds to 0 and is raised to 1
        // tick.
        return Math.max(1, (int) Math.round(param(SpellParams.CAST_SECONDS) * 20.0));
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return Optional.of(ModSounds.DISINTEGRATION_CHARGE.get());
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The tooltip radius is IMPACT_RADIUS multiplied by DisintegrationShape.sizeScale for this
        // level and SIZE_PER_LEVEL.
        float scale = DisintegrationShape.sizeScale(spellLevel, param(SpellParams.SIZE_PER_LEVEL));
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage", Utils.stringTruncation(total(spellLevel, caster), 1)),
                Component.translatable("ui.irons_spellbooks.radius", Utils.stringTruncation(param(SpellParams.IMPACT_RADIUS) * scale, 1))
        );
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Records the aimed-at target for onCast; casting is allowed without one.
        Utils.preCastTargetHelper(level, entity, playerMagicData, this, (int) param(SpellParams.RANGE), 0.35f, false);
        // onCast reads the TargetEntityCastData stored here and raycasts on its own when the data
        // or its position is absent.
        return true;
    }

    @Override
    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        super.onServerCastTick(level, spellLevel, entity, playerMagicData);
        // Particles are sent only from the server level, which broadcasts them to clients; the
        // base-class tick still runs first on either side.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Motes drawn in toward the caster's hands while charging.
        Vec3 hands = entity.getEyePosition().add(entity.getForward().scale(0.7)).subtract(0.0, 0.45, 0.0);
        // Two motes per tick, each placed on a random ring 2.4 to 4.0 blocks out horizontally and
        // from 0.54 below to 1.26 above the hand point.
        for (int i = 0; i < 2; ++i) {
            double angle = entity.getRandom().nextDouble() * Math.PI * 2.0;
            double distance = 2.4 + entity.getRandom().nextDouble() * 1.6;
            Vec3 from = hands.add(
                    Math.cos(angle) * distance,
                    (entity.getRandom().nextDouble() - 0.3) * 1.8,
                    Math.sin(angle) * distance);
            // Velocity is 4% of the offset back to the hands. With a count of 0, sendParticles
            // treats the three values as the particle's motion scaled by 1.0 rather than as a
            // spread, so each mote drifts straight inward.
            Vec3 velocity = hands.subtract(from).scale(0.04);
            server.sendParticles(ModParticles.MOTE.get(), from.x, from.y, from.z,
                    0, velocity.x, velocity.y, velocity.z, 1.0);
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        double range = param(SpellParams.RANGE);
        Vec3 groundZero = null;
        Entity target = null;
        // On the server, the target chosen before the cast supplies the entity and the aim point;
        // a null position from getTargetPosition sends control to the raycast below.
        if (level instanceof ServerLevel && playerMagicData != null
                && playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData targetData) {
            target = targetData.getTarget((ServerLevel) level);
            groundZero = targetData.getTargetPosition((ServerLevel) level);
        }
        if (groundZero == null) {
            // The raycast reaches RANGE blocks and stops at blocks. An entity hit becomes the
            // beam's target, and its position becomes the aim point.
            HitResult hit = RaycastBuilder.begin(level, entity)
                    .range((float) range)
                    .checkForBlocks(true)
                    .build();
            if (hit.getType() == HitResult.Type.ENTITY) {
                target = ((EntityHitResult) hit).getEntity();
                groundZero = target.position();
            } else {
                // No entity hit: aim one block short of the hit point.
                groundZero = hit.getLocation().subtract(entity.getForward().normalize());
            }
        }
        // The point is lifted one block and then snapped with moveToRelativeGroundLevel, so the
        // beam entity is placed relative to the terrain under the aim point.
        groundZero = Utils.moveToRelativeGroundLevel(level, groundZero.add(0.0, 1.0, 0.0), 3, 20);

        // All sizes and phase lengths come from config; the spell level is passed so forLevel can
        // scale them.
        DisintegrationShape shape = DisintegrationShape.forLevel(
                spellLevel,
                param(SpellParams.BEAM_RADIUS),
                param(SpellParams.IMPACT_RADIUS),
                param(SpellParams.SIZE_PER_LEVEL),
                param(SpellParams.FORMATION_SECONDS),
                param(SpellParams.BEAM_SECONDS),
                param(SpellParams.BEAM_SECONDS_PER_LEVEL),
                param(SpellParams.AFTERMATH_SECONDS),
                param(SpellParams.AFTERMATH_SECONDS_PER_LEVEL));

        // The strike interval uses the same seconds-to-ticks rounding and 1-tick floor as total,
        // so the tooltip counts hits at the same spacing.
        DisintegrationShape.Tuning tuning = new DisintegrationShape.Tuning(
                (float) param(SpellParams.BEAM_TICK_DAMAGE),
                Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20.0)),
                (float) param(SpellParams.SHOCKWAVE_DAMAGE),
                (float) param(SpellParams.KNOCKBACK),
                flag(SpellParams.FOLLOW_TARGET),
                flag(SpellParams.SLOW_TARGETS));

        // setup runs before moveTo and addFreshEntity, so the entity is fully configured when it
        // joins the level. The target may be null when nothing was aimed at.
        DisintegrationEntity beam = new DisintegrationEntity(level);
        beam.setup(entity, target, shape, getDamage(spellLevel, entity), tuning);
        beam.moveTo(groundZero.x, groundZero.y, groundZero.z);
        level.addFreshEntity(beam);

        // A release burst of sparks and motes at the hand point; the last four arguments are
        // spread and speed.
        if (level instanceof ServerLevel server) {
            Vec3 hands = entity.getEyePosition().add(entity.getForward().scale(0.7)).subtract(0.0, 0.45, 0.0);
            server.sendParticles(ModParticles.SPARK.get(), hands.x, hands.y, hands.z, 14, 0.4, 0.4, 0.4, 0.2);
            server.sendParticles(ModParticles.MOTE.get(), hands.x, hands.y, hands.z, 10, 0.3, 0.3, 0.3, 0.1);
        }

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /** Damage of the initial blast plus every beam tick at this level, as shown in the tooltip. */
    public float total(int spellLevel, @Nullable LivingEntity caster) {
        // Levels below 2 add no extra beam time, and level 0 is treated like level 1.
        int extra = Math.max(1, spellLevel) - 1;
        int beam = Math.max(10, (int) Math.round(
                (param(SpellParams.BEAM_SECONDS) + param(SpellParams.BEAM_SECONDS_PER_LEVEL) * extra) * 20.0));
        int every = Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20.0));
        // Example: BEAM_SECONDS 3 and BEAM_SECONDS_PER_LEVEL 1 at level 3 give 100 beam ticks. An
        // interval of 0.5 seconds makes every 10, and (100 - 1) / 10 is 9 by integer division.
        // With BEAM_TICK_DAMAGE 0.1 the result is damage × 1.9: the blast plus nine hits, each a
        // tenth of it. The beam length never drops below 10 ticks.
        return getDamage(spellLevel, caster) * (float) (1.0 + param(SpellParams.BEAM_TICK_DAMAGE) * ((beam - 1) / every));
    }

    /**
     * Damage is the spell power alone, so whatever getSpellPower applies for the caster reaches
     * both the beam entity and the tooltip.
     */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        return getSpellPower(spellLevel, caster);
    }

    /**
     * A missing value falls back to the parameter default without clamping. Configured values are
     * clamped to 0–512, so a negative setting becomes 0.
     */
    private double param(SpellConfigParameter<Double> key) {
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        if (value == null) {
            return key.defaultValue().get();
        }
        return Mth.clamp(value, 0.0, 512.0);
    }

    private boolean flag(SpellConfigParameter<Boolean> key) {
        Boolean value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null ? key.defaultValue().get() : value;
    }
}
