// Stand-in for Minecraft: a tamable animal with an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    @Nullable private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Nullable @Override public UUID getOwnerUUID() { return owner; }
    public boolean isOwnedBy(LivingEntity entity) { return entity.getUUID().equals(owner); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only the owner is restored; Minecraft also reads the Sitting flag and marks the animal
        // tame.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
