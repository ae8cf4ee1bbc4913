// Stand-in for Minecraft: finds paths for a mob and walks them through its move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Mth.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        // Builds a fresh path on each call; Minecraft returns the current path when its target is
        // unchanged and refuses while the mob cannot update paths.
        float range = (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        int r = (int) range + 8;
        BlockPos at = mob.blockPosition();
        PathNavigationRegion region = new PathNavigationRegion(level, at.offset(-r, -r, -r), at.offset(r, r, r));
        return pathFinder.findPath(region, mob, Set.of(target), range, accuracy, 1.0F);
    }

    @Nullable
    public Path createPath(Entity target, int accuracy) { return createPath(target.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed); }
    public boolean moveTo(Entity target, double speed) { return moveTo(createPath(target, 1), speed); }

    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        speedModifier = speed;
        return true;
    }

    @Nullable public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }

    public void tick() {
        if (isDone()) return;
        followThePath();
        if (!isDone()) {
            BlockPos next = path.getNextNodePos();
            mob.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, speedModifier);
        }
    }

    /**
     * No stuck detection here, so the path is never abandoned on its own; Minecraft gives up after
     * the mob stops making progress.
     */
    protected void followThePath() {
        Vec3 at = mob.position();
        float reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos next = path.getNextNodePos();
        if (Math.abs(at.x - (next.getX() + 0.5)) < reach && Math.abs(at.z - (next.getZ() + 0.5)) < reach && Math.abs(at.y - next.getY()) < 1.0) {
            path.advance();
        }
    }
}
