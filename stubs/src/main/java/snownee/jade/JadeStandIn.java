// Stand-in for Jade: finds @WailaPlugin classes in the mods, registers them, builds and lays out the crosshair tooltip.
package snownee.jade;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.callback.JadeBeforeRenderCallback;
import snownee.jade.impl.Tooltip;
import snownee.jade.impl.ui.HealthElement;

public final class JadeStandIn implements IWailaClientRegistration {
    private static final String MARK = "Lsnownee/jade/api/WailaPlugin;";
    private static final JadeStandIn REGISTRATION = new JadeStandIn();
    private final Map<IEntityComponentProvider, Class<? extends Entity>> providers = new LinkedHashMap<>();
    private final List<JadeBeforeRenderCallback> beforeRender = new ArrayList<>();
    private static boolean loaded;
    /** The tooltip of the last frame that had an entity under the crosshair. */
    public static Tooltip lastTooltip;
    public static JadeBeforeRenderCallback.Area lastArea;

    /** Host (client): registers every @WailaPlugin class found next to a mod's neoforge.mods.toml, and the frame hook. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            ClassLoader loader = JadeStandIn.class.getClassLoader();
            for (String name : pluginClasses(loader)) {
                Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(WailaPlugin.class) && IWailaPlugin.class.isAssignableFrom(type)) {
                    ((IWailaPlugin) type.getDeclaredConstructor().newInstance()).registerClient(REGISTRATION);
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Couldn't load the Jade plug-ins", e);
        }
        NeoForge.EVENT_BUS.addListener(JadeStandIn::frame);
    }

    /**
     * Jade takes plug-in classes from the mod loader's annotation scan data; this instead walks
     * each mod's folder or jar and keeps every class whose bytes contain the annotation
     * descriptor.
     */
    private static List<String> pluginClasses(ClassLoader loader) throws java.io.IOException, java.net.URISyntaxException {
        List<String> found = new ArrayList<>();
        Enumeration<URL> mods = loader.getResources("META-INF/neoforge.mods.toml");
        while (mods.hasMoreElements()) {
            URL mod = mods.nextElement();
            if ("file".equals(mod.getProtocol())) {
                Path root = new File(mod.toURI()).toPath().getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (marked(Files.readAllBytes(file))) {
                            found.add(root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""));
                        }
                    }
                }
            } else if (mod.openConnection() instanceof JarURLConnection connection) {
                JarFile jar = connection.getJarFile();
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (marked(in.readAllBytes())) found.add(entry.getName().replace('/', '.').replaceAll("\\.class$", ""));
                    }
                }
            }
        }
        return found;
    }

    private static boolean marked(byte[] classFile) {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(MARK);
    }

    @Override
    public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
        providers.put(provider, entityClass);
    }

    @Override
    public void addBeforeRenderCallback(JadeBeforeRenderCallback callback) { beforeRender.add(callback); }

    /** Host: the tooltip for an entity: the built-in health line for a living one, then the providers by priority. */
    public static Tooltip tooltipFor(Entity entity) {
        Tooltip tooltip = new Tooltip();
        tooltip.add(entity.getDisplayName());
        if (entity instanceof LivingEntity living) tooltip.add(JadeIds.MC_ENTITY_HEALTH, new HealthElement(living.getMaxHealth(), living.getHealth()));
        EntityAccessor accessor = new EntityAccessor(entity);
        // Every config option reads as on, whereas Jade passes its real plug-in config.
        REGISTRATION.providers.entrySet().stream()
                .filter(e -> e.getValue().isInstance(entity))
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparingInt(IEntityComponentProvider::getDefaultPriority))
                .forEach(provider -> provider.appendTooltip(tooltip, accessor, option -> true));
        return tooltip;
    }

    private static void frame(RenderGuiEvent.Post event) {
        if (!(Minecraft.getInstance().hitResult instanceof EntityHitResult hit)) return;
        Tooltip tooltip = tooltipFor(hit.getEntity());
        // A fixed 120-wide box at the origin, 10 high per line, stands in for Jade's measured and
        // positioned layout; for example, three lines give a 120 by 30 rect.
        JadeBeforeRenderCallback.Area area = new JadeBeforeRenderCallback.Area(new Rect2i(0, 0, 120, 10 * tooltip.lines.size()));
        for (JadeBeforeRenderCallback callback : REGISTRATION.beforeRender) {
            if (callback.beforeRender(tooltip, area, event.getGuiGraphics(), new EntityAccessor(hit.getEntity()))) return;
        }
        lastTooltip = tooltip;
        lastArea = area;
    }
}
