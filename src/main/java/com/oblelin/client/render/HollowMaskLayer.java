/*
 * Draws a player's hollow mask on top of the player model, attached to the head. render looks up
 * the mask for the player and stops when there is nothing visible to draw. Otherwise it pushes the
 * head's transform, records that matrix with HollowMaskVisuals and paints the model for the mask's
 * variant and current animation.
 */
package com.oblelin.client.render;

import com.oblelin.client.HollowMaskVisuals;
import com.oblelin.entity.HollowMaskEntity;
import com.oblelin.entity.HollowMaskShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public class HollowMaskLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public HollowMaskLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch) {
        HollowMaskEntity mask = HollowMaskVisuals.maskOf(player);
        //Hide during invisibility/spectate, or our own first-person view (inside the head).
        if (mask == null || player.isInvisible() || player.isSpectator() || ownFirstPerson(player)) {
            return;
        }

        HollowMaskShape.Pose animation = mask.pose(partialTick);
        // No pose, or the shatter animation, means this layer draws nothing for the mask.
        if (animation == null || animation.animation().equals("shatter")) {
            return;
        }

        HollowMaskModel model = HollowMaskModel.get();
        // HollowMaskModel.get() can return null; the layer then skips drawing.
        if (model == null) {
            return;
        }

        pose.pushPose();
        //Follows the head's transform; restore the stack for the other layers.
        this.getParentModel().head.translateAndRotate(pose);
        HollowMaskVisuals.rememberHead(mask, pose.last().pose());

        MaskPaint.paint(model, pose.last(), buffers, mask.getVariant(), animation, light);
        pose.popPose();
    }

    public static boolean ownFirstPerson(AbstractClientPlayer player) {
        // True only when this player is the camera entity and the camera is in a first-person
        // mode.
        Minecraft minecraft = Minecraft.getInstance();
        return player == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson();
    }
}
