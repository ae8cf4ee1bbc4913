/*
 * Builds the animated text for an item tooltip: name() recolours each character of a plain name,
 * add() appends a subtitle followed by either a short move list or detailed move rows, and frame()
 * returns four animated colours. Every colour is worked out from the wall clock at the moment of
 * the call. Each result is therefore a frozen snapshot, and the animation only moves when these
 * methods are called again. mix() blends two RGB colours and is used by every animated part. The
 * detail rows read their numbers from ExcaliburConfig and format them with trim().
 */
package com.oblelin.item;

import com.oblelin.ExcaliburConfig;

import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;

public final class ExcaliburTooltip
{
    /**
     * Plain 24-bit RGB values passed to TextColor.fromRgb, so they carry no alpha byte.
     */
    private static final int GOLD = 0xFFC93C;
    private static final int PALE = 0xFFE9A6;
    private static final int WHITE = 0xFFFFFF;
    private static final int BLUE = 0x5B7BEA;
    private static final int SUBTITLE = 0xCFE0FF;
    private static final int HEAD = 0xF2C14E;
    private static final int KEY = 0x7E8496;
    private static final int TEXT = 0xA9B4D6;
    private static final int NUMBER = 0xFFFFFF;
    private static final int MANA = 0x7FA8FF;
    private static final int HOLY = 0xFFE9A6;

    private static final int GLINT_MILLIS = 3600;
    private static final int INSIDE = 0x070B1E;
    private static final int DEEP = 0x0D1740;
    private static final int RULE = 0x2C;
    private static final int RULE_MILLIS = 5200;

    private ExcaliburTooltip()
    {
    }

    public static Component name(Component plain)
    {
        String text = plain.getString();
        long now = Util.getMillis();
        // The highlight position sweeps from 7 characters before the text to 7 after it once every
        // 3600 ms. For a 10-character name at 1800 ms into the cycle: 0.5 * 24 - 7 = 5, so
        // character 5 is fully lit.
        float head = (now % GLINT_MILLIS) / (float) GLINT_MILLIS * (text.length() + 14) - 7.0F;
        MutableComponent name = Component.empty();

        for (int i = 0; i < text.length(); i++)
        {
            char character = text.charAt(i);
            int rgb;

            // '|' characters skip the sweep and pulse between 5% and 45% of the way from blue
            // toward white.
            if (character == '|')
            {
                rgb = mix(BLUE, WHITE, 0.25F + 0.20F * Mth.sin(now / 420.0F));
            }
            else
            {
                // Shine falls linearly from 1 at the highlight to 0 at 3.2 characters away.
                float shine = Math.max(0.0F, 1.0F - Math.abs(i - head) / 3.2F);
                // Smoothstep curve, which softens the edges of the highlight.
                shine = shine * shine * (3.0F - 2.0F * shine);
                // The phase shifts by 0.45 rad per character, so a slow ripple runs along the
                // name.
                float breath = 0.5F + 0.5F * Mth.sin(now / 700.0F - i * 0.45F);
                // Shifts at most 60% from gold toward pale, then toward white by the shine amount.
                rgb = mix(mix(GOLD, PALE, breath * 0.6F), WHITE, shine);
            }

            // Effectively final copy so the style lambda can capture it.
            int colour = rgb;
            name.append(Component.literal(String.valueOf(character)).withStyle(style -> style.withColor(TextColor.fromRgb(colour))));
        }

        return name;
    }

    private static int mix(int a, int b, float progress)
    {
        // Clamped, so callers may pass products that overshoot 1 or go below 0.
        progress = Mth.clamp(progress, 0.0F, 1.0F);
        // Each channel is interpolated on its own and truncated. Example: mix(0x000000, 0xFFFFFF,
        // 0.5) gives 127 per channel, which is 0x7F7F7F. Bits above the low 24 are ignored.
        int r = (int) Mth.lerp(progress, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(progress, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int blue = (int) Mth.lerp(progress, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | blue;
    }

    public static void add(List<Component> lines, boolean details)
    {
        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur.subtitle")
            .withStyle(style -> style.withColor(TextColor.fromRgb(SUBTITLE)).withItalic(true)));

        // With the DETAILS flag off, the tooltip shows only the subtitle, whatever the details
        // argument is.
        if (!ExcaliburConfig.flag(ExcaliburKey.DETAILS))
        {
            return;
        }

        if (!details)
        {
            // These three keys form the translation key prefixes in both branches and must stay in
            // step with the move() calls below.
            for (String key : new String[]{"slash", "release", "guard"})
            {
                lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur." + key + ".button")
                    .withStyle(style -> style.withColor(TextColor.fromRgb(KEY))).append("  ")
                    .append(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur." + key + ".name")
                        .withStyle(style -> style.withColor(TextColor.fromRgb(HEAD)))));
            }

            lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur.more")
                .withStyle(style -> style.withColor(TextColor.fromRgb(KEY)).withItalic(true)));
            return;
        }

        // The two rules use rows 0 and 1, which offsets their gleams in time.
        lines.add(rule(GOLD, 0));
        move(lines, 0, "slash", stats("slash.stats", holy(ExcaliburKey.SLASH_DAMAGE), mana(ExcaliburKey.SLASH_MANA), number(ExcaliburKey.SLASH_COOLDOWN)));
        move(lines, 1, "release", stats("release.stats", holy(ExcaliburKey.RELEASE_DAMAGE), mana(ExcaliburKey.RELEASE_MANA), number(ExcaliburKey.RELEASE_COOLDOWN)));
        // The order of the arguments is the order in which they fill the translation's
        // placeholders.
        move(lines, 2, "guard", stats("guard.stats",
            number(ExcaliburKey.GUARD_REDUCTION), number(ExcaliburKey.GUARD_SECONDS),
            mana(ExcaliburKey.GUARD_MANA), number(ExcaliburKey.GUARD_COOLDOWN)));
        lines.add(rule(BLUE, 1));
    }

