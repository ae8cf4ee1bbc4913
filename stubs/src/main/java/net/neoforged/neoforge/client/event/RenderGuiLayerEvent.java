// Stand-in for NeoForge: posted before each HUD layer is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphics graphics;
    private final ResourceLocation name;

    /**
     * Unlike NeoForge's, no layer or partial tick is kept, so there is no getLayer.
     */
    protected RenderGuiLayerEvent(GuiGraphics graphics, ResourceLocation name) {
        this.graphics = graphics;
        this.name = name;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }
    public ResourceLocation getName() { return name; }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphics graphics, ResourceLocation name) { super(graphics, name); }
    }
}
