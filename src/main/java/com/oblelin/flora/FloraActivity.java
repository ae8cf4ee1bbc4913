/*
 * Lists Flora's activities, each with the animation it plays, plus a separate walk animation. byId
 * turns a stored ordinal back into an activity, so new constants must go at the end to keep old
 * ids meaning the same.
 */
package com.oblelin.flora;

/**
 * Flora's activities and the animation each one plays. The ordinal is the id that
 * {@link #byId} reads back, so the order matters.
 */
public enum FloraActivity {
    STANDING("animation.flora.idle"),
    SITTING("animation.flora.sit"),
    TALKING("animation.flora.talk"),
    CASTING("animation.flora.cast");

    /** The animation played while walking. */
    public static final String WALK_ANIMATION = "animation.flora.walk";

    public final String animation;

    FloraActivity(String animation) {
        this.animation = animation;
    }

    /** Id -> activity; an unknown id falls back to STANDING. */
    public static FloraActivity byId(int id) {
        FloraActivity[] all = values();
        // For example, byId(3) gives CASTING, while 4 or -1 gives STANDING.
        return id >= 0 && id < all.length ? all[id] : STANDING;
    }
}
