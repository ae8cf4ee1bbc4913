// Stand-in for Minecraft: a mob opens a door on its path and, if asked, closes it behind.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Path;

public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos = BlockPos.ZERO;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    private boolean isDoor(BlockPos pos) {
        BlockState s = mob.level().getBlockState(pos);
        // Any block with an open property whose id ends in _door counts, iron doors included;
        // Minecraft lets mobs open only doors a hand can open.
        return s.hasProperty(BlockStateProperties.OPEN) && s.getBlock().getDescriptionId().endsWith("_door");
    }

    private void setOpen(boolean open) {
        BlockState s = mob.level().getBlockState(doorPos);
        if (s.hasProperty(BlockStateProperties.OPEN) && s.getValue(BlockStateProperties.OPEN) != open) {
            mob.level().setBlock(doorPos, s.setValue(BlockStateProperties.OPEN, open), Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean canUse() {
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone() || !mob.horizontalCollision) return false;
        for (BlockPos p : new BlockPos[] {path.getNextNodePos(), mob.blockPosition()}) {
            if (mob.distanceToSqr(p.getX() + 0.5, mob.getY(), p.getZ() + 0.5) <= 2.25 && isDoor(p)) {
                doorPos = p;
                return true;
            }
        }
        return false;
    }

    @Override public boolean canContinueToUse() { return closeDoor && forgetTime > 0; }

    @Override
    public void start() {
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void stop() { if (closeDoor) setOpen(false); }

    @Override
    public void tick() { forgetTime--; }
}
