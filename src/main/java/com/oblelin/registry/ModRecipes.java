/*
 * Registers the single serializer for a special crafting recipe, using the same DeferredRegister
 * pattern as the particle types, so the holder resolves only after the register is attached to the
 * mod event bus.
 */
package com.oblelin.registry;

import com.oblelin.item.TitanSerumRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's recipe serializers (see {@link TitanSerumRecipe}). */
public class ModRecipes {

    /**
     * The namespace must equal the mod id, giving the id hyper_n_hieis_shenanigans:titan_serum,
     * which a recipe JSON names as its type.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
        DeferredRegister.create(Registries.RECIPE_SERIALIZER, "hyper_n_hieis_shenanigans");

    // Special crafting recipe; its matching logic lives in TitanSerumRecipe.
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<TitanSerumRecipe>> TITAN_SERUM =
        SERIALIZERS.register("titan_serum", () -> new SimpleCraftingRecipeSerializer<>(TitanSerumRecipe::new));
}
