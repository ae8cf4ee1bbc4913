// Stand-in for Curios API: an entity's curio inventory.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * The item lookup and both first-match lookups filter the full list that findCurios(Predicate)
 * returns.
 */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    default List<SlotResult> findCurios(Item item) { return findCurios(stack -> stack.is(item)); }

    default Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) { return findCurios(filter).stream().findFirst(); }

    default Optional<SlotResult> findFirstCurio(Item item) { return findFirstCurio(stack -> stack.is(item)); }
}
