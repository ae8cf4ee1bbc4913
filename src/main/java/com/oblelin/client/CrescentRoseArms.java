/*
 * Adds a humanoid arm pose through a NeoForge enum extension proxy. Its transformer hands the
 * model, entity and arm to CrescentRosePose.arms together with the current partial tick.
 */
package com.oblelin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * The arm pose for holding Crescent Rose, added to the vanilla arm pose enum.
 */
public final class CrescentRoseArms {

        /** The enum extension: two-handed, posed by {@link CrescentRosePose#arms}. */
        public static final EnumProxy<HumanoidModel.ArmPose> PROXY = new EnumProxy<>(HumanoidModel.ArmPose.class,
                        true,
                        (IArmPoseTransformer) (HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) -> CrescentRosePose.arms(
                                        model, entity, arm,
                                        Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)));

    private CrescentRoseArms() {}

    /**
     * Reads the added constant through the proxy on each call instead of caching it.
     */
    public static HumanoidModel.ArmPose pose() {
        return PROXY.getValue();
    }
}
