// Stand-in for Iron's Spells 'n Spellbooks: the client's view of the local player's magic (synced in process).
package io.redspace.ironsspellbooks.player;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.capabilities.magic.ClientSpellTargetingData;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Reads casting state from the local player's own MagicData, whereas the mod reads the spell data
 * the server syncs to the client.
 */
public class ClientMagicData {
    private static SpellSelectionManager spellSelectionManager;
    private static ClientSpellTargetingData targetingData;
    private static float mana;

    private static Player localPlayer() {
        return FMLEnvironment.dist.isClient() ? Minecraft.getInstance().player : null;
    }

    public static SpellSelectionManager getSpellSelectionManager() {
        if (spellSelectionManager == null && localPlayer() != null) updateSpellSelectionManager();
        return spellSelectionManager;
    }

    public static void updateSpellSelectionManager() {
        Player player = localPlayer();
        spellSelectionManager = player == null ? null : new SpellSelectionManager(player);
    }

    public static boolean isCasting() {
        Player player = localPlayer();
        return player != null && MagicData.getPlayerMagicData(player).isCasting();
    }

    public static ClientSpellTargetingData getTargetingData() { return targetingData; }

    public static void setTargetingData(ClientSpellTargetingData data) { targetingData = data; }

    public static void resetTargetingData() { targetingData = null; }

    public static float getMana() { return mana; }

    public static void setMana(float value) { mana = value; }

    /** Host: the client-side copy of a server player (same UUID in the client level), or null without one. */
    public static MagicData twinOf(ServerPlayer player) {
        if (!FMLEnvironment.dist.isClient() || Minecraft.getInstance().level == null) return null;
        Player twin = Minecraft.getInstance().level.getPlayerByUUID(player.getUUID());
        return twin == null || twin == player ? null : MagicData.getPlayerMagicData(twin);
    }
}
