/*
 * Mirrors one caster's Black Asta form as an entity. Server code calls begin, then activate, then
 * release, and each call writes synced data fields that clients read back through the getters. The
 * phase is derived only from two sentinels: ENDS_AT below zero means casting, RELEASE_AT at zero
 * or above means releasing, and anything else is active. Every tick stamps lastTickedAt and hands
 * control to BlackAstaLogic.tick, and removal routes to letGo or forgetOnClient. The public
 * mutable fields hold server-side move state that BlackAstaLogic and the move code read and write.
 * Nothing is written to disk.
 */
package com.oblelin.entity;

import com.oblelin.registry.ModEntities;
import com.oblelin.spells.BlackMeteoriteSpell;
import com.oblelin.spells.BullThrustSpell;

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
 * The visible, synced state of a caster's Black Asta form.
 *
 * <p>It follows its caster and carries the form's phases (casting, active, releasing),
 * the current move and the melee combo to the client. The logic itself lives in
 * {@link BlackAstaLogic}. It is never saved.
 */
public class BlackAstaFormEntity extends Entity {

    /**
     * Holds the caster's numeric entity id rather than its UUID, because that id is what getCaster
     * resolves on the client; it stays -1 until begin runs.
     */
    private static final EntityDataAccessor<Integer> CASTER =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> BEGAN =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> CAST_TICKS =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.INT);
    /**
     * Stays -1 until activate, and isCasting relies on that sentinel.
     */
    private static final EntityDataAccessor<Long> ENDS_AT =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.LONG);
    /**
     * Stays -1 until release; release only writes it once.
     */
    private static final EntityDataAccessor<Long> RELEASE_AT =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.LONG);
    /**
     * Stays -1 until the first startMove.
     */
    private static final EntityDataAccessor<Integer> MOVE =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MOVE_STARTED =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> MOVE_ROLL =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Written by onMeleeHit as 1, 2 or 3, and 0 before any hit.
     */
    private static final EntityDataAccessor<Integer> COMBO_STEP =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> COMBO_AT =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.LONG);
    /**
     * Copied from tuning.level() in begin; the getter clamps it to at least 1.
     */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(BlackAstaFormEntity.class, EntityDataSerializers.INT);

    /**
     * Only begin sets this, and begin runs on the server, so on the client it stays null and
     * getCaster uses CASTER instead.
     */
    @Nullable
    private UUID casterId;

    /**
     * How long this form may go without ticking before it counts as stale; a stale form is
     * dropped (and discarded on the server) by {@link BlackAstaLogic#formOf}.
     */
    private static final long STOPPED_TICKING_AFTER_TICKS = 40;

    /**
     * -1 means never begun or ticked, which keeps hasStoppedTicking false until one of those
     * happens.
     */
    private long lastTickedAt = -1;

    /** The caster's loadout for this form; only set on the server, in {@link #begin}. */
    private BlackAstaShape.FormTuning tuning = BlackAstaShape.FormTuning.DEFAULT;

    /** Whether the form's buff is currently applied to the caster. */
    public boolean buffOn;

    /** Game time until which the caster's fall damage is cancelled. */
    public long safeLandingUntil = -1;

    /**
     * Game time when a thrust charge began, or -1 when none; cancel and endForm reset it.
     */
    public long thrustChargeStartedAt = -1;
    public int thrustChargeMaxTicks = 1;

    /** The leap in progress, if any. */
    @Nullable
    public BlackAstaShape.LeapTuning leap;
    public int leapAge;

    /** The thrust in progress, if any. */
    @Nullable
    public BlackAstaShape.ThrustTuning thrust;
    public int thrustAge;
    public final Set<UUID> thrustHits = new HashSet<>();

    /** The spell the leap was cast from. */
    @Nullable
    public BlackMeteoriteSpell leapSpell;
    /** The spell the thrust was cast from. */
    @Nullable
    public BullThrustSpell thrustSpell;

    public BlackAstaFormEntity(EntityType<? extends BlackAstaFormEntity> type, Level level) {
        super(type, level);
        // The entity is snapped onto its caster's position each server tick, so it does not
        // collide with blocks.
        this.noPhysics = true;
    }

    public BlackAstaFormEntity(Level level) {
        // Uses the registered type; BlackAstaLogic.start spawns forms through this constructor.
        this(ModEntities.BLACK_ASTA_FORM.get(), level);
    }

    /** Called when the form starts: binds the entity to its caster. */
    public void begin(LivingEntity caster, int castTicks, BlackAstaShape.FormTuning tuning) {
        this.casterId = caster.getUUID();
        this.tuning = tuning;
        // Stamped here as well as in tick, so a form that is never ticked still goes stale 40
        // ticks after it begins.
        this.lastTickedAt = this.level().getGameTime();
        this.entityData.set(CASTER, caster.getId());
        this.entityData.set(BEGAN, this.level().getGameTime());
        // A castTicks of 0 or less is stored as 1.
        this.entityData.set(CAST_TICKS, Math.max(1, castTicks));
        this.entityData.set(LEVEL, tuning.level());
    }

    /** Called once the cast is complete and the form's duration has started. */
    public void activate(long endsAt) {
        this.entityData.set(ENDS_AT, endsAt);
    }

    /** Called when the form ends normally. The entity keeps ticking for {@code releaseTicks}. */
    public void release(long gameTime) {
        // Later calls leave the first release time in place, so calling again cannot push back the
        // end of the release window.
        if (this.entityData.get(RELEASE_AT) < 0) {
            this.entityData.set(RELEASE_AT, gameTime);
        }
    }

    /** Records the start of a move. */
    public void startMove(int moveIndex, float roll) {
        this.entityData.set(MOVE, moveIndex);
        this.entityData.set(MOVE_STARTED, this.level().getGameTime());
        this.entityData.set(MOVE_ROLL, roll);
    }

    /** Records the melee combo step and when it landed. */
    public void setCombo(int step, long gameTime) {
        this.entityData.set(COMBO_STEP, step);
        this.entityData.set(COMBO_AT, gameTime);
    }

    public boolean isCasting() {
        // ENDS_AT is negative only before activate has run.
        return this.entityData.get(ENDS_AT) < 0;
    }

    public boolean isReleasing() {
        return this.entityData.get(RELEASE_AT) >= 0;
    }

    /** The window in which the caster may perform moves. */
    public boolean isActive() {
        // Once activated, a form stays active until release sets RELEASE_AT.
        return !this.isCasting() && !this.isReleasing();
    }

    public long getBegan() {
        return this.entityData.get(BEGAN);
    }

    public int getCastTicks() {
        return this.entityData.get(CAST_TICKS);
    }

    public long getEndsAt() {
        return this.entityData.get(ENDS_AT);
    }

    public long getReleaseAt() {
        return this.entityData.get(RELEASE_AT);
    }

    public int getMove() {
        return this.entityData.get(MOVE);
    }

    public long getMoveStarted() {
        return this.entityData.get(MOVE_STARTED);
    }

    public float getMoveRoll() {
        return this.entityData.get(MOVE_ROLL);
    }

    public int getComboStep() {
        return this.entityData.get(COMBO_STEP);
    }

    public long getComboAt() {
        return this.entityData.get(COMBO_AT);
    }

    /** Clamped to at least 1. */
    public int getFormLevel() {
        // A synced level of 0 reads as 1.
        return Math.max(1, this.entityData.get(LEVEL));
    }

    /** The caster's loadout for this form; the default one on the client. */
    public BlackAstaShape.FormTuning getTuning() {
        return this.tuning;
    }

    /**
     * The caster: looked up by UUID on the server, by the synced entity id on the client.
     */
    @Nullable
    public LivingEntity getCaster() {
        // On the server the UUID is searched only in this form's own level, so a caster in another
        // level or unloaded yields null.
        if (this.level() instanceof ServerLevel server) {
            return this.casterId == null || !(server.getEntity(this.casterId) instanceof LivingEntity caster)
                    ? null
                    : caster;
        }
        // On the client this relies on the synced entity id; while it is still -1 the lookup finds
        // no caster.
        if (this.level().getEntity(this.entityData.get(CASTER)) instanceof LivingEntity caster) {
            return caster;
        }
        return null;
    }

    /** True once this form has not been ticked for {@link #STOPPED_TICKING_AFTER_TICKS}. */
    public boolean hasStoppedTicking() {
        // With lastTickedAt 100, the form is stale at game time 141 (141 - 100 = 41 > 40) but not
        // at 140.
        return this.lastTickedAt >= 0
                && this.level().getGameTime() - this.lastTickedAt > STOPPED_TICKING_AFTER_TICKS;
    }

    @Nullable
    public UUID getCasterId() {
        return this.casterId;
    }

    @Override
    public void tick() {
        super.tick();
        // Stamped before the logic runs, so any formOf lookups made during this tick see the form
        // as fresh.
        this.lastTickedAt = this.level().getGameTime();
        BlackAstaLogic.tick(this);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Runs before the entity is marked removed, while the form still has its level and caster
        // id for the buff and cooldown cleanup.
        BlackAstaLogic.letGo(this);
        super.remove(reason);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        BlackAstaLogic.forgetOnClient(this);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 128 blocks; the check compares squared distances.
        return distance < 128 * 128;
    }

    @Override
    public boolean shouldBeSaved() {
        // A form never survives a save and reload, which is why the save-data methods below are
        // empty.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(CASTER, -1);
        builder.define(BEGAN, 0L);
        // 48 is only the default until begin syncs the real value.
        builder.define(CAST_TICKS, 48);
        builder.define(ENDS_AT, -1L);
        builder.define(RELEASE_AT, -1L);
        builder.define(MOVE, BlackAstaShape.NO_MOVE);
        builder.define(MOVE_STARTED, 0L);
        builder.define(MOVE_ROLL, 0f);
        builder.define(COMBO_STEP, 0);
        builder.define(COMBO_AT, 0L);
        builder.define(LEVEL, 1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
