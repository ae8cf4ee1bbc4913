/*
 * Holds the state of a thrown blade. The server keeps the caster's UUID, the tuning, the distance
 * travelled and the set of targets already hit. The roll, width, flight vector, hold ticks and
 * stopped flag are synced, so clients can move and draw the blade the same way. begin fills both
 * the server fields and the synced values; BlackSlashLogic reads them each tick and calls stop
 * once the blade halts. Nothing is written to disk, so a blade does not survive a save and reload.
 */
package com.oblelin.entity;

import com.oblelin.registry.ModEntities;
import com.oblelin.spells.BlackSlashSpell;

import java.util.HashSet;
import java.util.Set;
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
 * The flying blade. Each tick it cuts along its own length, an axis perpendicular to its travel;
 * the moving and cutting are done by {@link BlackSlashLogic}. This entity keeps who made it, how
 * it flies and when it stopped.
 */
public class BlackSlashEntity extends Entity {
    /**
     * The caster's network id, which is all the client has to find the caster. It stays -1 until
     * begin sets it.
     */
    private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The flight vector is split into three floats because each synced value carries one number.
     * getFlight puts it back together.
     */
    private static final EntityDataAccessor<Float> FLIGHT_X = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FLIGHT_Y = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> FLIGHT_Z = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Copied from the tuning so the client, which never receives the tuning itself, can compute
     * the same creep steps.
     */
    private static final EntityDataAccessor<Integer> HOLD_TICKS = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.INT);
    /** Frozen: the blade met a wall, or spent its range. */
    private static final EntityDataAccessor<Boolean> STOPPED = SynchedEntityData.defineId(BlackSlashEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Marks stoppedAtTick as unset. Tick counts are never negative, so this cannot clash with a
     * real tick.
     */
    private static final int NOT_STOPPED = -1;

    @Nullable
    private UUID casterId;
    /**
     * Set only by begin and never synced, so on the client this stays at DEFAULT.
     */
    private BlackAstaShape.SlashTuning tuning = BlackAstaShape.SlashTuning.DEFAULT;

    /** The tick the blade stopped at, detected locally on client and server. */
    public int stoppedAtTick = NOT_STOPPED;

    /** How far the blade has travelled, in blocks. Server only. */
    public double travelled;
    /**
     * UUIDs of the entities already damaged, so each takes the blade's damage once however many
     * ticks it is crossed.
     */
    public final Set<UUID> hits = new HashSet<>();

    @Nullable
    public BlackSlashSpell slashSpell;

    public BlackSlashEntity(EntityType<? extends BlackSlashEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public BlackSlashEntity(Level level) {
        this(ModEntities.BLACK_SLASH.get(), level);
    }

    /**
     * Sets the server-side caster and tuning together with their synced copies. Until this runs,
     * getCaster finds no caster on the server and the logic discards the blade.
     */
    public void begin(LivingEntity caster, Vec3 flight, float roll, BlackAstaShape.SlashTuning tuning) {
        this.casterId = caster.getUUID();
        this.tuning = tuning;

        this.entityData.set(CASTER, caster.getId());
        this.entityData.set(ROLL, roll);
        this.entityData.set(WIDTH, (float) tuning.width());
        this.entityData.set(FLIGHT_X, (float) flight.x);
        this.entityData.set(FLIGHT_Y, (float) flight.y);
        this.entityData.set(FLIGHT_Z, (float) flight.z);
        this.entityData.set(HOLD_TICKS, tuning.holdTicks());
    }

    /** Freeze the blade; clients see this through {@link #isStopped()}. */
    public void stop() {
        this.entityData.set(STOPPED, true);
    }

    public boolean isStopped() {
        return this.entityData.get(STOPPED);
    }

    /** How many ticks the blade creeps before it flies at full speed. */
    public int getHoldTicks() {
        return this.entityData.get(HOLD_TICKS);
    }

    /**
     * Ticks elapsed since the blade stopped, including a partial tick; zero while it still moves.
     */
    public float getStoppedTicks(float partialTicks) {
        // With tickCount 25, a stop at tick 20 and a partial tick of 0.5, this gives 5.5.
        return this.stoppedAtTick == NOT_STOPPED ? 0.0F : this.tickCount - this.stoppedAtTick + partialTicks;
    }

    public float getRoll() {
        return this.entityData.get(ROLL);
    }

    public float getSlashWidth() {
        return this.entityData.get(WIDTH);
    }

    public Vec3 getFlight() {
        return new Vec3(this.entityData.get(FLIGHT_X), this.entityData.get(FLIGHT_Y), this.entityData.get(FLIGHT_Z));
    }

    public BlackAstaShape.SlashTuning getTuning() {
        return this.tuning;
    }

    @Nullable
    public LivingEntity getCaster() {
        // The server resolves the caster by UUID, which stays stable. Clients only have the
        // network id from the synced data.
        if (this.level() instanceof ServerLevel server) {
            return this.casterId != null && server.getEntity(this.casterId) instanceof LivingEntity living ? living : null;
        }

        return this.level().getEntity(this.entityData.get(CASTER)) instanceof LivingEntity living ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        BlackSlashLogic.tick(this);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 128 blocks; the argument is already squared.
        return distance < 128.0D * 128.0D;
    }

    @Override
    public boolean shouldBeSaved() {
        // The blade is never saved, which is why the save-data methods below read and write
        // nothing.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults match SlashTuning.DEFAULT, so a client that draws the blade before
        // begin's values arrive uses the same width and hold.
        builder.define(CASTER, -1);
        builder.define(ROLL, 0.0F);
        builder.define(WIDTH, (float) BlackAstaShape.SlashTuning.DEFAULT.width());
        builder.define(FLIGHT_X, 0.0F);
        builder.define(FLIGHT_Y, 0.0F);
        builder.define(FLIGHT_Z, 0.0F);
        builder.define(HOLD_TICKS, BlackAstaShape.SlashTuning.DEFAULT.holdTicks());
        builder.define(STOPPED, false);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
