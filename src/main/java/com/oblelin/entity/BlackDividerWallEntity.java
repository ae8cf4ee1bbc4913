/*
 * Represents the Divider wall as a physics-free entity. cutDivider constructs it, calls begin to
 * store the caster and tuning and write the synced shape values, seeds passedThrough with targets
 * the cut already hit, sets wallSpell and the position, then adds it to the level. Every tick
 * hands the entity to BlackDividerWallLogic. The direction, length, top height, travel ticks and
 * stand ticks reach clients through synced data. The caster UUID, full tuning, hit set and spell
 * live only on the instance that ran begin. getCaster resolves the caster by UUID on the server
 * and by the synced network id on clients.
 */
package com.oblelin.entity;

import com.oblelin.registry.ModEntities;
import com.oblelin.spells.BlackDividerSpell;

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

import org.jetbrains.annotations.Nullable;

/**
 * The wall half of the Divider. Its direction, length, top height and timing are synced to
 * clients; the per-tick behaviour lives in {@link BlackDividerWallLogic}.
 */
public class BlackDividerWallEntity extends Entity {

    /**
     * This is the caster's network id, which clients use to find the caster. The server looks it
     * up by the UUID in casterId instead.
     */
    private static final EntityDataAccessor<Integer> CASTER =
            SynchedEntityData.defineId(BlackDividerWallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DIRECTION_YAW =
            SynchedEntityData.defineId(BlackDividerWallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LENGTH =
            SynchedEntityData.defineId(BlackDividerWallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TOP_Y =
            SynchedEntityData.defineId(BlackDividerWallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TRAVEL_TICKS =
            SynchedEntityData.defineId(BlackDividerWallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STAND_TICKS =
            SynchedEntityData.defineId(BlackDividerWallEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by begin and never synced, so it stays null on client instances.
     */
    @Nullable
    private UUID casterId;
    /**
     * Not synced, so an instance where begin never ran keeps DEFAULT.
     */
    private BlackAstaShape.WallTuning tuning = BlackAstaShape.WallTuning.DEFAULT;

    /** Entities already hit by this wall or its cut (pass damage happens once each). */
    public final Set<UUID> passedThrough = new HashSet<>();

    /** The spell that summoned the wall. */
    @Nullable
    public BlackDividerSpell wallSpell;

    public BlackDividerWallEntity(EntityType<? extends BlackDividerWallEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, the entity's own movement ignores block collision.
        this.noPhysics = true;
    }

    public BlackDividerWallEntity(Level level) {
        // The convenience constructor cutDivider uses, with the registered wall type.
        this(ModEntities.BLACK_DIVIDER_WALL.get(), level);
    }

    /**
     * Shape the wall; called by the move before spawning it.
     *
     * @param caster         the mage who summoned it
     * @param directionYaw   facing direction, degrees
     * @param length         wall length, in blocks
     * @param topY           top edge height
     * @param tuning         the summoning's wall numbers
     */
    public void begin(LivingEntity caster, float directionYaw, double length, double topY,
            BlackAstaShape.WallTuning tuning) {
        // begin must run before the entity is added, so its synced values are already set when the
        // entity spawns for clients.
        this.casterId = caster.getUUID();
        this.tuning = tuning;
        this.entityData.set(CASTER, caster.getId());
        this.entityData.set(DIRECTION_YAW, directionYaw);
        this.entityData.set(LENGTH, (float) length);
        this.entityData.set(TOP_Y, (float) topY);
        // Travel time is at least 1 tick, and stand time is never negative, whatever the tuning
        // says.
        this.entityData.set(TRAVEL_TICKS, Math.max(1, tuning.travelTicks()));
        this.entityData.set(STAND_TICKS, Math.max(0, tuning.standTicks()));
    }

    public float getDirectionYaw() {
        return this.entityData.get(DIRECTION_YAW);
    }

    public float getLength() {
        return this.entityData.get(LENGTH);
    }

    public float getTopY() {
        return this.entityData.get(TOP_Y);
    }

    public int getTravelTicks() {
        return this.entityData.get(TRAVEL_TICKS);
    }

    public int getStandTicks() {
        return this.entityData.get(STAND_TICKS);
    }

    public BlackAstaShape.WallTuning getTuning() {
        return this.tuning;
    }

    @Nullable
    public LivingEntity getCaster() {
        // On the server, a missing UUID or a non-living entity gives null.
        if (this.level() instanceof ServerLevel server) {
            return this.casterId != null && server.getEntity(this.casterId) instanceof LivingEntity living
                    ? living : null;
        }
        // On clients, the default id of -1 normally finds no entity, so the caster is null until
        // begin's id arrives.
        return this.level().getEntity(this.entityData.get(CASTER)) instanceof LivingEntity living
                ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        BlackDividerWallLogic.tick(this);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the limit is compared as 25600.
        return distance < 160.0 * 160.0; // renders up to 160 blocks away
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // a summoned wall is not persisted
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply only until begin overwrites them; a wall that is spawned without
        // begin keeps a length of 20 and a top Y of 0.
        builder.define(CASTER, -1);
        builder.define(DIRECTION_YAW, 0.0F);
        builder.define(LENGTH, 20.0F);
        builder.define(TOP_Y, 0.0F);
        builder.define(TRAVEL_TICKS, 20);
        builder.define(STAND_TICKS, 60);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {
        // Never saved; nothing to read.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {
        // Never saved; nothing to write.
    }
}
