// Stand-in for Minecraft's client: the block entity renderers by type; draws the ones in view.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Host-only: builds every registered block entity renderer. */
    public void createRenderersStandIn(BlockEntityRendererProvider.Context context) {
        renderers.clear();
        BlockEntityRenderers.PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Draws the block entity when a renderer exists and the camera is within its view distance; true when drawn. */
    public <E extends BlockEntity> boolean render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return false;
        BlockPos pos = blockEntity.getBlockPos();
        Vec3 cam = camera.getPosition();
        if (!Vec3.atCenterOf(pos).closerThan(cam, renderer.getViewDistance())) return false;
        pose.pushPose();
        pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        renderer.render(blockEntity, partialTick, pose, buffers, LevelRenderer.getLightColor(blockEntity.getLevel(), pos), OverlayTexture.NO_OVERLAY);
        pose.popPose();
        return true;
    }
}
