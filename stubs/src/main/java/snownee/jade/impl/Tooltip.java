// Stand-in for Jade: a tooltip that keeps its lines, each tagged with the id of the part that added it (or null).
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ITooltip;
import snownee.jade.api.ui.IElement;

public class Tooltip implements ITooltip {
    public record Line(ResourceLocation tag, IElement element) {
        @Override
        public String toString() { return element.getMessage(); }
    }

    public final List<Line> lines = new ArrayList<>();

    @Override public void add(IElement element) { lines.add(new Line(null, element)); }

    @Override public void add(Component text) { add(text::getString); }

    public void add(ResourceLocation tag, IElement element) { lines.add(new Line(tag, element)); }

    @Override public void remove(ResourceLocation tag) { lines.removeIf(line -> tag.equals(line.tag())); }
}
