// Stand-in for Minecraft: a player's statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    /** Host: the server adds to a stat (a kill, a death) as the game's awardStat does. */
    public void increment(Player player, Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }
}
