// Stand-in for NeoForge: sends payloads; each one goes through its registered StreamCodec into a real buffer and back, then to the handler of the receiving side, in process.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private static final List<Map.Entry<UUID, CustomPacketPayload>> PENDING = new ArrayList<>();
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Player local = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.getInstance().player : null;
        // A sender exists only when the local client player is on the in-process server; NeoForge
        // sends through the client's connection instead.
        ServerPlayer sender = server == null || local == null ? null : server.getPlayerList().getPlayer(local.getUUID());
        if (sender == null) throw new IllegalStateException("Cannot send serverbound payloads without a connection to a server");
        IPayloadContext context = context(sender, server::execute);
        deliver(payload, context, false);
        for (CustomPacketPayload p : more) deliver(p, context, false);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Player local = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.getInstance().player : null;
        // Only the local player's own client receives the payload; for any other player it is
        // encoded, decoded and then dropped. Its enqueueWork runs the work at once on the calling
        // thread, not on the client's main thread as in NeoForge.
        IPayloadContext context = local != null && local.getUUID().equals(player.getUUID()) ? context(local, Runnable::run) : null;
        List<CustomPacketPayload> all = new ArrayList<>(List.of(more));
        all.add(0, payload);
        for (CustomPacketPayload p : all) {
            CustomPacketPayload copy = deliver(p, context, true);
            if (context == null && local == null && FMLEnvironment.dist == Dist.CLIENT) PENDING.add(Map.entry(player.getUUID(), copy));
        }
    }

    /** Host: the client calls this once its local player exists; payloads sent to that player before then are handled now, as the connection would. */
    public static void deliverPendingStandIn() {
        Player local = Minecraft.getInstance().player;
        List<Map.Entry<UUID, CustomPacketPayload>> pending = List.copyOf(PENDING);
        PENDING.clear();
        for (Map.Entry<UUID, CustomPacketPayload> e : pending)
            if (local != null && local.getUUID().equals(e.getKey())) deliver(e.getValue(), context(local, Runnable::run), true);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send clientbound payloads on the client");
        toEach(server.getPlayerList().getPlayers(), payload, more);
    }

    /** The stand-in server tracks every entity for every player of its level. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (entity.level() instanceof ServerLevel level)
            toEach(level.getPlayers(p -> p != entity), payload, more);
        else throw new IllegalStateException("Cannot send clientbound payloads on the client");
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (entity.level() instanceof ServerLevel level)
            toEach(level.players(), payload, more);
        else throw new IllegalStateException("Cannot send clientbound payloads on the client");
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... more) {
        toEach(level.getPlayers(p -> p != excluded && p.distanceToSqr(x, y, z) < radius * radius), payload, more);
    }

    private static void toEach(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer player : players) sendToPlayer(player, payload, more);
    }

    private static IPayloadContext context(Player player, java.util.concurrent.Executor executor) {
        return new IPayloadContext() {
            @Override
            public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, executor); }
        };
    }

    /** Encodes and decodes the payload; hands the copy to the receiving side when there is one (context not null). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload deliver(CustomPacketPayload payload, IPayloadContext context, boolean toClient) {
        PayloadRegistrar.Channel channel = PayloadRegistrar.channel(payload.type().id());
        IPayloadHandler handler = channel == null ? null : toClient ? channel.toClient() : channel.toServer();
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go " + (toClient ? "to clients" : "to the server"));
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.registryAccess());
        channel.codec().encode(buf, payload);
        CustomPacketPayload copy = (CustomPacketPayload) channel.codec().decode(buf);
        if (buf.readableBytes() != 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        // The handler runs synchronously on the sender's thread, not later on the receiving side's
        // network thread as in NeoForge.
        if (context != null) handler.handle(copy, context);
        return copy;
    }
}
