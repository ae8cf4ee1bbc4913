// Stand-in for GeckoLib: the client renderers an animated item hands out.
package software.bernie.geckolib.animatable.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;

public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {};
    Map<Item, GeoRenderProvider> PROVIDERS = new ConcurrentHashMap<>();

    /** The provider the item gives through createGeoRenderer (asked once), or DEFAULT. */
    static GeoRenderProvider of(Item item) {
        if (!(item instanceof GeoItem geo)) return DEFAULT;
        return PROVIDERS.computeIfAbsent(item, key -> {
            GeoRenderProvider[] given = {DEFAULT};
            geo.createGeoRenderer(provider -> given[0] = provider);
            return given[0];
        });
    }

    default BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
        return null;
    }

    default <T extends LivingEntity> HumanoidModel<?> getGeoArmorRenderer(T livingEntity, ItemStack itemStack, EquipmentSlot slot,
            HumanoidModel<T> original) {
        return null;
    }
}
