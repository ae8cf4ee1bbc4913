// Stand-in for Minecraft: a loaded advancement, its id and the criteria groups that complete it.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, List<List<String>> requirements) {
}
