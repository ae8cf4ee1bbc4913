// Stand-in for Minecraft's client (blaze3d): lighting presets, kept as the current preset name.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static String current = "level";

    public static void setupFor3DItems() {
        current = "3d_items";
    }

    public static void setupForEntityInInventory() {
        current = "entity_in_inventory";
    }
}
