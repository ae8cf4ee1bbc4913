/*
 * Carries titan commands from the client to the server only. The client calls toServer. On the
 * server, onServer defers the work to the main thread, checks that the sender is a ServerPlayer
 * and passes the message to TitanLogic.handle. register must run during payload registration
 * first.
 */
package com.oblelin;

import com.oblelin.titan.TitanLogic;
import com.oblelin.titan.TitanMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The titan channel, from the client to the server.
 *
 * <p>It is a thin envelope; the packet only holds a {@link TitanMessage}, and {@link TitanLogic}
 * handles it on the server when it arrives.</p>
 */
public final class TitanNet {
    private TitanNet() {
    }

    /**
     * The envelope that carries {@link TitanMessage}.
     *
     * @param message the command
     */
    public record Packet(TitanMessage message) implements CustomPacketPayload {
        /**
         * The packet’s id.
         */
        public static final CustomPacketPayload.Type<Packet> TYPE = new CustomPacketPayload.Type<>(ObleLinCommon.id("titan"));

        /**
         * Codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.of((buffer, packet) -> packet.message.write(buffer), buffer -> new Packet(TitanMessage.read(buffer)));

        /**
         * Ties the payload to the TYPE registered in register.
         */
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers the lane. The {@link Packet} only goes to the server, so there is only one handler.
     *
     * @param event the payload handler registration event
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // playToServer means the server never sends this payload. The version "1" must match on
        // both sides.
        event.registrar("1").playToServer(Packet.TYPE, Packet.CODEC, TitanNet::onServer);
    }

    /**
     * Hands a packet from a server player to {@link TitanLogic} on the main thread.
     *
     * @param packet the packet
     * @param ctx    the payload context
     */
    private static void onServer(Packet packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The sender is read on the main thread. A context without a ServerPlayer makes the
            // packet do nothing.
            if (ctx.player() instanceof ServerPlayer player) {
                TitanLogic.handle(player, packet.message);
            }
        });
    }

    /**
     * Sends a message to the server.
     *
     * @param message the message to send
     */
    public static void toServer(TitanMessage message) {
        // Only valid on a client connected to a server.
        PacketDistributor.sendToServer(new Packet(message));
    }
}
