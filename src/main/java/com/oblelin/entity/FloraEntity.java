/*
 * Defines a persistent, door-using ground mob that takes damage only from sources tagged to bypass
 * invulnerability, playing a throttled hurt sound for every other hit. Its current activity is a
 * synced ordinal, so the server's goals set it and both sides read it back: it blocks interaction
 * while casting, stops pushing while sitting, and picks the looping GeckoLib animation. A
 * main-hand right-click on the server hands the player to the talk goal built in registerGoals. A
 * home position is created lazily from where it stands and saved as three ints, and loading
 * restores that home but resets the activity to standing.
 */
package com.oblelin.entity;

import com.oblelin.ObleLinCommon;
import com.oblelin.flora.FloraActivity;
import com.oblelin.flora.FloraRoutine;
import com.oblelin.flora.FloraTalk;
import com.oblelin.flora.TrialSounds;
import com.oblelin.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FloraEntity extends PathfinderMob implements GeoEntity {
    /**
     * Activity ordinal shared with clients. It starts as STANDING in defineSynchedData and is
     * turned back into an activity through FloraActivity.byId.
     */
    private static final EntityDataAccessor<Integer> ACTIVITY =
            SynchedEntityData.defineId(FloraEntity.class, EntityDataSerializers.INT);

    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.flora.walk");
    /**
     * One looping animation per activity, indexed by ordinal and filled by the static block below,
     * so animate only has to look them up.
     */
    private static final RawAnimation[] ACTIVITY_ANIMATIONS = new RawAnimation[FloraActivity.values().length];

    static {
        for (FloraActivity activity : FloraActivity.values()) {
            ACTIVITY_ANIMATIONS[activity.ordinal()] = RawAnimation.begin().thenLoop(activity.animation);
        }
    }

    /**
     * Ticks GeckoLib blends over when the chosen animation changes.
     */
    private static final int ANIMATION_BLEND_TICKS = 5;
    private static final int WARNING_COOLDOWN_TICKS = 10;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private FloraTalk talk;
    /**
     * Starts one cooldown in the past so the very first hit plays, even at tickCount 0: 0 - (-10)
     * = 10 meets the 10-tick cooldown.
     */
    private int lastWarningTick = -WARNING_COOLDOWN_TICKS;
    private BlockPos home;

    public FloraEntity(EntityType<? extends FloraEntity> type, Level level) {
        super(type, level);
        // Marked persistent, and removeWhenFarAway also returns false, so distance from players
        // does not despawn it.
        this.setPersistenceRequired();
        // Door handling is switched on only when the navigation is ground navigation. OpenDoorGoal
        // needs paths through doors to act on.
        if (this.getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
            ground.setCanPassDoors(true);
        }
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.4D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected void registerGoals() {
        // Kept in a field because mobInteract starts conversations on it. At priority 1, talking
        // ranks below floating at 0 and above the routine at 3.
        this.talk = new FloraTalk(this);
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, this.talk);
        this.goalSelector.addGoal(2, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(3, new FloraRoutine(this));
    }

    public FloraActivity activity() {
        return FloraActivity.byId(this.entityData.get(ACTIVITY));
    }

    public void setActivity(FloraActivity activity) {
        this.entityData.set(ACTIVITY, activity.ordinal());
    }

    public BlockPos home() {
        // Defaults to the current block position the first time it is asked for, saving included.
        // A Flora with no set home therefore adopts wherever it stood at that moment.
        if (this.home == null) {
            this.home = this.blockPosition();
        }
        return this.home;
    }

    public void setHome(BlockPos home) {
        this.home = home;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks and clicks during CASTING return PASS and start nothing.
        if (hand != InteractionHand.MAIN_HAND || this.activity() == FloraActivity.CASTING) {
            return InteractionResult.PASS;
        }
        // Only the server starts the talk, and talk is null-checked because it exists only once
        // registerGoals has run. Both sides still report success, which the client uses to swing
        // the hand.
        if (!this.level().isClientSide && this.talk != null) {
            this.talk.begin(player);
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    /** He warns once and waits, rather than voicing the hit every single time. */
    private void warnWhenStruck() {
        // With a 10-tick cooldown, a hit at tick 105 after one at tick 100 is silent (5 < 10),
        // while a hit at tick 110 plays. The tick is recorded only on the server, where the sound
        // plays.
        boolean waitedLongEnough = this.tickCount - this.lastWarningTick >= WARNING_COOLDOWN_TICKS;
        if (!this.level().isClientSide && waitedLongEnough) {
            this.lastWarningTick = this.tickCount;
            TrialSounds.playAt(this.level(), this.blockPosition(), ModSounds.FLORA_HURT, this.getSoundSource());
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage tagged to bypass invulnerability goes through normal handling. Everything
        // else triggers the warning, and returning false reports that no damage was taken.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        this.warnWhenStruck();
        return false;
    }

    @Override
    public boolean isPushable() {
        // A sitting Flora cannot be pushed, whatever the parent class would allow.
        return this.activity() != FloraActivity.SITTING && super.isPushable();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Logs every server-side removal except chunk or player unloads, such as being killed or
        // discarded.
        if (!this.level().isClientSide && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            ObleLinCommon.LOGGER.warn("Flora was removed at {}: {}", this.blockPosition(), reason);
        }
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Goes through home(), so a home that was never set is fixed to the current position
        // before it is written.
        BlockPos homePosition = this.home();
        tag.putInt("HomeX", homePosition.getX());
        tag.putInt("HomeY", homePosition.getY());
        tag.putInt("HomeZ", homePosition.getZ());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only HomeX is checked; HomeY and HomeZ are read on the assumption that they were written
        // with it, as addAdditionalSaveData does.
        if (tag.contains("HomeX")) {
            this.home = new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ"));
        }
        // Activity is not saved, so every load starts STANDING with gravity restored, clearing any
        // no-gravity flag set before the save.
        this.setActivity(FloraActivity.STANDING);
        this.setNoGravity(false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", ANIMATION_BLEND_TICKS, this::animate));
    }

    private PlayState animate(AnimationState<FloraEntity> state) {
        FloraActivity activity = this.activity();
        // Walking overrides only STANDING; every other activity keeps its own loop even while
        // moving.
        if (activity == FloraActivity.STANDING && state.isMoving()) {
            return state.setAndContinue(WALK);
        }
        return state.setAndContinue(ACTIVITY_ANIMATIONS[activity.ordinal()]);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTIVITY, FloraActivity.STANDING.ordinal());
    }

    public static final float WIDTH = 0.6f;

    public static final float HEIGHT = 1.75f;
}
