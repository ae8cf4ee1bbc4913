/*
 * Defines the Rasengan sphere, a physics-free, never-saved entity that RasenganLogic drives every
 * tick. The spawner calls setup with the caster, a RasenganShape and damage. The shape's timings
 * and blast radius are synced so clients can rebuild it, while damage and the rest of the shape
 * stay on the spawning side. Phase start is tracked per side, because the server and each client
 * count ticks differently. Removal on either side, including by anti-magic, notifies RasenganLogic
 * before the entity goes away.
 */
package com.oblelin.entity;

import com.oblelin.registry.ModEntities;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.entity.mobs.AntiMagicSusceptible;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Rasengan sphere. Its behaviour lives in {@link RasenganLogic}; this entity carries the caster, the
 * current phase and the synced parts of its {@link RasenganShape}. It is discarded by anti-magic.
 */
public class RasenganEntity extends Entity implements AntiMagicSusceptible {

    /**
     * CASTER and TARGET hold entity network ids, -1 by default, and are resolved through
     * level.getEntity on whichever side asks.
     */
    private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);
    /** Tick count at which the current phase began, on the server. */
    private static final EntityDataAccessor<Integer> PHASE_START = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGE_TICKS = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HOLD_TICKS = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GRIND_TICKS = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BLAST_RADIUS = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(RasenganEntity.class, EntityDataSerializers.INT);

    /** The client tick at which this client saw the current phase begin. */
    private int clientPhaseStart;
    /** The last phase this client has seen. */
    private int clientSeenPhase = 0;

    /** Used for the server-side caster lookup; clients use the synced id instead. */
    @Nullable
    private java.util.UUID casterId;
    /**
     * damage and shape are not synced. On a side where setup never ran, damage stays 0 and shape
     * stays DEFAULT.
     */
    private float damage;
    private RasenganShape shape = RasenganShape.DEFAULT;

    public RasenganEntity(EntityType<? extends RasenganEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public RasenganEntity(Level level) {
        this(ModEntities.RASENGAN.get(), level);
    }

    /**
     * Keeps the full shape and damage locally and copies the four client-visible shape values into
     * synced data. It then starts phase 0 at the current tick count.
     */
    public void setup(LivingEntity caster, RasenganShape built, float damage) {
        this.casterId = caster.getUUID();
        this.shape = built;
        this.damage = damage;
        this.entityData.set(CASTER, caster.getId());
        this.entityData.set(CHARGE_TICKS, built.chargeTicks());
        this.entityData.set(HOLD_TICKS, built.holdTicks());
        this.entityData.set(GRIND_TICKS, built.grindTicks());
        this.entityData.set(BLAST_RADIUS, built.blastRadius());
        setPhase(0);
    }

    public RasenganShape getShape() {
        if (this.level().isClientSide) {
            // Rebuilds a shape from the four synced values plus the remaining fields of the local
            // shape, which on a client that never ran setup are DEFAULT's. A new shape object is
            // built on every call.
            return new RasenganShape(this.entityData.get(CHARGE_TICKS), this.entityData.get(HOLD_TICKS), this.entityData.get(GRIND_TICKS), this.entityData.get(BLAST_RADIUS), this.shape.hitReach(), this.shape.throwStrength(), this.shape.bystanderThrowStrength(), this.shape.blastDamageShare(), this.shape.runSpeedShare(), this.shape.affectPlayers());
        } else {
            return this.shape;
        }
    }

    public int getPhase() {
        return this.entityData.get(PHASE);
    }

    public void setPhase(int phase) {
        // The start is stamped with the server's tickCount. Clients ignore it and time the phase
        // from when the change reaches them.
        this.entityData.set(PHASE, phase);
        this.entityData.set(PHASE_START, this.tickCount);
    }

    /** Elapsed ticks in the current phase. */
    public int getPhaseAge() {
        // Each side measures against its own tick count.
        int phaseStart = this.level().isClientSide ? this.clientPhaseStart : this.entityData.get(PHASE_START);
        // For example, if the new phase arrives while this client's tickCount is 12,
        // clientPhaseStart becomes 12 and the age at client tick 20 is 8. Math.max stops a
        // negative age when the stored start is ahead of tickCount.
        return Math.max(0, this.tickCount - phaseStart);
    }

    /** On the client, records the local tick at which a new phase arrives. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only a phase number different from the last one seen resets the client start.
        if (PHASE.equals(key) && this.level().isClientSide && this.entityData.get(PHASE) != this.clientSeenPhase) {
            this.clientSeenPhase = this.entityData.get(PHASE);
            this.clientPhaseStart = this.tickCount;
        }
    }

    public float getDamage() {
        return this.damage;
    }

    /** Centre of the sphere, slightly above the entity's position. */
    public Vec3 getSphereCentre() {
        return this.position().add(0.0D, RasenganShape.SPHERE_RADIUS, 0.0D);
    }

    public void setTarget(LivingEntity target) {
        this.entityData.set(TARGET, target.getId());
    }

    @Nullable
    public LivingEntity getTarget() {
        // Returns null when the stored id matches no loaded living entity.
        return this.level().getEntity(this.entityData.get(TARGET)) instanceof LivingEntity living ? living : null;
    }

    @Nullable
    public LivingEntity getCaster() {
        if (this.level() instanceof ServerLevel serverLevel) {
            // Either lookup gives null if the caster is not loaded in this level or is not a
            // living entity.
            return this.casterId != null && serverLevel.getEntity(this.casterId) instanceof LivingEntity living ? living : null;
        } else {
            return this.level().getEntity(this.entityData.get(CASTER)) instanceof LivingEntity living ? living : null;
        }
    }

    @Override
    public void tick() {
        super.tick();
        RasenganLogic.tick(this);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        RasenganLogic.endOnClient(this);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // RasenganLogic is told before super.remove marks this entity removed. The server passes
        // the resolved caster, which may be null. On clients, endOnClient is reached from both
        // this method and onClientRemoval.
        if (this.level().isClientSide) {
            RasenganLogic.endOnClient(this);
        } else {
            RasenganLogic.end(getCaster());
        }
        super.remove(reason);
    }

    @Override
    public void onAntiMagic(MagicData playerMagicData) {
        // discard goes through remove, so the same end-of-life handling runs.
        this.discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compared against the squared distance, 128² = 16384.
        return distance < 128.0D * 128.0D;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The shape defaults mirror RasenganShape.DEFAULT, so getShape on a client returns
        // DEFAULT's timings until setup's values are synced.
        builder.define(CASTER, -1);
        builder.define(PHASE, 0);
        builder.define(PHASE_START, 0);
        builder.define(CHARGE_TICKS, RasenganShape.DEFAULT.chargeTicks());
        builder.define(HOLD_TICKS, RasenganShape.DEFAULT.holdTicks());
        builder.define(GRIND_TICKS, RasenganShape.DEFAULT.grindTicks());
        builder.define(BLAST_RADIUS, RasenganShape.DEFAULT.blastRadius());
        builder.define(TARGET, -1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
