/*
 * Spirit mob built on the vanilla vex, animated through GeckoLib and given its own sounds. One
 * body controller picks the attack, fly or idle loop from the vex charging state and movement.
 * Sounds played through playSound have the vex charge cry swapped for the spirit attack sound and
 * their volume scaled by TrialSounds. That cry and the idle sound share one scream cooldown from
 * NightMobRules.
 */
package com.oblelin.entity;

import com.oblelin.flora.NightMobRules;
import com.oblelin.flora.TrialSounds;
import com.oblelin.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpiritEntity extends Vex implements GeoEntity {
    public static final float WIDTH = 0.7F;
    public static final float HEIGHT = 1.1F;

    private static final String ANIMATION_PREFIX = "animation.berserk_spirit.";

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "idle");

    private static final RawAnimation FLY =
            RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "fly");

    private static final RawAnimation GRAB =
            RawAnimation.begin().thenLoop(ANIMATION_PREFIX + "attack");

    /**
     * Ticks the controller takes to blend from one loop to the next.
     */
    private static final int ANIMATION_BLEND_TICKS = 4;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    // Половина минимума: разность с текущим тиком не переполняется.
    private long lastScreamTick = Long.MIN_VALUE / 2;

    public SpiritEntity(EntityType<? extends SpiritEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Uses the vex attribute set unchanged.
        return Vex.createAttributes();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "body", ANIMATION_BLEND_TICKS, this::animate));
    }

    /**
     * Charging wins over movement, so the attack loop plays even while the spirit flies.
     */
    private PlayState animate(AnimationState<SpiritEntity> state) {
        if (isCharging()) {
            return state.setAndContinue(GRAB);
        }
        return state.setAndContinue(state.isMoving() ? FLY : IDLE);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // There is no ambient sound at all when the idle wait is zero or less.
        return TrialSounds.idleWaitTicks() > 0 ? ModSounds.BERSERK_SPIRIT_IDLE.get() : null;
    }

    @Override
    public int getAmbientSoundInterval() {
        // The longer of the two waits is used, so ambient attempts come no more often than screams
        // are allowed.
        return Math.max(TrialSounds.idleWaitTicks(), NightMobRules.spiritScreamWaitTicks());
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.BERSERK_SPIRIT_HURT.get();
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        boolean isChargeCry = sound == SoundEvents.VEX_CHARGE;
        boolean isScream = isChargeCry || sound == ModSounds.BERSERK_SPIRIT_IDLE.get();

        // Blocked screams are dropped entirely, not queued.
        if (isScream && !mayScreamNow()) {
            return;
        }

        super.playSound(
                isChargeCry ? ModSounds.BERSERK_SPIRIT_ATTACK.get() : sound,
                volume * TrialSounds.volume(),
                pitch
        );
    }

    private boolean mayScreamNow() {
        int screamWaitTicks = NightMobRules.spiritScreamWaitTicks();
        long nowTick = level().getGameTime();

        // Example: with a 100-tick wait and a scream at tick 500, a try at 590 is dropped, while
        // one at 600 plays and becomes the new mark. A wait of zero or less silences screams.
        if (screamWaitTicks > 0 && nowTick - lastScreamTick >= screamWaitTicks) {
            lastScreamTick = nowTick;
            return true;
        }

        return false;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
