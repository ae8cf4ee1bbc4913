// Stand-in for Jade: adds lines to the tooltip of an entity under the crosshair.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;

public interface IEntityComponentProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);

    ResourceLocation getUid();

    default int getDefaultPriority() { return 0; }
}
