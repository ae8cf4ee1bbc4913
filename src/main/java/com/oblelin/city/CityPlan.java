/*
 * Holds the city as a fixed grid over x and z from -HALF to HALF and y from -BELOW to TOP - 1,
 * where each cell is a short number indexing a shared list of block states. set adds a state to
 * the list the first time it appears and records its number in a map so repeats reuse it; get
 * turns the number back into a state. Builders fill the grid through set, air and box and read it
 * back through empty, solid and top. join reads neighbours as they currently are, so it belongs
 * after the bars and their surroundings are placed.
 */
package com.oblelin.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The city, built in memory before a single block is set.
 *
 * Cells hold numbers into a list of states rather than the states themselves, and zero means the plan leaves that
 * cell alone, so the array starts out empty.
 */
public final class CityPlan {
    /** How far the city reaches from the altar, north and south and east and west. */
    public static final int HALF = 50;

    /**
     * 101 cells across: HALF on each side plus the altar's own column.
     */
    public static final int SIZE = HALF * 2 + 1;

    /** How far the city sinks below the altar. */
    public static final int BELOW = 8;

    /**
     * Layers stored per column; index assumes this equals BELOW + TOP.
     */
    public static final int TALL = BELOW + CityPlan.TOP;

    /** How far the city reaches above the altar, exclusive. */
    public static final int TOP = 48;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * 101 × 56 × 101 = 571,256 cells, all zero and so untouched at the start.
     */
    private final short[] cells = new short[SIZE * TALL * SIZE];
    private final List<BlockState> states = new ArrayList<>();
    private final Map<BlockState, Short> numbers = new HashMap<>();

    /** Positions relative to the altar where the plan put a reward chest. */
    public final List<int[]> chests = new ArrayList<>();

    public CityPlan() {
        // Takes number zero, so a cell never set reads back as null.
        states.add(null);
    }

    public static boolean inside(int x, int y, int z) {
        return x >= -HALF && x <= HALF && z >= -HALF && z <= HALF && y >= -BELOW && y < TOP;
    }

    /**
     * y varies slowest and x fastest; the corner (-50, -8, -50) maps to 0 and (50, 47, 50) to
     * 571,255, the last cell.
     */
    private static int index(int x, int y, int z) {
        return ((y + BELOW) * SIZE + (z + HALF)) * SIZE + (x + HALF);
    }

    public void set(int x, int y, int z, BlockState state) {
        // Writes outside the grid are dropped silently, so shapes may hang over its edge.
        if (!inside(x, y, z)) {
            return;
        }
        Short number = numbers.get(state);
        if (number == null) {
            number = (short) states.size();
            states.add(state);
            numbers.put(state, number);
        }
        // A later set overwrites an earlier one; the replaced state stays in the list.
        cells[index(x, y, z)] = number;
    }

    /**
     * Air is a real state here, unlike null: once stamped it clears whatever the world had in that
     * cell.
     */
    public void air(int x, int y, int z) {
        set(x, y, z, AIR);
    }

    public BlockState get(int x, int y, int z) {
        return inside(x, y, z) ? states.get(cells[index(x, y, z)]) : null;
    }

    public boolean empty(int x, int y, int z) {
        BlockState state = get(x, y, z);
        // Untouched cells and cells outside the grid both count as empty.
        return state == null || state.isAir();
    }

    public boolean solid(int x, int y, int z) {
        BlockState state = get(x, y, z);
        // Untouched, air and non-occluding cells are not solid.
        return state != null && !state.isAir() && state.canOcclude();
    }

    /** Fills a cuboid with one state. The corners do not have to be ordered. */
    public void box(int fromX, int fromY, int fromZ, int toX, int toY, int toZ, BlockState state) {
        for (int y = Math.min(fromY, toY); y <= Math.max(fromY, toY); y++) {
            for (int z = Math.min(fromZ, toZ); z <= Math.max(fromZ, toZ); z++) {
                for (int x = Math.min(fromX, toX); x <= Math.max(fromX, toX); x++) {
                    set(x, y, z, state);
                }
            }
        }
    }

    /** The highest solid cell of the given column, or one below the plan where there is none. */
    public int top(int x, int z) {
        for (int y = TOP - 1; y >= -BELOW; y--) {
            if (solid(x, y, z)) {
                return y;
            }
        }
        // For a column with nothing solid this gives -9, one under the lowest layer.
        return -BELOW - 1;
    }

    /** Turns every cell holding iron bars so that the bars join the cells they touch. */
    public void join() {
        // Rewritten bars keep their block, and holds looks only at the block and occlusion, so the
        // sides chosen never depend on scan order.
        for (int y = -BELOW; y < TOP; y++) {
            for (int z = -HALF; z <= HALF; z++) {
                for (int x = -HALF; x <= HALF; x++) {
                    BlockState state = get(x, y, z);
                    if (state == null || !(state.getBlock() instanceof IronBarsBlock)) {
                        continue;
                    }
                    set(x, y, z, state
                            .setValue(IronBarsBlock.NORTH, holds(x, y, z - 1))
                            .setValue(IronBarsBlock.SOUTH, holds(x, y, z + 1))
                            .setValue(IronBarsBlock.WEST, holds(x - 1, y, z))
                            .setValue(IronBarsBlock.EAST, holds(x + 1, y, z)));
                }
            }
        }
    }

    private boolean holds(int x, int y, int z) {
        BlockState state = get(x, y, z);
        // A neighbour outside the grid or untouched is null, so bars at the edge or beside
        // untouched cells stay open on that side.
        return state != null && (state.getBlock() instanceof IronBarsBlock || state.canOcclude());
    }

    public static Direction turn(Direction way, int quarters) {
        Direction out = way;
        // floorMod makes negative turns work: NORTH with -1 turns clockwise three times and ends
        // WEST, and 5 behaves as 1.
        for (int i = 0; i < Math.floorMod(quarters, 4); i++) {
            out = out.getClockWise();
        }
        return out;
    }
}
