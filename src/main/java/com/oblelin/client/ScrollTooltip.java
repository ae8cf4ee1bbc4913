/*
 * Adds tooltip lines to scrolls whose first spell comes from this mod's namespace. One line, the
 * mod's name in shimmering colour, goes under the item name. The world cutting slash spell also
 * gets four lore lines, each on a later clock offset. shimmer colours every letter from a shared
 * time value: a breathing blue, with moving rainbow bands from spectrum blended over it.
 */
package com.oblelin.client;

import io.redspace.ironsspellbooks.api.item.IScroll;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Extra tooltip lines for scrolls holding one of this mod's spells. */
public final class ScrollTooltip {

    private static final String WORLD_CUT = "world_cutting_slash";

    private ScrollTooltip() {}

    public static void add(ItemStack stack, List<Component> lines) {
        if (!(stack.getItem() instanceof IScroll)) return;

        AbstractSpell spell;
        // Any runtime failure while reading the spell leaves the tooltip as it was.
        try {
            spell = ISpellContainer.getOrCreate(stack).getSpellAtIndex(0).getSpell();
        } catch (RuntimeException exception) {
            return;
        }
        if (spell == null || !"hyper_n_hieis_shenanigans".equals(spell.getSpellResource().getNamespace())) {
            return;
        }
        // One clock for the whole tooltip, wrapped so it stays small.
        float time = (System.currentTimeMillis() % 1_000_000L) / 1000.0F;
        // Index 1, under the scroll's name.
        lines.add(Math.min(1, lines.size()),
                shimmer("- " + Component.translatable(
                        "tooltip.hyper_n_hieis_shenanigans.mod_name").getString() + " -", time, 1.0F));

        // Only the world cutting slash gets a blank line and four translated lines at the end,
        // their rainbow held to 0.55 coverage.
        if (WORLD_CUT.equals(spell.getSpellResource().getPath())) {
            lines.add(Component.empty());
            // Each line is offset in time so the shimmer moves through the block.
            for (int i = 1; i <= 4; i++) {
                lines.add(shimmer(Component.translatable(
                        "tooltip.hyper_n_hieis_shenanigans.world_cutting_slash.line" + i).getString(),
                        time + i * 0.7F, 0.55F));
            }
        }
    }

    /** Colors each letter with a shifting blue and a rainbow band that moves with time. */
    private static MutableComponent shimmer(String words, float time, float coverage) {
        MutableComponent line = Component.empty();
        for (int i = 0; i < words.length(); i++) {
            char letter = words.charAt(i);
            // Spaces stay uncoloured but still advance i, so the waves count them as letters.
            if (letter == ' ') {
                line.append(Component.literal(" "));
                continue;
            }
            // A blue that breathes, and a rainbow riding over that breath. The
            // band of hue comes and goes rather than sitting on the word.
            float breath = 0.5F + 0.5F * Mth.sin(i * 0.33F - time * 1.6F);
            float red = Mth.lerp(breath, 0.12F, 0.2F);
            float green = Mth.lerp(breath, 0.22F, 0.55F);
            float blue = Mth.lerp(breath, 0.7F, 1.0F);
            // The sine times 1.6 minus 0.9 is positive only when the sine exceeds 0.5625, peaking
            // at 0.7, so colour shows in passing bands; coverage 0.55 lowers that peak to 0.385.
            float rainbow = Mth.clamp(Mth.sin(i * 0.22F - time * 2.2F) * 1.6F - 0.9F,
                    0.0F, 1.0F) * coverage;
            float[] hue = spectrum(i * 0.045F + time * 0.25F);
            red = Mth.lerp(rainbow, red, hue[0]);
            green = Mth.lerp(rainbow, green, hue[1]);
            blue = Mth.lerp(rainbow, blue, hue[2]);
            // Every channel stays within 0 to 1, so each scales to 0 to 255 and packs as 0xRRGGBB.
            int color = ((int) (red * 255) << 16) | ((int) (green * 255) << 8) | (int) (blue * 255);
            line.append(Component.literal(String.valueOf(letter))
                    .setStyle(Style.EMPTY.withColor(color)));
        }
        return line;
    }

    /** A hue in [0,1]: red through yellow and green to blue and violet. */
    private static float[] spectrum(float hue) {
        // Keeps only the fractional part so the hue can grow with time; 2.3 becomes 0.3.
        hue -= (float) Math.floor(hue);
        // Each channel is a clamped triangle over six sectors of the hue; hue 0 gives red 1, green
        // 0 and blue 0, returned as 1.0, 0.35, 0.35.
        float red = Mth.clamp(Math.abs(hue * 6 - 3) - 1, 0, 1);
        float green = Mth.clamp(2 - Math.abs(hue * 6 - 2), 0, 1);
        float blue = Mth.clamp(2 - Math.abs(hue * 6 - 4), 0, 1);
        // Lifted so no channel goes below 0.35.
        return new float[] { 0.35F + 0.65F * red, 0.35F + 0.65F * green, 0.35F + 0.65F * blue };
    }
}
