// Stand-in for Minecraft: the server host. One overworld level, a player list, and a tick that
// runs the levels, the players and NeoForge's server events in the game's order.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipes = new RecipeManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** Host: the server has started. */
    public void startStandIn() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Host: one server tick. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tickStandIn();
        for (ServerPlayer player : playerList.getPlayers()) player.doTick();
        for (ServerLevel level : levels.values()) level.trackStandIn();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (tickCount % 6000 == 0) saveAll();
    }

    private void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save(registryAccess);
    }

    /** Host: a player joins. */
    public ServerPlayer login(String name) { return playerList.login(name); }

    /** Host: a player leaves. */
    public void logout(ServerPlayer player) { playerList.logout(player); }

    /** Host: the server stops; everyone is logged out and the levels' saved data is written. */
    public void stopStandIn() {
        for (ServerPlayer player : playerList.getPlayers()) logout(player);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        saveAll();
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public RecipeManager getRecipeManager() { return recipes; }

    public int getTickCount() { return tickCount; }

    public boolean isPvpAllowed() { return true; }

    /** Runs the task on the server thread, at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }
}
