/*
 * Holds one blaster's state and mirrors it to clients. The spawner calls setup with a built shape
 * and tuning, then aim, and may call then to queue one later stage. After that, every tick hands
 * the entity to GasterBlasterLogic.tick. Stage lengths, beam radius, blast size, traced reach, aim
 * and caster id all travel as synced data, so a client rebuilds the same GasterBlasterShape from
 * them through getShape. Damage, range, tuning, the caster's UUID and the queued stage stay in the
 * server's copy only, and none of it is written to save data.
 */
package com.oblelin.entity;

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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A Gaster Blaster: a summoned skull cannon that opens its jaw, charges a ball of
 * light, and fires a wide beam along its aim.
 *
 * <p>Its behaviour each tick lives in {@link GasterBlasterLogic}; its timings and rig
 * live in {@link GasterBlasterShape}. The casting entity is carried as a UUID on the
 * server and a synced entity id on the client.
 */
public class GasterBlasterEntity extends Entity implements GeoEntity, AntiMagicSusceptible {

    // Stage lengths and look, synced from the spawner so the client animates the same
    // shape the server runs. Times are ticks from summon.
    private static final EntityDataAccessor<Integer> SUMMON =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks from the jaw starting to close until the blaster is discarded; read back as the
     * shape's leave.
     */
    private static final EntityDataAccessor<Integer> LEAVE =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks from the end of the summon to the beam firing; fire() is summon plus this.
     */
    private static final EntityDataAccessor<Integer> CHARGE =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks from firing to beamEnd(), including the first REACH ticks that deal no damage.
     */
    private static final EntityDataAccessor<Integer> BEAM =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.INT);
    /**
     * Beam radius in blocks. It is the hit radius in inBeam and, through scale(), sets the model's
     * size.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Radius of the blast at the beam's tip, used by inBlast.
     */
    private static final EntityDataAccessor<Float> BLAST =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.FLOAT);

    // How far the beam actually reaches after a trace into the world: shorter when a wall
    // is in the way.
    private static final EntityDataAccessor<Float> REACH =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.FLOAT);

    // The cannon's aim: yaw around the upright axis and pitch about the horizontal one.
    private static final EntityDataAccessor<Float> AIM_YAW =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_PITCH =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.FLOAT);

    // Who fired it, synced by entity id so the client can look the caster up.
    private static final EntityDataAccessor<Integer> CASTER =
            SynchedEntityData.defineId(GasterBlasterEntity.class, EntityDataSerializers.INT);

    /**
     * GeckoLib's per-instance animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Who fired it, by UUID on the server. */
    @Nullable
    private UUID casterId;

    /** Damage carried per hit, fixed at cast time. */
    private float damage;

    /** How far the beam may reach before a trace shortens it. */
    private float range = 32f;

    /**
     * Per-hit multipliers, hit interval, knockback and damage attribution. Replaced in setup;
     * DEFAULT otherwise.
     */
    private GasterBlasterLogic.Tuning tuning = GasterBlasterLogic.Tuning.DEFAULT;

    /** Built once from the synced data and reused; rebuilding it re-reads six fields. */
    @Nullable
    private GasterBlasterShape shape;

    // The stage this blaster performs when the ticks catch up with it. Server state only.
    @Nullable
    private Runnable next;
    /**
     * The tickCount value at or after which next becomes due; compared in takeNext.
     */
    private int nextAge;

    public GasterBlasterEntity(EntityType<? extends GasterBlasterEntity> type, Level level) {
        super(type, level);
        // Floating; it is a held pose, not a body.
        this.noPhysics = true;
    }

    public GasterBlasterEntity(Level level) {
        this(ModEntities.GASTER_BLASTER.get(), level);
    }

    /**
     * Give it its look, its tuning and who cast it.
     * Fixed at cast time so the blaster keeps the cast's stage lengths and damage.
     */
    public void setup(LivingEntity caster, GasterBlasterShape built, GasterBlasterLogic.Tuning tuning,
                      float damage, float range) {
        this.casterId = caster.getUUID();
        this.tuning = tuning;
        this.damage = damage;
        this.range = range;
        // Clients find the caster through this integer id in getCaster, because casterId is not
        // synced.
        this.entityData.set(CASTER, caster.getId());
        // Each stage length is written into synced data so that getShape on a client rebuilds a
        // record equal to built.
        this.entityData.set(SUMMON, built.summon());
        this.entityData.set(LEAVE, built.leave());
        this.entityData.set(CHARGE, built.charge());
        this.entityData.set(BEAM, built.beam());
        this.entityData.set(RADIUS, built.radius());
        this.entityData.set(BLAST, built.blast());
        // Assume an unobstructed beam until the server traces one.
        this.entityData.set(REACH, range);
        // Assigned after all the sets above, because a set that changes a value calls
        // onSyncedDataUpdated, which clears this cache.
        this.shape = built;
    }

    /** Turn the cannon to face {@code yaw}/{@code pitch}. */
    public void aim(float yaw, float pitch) {
        this.entityData.set(AIM_YAW, yaw);
        this.entityData.set(AIM_PITCH, pitch);
        // Keep the entity facing its cannon.
        this.setYRot(yaw);
        // Matching the previous-tick yaw keeps the renderer from interpolating a swing from the
        // old facing.
        this.yRotO = yaw;
    }

    /**
     * Do {@code call} once this blaster has been alive for {@code ticks}.
     * Only one chained call is kept; a later one replaces it.
     */
    public void then(int ticks, Runnable call) {
        // Overwrites any stage still pending, so queuing a second stage before the first runs
        // drops the first.
        this.next = call;
        this.nextAge = ticks;
    }

    /** The chained stage, once its time has come. Null before that, or if none was set. */
    @Nullable
    public Runnable takeNext(int age) {
        // For example, with nextAge 28 this returns null at ages 0 to 27 and hands the stage over
        // at 28.
        if (age < this.nextAge) return null;
        Runnable call = this.next;
        // Cleared on handover so the stage runs once; later calls return null until then is called
        // again.
        this.next = null;
        return call;
    }

    /** The stage lengths both client and server read. */
    public GasterBlasterShape getShape() {
        if (this.shape == null) {
            // The arguments follow the record's order (summon, charge, beam, leave, radius,
            // blast), not the order the keys are declared in.
            this.shape = new GasterBlasterShape(
                    this.entityData.get(SUMMON), this.entityData.get(CHARGE),
                    this.entityData.get(BEAM), this.entityData.get(LEAVE),
                    this.entityData.get(RADIUS), this.entityData.get(BLAST));
        }
        return this.shape;
    }

    public float getAimYaw() { return this.entityData.get(AIM_YAW); }

    public float getAimPitch() { return this.entityData.get(AIM_PITCH); }

    public Vec3 getAim() {
        // Turns the synced pitch and yaw into a unit direction; the beam's segment and projection
        // math depend on that unit length.
        return Vec3.directionFromRotation(this.getAimPitch(), this.getAimYaw());
    }

    /** How far the beam reaches after colliding with the world. Read by client and server. */
    public float getReach() {
        return this.entityData.get(REACH);
    }

    public void setReach(float reach) {
        // Written by the server at firing. Because it is synced, the client can stop the drawn
        // beam where the server stops hitting.
        this.entityData.set(REACH, reach);
    }

    public float getRange() {
        // The tuned maximum, kept on the server only; getReach is the traced value that both sides
        // read.
        return this.range;
    }

    public float getDamage() {
        return this.damage;
    }

    public GasterBlasterLogic.Tuning getTuning() {
        return this.tuning;
    }

    /** The entity who fired this, if it is still there: by UUID on the server, by synced id on the client. */
    @Nullable
    public LivingEntity getCaster() {
        if (this.level() instanceof ServerLevel server) {
            // Null when no UUID was recorded, when the caster is no longer in this level, or when
            // it is not a living entity.
            return this.casterId != null && server.getEntity(this.casterId) instanceof LivingEntity living
                    ? living : null;
        }
        // On the client this reads the synced id, which stays at its default of -1 until setup's
        // value arrives.
        return this.level().getEntity(this.entityData.get(CASTER)) instanceof LivingEntity living
                ? living : null;
    }

    @Override
    public void tick() {
        super.tick();
        GasterBlasterLogic.tick(this);
    }

    // The shape is decoded from synced data, so drop the cached copy whenever that data moves.
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Every synced key clears it, including aim and reach, so the next getShape call rebuilds
        // from the current values.
        this.shape = null;
    }

    @Override
    public void onAntiMagic(MagicData magicData) {
        // Anti-magic removes the blaster at once, whatever stage it is in, together with any
        // queued stage.
        this.discard();
    }

    // Visible from up to 256 blocks away.
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is already a squared distance, so comparing against 256 * 256 tests 256
        // blocks without a square root.
        return distance < 256 * 256;
    }

    @Override
    public boolean shouldBeSaved() {
        // Short-lived; not worth persisting across save/load.
        return false;
    }

    // No animation controllers; the pose is driven from the shape's curves.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults describe a blaster before setup: it fires at tick 28, the beam lasts
        // until 60, the jaw closes at 65 and the blaster is gone at 79.
        builder.define(SUMMON, 12);
        builder.define(LEAVE, 14);
        builder.define(CHARGE, 16);
        builder.define(BEAM, 32);
        builder.define(RADIUS, 2.0f);
        builder.define(BLAST, 2.8f);
        // Equal to the range field's default, so a blaster that was never set up reaches its full
        // 32 blocks.
        builder.define(REACH, 32f);
        builder.define(AIM_YAW, 0f);
        builder.define(AIM_PITCH, 0f);
        builder.define(CASTER, -1);
    }

    /**
     * Nothing is read or written here; casterId, damage, tuning and the queued stage exist only
     * while the blaster lives.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
