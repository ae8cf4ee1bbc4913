// Stand-in for NeoForge: the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return current; }

    /** Host: set by the loader when it starts (or stops, with null) the server. */
    public static void setCurrentServer(MinecraftServer server) { current = server; }
}
