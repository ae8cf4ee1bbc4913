/*
 * Defines a melee night monster animated with GeckoLib. Its stats come from attributes(), its
 * goals chase and target players, and its melee reach check is handed to NightMobRules. Each melee
 * swing triggers the attack animation on the action controller, while the body controller loops
 * walk or idle on its own. Sounds passed through playSound are scaled by TrialSounds.volume().
 * TrialSounds.idleWaitTicks() both spaces the ambient sounds and silences them when it is not
 * positive.
 */
package com.oblelin.entity;

import com.oblelin.flora.NightMobRules;
import com.oblelin.flora.TrialSounds;
import com.oblelin.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Fiend night mob.
 * <br>
 * A plain melee Monster with GeckoLib animations. Its melee reach
 * is decided by {@link NightMobRules}.
 *
 * */
public class FiendEntity extends Monster implements GeoEntity {

    /** Hitbox size */
    public static final float WIDTH = 1.4F;
    public static final float HEIGHT = 2.4F;

    /**
     * Full animation names are this prefix plus idle, walk or attack, so it must match the names
     * in the model's animation data.
     */
    private static final String ANIMATION_PREFIX = "animation.berserk_fiend.";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "walk");
    /**
     * thenPlay rather than thenLoop, so the swipe runs once per trigger.
     */
    private static final RawAnimation SWIPE = RawAnimation.begin().thenPlay(ANIMATION_PREFIX + "attack");

    private static final String BODY_CONTROLLER = "body";
    private static final String ACTION_CONTROLLER = "action";
    private static final String SWIPE_TRIGGER = "attack";
    /**
     * Ticks of blending when the body controller switches between walk and idle.
     */
    private static final int ANIMATION_BLEND_TICKS = 5;

    private static final double DEFAULT_HEALTH = 30.0;
    private static final double DEFAULT_DAMAGE = 7.0;
    private static final double DEFAULT_SPEED = 0.26;
    private static final double FOLLOW_RANGE = 48.0;
    private static final double DEFAULT_KNOCKBACK_RESISTANCE = 0.6;
    /**
     * Goal speeds multiply MOVEMENT_SPEED: chasing runs at 1.0 x 0.26 = 0.26, and wandering at 0.8
     * x 0.26 = 0.208.
     */
    private static final double CHASE_SPEED = 1.0;

    private static final double WANDER_SPEED = 0.8;

    private static final float LOOK_DISTANCE = 16.0F;

    private static final float STEP_VOLUME = 1.0F;
    private static final float STEP_PITCH = 1.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FiendEntity(EntityType<? extends FiendEntity> type, Level level) {
        super(type, level);
    }


    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, DEFAULT_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, DEFAULT_DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, DEFAULT_SPEED)
                .add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE)
                .add(Attributes.KNOCKBACK_RESISTANCE, DEFAULT_KNOCKBACK_RESISTANCE);
    }


    @Override
    protected void registerGoals() {
        // Lower numbers win when goals compete; floating comes first so it keeps swimming while it
        // chases.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // true keeps it chasing even after it loses sight of the target.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, CHASE_SPEED, true));
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, WANDER_SPEED));
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, LOOK_DISTANCE));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliation outranks the player search, so whoever last hurt it is targeted first.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // true requires line of sight before a player is picked.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        // Replaces the default reach test, so MeleeAttackGoal attacks only when NightMobRules
        // allows it.
        return NightMobRules.isWithinFiendReach(this, target);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Triggered before super, so the swipe plays even when the hit deals no damage.
        this.triggerAnim(ACTION_CONTROLLER, SWIPE_TRIGGER);
        return super.doHurtTarget(target);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // No ambient sound while idleWaitTicks is 0 or less.
        return TrialSounds.idleWaitTicks() > 0 ? ModSounds.BERSERK_FIEND_IDLE.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        // The same value sets the spacing between ambient sounds.
        return TrialSounds.idleWaitTicks();
    }

    @Override
    protected void playStepSound(BlockPos position, BlockState state) {
        // Goes through the playSound override below, so steps are scaled too.
        this.playSound(ModSounds.BERSERK_FIEND_STEP.get(), STEP_VOLUME, STEP_PITCH);
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Every sound passed here has its volume scaled by TrialSounds.volume(); pitch is left as
        // given.
        super.playSound(sound, volume * TrialSounds.volume(), pitch);
    }



    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Checked each frame: moving loops walk and anything else loops idle, blending over
        // ANIMATION_BLEND_TICKS.
        controllers.add(new AnimationController<>(this, BODY_CONTROLLER, ANIMATION_BLEND_TICKS,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // The STOP handler keeps this controller idle until triggerAnim starts the swipe, and zero
        // blend ticks start it at once.
        controllers.add(new AnimationController<>(this, ACTION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim(SWIPE_TRIGGER, SWIPE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // A single cache created with the entity, where GeckoLib keeps its animation state.
        return cache;
    }
}
