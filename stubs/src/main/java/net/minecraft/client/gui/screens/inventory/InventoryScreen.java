// Stand-in for Minecraft's client: the player's inventory screen (176 by 166, centred).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Takes no player, unlike Minecraft's, whose constructor needs one.
 */
public class InventoryScreen extends Screen {
    private final int imageWidth = 176, imageHeight = 166;

    public InventoryScreen() {
        super(Component.translatable("container.crafting"));
    }

    public int getGuiLeft() {
        return (width - imageWidth) / 2;
    }

    public int getGuiTop() {
        return (height - imageHeight) / 2;
    }

    public int getXSize() {
        return imageWidth;
    }
}
