/*
 * Sends King of Heroes messages from the server to clients only. On arrival they are handed to
 * KingOfHeroesVisuals.handle on the client thread. The server picks between one player, with
 * toPlayer, and everyone tracking an entity plus the entity itself, with toWatchers. register must
 * run during payload registration before either send is used.
 */
package com.oblelin;

import com.oblelin.client.KingOfHeroesVisuals;
import com.oblelin.item.KingMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The King of Heroes channel. It only runs from the server to clients, where messages go to
 * {@link KingOfHeroesVisuals}; this class is strictly the envelope.
 */
public final class KingOfHeroesNet {
    private KingOfHeroesNet() {
    }

    /**
     * The envelope, filled with {@link KingMessage}.
     *
     * @param message the data
     */
    public record Packet(KingMessage message) implements CustomPacketPayload {
        /**
         * The packet's id.
         */
        public static final CustomPacketPayload.Type<Packet> TYPE = new CustomPacketPayload.Type<>(ObleLinCommon.id("king_of_heroes"));

        /**
         * The codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.of((buffer, packet) -> packet.message.write(buffer), buffer -> new Packet(KingMessage.read(buffer)));

        /**
         * Links each payload to the TYPE registered in register, so the right codec and handler
         * are used.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers the lane. The packet only goes from the server to the clients, so there is only one handler.
     *
     * @param event the payload handler registration event
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // playToClient means a client cannot send this payload to the server. Both sides must
        // register version "1".
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, KingOfHeroesNet::onClient);
    }

    /**
     * Hands the packet to {@link KingOfHeroesVisuals} on the main thread.
     *
     * @param packet the packet
     * @param context the context in which to enqueue work
     */
    private static void onClient(Packet packet, IPayloadContext context) {
        // Defers the call from the network thread to the client's main thread, where visual state
        // may be changed.
        context.enqueueWork(() -> KingOfHeroesVisuals.handle(packet.message));
    }

    /**
     * Sends a message to one player.
     *
     * @param player the player
     * @param  message the message
     */
    public static void toPlayer(ServerPlayer player, KingMessage message) {
        PacketDistributor.sendToPlayer(player, new Packet(message));
    }

    /**
     * Sends a message to the players tracking an entity and, if it is a player, to the entity itself.
     *
     * @param entity the tracked entity
     * @param message the message
     */
    public static void toWatchers(Entity entity, KingMessage message) {
        // The AndSelf variant also reaches the entity when it is a player, so the acting player
        // sees the same message as the onlookers.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new Packet(message));
    }
}
