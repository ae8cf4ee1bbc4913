// Stand-in for Minecraft: one player's progress on one advancement.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * With no requirement groups, isDone returns true here, whereas Minecraft reports progress on an
 * advancement without requirements as not done.
 */
public class AdvancementProgress {
    private final List<List<String>> requirements;
    private final Set<String> obtained = new LinkedHashSet<>();

    public AdvancementProgress(List<List<String>> requirements) { this.requirements = requirements; }

    public boolean isDone() {
        for (List<String> group : requirements)
            if (group.stream().noneMatch(obtained::contains)) return false;
        return true;
    }

    public boolean grantProgress(String criterion) {
        for (List<String> group : requirements)
            if (group.contains(criterion)) return obtained.add(criterion);
        return false;
    }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        for (List<String> group : requirements)
            for (String criterion : group)
                if (!obtained.contains(criterion) && !remaining.contains(criterion)) remaining.add(criterion);
        return remaining;
    }
}
