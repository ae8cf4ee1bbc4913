// Stand-in for Minecraft: a player connected to the server, with its connection, game mode,
// advancements and stats; a client that plays as it moves it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    /** Host-only: true while a client plays as this player; it moves the player, whose movement packets give the server the result. */
    public boolean clientMovesStandIn;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** The level ticks the player only for its bookkeeping; its full tick runs from the connection (doTick). */
    @Override
    public void tick() {}

    public void doTick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** A player whose client moves it takes its place from that client's movement packets, not from a move of its own. */
    @Override
    public void travel(Vec3 input) {
        if (!clientMovesStandIn) super.travel(input);
    }

    /**
     * Host-only: the client's movement packet. The look always; unless riding, the position, motion and ground the client
     * moved the player to, with the fall that move adds or lands.
     */
    public void movedStandIn(Vec3 to, float yRot, float xRot, Vec3 motion, boolean ground) {
        setYRot(yRot);
        setXRot(xRot);
        if (isPassenger()) return;
        boolean was = onGround();
        double dy = to.y - getY();
        setPos(to);
        setDeltaMovement(motion);
        setOnGround(ground);
        checkFallDamage(dy, ground, was);
    }

    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    public ServerStatsCounter getStats() { return server.getPlayerList().getPlayerStats(this); }

    @Override
    public void awardStat(Stat<?> stat, int amount) { getStats().increment(this, stat, amount); }

    @Override
    public void awardKillScore(Entity killed, int score, DamageSource source) {
        super.awardKillScore(killed, score, source);
        awardStat(Stats.ENTITY_KILLED.get(killed.getType()), 1);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        awardStat(Stats.CUSTOM.get(Stats.DEATHS), 1);
    }

    /**
     * Host: the player tries to sleep in the bed at pos; returns the problem that stops it, null when
     * nothing does. Beds only take sleepers at night; NeoForge's event may set or clear the problem.
     */
    public Player.BedSleepingProblem startSleepInBed(BlockPos pos) {
        long time = level().getDayTime() % 24000L;
        Player.BedSleepingProblem problem = time >= 12542L && time <= 23459L ? null : Player.BedSleepingProblem.NOT_POSSIBLE_NOW;
        return NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(this, pos, problem)).getProblem();
    }

    /** No teams here, so only the server's PvP setting decides. */
    public boolean canHarmPlayer(Player other) { return server.isPvpAllowed(); }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    /** Host: sets the player's game mode (creative gives instant building and invulnerability). */
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public void teleportTo(double x, double y, double z) { connection.teleport(x, y, z, getYRot(), getXRot()); }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) { connection.send(new ClientboundSystemChatPacket(message, overlay)); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
}
