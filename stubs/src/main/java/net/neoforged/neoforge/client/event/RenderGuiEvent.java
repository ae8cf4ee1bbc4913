// Stand-in for NeoForge: posted before and after the HUD is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics graphics;
    private final DeltaTracker partialTick;

    protected RenderGuiEvent(GuiGraphics graphics, DeltaTracker partialTick) {
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }
    public DeltaTracker getPartialTick() { return partialTick; }

    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphics graphics, DeltaTracker partialTick) { super(graphics, partialTick); }
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics graphics, DeltaTracker partialTick) { super(graphics, partialTick); }
    }
}
