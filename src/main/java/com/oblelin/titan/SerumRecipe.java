/*
 * Decides whether a crafting grid is the recipe of a crafted titan serum, reading each titan's
 * recipe from its own config at every call. parts turns the config lines into item and count
 * pairs, and total sums them. matches checks a grid against them: the first part must sit in the
 * middle slot of the box round the filled slots, and the filled slots, counted one per slot, must
 * equal the recipe's counts exactly. craftedFrom tries each crafted serum in turn, and
 * smallestGridNeeded gives the fewest slots any enabled recipe needs.
 */
package com.oblelin.titan;

import com.oblelin.ArmoredTitanConfig;
import com.oblelin.ColossalTitanConfig;
import com.oblelin.ObleLinCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The crafting recipe of the crafted titan serums: the Colossal Titan's and the Armored Titan's.
 *
 * <p>The recipe is the titan's own config text, {@code recipeItems}: the first line is what the
 * grid must hold in its middle, the rest of the items may go round it anywhere in the grid, and
 * nothing else may be with them.</p>
 */
public final class SerumRecipe {

    /**
     * One recipe line: the item, and how many filled grid slots must hold it.
     */
    public record Part(Item item, int count) { }

    /** The titans that have crafted serums, so that they are filled in one place and one only. */
    public static final List<TitanKind> CRAFTED_SERUMS = List.of(TitanKind.COLOSSAL, TitanKind.ARMORED);

    private SerumRecipe() { }

    /** Whether the titan's serum is crafted at all: only a crafted serum has a recipe to search. */
    public static boolean crafted(TitanKind titan) {
        // The switch covers every TitanKind, so a new kind fails to compile until it gets a case
        // here; the Attack Titan's serum is never crafted.
        return switch (titan) {
            case ATTACK -> false;
            case COLOSSAL -> ColossalTitanConfig.flag(ColossalTitanKey.SERUM_CRAFTED);
            case ARMORED -> ArmoredTitanConfig.flag(ArmoredTitanKey.SERUM_CRAFTED);
        };
    }

    /** The recipe lines of the titan's own config file: one item and how many of it per line. */
    private static List<String> recipeLines(TitanKind titan) {
        // Attack gives an empty list, so its parts are empty and its total is 0.
        return switch (titan) {
            case ATTACK -> List.of();
            case COLOSSAL -> ColossalTitanConfig.list(ColossalTitanKey.SERUM_RECIPE_ITEMS);
            case ARMORED -> ArmoredTitanConfig.list(ArmoredTitanKey.SERUM_RECIPE_ITEMS);
        };
    }

    /** The crafted serum the grid is, or null when it is not the grid of any of them. */
    public static TitanKind craftedFrom(List<ItemStack> grid, int width, int height) {
        // Tried in CRAFTED_SERUMS order, so when a grid fits both recipes, the Colossal serum is
        // the answer.
        for (TitanKind titan : CRAFTED_SERUMS) {
            if (matches(titan, grid, width, height)) return titan;
        }
        return null;
    }

    /** The fewest items any crafted serum's recipe calls for, or 1 when no serum is crafted. */
    public static int smallestGridNeeded() {
        int smallest = Integer.MAX_VALUE;
        for (TitanKind titan : CRAFTED_SERUMS) {
            // A serum that is switched off is left out; the default Colossal recipe counts 1+4+2+2
            // = 9. An enabled serum whose lines all fail to parse counts 0, which then wins.
            if (crafted(titan)) smallest = Math.min(smallest, total(titan));
        }
        // MAX_VALUE still here means no serum is enabled, and 1 is given instead.
        return smallest == Integer.MAX_VALUE ? 1 : smallest;
    }

    /** What the recipe calls for: every line of the config that names an item that exists. */
    public static List<Part> parts(TitanKind titan) {
        List<Part> parts = new ArrayList<>();
        for (String line : recipeLines(titan)) {
            // "minecraft:ghast_tear 2" splits into minecraft:ghast_tear and 2; any word after the
            // second is ignored.
            String[] words = line.trim().split("\\s+");
            // A blank line trims and splits to one empty word, which is taken as no id rather than
            // parsed.
            ResourceLocation id = words[0].isEmpty() ? null : ResourceLocation.tryParse(words[0]);
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            // An id that does not parse, or that resolves to null or air, is logged and its line
            // dropped, so one bad line leaves the rest of the recipe standing.
            if (item == null || item == Items.AIR) {
                ObleLinCommon.LOGGER.warn("the {} serum recipe names an item that does not exist: {}", titan.registryName,
                        line);
                continue;
            }
            // A line holding only an id needs one of that item.
            int count = 1;
            if (words.length > 1)
                try {
                    count = Integer.parseInt(words[1]);
                } catch (NumberFormatException wrong) {
                    ObleLinCommon.LOGGER.warn("the {} serum recipe has no number of items on the line: {}", titan.registryName,
                            line);
                }
            // A zero or negative count drops the line without a warning.
            if (count > 0) parts.add(new Part(item, count));
        }
        return parts;
    }

    /** How many items the recipe calls for, in all. */
    public static int total(TitanKind titan) {
        // Parses the config lines again on every call.
        int total = 0;
        for (Part part : parts(titan)) total += part.count;
        return total;
    }

    /** Whether the grid is the grid of the titan's serum: the first line of it in the middle of
     * the grid, and the rest of the items somewhere round it, with nothing that is no part of
     * them anywhere. */
    public static boolean matches(TitanKind titan, List<ItemStack> grid, int width, int height) {
        // A serum that is switched off never matches, whatever the grid holds.
        if (!crafted(titan)) return false;
        List<Part> parts = parts(titan);
        // Each filled slot counts as one item, so a recipe needing more slots than the grid has
        // can never fit; the default nine-slot Colossal recipe never matches a 2 by 2 grid.
        if (parts.isEmpty() || total(titan) > width * height) return false;

        /* the bounding box of the items in the grid */
        int left = width, right = -1, top = height, bottom = -1;
        // The grid is read row by row as slot y*width+x. The starting values lie outside the grid,
        // so the first filled slot pulls all four edges in.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (!grid.get(y * width + x).isEmpty()) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
        // right still at -1 means no slot is filled.
        if (right < 0) return false;

        /* only a box of odd width and height has a single middle slot */
        int boxWidth = right - left + 1, boxHeight = bottom - top + 1;
        // Items spanning columns 0 and 1 make a box 2 wide with no middle column, so that shape
        // never matches.
        if (boxWidth % 2 == 0 || boxHeight % 2 == 0) return false;

        // This is the middle of the box, not of the grid: with items filling all of a 3 by 3 grid,
        // it reads slot (0+1)*3+0+1 = 4.
        ItemStack center = grid.get((top + boxHeight / 2) * width + left + boxWidth / 2);
        if (!center.is(parts.get(0).item())) return false;

        Map<Item, Integer> needed = new HashMap<>();
        // merge sums the counts, so two lines naming the same item add up.
        for (Part part : parts) needed.merge(part.item(), part.count(), Integer::sum);

        Map<Item, Integer> found = new HashMap<>();
        // Each filled slot counts once, whatever its stack size.
        for (ItemStack stack : grid) if (!stack.isEmpty()) found.merge(stack.getItem(), 1, Integer::sum);

        // Equal maps mean every recipe item sits in exactly its number of slots and nothing else
        // is in the grid. The middle item also counts here as one of its own line's slots.
        return needed.equals(found);
    }
}
