/*
 * Entity for a projectile that charges in place, is released along an aim, and detonates. Its
 * visual timings and sizes travel to clients as synced entity data, and getShape rebuilds them on
 * demand into a cached HollowPurpleShape that is thrown away whenever a synced value changes.
 * Launch and impact are synced as the game time they happened at, with -1 meaning not yet.
 * Per-tick behaviour is delegated to HollowPurpleLogic, and client visuals are torn down through
 * HollowPurpleVisuals on removal. Caster, damage, aim, distance travelled, blocks broken and hit
 * targets are plain fields, so they exist only on the side that set them. The entity is never
 * written to disk.
 */
package com.oblelin.entity;

import com.oblelin.client.HollowPurpleVisuals;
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
 * The hollow purple projectile: it charges, is released along an aim, and detonates.
 * <p>
 * Its shape is synchronised to the client through entity data and read out of {@link #getShape()}.
 */
public class HollowPurpleEntity extends Entity implements AntiMagicSusceptible {

    /**
     * BLUE through BALL are the synced shape parameters written in beginCharge; their defaults sit
     * in defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> BLUE = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> RED = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> FUSION = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> RELEASE = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> AFTERMATH = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Float> BLAST = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> BALL = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.FLOAT);

    /** -1 while charging, otherwise the game time it was released at. */
    private static final EntityDataAccessor<Integer> LAUNCH = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    /** -1 until it detonates, otherwise the game time it detonated at. */
    private static final EntityDataAccessor<Integer> IMPACT = SynchedEntityData.defineId(HollowPurpleEntity.class, EntityDataSerializers.INT);

    /**
     * Stored as a UUID and resolved on every getCaster call instead of holding the entity.
     */
    @Nullable
    private UUID casterId;

    /**
     * Set on release; stays 0 until then.
     */
    private float damage;

    /** The server's tickCount at release and at impact, which time its stages there; -1 until then. */
    private int launchAge = -1, impactAge = -1;

    private HollowPurpleShape.Tuning tuning = HollowPurpleShape.Tuning.DEFAULT;

    /** Cached shape, rebuilt from the entity data after a sync. */
    @Nullable
    private HollowPurpleShape shape;

    /**
     * Unit vector after release; zero while charging.
     */
    private Vec3 direction = Vec3.ZERO;

    private double travelled;

    private int blocksBroken;

    /** Targets this projectile has already hit. */
    private final Set<UUID> hit = new HashSet<>();

    /**
     * Per-entity HollowPurpleView instance, reachable through view().
     */
    private final HollowPurpleView view = new HollowPurpleView();

    public HollowPurpleEntity(EntityType<? extends HollowPurpleEntity> type, Level level) {
        super(type, level);

        // noPhysics is set, so the engine does not push this entity out of blocks.
        noPhysics = true;
    }

    public HollowPurpleEntity(Level level) {
        this(ModEntities.HOLLOW_PURPLE.get(), level);
    }

    /* ==========================================================================
       arming
       ========================================================================== */

    /** Arms the projectile while it charges and synchronises its shape. */
    public void beginCharge(LivingEntity caster, HollowPurpleShape built, HollowPurpleShape.Tuning tuning) {
        // Caster, shape and tuning here are local fields; only the entityData values below reach
        // clients.
        casterId = caster.getUUID();
        shape = built;
        this.tuning = tuning;

        // Each set of a value that differs from the current one calls onSyncedDataUpdated, which
        // clears shape, so getShape later rebuilds it from these same synced values.
        entityData.set(BLUE, built.blue);
        entityData.set(RED, built.red);
        entityData.set(FUSION, built.fusion);
        entityData.set(RELEASE, built.release);
        entityData.set(FLASH, built.flash);
        entityData.set(AFTERMATH, built.aftermath);
        entityData.set(BLAST, built.blastRadius);
        entityData.set(BALL, built.ball);
    }

    /** Sets the projectile flying along the given facing and turns it to match. */
    public void release(LivingEntity caster, Vec3 facing, float damage, HollowPurpleShape.Tuning tuning) {
        casterId = caster.getUUID();
        // Normalised so later distance stepping can scale it directly.
        direction = facing.normalize();

        this.damage = damage;
        this.tuning = tuning;

        // Yaw from the horizontal parts: facing (0,0,1) gives 0 degrees and (-1,0,0) gives 90.
        // Pitch is negated asin of y, so aiming straight up gives -90.
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        setXRot((float) -Math.toDegrees(Math.asin(direction.y)));

        // The game time, which GameTicks.now keeps at least 0, so isCharging becomes false from here on.
        // It is shared by server and client, unlike each side's own tickCount.
        launchAge = tickCount;
        entityData.set(LAUNCH, GameTicks.now(level()));
    }

    /** Marks the impact tick, once. */
    public void detonate() {
        // Later calls keep the first impact tick.
        if (entityData.get(IMPACT) < 0) {
            impactAge = tickCount;
            entityData.set(IMPACT, GameTicks.now(level()));
        }
    }

    public boolean isCharging() {
        return entityData.get(LAUNCH) < 0;
    }

    /** The tickCount at release; a client's tickCount began when it started tracking, so it goes by game time. */
    public int getLaunch() {
        return level().isClientSide && !isCharging() ? clientTick(LAUNCH) : launchAge;
    }

    public int getImpact() {
        return level().isClientSide && hasImpacted() ? clientTick(IMPACT) : impactAge;
    }

    /** A synced game time as the tick of this client's tickCount. */
    private int clientTick(EntityDataAccessor<Integer> key) {
        return GameTicks.onClient(this, entityData.get(key));
    }

    public boolean hasImpacted() {
        return entityData.get(IMPACT) >= 0;
    }

    /* ==========================================================================
       data
       ========================================================================== */

    /**
     * The shape for this entity.
     * <p>
     * Rebuilt whenever the synchronised data changes, so the client never draws from a stale shape.
     */
    public HollowPurpleShape getShape() {
        // Built lazily from the synced values, so a client that has never seen beginCharge draws
        // from the defaults.
        if (shape == null) {
            shape = new HollowPurpleShape(
                    entityData.get(BLUE),
                    entityData.get(RED),
                    entityData.get(FUSION),
                    entityData.get(RELEASE),
                    entityData.get(FLASH),
                    entityData.get(AFTERMATH),
                    entityData.get(BLAST),
                    entityData.get(BALL)
            );
        }

        return shape;
    }

    public float getDamage() {
        return damage;
    }

    public HollowPurpleShape.Tuning getTuning() {
        return tuning;
    }

    public Vec3 getAim() {
        return direction;
    }

    public double getTravelled() {
        return travelled;
    }

    public void addTravelled(double distance) {
        travelled += distance;
    }

    public int getBlocksBroken() {
        return blocksBroken;
    }

    public void addBlocksBroken(int count) {
        blocksBroken += count;
    }

    /**
     * The live set rather than a copy, so callers add targets to it directly.
     */
    public Set<UUID> hitTargets() {
        return hit;
    }

    public HollowPurpleView view() {
        return view;
    }

    @Nullable
    public LivingEntity getCaster() {
        if (casterId == null) return null;

        // Only a server level can look up the caster, so on the client this always returns null.
        return level() instanceof ServerLevel server && server.getEntity(casterId) instanceof LivingEntity living
                ? living : null;
    }

    /* ==========================================================================
       tick and sync
       ========================================================================== */

    @Override
    public void tick() {
        super.tick();

        // A client that began tracking after the release counts its tickCount from the release,
        // so neither getLaunch nor the later getImpact is negative there, which reads as not yet.
        if (level().isClientSide && !isCharging()) GameTicks.catchUp(this, entityData.get(LAUNCH));

        // All per-tick behaviour lives in HollowPurpleLogic.
        HollowPurpleLogic.tick(this);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        // Any synced key clears the cache, including LAUNCH and IMPACT, which do not feed the
        // shape.
        super.onSyncedDataUpdated(key);

        // throw the old shape away so it is rebuilt from what actually arrived.
        shape = null;
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();

        // Drops any client-side visual state kept for this entity.
        HollowPurpleVisuals.remove(this);
    }

    /* ==========================================================================
       anti-magic
       ========================================================================== */

    @Override
    public void onAntiMagic(MagicData magicData) {
        // Anti-magic removes the projectile outright, with no detonation.
        discard();
    }

    /* ==========================================================================
       boilerplate
       ========================================================================== */

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // visible from up to 256 blocks away.
        return distance < 256 * 256;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so the empty save methods below lose nothing.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(BLUE, 30);
        data.define(RED, 20);
        data.define(FUSION, 50);
        data.define(RELEASE, 8);
        data.define(FLASH, 32);
        data.define(AFTERMATH, 120);
        data.define(BLAST, 16.0F);
        data.define(BALL, 2.4F);
        // -1 for both means charging and not yet detonated.
        data.define(LAUNCH, -1);
        data.define(IMPACT, -1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
