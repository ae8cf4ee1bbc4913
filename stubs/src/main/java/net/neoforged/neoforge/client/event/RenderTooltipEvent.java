// Stand-in for NeoForge: tooltip drawing events.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    private final ItemStack stack;

    protected RenderTooltipEvent(ItemStack stack) { this.stack = stack; }

    public ItemStack getItemStack() { return stack; }

    public static class Color extends RenderTooltipEvent {
        /**
         * Only the border start has a getter; NeoForge's event also has getters for the
         * backgrounds and border end.
         */
        private int backgroundStart, backgroundEnd, borderStart, borderEnd;

        public Color(ItemStack stack, int background, int borderStart, int borderEnd) {
            super(stack);
            this.backgroundStart = this.backgroundEnd = background;
            this.borderStart = borderStart;
            this.borderEnd = borderEnd;
        }

        public int getBorderStart() { return borderStart; }
        public void setBackgroundStart(int c) { backgroundStart = c; }
        public void setBackgroundEnd(int c) { backgroundEnd = c; }
        public void setBorderStart(int c) { borderStart = c; }
        public void setBorderEnd(int c) { borderEnd = c; }
    }
}
