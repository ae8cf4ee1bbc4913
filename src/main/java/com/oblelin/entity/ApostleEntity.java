/*
 * A large monster animated with GeckoLib. Server-side goals choose between a fire-breath attack,
 * melee and hunting. doHurtTarget and the breath methods fire one-shot animations on the "action"
 * controller, while the "body" controller loops idle or crawl. Every server AI step refreshes a
 * boss bar, and players are added to or dropped from it as they start or stop tracking the entity.
 * Colliding sideways may break blocks. Death is reported to FloraTrials. Ambient sounds, whispers
 * and the volume of every sound routed through playSound depend on TrialSounds.
 */
package com.oblelin.entity;

import com.oblelin.flora.ApostleBreath;
import com.oblelin.flora.ApostleBreathGoal;
import com.oblelin.flora.ApostleCrush;
import com.oblelin.flora.ApostleHealthBar;
import com.oblelin.flora.ApostleHuntGoal;
import com.oblelin.flora.ApostleNavigation;
import com.oblelin.flora.FloraTrials;
import com.oblelin.flora.NightMobRules;
import com.oblelin.flora.TrialSounds;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A Berserk Apostle monster with its own boss health bar. */
public class ApostleEntity extends Monster implements GeoEntity, ApostleBreathGoal.Breather {

    public static final float WIDTH = 6.6F;
    public static final float HEIGHT = 6.0F;

    // The animation names in the .animation.json share this prefix.
    private static final String ANIMATION_PREFIX = "animation.berserk_apostle.";

    /**
     * IDLE and CRAWL loop, while BITE and BREATHE play once. CRAWL uses the file's "walk"
     * animation.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "idle");
    private static final RawAnimation CRAWL = RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "walk");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay(ANIMATION_PREFIX + "attack");
    private static final RawAnimation BREATHE = RawAnimation.begin().thenPlay(ANIMATION_PREFIX + "breathe");

    // Looping movement runs on the body controller; one-shot triggered animations run on the action controller.
    private static final String BODY_CONTROLLER = "body";
    private static final String ACTION_CONTROLLER = "action";

    /**
     * These names must match the triggerableAnim keys in registerControllers, or triggerAnim has
     * nothing to play.
     */
    private static final String BITE_TRIGGER = "attack";
    private static final String BREATHE_TRIGGER = "breathe";

    // Ticks to blend between the body controller's animation states.
    private static final int ANIMATION_BLEND_TICKS = 6;

    private static final double DEFAULT_HEALTH = 200.0;

    private static final double DEFAULT_DAMAGE = 12.0;

    private static final double DEFAULT_SPEED = 0.22;

    private static final double FOLLOW_RANGE = 64.0;

    /**
     * A knockback resistance of 1.0 is the top of the vanilla range, so hits never push the
     * apostle back.
     */
    private static final double DEFAULT_KNOCKBACK_RESISTANCE = 1.0;

    /**
     * Both speeds scale the movement-speed attribute. Chasing runs at 0.22 and wandering at about
     * 0.154.
     */
    private static final double CHASE_SPEED = 1.0;

    private static final double WANDER_SPEED = 0.7;

    private static final float LOOK_DISTANCE = 24.0F;

    /**
     * This many particles are spawned in each breatheFire burst, scattered around the mouth.
     */
    private static final int BREATH_PARTICLES = 180;

    // Flames along the breath cone, spreading wider the further they are from the mouth.
    private static final int CONE_FLAME_STEPS = 12;

    private static final int CONE_FLAMES_EACH_STEP = 3;

    private static final double CONE_FLAME_SPEED = 0.02;

    /**
     * The flame scatter at a point is this share of that point's distance from the mouth.
     */
    private static final double CONE_SPREAD_SHARE = 0.35;

    private static final double BREATH_SPREAD = 2.1;

    private static final double BREATH_SPEED = 0.06;

    // Chance of a whisper on top of each ambient sound.
    private static final float WHISPER_CHANCE = 0.5F;

    /**
     * Whispers are played through the overridden playSound, so this volume is scaled again by
     * TrialSounds.volume().
     */
    private static final float WHISPER_VOLUME = 1.0F;
    private static final float WHISPER_PITCH = 1.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // Shown to the players that are tracking this entity.
    private final ApostleHealthBar healthBar = new ApostleHealthBar(getDisplayName());

    public ApostleEntity(EntityType<? extends ApostleEntity> type, Level level) {
        super(type, level);
    }

