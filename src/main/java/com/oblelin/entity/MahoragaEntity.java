/*
 * Defines the Mahoraga boss as a GeckoLib-animated monster whose fight state lives in synced
 * entity data: current move and its start tick, wheel notches, fighting flag, phase, seals,
 * carried block id and a whole-health pool. On the server, a brain built in the constructor
 * receives the AI tick, damage, health writes, death checks and save data. Clients have no brain,
 * so each of those overrides falls back to vanilla there. On the client, tick hands the entity to
 * BossClient, and the animation controller turns the synced move, or the view's display move, into
 * a cached clip that restarts whenever the move or its start tick changes.
 */
package com.oblelin.entity;

import com.oblelin.boss.MahoragaBrain;
import com.oblelin.boss.MahoragaMove;
import com.oblelin.boss.MahoragaTracks;
import com.oblelin.boss.MahoragaView;
import com.oblelin.client.boss.BossClient;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Mahoraga boss entity. Combat logic lives in a server-side {@link MahoragaBrain}; this class holds the
 * synced state and routes damage, health, death and saving through the brain when it exists.
 */
public class MahoragaEntity extends Monster implements GeoEntity {

    /**
     * All eight keys get their starting values in defineSynchedData. Values set on the server
     * reach tracking clients, which is how BossClient and the animation controller see what the
     * brain decided.
     */
    private static final EntityDataAccessor<Integer> MOVE = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> MOVE_AT = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> NOTCHES = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FIGHTING = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SEALS = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARRIED = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WHOLE = SynchedEntityData.defineId(MahoragaEntity.class, EntityDataSerializers.FLOAT);

    /** One RawAnimation per move, built lazily and cached. */
    private static final RawAnimation[] ANIMATIONS = new RawAnimation[MahoragaMove.values().length];

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Animation playback state read by the controller. */
    public final MahoragaView view = new MahoragaView();

    /** Server-side only. */
    @Nullable
    private final MahoragaBrain brain;

    public boolean wild;

    /**
     * Drops no experience and is marked persistence-required. The brain is assigned only after the
     * superclass constructor returns, so any override reached during that constructor (setHealth,
     * hurt) sees brain as null and takes the vanilla path.
     */
    public MahoragaEntity(EntityType<? extends MahoragaEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
        // Server-side only; clients get no brain.
        this.brain = level instanceof ServerLevel serverLevel ? new MahoragaBrain(this, serverLevel) : null;
    }

    /**
     * Registered as the type's attribute set. A knockback resistance of 1.0 is the attribute's
     * maximum and cancels knockback entirely.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 900.0D)
                .add(Attributes.ATTACK_DAMAGE, 16.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.STEP_HEIGHT, 1.5D)
                .add(Attributes.FOLLOW_RANGE, 96.0D);
    }

    // ── state ──────────────────────────────────────────────────────────────

    @Nullable
    public MahoragaBrain brain() {
        return brain;
    }

    /** Play a move, stamping the game time so its animation restarts. */
    public void play(MahoragaMove move) {
        // Stamping the game time lets animate tell a replay of the same move apart. Playing one
        // move at tick 100 and again at tick 140 changes MOVE_AT, so the clip restarts even though
        // MOVE is unchanged. Two plays of the same move in one tick look like a single play.
        this.entityData.set(MOVE, move.ordinal());
        this.entityData.set(MOVE_AT, this.level().getGameTime());
    }

    public MahoragaMove move() {
        return MahoragaMove.byId(this.entityData.get(MOVE));
    }

    public long moveAt() {
        return this.entityData.get(MOVE_AT);
    }

    public void turnWheel() {
        this.entityData.set(NOTCHES, this.entityData.get(NOTCHES) + 1);
    }

    public int notches() {
        return this.entityData.get(NOTCHES);
    }

    public boolean fighting() {
        return this.entityData.get(FIGHTING);
    }

    public void setFighting(boolean on) {
        this.entityData.set(FIGHTING, on);
    }

    public int phase() {
        return this.entityData.get(PHASE);
    }

    public void setPhase(int phase) {
        this.entityData.set(PHASE, phase);
    }

    public int seals() {
        return this.entityData.get(SEALS);
    }

    public void setSeals(int seals) {
        this.entityData.set(SEALS, seals);
    }

    public int carried() {
        return this.entityData.get(CARRIED);
    }

