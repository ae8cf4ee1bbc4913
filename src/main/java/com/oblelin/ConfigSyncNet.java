/*
 * Registers a server-to-client payload that wraps a ConfigSyncMessage, and handles the join and
 * reload events that send it. The server builds the message from ConfigSync.encodeAll at the
 * moment of sending. The client handler moves onto its main thread and, unless this game hosts the
 * server itself, hands the groups to ConfigSync.applyRemote.
 */
package com.oblelin;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends the config values of a logical server to the players logged into it.
 *
 * The values are sent on the join and again whenever one of the mod's files
 * is reloaded.  A game that is its own server keeps its own files.
 */
public final class ConfigSyncNet {
    private ConfigSyncNet() {}

    public record Packet(ConfigSyncMessage message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Packet> TYPE =
                new CustomPacketPayload.Type<>(ObleLinCommon.id("config_sync"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC =
                StreamCodec.of((buffer, packet) -> packet.message.write(buffer), buffer -> new Packet(ConfigSyncMessage.read(buffer)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered only for play toward the client, under version "1".
        event.registrar("1").playToClient(Packet.TYPE, Packet.CODEC, ConfigSyncNet::onClient);
    }

    private static void onClient(Packet packet, IPayloadContext context) {
        // enqueueWork runs the body on the client's main thread instead of the network thread, so
        // remote is swapped in step with the game code that reads it.
        context.enqueueWork(() -> {
            // isLocalServer is true when this game runs the server itself; the values it would
            // receive are its own, so nothing is applied.
            boolean ownServer = Minecraft.getInstance().isLocalServer();
            if (!ownServer) {
                ConfigSync.applyRemote(packet.message.groups());
            }
            ObleLinCommon.LOGGER.info("Config sync: {} config files from the server, {}",
                    packet.message.groups().size(),
                    ownServer ? "this game is its own server, its own files stay" : "read from now on");
        });
    }

    /** On the join, the server sends its values to the new player. */
    public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // The event is skipped when the entity is not a server-side player.
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new Packet(ConfigSyncMessage.ofServer()));
        }
    }

    /** When one of the mod's files is reloaded, all logged-in players get the new values. */
    public static void reloaded(ModConfigEvent.Reloading event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server there is nobody to send to, and reloads of files that belong to
        // other mod ids are ignored.
        if (server == null || !"hyper_n_hieis_shenanigans".equals(event.getConfig().getModId())) {
            return;
        }
        // The values are read and sent on the server thread.
        server.execute(() -> PacketDistributor.sendToAllPlayers(new Packet(ConfigSyncMessage.ofServer())));
    }
}
