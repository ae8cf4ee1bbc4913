// Stand-in for Minecraft: the stat types and custom stats the mod reads.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final StatType<EntityType<?>> ENTITY_KILLED = new StatType<>();
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");

    private Stats() {
    }
}
