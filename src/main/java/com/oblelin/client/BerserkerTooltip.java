/*
 * Builds the Berserker armour tooltip: an animated item name whose letters are tinted by a moving
 * highlight, and a perk block whose figures are read from the config at render time. `name` reads
 * the clock on each call, so the shine only moves if it is rebuilt every frame. `add` appends
 * lines in a fixed order: subtitle and rarity, the perk of the given slot, the set count with one
 * pip per piece, then either a hint line or the two-piece and four-piece bonuses and lore.
 * Set-bonus lines are lit or greyed by how many of the four pieces the client's own player
 * currently wears.
 */
package com.oblelin.client;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.armor.BerserkerLogic;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/**
 * Tooltip block for the Berserker set. Every number is read back from {@link BerserkerConfig},
 * so the tooltip always matches the configured values.
 */
public final class BerserkerTooltip {

    /** Tooltip colours: blood reds, steel greys, and ash for inactive lines. */
    private static final int BLOOD = 0xC8161E;
    private static final int BLOOD_DARK = 0x7A0A12;
    private static final int BLOOD_LIGHT = 0xFF5A4A;
    private static final int STEEL = 0x8E8E9C;
    private static final int STEEL_DARK = 0x5A5A66;
    private static final int ASH = 0x6A6A74;
    private static final int TEXT = 0xD8D2D2;

    private BerserkerTooltip() {
    }

    /**
     * Every figure shown goes through here, so a config change shows on the next tooltip build
     * without any caching.
     */
    private static double setting(BerserkerKey key) {
        return BerserkerConfig.number(key);
    }

