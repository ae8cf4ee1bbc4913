/*
 * Builds the translated tooltip lines for the Black Asta form spell and its moves from the same
 * spell methods and config parameters the casts read, so the shown figures follow the cast values.
 * castLines serves the form cast. moveLines serves each move and hands the per-move figures to
 * hitLines, which picks one branch by the move's concrete type. Every line is a translatable
 * component under one key prefix, and every figure goes through number, which formats to one
 * decimal place. Tick counts become seconds by dividing by twenty, and no state is kept between
 * calls.
 */
package com.oblelin.spells;

import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.BlackAstaShape;

import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Tooltip lines for the Black Asta spells, built from the same values the casts read.
 */
public final class BlackAstaTooltip {

    /** Translation prefix. */
    private static final String KEY = "ui.hyper_n_hieis_shenanigans.";

    /** Minecraft runs twenty ticks to the second. */
    private static final double TICKS_PER_SECOND = 20.0;

    /**
     * Only static helpers live here, so the constructor is private and no instances are made.
     */
    private BlackAstaTooltip() {
    }

    /**
     * What casting the form costs and gives: how long it lasts, its cooldown and its power.
     *
     * @param caster the casting entity when there is one, null in the book.
     */
    public static List<MutableComponent> castLines(BlackAstaSpell spell, int spellLevel,
                                                   @Nullable LivingEntity caster) {
        // The list order is the display order: flavour, the red grimoire requirement, form length,
        // cooldown, then power.
        List<MutableComponent> lines = new ArrayList<>();
        lines.add(flavourLine(spell));
        lines.add(line("black_asta_requires_grimoire").withStyle(ChatFormatting.RED));
        // Ticks become seconds here, so a duration of 600 ticks shows as 30.0.
        lines.add(line("black_asta_form_length", number(spell.durationTicks(spellLevel) / TICKS_PER_SECOND)));
        // The cooldown is divided by twenty as well, so it is read as a tick count.
        lines.add(line("black_asta_cooldown_after", number(spell.getSpellCooldown() / TICKS_PER_SECOND)));

        float formPower = spell.formPower(spellLevel, caster);
        // The power line takes two arguments: the form power for this caster, and the configured
        // physical power multiplier read from the form spell itself.
        lines.add(line("black_asta_form_power", number(formPower),
                number(spell.param(SpellParams.PHYSICAL_POWER_MULTIPLIER))));

        return lines;
    }

    /**
     * What a move does once cast, scaled by the current form's power.
     *
     * @param caster the casting entity when there is one, null in the book.
     */
    public static List<MutableComponent> moveLines(BlackAstaMoveSpell move, @Nullable LivingEntity caster) {
        List<MutableComponent> lines = new ArrayList<>();
        lines.add(flavourLine(move));

        // The form power comes from the caster, not from a spell level, so every move line is
        // scaled by whatever form the caster is in now.
        float formPower = BlackAstaLogic.formPower(caster);

        /* Release never shows the form's power. */
        BlackAstaSpell cast = BlackAstaLogic.castSpell();
        // The power line needs the form spell for its multiplier, so it is skipped when castSpell
        // returns null as well as for Release.
        if (!(move instanceof BlackAstaReleaseSpell) && cast != null) {
            lines.add(line("black_asta_form_power", number(formPower),
                    number(cast.param(SpellParams.PHYSICAL_POWER_MULTIPLIER))));
        }

        // The hit figures always follow the flavour line and the optional power line.
        lines.addAll(hitLines(move, formPower));

        return lines;
    }

