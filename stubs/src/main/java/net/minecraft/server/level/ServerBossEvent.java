// Stand-in for Minecraft: a boss bar the server shows to a set of players. With the client dist,
// the local player's bar reaches the client HUD as the game's boss-bar packets would take it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        broadcast();
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(progress);
        broadcast();
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        broadcast();
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        broadcast();
    }

    public void removeAllPlayers() {
        players.clear();
        broadcast();
    }

    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        broadcast();
    }

    /**
     * No packet reaches any player's connection, only the local client's HUD and only in the
     * client dist; Minecraft sends boss-bar packets to each player.
     */
    private void broadcast() {
        if (FMLEnvironment.dist == Dist.CLIENT) ClientHud.show(this, visible);
    }

    private static final class ClientHud {
        static void show(ServerBossEvent bar, boolean visible) {
            Minecraft client = Minecraft.getInstance();
            boolean shown = visible && client.player != null
                    && bar.players.stream().anyMatch(p -> p.getUUID().equals(client.player.getUUID()));
            client.gui.bossEventStandIn(bar.getId(), bar.getName(), bar.getProgress(), bar.color, bar.overlay, shown);
        }
    }
}