    private static void move(List<Component> lines, int row, String key, Component numbers)
    {
        // Clamping the sine at 0 keeps the marker dark for half of each cycle. The 1.1 rad offset
        // per row makes the three markers light up one after another.
        float lit = Math.max(0.0F, Mth.sin(Util.getMillis() / 650.0F - row * 1.1F));
        // Squaring gives a sharper peak, and the blend stops at 80% white.
        int mark = mix(GOLD, WHITE, lit * lit * 0.80F);

        lines.add(Component.literal("♦ ").withStyle(style -> style.withColor(TextColor.fromRgb(mark)))
            .append(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur." + key + ".name")
                .withStyle(style -> style.withColor(TextColor.fromRgb(HEAD))))
            .append(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur." + key + ".key")
                .withStyle(style -> style.withColor(TextColor.fromRgb(KEY)))));

        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur." + key + ".what")
            .withStyle(style -> style.withColor(TextColor.fromRgb(TEXT)).withItalic(true)));

        lines.add(numbers);
    }

    private static Component rule(int colour, int row)
    {
        long now = Util.getMillis();
        // The gleam runs from -8 to 52 over 5200 ms, and each row starts 1700 ms later.
        float head = ((now + row * 1700L) % RULE_MILLIS) / (float) RULE_MILLIS * 60.0F - 8.0F;
        MutableComponent line = Component.empty();

        for (int i = 0; i < RULE; i++)
        {
            float along = i / (float) (RULE - 1);
            // A quadratic fade toward the far end.
            float fade = (1.0F - along) * (1.0F - along);

            // Drawing stops once fade drops below 0.20. (1 - i/43)^2 first falls under 0.20 at i =
            // 24, so 24 struck spaces are drawn.
            if (fade < 0.20F)
            {
                break;
            }

            float gleam = Math.max(0.0F, 1.0F - Math.abs(i - head) / 5.0F);
            // Blends from the deep colour toward the given colour by fade, then lifts toward pale
            // where the gleam is. The lift is stronger near the start of the line.
            int rgb = mix(mix(DEEP, colour, fade), PALE, gleam * gleam * (0.25F + 0.50F * fade));
            line.append(Component.literal(" ").withStyle(style -> style.withColor(TextColor.fromRgb(rgb)).withStrikethrough(true)));
        }

        return line;
    }

    public static int[] frame()
    {
        float breath = 0.5F + 0.5F * Mth.sin(Util.getMillis() / 900.0F);
        // The first two values are fixed with alpha 0xF0. The last two are fully opaque and
        // breathe over a period of about 5.65 s.
        return new int[]{0xF0070B1E, 0xF00D1740, 0xFF000000 | mix(GOLD, PALE, breath * 0.7F), 0xFF000000 | mix(0x2A3F9E, BLUE, breath)};
    }

    private static MutableComponent stats(String key, Object... numbers)
    {
        // The arguments are formatted Components, so each number keeps its own colour inside the
        // translated line.
        return Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur." + key, numbers)
            .withStyle(style -> style.withColor(TextColor.fromRgb(KEY)));
    }

    private static Component mana(ExcaliburKey key)
    {
        return Component.literal(trim(ExcaliburConfig.number(key))).withStyle(style -> style.withColor(TextColor.fromRgb(MANA)));
    }

    private static Component number(ExcaliburKey key)
    {
        return Component.literal(trim(ExcaliburConfig.number(key))).withStyle(style -> style.withColor(TextColor.fromRgb(NUMBER)));
    }

    private static Component holy(ExcaliburKey key)
    {
        return Component.literal(trim(ExcaliburConfig.number(key))).withStyle(style -> style.withColor(TextColor.fromRgb(HOLY)));
    }

    static String trim(double value)
    {
        // Locale.ROOT ensures the separator is a dot whatever the player's locale is, so the
        // stripping below works.
        String text = String.format(Locale.ROOT, "%.2f", value);
        // Strips trailing zeros, then a dangling dot. Examples: 2.50 gives "2.5", 3.00 gives "3",
        // and 1.234 gives "1.23". Output with no dot, such as "NaN", is left as it is.
        return text.contains(".") ? text.replaceAll("0+$", "").replaceAll("\\.$", "") : text;
    }
}
