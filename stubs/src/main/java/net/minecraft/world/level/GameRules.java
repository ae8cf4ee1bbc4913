// Stand-in for Minecraft: a level's game rules, keyed, with their defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);

    private final Map<Key<BooleanValue>, BooleanValue> values = new HashMap<>();

    public <T extends BooleanValue> T getRule(Key<T> key) {
        @SuppressWarnings("unchecked")
        T value = (T) values.computeIfAbsent((Key<BooleanValue>) (Key<?>) key, k -> new BooleanValue(k.initial));
        return value;
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T> {
        private final String id;
        private final boolean initial;

        Key(String id, boolean initial) {
            this.id = id;
            this.initial = initial;
        }

        public String getId() { return id; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * The server is ignored here; Minecraft also passes it to the rule's change callback.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
    }
}
