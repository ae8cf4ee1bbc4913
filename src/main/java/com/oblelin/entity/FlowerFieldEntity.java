/*
 * Carries one cast of the flower field spell as a physics-less entity. Its six shape numbers,
 * release tick, seed and last-pulse targets live in synced data, so the client rebuilds the same
 * FlowerFieldShape the server uses. The server calls begin with the caster, a built shape and a
 * tuning, later calls release, and on each tick the entity hands itself to FlowerFieldLogic. The
 * shape is cached and dropped whenever any synced key changes. The caster is held only as a UUID
 * resolved on the server, tuning and healing totals are not synced, and the entity is never
 * written with its chunk.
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
 * The field one caster owns for the whole spell.
 *
 * <p>Its shape is synced, so the server and the client read it the same way.
 */
public class FlowerFieldEntity extends Entity implements AntiMagicSusceptible {
    /**
     * Shape keys, one per FlowerFieldShape constructor argument, read back together in getShape.
     */
    private static final EntityDataAccessor<Integer> LEVEL = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CAST = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> EXPAND = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WILT = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);

    /**
     * Game time the field was released at, or {@code -1} while still casting. Game time is shared
     * by server and client, unlike each side's own tickCount.
     */
    private static final EntityDataAccessor<Integer> LOCK = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);

    /** Ids given hope, and ids rooted, by the last pulse. */
    private static final EntityDataAccessor<CompoundTag> AFFECTED = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Decides where the flowers grow, so they stand still instead of flickering. */
    private static final EntityDataAccessor<Integer> SEED = SynchedEntityData.defineId(FlowerFieldEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by begin. Until then getCaster returns null.
     */
    @Nullable
    private UUID casterId;
    /**
     * Not synced: clients always hold DEFAULT, while the server keeps the tuning passed to begin.
     */
    private FlowerFieldShape.Tuning tuning = FlowerFieldShape.Tuning.DEFAULT;

    /** The server's tickCount at release, which times the field there; -1 while casting. */
    private int lockAge = -1;

    /** Built from the synced data on demand; cleared whenever that data changes. */
    @Nullable
    private FlowerFieldShape shape;

    /** Health granted to each ally this field has tended — what the tending cap counts against. */
    private final Map<UUID, Float> healed = new HashMap<>();

    /** Client presentation state for this field. */
    @Nullable
    public FlowerFieldView view;

    public FlowerFieldEntity(EntityType<? extends FlowerFieldEntity> type, Level level) {
        super(type, level);
        // Skips block collision, so the field stays where it was placed.
        this.noPhysics = true;
    }

    /**
     * Convenience constructor that uses the registered field type.
     */
    public FlowerFieldEntity(Level level) {
        this(ModEntities.FLOWER_FIELD.get(), level);
    }

    /** Fixes the shape the cast began with. */
    public void begin(LivingEntity caster, FlowerFieldShape built, FlowerFieldShape.Tuning tuning) {
        // Every shape value is copied into synced data for clients. The data updates may drop the
        // locally kept shape, but rebuilding it from the same already-clamped values gives the
        // same numbers.
        this.casterId = caster.getUUID();
        this.tuning = tuning;
        this.shape = built;
        this.entityData.set(LEVEL, built.level);
        this.entityData.set(RADIUS, built.radius);
        this.entityData.set(CAST, built.cast);
        this.entityData.set(EXPAND, built.expand);
        this.entityData.set(LIFE, built.life);
        this.entityData.set(WILT, built.wilt);
        this.entityData.set(LOCK, -1);
        // Masks a random long to its low 31 bits, giving a non-negative int.
        this.entityData.set(SEED, (int) (caster.getRandom().nextLong() & 0x7FFFFFFFL));
    }

    /** Locks the field at the current tick and lets it start to bloom. */
    public void release() {
        // The lock is zero or more, so isCasting turns false from here on. Calling this again
        // moves the lock to the later tick.
        this.lockAge = this.tickCount;
        this.entityData.set(LOCK, GameTicks.now(this.level()));
    }

    /** True until {@link #release()} has been called. */
    public boolean isCasting() {
        return this.entityData.get(LOCK) < 0;
    }

    /** The tickCount at release; a client's tickCount began when it started tracking, so it goes by game time. */
    public int lockTick() {
        return this.level().isClientSide && !this.isCasting() ? GameTicks.onClient(this, this.entityData.get(LOCK)) : this.lockAge;
    }

    /** What the last pulse gave hope to and rooted. */
    public void setAffected(int[] hope, int[] rooted) {
        // Both lists go into one compound under h and r so they sync as a single key. The empty
        // default compound reads back as two empty arrays.
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("h", hope);
        tag.putIntArray("r", rooted);
        this.entityData.set(AFFECTED, tag);
    }

    public int[] hopeIds() {
        return this.entityData.get(AFFECTED).getIntArray("h");
    }

    public int[] rootIds() {
        return this.entityData.get(AFFECTED).getIntArray("r");
    }

    public int seed() {
        return this.entityData.get(SEED);
    }

    public FlowerFieldShape getShape() {
        // Rebuilt from the six synced keys whenever the cache is empty, as on the client after
        // each update.
        if (this.shape == null) {
            this.shape = new FlowerFieldShape(
                    this.entityData.get(LEVEL),
                    this.entityData.get(RADIUS),
                    this.entityData.get(CAST),
                    this.entityData.get(EXPAND),
                    this.entityData.get(LIFE),
                    this.entityData.get(WILT)
            );
        }
        return this.shape;
    }

    public FlowerFieldShape.Tuning getTuning() {
        return this.tuning;
    }

    public Map<UUID, Float> healed() {
        return this.healed;
    }

    @Nullable
    public LivingEntity getCaster() {
        // Resolves only on a ServerLevel. Clients always get null, and so does a caster that is
        // not loaded or not living.
        if (this.casterId != null && this.level() instanceof ServerLevel server
                && server.getEntity(this.casterId) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    @Nullable
    public MagicData casterMagic() {
        LivingEntity caster = this.getCaster();
        // Null when the caster cannot be resolved, which stillCasting treats as no longer casting.
        return caster == null ? null : MagicData.getPlayerMagicData(caster);
    }

    @Override
    public void tick() {
        super.tick();
        // A client that began tracking after the release counts its tickCount from the release,
        // so lockTick is never negative there, which would read as still casting.
        if (this.level().isClientSide && !this.isCasting()) {
            GameTicks.catchUp(this, this.entityData.get(LOCK));
        }
        // All per-tick behaviour, client visuals included, lives in FlowerFieldLogic.
        FlowerFieldLogic.tick(this);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Any key change, including AFFECTED on every pulse, clears the cached shape.
        this.shape = null;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written with the chunk, so a field that unloads is simply gone; the empty save
        // methods below match that.
        return false;
    }

    @Override
    public void onAntiMagic(MagicData magicData) {
        // Anti-magic removes the field outright.
        this.discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double pDistance) {
        // Renders within 192 blocks: the squared distance must stay under 192 * 192 = 36864.
        return pDistance < 192.0 * 192.0;
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        // Drops the client presentation state along with the entity.
        this.view = null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These are the values clients see until begin's values arrive. They already satisfy
        // FlowerFieldShape's clamps, so a shape built from them is unchanged.
        builder.define(LEVEL, 1);
        builder.define(RADIUS, 10f);
        builder.define(CAST, 200);
        builder.define(EXPAND, 50);
        builder.define(LIFE, 400);
        builder.define(WILT, 60);
        builder.define(LOCK, -1);
        builder.define(AFFECTED, new CompoundTag());
        builder.define(SEED, 1);
    }

    /**
     * Nothing is loaded or saved, in line with shouldBeSaved returning false.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag pCompound) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag pCompound) {
    }
}
