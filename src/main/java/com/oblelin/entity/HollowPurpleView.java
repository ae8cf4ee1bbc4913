/*
 * Keeps one beam's client memory: guards that let a named effect fire once, a trail capped at
 * TRAIL_LENGTH positions, the flight sound handle, the last age handled and the scar it left.
 */
package com.oblelin.entity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Per-beam memory on the client: what already fired, the trail behind the ball, and the ground it
 * scarred.
 */
public final class HollowPurpleView {

    /**
     * Names of the things that have already fired for this beam.
     */
    private final Set<String> done = new HashSet<>();

    /** Recent positions of the ball, newest first; the trail is drawn from it. */
    public final ArrayDeque<Vec3> trail = new ArrayDeque<>();

    // ------------------------------------------------------------------------------ Sound so far

    /** The flight sound, if one was started. */
    public Object flightSound;

    /** The last age handled, {@code -1} before the first. */
    public int lastAge = -1;

    /**
     * @return true only the first time {@code name} is asked about.
     */
    public boolean once(String name) {
        // Set.add returns false for a name already present, which gives the once-only behaviour.
        return done.add(name);
    }

    /** Adds a position to the front of the trail, dropping the oldest past {@link #TRAIL_LENGTH}. */
    public void push(Vec3 at) {
        trail.addFirst(at);
        // At 40 entries each push drops exactly one from the end, so the trail never grows past
        // the cap.
        while (trail.size() > TRAIL_LENGTH) {
            trail.removeLast();
        }
    }

    /** Most positions kept in the trail. */
    public static final int TRAIL_LENGTH = 40;

    // ------------------------------------------------------------------ The ground it left behind

    public final HollowPurpleScar scar = new HollowPurpleScar();
}
