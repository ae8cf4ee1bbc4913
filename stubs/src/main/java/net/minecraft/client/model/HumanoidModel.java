// Stand-in for Minecraft's client: the humanoid model (head, hat, body, arms, legs). The last arm pose is the one
// the mod's META-INF/enumextensions.json adds, built from the mod's proxy as NeoForge's enum extension does.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * Bakes bare boxes with no texture coordinates, whereas Minecraft's humanoid mesh maps each box to
 * its own area of the skin texture.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY, rightArmPose = ArmPose.EMPTY;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    static ModelPart box(float x, float y, float z, float w, float h, float d, float grow, float px, float py, float pz) {
        ModelPart part = new ModelPart(List.of(new float[] {x - grow, y - grow, z - grow, x + w + grow, y + h + grow, z + d + grow}), Map.of());
        part.setPos(px, py, pz);
        return part;
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
        float g = deformation.grow;
        MeshDefinition mesh = new MeshDefinition();
        mesh.addStandIn("head", box(-4, -8, -4, 8, 8, 8, g, 0, yOffset, 0));
        mesh.addStandIn("hat", box(-4, -8, -4, 8, 8, 8, g + 0.5F, 0, yOffset, 0));
        mesh.addStandIn("body", box(-4, 0, -2, 8, 12, 4, g, 0, yOffset, 0));
        mesh.addStandIn("right_arm", box(-3, -2, -2, 4, 12, 4, g, -5, 2 + yOffset, 0));
        mesh.addStandIn("left_arm", box(-1, -2, -2, 4, 12, 4, g, 5, 2 + yOffset, 0));
        mesh.addStandIn("right_leg", box(-2, 0, -2, 4, 12, 4, g, -1.9F, 12 + yOffset, 0));
        mesh.addStandIn("left_leg", box(-2, 0, -2, 4, 12, 4, g, 1.9F, 12 + yOffset, 0));
        return mesh;
    }

    protected Iterable<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    /**
     * Sets only head turn, arm and leg swing and the arm-pose transformer. Minecraft also bends
     * the model for crouching, riding, attacking and idle sway, and for each of its built-in arm
     * poses.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        hat.copyFrom(head);
        float swing = Mth.cos(limbSwing * 0.6662F) * limbSwingAmount;
        rightArm.xRot = swing;
        leftArm.xRot = -swing;
        rightLeg.xRot = -1.4F * swing;
        leftLeg.xRot = 1.4F * swing;
        rightArmPose.applyTransformStandIn(this, entity, HumanoidArm.RIGHT);
        leftArmPose.applyTransformStandIn(this, entity, HumanoidArm.LEFT);
    }

    /**
     * Draws every part at full size and ignores young, which Minecraft uses to scale a baby's head
     * and body.
     */
    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (ModelPart part : parts()) part.render(pose, consumer, light, overlay, color);
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        other.attackTime = attackTime;
        other.riding = riding;
        other.young = young;
        other.crouching = crouching;
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    /**
     * Holds only EMPTY, ITEM and one added pose. Minecraft also has bow, crossbow, spear,
     * spyglass, horn and brush poses.
     */
    public enum ArmPose {
        EMPTY(false), ITEM(false),
        HYPER_N_HIEIS_SHENANIGANS_CRESCENT_ROSE(EnumProxy.parametersFor(ArmPose.class, "HYPER_N_HIEIS_SHENANIGANS_CRESCENT_ROSE"));

        private final boolean twoHanded;
        private final IArmPoseTransformer transformer;

        ArmPose(boolean twoHanded) {
            this(twoHanded, null);
        }

        ArmPose(boolean twoHanded, IArmPoseTransformer transformer) {
            this.twoHanded = twoHanded;
            this.transformer = transformer;
        }

        ArmPose(List<Object> extension) {
            this((Boolean) extension.get(0), (IArmPoseTransformer) extension.get(1));
        }

        public boolean isTwoHanded() {
            return twoHanded;
        }

        void applyTransformStandIn(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
            if (transformer != null) transformer.applyArmTransform(model, entity, arm);
        }
    }
}
