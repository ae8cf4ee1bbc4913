// Stand-in for Curios API: the entry to an entity's curio inventory.
package top.theillusivec4.curios.api;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.CuriosStandIn;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class CuriosApi {
    /** Players have curio slots, one per slot tag under data/curios/tags/item; other entities have none. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(CuriosStandIn.inventory(entity));
    }
}
