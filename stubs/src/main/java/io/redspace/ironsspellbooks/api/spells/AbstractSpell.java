// Stand-in for Iron's Spells 'n Spellbooks: the base of every spell, with config-driven level, mana, cooldown and power.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;

public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    public String getSpellId() { return getSpellResource().toString(); }

    public String getSpellName() { return getSpellResource().getPath(); }

    private <T> T config(SpellConfigParameter<T> parameter) { return SpellConfigManager.getSpellConfigValue(this, parameter); }

    public boolean isEnabled() { return config(SpellConfigParameter.ENABLED); }

    public SchoolType getSchoolType() { return config(SpellConfigParameter.SCHOOL); }

    public int getMaxLevel() { return config(SpellConfigParameter.MAX_LEVEL); }

    public int getMinRarity() { return config(SpellConfigParameter.MIN_RARITY).getValue(); }

    /** Rarity climbs evenly from the minimum at level 1 to legendary at the max level. */
    public SpellRarity getRarity(int level) {
        int min = getMinRarity(), top = SpellRarity.LEGENDARY.getValue(), max = getMaxLevel();
        if (max <= 1) return SpellRarity.values()[min];
        int step = (Math.max(1, Math.min(level, max)) - 1) * (top - min) / (max - 1);
        return SpellRarity.values()[min + step];
    }

    public int getMinLevelForRarity(SpellRarity rarity) {
        for (int level = 1; level <= getMaxLevel(); level++) {
            if (getRarity(level).getValue() >= rarity.getValue()) return level;
        }
        return getMaxLevel();
    }

    public int getMaxRarity() { return getRarity(getMaxLevel()).getValue(); }

    public boolean allowCrafting() { return config(SpellConfigParameter.ALLOW_CRAFTING); }

    /**
     * Looting is always allowed in this stub, whereas Iron's Spells reads it from each spell's
     * config as it does crafting.
     */
    public boolean allowLooting() { return true; }

    public boolean obfuscateStats(Player player) { return false; }

    public boolean canBeInterrupted(@Nullable Player player) { return getCastType() == CastType.LONG; }

    public Vector3f getTargetingColor() { return new Vector3f(1f, 1f, 1f); }

    public int getManaCost(int level) {
        return (int) ((baseManaCost + manaCostPerLevel * (level - 1)) * config(SpellConfigParameter.MANA_MULTIPLIER));
    }

    /** Cooldown in ticks. */
    public int getSpellCooldown() { return (int) Math.round(config(SpellConfigParameter.COOLDOWN_IN_SECONDS) * 20); }

    public int getCastTime(int spellLevel) { return castTime; }

    /** Cast time shortened (or lengthened) by the caster's cast time reduction. */
    public int getEffectiveCastTime(int spellLevel, @Nullable LivingEntity entity) {
        double factor = 1;
        if (entity != null && entity.getAttributes().hasAttribute(AttributeRegistry.CAST_TIME_REDUCTION)) {
            factor = 2 - Utils.softCapFormula(entity.getAttributeValue(AttributeRegistry.CAST_TIME_REDUCTION));
        }
        return (int) Math.round(getCastTime(spellLevel) * factor);
    }

    public float getSpellPower(int spellLevel, @Nullable Entity sourceEntity) {
        double power = (baseSpellPower + spellPowerPerLevel * (spellLevel - 1)) * config(SpellConfigParameter.POWER_MULTIPLIER);
        if (sourceEntity instanceof LivingEntity living) {
            power *= attribute(living, AttributeRegistry.SPELL_POWER);
            SchoolType school = getSchoolType();
            if (school != null && school.powerAttribute() != null) power *= attribute(living, school.powerAttribute());
        }
        return (float) power;
    }

    private static double attribute(LivingEntity entity, Holder<Attribute> attribute) {
        return entity.getAttributes().hasAttribute(attribute) ? entity.getAttributeValue(attribute) : 1;
    }

    public SpellDamageSource getDamageSource(@Nullable Entity attacker) { return getDamageSource(attacker, attacker); }

    public SpellDamageSource getDamageSource(@Nullable Entity projectile, @Nullable Entity attacker) {
        return new SpellDamageSource(projectile, attacker, this);
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) { return List.of(); }

    public AnimationHolder getCastStartAnimation() { return AnimationHolder.none(); }

    public AnimationHolder getCastFinishAnimation() { return AnimationHolder.none(); }

    public Optional<SoundEvent> getCastStartSound() { return Optional.empty(); }

    public Optional<SoundEvent> getCastFinishSound() { return Optional.empty(); }

    /** Whether the player may start this cast now: enabled, off cooldown and with the mana. */
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData playerMagicData, Player player) {
        if (!isEnabled()) return new CastResult(CastResult.Type.FAILURE, Component.translatable("ui.irons_spellbooks.cast_error_disabled"));
        if (playerMagicData.getPlayerCooldowns().isOnCooldown(this)) {
            return new CastResult(CastResult.Type.FAILURE, Component.translatable("ui.irons_spellbooks.cast_error_cooldown", getSpellName()));
        }
        if (castSource == CastSource.SPELLBOOK && !player.isCreative() && playerMagicData.getMana() < getManaCost(spellLevel)) {
            return new CastResult(CastResult.Type.FAILURE, Component.translatable("ui.irons_spellbooks.cast_error_mana", getSpellName()));
        }
        return new CastResult(CastResult.Type.SUCCESS);
    }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) { return true; }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        getCastStartSound().ifPresent(sound -> level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS, 1f, 1f));
    }

    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
    }

    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        getCastFinishSound().ifPresent(sound -> level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS, 1f, 1f));
    }

    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData, boolean cancelled) {
    }
}
