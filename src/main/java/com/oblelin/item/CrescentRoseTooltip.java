/*
 * Builds the tooltip for an item with a rifle form and a scythe form. name() recolours each
 * character of the item name for the current moment, frame() returns four ARGB colours for the
 * tooltip box, and add() appends either a short summary or full move and spell cards to the
 * caller's line list. Both animations read Util.getMillis() on every call, so they only move if
 * the caller rebuilds them each frame. All text comes from translatable keys under the
 * crescent_rose tooltip prefix. Numbers are filled in from CrescentRoseConfig, or from the spell
 * registry at level 1 for spell costs, and are formatted by ExcaliburTooltip.trim.
 */
package com.oblelin.item;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.ObleLinCommon;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;

/** The crescent rose's tooltip: an animated name, a breathing frame, and the move and
 *  spell cards for its rifle and scythe forms. Numbers are read from the config. */
public final class CrescentRoseTooltip {
    /**
     * The palette is plain 24-bit RGB with no alpha byte, which is the form mix() blends; frame()
     * ORs in the alpha afterwards.
     */
    private static final int CRIMSON = 0xD81E3A;
    private static final int ROSE = 0xFF5A72;
    private static final int PALE = 0xFFD9DF;
    private static final int DARK = 0x8E1026;
    private static final int SUBTITLE = 0xE8B4BC;
    private static final int FORM = 0xFF8FA0;
    private static final int KEY = 0x8A8F9E;
    private static final int NAME = 0xF0465A;
    private static final int TEXT = 0xC6CAD6;
    private static final int NUMBER = 0xFFFFFF;
    private static final int MANA = 0x7FA8FF;
    private static final int RULE = 0x5A2A33;

    /**
     * The glint makes one full pass across the name every GLINT_MILLIS milliseconds.
     */
    private static final int GLINT_MILLIS = 3200;
    private static final String MARK = "♦ ";

    private CrescentRoseTooltip() {}

