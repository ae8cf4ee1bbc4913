package com.oblelin;

import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.ModLoaderStandIn;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The mod booted once per test JVM by the loader stand-in, and what a player does in it. */
public final class Host {
    private static ServerPlayer viewer;

    private Host() {}

    public static MinecraftServer server() {
        ModLoaderStandIn.boot();
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** A stone floor at y 63 around (x, z). */
    public static void floor(int x, int z, int radius) {
        ServerLevel level = level();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                level.setBlock(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState(), 2);
    }

    /** A player logged in, standing on a floor at (x, 64, z), with ample mana. */
    public static ServerPlayer player(String name, int x, int z) {
        floor(x, z, 16);
        ServerPlayer player = server().login(name);
        player.moveTo(x + 0.5, 64, z + 0.5, 0, 0);
        MagicData.getPlayerMagicData(player).setMana(10_000);
        return player;
    }

    public static void logout(ServerPlayer player) {
        server().logout(player);
    }

    /** Server ticks, with a client tick and a frame each in the client dist. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tickServer();
            if (client() && Minecraft.getInstance().level != null) {
                Minecraft.getInstance().tickStandIn();
                Minecraft.getInstance().frameStandIn(0.5f);
            }
        }
    }

    /** Starts a player's cast of one of the mod's spells through Iron's cast path. */
    public static boolean cast(ServerPlayer player, String spell, int spellLevel) {
        return IronsSpellbooksStandIn.startCast(player, SpellRegistry.getSpell(ObleLinCommon.id(spell)),
                spellLevel, CastSource.SPELLBOOK);
    }

    public static boolean client() {
        server();
        return FMLEnvironment.dist.isClient();
    }

    /** Client dist: the server player the client joined as, logged in and joined once. */
    public static ServerPlayer viewer() {
        if (viewer == null) {
            viewer = player("Viewer", 0, 0);
            Minecraft.getInstance().joinStandIn();
        }
        return viewer;
    }
}
