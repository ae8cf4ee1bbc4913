/*
 * Wraps two Iron's Spellbooks mana operations: reading a player's max mana and pushing their
 * MagicData to the client.
 */
package com.oblelin;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.network.SyncManaPacket;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Helpers for Iron's Spellbooks mana: reading a player's maximum and sending
 * {@link MagicData} to the client with {@link SyncManaPacket}.
 */
public final class ManaSync {
    private ManaSync() {
    }

    /**
     * The player's maximum mana, read from the max mana attribute.
     *
     * @param player the player
     *
     * @return the max
     */
    public static float max(ServerPlayer player) {
        // getAttributeValue returns the attribute's total value after modifiers, narrowed here
        // from double to float.
        return (float) player.getAttributeValue(AttributeRegistry.MAX_MANA);
    }

    /**
     * Sends the player's mana data to their client. Call after changing the mana on the server.
     *
     * @param player the player who should see them
     * @param data the player's current mana
     */
    public static void send(ServerPlayer player, MagicData data) {
        // Sends the whole MagicData in one packet, to this player only.
        PacketDistributor.sendToPlayer(player, new SyncManaPacket(data));
    }
}
