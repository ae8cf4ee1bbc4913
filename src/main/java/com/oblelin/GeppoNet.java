/*
 * Carries Geppo messages both ways over one payload type. The client calls toServer, and onServer
 * hands what arrives to GeppoLogic.handle on the server thread. The server replies with toPlayer
 * or toTracking, and onClient hands that to GeppoClient.handle on the client thread. serverTick
 * drives GeppoLogic's per-tick work from the server tick event. register must run during payload
 * registration, or none of the send methods have a channel to use.
 */
package com.oblelin;

import com.oblelin.client.GeppoClient;
import com.oblelin.movement.GeppoLogic;
import com.oblelin.movement.GeppoMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Geppo channel. Messages arriving on the client go to {@link GeppoClient}, messages
 * arriving on the server go to {@link GeppoLogic}.
 *
 * <p>{@link GeppoMessage} is the message inside the envelope; this class only carries it.</p>
 */
public final class GeppoNet {
    private GeppoNet() {
    }

    /**
     * The envelope: contains a {@link GeppoMessage}, and nothing else.
     *
     * @param message the data
     */
    public record Packet(GeppoMessage message) implements CustomPacketPayload {
        /**
         * The packet's id.
         */
        public static final CustomPacketPayload.Type<Packet> TYPE = new CustomPacketPayload.Type<>(ObleLinCommon.id("geppo"));

        /**
         * Codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.of((buffer, packet) -> packet.message.write(buffer), buffer -> new Packet(GeppoMessage.read(buffer)));

        /**
         * Returning TYPE ties each payload instance to the registration in register, so the
         * matching codec and handler are chosen for it.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers the packet in both directions.
     *
     * @param event the payload handler registration event
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register the same version string, here "1". DirectionalPayloadHandler
        // picks onClient or onServer according to the side that receives the packet.
        event.registrar("1").playBidirectional(Packet.TYPE, Packet.CODEC, new DirectionalPayloadHandler<>(GeppoNet::onClient, GeppoNet::onServer));
    }

    /**
     * Hands a packet received on the client to {@link GeppoClient} on the main thread.
     *
     * @param packet the packet
     * @param ctx    the context
     */
    private static void onClient(Packet packet, IPayloadContext ctx) {
        // Payload handlers do not start on the main thread. enqueueWork defers the call, so
        // GeppoClient touches game state from the right thread.
        ctx.enqueueWork(() -> GeppoClient.handle(packet.message));
    }

    /**
     * Hands a packet received on the server to {@link GeppoLogic} on the main thread, if it came
     * from a server player.
     *
     * @param packet the packet
     * @param ctx    the context
     */
    private static void onServer(Packet packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The player is read inside the deferred work. Anything that is not a ServerPlayer is
            // dropped without a reply.
            if (ctx.player() instanceof ServerPlayer player) {
                GeppoLogic.handle(player, packet.message);
            }
        });
    }

    /**
     * Runs {@link GeppoLogic}'s tick after every server tick.
     *
     * @param event the server tick event
     */
    public static void serverTick(ServerTickEvent.Post event) {
        // The Post event fires after the server's own tick work, so GeppoLogic sees that tick's
        // results.
        GeppoLogic.tick(event.getServer());
    }

    /**
     * Sends a message to the server.
     *
     * @param message the message
     */
    public static void toServer(GeppoMessage message) {
        // Only valid on a client with a server connection.
        PacketDistributor.sendToServer(new Packet(message));
    }

    /**
     * Sends a message to one player.
     *
     * @param player the receiving player
     * @param message the message
     */
    public static void toPlayer(ServerPlayer player, GeppoMessage message) {
        PacketDistributor.sendToPlayer(player, new Packet(message));
    }

    /**
     * Sends a message to the players tracking an entity.
     *
     * @param entity the tracked entity
     * @param message the message
     */
    public static void toTracking(Entity entity, GeppoMessage message) {
        // Unlike sendToPlayersTrackingEntityAndSelf, this does not send to the entity itself. A
        // player who needs the message too must also get it through toPlayer.
        PacketDistributor.sendToPlayersTrackingEntity(entity, new Packet(message));
    }
}
