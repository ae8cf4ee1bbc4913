// Stand-in for Minecraft's client: the player renderer, one per skin model.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(LayerDefinition.create(PlayerModel.createMeshStandIn(slim), 64, 64).bakeRoot(), slim), 0.5F);
        // Only the armour layer is added here; Minecraft's player renderer also adds layers such
        // as held items, cape, elytra and stuck arrows.
        addLayer(new HumanoidArmorLayer<>(this, armour(0.5F), armour(1.0F)));
    }

    private static HumanoidModel.ArmPose armPose(AbstractClientPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack).getArmPose(player, hand, stack);
        // Falls back to ITEM without the use-animation checks that Minecraft makes for bows,
        // crossbows, shields and the like.
        return pose != null ? pose : HumanoidModel.ArmPose.ITEM;
    }

    private static HumanoidModel<AbstractClientPlayer> armour(float grow) {
        return new HumanoidModel<>(LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(grow), 0), 64, 32).bakeRoot());
    }

    @Override
    public void render(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, partialTick, pose)).isCanceled()) return;
        boolean rightMain = player.getMainArm() == HumanoidArm.RIGHT;
        HumanoidModel.ArmPose main = armPose(player, InteractionHand.MAIN_HAND), off = armPose(player, InteractionHand.OFF_HAND);
        // Only the arm poses are set here, unlike Minecraft, which also sets crouching and
        // skin-part visibility before drawing.
        model.rightArmPose = rightMain ? main : off;
        model.leftArmPose = rightMain ? off : main;
        super.render(player, yaw, partialTick, pose, buffers, light);
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.leftArm, model.leftSleeve);
    }

    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        model.attackTime = 0;
        model.crouching = false;
        model.setupAnim(player, 0, 0, 0, 0, 0);
        arm.xRot = 0;
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(player)));
        arm.render(pose, consumer, light, OverlayTexture.NO_OVERLAY);
        sleeve.xRot = 0;
        sleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player))), light, OverlayTexture.NO_OVERLAY);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }
}
