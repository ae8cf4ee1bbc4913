// Stand-in for Iron's Spells 'n Spellbooks: the entity a cast has locked onto.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class TargetEntityCastData {
    private final UUID target;

    public TargetEntityCastData(LivingEntity target) { this.target = target.getUUID(); }

    public LivingEntity getTarget(ServerLevel level) {
        return level.getEntity(target) instanceof LivingEntity living ? living : null;
    }

    public Vec3 getTargetPosition(ServerLevel level) {
        LivingEntity living = getTarget(level);
        return living == null ? null : living.position();
    }
}
