/*
 * Holds the clamped size and timing numbers of one field and turns them into a radius and a
 * strength at a given tick. bloom grows a small bed while casting, then spreads from it to the
 * full radius after release. alive stays at 1 and then falls to 0 over the last wilt ticks. Tuning
 * groups the server-side numbers for effects, healing and targeting.
 */
package com.oblelin.entity;

/**
 * The field's size and timings, settled when the cast begins.
 */
public final class FlowerFieldShape {
    /** Ticks for the small bed to grow in while casting. */
    public final int cast;

    /** How far the field spreads out to. */
    public final float radius;

    /** Ticks for the blossoms to spread out from the cast bed to {@link #radius}. */
    public final int expand;

    /** Ticks the field lasts after it is released. */
    public final int life;

    /** Ticks the field spends wilting at the end of its life. */
    public final int wilt;

    /** Spell level. */
    public final int level;

    /**
     * The share of the full radius that the cast bed grows to and the spread starts from; radius
     * 10 gives a 3-block bed.
     */
    public static final float CAST_SHARE = 0.30f;

    public FlowerFieldShape(int level, float radius, int cast, int expand, int life, int wilt) {
        // The clamps keep cast, expand and wilt positive, so bloom and alive never divide by zero.
        // For example, an expand of 0 becomes 10.
        this.level = Math.max(1, level);
        this.radius = Math.max(3f, radius);
        this.cast = Math.max(1, cast);
        this.expand = Math.max(10, expand);
        this.life = Math.max(40, life);

        // Closing in is the end of it, so it cannot be asked to run longer than the whole of it.
        this.wilt = Math.max(10, Math.min(wilt, this.life));
    }

    /**
     * How far the bloom has reached at tick {@code age}, given the release tick {@code lock}
     * ({@code -1} while still casting).
     */
    public float bloom(float age, int lock) {
        // While casting, with radius 10 and cast 200, age 100 gives smooth(0.5) = 0.5, so the bed
        // is 10 * 0.3 * 0.5 = 1.5 blocks. Age here is ticks since spawn.
        if (lock < 0) {
            // While still casting it grows into a small bed rather than nothing.
            return this.radius * CAST_SHARE * smooth(age / this.cast);
        }
        float start = this.radius * CAST_SHARE;
        // After release, with start 3 and expand 50, being 25 ticks on gives smooth(0.5) = 0.5, so
        // the bloom is 3 + 7 * 0.5 = 6.5 blocks. Once t passes 1 it holds at the full 10.
        float t = (age - lock) / this.expand;
        return start + (this.radius - start) * smooth(t);
    }

    /** 1 while there is time left for it, then dying back to nothing over {@link #wilt}. */
    public float alive(float sinceLock) {
        // With life 400 and wilt 60, since 370 leaves 30 and gives 0.5; since 400 or more gives 0.
        float left = this.life - sinceLock;
        if (left >= this.wilt) {
            return 1f;
        }
        return Math.max(0f, left / this.wilt);
    }

    private static float smooth(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        // Smoothstep 3t² − 2t³ on t clamped to 0..1: it gives 0 at 0, 0.5 at 0.5 and 1 at 1, with
        // flat ends.
        return t * t * (3f - 2f * t);
    }

    public record Tuning(
            /** Health per tending. */
            float heal,

            /** Ticks between tendings. */
            int healEvery,

            /** Most health tended per target; a non-positive cap means no cap. */
            float healCap,

            float manaRegen,

            float natureDamage,

            /** Ticks between pulses. */
            int pulse,

            boolean healCaster,
            boolean healPets,
            boolean healNeutral,
            boolean root,

            /** Enemies with at least this much max health are not rooted. */
            float rootBossHealth,

            /** Most entities handled per pulse. */
            int maxTargets,

            /** How far above and below the field it reaches. */
            float height,

            /** The level of the effects it gives. */
            int level
    ) {
        /**
         * Defaults: pulse every 10 ticks, tend 4 health every 40 ticks up to 40 per target, root
         * enemies under 150 max health, and handle at most 48 targets within 8 blocks up and down.
         */
        public static final Tuning DEFAULT = new Tuning(4f, 40, 40f, 0.15f, 0.15f, 10, true, true, false,
                true, 150f, 48, 8f, 1);
    }
}
