// Stand-in for Minecraft's client: the player model, a humanoid with outer layers.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/**
 * Has no ears or cloak, which Minecraft's player model also carries. Its mesh comes from
 * createMeshStandIn, whose boxes have no texture coordinates.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
    }

    /** Host-only: the player mesh, the humanoid one with a 0.25 outer layer over body, arms and legs. */
    public static MeshDefinition createMeshStandIn(boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(0), 0);
        float arm = slim ? 3 : 4;
        mesh.addStandIn("right_arm", box(-arm + 1, -2, -2, arm, 12, 4, 0, -5, 2, 0));
        mesh.addStandIn("left_arm", box(-1, -2, -2, arm, 12, 4, 0, 5, 2, 0));
        mesh.addStandIn("right_sleeve", box(-arm + 1, -2, -2, arm, 12, 4, 0.25F, -5, 2, 0));
        mesh.addStandIn("left_sleeve", box(-1, -2, -2, arm, 12, 4, 0.25F, 5, 2, 0));
        mesh.addStandIn("right_pants", box(-2, 0, -2, 4, 12, 4, 0.25F, -1.9F, 12, 0));
        mesh.addStandIn("left_pants", box(-2, 0, -2, 4, 12, 4, 0.25F, 1.9F, 12, 0));
        mesh.addStandIn("jacket", box(-4, 0, -2, 8, 12, 4, 0.25F, 0, 0, 0));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg, leftSleeve, rightSleeve, leftPants, rightPants, jacket);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        leftSleeve.copyFrom(leftArm);
        rightSleeve.copyFrom(rightArm);
        leftPants.copyFrom(leftLeg);
        rightPants.copyFrom(rightLeg);
        jacket.copyFrom(body);
    }

    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        ModelPart part = arm == HumanoidArm.RIGHT ? rightArm : leftArm;
        float shift = slim ? 0.5F : 0;
        part.x += arm == HumanoidArm.RIGHT ? shift : -shift;
        part.translateAndRotate(pose);
        part.x -= arm == HumanoidArm.RIGHT ? shift : -shift;
    }
}
