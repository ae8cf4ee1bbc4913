/*
 * Holds the state of one Infinity zone. Caster id, activation tick, lengths, radius, pulse count
 * and the player flag sit in synced entity data so clients see them; the UUID, tuning, maps and
 * timers are plain fields held only on the side that sets them. begin fixes the caster, lengths
 * and tuning, and activate then switches the zone from charging to active. Ticking, removal and
 * anti-magic all hand control to InfinityLogic. Nothing is written to save data, so a zone lasts
 * only while loaded.
 */
package com.oblelin.entity;

import com.oblelin.registry.ModEntities;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.entity.mobs.AntiMagicSusceptible;

import java.util.HashMap;
import java.util.Map;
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

import org.jetbrains.annotations.Nullable;

/**
 * One Infinity zone around its caster: it charges first, then stays active for its duration.
 * The behaviour lives in {@link InfinityLogic}.
 */
public class InfinityEntity extends Entity implements AntiMagicSusceptible {

    /**
     * The caster's network entity id, -1 until begin. Clients find the caster through it because
     * the UUID field is not synced.
     */
    private static final EntityDataAccessor<Integer> CASTER =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.INT);
    /** The activation tick, or {@code -1} while still charging. */
    private static final EntityDataAccessor<Integer> START =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.INT);
    /** Ticks of charge. */
    private static final EntityDataAccessor<Integer> CHARGE_TICKS =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.INT);
    /** Length of the active zone, in ticks. */
    private static final EntityDataAccessor<Integer> DURATION =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.INT);
    /** Radius of the sphere. */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.FLOAT);
    /** Counter of pulses, raised on the server and synced to clients. */
    private static final EntityDataAccessor<Integer> PULSE =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.INT);
    /** Whether this zone is holding a player. */
    private static final EntityDataAccessor<Boolean> HOLDS_PLAYERS =
            SynchedEntityData.defineId(InfinityEntity.class, EntityDataSerializers.BOOLEAN);

    /** The caster's UUID, used to find the caster on the server. */
    @Nullable
    private UUID casterId;

    /**
     * Not synced: a side keeps DEFAULT unless begin ran there.
     */
    private InfinityShape.Tuning tuning = InfinityShape.Tuning.DEFAULT;

    /**
     * Keyed by entity UUID and filled and read by InfinityLogic.
     */
    public final Map<UUID, InfinityLogic.Held> held = new HashMap<>();
    public final Map<UUID, Long> struck = new HashMap<>();
    public long lastSound;

    /** The last drain time; starts far in the past. */
    public long lastDrain = Long.MIN_VALUE / 2;

    public boolean broken;

    public final Map<UUID, InfinityLogic.Pressed> pressed = new HashMap<>();

    public float flare;
    public float lastFlare;

    /** The last pulse count that was handled. */
    public int seenPulse;

    public boolean seenStart;

    public InfinityEntity(EntityType<? extends InfinityEntity> type, Level level) {
        super(type, level);
        // The zone is not pushed or stopped by blocks or collisions.
        this.noPhysics = true;
    }

    public InfinityEntity(Level level) {
        this(ModEntities.INFINITY.get(), level);
    }

    /** Sets the caster, the charge length, the duration, the radius and the tuning of the zone. */
    public void begin(LivingEntity caster, int chargeTicks, int duration, float radius,
                       InfinityShape.Tuning tuning) {
        this.casterId = caster.getUUID();
        this.tuning = tuning;
        entityData.set(CASTER, caster.getId());
        // The charge is at least one tick, so a zero or negative value still gives a charging
        // stage.
        entityData.set(CHARGE_TICKS, Math.max(1, chargeTicks));
        entityData.set(DURATION, duration);
        entityData.set(RADIUS, radius);
    }

    /** Ends the charge: the zone is active from the current tick. */
    public void activate() {
        // Example: activated at game tick 30, activeTicks returns 15 at game tick 45. Game time
        // is shared by server and client, unlike each side's own tickCount.
        entityData.set(START, GameTicks.now(level()));
    }

    public boolean isCharging() {
        // START stays -1 from defineSynchedData until activate writes the current tick.
        return entityData.get(START) < 0;
    }

    public int getChargeTicks() {
        return entityData.get(CHARGE_TICKS);
    }

    public int getDuration() {
        return entityData.get(DURATION);
    }

    public float getRadius() {
        return entityData.get(RADIUS);
    }

    /** Ticks since activation, or 0 while charging. */
    public int activeTicks() {
        return isCharging() ? 0 : Math.max(0, GameTicks.now(level()) - entityData.get(START));
    }

    /** How many pulses the server has counted so far. */
    public int getPulse() {
        return entityData.get(PULSE);
    }

    public void pulse() {
        // Each call raises the synced count by one; a client sees a new pulse when the count
        // passes seenPulse.
        entityData.set(PULSE, entityData.get(PULSE) + 1);
    }

    public boolean holdsPlayers() {
        return entityData.get(HOLDS_PLAYERS);
    }

    /** Only writes the synced flag when it changes. */
    public void setHoldsPlayers(boolean holds) {
        if (holds != entityData.get(HOLDS_PLAYERS)) {
            entityData.set(HOLDS_PLAYERS, holds);
        }
    }

    public InfinityShape.Tuning getTuning() {
        return tuning;
    }

    /**
     * The caster, or null if it cannot be found or is not a living entity. The server looks it up
     * by UUID, the client by the synced entity id.
     */
    @Nullable
    public LivingEntity getCaster() {
        if (level() instanceof ServerLevel server) {
            // Only a living entity with the stored UUID counts; any other entity with that UUID
            // gives null.
            return casterId != null && server.getEntity(casterId) instanceof LivingEntity living ? living : null;
        }
        return level().getEntity(entityData.get(CASTER)) instanceof LivingEntity living ? living : null;
    }

    @Nullable
    public UUID getCasterId() {
        return casterId;
    }

    @Override
    public void tick() {
        super.tick();
        InfinityLogic.tick(this);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Release whatever the zone holds, whatever the reason for removal.
        InfinityLogic.letGo(this);
        // Letting go happens before the entity is actually removed.
        super.remove(reason);
    }

    @Override
    public void onAntiMagic(MagicData magicData) {
        // Anti-magic ends the zone.
        InfinityLogic.end(this, true);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn within 96 blocks, compared in squared distance: 9216.
        return distance < 96 * 96;
    }

    @Override
    public boolean shouldBeSaved() {
        // Zones are not saved with the world.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: no caster (-1), charging (-1), 30 charge ticks, 400 active ticks and radius 4;
        // begin overwrites all but START.
        builder.define(CASTER, -1);
        builder.define(START, -1);
        builder.define(CHARGE_TICKS, 30);
        builder.define(DURATION, 400);
        builder.define(RADIUS, 4.0f);
        builder.define(PULSE, 0);
        builder.define(HOLDS_PLAYERS, false);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
