/*
 * A beneficial effect with a caller-chosen icon colour and no attribute changes, so it only counts
 * down as a visible timer.
 */
package com.oblelin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * An effect with no modifiers of its own; it only shows up as a timer with the given icon colour.
 */
public class SpellTimerEffect extends MobEffect {

    public SpellTimerEffect(int iconColour) {
        super(MobEffectCategory.BENEFICIAL, iconColour);
    }
}
