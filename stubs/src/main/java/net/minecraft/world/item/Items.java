// Stand-in for Minecraft: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air");
    public static final Item ECHO_SHARD = register("echo_shard");
    public static final Item GHAST_TEAR = register("ghast_tear");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item NETHERITE_INGOT = register("netherite_ingot");
    public static final Item DRAGON_BREATH = register("dragon_breath");

    private static Item register(String id) {
        // Every item gets default properties, whereas Minecraft's netherite ingot is fire
        // resistant.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties()));
    }
}
