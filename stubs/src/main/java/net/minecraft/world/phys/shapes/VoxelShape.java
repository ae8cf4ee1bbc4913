// Stand-in for Minecraft: a block shape as a union of boxes in block-local units (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB box : boxes) out = out.minmax(box);
        return out;
    }

    /**
     * An empty shape throws here through bounds(). Minecraft gives positive infinity from min and
     * negative infinity from max.
     */
    public double min(Direction.Axis axis) { return axis == Direction.Axis.X ? bounds().minX : axis == Direction.Axis.Y ? bounds().minY : bounds().minZ; }

    public double max(Direction.Axis axis) { return axis == Direction.Axis.X ? bounds().maxX : axis == Direction.Axis.Y ? bounds().maxY : bounds().maxZ; }

    public VoxelShape optimize() { return this; }
}
