// Stand-in for Minecraft: a player's connection on the server side. Packets sent to the player are
// kept in order (there is no wire); teleports move the player at once, and its client when it has one.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    /** Host-only: set by a teleport until the client has moved its player there. */
    public boolean teleportedStandIn;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { sent.add(packet); }

    /** Host: the packets sent to this player so far, oldest first. */
    public List<Packet<?>> sentStandIn() { return sent; }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
        player.setOldPosAndRot();
        teleportedStandIn = true;
    }

    /** Host: the player's use-entity click on a target: the aimed-at-part event, then the plain interaction. */
    public InteractionResult interact(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        return player.interactOn(target, hand);
    }
}
