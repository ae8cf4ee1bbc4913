/*
 * Long-cast spell that puts the caster into the Black form. canBeCastedBy runs checkCast in a
 * fixed order and logs any refusal: the grimoire must be worn, there must be no existing form, and
 * the caster must not be riding a titan. checkPreCastConditions repeats the same three tests. When
 * the cast starts on the server, BlackAstaLogic.start is called; when it finishes,
 * BlackAstaLogic.activate is called. Both receive the effective cast time and a FormTuning built
 * fresh from config by formTuning. The public helpers durationTicks, attackDamageBonus, formPower
 * and param are also used for tooltips.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.BlackAstaShape;
import com.oblelin.titan.RiddenTitan;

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

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Black form's summon spell. The grimoire must be worn, the caster must not
 * already be in the form and must not be riding a titan.
 *
 * <p>The form logic is started when the long cast begins and activated when
 * the cast finishes.</p>
 */
public class BlackAstaSpell extends AbstractSpell {
    /**
     * This is the shortest allowed cast, used as the floor in getCastTime.
     */
    private static final int MINIMUM_CAST_TICKS = 10;

    /**
     * The form always lasts at least 100 ticks, which is 5 seconds at 20 ticks per second.
     */
    private static final int MINIMUM_FORM_TICKS = 100;
    private static final int TICKS_PER_SECOND = 20;

    private final ResourceLocation spellId = ObleLinCommon.id("black_asta");

    /**
     * The cooldown is 300 seconds, and crafting is disabled both here and by allowCrafting.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(1)
            .setAllowCrafting(false)
            .setCooldownSeconds(300)
            .build();

    /**
     * All cost fields are zero, so the summon is free in mana, and power is a flat 1.
     */
    public BlackAstaSpell() {
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 72;
        this.baseManaCost = 0;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    public boolean allowLooting() {
        return false;
    }

    public boolean allowCrafting() {
        return false;
    }

    public CastType getCastType() {
        return CastType.LONG;
    }

    /**
     * Cast length from the config, never shorter than the minimum.
     */
    @Override
    public int getCastTime(int spellLevel) {
        // For example, 3.6 s gives 72 ticks, while 0.2 s gives 4, which is raised to 10.
        return Math.max(MINIMUM_CAST_TICKS, (int) Math.round(
                param(SpellParams.CAST_SECONDS) * TICKS_PER_SECOND));
    }

    public AnimationHolder getCastStartAnimation() {
        return AnimationHolder.none();
    }

    public AnimationHolder getCastFinishAnimation() {
        return AnimationHolder.none();
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return BlackAstaTooltip.castLines(this, spellLevel, caster);
    }

    @Override
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData magicData, Player player) {
        // checkCast returns the first failing condition's message. If every check passes, it
        // returns the base result.
        CastResult result = checkCast(spellLevel, castSource, magicData, player);
        CastGuard.logRefusal(player, this, result);
        return result;
    }