    public void setCarried(int block) {
        this.entityData.set(CARRIED, block);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            BossClient.tick(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        // Runs only on the server, as part of the mob's AI update, after the superclass step for
        // the same tick.
        super.customServerAiStep();
        if (brain != null) {
            brain.tick();
        }
    }

    // ── health ─────────────────────────────────────────────────────────────

    /** Vanilla damage handling, bypassing the brain. */
    public boolean plainHurt(DamageSource source, float amount) {
        // Calls vanilla hurt directly, skipping the override below. Code inside brain.hurt that
        // wants damage applied must use this, because calling hurt would route straight back into
        // brain.hurt.
        return super.hurt(source, amount);
    }

    /** On the server, damage is decided by the brain. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Whatever brain.hurt returns is reported as whether the hit landed.
        return brain == null ? super.hurt(source, amount) : brain.hurt(source, amount);
    }

    /**
     * Synced so clients compute healthLeft against the same pool. Zero or a negative value means
     * no pool is set.
     */
    public void setWholeHealth(float whole) {
        this.entityData.set(WHOLE, whole);
    }

    public float wholeHealth() {
        float whole = this.entityData.get(WHOLE);
        // Falls back to max health until a pool has been set.
        return whole > 0.0F ? whole : this.getMaxHealth();
    }

    /** Current health fraction scaled to the whole health pool. */
    public float healthLeft() {
        // Maps the real health fraction onto the pool. For example, health 450 of max 900 with a
        // whole pool of 3000 gives 450 / 900 × 3000 = 1500. Math.max keeps the divisor at least 1,
        // so a max health of zero cannot divide by zero.
        return this.getHealth() / Math.max(1.0F, this.getMaxHealth()) * this.wholeHealth();
    }

    /** The brain may adjust any new health value. */
    @Override
    public void setHealth(float health) {
        // Every health write on the server passes through brain.allowHealth, and its return value
        // is what gets stored.
        super.setHealth(brain == null ? health : brain.allowHealth(health));
    }

    /** The brain decides whether the boss may die. */
    @Override
    public void die(DamageSource source) {
        // When the brain refuses, none of the vanilla death handling in super.die runs for that
        // source.
        if (brain == null || brain.mayDie(source)) {
            super.die(source);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (brain != null) {
            brain.save(tag);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Loading runs after construction, so on the server the brain already exists to read its
        // own keys from the same tag that addAdditionalSaveData wrote them into.
        super.readAdditionalSaveData(tag);
        if (brain != null) {
            brain.load(tag);
        }
    }

    /** Passengers are held at the tracked hand point, centred vertically. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction place) {
        // MahoragaTracks.of supplies the world-space point. Subtracting half the passenger's
        // height centres it there; for example, a passenger 1.8 tall has its feet 0.9 below the
        // point.
        Vec3 hand = MahoragaTracks.of(this, MahoragaTracks.LEFT_PALM, 0.0F);
        place.accept(passenger, hand.x, hand.y - passenger.getBbHeight() * 0.5D, hand.z);
    }

    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return passenger.position();
    }

    /**
     * The overrides from here to getDeathSound switch off vanilla side effects. There is no
     * pushing by entities or fluids, no mob effects, no riding, no fall damage and no dimension
     * change. There is also no cobweb-style slowdown, no block speed factor, no fluid movement
     * handling, and no step, hurt or death sound, since a null sound is not played.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public void makeStuckInBlock(BlockState block, Vec3 travel) {
    }

    @Override
    protected boolean isAffectedByFluids() {
        return false;
    }

    @Override
    protected float getBlockSpeedFactor() {
        return 1.0F;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState block) {
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    // ── animation ──────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", 4, this::animate));
    }

    private PlayState animate(AnimationState<MahoragaEntity> state) {
        // While the view is displaying, play its move instead of the synced one.
        MahoragaMove move = view.display ? view.displayMove : move();
        // displayAt pairs with displayMove as moveAt pairs with move, so the restart check below
        // works for either source.
        long at = view.display ? view.displayAt : moveAt();
        AnimationController<MahoragaEntity> controller = state.getController();

        // Restart the clip whenever the move or its start time changes.
        if (view.played != move || view.playedAt != at) {
            // Storing what was last applied in the view keeps the check per entity. Toggling the
            // display with a different move or start time also counts as a change and restarts the
            // clip.
            view.played = move;
            view.playedAt = at;
            controller.forceAnimationReset();
        }
        controller.setAnimation(animation(move));
        return PlayState.CONTINUE;
    }

    private static RawAnimation animation(MahoragaMove move) {
        // Indexed by ordinal and shared by every Mahoraga. A null slot means that move's clip has
        // not been built yet.
        RawAnimation raw = ANIMATIONS[move.ordinal()];
        if (raw == null) {
            // LOOP moves repeat their clip. Every other kind plays once and holds the final frame
            // until the move changes.
            raw = move.kind == MahoragaMove.Kind.LOOP
                    ? RawAnimation.begin().thenLoop(move.animation)
                    : RawAnimation.begin().thenPlayAndHold(move.animation);
            ANIMATIONS[move.ordinal()] = raw;
        }
        return raw;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object entity) {
        // GeckoLib reads animation time from here, so while the view is displaying, its own age
        // drives the clip instead of the entity's tick count.
        return this.view.display ? this.view.displayAge : this.tickCount;
    }

    // ── misc ───────────────────────────────────────────────────────────────

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Together with setPersistenceRequired in the constructor and the peaceful override below,
        // this means the boss is never despawned for distance or difficulty.
        return false;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starting state before the brain writes anything: IDLE at tick 0, phase 1, one seal, and
        // a whole pool of 0 so that wholeHealth falls back to max health.
        builder.define(MOVE, MahoragaMove.IDLE.ordinal());
        builder.define(MOVE_AT, 0L);
        builder.define(NOTCHES, 0);
        builder.define(FIGHTING, false);
        builder.define(PHASE, 1);
        builder.define(SEALS, 1);
        builder.define(CARRIED, 0);
        builder.define(WHOLE, 0.0F);
    }
}
