/*
 * Registers one play-phase payload that carries a BerserkerMessage from the server to the client
 * and passes it to the client handler. The codec hands serialisation to the message's own write
 * and read, so those two must stay in step. Handling is deferred to the main thread with
 * enqueueWork.
 */
package com.oblelin;

import com.oblelin.armor.BerserkerMessage;
import com.oblelin.client.BerserkerClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One server-to-client channel for everything the armour tells its wearer.
 */
public final class BerserkerNet {
    private BerserkerNet() {}

    public record Packet(BerserkerMessage message) implements CustomPacketPayload {
        /**
         * The payload type id is berserker in the common id namespace, and both sides must
         * register it under the same id.
         */
        public static final Type<Packet> TYPE = new Type<>(ObleLinCommon.id("berserker"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.of(
                (buf, packet) -> packet.message.write(buf),
                buf -> new Packet(BerserkerMessage.read(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar uses version 1, and playToClient accepts this payload only in the
        // server-to-client direction.
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, BerserkerNet::onClient);
    }

    private static void onClient(Packet packet, IPayloadContext ctx) {
        // Deferring keeps BerserkerClient.handle off the network thread, so it runs on the
        // client's main thread.
        ctx.enqueueWork(() -> BerserkerClient.handle(packet.message));
    }

    public static void toPlayer(ServerPlayer player, BerserkerMessage message) {
        // Goes to this one player only, not to players tracking them.
        PacketDistributor.sendToPlayer(player, new Packet(message));
    }
}
