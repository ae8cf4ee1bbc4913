// Stand-in for Minecraft: the seeded noise state of world generation; here only the seed.
package net.minecraft.world.level.levelgen;

public record RandomState(long seed) {
}
