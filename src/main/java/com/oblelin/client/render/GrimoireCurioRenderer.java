/*
 * Draws the worn Anti-Magic Grimoire on the wearer's body, hanging at the right hip, following the
 * body's pose the way WheelCurioRenderer follows the head.
 */
package com.oblelin.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Renders the grimoire at the wearer's hip. */
public class GrimoireCurioRenderer implements ICurioRenderer {

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slot,
            PoseStack poseStack, RenderLayerParent<T, M> layerParent, MultiBufferSource buffers,
            int packedLight, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Only humanoid models have a body part to follow.
        if (!(layerParent.getModel() instanceof HumanoidModel<?> humanoid) || slot.entity() == null) return;
        LivingEntity wearer = slot.entity();

        poseStack.pushPose();
        humanoid.body.translateAndRotate(poseStack);
        // Beside the right hip, in model pixels: 5 out, 10 down, and turned to lie flat on the side.
        poseStack.translate(-5.0 / 16.0, 10.0 / 16.0, 0.0);
        poseStack.mulPose(Axis.YP.rotationDegrees(90f));
        poseStack.scale(0.5f, 0.5f, 0.5f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE,
                packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffers, wearer.level(), 0);
        poseStack.popPose();
    }
}
