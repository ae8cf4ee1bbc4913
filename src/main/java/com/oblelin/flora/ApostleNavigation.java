/*
 * Ground navigation for the apostle. createPathFinder installs a walk evaluator that can pass
 * doors and caps the clearance it asks for at 3 by 3 by 3 blocks. Each followThePath first
 * advances past path points already under his widened footprint, then hands over to the base
 * class.
 */
package com.oblelin.flora;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

/**
 * Ground navigation for the apostle: it passes doors, paths with a clearance capped at
 * {@link #PATH_WIDTH_BLOCKS} by {@link #PATH_HEIGHT_BLOCKS}, and skips path points that already
 * lie under his body.
 */
public class ApostleNavigation extends GroundPathNavigation {
    /** Largest clearance the pathfinder asks for, in blocks. */
    private static final int PATH_WIDTH_BLOCKS = 3;
    private static final int PATH_HEIGHT_BLOCKS = 3;

    /** Margin past the body before a path point stops counting as "already underfoot". */
    private static final double BODY_MARGIN_BLOCKS = 0.5;

    /** Offset from a block's corner to its center. */
    private static final double HALF_BLOCK = 0.5;

    public ApostleNavigation(Mob apostle, Level level) {
        super(apostle, level);
    }

    @Override
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        // Kept in the navigation's nodeEvaluator field so the same evaluator serves the PathFinder
        // built here.
        this.nodeEvaluator = new NarrowWalkNodeEvaluator();
        this.nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
    }

    @Override
    protected void followThePath() {
        // Skipping first lets the base class steer toward the first point that is actually outside
        // his body.
        skipPointsUnderTheBody();
        super.followThePath();
    }

    /**
     * Advances past path points whose block center lies within the body's footprint, stopping at
     * the first point outside it and never skipping the last point.
     */
    private void skipPointsUnderTheBody() {
        // For example, a body spanning x 10 to 14 becomes 9.5 to 14.5. A point at block x 14
        // (centre 14.5) counts as underfoot, but block 15 (centre 15.5) does not.
        AABB body = this.mob.getBoundingBox().inflate(BODY_MARGIN_BLOCKS, 0.0, BODY_MARGIN_BLOCKS);
        // Stopping before the last node leaves the final point for the base class to reach.
        while (this.path != null && !this.path.isDone() && this.path.getNextNodeIndex() < this.path.getNodeCount() - 1) {
            BlockPos point = this.path.getNextNodePos();
            double atX = point.getX() + HALF_BLOCK;
            double atZ = point.getZ() + HALF_BLOCK;
            // Only x and z are compared; a point's height does not matter.
            if (atX < body.minX || atX > body.maxX || atZ < body.minZ || atZ > body.maxZ) {
                return;
            }
            this.path.advance();
        }
    }

    /** The evaluator can only NARROW the clearance: a smaller mob keeps its own dimensions. */
    private static final class NarrowWalkNodeEvaluator extends WalkNodeEvaluator {
        @Override
        public void prepare(PathNavigationRegion level, Mob mob) {
            super.prepare(level, mob);
            // For example, a width of 5 becomes 3, while a width of 1 stays 1.
            this.entityWidth = Math.min(this.entityWidth, PATH_WIDTH_BLOCKS);
            this.entityDepth = Math.min(this.entityDepth, PATH_WIDTH_BLOCKS);
            this.entityHeight = Math.min(this.entityHeight, PATH_HEIGHT_BLOCKS);
        }
    }
}
