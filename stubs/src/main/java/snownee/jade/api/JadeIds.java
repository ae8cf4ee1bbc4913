// Stand-in for Jade: ids of the built-in tooltip lines and options.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public class JadeIds {
    public static final ResourceLocation MC_ENTITY_HEALTH = ResourceLocation.withDefaultNamespace("entity_health");
}
