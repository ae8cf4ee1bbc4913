// Stand-in for Minecraft: a kind of statistic, one stat per subject.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StatType<T> {
    private final Map<T, Stat<T>> stats = new ConcurrentHashMap<>();

    StatType() {
    }

    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
}
