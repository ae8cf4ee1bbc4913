// Stand-in for Curios: per-player curio slots from the slot tags in data/, their ticks and attribute modifiers.
package top.theillusivec4.curios;

import com.google.common.collect.MapMaker;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Keeps one inventory per player in a weak-keyed map, so it goes away with its entity, and builds
 * its slots from the curio item tag file names found once across classpath folders and jars,
 * sorted by name. A player tick then swaps attribute modifiers for changed slots and runs
 * curioTick on worn items.
 */
public final class CuriosStandIn {
    private static final String SLOT_TAGS = "data/curios/tags/item/";
    private static final Map<LivingEntity, Inventory> INVENTORIES = new MapMaker().weakKeys().makeMap();
    private static List<String> slotIds;
    private static boolean loaded;

    private CuriosStandIn() {
    }

    /** Host: the curio tick on NeoForge's bus; on the client the curio layer on each player renderer. */
    public static synchronized void load(IEventBus modBus) {
        if (loaded) return;
        loaded = true;
        NeoForge.EVENT_BUS.addListener(CuriosStandIn::tick);
        if (FMLEnvironment.dist.isClient()) modBus.addListener(CuriosStandIn::addLayers);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof LivingEntityRenderer renderer) renderer.addLayer(new CuriosLayer<>(renderer));
        }
    }

    public static ICuriosItemHandler inventory(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return INVENTORIES.computeIfAbsent(entity, Inventory::new);
    }

    /** Host: puts the stack into the first free slot whose tag lists the item and whose item allows it; false if none. */
    public static boolean equip(LivingEntity entity, ItemStack stack) {
        ICuriosItemHandler handler = inventory(entity);
        if (handler == null) return false;
        for (Map.Entry<String, ICurioStacksHandler> slot : handler.getCurios().entrySet()) {
            if (!stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", slot.getKey())))) continue;
            IDynamicStackHandler stacks = slot.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                SlotContext context = new SlotContext(slot.getKey(), entity, i);
                if (stacks.getStackInSlot(i).isEmpty()
                        && (!(stack.getItem() instanceof ICurioItem curio) || curio.canEquip(context, stack))) {
                    stacks.setStackInSlot(i, stack.copy());
                    return true;
                }
            }
        }
        return false;
    }

    /** What the server sends a player's client when a worn stack changes: the same stack in the client player's slot. */
    private static void syncToClient(ServerPlayer player, String slot, int index, ItemStack stack) {
        if (!FMLEnvironment.dist.isClient() || Minecraft.getInstance().level == null) return;
        Player twin = Minecraft.getInstance().level.getPlayerByUUID(player.getUUID());
        ICurioStacksHandler handler = twin == null || twin == player ? null : inventory(twin).getCurios().get(slot);
        if (handler != null) handler.getStacks().setStackInSlot(index, stack.copy());
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (inventory(event.getEntity()) instanceof Inventory inventory) inventory.tick();
    }

    /** The slot ids: the names of the item tags in the curios namespace, from every classpath root. */
    static synchronized List<String> slotIds() {
        if (slotIds != null) return slotIds;
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> roots = CuriosStandIn.class.getClassLoader().getResources(SLOT_TAGS);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                    if (files != null) for (File file : files) ids.add(file.getName().replace(".json", ""));
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    for (JarEntry entry : java.util.Collections.list(jar.getJarFile().entries())) {
                        String name = entry.getName();
                        if (name.startsWith(SLOT_TAGS) && name.endsWith(".json") && name.indexOf('/', SLOT_TAGS.length()) < 0) {
                            ids.add(name.substring(SLOT_TAGS.length(), name.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't list the curio slot tags", e);
        }
        slotIds = List.copyOf(ids);
        return slotIds;
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
        private final Map<String, ItemStack[]> worn = new LinkedHashMap<>();
        private final Map<String, List<Runnable>> undo = new LinkedHashMap<>();

        Inventory(LivingEntity entity) {
            this.entity = entity;
            for (String id : slotIds()) {
                // Every slot id gets exactly one slot, unlike Curios, whose slot types and sizes
                // come from its own slot data files.
                curios.put(id, new Stacks(1));
                worn.put(id, new ItemStack[]{ItemStack.EMPTY});
            }
        }

        @Override public Map<String, ICurioStacksHandler> getCurios() { return curios; }

        @Override public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            List<SlotResult> found = new ArrayList<>();
            curios.forEach((id, handler) -> {
                for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                    ItemStack stack = handler.getStacks().getStackInSlot(i);
                    if (!stack.isEmpty() && filter.test(stack)) found.add(new SlotResult(new SlotContext(id, entity, i), stack));
                }
            });
            return found;
        }

        /** Swaps attribute modifiers where a slot's stack changed, then runs each worn item's curioTick. */
        void tick() {
            curios.forEach((id, handler) -> {
                ItemStack[] last = worn.get(id);
                for (int i = 0; i < handler.getStacks().getSlots() && i < last.length; i++) {
                    ItemStack now = handler.getStacks().getStackInSlot(i);
                    SlotContext context = new SlotContext(id, entity, i);
                    // Only a different stack object counts as a change, where Curios compares
                    // stack contents; on a change only the modifiers are swapped and the client
                    // copy set, with no onEquip, onUnequip or change event as Curios has.
                    if (last[i] != now) {
                        List<Runnable> undone = undo.remove(id + "/" + i);
                        if (undone != null) undone.forEach(Runnable::run);
                        apply(context, now);
                        last[i] = now;
                        // The client copy is written straight into the client player's slot in the
                        // same process, where Curios sends a network packet.
                        if (entity instanceof ServerPlayer player) syncToClient(player, id, i, now);
                    }
                    if (!now.isEmpty() && now.getItem() instanceof ICurioItem curio) curio.curioTick(context, now);
                }
            });
        }

        private void apply(SlotContext context, ItemStack stack) {
            if (stack.isEmpty() || !(stack.getItem() instanceof ICurioItem curio)) return;
            String key = context.identifier() + "/" + context.index();
            List<Runnable> undone = new ArrayList<>();
            curio.getAttributeModifiers(context, ResourceLocation.fromNamespaceAndPath("curios", key), stack).forEach((attribute, modifier) -> {
                AttributeInstance instance = entity.getAttributes().getInstance(attribute);
                if (instance == null) return;
                instance.removeModifier(modifier.id());
                instance.addTransientModifier(modifier);
                undone.add(() -> instance.removeModifier(modifier.id()));
            });
            undo.put(key, undone);
        }
    }

    private static final class Stacks implements ICurioStacksHandler, IDynamicStackHandler {
        private final NonNullList<ItemStack> stacks;
        private final NonNullList<Boolean> renders;

        Stacks(int size) {
            stacks = NonNullList.withSize(size, ItemStack.EMPTY);
            renders = NonNullList.withSize(size, true);
        }

        @Override public IDynamicStackHandler getStacks() { return this; }

        @Override public NonNullList<Boolean> getRenders() { return renders; }

        @Override public int getSlots() { return stacks.size(); }

        @Override public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }

        @Override public void setStackInSlot(int slot, ItemStack stack) { stacks.set(slot, stack); }
    }
}
