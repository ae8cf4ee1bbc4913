/*
 * Tests whether a block counts as see-through, meaning it holds any fluid or uses the translucent
 * chunk layer. It also scans the camera's block and then a sparse grid around a point for such
 * blocks, returning on the first hit.
 */
package com.oblelin.client.render;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Checks for fluids and translucent blocks around a point or at the camera.
 */
public final class Translucent {
    private Translucent() {}

    public static boolean is(BlockState state) {
        if (state.isAir()) return false;
        // Waterlogged blocks count too, because only the fluid state is checked, not the block.
        return !state.getFluidState().isEmpty()
                || ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent();
    }

    public static boolean near(Level level, Vec3 centre, float radius) {
        if (level == null) return false;
        // The camera's own block first, then a 3x3x3 grid spaced by radius around the centre.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // isInitialized covers calls made before the camera has been set up.
        if (camera.isInitialized() && is(level.getBlockState(camera.getBlockPosition()))) return true;
        BlockPos.MutableBlockPos spot = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Samples the corners, edges and centre of a cube of half-width radius. With a
                    // centre x of 10.5 and a radius of 2, the x values are 8, 10 and 12. A radius
                    // of 0 checks the same block 27 times.
                    spot.set(Math.floor(centre.x + dx * radius),
                            Math.floor(centre.y + dy * radius),
                            Math.floor(centre.z + dz * radius));
                    if (is(level.getBlockState(spot))) return true;
                }
            }
        }
        return false;
    }
}