    private CastResult checkCast(int spellLevel, CastSource castSource, MagicData magicData, Player player) {
        // The grimoire is checked first, so a player without it gets that message even if other
        // checks would also fail.
        if (!BlackAstaLogic.wearsGrimoire(player)) {
            return new CastResult(CastResult.Type.FAILURE,
                    Component.translatable("ui.hyper_n_hieis_shenanigans.black_asta_needs_grimoire")
                            .withStyle(ChatFormatting.DARK_RED));
        }
        // This uses formOf rather than activeFormOf, so a form still in its cast also blocks a
        // second cast.
        if (BlackAstaLogic.formOf(player) != null) {
            return new CastResult(CastResult.Type.FAILURE,
                    Component.translatable("ui.hyper_n_hieis_shenanigans.black_asta_already")
                            .withStyle(ChatFormatting.DARK_RED));
        }
        // Riding a titan blocks the cast.
        if (player.getVehicle() instanceof RiddenTitan) {
            return new CastResult(CastResult.Type.FAILURE,
                    Component.translatable("ui.hyper_n_hieis_shenanigans.black_asta_in_titan")
                            .withStyle(ChatFormatting.DARK_RED));
        }
        // Only after the three form-specific checks does the base spell check run.
        return super.canBeCastedBy(spellLevel, castSource, magicData, player);
    }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // This repeats the checkCast conditions at cast time without a message. Casters that are
        // not players always fail.
        return entity instanceof Player player
                && BlackAstaLogic.wearsGrimoire(player)
                && BlackAstaLogic.formOf(player) == null
                && !(player.getVehicle() instanceof RiddenTitan);
    }

    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, @Nullable MagicData playerMagicData) {
        // The base pre-cast runs first. The form logic then starts on the server only, using the
        // same cast length it will later be activated with.
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
        if (level instanceof ServerLevel server) {
            BlackAstaLogic.start(server, entity, getEffectiveCastTime(spellLevel, entity), formTuning(spellLevel));
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel server) {
            // Activation happens on the server before the base onCast, with a FormTuning rebuilt
            // from the current config.
            BlackAstaLogic.activate(server, entity, getEffectiveCastTime(spellLevel, entity), formTuning(spellLevel));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    public BlackAstaShape.FormTuning formTuning(int spellLevel) {
        // The combo reset and release times are at least 1 tick. The tired time has no floor, so a
        // configured 0 gives 0 ticks.
        int comboResetTicks = Math.max(1, (int) Math.round(
                param(SpellParams.COMBO_RESET_SECONDS) * TICKS_PER_SECOND));
        int tiredTicks = (int) Math.round(param(SpellParams.TIRED_SECONDS) * TICKS_PER_SECOND);
        int releaseTicks = Math.max(1, (int) Math.round(
                param(SpellParams.RELEASE_SECONDS) * TICKS_PER_SECOND));
        // spellLevel is only passed through into the tuning. All the values come from config, and
        // duration uses the 100-tick floor.
        return new BlackAstaShape.FormTuning(spellLevel, durationTicks(spellLevel),
                attackDamageBonus(spellLevel), param(SpellParams.FORM_SPEED_PERCENT),
                comboResetTicks, param(SpellParams.SMASH_MULTIPLIER),
                param(SpellParams.SMASH_SPLASH_DAMAGE), param(SpellParams.SMASH_SPLASH_RADIUS),
                param(SpellParams.KNOCKBACK), tiredTicks, releaseTicks);
    }

    /**
     * Form duration from the config, never shorter than the minimum form length.
     */
    public int durationTicks(int spellLevel) {
        // For example, 30 s gives 600 ticks, while 2 s gives 40, which is raised to 100.
        return Math.max(MINIMUM_FORM_TICKS, (int) Math.round(
                param(SpellParams.DURATION_SECONDS) * TICKS_PER_SECOND));
    }

    /**
     * Extra attack damage granted while in the form.
     */
    public double attackDamageBonus(int spellLevel) {
        // spellLevel is not used; the bonus is taken straight from config.
        return param(SpellParams.FORM_ATTACK_DAMAGE);
    }

    /**
     * The caster's in-form attack damage scaled by the physical power multiplier.
     */
    public float formPower(int spellLevel, @Nullable LivingEntity caster) {
        // The caster's attack damage inside the form is scaled by the physical multiplier. For
        // example, 10 damage times a multiplier of 1.5 gives 15.
        double wielded = BlackAstaLogic.attackDamageInForm(caster, attackDamageBonus(spellLevel));
        return (float) (wielded * param(SpellParams.PHYSICAL_POWER_MULTIPLIER));
    }

    public double param(SpellConfigParameter<Double> key) {
        // When no value is configured, the default is used unclamped. A configured value is
        // clamped to the range 0 to 512.
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null
                ? key.defaultValue().get()
                : Mth.clamp(value, 0.0, 512.0);
    }
}