    /** The figures for each move's hits. */
    private static List<MutableComponent> hitLines(BlackAstaMoveSpell move, float formPower) {
        List<MutableComponent> lines = new ArrayList<>();

        // The instanceof chain decides which figures appear. A move that matches no branch adds
        // nothing, and the returned list is then empty.
        if (move instanceof BlackDividerSpell divider) {
            BlackAstaShape.WallTuning wall = divider.wallTuning(formPower);
            lines.add(line("black_divider_cut", number(divider.cutDamage(formPower)),
                    share(divider, SpellParams.CUT_DAMAGE), number(divider.param(SpellParams.CUT_REACH))));
            lines.add(line("black_divider_wall", number(wall.passDamage()),
                    share(divider, SpellParams.WALL_DAMAGE), number(wall.length())));
            // Stand time and tick interval are tick counts, shown in seconds, so 60 and 20 ticks
            // become 3.0 and 1.0.
            double standSeconds = wall.standTicks() / TICKS_PER_SECOND;
            double tickSeconds = wall.tickIntervalTicks() / TICKS_PER_SECOND;
            // The count of hits while the wall stands is the floor of stand ticks over interval,
            // so 60 over 20 gives 3 and 50 over 20 gives 2. The max keeps the divisor at least
            // one.
            int standingHits = (int) Math.floor((double) wall.standTicks()
                    / Math.max(1, wall.tickIntervalTicks()));
            // The last figure is the standing total, tick damage times the hit count, so 4.0 over
            // 3 hits shows 12.0.
            lines.add(line("black_divider_standing", number(wall.tickDamage()),
                    share(divider, SpellParams.WALL_TICK_DAMAGE), number(tickSeconds),
                    number(standSeconds), number(wall.tickDamage() * standingHits)));
        } else if (move instanceof BlackMeteoriteSpell meteorite) {
            lines.add(line("black_meteorite_slam", number(meteorite.slamDamage(formPower)),
                    share(meteorite, SpellParams.SLAM_DAMAGE), number(meteorite.param(SpellParams.SLAM_RADIUS))));
            lines.add(line("black_meteorite_ring", number(meteorite.ringDamage(formPower)),
                    share(meteorite, SpellParams.RING_DAMAGE), number(meteorite.param(SpellParams.SLAM_RADIUS)),
                    number(meteorite.param(SpellParams.RING_RADIUS))));
            lines.add(line("black_meteorite_leap", number(meteorite.param(SpellParams.RANGE))));
        } else if (move instanceof BullThrustSpell thrust) {
            // A charge fraction of 0.0 gives the uncharged end of the thrust, and 1.0 on the next
            // line gives the fully charged end.
            lines.add(line("bull_thrust_no_charge", number(thrust.damage(formPower, 0.0)),
                    share(thrust, SpellParams.THRUST_DAMAGE), number(thrust.blocks(0.0))));
            // The full charge time is shown in seconds, so 40 ticks reads as 2.0.
            lines.add(line("bull_thrust_full_charge", number(thrust.chargeTicks() / TICKS_PER_SECOND),
                    number(thrust.damage(formPower, 1.0)),
                    share(thrust, SpellParams.THRUST_DAMAGE_AT_FULL_CHARGE), number(thrust.blocks(1.0))));
        } else if (move instanceof BlackSlashSpell slash) {
            BlackAstaShape.SlashTuning tuning = slash.slashTuning(formPower);
            lines.add(line("black_slash_hit", number(tuning.damage()),
                    share(slash, SpellParams.SLASH_DAMAGE), number(tuning.width()),
                    number(tuning.range())));
        } else if (move instanceof BlackAstaReleaseSpell) {
            // Release shows only one fixed line with no figures.
            lines.add(line("black_asta_release_info"));
        }

        return lines;
    }

    // =========================================================================
    // Shared
    // =========================================================================

    /** The spell's flavour text, in grey italics. */
    private static MutableComponent flavourLine(AbstractSpell spell) {
        // The key is built from the spell's name, so each spell needs its own flavour entry under
        // the prefix.
        return line("black_asta_flavour." + spell.getSpellName())
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    /** A move's configured damage share, formatted for a tooltip line. */
    private static String share(BlackAstaMoveSpell move, SpellConfigParameter<Double> key) {
        // The share is the raw configured parameter, not scaled by form power, so each hit line
        // shows the scaled damage beside the configured base.
        return number(move.param(key));
    }

    private static MutableComponent line(String name, Object... arguments) {
        // The arguments fill the translation's placeholders in the order given, so callers must
        // match each key's argument order.
        return Component.translatable(KEY + name, arguments);
    }

    private static String number(double value) {
        // Every figure in these tooltips is formatted to one decimal place through this one call.
        return Utils.stringTruncation(value, 1);
    }
}
