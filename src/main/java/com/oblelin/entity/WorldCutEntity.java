/*
 * The world-cutting wave as an entity whose shape parameters and aimed plane live in synced entity
 * data, so a client can rebuild the same WorldCutShape and CutPlane the server uses. The server
 * calls beginCharge to copy a built shape into those fields, then release to fix the plane's
 * origin, direction and curve and to record the launch tick. getShape and getPlane cache their
 * results, and any synced update clears both caches so the next read picks up the new values.
 * Per-tick behaviour is handed to WorldCutLogic after the base tick, and the wave is never saved
 * with the world.
 */
package com.oblelin.entity;

import com.oblelin.client.WorldCutVisuals;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The world-cutting wave.
 *
 * <p>It is created when a charge begins and flies once released.
 * {@link #isCharging} separates the two states.
 */
public class WorldCutEntity extends Entity implements AntiMagicSusceptible {

    /**
     * These mirror the fields of WorldCutShape one for one; getShape reads them back in the
     * constructor's argument order, so adding a field means updating beginCharge, getShape and
     * defineSynchedData together.
     */
    private static final EntityDataAccessor<Integer> SCALES =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> REPULSION =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STARS =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HUSH =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SPEED =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> START =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TEAR =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RANGE =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CURVE =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_RANGE =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_FALLBACK =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CLOSING =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WAKE =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_MIN =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);

    // The aimed plane the released wave flies along.
    private static final EntityDataAccessor<Float> ORIGIN_X =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORIGIN_Y =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORIGIN_Z =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_X =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_Y =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_Z =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The game time at release; it stays at the -1 default while the wave charges. Game time is
     * shared by server and client, unlike each side's own tickCount.
     */
    private static final EntityDataAccessor<Integer> LAUNCH =
            SynchedEntityData.defineId(WorldCutEntity.class, EntityDataSerializers.INT);

    /**
     * The caster is resolved from this id only on a server level; see getCaster.
     */
    @Nullable
    private UUID casterId;
    /**
     * Set only by release and not synced, so a client always reads 0.
     */
    private float damage;
    /** The server's tickCount at release, which times the flight there; -1 while charging. */
    private int launchAge = -1;
    private WorldCutShape.Tuning tuning = WorldCutShape.Tuning.DEFAULT;

    /**
     * Lazy caches of the shape and plane, rebuilt from synced data after onSyncedDataUpdated
     * clears them.
     */
    @Nullable
    private WorldCutShape shape;
    @Nullable
    private CutPlane plane;

    /** Entities already hit by this wave. */
    private final Set<UUID> hit = new HashSet<>();
    /** When set, anti-magic does not dispel the wave while it charges. */
    public boolean kept;

    private final WorldCutView view = new WorldCutView();

    public WorldCutEntity(EntityType<? extends WorldCutEntity> type, Level level) {
        super(type, level);
        // The entity moves without block collision.
        this.noPhysics = true;
    }

    public WorldCutEntity(Level level) {
        this(ModEntities.WORLD_CUT.get(), level);
    }

    /** Called when charging starts: records the caster and syncs the built shape. */
    public void beginCharge(LivingEntity caster, WorldCutShape built, WorldCutShape.Tuning tune) {
        this.casterId = caster.getUUID();
        // On the server the built shape is cached directly, while the values below go out for
        // clients to rebuild the same shape.
        this.shape = built;
        this.tuning = tune;
        entityData.set(SCALES, built.scales);
        entityData.set(REPULSION, built.repulsion);
        entityData.set(STARS, built.stars);
        entityData.set(HUSH, built.hush);
        entityData.set(SPEED, built.speed);
        entityData.set(START, built.startHalf);
        entityData.set(TEAR, built.tear);
        entityData.set(RANGE, built.range);
        entityData.set(HEIGHT, built.halfHeight);
        entityData.set(WIDTH, built.tearWidth);
        entityData.set(CURVE, built.curve);
        entityData.set(AIM_RANGE, built.aimRange);
        entityData.set(AIM_FALLBACK, built.aimFallback);
        entityData.set(CLOSING, built.closing);
        entityData.set(WAKE, built.wake);
        entityData.set(AIM_MIN, built.aimMin);
    }

    /**
     * Releasing the spell. From here the plane is fixed and the wave flies; the tick of release is
     * recorded as the launch.
     */
    public void release(LivingEntity caster, Vec3 origin, Vec3 aim, float dmg, WorldCutShape.Tuning tune, float curve) {
        this.casterId = caster.getUUID();
        this.damage = dmg;
        this.tuning = tune;
        // The aim is stored as a unit vector in floats, so the plane direction keeps unit length
        // up to float precision.
        Vec3 unit = aim.normalize();
        entityData.set(ORIGIN_X, (float) origin.x);
        entityData.set(ORIGIN_Y, (float) origin.y);
        entityData.set(ORIGIN_Z, (float) origin.z);
        entityData.set(AIM_X, (float) unit.x);
        entityData.set(AIM_Y, (float) unit.y);
        entityData.set(AIM_Z, (float) unit.z);
        // Overwrites the charge's CURVE, so after release getShape also reports the released
        // curve.
        entityData.set(CURVE, curve);
        // Both caches are dropped so the next reads build them from the new origin, aim and curve.
        this.shape = null;
        this.plane = null;
        // GameTicks.now is never negative, so once release runs isCharging returns false even at tick
        // 0.
        this.launchAge = this.tickCount;
        entityData.set(LAUNCH, GameTicks.now(level()));
    }

    /** The launch tick is negative while the wave is still being held. */
    public boolean isCharging() {
        return entityData.get(LAUNCH) < 0;
    }

    /** The tickCount at release; a client's tickCount began when it started tracking, so it goes by game time. */
    public int getLaunch() {
        return level().isClientSide && !isCharging() ? GameTicks.onClient(this, entityData.get(LAUNCH)) : launchAge;
    }

    public WorldCutShape getShape() {
        if (shape == null) {
            // Argument order must match the WorldCutShape constructor; a mismatch would swap
            // values silently where the types agree.
            shape = new WorldCutShape(entityData.get(SCALES), entityData.get(REPULSION),
                    entityData.get(STARS), entityData.get(HUSH), entityData.get(SPEED),
                    entityData.get(START), entityData.get(TEAR), entityData.get(RANGE),
                    entityData.get(HEIGHT), entityData.get(WIDTH), entityData.get(CURVE),
                    entityData.get(AIM_RANGE), entityData.get(AIM_FALLBACK), entityData.get(CLOSING),
                    entityData.get(WAKE), entityData.get(AIM_MIN));
        }
        return shape;
    }

    public CutPlane getPlane() {
        if (plane == null) {
            Vec3 origin = new Vec3(entityData.get(ORIGIN_X), entityData.get(ORIGIN_Y), entityData.get(ORIGIN_Z));
            Vec3 aim = new Vec3(entityData.get(AIM_X), entityData.get(AIM_Y), entityData.get(AIM_Z));
            WorldCutShape s = getShape();
            // The plane combines the synced origin and aim with the shape's range, halfHeight and
            // curve.
            plane = new CutPlane(origin, aim, s.range, s.halfHeight, s.curve);
        }
        return plane;
    }

    /**
     * How far ahead of the wave, along its flight, the middle of the plane stands; at least one block.
     */
    public float flightDistance() {
        CutPlane p = getPlane();
        // Takes the plane point at half the range with zero for the other two arguments, and
        // measures how far it lies ahead of the entity along the plane's forward direction; a
        // point behind or level with the entity gives 1.
        Vec3 centre = p.at(p.range * 0.5, 0.0, 0.0);
        return (float) Math.max(1.0, centre.subtract(position()).dot(p.forward));
    }

    /** How many ticks laying it down takes — {@link #flightDistance} crossed at {@code speed}, at least two. */
    public int travelTicks() {
        // Example: a flight of 20 at speed 5 takes 4 ticks; a flight of 1 at speed 5 rounds up to
        // 1 and is raised to 2.
        return Math.max(2, (int) Math.ceil(flightDistance() / getShape().speed));
    }

    public float getDamage() {
        return damage;
    }

    public WorldCutShape.Tuning getTuning() {
        return tuning;
    }

    public Set<UUID> hitTargets() {
        // Returns the live set, so callers record hits by adding to it; a UUID that is already
        // present is not added twice.
        return hit;
    }

    public WorldCutView view() {
        return view;
    }

    @Nullable
    public LivingEntity getCaster() {
        // Null on a client, when no id is recorded, or when the caster is not loaded or is not a
        // LivingEntity.
        if (casterId != null && level() instanceof ServerLevel server
                && server.getEntity(casterId) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        // A client that began tracking after the release counts its tickCount from the release,
        // so getLaunch is never negative there, which would read as still charging.
        if (level().isClientSide && !isCharging()) GameTicks.catchUp(this, entityData.get(LAUNCH));
        // Runs after the base entity tick has updated tickCount and position.
        WorldCutLogic.tick(this);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Any synced change, including the release values arriving on a client, invalidates both
        // caches.
        this.shape = null;
        this.plane = null;
    }

    /** Drops the client-side visuals kept for this wave. */
    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        WorldCutVisuals.remove(this);
    }

    /** Anti-magic dispels the wave only while it is still charging and not kept. */
    @Override
    public void onAntiMagic(MagicData magicData) {
        if (isCharging() && !kept) {
            this.discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSq) {
        // 32 × 32 × 100 is 102400, so the wave renders within 320 blocks.
        return distSq < 32.0 * 32.0 * 100;
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved, so a wave never survives unloading or a restart; the empty save methods below
        // have nothing to persist.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults until beginCharge runs; a client that receives no update builds its shape from
        // these values.
        builder.define(SCALES, 36);
        builder.define(REPULSION, 30);
        builder.define(STARS, 40);
        builder.define(HUSH, 12);
        builder.define(SPEED, 5.0F);
        builder.define(START, 1.5F);
        builder.define(TEAR, 40);
        builder.define(RANGE, 64.0F);
        builder.define(HEIGHT, 24.0F);
        builder.define(WIDTH, 1.6F);
        builder.define(CURVE, 32.0F);
        builder.define(AIM_RANGE, 256.0F);
        builder.define(AIM_FALLBACK, 96.0F);
        builder.define(CLOSING, 14);
        builder.define(WAKE, 9.0F);
        builder.define(AIM_MIN, 4.0F);
        builder.define(ORIGIN_X, 0.0F);
        builder.define(ORIGIN_Y, 0.0F);
        builder.define(ORIGIN_Z, 0.0F);
        builder.define(AIM_X, 0.0F);
        builder.define(AIM_Y, 0.0F);
        builder.define(AIM_Z, 1.0F);
        builder.define(LAUNCH, -1);  // -1 = still charging
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) { }
}
