// Stand-in for Minecraft: read access to blocks, with a ray walk over them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Walks the blocks the ray passes through in order and stops at the first one whose shape it hits. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 dir = to.subtract(from);
        Direction missFace = facing(dir);
        if (from.equals(to)) return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dir.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / dir.y,
                tdz = sz == 0 ? Double.MAX_VALUE : sz / dir.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - frac(from.x) : frac(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - frac(from.y) : frac(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - frac(from.z) : frac(from.z));
        // Rays crossing more than 8192 blocks end in a miss in this stub; Minecraft's block walk
        // has no step cap.
        for (int steps = 0; steps < 8192; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = hitIn(context, pos, from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
    }

    private static double frac(double v) { return v - Math.floor(v); }

    private static Direction facing(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x < 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return d.y < 0 ? Direction.DOWN : Direction.UP;
        return d.z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    private static Direction faceOf(AABB box, Vec3 at) {
        double e = 1.0E-7;
        if (Math.abs(at.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(at.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(at.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(at.y - box.maxY) < e) return Direction.UP;
        return Math.abs(at.z - box.minZ) < e ? Direction.NORTH : Direction.SOUTH;
    }

    private BlockHitResult hitIn(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        List<AABB> boxes = new ArrayList<>();
        for (AABB box : context.getBlockShape(state, this, pos).toAabbs()) boxes.add(box.move(pos.getX(), pos.getY(), pos.getZ()));
        // Any non-empty fluid is hit as a full cube in this stub, while Minecraft clips the ray
        // against the fluid's own shape, whose top follows the fluid height.
        if (context.isFluidHit(state.getFluidState())) boxes.add(new AABB(pos));
        BlockHitResult best = null;
        double nearest = Double.MAX_VALUE;
        for (AABB box : boxes) {
            if (box.contains(from)) return new BlockHitResult(from, facing(to.subtract(from)).getOpposite(), pos, true);
            Vec3 hit = box.clip(from, to).orElse(null);
            if (hit != null && from.distanceToSqr(hit) < nearest) {
                nearest = from.distanceToSqr(hit);
                best = new BlockHitResult(hit, faceOf(box, hit), pos, false);
            }
        }
        return best;
    }
}
