// Stand-in for Jade: the lines of a tooltip.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ui.IElement;

public interface ITooltip {
    void add(IElement element);

    void add(Component text);

    void remove(ResourceLocation tag);
}
