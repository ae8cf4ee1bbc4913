/*
 * Applies the grimoire's worn rules, each gated by its config switch and by
 * BlackAstaLogic.wearsGrimoire. Mana is held at zero from two sides: holdManaAtZero rewrites every
 * mana change event, and tick also writes zero directly each server tick. tick re-inscribes the
 * Black Asta cast on the configured interval through inscribeCast, which GrimoireItem also calls
 * when a book's container is made. The remaining methods answer callers: whether a spell is put
 * away, whether damage counts as magic, the attack bonus fraction and the tooltip lines.
 */
package com.oblelin.item;

import com.oblelin.GrimoireConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.spells.BlackAstaMoveSpell;
import com.oblelin.spells.BlackAstaSpell;

import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Anti-Magic Grimoire's worn rules: mana held at zero, other spells put away, the Black Asta
 * cast kept in the book, the damage that counts as magic and the tooltip.
 */
public final class GrimoireRules {
    // every base number the rules key on
    private static final float NO_MANA = 0;
    /**
     * Config seconds times this gives ticks: 1.0 second is 20.
     */
    private static final double TICKS_PER_SECOND = 20;
    /**
     * The cast is always written at level 1 and locked.
     */
    private static final int CAST_LEVEL = 1;
    private static final double PERCENT = 100;

    private GrimoireRules() {}

    // whether the no-mana rule is on and the player wears the grimoire
    public static boolean removesMana(Player player) {
        // The switch is read first, so wearsGrimoire is asked only while the rule is on.
        return GrimoireConfig.flag(GrimoireKey.NO_MANA) && BlackAstaLogic.wearsGrimoire(player);
    }

    /**
     * Holds mana at zero by rewriting the new mana of every change while the rule stands.
     */
    public static void holdManaAtZero(ChangeManaEvent event) {
        // Every change, gain or spend, is rewritten to 0 while the rule stands; otherwise the
        // event passes unchanged.
        if (removesMana(event.getEntity())) {
            event.setNewMana(NO_MANA);
        }
    }

    /**
     * Keeps a worn grimoire's rules each tick: mana is set back to zero when the rule is on, and the
     * Black Asta cast is put back on the configured interval.
     */
    public static void tick(ServerPlayer player) {
        if (!BlackAstaLogic.wearsGrimoire(player)) {
            return;
        }
        if (GrimoireConfig.flag(GrimoireKey.NO_MANA)) {
            MagicData magicData = MagicData.getPlayerMagicData(player);
            // Written only when it differs, so a player already at zero isn't set again each tick.
            if (magicData.getMana() != NO_MANA) {
                magicData.setMana(NO_MANA);
            }
        }
        // the check interval in whole ticks, at least one
        int inscribeCheckTicks = Math.max(1, (int) Math.round(
            GrimoireConfig.number(GrimoireKey.INSCRIBE_CHECK_SECONDS) * TICKS_PER_SECOND));
        // At 1.0 seconds the interval is 20, so the check runs when tickCount is 0, 20, 40 and so
        // on; at 0.05 it is 1, every tick, and the max keeps a rounded 0 from being used as the
        // modulo divisor.
        if (GrimoireConfig.flag(GrimoireKey.INSCRIBE_BLACK_ASTA)
                && player.tickCount % inscribeCheckTicks == 0) {
            // The stack Iron's Spells reports as the player's spellbook is checked; inscribeCast
            // returns at once unless it is a GrimoireItem.
            inscribeCast(Utils.getPlayerSpellbookStack(player));
        }
    }

    /**
     * Make sure a grimoire carries the Black Asta cast, level 1 and locked. A book that has it
     * already is left alone; a full one gives up its last slot for it.
     */
    public static void inscribeCast(ItemStack grimoire) {
        // Null when the cast isn't registered, and then nothing happens.
        AbstractSpell cast = SpellRegistry.getSpell(ObleLinCommon.id("black_asta"));
        if (cast == null || grimoire == null || grimoire.isEmpty()
                || !(grimoire.getItem() instanceof GrimoireItem)) {
            return;
        }
        ISpellContainer book = ISpellContainer.getOrCreate(grimoire);
        // Present at any index means the book is left as it is, so repeated checks from tick
        // change nothing.
        if (book.getIndexForSpell(cast) >= 0) {
            return;
        }
        // Edits go to a mutable copy that is written back only when the cast went in, so a failed
        // add leaves the stack untouched.
        ISpellContainerMutable inscribed = book.mutableCopy();
        boolean added = inscribed.addSpell(cast, CAST_LEVEL, true);
        if (!added) {
            // no free slot: the last one gives way to the cast
            inscribed.removeSpellAtIndex(inscribed.getMaxSpellCount() - 1);
            added = inscribed.addSpell(cast, CAST_LEVEL, true);
        }
        if (added) {
            ISpellContainer.set(grimoire, inscribed.toImmutable());
        }
    }

