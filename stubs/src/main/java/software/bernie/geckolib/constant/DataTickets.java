// Stand-in for GeckoLib: the render data keys the mod reads.
package software.bernie.geckolib.constant;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    public static final DataTicket<Entity> ENTITY = new DataTicket<>("entity");
    public static final DataTicket<ItemStack> ITEMSTACK = new DataTicket<>("itemstack");

    private DataTickets() {}
}
