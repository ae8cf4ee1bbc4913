/*
 * Gives a one-shot fall cushion through an entity tag. grant marks the entity, and cushions
 * answers true for as long as the tag is present. The tag is removed once the block at the
 * entity's feet, or the block below, is not air.
 */
package com.oblelin.titan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TitanLanding {
    private static final String SOFT_LANDING_TAG = "hyper_n_hieis_titan_soft_landing";

    private TitanLanding() {
    }

    public static void grant(LivingEntity rider) {
        rider.addTag(SOFT_LANDING_TAG);
    }

    public static boolean cushions(LivingEntity faller) {
        if (!faller.getTags().contains(SOFT_LANDING_TAG)) {
            return false;
        }
        Level level = faller.level();
        BlockPos feet = faller.blockPosition();
        // The call that clears the tag still returns true, so the landing that reaches ground is
        // itself cushioned; only falls after it are not.
        boolean onRealGround = !level.getBlockState(feet).isAir() || !level.getBlockState(feet.below()).isAir();
        if (onRealGround) {
            faller.removeTag(SOFT_LANDING_TAG);
        }
        return true;
    }
}
