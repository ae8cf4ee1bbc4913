// Stand-in for Minecraft: a flying projectile with an owner; its hits post ProjectileImpactEvent.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID == null) return null;
        // Minecraft looks the owner up by UUID across the server level; this stub only searches a
        // box 1024 blocks around the projectile.
        for (Entity e : level().getEntities((Entity) null, getBoundingBox().inflate(1024.0), e -> ownerUUID.equals(e.getUUID()))) {
            return cachedOwner = e;
        }
        return null;
    }

    /** One flight step: the first block or entity on the way is hit, then the projectile moves on. */
    @Override
    public void tick() {
        // Minecraft's Projectile tick does no hit test or movement, leaving both to subclasses
        // such as arrows; here every projectile flies this way.
        super.tick();
        Vec3 from = position(), motion = getDeltaMovement(), to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        AABB sweep = getBoundingBox().expandTowards(motion).inflate(1.0);
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, sweep, this::canHitEntity)) {
            var at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < bestDist) {
                bestDist = from.distanceToSqr(at.get());
                best = e;
            }
        }
        if (best != null) hit = new EntityHitResult(best);
        if (hit.getType() != HitResult.Type.MISS && !level().isClientSide()) hitTargetOrDeflect(hit);
        if (!isRemoved()) {
            Vec3 m = getDeltaMovement();
            setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
            applyGravity();
        }
    }

    protected boolean canHitEntity(Entity target) {
        Entity owner = getOwner();
        return !target.isSpectator() && target.isAlive() && target.isPickable() && (owner == null || !owner.isPassengerOfSameVehicle(target));
    }

    protected void hitTargetOrDeflect(HitResult hit) {
        if (NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) return;
        onHit(hit);
    }

    protected void onHit(HitResult hit) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        cachedOwner = null;
    }
}