    /** A pale glint sweeps across the name over a breathing crimson; `|` pulses dark. */
    public static Component name(Component plain) {
        String text = plain.getString();
        long now = Util.getMillis();
        // The glint head travels from -7 to length + 7 over one period, so it starts and ends
        // fully off the text, because its falloff reaches only 3.2 characters. For example, a
        // 10-character name at 1600 ms into the period gives head = 0.5 * 24 - 7 = 5.
        float head = now % GLINT_MILLIS / (float) GLINT_MILLIS * (text.length() + 14) - 7f;
        MutableComponent out = Component.empty();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int color;
            // Bar characters never take the glint. Their mix factor swings between 0.1 and 0.7
            // toward ROSE, with a period of about 2.6 s.
            if (c == '|') {
                color = mix(DARK, ROSE, 0.4f + 0.3f * Mth.sin(now / 420f));
            } else {
                // Intensity falls off linearly from 1 at the head to 0 at 3.2 characters away, so
                // a character 1.6 away gets 0.5.
                float intensity = Math.max(0f, 1f - Math.abs(i - head) / 3.2f);
                // A smoothstep of 3t² - 2t³ softens the edges: 0.5 stays 0.5, while 0.25 becomes
                // 0.15625.
                intensity = intensity * intensity * (3f - 2f * intensity);
                // Subtracting i * 0.5 offsets the phase of each character, so the crimson-to-rose
                // shading runs as a wave along the name.
                float wave = 0.5f + 0.5f * Mth.sin(now / 650f - i * 0.5f);
                // The base colour moves at most 70% of the way from CRIMSON to ROSE, and is then
                // pulled toward PALE by the glint intensity.
                color = mix(mix(CRIMSON, ROSE, wave * 0.7f), PALE, intensity);
            }
            // color is assigned in two branches, so an effectively final copy is needed for the
            // style lambda.
            final int shown = color;
            // Each character becomes its own literal so that it can carry its own colour.
            out.append(Component.literal(String.valueOf(c))
                    .withStyle(style -> style.withColor(TextColor.fromRgb(shown))));
        }
        return out;
    }

    /** The tooltip frame: two fixed background colours and two breathing border colours. */
    public static int[] frame() {
        // breathe oscillates between 0 and 1 with a period of about 5.65 s. The body colour uses
        // only 60% of it, while the rim uses all of it.
        float breathe = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 900f);
        int glass = mix(CRIMSON, ROSE, breathe * 0.6f);
        int rim = mix(DARK, CRIMSON, breathe);
        // The first two colours already carry an F0 alpha. The two breathing colours are forced
        // fully opaque by ORing in FF000000.
        return new int[] {0xF014060A, 0xF02A0A12, 0xFF000000 | glass, 0xFF000000 | rim};
    }

    /** Two RGB colours blended: progress 0 gives from, 1 gives to. */
    private static int mix(int from, int to, float t) {
        // Clamping makes any out-of-range progress land on an endpoint colour.
        t = Mth.clamp(t, 0f, 1f);
        // Each channel is interpolated on its own and then truncated. For example, mixing 0x000000
        // and 0xFFFFFF at 0.5 gives 127.5, which becomes 127 per channel and 0x7F7F7F overall.
        int red = (int) Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int green = (int) Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int blue = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return red << 16 | green << 8 | blue;
    }

    /**
     * Every call first adds the italic subtitle and the current form's line. rifle picks the form,
     * and full picks between the summary and the cards.
     */
    public static void add(List<Component> lines, boolean rifle, boolean full) {
        lines.add(tinted("subtitle", SUBTITLE).withStyle(style -> style.withItalic(true)));
        lines.add(Component.literal(MARK).withStyle(style -> style.withColor(TextColor.fromRgb(CRIMSON)))
                .append(tinted(rifle ? "rifle" : "scythe", FORM)));
        // The summary lists two key-and-move lines for the current form, one line naming both
        // spells joined by the "and" key, and an italic hint line. It returns before any config
        // value is read.
        if (!full) {
            if (rifle) {
                lines.add(brief("left", "shot"));
                lines.add(brief("hold", "beam"));
            } else {
                lines.add(brief("left", "cuts"));
                lines.add(brief("right", "burst"));
            }
            lines.add(Component.literal(MARK).withStyle(style -> style.withColor(TextColor.fromRgb(ROSE)))
                    .append(spellName("crimson_requiem"))
                    .append(tinted("and", KEY))
                    .append(spellName("silver_eyes")));
            lines.add(tinted("more", KEY).withStyle(style -> style.withItalic(true)));
            return;
        }
        // The full view shows two move cards that depend on the form, followed by the same three
        // spell cards for either form.
        if (rifle) {
            // Arguments fill the translation's placeholders in order, so reordering them here
            // changes which number appears where.
            card(lines, "left", "shot", text("shot.what"),
                    stats("shot.stats", number(CrescentRoseKey.SHOT)));
            card(lines, "hold", "beam", text("beam.what"),
                    stats("beam.stats", number(CrescentRoseKey.BEAM_DAMAGE),
                            mana(CrescentRoseConfig.number(CrescentRoseKey.BEAM_MANA)),
                            seconds(CrescentRoseConfig.number(CrescentRoseKey.BEAM_COOLDOWN))));
        } else {
            card(lines, "left", "cuts", text("cuts.what"),
                    stats("cuts.stats", number(CrescentRoseKey.BLOOD), number(CrescentRoseKey.HEAVY),
                            number(CrescentRoseKey.CLEAVE)));
            card(lines, "right", "burst", text("burst.what"),
                    stats("burst.stats",
                            mana(CrescentRoseConfig.number(CrescentRoseKey.DASH_MANA)),
                            seconds(CrescentRoseConfig.number(CrescentRoseKey.DASH_COOLDOWN)),
                            number(CrescentRoseKey.DASH_STRIKE)));
        }
        // crescent_shift has no stats; passing null makes spellCard skip its third line.
        spellCard(lines, "crescent_shift", text("shift.what"), null);
        spellCard(lines, "crimson_requiem", text("requiem.what"),
                stats("requiem.stats", number(CrescentRoseKey.ULT_FINISHER)));
        spellCard(lines, "silver_eyes", text("silver.what"),
                stats("silver.stats", number(CrescentRoseKey.SE_DAMAGE),
                        number(CrescentRoseKey.SE_PETRIFY), number(CrescentRoseKey.SE_BLEED),
                        number(CrescentRoseKey.SE_BLEED_SECONDS)));
    }

    /**
     * Produces a compact line with the key label, two spaces, and the move name.
     */
    private static Component brief(String key, String move) {
        return tinted("key." + key, KEY).append(Component.literal("  "))
                .append(tinted(move + ".name", NAME));
    }

    /** One move card: its name and key, a description, and its numbers. */
    private static void card(List<Component> lines, String key, String move, Component feel,
            Component readings) {
        lines.add(Component.literal(MARK).withStyle(style -> style.withColor(TextColor.fromRgb(CRIMSON)))
                .append(tinted(move + ".name", NAME))
                .append(tinted("dot", RULE))
                .append(tinted("key." + key, KEY)));
        // The three-space indent puts the description under the card title. feel is copied before
        // italic is applied, so the passed component is not restyled.
        lines.add(Component.literal("   ").append(feel.copy().withStyle(
                style -> style.withItalic(true))));
        lines.add(Component.literal("   ").append(readings));
    }

    /** One spell card; its mana cost and cooldown at level 1 are read from the registered
     *  spell, shown only when it costs mana. */
    private static void spellCard(List<Component> lines, String spell, Component feel, Component readings) {
        MutableComponent head = Component.literal(MARK)
                .withStyle(style -> style.withColor(TextColor.fromRgb(ROSE))).append(spellName(spell));
        // The spell is looked up in the mod namespace. If it is not registered or costs no mana,
        // the header shows only the name.
        AbstractSpell read = SpellRegistry.getSpell(ObleLinCommon.id(spell));
        if (read != null && read.getManaCost(1) > 0) {
            head.append(tinted("dot", RULE)).append(stats("cost",
                    mana(read.getManaCost(1)), seconds(read.getSpellCooldown() / 20.0)));
        }
        lines.add(head);
        lines.add(Component.literal("   ").append(feel.copy().withStyle(style -> style.withItalic(true))));
        if (readings != null) {
            lines.add(Component.literal("   ").append(readings));
        }
    }

    private static MutableComponent spellName(String spell) {
        // Spell names use the spell translation prefix rather than the tooltip prefix, so they
        // match the spell's own name.
        return Component.translatable("spell.hyper_n_hieis_shenanigans." + spell)
                .withStyle(style -> style.withColor(TextColor.fromRgb(NAME)));
    }

    /**
     * stats and text build identical keys; they differ only in colour, KEY versus TEXT.
     */
    private static MutableComponent stats(String path, Object... args) {
        return Component.translatable("tooltip.hyper_n_hieis_shenanigans"
                + ".crescent_rose." + path, args)
                .withStyle(style -> style.withColor(TextColor.fromRgb(KEY)));
    }

    private static MutableComponent tinted(String key, int color) {
        return Component.translatable("tooltip.hyper_n_hieis_shenanigans.crescent_rose." + key)
                .withStyle(style -> style.withColor(TextColor.fromRgb(color)));
    }

    private static MutableComponent text(String key, Object... args) {
        return Component.translatable("tooltip.hyper_n_hieis_shenanigans"
                + ".crescent_rose." + key, args)
                .withStyle(style -> style.withColor(TextColor.fromRgb(TEXT)));
    }

    /**
     * mana, seconds and number all format through ExcaliburTooltip.trim and differ only in colour.
     * number also reads the config value itself.
     */
    private static Component mana(double value) {
        return Component.literal(ExcaliburTooltip.trim(value))
                .withStyle(style -> style.withColor(TextColor.fromRgb(MANA)));
    }

    private static Component seconds(double value) {
        return Component.literal(ExcaliburTooltip.trim(value))
                .withStyle(style -> style.withColor(TextColor.fromRgb(NUMBER)));
    }

    private static Component number(CrescentRoseKey key) {
        return Component.literal(ExcaliburTooltip.trim(CrescentRoseConfig.number(key)))
                .withStyle(style -> style.withColor(TextColor.fromRgb(NUMBER)));
    }
}
