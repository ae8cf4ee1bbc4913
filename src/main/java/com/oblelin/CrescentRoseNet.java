/*
 * Registers two payloads on one registrar. Fire is an empty request that the client sends through
 * fire, and Packet carries a CrescentRoseMessage that the server sends to watchers. On the server,
 * Fire is handled on the server thread, where CrescentRoseLogic.fire acts for the player who sent
 * it. What results comes back through toWatchers and is shown on each client by
 * CrescentRoseVisuals.handle.
 */
package com.oblelin;

import com.oblelin.client.CrescentRoseVisuals;
import com.oblelin.item.CrescentRoseLogic;
import com.oblelin.item.CrescentRoseMessage;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The network traffic of Crescent Rose.
 *
 * Firing is a request from the client to the server; what happens is sent back
 * by the server to everyone watching the player.
 */
public final class CrescentRoseNet {
    private CrescentRoseNet() {}

    /** Something to show on the clients. */
    public record Packet(CrescentRoseMessage message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Packet> TYPE =
                new CustomPacketPayload.Type<>(ObleLinCommon.id("crescent_rose"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC =
                StreamCodec.of((buffer, packet) -> packet.message.write(buffer), buffer -> new Packet(CrescentRoseMessage.read(buffer)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A request to fire, sent by the client. */
    public record Fire() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fire> TYPE =
                new CustomPacketPayload.Type<>(ObleLinCommon.id("crescent_rose_fire"));

        /**
         * Fire carries no data: the unit codec writes nothing and always decodes to the same
         * instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fire> CODEC = StreamCodec.unit(new Fire());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both directions sit on one registrar under version "1", so both payloads are registered
        // together.
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, CrescentRoseNet::onClient)
                .playToServer(Fire.TYPE, Fire.CODEC, CrescentRoseNet::onServer);
    }

    private static void onClient(Packet packet, IPayloadContext context) {
        // enqueueWork moves the call onto the client's main thread, where visuals can touch game
        // state.
        context.enqueueWork(() -> CrescentRoseVisuals.handle(packet.message));
    }

    private static void onServer(Fire fire, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The shooter is always taken from the context, never from the payload, and anything
            // that is not a server-side player is skipped.
            if (context.player() instanceof ServerPlayer player) {
                CrescentRoseLogic.fire(player);
            }
        });
    }

    /** Sends a message to the entity and everyone tracking it.  Server thread. */
    public static void toWatchers(Entity entity, CrescentRoseMessage message) {
        // The entity itself gets the packet too when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new Packet(message));
    }

    /** Asks the server to fire. */
    public static void fire() {
        // Called on the client; onServer decides on the server what the shot does.
        PacketDistributor.sendToServer(new Fire());
    }
}
