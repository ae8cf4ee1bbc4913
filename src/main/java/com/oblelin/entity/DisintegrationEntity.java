/*
 * Holds the per-cast state of a Disintegration. On the server, setup keeps the caster and target
 * as UUIDs, stores damage and tuning in plain fields, and writes the shape's values into synced
 * entity data. Clients receive only those synced values and rebuild the shape from them in
 * getShape, while damage, tuning and the UUIDs stay server-only. Every tick is passed to
 * DisintegrationLogic, and removal on the client hands the entity to DisintegrationVisuals to undo
 * its effects. Nothing is saved, so a cast does not survive an unload.
 */
package com.oblelin.entity;

import com.oblelin.client.DisintegrationVisuals;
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

/** The two-phase entity for Disintegration. The encasement charges, then the
 *  beam fires. Gameplay runs on the server, visuals on the client.
 *  This class is basically just the entity boilerplate. The logic is in
 *      {@link DisintegrationLogic},
 *      {@link DisintegrationVisuals}.
 */

public class DisintegrationEntity extends Entity implements AntiMagicSusceptible {

    /**
     * Each synced value mirrors one DisintegrationShape constructor argument; circleHeight is not
     * synced because the shape derives it from impactRadius.
     */
    private static final EntityDataAccessor<Integer> SPELL_LEVEL = SynchedEntityData.defineId(DisintegrationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAM_RADIUS = SynchedEntityData.defineId(DisintegrationEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> IMPACT_RADIUS = SynchedEntityData.defineId(DisintegrationEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FORMATION = SynchedEntityData.defineId(DisintegrationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BEAM = SynchedEntityData.defineId(DisintegrationEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AFTERMATH = SynchedEntityData.defineId(DisintegrationEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID casterId;
    @Nullable
    private UUID targetId;
    /**
     * Never synced, so on clients this stays 0 and tuning stays DEFAULT.
     */
    private float damage;
    private DisintegrationShape.Tuning tuning = DisintegrationShape.Tuning.DEFAULT;

    private @Nullable
    DisintegrationShape shape;
    @Nullable
    public Crater crater;

    public DisintegrationEntity(EntityType<? extends DisintegrationEntity> type, Level level) {
        super(type, level);
        // noPhysics turns off block collision for the entity's own movement.
        this.noPhysics = true;
    }

    public DisintegrationEntity(Level level) {
        this(ModEntities.DISINTEGRATION.get(), level);
    }

    /** Sets caster, target, shape, damage and tuning, and syncs the shape. */
    public void setup(LivingEntity caster, @Nullable Entity target, DisintegrationShape shape, float damage, DisintegrationShape.Tuning tuning) {
        this.tuning = tuning;
        this.casterId = caster.getUUID();
        this.targetId = target == null ? null : target.getUUID();
        this.damage = damage;
        // Each set that changes a value calls onSyncedDataUpdated, which clears shape.
        entityData.set(SPELL_LEVEL, shape.level);
        entityData.set(BEAM_RADIUS, shape.beamRadius);
        entityData.set(IMPACT_RADIUS, shape.impactRadius);
        entityData.set(FORMATION, shape.formation);
        entityData.set(BEAM, shape.beam);
        entityData.set(AFTERMATH, shape.aftermath);
        // Assigned after the sets, so the clearing they trigger does not drop the instance just
        // passed in.
        this.shape = shape;
    }

    /** Lazily rebuilds the shape from the synced data. */
    public DisintegrationShape getShape() {
        // Null before setup and after any synced value changes; the rebuild passes the values
        // through the shape constructor's clamps again.
        if (shape == null) {
            shape = new DisintegrationShape(entityData.get(SPELL_LEVEL), entityData.get(BEAM_RADIUS), entityData.get(IMPACT_RADIUS),
                    entityData.get(FORMATION), entityData.get(BEAM), entityData.get(AFTERMATH));
        }
        return shape;
    }

    /** Base damage. Tick and shock-wave scaling is handled inside {@link DisintegrationLogic}. */
    public float getDamage() {
        return damage;
    }

    public DisintegrationShape.Tuning getTuning() {
        return tuning;
    }

    /** Caster entity on the level this entity lives on, or null if gone. */
    @Nullable
    public LivingEntity getCaster() {
        // Resolved by UUID on every call, so it follows the live entity; on a client level this
        // always returns null.
        if (casterId != null && level() instanceof ServerLevel server && server.getEntity(casterId) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    @Nullable
    public Entity getTarget() {
        // Null on clients, and when the level cannot find the target's UUID.
        return targetId != null && level() instanceof ServerLevel server ? server.getEntity(targetId) : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Delegate gameplay and client visuals to logic
        DisintegrationLogic.tick(this);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        shape = null; // rebuilt on the next getShape call
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        // Undo the client-side visual changes
        DisintegrationVisuals.restore(this);
    }

    @Override
    public void onAntiMagic(MagicData playerMagicData) {
        // Anti-magic removes the cast in any phase, so no impact or further damage follows.
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders out to 256 blocks.
        return distance < 256.0 * 256.0; // the beam towers far above the caster
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the entity out of chunk saves, and the save hooks below read and
        // write nothing.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults apply until the server's values arrive: level 1, radii 2.5 and 5.5, and
        // 60, 40 and 120 ticks, which puts release at 60, fade at 100 and lifetime at 245.
        builder.define(SPELL_LEVEL, 1);
        builder.define(BEAM_RADIUS, 2.5F);
        builder.define(IMPACT_RADIUS, 5.5F);
        builder.define(FORMATION, 60);
        builder.define(BEAM, 40);
        builder.define(AFTERMATH, 120);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compoundTag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compoundTag) {
    }
}
