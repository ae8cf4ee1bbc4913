/*
 * Holds the state of one Hell Flare and hands its behaviour to HellFlareLogic every tick.
 * beginCharge marks it as charging by setting CHARGE to -1. release then fixes target, damage and
 * tuning, writes every timing into synced data and stamps CHARGE with the current game time,
 * which ends the charge. Clients see only the synced values and rebuild a HellFlareShape from them
 * lazily in getShape; the cached shape is dropped whenever any synced value changes. Caster, damage,
 * destination, tuning and the trapped set live only in plain fields, so the logic that needs them
 * reads them on the server.
 */
package com.oblelin.entity;

import com.oblelin.client.HellFlareVisuals;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModSounds;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Hell Flare: held in the caster's palm while charging, then flown to a destination,
 * where it burns everything inside its radius.
 *
 * <p>The class split:
 * <ul>
 *   <li>{@link HellFlareLogic} — behaviour, static functions over this entity;</li>
 *   <li>{@link HellFlareShape} — size and stage timings;</li>
 *   <li>{@link HellFlareVisuals} — client-side visuals.</li>
 * </ul>
 */
public class HellFlareEntity extends Entity implements AntiMagicSusceptible {

    /**
     * Synced mirror of the HellFlareShape fields; SPELL_LEVEL, RADIUS, FLIGHT, FORM, BURN, FLASH
     * and AFTERMATH are only written in release, so before that the defaults from
     * defineSynchedData apply.
     */
    private static final EntityDataAccessor<Integer> SPELL_LEVEL = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.FLOAT);
    /**
     * CHARGE doubles as the charging flag: -1 while the flare sits in the palm, then the
     * non-negative game time of release, which server and client share, unlike tickCount.
     */
    private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CHARGE_TICKS = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLIGHT = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BURN = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AFTERMATH = SynchedEntityData.defineId(HellFlareEntity.class, EntityDataSerializers.INT);

    // Server-only — never sent to the client.
    @Nullable private UUID casterId;
    private float damage;
    /** The tickCount at release, which times the flare here; -1 while charging. */
    private int releaseAge = -1;
    /**
     * Replaced only in release; until then DEFAULT applies.
     */
    private HellFlareShape.Tuning tuning = HellFlareShape.Tuning.DEFAULT;
    /** Where it was aimed, set when it leaves the hand. {@code null} while charging. */
    @Nullable private Vec3 destination;
    /** Everyone inside the radius when it landed. */
    private final Set<UUID> trapped = new HashSet<>();

    @Nullable public Crater crater;

    /**
     * noPhysics keeps the flare from colliding while its position is set directly each tick.
     */
    public HellFlareEntity(EntityType<? extends HellFlareEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public HellFlareEntity(Level level) {
        this(ModEntities.HELL_FLARE.get(), level);
    }

    /** Spawned as it begins to gather. It waits in the palm until {@link #release} is called. */
    public void beginCharge(LivingEntity caster, int chargeTicks) {
        // CHARGE_TICKS is clamped to at least 1; holdInPalm removes the flare once its age passes
        // this plus 60.
        this.casterId = caster.getUUID();
        this.entityData.set(CHARGE, -1);
        this.entityData.set(CHARGE_TICKS, Math.max(1, chargeTicks));
    }

    /** Let go: fix the shape, fix the target, start the flight. */
    public void release(LivingEntity caster, Vec3 destination, HellFlareShape built, float damage, HellFlareShape.Tuning tuning) {
        this.tuning = tuning;
        this.casterId = caster.getUUID();
        this.destination = destination;
        this.damage = damage;

        // The shape knows nothing of when it was released, so the charge is stamped here.
        HellFlareShape sealed = built.withCharge(this.tickCount);
        // Every synced field is copied from the sealed shape, so a client rebuilding it in
        // getShape gets the same timings. Each set calls onSyncedDataUpdated, which clears the
        // cache, so the assignment to shape must come after the last set.
        this.entityData.set(SPELL_LEVEL, sealed.level);
        this.entityData.set(RADIUS, sealed.radius);
        this.entityData.set(FLIGHT, sealed.flight);
        this.entityData.set(FORM, sealed.form);
        this.entityData.set(BURN, sealed.burn);
        this.entityData.set(FLASH, sealed.flash);
        this.entityData.set(AFTERMATH, sealed.aftermath);
        // A non-negative value here flips isCharging to false, and all stage ticks now count from
        // it: released at tick 40 with flight 20, the flare lands at tick 60.
        this.releaseAge = this.tickCount;
        this.entityData.set(CHARGE, GameTicks.now(this.level()));
        this.shape = sealed;

        // A null player means the launch sound reaches everyone nearby, including the caster.
        this.level().playSound(null, getX(), getY(), getZ(), ModSounds.HELL_FLARE_LAUNCH.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
    }

    public boolean isCharging() {
        return this.entityData.get(CHARGE) < 0;
    }

    public int getChargeTicks() {
        return this.entityData.get(CHARGE_TICKS);
    }

    /**
     * The release tick is clamped to 0, so a still-charging flare (CHARGE -1) reports timings as if
     * released at tick 0.
     */
    public HellFlareShape getShape() {
        if (this.shape == null) {
            this.shape = new HellFlareShape(
                    this.entityData.get(SPELL_LEVEL),
                    this.entityData.get(RADIUS),
                    Math.max(0, this.releaseTick()),
                    this.entityData.get(FLIGHT),
                    this.entityData.get(FORM),
                    this.entityData.get(BURN),
                    this.entityData.get(FLASH),
                    this.entityData.get(AFTERMATH));
        }
        return this.shape;
    }

    /** The tickCount at release; a client's tickCount began when it started tracking, so it goes by game time. */
    private int releaseTick() {
        return this.level().isClientSide && !this.isCharging() ? GameTicks.onClient(this, this.entityData.get(CHARGE)) : this.releaseAge;
    }

    /**
     * Cache for getShape, cleared by onSyncedDataUpdated.
     */
    @Nullable
    private HellFlareShape shape;

    public float getDamage() {
        return this.damage;
    }

    public HellFlareShape.Tuning getTuning() {
        return this.tuning;
    }

    @Nullable
    public Vec3 getDestination() {
        return this.destination;
    }

    /**
     * Returns the live set, which HellFlareLogic fills on landing and reads while trapping.
     */
    public Set<UUID> trapped() {
        return this.trapped;
    }

    @Nullable
    public LivingEntity getCaster() {
        // Only resolves on the server and only while the caster is loaded in this level; otherwise
        // null.
        if (this.casterId != null && this.level() instanceof ServerLevel server
                && server.getEntity(this.casterId) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // A client that began tracking after the release counts its tickCount from the release,
        // so the shape's release tick is never clamped up from a negative value there.
        if (this.level().isClientSide && !this.isCharging()) {
            GameTicks.catchUp(this, this.entityData.get(CHARGE));
        }
        HellFlareLogic.tick(this);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        this.shape = null; // shape is derived from synced data; rebuild it on demand
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        HellFlareVisuals.restore(this);
    }

    /**
     * Anti-magic removes the flare outright at any stage, including mid-burn.
     */
    @Override
    public void onAntiMagic(MagicData playerMagicData) {
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is already squared, so this renders the flare out to 256 blocks.
        return distance < 256.0 * 256.0;
    }

    @Override
    public boolean shouldBeSaved() {
        // The flare is never written to disk, so it does not outlive a reload.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SPELL_LEVEL, 1);
        builder.define(RADIUS, 9f);
        // CHARGE starts at -1 so a freshly spawned flare reports charging even before beginCharge.
        builder.define(CHARGE, -1);
        builder.define(CHARGE_TICKS, 44);
        builder.define(FLIGHT, 20);
        builder.define(FORM, 14);
        builder.define(BURN, 100);
        builder.define(FLASH, 28);
        builder.define(AFTERMATH, 180);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
