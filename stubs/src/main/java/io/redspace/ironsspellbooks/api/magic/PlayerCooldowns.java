// Stand-in for Iron's Spells 'n Spellbooks: spell cooldowns in ticks.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;

public class PlayerCooldowns {
    private final Map<String, Integer> remaining = new HashMap<>();

    public void addCooldown(AbstractSpell spell, int ticks) {
        if (ticks > 0) remaining.put(spell.getSpellId(), ticks);
    }

    public boolean isOnCooldown(AbstractSpell spell) { return remaining.getOrDefault(spell.getSpellId(), 0) > 0; }

    /** Host: counts every cooldown down by one tick. */
    public void tick() { remaining.replaceAll((id, left) -> left - 1); remaining.values().removeIf(left -> left <= 0); }

    /** The client's copy of the cooldowns is replaced with these. */
    public void syncToPlayer(ServerPlayer player) {
        MagicData twin = ClientMagicData.twinOf(player);
        if (twin != null && twin.getPlayerCooldowns() != this) {
            twin.getPlayerCooldowns().remaining.clear();
            twin.getPlayerCooldowns().remaining.putAll(remaining);
        }
    }
}
