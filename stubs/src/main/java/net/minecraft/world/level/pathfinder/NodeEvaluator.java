// Stand-in for Minecraft: decides which block positions a mob may stand on and step between.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathNavigationRegion level;
    protected Mob mob;
    protected int entityWidth, entityHeight, entityDepth;
    protected boolean canPassDoors, canOpenDoors;

    public void prepare(PathNavigationRegion level, Mob mob) {
        this.level = level;
        this.mob = mob;
        entityWidth = Mth.floor(mob.getBbWidth() + 1.0F);
        entityHeight = Mth.floor(mob.getBbHeight() + 1.0F);
        entityDepth = Mth.floor(mob.getBbWidth() + 1.0F);
    }

    public void done() {
        level = null;
        mob = null;
    }

    public void setCanPassDoors(boolean on) { canPassDoors = on; }

    public void setCanOpenDoors(boolean on) { canOpenDoors = on; }

    /** The positions one step away from this one that the mob can stand at. */
    protected abstract List<BlockPos> neighbours(BlockPos at);
}
