// Stand-in for Minecraft's client: the client's level; its particles go to the particle engine, its block entities are its own.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final RegistryAccess registryAccess = new RegistryAccess();

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.minecraft = minecraft;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The integrated server's level of this dimension: its blocks are what chunk data brings the client (block entities come as copies, from Minecraft's sync). */
    private Level source() {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(dimension());
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        Level source = source();
        return source == null ? super.getBlockState(pos) : source.getBlockState(pos);
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entitiesStandIn());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AbstractClientPlayer> players() {
        return (List<AbstractClientPlayer>) (List<?>) super.players();
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        minecraft.particleEngine.createParticle(particle, x, y, z, xd, yd, zd);
    }
}
