// Stand-in for NeoForge's loader (FML): loads the mod, posts the mod-bus events in the host's order, then runs the server (and client) stand-ins.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ModLoaderStandIn {
    private static final int TICKS = 100;
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static boolean booted;
    private static RuntimeException failure;

    private ModLoaderStandIn() {}

    public static void main(String[] args) {
        try {
            run();
        } catch (RuntimeException e) {
            System.exit(1);
        }
    }

    private static void run() {
        boot();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        boolean client = FMLEnvironment.dist.isClient();
        ServerPlayer player = stage("login", () -> server.login("Dev"), p -> "player " + p.getName().getString() + " in " + p.level().dimension().location());
        if (client) stage("client join", () -> { Minecraft.getInstance().joinStandIn(); return "local player " + Minecraft.getInstance().player.getName().getString(); }, s -> s);
        stage("ticks", () -> {
            for (int i = 0; i < TICKS; i++) {
                server.tickServer();
                if (client) {
                    Minecraft.getInstance().tickStandIn();
                    Minecraft.getInstance().frameStandIn(0.5f);
                }
            }
            return TICKS + " server ticks" + (client ? ", client ticks and frames" : "");
        }, s -> s);
        if (client) stage("client leave", () -> { Minecraft.getInstance().leaveStandIn(); return "left"; }, s -> s);
        stage("stop", () -> {
            server.logout(player);
            server.stopStandIn();
            ServerLifecycleHooks.setCurrentServer(null);
            return "logged out, server stopped";
        }, s -> s);
    }

    /** Once per JVM: loads the mod, posts its mod-bus events, and creates and starts the server with its level. */
    public static synchronized void boot() {
        if (failure != null) throw failure;
        if (booted) return;
        booted = true;
        try {
            load();
        } catch (RuntimeException e) {
            throw failure = e;
        }
    }

    private static void load() {
        FMLEnvironment.dist = Dist.valueOf(System.getProperty("dist", "DEDICATED_SERVER"));
        stage("dist", () -> FMLEnvironment.dist, Object::toString);
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        stage("mods", () -> construct(bus), s -> s);
        stage("registries", () -> {
            net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
            net.minecraft.world.item.Items.AIR.asItem();
            StringBuilder out = new StringBuilder();
            for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
                int before = registry.keySet().size();
                bus.post(new RegisterEvent(registry.key(), registry));
                int added = registry.keySet().size() - before;
                if (added > 0) out.append(registry.key().location().getPath()).append(' ').append(added).append(", ");
            }
            return out.toString();
        }, s -> s);
        stage("attributes", () -> {
            Map<EntityType<? extends LivingEntity>, AttributeSupplier> created = new LinkedHashMap<>();
            bus.post(new EntityAttributeCreationEvent(created));
            created.forEach(DefaultAttributes::put);
            bus.post(new EntityAttributeModificationEvent());
            return created.size() + " entity types";
        }, s -> s);
        stage("payloads", () -> bus.post(new RegisterPayloadHandlersEvent()), e -> PayloadRegistrar.count() + " payload types");
        stage("configs", () -> {
            int n = 0;
            for (ModContainer mod : MODS)
                for (ModConfig config : mod.getConfigs())
                    if (config.getType() != ModConfig.Type.CLIENT || FMLEnvironment.dist.isClient()) {
                        config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
                        bus.post(new ModConfigEvent.Loading(config));
                        n++;
                    }
            return n + " files loaded under " + FMLPaths.CONFIGDIR.get();
        }, s -> s);
        stage("common setup", () -> bus.post(new FMLCommonSetupEvent()), e -> "done");
        stage("creative tabs", () -> {
            StringBuilder out = new StringBuilder();
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
                bus.post(new BuildCreativeModeTabContentsEvent(tab.getDisplayItems(), tab.getSearchTabDisplayItems()));
                out.append(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab)).append(' ').append(tab.getDisplayItems().size()).append("; ");
            }
            return out.toString();
        }, s -> s);
        if (FMLEnvironment.dist.isClient()) stage("client setup", () -> Client.setup(bus), s -> s);
        stage("server", () -> {
            MinecraftServer server = new MinecraftServer();
            ServerLifecycleHooks.setCurrentServer(server);
            server.startStandIn();
            return "started with " + server.overworld().dimension().location();
        }, s -> s);
    }

    /** Host: reads a loaded config file again and posts the reloading event, as the host's file watcher does. */
    public static void reloadConfig(ModConfig config) {
        config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        // Every container holds the one shared bus, so this reloading event reaches every mod's
        // listeners. NeoForge posts it only on the owning mod's bus.
        MODS.stream().filter(m -> m.getModId().equals(config.getModId())).findFirst().orElseThrow()
                .getEventBus().post(new ModConfigEvent.Reloading(config));
    }

    /** Host: the loaded mods. */
    public static List<ModContainer> mods() { return MODS; }

    /** Reads META-INF/neoforge.mods.toml, finds each mod's @Mod class beside it and constructs it with the mod bus and its container. */
    private static String construct(IEventBus bus) throws Exception {
        ClassLoader loader = ModLoaderStandIn.class.getClassLoader();
        URL url = loader.getResource("META-INF/neoforge.mods.toml");
        if (url == null) throw new IllegalStateException("META-INF/neoforge.mods.toml is missing from the classpath: no mod to load");
        Config toml;
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        URI uri = url.toURI();
        Path meta = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/META-INF/neoforge.mods.toml") : Path.of(uri);
        Path root = meta.getParent().getParent();
        List<Config> mods = toml.get("mods");
        if (mods == null || mods.isEmpty()) throw new IllegalStateException("neoforge.mods.toml declares no [[mods]]");
        MODS.add(io.redspace.ironsspellbooks.IronsSpellbooksStandIn.load(bus));
        top.theillusivec4.curios.CuriosStandIn.load(bus);
        StringBuilder out = new StringBuilder();
        for (Config mod : mods) {
            String id = mod.get("modId");
            Class<?> main = findMod(root, id, loader);
            // Every container gets the same bus as every other mod, so each event posted in load
            // reaches all mods' listeners. NeoForge gives each mod its own mod bus.
            ModContainer container = new ModContainer(id, bus);
            MODS.add(container);
            // This needs a public constructor that takes exactly (IEventBus, ModContainer) in that
            // order. NeoForge also accepts other orders, fewer arguments and a Dist parameter, so
            // a mod that uses one of those forms fails here with NoSuchMethodException.
            main.getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, container);
            out.append(id).append(" (").append(main.getName()).append(") ");
        }
        return out.toString();
    }

    private static Class<?> findMod(Path root, String id, ClassLoader loader) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // A class is considered only if it lies under the same root as the toml and its
                // raw bytes contain the @Mod descriptor. It is then loaded without initialization
                // so that its annotation can be read.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".").replaceFirst("\\.class$", "");
                Class<?> c = Class.forName(name, false, loader);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(id)) return c;
            }
        }
        throw new IllegalStateException("No @Mod(\"" + id + "\") class under " + root);
    }

    /** Runs one stage and prints one line; a failing stage throws. */
    private static <T> T stage(String name, Callable<T> work, java.util.function.Function<T, Object> line) {
        try {
            T result = work.call();
            System.out.println("[loader] " + name + ": " + line.apply(result));
            return result;
        } catch (Throwable e) {
            System.out.println("[loader] " + name + ": FAILED " + e);
            e.printStackTrace();
            throw new IllegalStateException("Loader stage '" + name + "' failed", e);
        }
    }

    /** Client registrations, kept apart so the dedicated server never loads client classes. */
    private static final class Client {
        static String setup(IEventBus bus) {
            List<String> namespaces = new ArrayList<>(List.of("minecraft"));
            for (ModContainer mod : MODS) namespaces.add(mod.getModId());
            net.minecraft.client.resources.language.I18n.loadStandIn(namespaces);
            Minecraft mc = Minecraft.getInstance();
            bus.post(new EntityRenderersEvent.RegisterRenderers());
            mc.createRenderersStandIn();
            bus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().renderers, mc.getEntityRenderDispatcher().playerRenderers));
            bus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
            bus.post(new RegisterGuiLayersEvent(mc.gui.modLayersStandIn()));
            bus.post(new ModelEvent.RegisterAdditional(mc.getModelManager().additionalModelsStandIn()));
            bus.post(new RegisterClientExtensionsEvent());
            bus.post(new FMLClientSetupEvent());
            snownee.jade.JadeStandIn.load();
            return mc.getEntityRenderDispatcher().renderers.size() + " entity renderers, "
                    + mc.gui.modLayersStandIn().size() + " gui layers, " + mc.getModelManager().additionalModelsStandIn().size() + " extra models";
        }
    }
}
