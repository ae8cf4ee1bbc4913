// Stand-in for Minecraft: what a ray through the blocks stops at.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored here; Minecraft builds the collision context from it.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        CollisionContext ctx = CollisionContext.empty();
        // VISUAL gets the collision shape here; Minecraft uses the visual shape.
        return block == Block.OUTLINE ? state.getShape(level, pos, ctx) : state.getCollisionShape(level, pos, ctx);
    }

    public boolean isFluidHit(FluidState state) { return fluid == Fluid.ANY && !state.isEmpty(); }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid { NONE, ANY }
}
