// Stand-in for NeoForge: a server player that stands in for a non-player actor.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, ServerPlayer> PLAYERS = new WeakHashMap<>();

    private FakePlayerFactory() {}

    /** The level's shared fake player; it is in no player list. */
    public static ServerPlayer getMinecraft(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level, l -> new ServerPlayer(l.getServer(), l,
                new GameProfile(UUID.nameUUIDFromBytes("[Minecraft]".getBytes(StandardCharsets.UTF_8)), "[Minecraft]")));
    }
}
