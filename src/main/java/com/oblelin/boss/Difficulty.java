/*
 * Lists the summoning grades in order. Each constant's position sets its seal count and the
 * ordinal sent in boss messages, and its key builds the translation keys.
 */
package com.oblelin.boss;

/** The grades the boss can be summoned at, one per number of seals. */
public enum Difficulty
{
    GRADE_ONE("grade_one"),
    SPECIAL_GRADE("special_grade"),
    DIVINE_GENERAL("divine_general");

    private static final Difficulty[] ALL = values();

    public final String key;

    Difficulty(String key)
    {
        this.key = key;
    }

    /** How many seals it takes to summon this grade. */
    public int seals()
    {
        return ordinal() + 1;
    }

    public String nameKey()
    {
        return "boss.hyper_n_hieis_shenanigans.mahoraga.difficulty." + key;
    }

    public String hintKey()
    {
        return "boss.hyper_n_hieis_shenanigans.mahoraga.hint." + key;
    }

    public static Difficulty bySeals(int seals)
    {
        // Maps 1, 2 and 3 seals to the grades in order; any other count, zero included, gives
        // null.
        return seals >= 1 && seals <= ALL.length ? ALL[seals - 1] : null;
    }
}
