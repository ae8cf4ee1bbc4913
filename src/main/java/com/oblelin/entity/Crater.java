/*
 * Holds the drawing data for a blast's crater: its ground columns, strips and rocks, plus the
 * original block states of the positions hidden while the crater is shown.
 */
package com.oblelin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The hole a blast leaves behind: the columns, strips and rocks it is drawn from, and the blocks
 * hidden while it is shown.
 */
public final class Crater {
    public final List<Column> columns = new ArrayList<>();
    public final List<Rock> rocks = new ArrayList<>();
    public final List<Strip> strips = new ArrayList<>();
    /**
     * Keyed by position, so each hidden block is kept once, together with the state to put back.
     */
    public final Map<BlockPos, BlockState> hidden = new HashMap<>();

    /** Whether the hidden blocks have been put back. */
    public boolean restored;

    /** One strip of the crater's ground, with its own size. */
    public record Strip(int x, int z, float top, int light, float across, float along, float depth) {}

    /** One column of the crater's ground, with its height and light. */
    public record Column(int x, int z, float top, int light) {}

    /** One rock shown in the crater. */
    public record Rock(float x, float y, float z, float size, float yaw, float pitch, float roll, int light) {}
}
