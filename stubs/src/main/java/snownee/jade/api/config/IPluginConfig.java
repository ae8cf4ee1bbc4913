// Stand-in for Jade: the on/off options of tooltip parts.
package snownee.jade.api.config;

import net.minecraft.resources.ResourceLocation;

public interface IPluginConfig {
    boolean get(ResourceLocation option);
}
