// Stand-in for Minecraft: a chunk's column coordinates.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    /**
     * Vanilla uses min block plus 8, not 7.
     */
    public int getMiddleBlockX() { return getMinBlockX() + 7; }

    public int getMiddleBlockZ() { return getMinBlockZ() + 7; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return 31 * x + z; }
}
