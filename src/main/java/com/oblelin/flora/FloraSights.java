/*
 * Scans a disk of columns around a home position and sorts each non-air, roofed block into a seat
 * list or a sight list, which FloraRoutine caches and picks from at random. Seats are bottom-half
 * stairs with headroom that are not steps of a staircase. Sights are a fixed set of block kinds,
 * each paired with the first free, floored cell beside it. Both lists are public and mutable, and
 * around() is the only code that fills them.
 */
package com.oblelin.flora;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The seats and the things worth looking at around a home position, each sight with a cell to stand on beside it.
 * Only blocks with a roof over them count.
 */
public final class FloraSights {
    /** How many blocks below home the scan starts. */
    private static final int LOWEST_FLOOR_BELOW_HOME = 1;
    /** How far below the cell beside a thing a standing cell may be. */
    private static final int STAND_CELL_LOWEST_DROP = 2;

    /** Collision shapes no higher than this (a carpet) still count as open. */
    private static final double CARPET_HEIGHT = 1.0D / 16.0D;

    /**
     * thing is the block to face, and standOn is the open cell she walks to, either level with
     * thing or up to two blocks lower.
     */
    public record Sight(BlockPos thing, BlockPos standOn) {
    }

    /**
     * Entries follow the scan order of dx, then dz, then dy, and each position is visited once, so
     * there are no duplicates.
     */
    public final List<BlockPos> seats = new ArrayList<>();
    public final List<Sight> sights = new ArrayList<>();

    public static FloraSights around(Level level, BlockPos home, int radius, int riseAboveHome) {
        FloraSights found = new FloraSights();
        // One cursor is reused for the whole scan, so anything stored is copied with immutable()
        // first.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // This keeps a circle. With radius 8, dx=8, dz=0 stays, but dx=6, dz=6 is dropped
                // because 72 exceeds 64. A negative radius scans nothing.
                if (dx * dx + dz * dz > radius * radius) continue;

                // Layers run from one below home up to riseAboveHome, so a rise of 3 scans 5
                // layers. A rise below -1 scans none.
                for (int dy = -LOWEST_FLOOR_BELOW_HOME; dy <= riseAboveHome; dy++) {
                    at.set(home.getX() + dx, home.getY() + dy, home.getZ() + dz);
                    BlockState state = level.getBlockState(at);
                    if (state.isAir()) continue;

                    // Only blocks indoors, with something above them.
                    if (level.canSeeSky(at.above())) continue;

                    // Chairs are tested first, and a stair that fails the chair test is dropped
                    // anyway, because stairs are not among the sights.
                    if (isChair(level, at, state)) {
                        found.seats.add(at.immutable());
                        continue;
                    }
                    if (!isWorthLookingAt(state)) continue;

                    // A sight with no free cell beside it is skipped.
                    BlockPos standOn = standingCellBeside(level, at);
                    // The standing cell may not be higher than the scanned floor range.
                    if (standOn != null && standOn.getY() <= home.getY() + riseAboveHome) {
                        found.sights.add(new Sight(at.immutable(), standOn));
                    }
                }
            }
        }
        return found;
    }

    /**
     * A bottom-half stair with two open cells above it that is not part of a staircase, i.e. no stair sits one
     * block higher or lower beside it.
     */
    private static boolean isChair(Level level, BlockPos at, BlockState state) {
        // Bottom-half stairs only, so upside-down stairs never become seats.
        if (!(state.getBlock() instanceof StairBlock)) return false;
        if (state.getValue(StairBlock.HALF) != Half.BOTTOM) return false;
        // Two open cells above are needed so there is head room when she sits 0.125 above the
        // block's bottom.
        if (!isOpen(level, at.above())) return false;
        if (!isOpen(level, at.above(2))) return false;

        // A stair next to a stair one step up or down is a staircase, not a chair.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = at.relative(side);
            // Only diagonal-up and diagonal-down neighbours disqualify a stair. A stair at the
            // same level beside it, as in a bench of several stairs, still counts as a chair.
            if (level.getBlockState(beside.above()).getBlock() instanceof StairBlock) return false;
            if (level.getBlockState(beside.below()).getBlock() instanceof StairBlock) return false;
        }
        return true;
    }

    private static boolean isWorthLookingAt(BlockState state) {
        Block block = state.getBlock();
        // Four kinds match by exact block and the rest by class, so every block of those classes
        // counts.
        return block == Blocks.BOOKSHELF
                || block == Blocks.CHISELED_BOOKSHELF
                || block == Blocks.LOOM
                || block == Blocks.COMPOSTER
                || block instanceof LecternBlock
                || block instanceof BrewingStandBlock
                || block instanceof AbstractCauldronBlock
                || block instanceof FlowerPotBlock
                || block instanceof CampfireBlock
                || block instanceof BarrelBlock
                || block instanceof ChestBlock;
    }

    /**
     * The first cell beside the thing, level with it or up to two blocks lower, that has room to stand and a sturdy
     * floor; null if there is none.
     */
    private static BlockPos standingCellBeside(Level level, BlockPos thing) {
        // Sides are tried in the order of Direction.Plane.HORIZONTAL, and on each side a level
        // cell is tried before lower ones. A lowered cell on an earlier side therefore wins over a
        // level cell on a later side.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int drop = 0; drop <= STAND_CELL_LOWEST_DROP; drop++) {
                BlockPos at = thing.relative(side).below(drop);
                // The cell must give two blocks of room for her body.
                if (!isOpen(level, at) || !isOpen(level, at.above())) continue;
                // Requires a sturdy top face on the block below, so she has something to stand on.
                if (level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) return at;
            }
        }
        return null;
    }

    private static boolean isOpen(Level level, BlockPos at) {
        VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
        // An empty shape is open, as is a shape whose top is at most 1/16. A carpet counts as
        // open, while a bottom slab, whose top is 0.5, does not.
        return shape.isEmpty() || shape.max(Direction.Axis.Y) <= CARPET_HEIGHT;
    }
}
