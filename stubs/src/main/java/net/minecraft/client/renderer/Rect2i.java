// Stand-in for Minecraft's client: a screen rectangle.
package net.minecraft.client.renderer;

/**
 * Only y is readable, unlike Minecraft's full getters.
 */
public class Rect2i {
    private final int x, width, height;
    private int y;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
