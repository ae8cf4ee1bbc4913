// Stand-in for Minecraft: keys of the vanilla tree features the mod looks up.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> DARK_OAK =
        ResourceKey.create(Registries.CONFIGURED_FEATURE, ResourceLocation.withDefaultNamespace("dark_oak"));

    private TreeFeatures() {
    }
}
