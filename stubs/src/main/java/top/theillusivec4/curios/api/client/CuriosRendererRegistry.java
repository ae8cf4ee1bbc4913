// Stand-in for Curios API: curio renderers by item.
package top.theillusivec4.curios.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

public class CuriosRendererRegistry {
    private static final Map<Item, ICurioRenderer> RENDERERS = new ConcurrentHashMap<>();

    /**
     * The supplier runs at once here, while Curios keeps the suppliers and builds the renderers
     * later when it loads them.
     */
    public static void register(Item item, Supplier<ICurioRenderer> renderer) { RENDERERS.put(item, renderer.get()); }

    public static Optional<ICurioRenderer> getRenderer(Item item) { return Optional.ofNullable(RENDERERS.get(item)); }
}
