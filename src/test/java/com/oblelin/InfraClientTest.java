/*
 * Client-side checks run on Host's shared viewer. One test walks every entity, block-entity and
 * particle type in the mod's namespace and looks for a renderer or provider, then checks curio
 * renderers, a GUI layer and named animation layers. Another spawns a Mahoraga before the viewer
 * and checks Jade's tooltip. The last rewrites a HimmelConfig value on disk and checks ConfigSync
 * only holds server values while the client counts as remote. Each test that moves the viewer or
 * changes the connection puts it back in a finally block.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.item.HimmelKey;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.ModLoaderStandIn;
import org.junit.jupiter.api.Test;
import snownee.jade.JadeStandIn;
import snownee.jade.api.JadeIds;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

class InfraClientTest {
    /**
     * The mod's registry namespace is the same string as ConfigFolder.FOLDER, so this filter keeps
     * only the mod's own ids.
     */
    private static boolean ours(net.minecraft.resources.ResourceLocation id) {
        return id.getNamespace().equals(ConfigFolder.FOLDER);
    }

    @Test
    void clientRegistersRenderersParticlesLayersAndPoses() {
        Host.viewer();
        Minecraft mc = Minecraft.getInstance();
        BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(InfraClientTest::ours).forEach(id ->
                assertNotNull(mc.getEntityRenderDispatcher().renderers.get(BuiltInRegistries.ENTITY_TYPE.get(id)), id + " renderer"));
        BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream().filter(InfraClientTest::ours).forEach(id ->
                assertNotNull(mc.getBlockEntityRenderDispatcher().renderers.get(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id)), id + " renderer"));
        // Only simple types are tried, since a SimpleParticleType is its own ParticleOptions;
        // other types would need built options.
        BuiltInRegistries.PARTICLE_TYPE.keySet().stream().filter(InfraClientTest::ours).forEach(id -> {
            if (BuiltInRegistries.PARTICLE_TYPE.get(id) instanceof SimpleParticleType simple) {
                // The list size before and after createParticle shows whether a provider made a
                // particle; the new entries are then cleared so no particle stays in the engine.
                int before = mc.particleEngine.particles.size();
                mc.particleEngine.createParticle(simple, 1700, 70, 0, 0, 0, 0);
                assertTrue(mc.particleEngine.particles.size() > before, id + " provider");
                mc.particleEngine.particles.subList(before, mc.particleEngine.particles.size()).clear();
            }
        });
        assertTrue(CuriosRendererRegistry.getRenderer(ModItems.ANTI_MAGIC_GRIMOIRE.get()).isPresent());
        assertTrue(CuriosRendererRegistry.getRenderer(ModItems.MAHORAGA_WHEEL.get()).isPresent());
        assertNotNull(mc.gui.modLayersStandIn().get(ObleLinCommon.id("flash")));
        // Every listed animation layer must be registered on the local player's animation data.
        var poses = PlayerAnimationAccess.getPlayerAssociatedData(mc.player);
        for (String layer : List.of("geppo_kicks", "black_asta_form", "rasengan_clone", "rasengan_hold", "attack_titan_pose",
                "excalibur_hold", "excalibur_moves", "pose_under", "pose_over"))
            assertNotNull(poses.get(ObleLinCommon.id(layer)), layer);
    }

    @Test
    void jadeShowsMahoragasWholeHealth() {
        ServerPlayer viewer = Host.viewer();
        Host.floor(1600, 0, 6);
        var was = viewer.position();
        float yaw = viewer.getYRot(), pitch = viewer.getXRot();
        viewer.connection.teleport(1600.5, 64, 0.5, 0, 0);
        MahoragaEntity boss = ModEntities.MAHORAGA.get().create(Host.level());
        boss.moveTo(1600.5, 64, 2.5, 180, 0);
        // The whole health of 3000 is what the tooltip must show, as "3000 / 3000", instead of the
        // entity's own 1700.
        boss.setWholeHealth(3000);
        // a shown maximum other than the type's default, which the client learns from the server
        boss.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1700);
        boss.setHealth(1700);
        Host.level().addFreshEntity(boss);
        // Two ticks let the boss reach the client before the tooltip is read.
        Host.tick(2);
        try {
            // Jade's stock health line, tagged MC_ENTITY_HEALTH, must be gone from the tooltip.
            assertTrue(JadeStandIn.lastTooltip.lines.stream().noneMatch(line -> JadeIds.MC_ENTITY_HEALTH.equals(line.tag())), "stock line removed");
            assertTrue(JadeStandIn.lastTooltip.lines.stream().anyMatch(line -> line.toString().equals("3000 / 3000")),
                    JadeStandIn.lastTooltip.lines.toString());
        } finally {
            boss.discard();
            // Puts the viewer back at its earlier position and rotation.
            viewer.connection.teleport(was.x, was.y, was.z, yaw, pitch);
            Host.tick(100); // the boss's client effects ease out before other tests use the viewer
        }
    }

    /**
     * Finds the loaded ModConfig for HimmelConfig.SPEC, sets key.section.key.name in its TOML file
     * on disk, reloads that config and ticks once so the change takes effect before the caller
     * checks it.
     */
    private static void setHimmel(HimmelKey key, double value) throws Exception {
        ModConfig config = ModLoaderStandIn.mods().stream().flatMap(m -> m.getConfigs().stream())
                .filter(c -> c.getSpec() == HimmelConfig.SPEC).findFirst().orElseThrow();
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        CommentedConfig toml = new TomlParser().parse(new StringReader(Files.readString(file)));
        toml.set(List.of(key.section, key.name), value);
        try (var out = Files.newBufferedWriter(file)) {
            new TomlWriter().write(toml, out);
        }
        ModLoaderStandIn.reloadConfig(config);
        Host.tick(1);
    }

    @Test
    void serverValuesReachARemoteClientUntilItLeaves() throws Exception {
        Host.viewer();
        Minecraft mc = Minecraft.getInstance();
        HimmelKey key = HimmelKey.MANA;
        // Default plus 1, so the first write is a real change from the current value.
        double changed = key.value + 1;
        setHimmel(key, changed);
        assertFalse(ConfigSync.hasRemote(), "a game that is its own server keeps its own values");
        // From here the client counts as joined to a remote server, so the server's values should
        // be synced to it.
        mc.remoteStandIn = true;
        try {
            setHimmel(key, key.value);
            assertTrue(ConfigSync.hasRemote());
            // The -1.0 supplier is the fallback when no synced value exists; getting key.value
            // shows the synced value arrived.
            assertEquals(key.value, ((Number) ConfigSync.value("HimmelConfig", key.name(), () -> -1.0)).doubleValue());
            mc.leaveStandIn();
            assertFalse(ConfigSync.hasRemote(), "cleared on logout");
        } finally {
            mc.remoteStandIn = false;
            // Rejoins the viewer if leaving dropped its level, so later client tests find a world.
            if (mc.level == null) mc.joinStandIn();
        }
    }
}
