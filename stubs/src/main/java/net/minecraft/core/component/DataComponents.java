// Stand-in for Minecraft: the item stack component kinds the mod uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<Unbreakable> UNBREAKABLE = new DataComponentType<>("minecraft:unbreakable");

    private DataComponents() {
    }
}
