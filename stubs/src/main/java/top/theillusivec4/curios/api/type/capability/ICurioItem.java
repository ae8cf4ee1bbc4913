// Stand-in for Curios API: the hooks an item has while worn in a curio slot.
package top.theillusivec4.curios.api.type.capability;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/**
 * Defaults let any stack be equipped, do nothing on each tick and add no attribute modifiers.
 */
public interface ICurioItem {
    default boolean canEquip(SlotContext slotContext, ItemStack stack) { return true; }

    default void curioTick(SlotContext slotContext, ItemStack stack) {
    }

    default Multimap<Holder<Attribute>, AttributeModifier> getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        return LinkedHashMultimap.create();
    }
}
