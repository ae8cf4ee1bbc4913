/*
 * Wraps one TitanSkill as an instant spell that can be cast only while riding a living titan of
 * the skill's kind, and casting makes that titan perform the skill's action. Mana cost, power
 * scaling, cast time and the config cooldown are all zero. The real cooldown is the skill's own,
 * added in onCast. The tooltip numbers also come from the skill and do not change with spell
 * level.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanPhase;
import com.oblelin.titan.TitanSkill;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A spell that makes the titan the caster rides perform one of its skills ({@link com.oblelin.titan.TitanSkill}).
 */
public class TitanSkillSpell extends AbstractSpell {
    private final TitanSkill skill;
    private final ResourceLocation spellId;
    /**
     * The config cooldown is 0, so the wait between casts comes from the skill cooldown that
     * onCast adds.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(0)
            .build();

    public TitanSkillSpell(TitanSkill skill) {
        this.skill = skill;
        // Each skill's spellName gives a distinct spell id, so each skill becomes its own spell.
        this.spellId = ObleLinCommon.id(skill.spellName());
        // No mana cost at any level, and power stays fixed at 1 because it does not grow per
        // level.
        this.baseManaCost = 0;
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        // A cast time of 0 matches the instant cast type below.
        this.castTime = 0;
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
        return CastType.INSTANT;
    }

    @Override
    public boolean allowLooting() {
        // Also kept out of loot and crafting, in addition to SpellScrolls listing this class among
        // the spells with no scroll.
        return false;
    }

    @Override
    public boolean allowCrafting() {
        return false;
    }

    private static String plain(double value) {
        // Whole numbers print without decimals, and others print with one decimal in the ROOT
        // locale. For example, 12.0 gives "12" and 7.5 gives "7.5".
        return value == Math.rint(value)
                ? Long.toString((long) value)
                : String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /**
     * Tooltip lines for the skill's damage, radius and cooldown, each only when above zero.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        List<MutableComponent> lines = new ArrayList<>();
        // The numbers come straight from the skill, so they are the same at every spell level.
        if (skill.damage() > 0) {
            lines.add(Component.translatable("ui.irons_spellbooks.damage", plain(skill.damage())));
        }
        if (skill.radiusBlocks() > 0) {
            lines.add(Component.translatable("ui.hyper_n_hieis_shenanigans.titan_skill_radius", plain(skill.radiusBlocks())));
        }
        if (skill.cooldownSeconds() > 0) {
            lines.add(Component.translatable("ui.hyper_n_hieis_shenanigans.titan_cooldown", plain(skill.cooldownSeconds())));
        }
        return lines;
    }

    /**
     * Only castable while riding a living titan of this skill's kind.
     */
    @Override
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData magicData, Player player) {
        // Without a matching titan the cast fails with a red message, and only then are the base
        // class's usual checks skipped.
        if (!ridesTitan(player)) {
            return new CastResult(
                    CastResult.Type.FAILURE,
                    Component.translatable("ui.hyper_n_hieis_shenanigans.titan_skill_needs_titan")
                            .withStyle(ChatFormatting.DARK_RED));
        }
        return super.canBeCastedBy(spellLevel, castSource, magicData, player);
    }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Checked again at cast start, because the rider may have dismounted or the titan may have
        // died since canBeCastedBy. An entity that is not a player always fails.
        return entity instanceof Player player && ridesTitan(player);
    }

    private boolean ridesTitan(Player player) {
        // The vehicle must be a RiddenTitan whose kind equals the skill's titan and whose phase is
        // ALIVE.
        return player != null
                && player.getVehicle() instanceof RiddenTitan titan
                && titan.kind() == skill.titan
                && titan.phase() == TitanPhase.ALIVE;
    }

    /**
     * Makes the ridden titan perform the skill and puts the skill's own cooldown on the spell.
     */
    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Acts only for a server player who is still riding a RiddenTitan.
        if (entity instanceof ServerPlayer player && player.getVehicle() instanceof RiddenTitan titan) {
            titan.perform(skill.action);
            // Converts seconds to ticks at 20 per second, rounded. 2.5 seconds gives 50 ticks, and
            // 0 adds no cooldown at all.
            int cooldown = (int) Math.round(skill.cooldownSeconds() * 20);
            if (cooldown > 0) {
                playerMagicData.getPlayerCooldowns().addCooldown(this, cooldown);
                // Sends the updated cooldowns to that player's client.
                playerMagicData.getPlayerCooldowns().syncToPlayer(player);
            }
        }
        // The base onCast runs in every case, including when no titan was found.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
