// Stand-in for NeoForge: client-side hooks of an item (arm pose).
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /**
     * Only this hook exists here; NeoForge's interface has many more default methods.
     */
    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return null; }

    static IClientItemExtensions of(ItemStack stack) { return Store.MAP.getOrDefault(stack.getItem(), DEFAULT); }

    static void register(Item item, IClientItemExtensions extensions) {
        if (Store.MAP.putIfAbsent(item, extensions) != null) throw new IllegalStateException("Duplicate client extensions for " + item);
    }

    final class Store {
        private static final Map<Item, IClientItemExtensions> MAP = new HashMap<>();
    }
}
