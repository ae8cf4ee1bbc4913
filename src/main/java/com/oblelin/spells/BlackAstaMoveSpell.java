/*
 * Shared base for the move spells on the Black form's bar. The constructor fixes each move's id
 * and cooldown, with zero mana, flat power of 1, no animations or sounds, and no looting or
 * crafting. Casting is checked twice. canBeCastedBy refuses with a message when there is no active
 * form, otherwise uses the usual checks, and logs any refusal through CastGuard.
 * checkPreCastConditions tests for the active form again when the cast begins. Subclasses read
 * their tuning through param and turn seconds into ticks with secondsToTicks.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BlackAstaLogic;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Base for the spells filling the Black form's spell bar.
 *
 * <p>They cost no mana and can only be cast while the caster's form is
 * active.</p>
 */
public abstract class BlackAstaMoveSpell extends AbstractSpell {
    protected static final int TICKS_PER_SECOND = 20;

    private final ResourceLocation spellId;
    private final DefaultConfig defaultConfig;

    /**
     * spellName becomes the registry id through ObleLinCommon.id, and each move sets its own
     * cooldown.
     */
    protected BlackAstaMoveSpell(String spellName, double cooldownSeconds) {
        this.spellId = ObleLinCommon.id(spellName);
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.LEGENDARY)
                .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
                .setMaxLevel(1)
                .setCooldownSeconds(cooldownSeconds)
                .build();
        // All cost fields are zero, so moves never spend mana. Power is a flat 1 at every level.
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0;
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

    public AnimationHolder getCastStartAnimation() {
        return AnimationHolder.none();
    }

    public AnimationHolder getCastFinishAnimation() {
        return AnimationHolder.none();
    }

    public Optional<SoundEvent> getCastStartSound() {
        return Optional.empty();
    }

    public Optional<SoundEvent> getCastFinishSound() {
        return Optional.empty();
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The tooltip lines come from BlackAstaTooltip.moveLines, using the caster's current
        // state.
        return BlackAstaTooltip.moveLines(this, caster);
    }

    @Override
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData magicData, Player player) {
        // Outside the form every move is refused; inside it the usual checks apply.
        CastResult result = BlackAstaLogic.activeFormOf(player) == null
                ? new CastResult(CastResult.Type.FAILURE,
                        Component.translatable("ui.hyper_n_hieis_shenanigans.black_asta_move_needs_form")
                                .withStyle(ChatFormatting.DARK_RED))
                : super.canBeCastedBy(spellLevel, castSource, magicData, player);
        // The result is logged on every path, whether the refusal came from the missing form or
        // from the base checks.
        CastGuard.logRefusal(player, this, result);
        return result;
    }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Casters that are not players always fail, because a form is looked up only for players.
        return entity instanceof Player player
                && BlackAstaLogic.activeFormOf(player) != null;
    }

    /**
     * When no value is configured, the key's default is used without clamping. A configured value
     * is clamped to the range 0 to 512.
     */
    public double param(SpellConfigParameter<Double> key) {
        Double value = SpellConfigManager.getSpellConfigValue(this, key);
        return value == null
                ? key.defaultValue().get()
                : Mth.clamp(value, 0.0, 512.0);
    }

    /**
     * This rounds without any floor. For example, 1.5 s gives 30 ticks, but 0.02 s gives 0.4,
     * which rounds to 0.
     */
    protected static int secondsToTicks(double seconds) {
        return (int) Math.round(seconds * TICKS_PER_SECOND);
    }
}
