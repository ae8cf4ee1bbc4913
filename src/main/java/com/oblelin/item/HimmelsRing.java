/*
 * Builds the ring's tooltip lines from values the caller hands in, without reading any settings
 * itself. tooltip decides which passives show, passive adds a gray name line and a blue value line
 * from translation keys, and plain turns each percent into the text filled into the value
 * translation.
 */
package com.oblelin.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The ring's tooltip: two lines per passive it actually grants, the name in gray and the value in blue, then the
 * lore line. The numbers are filled into the translations.
 */
public final class HimmelsRing {

    private HimmelsRing() {}

    /** Whole numbers without the ".0" when they are whole, so "+5%" and not "+5.0%". */
    private static String plain(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. A whole
        // value such as 5.0 passes the rint test and shows as 5, while 12.34 keeps one decimal and
        // shows as 12.3.
        return value == Math.rint(value)
                ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    private static void passive(List<Component> lines, String id, double percent) {
        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.himmels_ring." + id)
                .withStyle(ChatFormatting.GRAY));
        // The leading space indents the value under its name, and the style set on the outer
        // component also colors the translation appended inside it.
        lines.add(Component
                .literal(" ")
                .append(Component.translatable(
                        "tooltip.hyper_n_hieis_shenanigans.himmels_ring." + id + ".value", plain(percent)))
                .withStyle(ChatFormatting.BLUE));
    }

    /**
     * Append the ring's passives and its lore. A passive that is off or worth nothing gets no lines.
     */
    public static void tooltip(
            List<Component> lines,
            boolean mana, double manaPercent,
            boolean nature, double naturePercent,
            boolean cast, double castPercent) {
        // The passives always come in the fixed order resonance, affinity, resolve, and the lore
        // line always ends the block, even when no passive shows.
        if (mana && manaPercent > 0) {
            passive(lines, "resonance", manaPercent);
        }
        if (nature && naturePercent > 0) {
            passive(lines, "affinity", naturePercent);
        }
        if (cast && castPercent > 0) {
            passive(lines, "resolve", castPercent);
        }
        lines.add(Component
                .translatable("tooltip.hyper_n_hieis_shenanigans.himmels_ring.lore")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
