// Stand-in for Minecraft: the default attribute suppliers per entity type (filled from EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
            EntityType.PLAYER, net.minecraft.world.entity.player.Player.createAttributes().build(),
            EntityType.ENDER_DRAGON, net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).build()));

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) throw new IllegalStateException("No default attributes registered for " + type);
        return s;
    }


    /** Host: the loader stores each supplier put through EntityAttributeCreationEvent here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
