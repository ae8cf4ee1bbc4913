// Stand-in for GeckoLib: an animated item; each stack gets an id kept in its custom data.
package software.bernie.geckolib.animatable;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends SingletonGeoAnimatable {
    String ID_KEY = "GeckoLibID";
    AtomicLong NEXT_ID = new AtomicLong();

    void createGeoRenderer(Consumer<GeoRenderProvider> consumer);

    @Override
    default double getTick(Object object) {
        return Util.getMillis() / 50d;
    }

    /** The stack's id, or Long.MAX_VALUE when it has none. */
    static long getId(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? null : data.getUnsafe();
        return tag != null && tag.contains(ID_KEY) ? tag.getLong(ID_KEY) : Long.MAX_VALUE;
    }

    /**
     * The level argument is not used here; ids come from an in-memory counter that starts again at
     * zero on each run, whereas GeckoLib draws them from a counter saved with the level.
     */
    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        long id = getId(stack);
        if (id == Long.MAX_VALUE) {
            long fresh = NEXT_ID.getAndIncrement();
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(ID_KEY, fresh));
            id = fresh;
        }
        return id;
    }
}
