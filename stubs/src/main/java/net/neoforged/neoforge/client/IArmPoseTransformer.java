// Stand-in for NeoForge: poses the arms of a humanoid model for an extended arm pose.
package net.neoforged.neoforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface IArmPoseTransformer {
    void applyArmTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
}
