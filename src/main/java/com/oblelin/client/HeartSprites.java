/*
 * Vanilla's heart sprites for a 9 by 9 heart at a given spot: the empty container, then a full or
 * half heart drawn over it, as the player's own health row draws them.
 */
package com.oblelin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class HeartSprites {

    private static final int SIZE = 9;
    private static final ResourceLocation CONTAINER =
            ResourceLocation.fromNamespaceAndPath("minecraft", "hud/heart/container");
    private static final ResourceLocation FULL =
            ResourceLocation.fromNamespaceAndPath("minecraft", "hud/heart/full");
    private static final ResourceLocation HALF =
            ResourceLocation.fromNamespaceAndPath("minecraft", "hud/heart/half");

    private HeartSprites() {
    }

    public static void container(GuiGraphics graphics, int x, int y) {
        graphics.blitSprite(CONTAINER, x, y, SIZE, SIZE);
    }

    public static void full(GuiGraphics graphics, int x, int y) {
        graphics.blitSprite(FULL, x, y, SIZE, SIZE);
    }

    public static void half(GuiGraphics graphics, int x, int y) {
        graphics.blitSprite(HALF, x, y, SIZE, SIZE);
    }
}
