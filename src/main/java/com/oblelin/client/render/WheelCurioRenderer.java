/*
 * Draws the worn wheel item attached to the wearer's head and eases its rotation whenever the
 * item's notch count changes. render turns the notch count into a target angle and asks angle for
 * the eased angle. That state is kept per entity id in a static map shared by all wearers, and
 * clearForNewSession empties it.
 */
package com.oblelin.client.render;

import com.oblelin.item.WheelItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Renders the wheel above the wearer's head, easing its turn between notches. */
public class WheelCurioRenderer implements ICurioRenderer {
    /** Ticks an eased turn takes. */
    private static final float TURN_TICKS = 12f;
    /** Degrees turned per notch. */
    private static final float NOTCH_DEGREES = 45f;
    /** Per-entity turn state {from, to, start time}, keyed by entity id. */
    private static final Map<Integer, float[]> TURNS = new HashMap<>();

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slot,
            PoseStack poseStack, RenderLayerParent<T, M> layerParent, MultiBufferSource buffers,
            int packedLight, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // Only humanoid models have a head part to follow.
        if (!(layerParent.getModel() instanceof HumanoidModel<?> humanoid) || slot.entity() == null) return;
        LivingEntity wearer = slot.entity();
        float now = wearer.level().getGameTime() + partialTicks;
        // The target angle is the notch count times 45, so three notches aim at 135 degrees.
        float angle = angle(wearer.getId(), WheelItem.notches(stack) * NOTCH_DEGREES, now);

        poseStack.pushPose();
        humanoid.head.translateAndRotate(poseStack);
        // Hover above the head with a slight bob.
        poseStack.translate(0.0, -(13.0 + Mth.sin(now * 0.12F) * 0.25) / 16.0, 0.0);
        poseStack.mulPose(Axis.XP.rotationDegrees(180f));
        poseStack.mulPose(Axis.YP.rotationDegrees(angle));
        poseStack.scale(1.15f, 1.15f, 1.15f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE,
                packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffers, wearer.level(), 0);
        poseStack.popPose();
    }

    private static float angle(int id, float target, float now) {
        // Keeps the map from growing without bound.
        if (TURNS.size() > 128) TURNS.clear();
        float[] turn = TURNS.get(id);
        if (turn == null) {
            turn = new float[]{target, target, now};
            TURNS.put(id, turn);
            // On first sighting the target is shown at once, with no turn.
            return target;
        }
        // Smoothstep from the previous angle to the target.
        float progress = Mth.clamp((now - turn[2]) / TURN_TICKS, 0f, 1f);
        // Smoothstep example: 3 ticks in gives a progress of 0.25 and an eased value of 0.15625; 6
        // ticks in gives 0.5 and 0.5.
        float eased = progress * progress * (3f - 2f * progress);
        float shown = turn[0] + (turn[1] - turn[0]) * eased;
        // A new target restarts the turn from the angle just shown, so a change mid-turn carries
        // on without a jump. At 22.5 degrees into a turn from 0 to 45, a new target of 90 sets
        // from to 22.5, to to 90 and the start to now. This frame still returns the old segment's
        // angle.
        if (turn[1] != target) {
            turn[0] = shown;
            turn[1] = target;
            turn[2] = now;
        }
        return shown;
    }

    /** Drops all turn state. */
    public static void clearForNewSession() {
        TURNS.clear();
    }
}
