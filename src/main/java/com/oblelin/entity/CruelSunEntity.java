/*
 * A physics-free, gravity-free spell entity that carries a charging orb. `begin` records the
 * caster, damage and tuning, syncs the orb and blast radii, and opens phase 0 for the tuning's
 * charge length; `throwAlong` sets the heading. Each tick hands off to `CruelSunLogic.tick`. Phase
 * timing lives in synced data: the server counts from the synced start age, while the client
 * counts from its own stamp set in `clientPhaseChanged`, because the client's `tickCount` need not
 * match the server's. The entity is never saved, and anti-magic discards it.
 */
package com.oblelin.entity;

import com.oblelin.client.CruelSunVisuals;
import com.oblelin.registry.ModEntities;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.entity.mobs.AntiMagicSusceptible;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class CruelSunEntity extends Entity implements AntiMagicSusceptible {
    /**
     * PHASE_START_AGE holds the server's tickCount when a phase began, so `getPhaseTicks` reads it
     * only on the server.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_START_AGE = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_LENGTH = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ORB_BASE = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BLAST_RADIUS = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Vector3f> DIRECTION = SynchedEntityData.defineId(CruelSunEntity.class, EntityDataSerializers.VECTOR3);

    /**
     * Used for the owner lookup on the server; clients resolve the owner through the synced
     * OWNER_ID network id instead.
     */
    @Nullable
    public UUID ownerUuid;
    public float damage;
    public CruelSunShape.Tuning tuning = CruelSunShape.Tuning.DEFAULT;
    public Vec3 direction = new Vec3(0.0D, 0.0D, 1.0D);
    public double traveled;
    /**
     * Being a set, adding the same UUID twice keeps a single entry.
     */
    public final Set<UUID> blasted = new HashSet<>();
    public boolean selfTimed;

    /**
     * Starts at -1, below the default phase 0, so the first `clientPhaseChanged` call always
     * reports a change and stamps clientPhaseStart.
     */
    private int lastPhase = -1;
    private int clientPhaseStart;
    public boolean flightSoundStarted;
    public boolean named;

    public CruelSunEntity(EntityType<? extends CruelSunEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public CruelSunEntity(Level level) {
        this(ModEntities.CRUEL_SUN.get(), level);
    }

    public void begin(LivingEntity caster, float orbRadius, float blastRadius, float damage, CruelSunShape.Tuning tuning) {
        this.ownerUuid = caster.getUUID();
        this.damage = damage;
        this.tuning = tuning;
        this.entityData.set(OWNER_ID, caster.getId());
        this.entityData.set(ORB_BASE, orbRadius);
        this.entityData.set(BLAST_RADIUS, blastRadius);
        // The first phase runs for the tuning's chargeTicks, counted from the current tickCount.
        setPhase(0, tuning.chargeTicks());
    }

    public void throwAlong(Vec3 direction) {
        this.direction = direction;
        // Synced as floats, so `getHeading` gives a float-precision copy, while the `direction`
        // field keeps full doubles on this side.
        this.entityData.set(DIRECTION, new Vector3f((float) direction.x, (float) direction.y, (float) direction.z));
    }

    public void setPhase(int phase, int length) {
        this.entityData.set(PHASE, phase);
        this.entityData.set(PHASE_START_AGE, this.tickCount);
        // The length is clamped to at least 1 so `getPhaseProgress` never divides by zero; a
        // requested length of 0 is stored as 1.
        this.entityData.set(PHASE_LENGTH, Math.max(1, length));
    }

    public int getPhase() {
        return this.entityData.get(PHASE);
    }

    public float getPhaseTicks(float partialTicks) {
        int start = this.level().isClientSide ? this.clientPhaseStart : this.entityData.get(PHASE_START_AGE);
        // Elapsed time including the partial tick; for example, start 40, tickCount 45 and
        // partialTicks 0.3 give 5.3.
        return this.tickCount - start + partialTicks;
    }

    public int getPhaseLength() {
        return this.entityData.get(PHASE_LENGTH);
    }

    public float getPhaseProgress(float partialTicks) {
        // Elapsed ticks over phase length, held to 0..1; for example, 5.3 of 20 gives 0.265, and
        // any time past the end stays at 1.
        return Mth.clamp(getPhaseTicks(partialTicks) / this.entityData.get(PHASE_LENGTH), 0.0F, 1.0F);
    }

    public float getOrbBase() {
        return this.entityData.get(ORB_BASE);
    }

    public float getOrbRadius(float partialTicks) {
        int phase = getPhase();
        float ticks = getPhaseTicks(partialTicks);
        // Elapsed ticks go only into the argument for the current phase (0 or 1); the other
        // argument gets zero.
        return CruelSunShape.orbRadius(getOrbBase(),
                phase,
                phase == 0 ? ticks : 0.0F,
                phase == 1 ? ticks : 0.0F);
    }

    public float getBlastRadius() {
        return this.entityData.get(BLAST_RADIUS);
    }

    public Vec3 getHeading() {
        Vector3f heading = this.entityData.get(DIRECTION);
        return new Vec3(heading.x(), heading.y(), heading.z());
    }

    @Nullable
    public LivingEntity getOwner() {
        // Returns null when the UUID is unset, the entity is absent, or it is not a LivingEntity;
        // the client branch returns null the same way.
        if (this.level() instanceof ServerLevel server) {
            return this.ownerUuid != null && server.getEntity(this.ownerUuid) instanceof LivingEntity living ? living : null;
        }
        return this.level().getEntity(this.entityData.get(OWNER_ID)) instanceof LivingEntity living ? living : null;
    }

    /// When the synced phase differs from the last one seen, the client stamps the moment so
    /// `getPhaseTicks` counts from zero; reports whether a new phase began.
    public boolean clientPhaseChanged() {
        int phase = getPhase();
        if (phase == this.lastPhase) {
            return false;
        }
        this.lastPhase = phase;
        this.clientPhaseStart = this.tickCount;
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        CruelSunLogic.tick(this);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        CruelSunVisuals.removed(this);
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        // Only the server side is unregistered from CruelSunLogic; client cleanup goes through
        // `onClientRemoval`.
        if (!this.level().isClientSide) {
            CruelSunLogic.forget(this);
        }
    }

    @Override
    public void onAntiMagic(MagicData playerMagicData) {
        // Any anti-magic contact removes the entity outright, which also runs `remove` and thus
        // `CruelSunLogic.forget`.
        this.discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Always renders, however far the viewer is.
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, which is why both save-data methods are empty.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, 0);
        builder.define(PHASE_START_AGE, 0);
        builder.define(PHASE_LENGTH, 1);
        builder.define(OWNER_ID, -1);
        // Defaults that hold until `begin` overwrites them with the cast's values.
        builder.define(ORB_BASE, 12.0F);
        builder.define(BLAST_RADIUS, 32.0F);
        builder.define(DIRECTION, new Vector3f(0.0F, 0.0F, 1.0F));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
