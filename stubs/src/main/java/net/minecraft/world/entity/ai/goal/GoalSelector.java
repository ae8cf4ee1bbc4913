// Stand-in for Minecraft: runs a mob's goals by priority, one goal per flag at a time.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * No flag can be disabled here; Minecraft's selector can block a flag with disableControlFlag so
 * that no goal claims it.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    public void removeGoal(Goal goal) {
        for (Entry e : goals) if (e.goal == goal && e.running) stop(e);
        goals.removeIf(e -> e.goal == goal);
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.stop();
        locks.values().removeIf(l -> l == e);
    }

    public void tick() {
        for (Entry e : List.copyOf(goals)) if (e.running && !e.goal.canContinueToUse()) stop(e);
        for (Entry e : List.copyOf(goals)) {
            if (e.running || !free(e) || !e.goal.canUse()) continue;
            for (Goal.Flag f : e.goal.getFlags()) {
                Entry old = locks.get(f);
                if (old != null) stop(old);
                locks.put(f, e);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : List.copyOf(goals)) if (e.running) e.goal.tick();
    }

    private boolean free(Entry e) {
        for (Goal.Flag f : e.goal.getFlags()) {
            Entry old = locks.get(f);
            if (old != null && (old.priority <= e.priority || !old.goal.isInterruptable())) return false;
        }
        return true;
    }
}
