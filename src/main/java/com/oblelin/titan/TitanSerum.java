/*
 * Finds which titan serum syringe an entity wears in a Curios slot and builds the serum's item
 * tooltip. The tooltip appends lines in a fixed order: the titan's name, then the height, stand
 * time, drain and cost read from TitanKind, then strengths, skills and lore. Empty lines separate
 * the sections. Numbers go through plain so whole values print without a decimal part.
 */
package com.oblelin.titan;

import com.oblelin.item.SerumSyringe;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

public final class TitanSerum {
    private TitanSerum() {
    }

    /**
     * Returns null for a null entity, an entity with no Curios inventory, or one with no syringe.
     * If several syringes are worn, the first one found decides.
     */
    public static TitanKind wornBy(LivingEntity who) {
        if (who == null) {
            return null;
        }
        return CuriosApi.getCuriosInventory(who)
            .map(inventory -> inventory.findCurios(TitanSerum::isSyringe))
            .orElse(List.of())
            .stream()
            .map(found -> ((SerumSyringe) found.stack().getItem()).titan())
            .findFirst()
            .orElse(null);
    }

    public static boolean isSyringe(ItemStack stack) {
        return stack.getItem() instanceof SerumSyringe;
    }

    /**
     * Whole values print as integers and others print with one decimal. Locale.ROOT always uses a
     * dot as the separator, so 16.0 gives "16" and 1.5 gives "1.5".
     */
    private static String plain(double value) {
        return value == Math.rint(value)
            ? Long.toString((long) value)
            : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * For example, ATTACK with "lore" gives
     * "tooltip.hyper_n_hieis_shenanigans.attack_titan_serum.lore".
     */
    private static String key(TitanKind titan, String part) {
        return "tooltip.hyper_n_hieis_shenanigans." + titan.registryName + "_serum." + part;
    }

    public static void tooltip(List<Component> lines, TitanKind titan) {
        lines.add(Component.translatable("entity.hyper_n_hieis_shenanigans." + titan.registryName)
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        lines.add(Component.empty());
        lines.add(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.titan_serum.height",
                Component.literal(plain(titan.heightBlocks())).withStyle(ChatFormatting.WHITE))
            .withStyle(ChatFormatting.AQUA));
        lines.add(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.titan_serum.stands",
                Component.literal(plain(titan.standSeconds())).withStyle(ChatFormatting.WHITE))
            .withStyle(ChatFormatting.AQUA));
        // Two arguments: the drain percent first, then the interval in seconds.
        lines.add(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.titan_serum.drain",
                Component.literal(plain(titan.drainPercentOfMax())).withStyle(ChatFormatting.WHITE),
                Component.literal(plain(titan.drainEverySeconds())).withStyle(ChatFormatting.WHITE))
            .withStyle(ChatFormatting.BLUE));
        lines.add(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.titan_serum.cost",
                Component.literal(plain(titan.castManaCost())).withStyle(ChatFormatting.WHITE))
            .withStyle(ChatFormatting.BLUE));
        lines.add(Component.empty());
        lines.add(Component.translatable(key(titan, "strengths")).withStyle(ChatFormatting.GOLD));
        lines.add(Component.empty());
        lines.add(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.titan_serum.skills")
            .withStyle(ChatFormatting.YELLOW));
        for (TitanSkill skill : titan.skills()) {
            // Each skill is indented two spaces under the skills heading and shown by its
            // translated spell name.
            lines.add(Component.literal("  ")
                .append(Component.translatable("spell.hyper_n_hieis_shenanigans." + skill.spellName()))
                .withStyle(ChatFormatting.DARK_AQUA));
        }
        lines.add(Component.empty());
        lines.add(Component.translatable(key(titan, "lore"))
            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
