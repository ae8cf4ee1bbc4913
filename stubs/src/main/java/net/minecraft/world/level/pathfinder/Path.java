// Stand-in for Minecraft: a found path, the block positions to walk through in order.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    /**
     * Holds plain positions where Minecraft's Path holds Node objects and a target.
     */
    private final List<BlockPos> nodes;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public boolean canReach() { return reached; }


    public void advance() { nextNodeIndex++; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex); }
}
