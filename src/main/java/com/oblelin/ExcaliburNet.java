/*
 * Registers one server-to-client payload that carries an ExcaliburMessage. It can be sent two
 * ways: to an entity and everyone tracking it, or to a single player. On the client, the message
 * goes to ExcaliburVisuals.handle on the main thread.
 */
package com.oblelin;

import com.oblelin.client.ExcaliburVisuals;
import com.oblelin.item.ExcaliburMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The network traffic of Excalibur.
 *
 * It only goes one way: from the server to the clients.
 */
public final class ExcaliburNet {
    private ExcaliburNet() {}

    public record Packet(ExcaliburMessage message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Packet> TYPE =
                new CustomPacketPayload.Type<>(ObleLinCommon.id("excalibur"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC =
                StreamCodec.of((buffer, packet) -> packet.message.write(buffer), buffer -> new Packet(ExcaliburMessage.read(buffer)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // There is no playToServer handler, so clients cannot send this payload.
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, ExcaliburNet::onClient);
    }

    private static void onClient(Packet packet, IPayloadContext context) {
        // enqueueWork moves the call from the network thread onto the client's main thread.
        context.enqueueWork(() -> ExcaliburVisuals.handle(packet.message));
    }

    /** Sends a message to the entity and everyone tracking it.  Server thread. */
    public static void toWatchers(Entity entity, ExcaliburMessage message) {
        // The entity itself gets the packet too when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new Packet(message));
    }

    /** Sends a message to one player only. */
    public static void toPlayer(ServerPlayer player, ExcaliburMessage message) {
        // Unlike toWatchers, no other player receives this.
        PacketDistributor.sendToPlayer(player, new Packet(message));
    }
}
