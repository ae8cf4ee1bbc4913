/*
 * a custom crafting recipe that flattens the grid into a list and lets SerumRecipe.craftedFrom
 * decide which titan, if any, it makes; matches accepts a grid when that answer is non-null and
 * assemble turns the same answer into a serum stack. both calls flatten the same way, so they
 * judge a grid alike.
 */
package com.oblelin.item;

import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModRecipes;
import com.oblelin.titan.SerumRecipe;
import com.oblelin.titan.TitanKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * crafting for titan serums; which grid makes which titan is decided by SerumRecipe.
 */
public class TitanSerumRecipe extends CustomRecipe
{
    public TitanSerumRecipe(CraftingBookCategory category)
    {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level)
    {
        List<ItemStack> stacks = new ArrayList<>();
        // row by row over width times height slots, so a 3 by 3 grid gives nine entries with
        // empties included.
        for (int i = 0; i < input.width() * input.height(); i++) stacks.add(input.getItem(i));
        return SerumRecipe.craftedFrom(stacks, input.width(), input.height()) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registry)
    {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < input.width() * input.height(); i++) stacks.add(input.getItem(i));
        // a null answer becomes an empty stack in serumOf.
        return serumOf(SerumRecipe.craftedFrom(stacks, input.width(), input.height()));
    }

    @Override
    public boolean canCraftInDimensions(int width, int height)
    {
        // only the slot count is compared, not the shape: a 2 by 2 grid passes if the smallest
        // grid needed is 4 or fewer.
        return width * height >= SerumRecipe.smallestGridNeeded();
    }

    private static ItemStack serumOf(TitanKind titan)
    {
        if (titan == null) return ItemStack.EMPTY;
        //switch expressions must be exhaustive over TitanKind: a new titan without a case fails to compile
        return switch (titan)
        {
            case COLOSSAL -> new ItemStack(ModItems.COLOSSAL_TITAN_SERUM.get());
            case ARMORED -> new ItemStack(ModItems.ARMORED_TITAN_SERUM.get());
            // an attack titan answer yields an empty stack, so this recipe never outputs that
            // serum.
            case ATTACK -> ItemStack.EMPTY;
        };
    }

    @Override
    public RecipeSerializer<?> getSerializer()
    {
        return ModRecipes.TITAN_SERUM.get();
    }
}