    /**
     * Whether [spellId] is put away by the grimoire: every spell that is not the Black Asta cast or
     * one of its moves, while worn.
     */
    public static boolean putsAway(Player player, String spellId) {
        // With the switch off or the grimoire not worn, nothing is put away.
        if (!GrimoireConfig.flag(GrimoireKey.PUT_AWAY_SPELLS) || !BlackAstaLogic.wearsGrimoire(player)) {
            return false;
        }
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        // An id that maps to no spell gives null, which is neither type, so it counts as put away.
        return !(spell instanceof BlackAstaSpell) && !(spell instanceof BlackAstaMoveSpell);
    }

    /**
     * Whether this damage passes as magic for the form's cut: every Iron's Spells spell damage, and
     * the damage types named in GrimoireKey.MAGIC_DAMAGE_TYPES, which is where another mod's magic joins.
     */
    public static boolean isMagicDamage(DamageSource source) {
        // Every Iron's Spells spell hit counts as magic whatever the list says.
        if (source instanceof SpellDamageSource) {
            return true;
        }
        // the damage type id, compared to the listed ones as "namespace:path"; a type with no key
        // matches none of them
        ResourceLocation damageType = source.typeHolder().unwrapKey()
            .map(ResourceKey::location).orElse(null);
        if (damageType == null) {
            return false;
        }
        // The list is read and split on every call; entries are trimmed but not lower-cased. A
        // blank entry never matches, since a location's string always holds a colon.
        for (String listed : GrimoireConfig.text(GrimoireKey.MAGIC_DAMAGE_TYPES).split(",")) {
            if (damageType.toString().equals(listed.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Multiplied into attack damage as an ADD_MULTIPLIED_BASE modifier. */
    public static double attackBonus() {
        // Example: 50 gives 0.5, which GrimoireItem adds to base attack damage as half of base;
        // -100 gives -1.
        return GrimoireConfig.number(GrimoireKey.ATTACK_BONUS_PERCENT) / PERCENT;
    }

    /** The tooltip lines the item adds before its own, one per rule that is on. */
    public static List<MutableComponent> tooltipLines() {
        List<MutableComponent> lines = new ArrayList<>();
        // The two flavour lines always appear; the stats lines after them follow the switches.
        lines.add(Component.translatable(TOOLTIP + "line1")
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        lines.add(Component.translatable(TOOLTIP + "line2").withStyle(ChatFormatting.GRAY));

        String attack = Utils.stringTruncation(GrimoireConfig.number(GrimoireKey.ATTACK_BONUS_PERCENT), 1);
        // Only one mana line shows: stats_no_mana takes just the attack percent, stats_mana_kept
        // takes attack, max mana and regeneration percents in that order.
        if (GrimoireConfig.flag(GrimoireKey.NO_MANA)) {
            lines.add(Component.translatable(TOOLTIP + "stats_no_mana", attack)
                .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable(TOOLTIP + "stats_mana_kept", attack,
                Utils.stringTruncation(GrimoireConfig.number(GrimoireKey.MAX_MANA_PERCENT), 1),
                Utils.stringTruncation(GrimoireConfig.number(GrimoireKey.MANA_REGEN_PERCENT), 1))
                .withStyle(ChatFormatting.GRAY));
        }
        if (GrimoireConfig.flag(GrimoireKey.PUT_AWAY_SPELLS)) {
            lines.add(Component.translatable(TOOLTIP + "stats_put_away").withStyle(ChatFormatting.GRAY));
        }
        if (GrimoireConfig.flag(GrimoireKey.INSCRIBE_BLACK_ASTA)) {
            lines.add(Component.translatable(TOOLTIP + "stats_cast").withStyle(ChatFormatting.DARK_RED));
        }
        // An empty line closes the block, ahead of the lines the spellbook adds after it.
        lines.add(Component.empty());
        return lines;
    }

    // where the tooltip lines live in the lang file
    private static final String TOOLTIP = "tooltip.hyper_n_hieis_shenanigans.anti_magic_grimoire.";
}
