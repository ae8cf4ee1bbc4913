// Stand-in for NeoForge: posted when an entity mounts or dismounts another.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity mounted;
    private final boolean mounting;

    public EntityMountEvent(Entity mounting, Entity mounted, boolean isMounting) {
        super(mounting);
        this.mounted = mounted;
        this.mounting = isMounting;
    }

    public Entity getEntityMounting() { return getEntity(); }
    public Entity getEntityBeingMounted() { return mounted; }
    public boolean isDismounting() { return !mounting; }
}
