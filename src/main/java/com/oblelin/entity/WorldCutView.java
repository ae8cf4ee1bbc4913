/*
 * Holds the mutable drawing state of one cut: collected facets, lips and torn blocks, the block
 * states it has hidden, a restored flag, orientation vectors, and a set of step names so that
 * one-off work runs only once. It computes nothing itself; other code fills these fields and reads
 * them back.
 */
package com.oblelin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Scratch state kept for drawing one cut. */
public final class WorldCutView {
    public record Facet(float[] corners, float normalX, float normalY, float normalZ, float along, float ahead,
            float sideMin, float sideMax) {}

    public record Lip(BlockState state, BlockPos position, float along, float side, float tilt, float lift,
            float phase) {}

    public record Torn(BlockState state, BlockPos position, float along, float side, int light) {}

    public final List<Torn> torn = new ArrayList<>();
    public final Set<Long> tornSeen = new HashSet<>();

    public final List<Facet> facets = new ArrayList<>();

    public final List<Lip> lips = new ArrayList<>();

    /** Blocks hidden by the cut, with the states they had. */
    public final Map<BlockPos, BlockState> hidden = new HashMap<>();

    public final List<List<Facet>> buckets = new ArrayList<>();

    /** Names of the one-time steps that have already happened. */
    private final Set<String> done = new HashSet<>();

    public boolean restored;
    public Vec3 aim;
    /**
     * across starts as the unit X vector and chest at the origin, while aim stays null until it is
     * assigned.
     */
    public Vec3 across = new Vec3(1, 0, 0);
    public Vec3 chest = Vec3.ZERO;
    public float yaw;

    /** True the first time it is called with a given name, false after. */
    public boolean once(String key) {
        // Set.add returns false for a name already present, and names are never removed, so a step
        // cannot run twice for this view.
        return done.add(key);
    }
}
