/*
 * Renders the altar block entity through GeckoLib with AltarModel, stacks AltarGlow on top, keeps
 * it visible from far away and widens its culling box for the oversized model.
 */
package com.oblelin.client.render;

import com.oblelin.block.AltarBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** Renders the Altar block entity. */
public class AltarRenderer extends GeoBlockRenderer<AltarBlockEntity> {

    public AltarRenderer(BlockEntityRendererProvider.Context context) {
        super(new AltarModel());
        // The layer gets this renderer so it can ask it for the altar's texture.
        addRenderLayer(new AltarGlow(this));
    }

    /** How far away, in blocks, the altar is still rendered. */
    public int getViewDistance() {
        return 128;
    }

    /**
     * The model is larger than its block: the box spans two blocks out on each side and
     * five blocks up, so the altar isn't culled while any of it is in view.
     */
    @Override
    public AABB getRenderBoundingBox(AltarBlockEntity altar) {
        BlockPos p = altar.getBlockPos();
        // For an altar at (10, 64, -3) the box runs from (8, 64, -5) to (13, 69, 0). That makes it
        // five blocks wide on X and Z, centred on the block, and five tall from the block's base.
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2, p.getX() + 3, p.getY() + 5, p.getZ() + 3);
    }
}
