// Stand-in for Minecraft: one statistic (a stat type and its subject).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
