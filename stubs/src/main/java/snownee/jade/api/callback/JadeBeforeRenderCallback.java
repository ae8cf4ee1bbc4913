// Stand-in for Jade: runs before the tooltip box is drawn; may move it; true cancels the drawing.
package snownee.jade.api.callback;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.ITooltip;

public interface JadeBeforeRenderCallback {
    final class Area {
        public final Rect2i rect;

        public Area(Rect2i rect) { this.rect = rect; }
    }

    boolean beforeRender(ITooltip root, Area area, GuiGraphics graphics, EntityAccessor accessor);
}
