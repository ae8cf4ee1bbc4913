/*
 * Defines the projectile Mahoraga fires, a physics-free entity whose behaviour is run by
 * Shots.tick on both sides after the vanilla entity tick. The spawner calls setup once to fill the
 * synced kind, direction, tilt and block id. The public fields are plain per-side state for Shots:
 * they are neither synced nor saved, because shouldBeSaved is false and both save hooks are empty.
 */
package com.oblelin.entity;

import com.oblelin.boss.Shots;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A projectile fired by Mahoraga. Its behaviour lives in {@link Shots#tick}; this entity only carries the
 * synced kind, direction, tilt and block.
 */
public class MahoragaShotEntity extends Entity {

    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(MahoragaShotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> WAY = SynchedEntityData.defineId(MahoragaShotEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> TILT = SynchedEntityData.defineId(MahoragaShotEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BLOCK = SynchedEntityData.defineId(MahoragaShotEntity.class, EntityDataSerializers.INT);

    @Nullable
    public UUID owner;
    public float power = 1.0F;
    public int broken;
    public int floor = Integer.MIN_VALUE;
    public final Set<Integer> hit = new HashSet<>();

    public MahoragaShotEntity(EntityType<? extends MahoragaShotEntity> type, Level level) {
        super(type, level);
        // noPhysics disables block collision for any movement this entity makes.
        this.noPhysics = true;
    }

    public void setup(int kind, Vec3 way, float tilt, int block) {
        this.entityData.set(KIND, kind);
        // The direction is narrowed to float for the VECTOR3 serializer, so way() later returns a
        // float-precision copy rather than the exact Vec3 passed in.
        this.entityData.set(WAY, new Vector3f((float) way.x, (float) way.y, (float) way.z));
        this.entityData.set(TILT, tilt);
        this.entityData.set(BLOCK, block);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public Vec3 way() {
        Vector3f way = this.entityData.get(WAY);
        return new Vec3(way.x, way.y, way.z);
    }

    public float tilt() {
        return this.entityData.get(TILT);
    }

    public int block() {
        return this.entityData.get(BLOCK);
    }

    @Override
    public void tick() {
        super.tick();
        Shots.tick(this);
    }

    // Rendered out to 160 blocks.
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so it is compared with 160² = 25600.
        return distance < 160.0D * 160.0D;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        // Until setup runs, the shot points along +Z with kind 0, no tilt and block 0.
        builder.define(WAY, new Vector3f(0.0F, 0.0F, 1.0F));
        builder.define(TILT, 0.0F);
        builder.define(BLOCK, 0);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
