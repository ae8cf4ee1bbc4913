// Stand-in for Minecraft: walking: a mob stands where its body fits over a solid block, steps up one block and drops up to three.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final int MAX_DROP = 3;

    @Override
    protected List<BlockPos> neighbours(BlockPos at) {
        List<BlockPos> out = new ArrayList<>();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = at.relative(side);
            if (canStand(next)) out.add(next);
            else if (fits(at.above()) && canStand(next.above())) out.add(next.above());
            else if (fits(next)) {
                for (int down = 1; down <= MAX_DROP; down++) {
                    BlockPos low = next.below(down);
                    if (canStand(low)) { out.add(low); break; }
                    if (!fits(low)) break;
                }
            }
        }
        return out;
    }

    boolean canStand(BlockPos feet) { return fits(feet) && level.getBlockState(feet.below()).blocksMotion(); }

    /** Whether the mob's body, centred on the block, is free of blocks that stop motion. */
    boolean fits(BlockPos feet) {
        int half = (entityWidth - 1) / 2;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = -half; x < entityWidth - half; x++)
            for (int z = -half; z < entityDepth - half; z++)
                for (int y = 0; y < entityHeight; y++)
                    if (level.getBlockState(at.set(feet.getX() + x, feet.getY() + y, feet.getZ() + z)).blocksMotion()) return false;
        return true;
    }
}