    /**
     * Whole numbers print without a decimal point and others with one decimal, so 4.0 becomes "4"
     * and 2.25 becomes "2.3"; `String.format` uses the default locale, so the separator may be a
     * comma.
     */
    private static String plain(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    /**
     * Interpolates each 8-bit channel of two 0xRRGGBB colours separately and floors the result; t
     * = 0 gives a, t = 1 gives b, and a channel going from 0 to 200 at t = 0.5 gives 100.
     */
    private static int mix(int a, int b, float t) {
        int r = Mth.floor(Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF));
        int g = Mth.floor(Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF));
        int d = Mth.floor(Mth.lerp(t, a & 0xFF, b & 0xFF));
        return r << 16 | g << 8 | d;
    }

    /** The item name with a blood shine sweeping colour to colour. It only touches the colours. */
    public static Component name(Component base) {
        String text = base.getString();
        String[] words = text.split(" ");
        // Spaces are not counted, so the sweep moves one step per visible letter and `at` below
        // indexes letters only.
        int letters = text.replace(" ", "").length();
        long now = Util.getMillis();
        // The highlight centre runs from -6 to letters + 6 over each 3600 ms cycle, so it enters
        // and leaves off the text; with 10 letters at 1800 ms into the cycle it is 0.5 * 22 - 6 =
        // 5, the sixth letter.
        float head = ((now % 3600L) / 3600f) * (letters + 12) - 6f;
        MutableComponent out = Component.empty();
        int at = 0;
        // Only the first word that is not "|" gets the blood palette; every later word is steel,
        // and a "|" word is always dark steel.
        boolean warrior = true;
        for (int w = 0; w < words.length; w++) {
            int dim;
            int bright;
            if (words[w].equals("|")) {
                dim = STEEL_DARK;
                bright = STEEL;
            } else if (warrior) {
                dim = BLOOD_DARK;
                bright = BLOOD_LIGHT;
                warrior = false;
            } else {
                dim = STEEL;
                bright = 0xE8E4E4;
            }

            // Spaces are appended unstyled between words; consecutive spaces survive as empty
            // words, but `split` drops trailing ones.
            if (w > 0) {
                out.append(Component.literal(" "));
            }
            for (char c : words[w].toCharArray()) {
                // Brightness falls off linearly to zero 3.2 letters from the centre, then is
                // smoothstepped: a letter 1.6 away gets 0.5, which stays 0.5 after the curve.
                float lit = Math.max(0f, 1f - Math.abs(at - head) / 3.2f);
                lit = lit * lit * (3f - 2f * lit);
                // A slow thrum under the sweep keeps the dim colours from sitting dead.
                lit = Math.max(lit, 0.12f + 0.12f * Mth.sin(now / 340f - at * 0.8f));
                // The thrum term ranges from 0 to 0.24 and is phase-shifted by 0.8 per letter, so
                // lit always stays within 0 to 1 and the mix never overshoots.
                int colour = mix(dim, bright, lit);
                // Each character is its own component so it can carry its own colour.
                out.append(Component.literal(String.valueOf(c))
                        .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(colour)).withBold(true)));
                at++;
            }
        }
        return out;
    }

    /**
     * The args fill the placeholders of the translation entry in order.
     */
    private static MutableComponent line(String key, int colour, Object... args) {
        return Component.translatable(key, args)
                .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(colour)));
    }

    /** A bulleted perk line. Blood when it is active, ash when it is not. */
    private static MutableComponent bullet(boolean lit, String key, Object... args) {
        MutableComponent out = Component.literal(" * ")
                .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(lit ? BLOOD : STEEL_DARK)));
        return out.append(line(key, lit ? TEXT : ASH, args));
    }

    /**
     * `details` decides whether the set-bonus section and lore are appended or replaced by a
     * single hint line.
     */
    public static void add(List<Component> tooltip, EquipmentSlot slot, boolean details) {
        // The tooltip belongs to whoever is looking at the item, which is this client's player.
        Player player = Minecraft.getInstance().player;
        // Indexed in the same head-to-feet order as `names` below, so each pip matches its piece.
        boolean[] worn = new boolean[4];
        int pieces = 0;
        EquipmentSlot[] order = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Without a client player nothing counts as worn, so every set line shows greyed with 0/4.
        if (player != null) {
            for (int i = 0; i < 4; i++) {
                worn[i] = BerserkerLogic.wears(player, order[i]);
                if (worn[i]) {
                    pieces++;
                }
            }
        }
        // The two-piece bonus lights at two or more pieces, the four-piece lines only with the
        // full set.
        boolean twoOn = pieces >= 2;
        boolean fullOn = pieces == 4;

        tooltip.add(line("tooltip.hyper_n_hieis_shenanigans.berserker.subtitle", 0xA03030)
                .withStyle((UnaryOperator<Style>) style -> style.withItalic(true)));
        tooltip.add(Component.literal("* ").withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(BLOOD)))
                .append(line("tooltip.hyper_n_hieis_shenanigans.berserker.rarity", 0xE0E0E8)
                        .withStyle((UnaryOperator<Style>) style -> style.withBold(true))));
        tooltip.add(Component.empty());

        // The single perk for this piece.
        switch (slot) {
            // The piece's own perk is always lit, since it describes the item itself.
            case HEAD -> tooltip.add(bullet(true, "tooltip.hyper_n_hieis_shenanigans.berserker.head",
                    plain(setting(BerserkerKey.HELMET_ATTACK))));
            // The chest shows base knockback plus the chest's extra, so 1 and 0.5 display as
            // "1.5".
            case CHEST -> tooltip.add(bullet(true, "tooltip.hyper_n_hieis_shenanigans.berserker.chest",
                    plain(setting(BerserkerKey.KNOCKBACK) + setting(BerserkerKey.CHEST_KNOCKBACK)),
                    plain(setting(BerserkerKey.CHEST_MANA))));
            case LEGS -> tooltip.add(bullet(true, "tooltip.hyper_n_hieis_shenanigans.berserker.legs",
                    plain(setting(BerserkerKey.LEGS_SPEED))));
            // Every slot other than the three above, not only FEET, falls through to the boots
            // line.
            default -> tooltip.add(bullet(true, "tooltip.hyper_n_hieis_shenanigans.berserker.boots",
                    plain(setting(BerserkerKey.BOOTS_FALL))));
        }

        tooltip.add(Component.empty());

        // Which pieces of the set are actually on you.
        MutableComponent count = line("tooltip.hyper_n_hieis_shenanigans.berserker.set",
                fullOn ? BLOOD_LIGHT : STEEL)
                .withStyle((UnaryOperator<Style>) style -> style.withBold(true));
        // Appended to a bold parent, so bold is switched off explicitly to keep the count suffix
        // plain.
        count.append(Component.literal("  (" + pieces + "/4)")
                .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(fullOn ? BLOOD_LIGHT : ASH)).withBold(false)));
        tooltip.add(count);
        MutableComponent pips = Component.literal(" ");
        String[] names = {"helmet", "chestplate", "leggings", "boots"};
        for (int i = 0; i < 4; i++) {
            boolean on = worn[i];
            // A filled diamond marks a worn piece and a hollow one a missing piece.
            pips.append(Component.literal(on ? "◆ " : "◇ ")
                    .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(on ? BLOOD : STEEL_DARK))));
            pips.append(Component.translatable("tooltip.hyper_n_hieis_shenanigans.berserker.name." + names[i])
                    .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(on ? TEXT : STEEL_DARK))));
            pips.append(Component.literal("  "));
        }
        tooltip.add(pips);

        // Everything below this point only shows when details are asked for.
        if (!details) {
            tooltip.add(line("tooltip.hyper_n_hieis_shenanigans.berserker.more", STEEL_DARK)
                    .withStyle((UnaryOperator<Style>) style -> style.withItalic(true)));
            return;
        }

        // Lit from two pieces on, unlike the four-piece lines that follow.
        tooltip.add(bullet(twoOn, "tooltip.hyper_n_hieis_shenanigans.berserker.two",
                plain(setting(BerserkerKey.TWO_ATTACK)), plain(setting(BerserkerKey.TWO_MANA))));
        tooltip.add(line("tooltip.hyper_n_hieis_shenanigans.berserker.four", fullOn ? BLOOD_LIGHT : STEEL_DARK)
                .withStyle((UnaryOperator<Style>) style -> style.withBold(true)));
        tooltip.add(bullet(fullOn, "tooltip.hyper_n_hieis_shenanigans.berserker.numb",
                plain(setting(BerserkerKey.NULLIFY_BERSERK))));
        tooltip.add(bullet(fullOn, "tooltip.hyper_n_hieis_shenanigans.berserker.rage"));
        tooltip.add(bullet(fullOn, "tooltip.hyper_n_hieis_shenanigans.berserker.berserk",
                plain(setting(BerserkerKey.BERSERK_SECONDS)), plain(setting(BerserkerKey.BERSERK_ATTACK)),
                plain(setting(BerserkerKey.BERSERK_SPEED)), plain(setting(BerserkerKey.BERSERK_REACH)),
                plain(setting(BerserkerKey.LIFESTEAL))));
        tooltip.add(bullet(fullOn, "tooltip.hyper_n_hieis_shenanigans.berserker.bleed",
                plain(setting(BerserkerKey.BLEED_SECONDS))));
        // The cooldown setting is divided by 60 before display, so 300 shows as "5" and 90 as
        // "1.5".
        tooltip.add(bullet(fullOn, "tooltip.hyper_n_hieis_shenanigans.berserker.splint",
                plain(setting(BerserkerKey.SPLINT_COOLDOWN) / 60.0)));
        tooltip.add(bullet(fullOn, "tooltip.hyper_n_hieis_shenanigans.berserker.madness"));

        tooltip.add(Component.empty());
        tooltip.add(line("tooltip.hyper_n_hieis_shenanigans.berserker.lore1", ASH)
                .withStyle((UnaryOperator<Style>) style -> style.withItalic(true)));
        tooltip.add(line("tooltip.hyper_n_hieis_shenanigans.berserker.lore2", ASH)
                .withStyle((UnaryOperator<Style>) style -> style.withItalic(true)));
    }
}
