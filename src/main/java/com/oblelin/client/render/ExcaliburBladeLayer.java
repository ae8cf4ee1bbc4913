/*
 * Draws the golden Excalibur glow and aura around a player. In third person it runs as a render
 * layer on the player model; in first person, other code calls heldAura and firstPerson. Every
 * path moves the PoseStack onto the item's baked display transform with inModel. shine then draws
 * the glow model full-bright, and draw adds two crossed textured sheets, both sized by the aura
 * strength from ExcaliburVisuals. All paths return during a shader pack's shadow pass, and the
 * render types switch on whether shaders are on.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.ExcaliburVisuals;
import com.oblelin.client.ShaderCompat;
import com.oblelin.item.ExcaliburItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The blade glow + aura on the third-person player, tracking the held item.
 *
 * <p>When PlayerAnimator is animating the player ({@link IAnimatedPlayer}), the rotation and position
 * of the {@code leftItem}/{@code rightItem} part from {@link AnimationApplier#get3DTransform} are
 * applied so the glow follows the animated item.
 */
public class ExcaliburBladeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    /**
     * Texture used by the aura sheets in draw; under shaders it goes through GlowLayers.straight
     * first.
     */
    private static final ResourceLocation GLOW = ObleLinCommon.id("textures/entity/excalibur/blade_glow.png");
    /** Bottom of the aura sheets, in item model space. */
    private static final float FROM = -0.21875f;
    /** Top of the aura sheets, in item model space. */
    private static final float TO = 2.1875f;
    /** Half the width of each aura sheet around the item's centre. */
    private static final float HALF = 0.375f;

    public ExcaliburBladeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch)
    {
        // Only the main hand is checked, so an Excalibur held in the off hand gets no third-person
        // glow from this layer.
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof ExcaliburItem) || player.isInvisible()) return;
        if (ShaderCompat.isShadowPass()) return;

        boolean leftArm = player.getMainArm() == HumanoidArm.LEFT;

        poseStack.pushPose();

        this.getParentModel().translateToHand(player.getMainArm(), poseStack);

        // These two rotations and the offset of ±1/16, 0.125, -0.625 match the vanilla
        // third-person held-item placement; the sideways sign flips for a left main arm so the
        // glow sits in the correct hand.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        poseStack.translate((leftArm ? -1 : 1) / 16f, 0.125f, -0.625f);

        // PlayerAnimator: apply the item part's offset and rotation.
        if (player instanceof IAnimatedPlayer anim && anim.playerAnimator_getAnimation().isActive())
        {
            AnimationApplier apl = anim.playerAnimator_getAnimation();
            String part = leftArm ? "leftItem" : "rightItem";
            Vec3f rot = apl.get3DTransform(part, TransformType.ROTATION, Vec3f.ZERO);
            Vec3f off = apl.get3DTransform(part, TransformType.POSITION, Vec3f.ZERO).scale(1f / 16f);
            poseStack.translate(off.getX(), off.getY(), off.getZ());
            poseStack.mulPose(Axis.ZP.rotation(rot.getZ()));
            poseStack.mulPose(Axis.YP.rotation(rot.getY()));
            poseStack.mulPose(Axis.XP.rotation(rot.getX()));
        }

        // The left-hand context and mirror flag are used when the main arm is left, keeping the
        // item transform in step with the hand chosen above.
        inModel(poseStack, stack, player, leftArm ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, leftArm);

        ExcaliburVisuals.blade(player, poseStack.last().pose(), partialTick);

        // One aura strength feeds both passes, and each returns early at 0.01 or below; both draw
        // in the same pose after the blade has been drawn.
        float auraW = ExcaliburVisuals.aura(player, partialTick);
        shine(poseStack.last(), bufferSource, auraW);
        draw(poseStack.last(), bufferSource, auraW);

        poseStack.popPose();
    }

    /** Pose onto the item's baked display transform for {@code ctx}, centred on the item. */
    public static void inModel(PoseStack poseStack, ItemStack stack, AbstractClientPlayer player, ItemDisplayContext ctx, boolean applyLeftHandTransform)
    {
        // Passing the level, the player and its id lets item overrides choose the model variant
        // for this exact stack and holder.
        BakedModel item = Minecraft.getInstance().getItemRenderer()
                .getModel(stack, player.level(), player, player.getId());
        item.applyTransform(ctx, poseStack, applyLeftHandTransform);
        // Item quads span 0 to 1 on each axis, so this places the item's centre at the transform
        // origin, as the item renderer does; draw's cs = 0.5 is that same centre in model-local
        // coordinates.
        poseStack.translate(-0.5f, -0.5f, -0.5f); // centre the item
    }

    /**
     * The wielder's own aura on the held item in first person. Draws the shine, and the aura sheets
     * unless a Photon or Makeup shader pack is active.
     */
    public static void heldAura(PoseStack viewMatrix, MultiBufferSource bufferSource,
                                AbstractClientPlayer player, ItemStack stack, boolean shootingArm, float partialTick)
    {
        if (ShaderCompat.isShadowPass()) return;
        float aura = ExcaliburVisuals.aura(player, partialTick);
        // The item type is not checked here, so callers must pass an Excalibur stack; a weak aura
        // draws nothing and leaves the pose stack untouched.
        if (aura <= 0.01f) return;

        viewMatrix.pushPose();
        // A true shootingArm selects the right-hand context; otherwise the left-hand context is
        // used, with the left-hand mirror enabled.
        inModel(viewMatrix, stack, player,
                shootingArm ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !shootingArm);
        shine(viewMatrix.last(), bufferSource, aura * 0.8f);
        // Only the sheets depend on the pack name; the shine is drawn under every pack.
        if (!ShaderCompat.packNameHas("photon") && !ShaderCompat.packNameHas("makeup"))
            draw(viewMatrix.last(), bufferSource, aura * 0.8f);
        viewMatrix.popPose();
    }

    /**
     * The first-person aura sheets on the item held in the main hand, following the hand's swing and
     * equip pose. Skipped under Photon or Makeup shader packs.
     */
    public static void firstPerson(PoseStack poseStack, MultiBufferSource bufferSource, AbstractClientPlayer player,
                                   InteractionHand hand, ItemStack stack, float swingProgress, float equipProgress,
                                   float partialTick)
    {
        // Each check returns before pushPose, so an early exit never leaves the pose stack
        // unbalanced.
        if (hand != InteractionHand.MAIN_HAND || !(stack.getItem() instanceof ExcaliburItem)) return;
        if (player.isInvisible()) return;
        if (ShaderCompat.isShadowPass()) return;
        float frontAura = ExcaliburVisuals.aura(player, partialTick);
        if (frontAura <= 0.01f) return;
        boolean packGlow = ShaderCompat.packNameHas("photon") || ShaderCompat.packNameHas("makeup");
        if (packGlow) return;
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        int side = right ? 1 : -1;
        // True while the player is still using an item in this hand; the swing offset and rotation
        // are then skipped, so the aura does not sway during the use pose.
        boolean consumingItem = player.isUsingItem() && player.getUseItemRemainingTicks() > 0
                && player.getUsedItemHand() == hand;

        poseStack.pushPose();
        if (!consumingItem)
        {
            // The swing bob/sweep.
            float f = Mth.sqrt(swingProgress);
            poseStack.translate(side * -0.4f * Mth.sin(f * (float) Math.PI),
                    0.2f * Mth.sin(f * ((float) Math.PI * 2f)),
                    -0.2f * Mth.sin(swingProgress * (float) Math.PI));
        }
        // Base hand position: a full equipProgress of 1 lowers y from -0.52 to -1.12, and the side
        // factor mirrors x for a left main arm.
        poseStack.translate(side * 0.56f, -0.52f + equipProgress * -0.6f, -0.72f);
        if (!consumingItem)
        {
            // The swing rotation.
            float early = Mth.sin(swingProgress * swingProgress * (float) Math.PI);
            float through = Mth.sin(Mth.sqrt(swingProgress) * (float) Math.PI);
            poseStack.mulPose(Axis.YP.rotationDegrees(side * (45 + early * -20)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * through * -20));
            poseStack.mulPose(Axis.XP.rotationDegrees(through * -80));
            poseStack.mulPose(Axis.YP.rotationDegrees(side * -45));
        }
        inModel(poseStack, stack, player,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right);
        // Only the sheets are drawn here, not the shine, at 80% of the aura strength.
        draw(poseStack.last(), bufferSource, frontAura * 0.8f);
        poseStack.popPose();
    }

    /** Raises the block light of a packed light value to at least 12, keeping its sky light. */
    public static int lit(int light)
    {
        // Example: block 5 with sky 10 becomes block 12 with sky 10, while block 14 stays 14; sky
        // light always passes through unchanged.
        int block = Math.max(LightTexture.block(light), 12);
        return LightTexture.pack(block, LightTexture.sky(light));
    }

    /**
     * Draws the glow model full-bright: translucent emissive with shader packs, the eyes layer
     * otherwise.
     */
    private static void shine(PoseStack.Pose pose, MultiBufferSource bufferSource, float w)
    {
        if (w <= 0.01f) return;
        // Brightness rises linearly from 0.45 toward 0.9 as w goes from 0 to 1, and clamps at 1
        // once w reaches about 1.22; for example, w = 0.5 gives 0.675.
        float b = Math.min(1f, 0.45f + 0.45f * w);
        if (ShaderCompat.shadersOn())
        {
            // Both branches draw against the block atlas, since the glow model's baked quads are
            // textured from it. With shaders the colour stays white and the brightness goes into
            // alpha (b × 0.8); without shaders it goes into the colour at full alpha.
            VertexConsumer vc = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS));
            ExcaliburGlowModel.draw(pose, vc, 1, 1, 1, b * 0.8f, LightTexture.FULL_BRIGHT);
        }
        else
        {
            VertexConsumer vc = bufferSource.getBuffer(RenderType.eyes(TextureAtlas.LOCATION_BLOCKS));
            ExcaliburGlowModel.draw(pose, vc, b, b, b, 1, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * The aura: two crossed sheets of the glow texture through the item's centre, tinted gold.
     * Under shader packs the sheets are single-sided and translucent emissive; otherwise they are
     * double-sided on the eyes layer with the colour scaled by the alpha.
     */
    private static void draw(PoseStack.Pose pose, MultiBufferSource bufferSource, float w)
    {
        if (w <= 0.01f) return;
        boolean packs = ShaderCompat.shadersOn();
        // Gold tint applied to the white glow texture.
        float gr = 1f, gg = 0.86f, gb = 0.5f;
        VertexConsumer vc;
        float a;
        if (packs)
        {
            vc = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(GlowLayers.straight(GLOW)));
            // Worked example for w = 0.5: with shaders, alpha is 0.35 at full gold; without, alpha
            // is 0.5 and the colour becomes (0.5, 0.43, 0.25).
            a = Math.min(1f, w * 0.7f);
        }
        else
        {
            vc = bufferSource.getBuffer(RenderType.eyes(GLOW));
            a = Math.min(1f, w);
            gr *= a; gg *= a; gb *= a; // eyes layer is additive, so fade through the colour
        }

        // The first sheet runs along X at z = 0.5 and the second along Z at x = 0.5, so they cross
        // through the item's centre.
        float cs = 0.5f; // aura centre, model-local
        sheet(vc, pose, cs - HALF, cs, cs + HALF, cs, gr, gg, gb, a, packs);
        sheet(vc, pose, cs, cs - HALF, cs, cs + HALF, gr, gg, gb, a, packs);
    }

    /** One vertical sheet from {@code FROM} to {@code TO}; the back face is added unless {@code oneSide}. */
    private static void sheet(VertexConsumer vc, PoseStack.Pose pose,
                              float startX, float startZ, float endX, float endZ,
                              float r, float g, float b, float a, boolean oneSide)
    {
        VertexHelper.vertex(vc, pose, startX, FROM, startZ, 0, 1, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(vc, pose, endX,   FROM, endZ,   1, 1, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(vc, pose, endX,   TO,   endZ,   1, 0, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(vc, pose, startX, TO,   startZ, 0, 0, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        if (oneSide) return;
        // The same four corners in reverse order form the back face, sharing UVs with the front so
        // the texture lines up from both sides.
        VertexHelper.vertex(vc, pose, startX, TO,   startZ, 0, 0, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(vc, pose, endX,   TO,   endZ,   1, 0, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(vc, pose, endX,   FROM, endZ,   1, 1, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(vc, pose, startX, FROM, startZ, 0, 1, r, g, b, a, LightTexture.FULL_BRIGHT, 0, 1, 0);
    }
}
