// Stand-in for Minecraft: small shared helpers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class Util {
    private Util() {
    }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new HashMap<>();
        return key -> {
            synchronized (cache) {
                R value = cache.get(key);
                if (value == null) {
                    value = function.apply(key);
                    cache.put(key, value);
                }
                return value;
            }
        };
    }
}
