// Stand-in for Jade: the entity a tooltip is about.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public record EntityAccessor(Entity getEntity) {
}
