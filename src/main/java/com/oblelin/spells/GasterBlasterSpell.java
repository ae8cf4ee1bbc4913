/*
 * Defines an instant-cast evocation spell that spawns one blaster entity beside the caster and
 * points it at a target point. At cast time, config values read through param are turned from
 * seconds into ticks. Timing and sizes go into a GasterBlasterShape, and damage factors and
 * knockback go into a GasterBlasterLogic.Tuning. The entity gets both, plus the spell-power damage
 * scale and the range. checkPreCastConditions caches a target with the same RANGE value that
 * onCast passes to aimPoint. The tooltip repeats the beam tick conversion, so changing one
 * conversion without the other makes the tooltip disagree with what the entity receives.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.GasterBlasterEntity;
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
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Gaster Blaster: summons a blaster beside the caster that aims at the targeted point
 * and fires a beam followed by a blast.
 */
public class GasterBlasterSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("gaster_blaster");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.RARE)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(20)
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
     * Spell power starts at 10 and grows by 3 per level, and it is the scale every damage figure
     * is multiplied by. castTime stays 0 because the cast type is instant.
     */
    public GasterBlasterSpell() {
        this.baseManaCost = 60;
        this.manaCostPerLevel = 15;
        this.baseSpellPower = 10;
        this.spellPowerPerLevel = 3;
        this.castTime = 0;
    }

    @Override
    public CastType getCastType() {
        return CastType.INSTANT;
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
        // Spell power is a multiplier here, and every figure shown is this scale times a
        // configured factor.
        float perTick = getDamage(spellLevel, caster);
        // The headline figure is perTick × BEAM_TICK_DAMAGE × damageTickCount(). For example, perTick
        // 10 with a factor of 2 and 5 damage ticks shows 100.
        float beam = perTick * (float) param(SpellParams.BEAM_TICK_DAMAGE) * damageTickCount();
        return List.of(
                Component.translatable("ui.irons_spellbooks.damage", Utils.stringTruncation(beam, 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.gaster_beam_damage", Utils.stringTruncation(perTick * param(SpellParams.BEAM_TICK_DAMAGE), 1)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.gaster_blast_damage", Utils.stringTruncation(perTick * param(SpellParams.BLAST_DAMAGE), 1)),
                Component.translatable("ui.irons_spellbooks.distance", Utils.stringTruncation(param(SpellParams.RANGE), 1)),
                Component.translatable("ui.irons_spellbooks.radius", Utils.stringTruncation(param(SpellParams.BLAST_RADIUS), 1)));
    }

    /** How many damage ticks the beam deals during its firing window. */
    private int damageTickCount() {
        // Uses the same rounding and floor of 4 that onCast uses for the beam phase, so the count
        // matches what the shape receives. For example, 1.5 s becomes 30 ticks.
        int fire = Math.max(4, (int) Math.round(param(SpellParams.BEAM_SECONDS) * 20));
        // The floor of 1 keeps the interval positive. For example, 0.02 s rounds to 0 ticks and is
        // raised to 1, matching the interval handed to Tuning in onCast.
        int every = Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20));
        return GasterBlasterShape.damageTickCount(fire, every);
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // The range is cast to int, so 24.7 becomes 24. The helper's return is ignored and true is
        // always returned, so failing to find a target never stops the cast.
        Utils.preCastTargetHelper(level, entity, playerMagicData, this, (int) param(SpellParams.RANGE), GasterBlasterShape.TARGET_AIM_ASSIST, false);
        return true;
    }

    /** Targeting range; the same range the aim point uses in onCast. */
    public float findTargetRange() {
        return (float) param(SpellParams.RANGE);
    }

    @Override
    public Vector3f getTargetingColor() {
        return GasterBlasterShape.createBeamColour();
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Each phase has a tick floor: summon, formation and beam at least 4, leave at least 8. A
        // config of 0 therefore never produces a zero-length phase.
        float width = (float) param(SpellParams.BEAM_RADIUS);
        GasterBlasterShape shape = new GasterBlasterShape(
                Math.max(4, (int) Math.round(param(SpellParams.SUMMON_SECONDS) * 20)),
                Math.max(4, (int) Math.round(param(SpellParams.FORMATION_SECONDS) * 20)),
                Math.max(4, (int) Math.round(param(SpellParams.BEAM_SECONDS) * 20)),
                Math.max(8, (int) Math.round(param(SpellParams.LEAVE_SECONDS) * 20)),
                width,
                (float) param(SpellParams.BLAST_RADIUS));

        // The beam interval uses the same rounding and floor of 1 as damageTickCount. Passing this
        // gives the entity a reference back to the spell.
        GasterBlasterLogic.Tuning tuning = new GasterBlasterLogic.Tuning(
                (float) param(SpellParams.BEAM_TICK_DAMAGE),
                Math.max(1, (int) Math.round(param(SpellParams.BEAM_TICK_SECONDS) * 20)),
                (float) param(SpellParams.BLAST_DAMAGE),
                (float) param(SpellParams.KNOCKBACK),
                this);

        // The aim point comes from the cast's target data, and the side the blaster
        // sits on is decided by the caster's main arm.
        float range = (float) param(SpellParams.RANGE);
        // Right-handed casters get a negative side offset and left-handed casters a positive one.
        // What that sign means in space is decided by spot.
        float side = (float) param(SpellParams.SIDE_DISTANCE)
                * (entity.getMainArm() == HumanoidArm.RIGHT ? -1 : 1);
        Vec3 post = GasterBlasterLogic.spot(entity, shape, side, (float) param(SpellParams.HEIGHT_ABOVE_EYES));
        Vec3 aim = GasterBlasterLogic.aimPoint(entity, playerMagicData, range);

        // The entity is set up, placed and aimed before addFreshEntity, so it enters the world
        // already configured and facing the aim point.
        GasterBlasterEntity blaster = new GasterBlasterEntity(level);
        blaster.setup(entity, shape, tuning, getDamage(spellLevel, entity), range);
        blaster.moveTo(post.x, post.y, post.z);
        GasterBlasterLogic.aim(blaster, aim);
        level.addFreshEntity(blaster);

        // super.onCast runs only after the blaster has been added to the level.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /** Base damage scale from spell power; the beam and blast multipliers apply on top. */
    public float getDamage(int spellLevel, @Nullable LivingEntity caster) {
        // Passes the caster through so its modifiers apply when it is non-null.
        return getSpellPower(spellLevel, caster);
    }

    /** Config value clamped to 0..512, or the parameter's default when unset. */
    private double param(SpellConfigParameter<Double> key) {
        // An unset value returns the default without clamping. A set value is clamped, so 900
        // becomes 512 and -3 becomes 0.
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null ? key.defaultValue().get() : Mth.clamp(value, 0.0, 512.0);
    }
}
