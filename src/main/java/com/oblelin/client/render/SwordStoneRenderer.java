/*
 * Draws the Excalibur item inside the sword-stone block entity when the block state's SWORD flag
 * is true, and draws nothing otherwise. The pose is built in the order translate, rotate, scale,
 * so the offsets stay in block units while only the item is drawn at 0.7 size.
 */
package com.oblelin.client.render;

import com.oblelin.block.SwordStoneEntity;
import com.oblelin.item.SwordStone;
import com.oblelin.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Shows Excalibur stuck point-down in the stone while the block's
 * {@link SwordStone#SWORD} property says the sword is there.
 */
public class SwordStoneRenderer implements BlockEntityRenderer<SwordStoneEntity> {
    /** Item render scale. */
    private static final float SCALE = 0.7f;
    /** Height of the sword's point above the block, before scaling. */
    private static final float POINT = 1.463f;
    /** How far the sword is sunk into the stone. */
    private static final float SUNK = -0.25f;

    private final ItemRenderer items;
    private ItemStack sword;

    public SwordStoneRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(SwordStoneEntity entity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (!entity.getBlockState().getValue(SwordStone.SWORD)) return;
        // Created lazily once and then reused for every stone this renderer draws; the stack is
        // only used for drawing.
        if (sword == null) sword = new ItemStack(ModItems.EXCALIBUR.get());

        // Light from the block above the stone, since the stone itself is solid.
        Level level = entity.getLevel();
        // Without a level, this falls back to the light the caller packed for the stone.
        int light = level == null
                ? packedLight
                : LevelRenderer.getLightColor(level, entity.getBlockPos().above());
        poseStack.pushPose();
        // The pivot sits at the block's centre, 1.463 × 0.7 − 0.25 ≈ 0.774 above its base: the
        // scaled point height minus the sunk depth.
        poseStack.translate(0.5F, POINT * SCALE + SUNK, 0.5F);
        // Turn the blade diagonal and flip it point-down.
        poseStack.mulPose(Axis.YP.rotationDegrees(45f));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180f));
        // Scaling comes last, so the translation stays in block units and only the item geometry
        // shrinks to 0.7.
        poseStack.scale(SCALE, SCALE, SCALE);
        items.renderStatic(sword, ItemDisplayContext.NONE, light,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, entity.getLevel(), 0);
        poseStack.popPose();
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(SwordStoneEntity entity) {
        BlockPos pos = entity.getBlockPos();
        // Covers a 3×3 area three blocks tall around and above the stone, so the sword, which
        // reaches above the block, is not culled when the block itself is off screen.
        return new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1,
                pos.getX() + 2, pos.getY() + 3, pos.getZ() + 2);
    }
}
