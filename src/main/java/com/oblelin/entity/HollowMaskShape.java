/*
 * Holds the stateless parts of a hollow mask: the face variant names, clip lengths and tick
 * counts, the Tuning record, and pure functions. pose picks the animation clip and its time from
 * tick ages, and fraction scales the bonus linearly with spell level. HollowMaskLogic reads CRACK
 * and SHATTER from here so its sounds and cleanup line up with the clips pose chooses.
 */
package com.oblelin.entity;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The pieces of a hollow mask that need no game state at all: how it is tuned, and how it is animated.
 */
public final class HollowMaskShape {

    /** The mask faces, in order. */
    public static final String[] VARIANTS = {
            "classic", "scarlet", "crimson", "split", "twin", "vasto"
    };

    /* --------------------------------------------------------------------------
       the clips, in seconds
       -------------------------------------------------------------------------- */

    /** The face growing over the head. */
    public static final float FORM_SECONDS = 1.4F;

    /** The crack clip. */
    public static final float CRACK_SECONDS = 1.5F;

    /** The shatter clip. */
    public static final float SHATTER_SECONDS = 1.1F;

    /** Ticks before the shatter at which the crack starts. */
    public static final int CRACK = 30;

    /** Ticks the shatter runs in game time. */
    public static final int SHATTER = 22;

    /** How far back the helmet is worn on the head, in model units. */
    public static final int HELMET_BACK = 10;

    /**
     * Only static members; never instantiated.
     */
    private HollowMaskShape() {}

    /* ==========================================================================
       tuning
       ========================================================================== */

    /**
     * How a mask is put together: how much of the caster's power it carries.
     *
     * @param fraction of max HP, mana and stamina it grants
     */
    public record Tuning(float fraction) {

        /**
         * A tenth of max HP, mana and stamina when no other tuning is given.
         */
        public static final Tuning DEFAULT = new Tuning(0.10F);
    }

    /* ==========================================================================
       pose
       ========================================================================== */

    /**
     * The animation the mask is showing, and how far along it.
     *
     * @param animation one of {@code form}, {@code crack}, {@code shatter}, {@code idle}
     * @param time how far into it, in seconds
     */
    public record Pose(String animation, float time) {}

    /**
     * The animation to show, drawn from how far the mask has got.
     *
     * @param age ticks since it was cast
     * @param castTicks how long the form takes
     * @param shatterAge ticks at which it shatters, or negative while it still holds
     * @return the frame to draw, or null once it has gone and there is nothing left to render
     */
    @Nullable
    public static Pose pose(float age, int castTicks, float shatterAge) {
        // once shattering, play the shatter clip until it has run out.
        if (shatterAge >= 0 && age >= shatterAge) {
            // Ticks to seconds at 20 ticks per second: shatterAge 100 and age 110 give 0.5 s, and
            // from age 122 on (1.1 s) null is returned.
            float time = (age - shatterAge) / 20.0F;

            return time >= SHATTER_SECONDS ? null : new Pose("shatter", time);
        }

        // the form is stretched over however long it took to charge, not its fixed length.
        if (age < castTicks) {
            // Stretches the fixed 1.4 s clip over castTicks: castTicks 20 and age 10 give 0.7 s,
            // and a negative age clamps to 0.
            return new Pose("form", Math.max(0, age) / castTicks * FORM_SECONDS);
        }

        // the crack plays in the stretch leading up to the shatter.
        if (shatterAge >= 0) {
            // Crack starts CRACK ticks before the shatter but never during the form: shatterAge
            // 100 gives crackAt 70, and age 85 shows crack at 0.75 s, capped at 1.5 s.
            float crackAt = Math.max(castTicks, shatterAge - CRACK);

            if (age >= crackAt) {
                return new Pose("crack", Math.min((age - crackAt) / 20.0F, CRACK_SECONDS));
            }
        }

        // Shown between the end of the form and the crack, and always after the form while no
        // shatter is set.
        return new Pose("idle", 0);
    }

    /* ==========================================================================
       sizing
       ========================================================================== */

    /**
     * The bonus fraction a mask of this power carries.
     * <p>
     * Scales evenly from {@code min} at level one to {@code max} at the top level.
     *
     * @param level the spell's level
     * @param maxLevel the highest level it goes to
     * @param minPercent the bonus at level one, as a percentage
     * @param maxPercent the bonus at the top level, as a percentage
     * @return the bonus as a fraction of max HP, mana and stamina
     */
    public static double fraction(int level, int maxLevel, double minPercent, double maxPercent) {
        // A single-level spell gets minPercent and avoids dividing by zero below.
        if (maxLevel <= 1) return minPercent / 100.0;

        // Levels outside 1..maxLevel clamp to the ends of the range.
        double along = Mth.clamp((level - 1) / (double) (maxLevel - 1), 0, 1);

        // Level 3 of 5 with 10 to 30 percent gives along 0.5, so 20 percent, returned as 0.2.
        return (minPercent + (maxPercent - minPercent) * along) / 100.0;
    }
}
