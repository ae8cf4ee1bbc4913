/*
 * Registers four mob effects and wraps how they are put on living entities: hope and entangled are
 * granted for a set time, while hollow mask and infinity act as icon-only countdowns that
 * showTimer keeps in step with a remaining time the caller supplies. Every helper goes through the
 * DeferredHolders, so none of them work before registry population.
 */
package com.oblelin.registry;

import com.oblelin.effect.EntangleEffect;
import com.oblelin.effect.HopeEffect;
import com.oblelin.effect.SpellTimerEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "hyper_n_hieis_shenanigans");
    private static final int HOLLOW_MASK_ICON_COLOUR = 0xE8E2D0;
    private static final int INFINITY_ICON_COLOUR = 0x7FB8FF;
    private static final int TIMER_DRIFT_TICKS = 20;

    public static final DeferredHolder<MobEffect, MobEffect> HOPE =
            EFFECTS.register("hope", HopeEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> ENTANGLED =
            EFFECTS.register("entangled", EntangleEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> HOLLOW_MASK =
            EFFECTS.register("hollow_mask", () -> new SpellTimerEffect(HOLLOW_MASK_ICON_COLOUR));

    public static final DeferredHolder<MobEffect, MobEffect> INFINITY =
            EFFECTS.register("infinity", () -> new SpellTimerEffect(INFINITY_ICON_COLOUR));

    public static void showHollowMaskTimer(LivingEntity entity, int remainingTicks) {
        showTimer(entity, HOLLOW_MASK, remainingTicks);
    }

    public static void showInfinityTimer(LivingEntity entity, int remainingTicks) {
        showTimer(entity, INFINITY, remainingTicks);
    }

    /**
     * Zero or negative time removes the timer. Otherwise a shown duration within 20 ticks of the
     * real one is left alone, so repeated calls do not re-add it: shown 95 with 110 remaining
     * differs by 15 and is kept, while 130 remaining differs by 35 and is replaced. The old
     * instance is removed first because addEffect keeps the longer duration at equal amplifier, so
     * a shrinking timer would never update.
     */
    private static void showTimer(LivingEntity entity, Holder<MobEffect> effect, int remainingTicks) {
        if (remainingTicks <= 0) {
            entity.removeEffect(effect);
            return;
        }

        MobEffectInstance current = entity.getEffect(effect);
        if (current != null && Math.abs(current.getDuration() - remainingTicks) <= TIMER_DRIFT_TICKS) {
            return;
        }
        if (current != null) {
            entity.removeEffect(effect);
        }

        // After the duration come amplifier 0, not ambient, no particles, and icon shown.
        entity.addEffect(new MobEffectInstance(effect, remainingTicks, 0, false, false, true));
    }

    /**
     * Amplifier is level minus one, clamped at 0: level 1 or below gives 0, and level 3 gives 2.
     * The effect is ambient with hidden particles, and HopeEffect.apply runs only once it is in
     * place.
     */
    public static void giveHope(LivingEntity entity, int ticks, double mana, double nature, int level) {
        entity.addEffect(new MobEffectInstance(HOPE, ticks, Math.max(0, level - 1), true, false, true));
        HopeEffect.apply(entity, mana, nature);
    }

    public static void giveEntangled(LivingEntity entity, int ticks) {
        entity.addEffect(new MobEffectInstance(ENTANGLED, ticks, 0, true, false, true));
    }

    public static boolean isHope(MobEffectInstance instance) {
        return instance.getEffect().is(HOPE);
    }

    public static boolean hasHope(LivingEntity entity) {
        return entity.hasEffect(HOPE);
    }

    public static boolean hasEntangled(LivingEntity entity) {
        return entity.hasEffect(ENTANGLED);
    }
}
