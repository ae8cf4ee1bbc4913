/*
 * Holds the state of a Hollow Mask tied to one caster and passes ticking, removal and anti-magic
 * to HollowMaskLogic. begin records the caster and the game time the charge started; activate sets
 * a shatter time, and a negative SHATTER_AT is what marks the charge as still running. Timings are
 * synced as absolute game times, so age, shatterAge and pose give the same answer on either side
 * without counting ticks locally. The caster is found by UUID on the server and by its synced
 * entity id on a client.
 */
package com.oblelin.entity;

import com.oblelin.client.HollowMaskVisuals;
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

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The Hollow Mask, bound to its caster: it charges during the cast, is then activated,
 * and shatters at a synced game time. Behaviour lives in {@link HollowMaskLogic}.
 */
public class HollowMaskEntity extends Entity implements AntiMagicSusceptible {
    /**
     * The caster's entity id, synced so clients can find it; the UUID stays server-side.
     */
    private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.defineId(HollowMaskEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> BEGAN = SynchedEntityData.defineId(HollowMaskEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> CAST_TICKS = SynchedEntityData.defineId(HollowMaskEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> SHATTER_AT = SynchedEntityData.defineId(HollowMaskEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(HollowMaskEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID casterId;
    /**
     * Not synced, so clients always see DEFAULT.
     */
    private HollowMaskShape.Tuning tuning = HollowMaskShape.Tuning.DEFAULT;

    public int soundStage;
    public boolean buffOn;
    @Nullable
    public Matrix4f headFrame;
    /** Which tick {@link #headFrame} was taken at. */
    public long headFrameAt;

    public boolean frozen;
    public boolean burst;

    public boolean flashed;

    public HollowMaskEntity(EntityType<? extends HollowMaskEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public HollowMaskEntity(Level level) {
        this(ModEntities.HOLLOW_MASK.get(), level);
    }

    /** Starts the charge; the mask keeps charging until {@link #activate}. */
    public void begin(LivingEntity caster, int castTicks, int variant, HollowMaskShape.Tuning tuning) {
        this.casterId = caster.getUUID();
        this.tuning = tuning;
        this.entityData.set(CASTER, caster.getId());
        // age measures from this game time.
        this.entityData.set(BEGAN, level().getGameTime());
        this.entityData.set(CAST_TICKS, Math.max(1, castTicks));
        this.entityData.set(VARIANT, variant);
    }

    /** Ends the charge; the mask shatters after the given number of ticks. */
    public void activate(int activeTicks) {
        // activate(60) at game time 1000 schedules the shatter for 1060, and the non-negative
        // value ends isCharging.
        this.entityData.set(SHATTER_AT, level().getGameTime() + activeTicks);
    }

    /** Moves the shatter to {@code gameTime}, unless it is already planned earlier. */
    public void breakAt(long gameTime) {
        long recorded = this.entityData.get(SHATTER_AT);
        // A negative recorded value means still charging, so any time is taken; otherwise only an
        // earlier time wins: planned 1060, breakAt(1040) moves it, breakAt(1080) is ignored.
        if (recorded < 0 || gameTime < recorded) this.entityData.set(SHATTER_AT, gameTime);
    }

    public boolean isCharging() {
        return this.entityData.get(SHATTER_AT) < 0;
    }

    public long getBegan() {
        return this.entityData.get(BEGAN);
    }

    public long getShatterAt() {
        return this.entityData.get(SHATTER_AT);
    }

    public int getCastTicks() {
        return this.entityData.get(CAST_TICKS);
    }

    public void setVariant(int variant) {
        this.entityData.set(VARIANT, variant);
    }

    public int getVariant() {
        // floorMod keeps any stored value, even a negative one, inside VARIANTS; with 4 variants,
        // -1 maps to 3.
        return Math.floorMod(this.entityData.get(VARIANT), HollowMaskShape.VARIANTS.length);
    }

    public HollowMaskShape.Tuning getTuning() {
        return this.tuning;
    }

    /** Ticks since the charge began, plus the partial tick. */
    public float age(float partial) {
        // Based on the level's game time rather than tickCount; partial adds the fraction between
        // ticks for rendering.
        return level().getGameTime() - this.entityData.get(BEGAN) + partial;
    }

    /** The age at which the mask shatters, or -1 while it is still charging. */
    public float shatterAge() {
        long at = this.entityData.get(SHATTER_AT);
        // Began 1000 and shatter at 1060 give a shatter age of 60.
        return at < 0 ? -1.0f : at - this.entityData.get(BEGAN);
    }

    /** The pose at this moment, or {@code null} when there is none. */
    @Nullable
    public HollowMaskShape.Pose pose(float partial) {
        return HollowMaskShape.pose(age(partial), getCastTicks(), shatterAge());
    }

    @Nullable
    public LivingEntity getCaster() {
        // On the server the UUID is used; on a client it falls back to the synced entity id, which
        // stays -1 until begin runs.
        if (level() instanceof ServerLevel server) {
            return casterId != null && server.getEntity(casterId) instanceof LivingEntity living ? living : null;
        }
        Entity found = level().getEntity(this.entityData.get(CASTER));
        return found instanceof LivingEntity living ? living : null;
    }

    @Nullable
    public UUID getCasterId() {
        return casterId;
    }

    @Override
    public void tick() {
        super.tick();
        HollowMaskLogic.tick(this);
    }

    /** Lets {@link HollowMaskLogic} let go of this mask before it is removed. */
    @Override
    public void remove(RemovalReason reason) {
        // letGo runs before super.remove, so HollowMaskLogic sees the mask before it is marked
        // removed.
        HollowMaskLogic.letGo(this);
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        HollowMaskVisuals.forget(this);
    }

    @Override
    public void onAntiMagic(MagicData playerMagicData) {
        // Anti-magic ends the mask through HollowMaskLogic instead of discarding it here.
        HollowMaskLogic.end(this);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is already squared, so this renders the mask out to 96 blocks.
        return distance < 96.0 * 96.0;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // CASTER -1 means no caster yet, and SHATTER_AT -1 means the mask is still charging.
        builder.define(CASTER, -1);
        builder.define(BEGAN, 0L);
        builder.define(CAST_TICKS, 28);
        builder.define(SHATTER_AT, -1L);
        builder.define(VARIANT, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
