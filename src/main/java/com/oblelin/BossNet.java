/*
 * Carries every boss message over one bidirectional NeoForge payload type, a record wrapping a
 * BossMessage. Messages arriving on a client go to BossClient, and those arriving on the server go
 * to Rituals with the sending player, both queued onto the main thread. The to* methods wrap a
 * message and pick the recipients: the server, one player, players tracking an entity, or players
 * near a point.
 */
package com.oblelin;

import com.oblelin.boss.Rituals;
import com.oblelin.client.boss.BossClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Boss-fight networking. Single channel so every packet rides one registration. */
public final class BossNet {

    private BossNet() {
    }

    /** The one custom payload that carries every boss message. */
    public record Packet(com.oblelin.boss.BossMessage message) implements CustomPacketPayload {

        /**
         * The type id, under this mod's namespace, identifies the payload on the wire, so both
         * sides must register the same one.
         */
        public static final Type<Packet> TYPE = new Type<>(ObleLinCommon.id("boss"));

        /**
         * Encoding and decoding are both delegated to BossMessage, so that class alone decides the
         * byte layout and its read must consume exactly what write produced.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC = StreamCodec.of(
                (buf, packet) -> packet.message.write(buf),
                buf -> new Packet(com.oblelin.boss.BossMessage.read(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under version "1". The first handler receives client-bound packets and the
        // second receives server-bound ones.
        event.registrar("1").playBidirectional(Packet.TYPE, Packet.CODEC,
                new DirectionalPayloadHandler<>(
                        (packet, ctx) -> onClient(packet, ctx),
                        (packet, ctx) -> onServer(packet, ctx)));
    }

    private static void onClient(Packet packet, IPayloadContext ctx) {
        // Payload handlers run off the main thread, so the message is queued to be handled on the
        // client's main thread.
        ctx.enqueueWork(() -> BossClient.handle(packet.message));
    }

    private static void onServer(Packet packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only a ServerPlayer sender reaches Rituals; any other player value leaves the
            // message unhandled.
            if (ctx.player() instanceof ServerPlayer player)
                Rituals.handle(player, packet.message);
        });
    }

    public static void toServer(com.oblelin.boss.BossMessage message) {
        PacketDistributor.sendToServer(new Packet(message));
    }

    public static void toPlayer(ServerPlayer who, com.oblelin.boss.BossMessage message) {
        PacketDistributor.sendToPlayer(who, new Packet(message));
    }

    public static void toTracking(Entity anchor, com.oblelin.boss.BossMessage message) {
        PacketDistributor.sendToPlayersTrackingEntity(anchor, new Packet(message));
    }

    public static void toNear(ServerLevel level, Vec3 center, double range, com.oblelin.boss.BossMessage message) {
        // With no excluded player, every player within range of center receives the message.
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, range, new Packet(message));
    }
}