    /**
     * This starts from the vanilla monster defaults and overrides health, damage, speed, follow
     * range and knockback resistance.
     */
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
        // Lower numbers win when goals compete. Floating comes first, and the breath goal outranks
        // melee, so it can take over from a chase.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The apostle is passed twice: once as the mob that runs the goal, and once as the
        // Breather that plays the animation and shows the flames.
        goalSelector.addGoal(1, new ApostleBreathGoal(this, this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, CHASE_SPEED, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, WANDER_SPEED));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, LOOK_DISTANCE));

        // Attackers are targeted first, then the nearest player, who need not be visible because
        // mustSee is false, and then ApostleHuntGoal as the last choice.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
        targetSelector.addGoal(3, new ApostleHuntGoal(this));
    }

    // Melee reach uses the apostle's own reach rather than vanilla's.
    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return NightMobRules.isWithinReach(this, target, NightMobRules.apostleReachBlocks());
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new ApostleNavigation(this, level);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false; // never despawns by distance
    }

    // Keeps the health bar current, and breaks through blocks it runs into when mob griefing allows.
    @Override
    protected void customServerAiStep() {
        // The bar is refreshed every server AI step, so its value follows the apostle's health.
        super.customServerAiStep();
        healthBar.update(this);
        // Blocks are crushed only after a sideways bump, only on the server, and only when mob
        // griefing is allowed for this entity.
        if (this.horizontalCollision
                && level() instanceof ServerLevel level
                && EventHooks.canEntityGrief(level, this)) {
            ApostleCrush.crushWhatBlocks(this);
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players are shown the bar when they start tracking the apostle and have it hidden when
        // they stop, so it appears only to players within tracking range.
        healthBar.show(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        healthBar.hide(player);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        // getDisplayName falls back to the type's name when the custom name is cleared, so the
        // bar's title follows either way.
        healthBar.rename(getDisplayName());
    }

    /** Whether this player currently has the health bar shown. */
    public boolean isHealthBarShownTo(ServerPlayer player) {
        return healthBar.isShownTo(player);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only the server reports the death, and it identifies the apostle by UUID.
        if (level() instanceof ServerLevel level) FloraTrials.onApostleDeath(level, getUUID());
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The bite animation is triggered before the damage roll and whatever the result, so a
        // missed hit still animates.
        this.triggerAnim(ACTION_CONTROLLER, BITE_TRIGGER);
        return super.doHurtTarget(target);
    }

    public void breatheFire() {
        // The animation is triggered before the side check, but particles are sent only from the
        // server, which passes them on to clients.
        this.triggerAnim(ACTION_CONTROLLER, BREATHE_TRIGGER);
        if (!(level() instanceof ServerLevel level)) return;
        // A pitch of 0 with the body yaw gives a level, forward-facing direction, so the burst
        // never tilts up or down.
        Vec3 forward = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 mouth = ApostleBreath.mouthFacing(this, forward);
        level.sendParticles(ModParticles.TITAN_SPARK.get(), mouth.x, mouth.y, mouth.z,
                BREATH_PARTICLES, BREATH_SPREAD, BREATH_SPREAD / 2, BREATH_SPREAD, BREATH_SPEED);
    }

    @Override
    public void playBreathAnimation() {
        this.triggerAnim(ACTION_CONTROLLER, BREATHE_TRIGGER);
    }

    @Override
    public void showBreathFlames(Vec3 mouth, Vec3 direction, double reach) {
        if (!(level() instanceof ServerLevel level)) return;
        // Steps run from 1 to 12, so the flames start one-twelfth of the way out and end at the
        // full reach. Each step sends 3 flames and 1 spark, 48 particles in all. With reach 12,
        // step 1 is 1 block out with scatter 0.35, and step 12 is 12 blocks out with scatter 4.2,
        // giving offsets of 2.1, 1.4 and 2.1.
        for (int step = 1; step <= CONE_FLAME_STEPS; step++) {
            double along = reach * step / CONE_FLAME_STEPS;
            Vec3 point = mouth.add(direction.scale(along));
            double scatter = along * CONE_SPREAD_SHARE;
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z,
                    CONE_FLAMES_EACH_STEP, scatter / 2, scatter / 3, scatter / 2, CONE_FLAME_SPEED);
            level.sendParticles(ModParticles.TITAN_SPARK.get(), point.x, point.y, point.z,
                    1, scatter / 2, scatter / 3, scatter / 2, CONE_FLAME_SPEED);
        }
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        // Returning null when the wait is 0 or less means no ambient sound is played.
        return TrialSounds.idleWaitTicks() > 0 ? ModSounds.BERSERK_APOSTLE_IDLE.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        return TrialSounds.idleWaitTicks();
    }

    @Override
    public void playAmbientSound() {
        super.playAmbientSound();
        // This repeats the wait check, so a whisper never plays once ambient sounds are disabled.
        // It then plays with a 50% chance.
        if (TrialSounds.idleWaitTicks() > 0 && getRandom().nextFloat() < WHISPER_CHANCE) {
            this.playSound(ModSounds.BERSERK_APOSTLE_IDLE_WHISPER.get(), WHISPER_VOLUME, WHISPER_PITCH);
        }
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Every sound routed through here is scaled by the TrialSounds volume factor, whisper
        // included.
        super.playSound(sound, volume * TrialSounds.volume(), pitch);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The body controller blends over 6 ticks between CRAWL while moving and IDLE otherwise.
        controllers.add(new AnimationController<>(this, BODY_CONTROLLER, ANIMATION_BLEND_TICKS,
                state -> state.setAndContinue(state.isMoving() ? CRAWL : IDLE)));

        // The action layer only plays its triggered animations and stops otherwise.
        controllers.add(new AnimationController<>(this, ACTION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim(BITE_TRIGGER, BITE)
                .triggerableAnim(BREATHE_TRIGGER, BREATHE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
