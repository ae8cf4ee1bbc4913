// Stand-in for Minecraft's client (blaze3d): the window size and GUI scale (854 by 480 at scale 2).
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * No real window here: the size only changes through setSizeStandIn.
     */
    private int width = 854, height = 480;
    private double guiScale = 2;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public void setSizeStandIn(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }
}
