// Stand-in for Minecraft: an A* search over the positions the node evaluator allows.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * The path from the mob to the nearest target, ending within reach of it; when none is found in range,
     * the path to the visited position closest to a target, marked as not reaching it.
     */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int reach, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            BlockPos start = mob.blockPosition();
            Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
            Map<BlockPos, Double> cost = new HashMap<>();
            PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Double.compare((double) a[1], (double) b[1]));
            cost.put(start, 0.0);
            open.add(new Object[] {start, estimate(start, targets)});
            BlockPos best = start;
            double bestLeft = estimate(start, targets);
            int visited = 0, limit = (int) (maxVisitedNodes * searchDepthMultiplier);
            while (!open.isEmpty() && visited++ < limit) {
                BlockPos at = (BlockPos) open.poll()[0];
                double left = estimate(at, targets);
                if (left < bestLeft) { bestLeft = left; best = at; }
                // Reach is checked against straight-line distance here; Minecraft compares the
                // Manhattan distance to the reach.
                if (left <= reach) return build(cameFrom, at, true);
                for (BlockPos next : nodeEvaluator.neighbours(at)) {
                    if (Math.sqrt(next.distSqr(start)) > maxRange) continue;
                    // Each step costs only its straight-line length; Minecraft also adds the
                    // evaluator's per-node cost penalty.
                    double through = cost.get(at) + Math.sqrt(next.distSqr(at));
                    if (through < cost.getOrDefault(next, Double.MAX_VALUE)) {
                        cost.put(next, through);
                        cameFrom.put(next, at);
                        open.add(new Object[] {next, through + estimate(next, targets)});
                    }
                }
            }
            return build(cameFrom, best, false);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static double estimate(BlockPos at, Set<BlockPos> targets) {
        double nearest = Double.MAX_VALUE;
        for (BlockPos target : targets) nearest = Math.min(nearest, Math.sqrt(at.distSqr(target)));
        return nearest;
    }

    private static Path build(Map<BlockPos, BlockPos> cameFrom, BlockPos end, boolean reached) {
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos at = end; at != null; at = cameFrom.get(at)) nodes.add(at);
        Collections.reverse(nodes);
        return new Path(nodes, reached);
    }
}
