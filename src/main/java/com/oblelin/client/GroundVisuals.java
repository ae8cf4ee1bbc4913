/*
 * Reads, and temporarily edits, the blocks around ground effects. scan samples a disc of ground
 * columns into a Crater, storing surface height and light for each. It can also lift plants out,
 * storing each removed state in the crater so restore can put it back exactly once; hidePlants
 * does the same for one extra column. setLights and clearLights place and remove light blocks per
 * owning entity, tracked in a weak map so an owner only ever clears or re-levels lights it placed.
 * closest, surface and amount are lookup and rounding helpers.
 */
package com.oblelin.client;

import com.oblelin.entity.Crater;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GroundVisuals {
    private GroundVisuals() {}

    /**
     * Capture a crater's ground: at each column within the radius, the <b>surface</b> top (exact fractional
     * height of the first block with a collision shape, searching from 3 above to 6 below the centre) and the
     * light at that surface. When {@code hidePlants} is set, plant-like blocks just above the ground within
     * {@code hideRadius} are recorded and replaced with air.
     */
    public static Crater scan(Level level, BlockPos centre, int size, double hideRadius, boolean hidePlants) {
        Crater c = new Crater();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -size; dx <= size; dx++) {
            for (int dz = -size; dz <= size; dz++) {
                // Keeps columns inside a disc slightly wider than the radius. With size 2, offset
                // (2,1) at about 2.24 is kept and (2,2) at about 2.83 is skipped.
                if (Math.sqrt(dx * dx + dz * dz) > size + 0.5) continue;
                int x = centre.getX() + dx;
                int z = centre.getZ() + dz;
                float top = Float.NaN;
                // Searches ten levels, from centre+3 down to centre-6. A column with no collision
                // shape in that band is left out, so the crater can have fewer columns than the
                // disc.
                for (int y = centre.getY() + 3; y >= centre.getY() - 6; y--) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (!shape.isEmpty()) {
                        top = (float) (y + shape.max(Direction.Axis.Y));   // surface top, including partial blocks
                        break;
                    }
                }
                if (Float.isNaN(top)) continue;
                // Light is read 0.1 above the surface top. A full block topping out at 64.0 reads
                // the block above it at 64, while a slab topping out at 64.5 reads the slab's own
                // block.
                int light = LevelRenderer.getLightColor(level, BlockPos.containing(x + 0.5, top + 0.1, z + 0.5));
                c.columns.add(new Crater.Column(x, z, top, light));
                if (hidePlants && Math.sqrt(dx * dx + dz * dz) <= hideRadius) {
                    int base = Mth.floor(top);
                    // Checks the block containing the surface top and the two above it. A full
                    // block at y 63 gives top 64.0, so blocks 64 to 66 are checked.
                    for (int y = base; y <= base + 2; y++) {
                        pos.set(x, y, z);
                        BlockState st = level.getBlockState(pos);
                        if (!st.isAir() && isPlantLike(level, pos, st)) c.hidden.put(pos.immutable(), st);
                    }
                }
            }
        }
        // Removal waits until the scan is done. Because hidden is keyed by position, each block is
        // recorded and cleared once.
        for (BlockPos p : c.hidden.keySet()) level.setBlock(p, Blocks.AIR.defaultBlockState(), 0x12);   // no neighbour updates
        return c;
    }

    /** Surface height of the first block with a collision shape from {@code y} down within {@code depth} blocks
     *  (NaN if none is found or fluid sits on top of it). */
    public static float surface(Level level, int x, int z, int y, int depth) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Checks depth+1 blocks, from y down to y-depth inclusive.
        for (int yy = y; yy >= y - depth; yy--) {
            pos.set(x, yy, z);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Submerged surfaces don't count.
                if (!level.getFluidState(pos.set(x, yy + 1, z)).isEmpty()) return Float.NaN;
                // Partial shapes count: a bottom slab found at yy=64 returns 64.5.
                return (float) (yy + shape.max(Direction.Axis.Y));
            }
        }
        return Float.NaN;
    }

    /** As {@link #scan}'s hiding, but for a single column. */
    public static void hidePlants(Level level, Crater c, int x, int z, float top) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Uses the same three-block window as scan, but each block is removed as soon as it is
        // found instead of after a full pass.
        int base = Mth.floor(top);
        for (int y = base; y <= base + 2; y++) {
            pos.set(x, y, z);
            BlockState st = level.getBlockState(pos);
            if (!st.isAir() && isPlantLike(level, pos, st)) {
                c.hidden.put(pos.immutable(), st);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 0x12);
            }
        }
    }

    /** Non-colliding, replaceable or bush-type blocks without fluid or block entity (grass, ferns, flowers...). */
    public static boolean isPlantLike(Level level, BlockPos pos, BlockState state) {
        // All four tests must hold. Excluding fluid keeps waterlogged plants, and excluding block
        // entities matters because only the BlockState is stored for restore.
        return state.getCollisionShape(level, pos).isEmpty()
                && (state.canBeReplaced() || state.getBlock() instanceof BushBlock)
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity();
    }

    /** Put a crater's hidden blocks back if they're still air-holes (safe to call any number of times). */
    public static void restore(Level level, Crater c) {
        // The restored flag makes repeat calls return immediately, and a null crater is accepted
        // as a no-op.
        if (c == null || c.restored) return;
        c.restored = true;
        for (Map.Entry<BlockPos, BlockState> e : c.hidden.entrySet()) {
            // Only positions that are still air are refilled, so anything placed there in the
            // meantime is left alone.
            if (level.getBlockState(e.getKey()).isAir()) level.setBlock(e.getKey(), e.getValue(), 0x12);
        }
        c.hidden.clear();
    }

    /** Place light blocks of the given {@code level} at the given spots (0 clears this owner's lights). Only
     *  fills air or spots this owner lit itself. */
    public static void setLights(Entity host, int level, List<BlockPos> positions) {
        // Level 0 is the clear request: it removes every light this owner has placed, not only the
        // listed positions.
        if (level == 0) {
            clearLights(host);
            return;
        }
        Level world = host.level();
        // Per-owner record of position to light level. The WeakHashMap key lets the record be
        // garbage-collected along with a discarded entity.
        Map<BlockPos, Integer> placed = LIGHTS.computeIfAbsent(host, e -> new HashMap<>());
        BlockState desired = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level);
        for (BlockPos p : positions) {
            Integer cur = placed.get(p);
            // Each position falls into one case: already lit at this level, skip; not ours and not
            // air, skip; ours but no longer a light block, forget it; otherwise place it or change
            // its level. Example: an owner lit p at 10 and now asks for 12, and p is still a light
            // block, so it is set to 12.
            if (cur != null && cur == level) continue;
            BlockState st = world.getBlockState(p);
            if (cur == null && !st.isAir()) continue;     // unknown obstruction: never overwrite it
            if (cur != null && !st.is(Blocks.LIGHT)) {
                placed.remove(p);                     // something replaced it; forget it
                continue;
            }
            world.setBlock(p, desired, 0x12);
            // The position is copied with immutable so that a mutable position passed by the
            // caller can't later change the map key.
            placed.put(p.immutable(), level);
        }
    }

    /** Remove every light block this owner placed (only where it's still a light block). */
    public static void clearLights(Entity host) {
        // The record is removed first, so a later setLights for this owner starts from scratch.
        Map<BlockPos, Integer> placed = LIGHTS.remove(host);
        if (placed == null) return;
        Level world = host.level();
        for (BlockPos p : placed.keySet()) {
            // Positions that have since become some other block are left untouched.
            if (world.getBlockState(p).is(Blocks.LIGHT)) world.setBlock(p, Blocks.AIR.defaultBlockState(), 0x12);
        }
    }

    private static final Map<Entity, Map<BlockPos, Integer>> LIGHTS = new WeakHashMap<>();

    /** Nearest crater column to a point. */
    public static Crater.Column closest(Crater c, double x, double z) {
        // The crater needs at least one column, since get(0) is read before the loop. On a tie the
        // earlier column wins, because only a strictly smaller distance replaces it.
        Crater.Column best = c.columns.get(0);
        double bestD = Double.MAX_VALUE;
        for (Crater.Column col : c.columns) {
            // Distances are measured to column centres (+0.5) and kept squared. For example, point
            // (3.2, 5.9) to column (3,5) gives 0.09+0.16=0.25.
            double dx = col.x() + 0.5 - x;
            double dz = col.z() + 0.5 - z;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = col;
            }
        }
        return best;
    }

    /** Integer part plus a random extra one with probability equal to the fractional remainder, so the
     *  expected count matches {@code expected} without a 1-particle floor. */
    public static int amount(RandomSource rnd, double expected) {
        int whole = (int) expected;
        // Example: 2.3 always gives at least 2, and 3 with a 30% chance, averaging 2.3. 0.4 gives
        // 0 or 1.
        return whole + (rnd.nextDouble() < (expected - whole) ? 1 : 0);
    }
}
