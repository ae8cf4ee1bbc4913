// Stand-in for Minecraft: the level a structure piece builds into.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
