/*
 * Lists every setting of the ring as an enum constant carrying its section, its name, its kind,
 * its default and, for numbers, the allowed range, plus a note for the reader. One of two short
 * constructors builds each constant: it picks the kind and zeroes the fields that kind does not
 * use, then hands on to the full constructor. HimmelsRingItem passes these constants to
 * HimmelConfig.flag and HimmelConfig.number, pairing each switch with the percent it gates.
 */
package com.oblelin.item;

/**
 * Whatever the ring can do, one key each: what it is, what number, and what a value means.
 */
public enum HimmelKey {

    /**
     * Each passive comes as a pair: the flag switches it and the number after it sets its size.
     * The ring grants the passive only when the flag is on and the number is above 0.
     */
    MANA_ON("resonance", "enabled",
            true,
            "Gentle Magical Resonance: the ring adds mana regeneration"),
    MANA("resonance", "manaRegenPercent",
            5, 0, 100,
            "Mana regeneration added, in percent of the base (it adds to other percent bonuses)"),

    NATURE_ON("affinity", "enabled",
            true,
            "Nature's Affinity: the ring adds Nature spell power"),
    NATURE("affinity", "natureSpellPowerPercent",
            10, 0, 100,
            "Nature spell power added, in percent of the base. No other school gets any"),

    CAST_ON("resolve", "enabled",
            true,
            "Quiet Resolve: the ring makes spells cast faster"),
    CAST("resolve", "castTimeReductionPercent",
            5, 0, 50,
            "Cast time reduction added, in percent"),

    SPARKLES("effects", "sparkles",
            true,
            "A small blue-white sparkle now and then by the wearer's hand. Looks only, off changes nothing else"),
    SPARKLE_SECONDS("effects", "sparkleEverySeconds",
            4, 1, 120,
            "Seconds between two sparkles");

    public final String section;
    public final String name;
    public final Kind kind;
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    public final String note;

    /**
     * NUMBER uses value, least and most; FLAG uses flag alone, so code reading a constant should
     * check kind first.
     */
    public enum Kind { NUMBER, FLAG }

    HimmelKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, note);
    }

    HimmelKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, note);
    }

    HimmelKey(String section, String name, Kind kind,
              double value, double least, double most, boolean flag, String note) {
        this.section = section;
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.least = least;
        this.most = most;
        this.flag = flag;
        this.note = note;
    }
}
