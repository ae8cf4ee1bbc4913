// Stand-in for Minecraft: a special crafting recipe whose logic is code, not data.
package net.minecraft.world.item.crafting;

public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;

    public CustomRecipe(CraftingBookCategory category) { this.category = category; }

    @Override
    public CraftingBookCategory category() { return category; }
}
