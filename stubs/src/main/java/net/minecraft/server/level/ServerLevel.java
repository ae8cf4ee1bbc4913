// Stand-in for Minecraft: a server-side level; adds the server's players, particles sent to them,
// entity lookup by UUID, saved data, structures and which entities each player tracks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final double PARTICLE_RANGE = 32.0;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureManager structureManager = new StructureManager(this);
    private final Map<UUID, Set<Entity>> tracked = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entitiesStandIn()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players()) if (filter.test(player)) found.add(player);
        return found;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entitiesStandIn()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    /** Sends particles to each player in range; returns how many players they went to. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int sent = 0;
        // Only counts the players within 32 blocks; no particle goes to anyone, where Minecraft
        // sends each a packet.
        for (ServerPlayer player : players())
            if (player.distanceToSqr(x, y, z) < PARTICLE_RANGE * PARTICLE_RANGE) sent++;
        return sent;
    }

    /** A block entity's update packet goes to the players that see its block: every player of the level here. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        BlockEntity entity = getBlockEntity(pos);
        Packet<ClientGamePacketListener> packet = entity == null ? null : entity.getUpdatePacket();
        if (packet != null) for (ServerPlayer player : players()) player.connection.send(packet);
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    /**
     * Any loaded position counts here; Minecraft asks whether the chunk is entity-ticking.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return isLoaded(pos); }

    /** Host: after the tick, each player starts tracking the entities that came into its range. */
    public void trackStandIn() {
        List<Entity> entities = entitiesStandIn();
        for (ServerPlayer player : players()) {
            Set<Entity> seen = tracked.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
            // Entities leaving range are dropped without the PlayerEvent.StopTracking that
            // NeoForge posts.
            seen.removeIf(e -> e.isRemoved() || !inRange(player, e));
            for (Entity entity : entities) {
                if (entity != player && inRange(player, entity) && seen.add(entity))
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
        }
        tracked.keySet().removeIf(id -> !(getEntity(id) instanceof ServerPlayer));
    }

    private static boolean inRange(ServerPlayer player, Entity entity) {
        // A square box here; Minecraft uses a horizontal circle capped by the view distance.
        double range = entity.getType().clientTrackingRange() * 16.0;
        return Math.abs(entity.getX() - player.getX()) <= range && Math.abs(entity.getZ() - player.getZ()) <= range;
    }
}
