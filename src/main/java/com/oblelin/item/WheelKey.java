/*
 * Lists every setting of the wheel with its section, config key, kind, default, allowed range and
 * the note kept with it. Three short constructors cover numbers, flags and text, and all feed the
 * full constructor, which fills the fields that do not apply to a kind with zero, false or null.
 * about gives a section's description and knows only "wheel".
 */
package com.oblelin.item;

public enum WheelKey {

    /**
     * Number settings give default, least and most in that order as doubles, even for whole counts
     * such as slots; every default here lies within its range.
     */
    WHEEL_ARMOR("wheel", "wheelArmor", 2.0, 0.0, 30.0,
            "Armor points the wheel gives while it is worn on the head. Takes effect the next time it is put on"),
    WHEEL_MOST("wheel", "wheelMostPercent", 30.0, 0.0, 90.0,
            "The most damage in percent that the wheel takes off one kind of hit once it has fully adapted to it. 0 turns the adaptation off"),
    WHEEL_STEP("wheel", "adaptationPerExposurePercent", 5.0, 0.1, 100.0,
            "How much more of that kind of hit the wheel takes off every time it is hit by it, in percent"),
    WHEEL_SLOTS("wheel", "adaptationSlots", 3.0, 1.0, 16.0,
            "How many kinds of hit the wheel is adapted to at once. A new kind pushes the oldest one out"),
    /**
     * Flag settings carry only a default on or off.
     */
    WHEEL_RECENT("wheel", "forgetLeastRecentFirst", false,
            "Off: the oldest adaptation is the one forgotten when the slots are full. On: the one that has been hit by least recently"),
    WHEEL_DELAY("wheel", "decayDelaySeconds", 15.0, 0.0, 3600.0,
            "Seconds without a hit of one kind before the adaptation to it starts to fade"),
    WHEEL_DECAY("wheel", "decayPercent", 5.0, 0.1, 100.0,
            "How much of an adaptation fades every interval once it has started to fade, in percent"),
    WHEEL_DECAY_EVERY("wheel", "decayIntervalSeconds", 5.0, 0.5, 3600.0,
            "Seconds between two steps of the fading"),
    /**
     * Counted in ticks, unlike the delay, decay interval and recovery settings, which are in
     * seconds.
     */
    WHEEL_GAP("wheel", "exposureGapTicks", 10.0, 0.0, 200.0,
            "Fewest ticks between two hits of the same kind that both teach the wheel. Hits that come faster still get the reduction but count once"),
    WHEEL_MIN_DAMAGE("wheel", "minimumDamage", 1.0, 0.0, 1000.0,
            "A hit weaker than this (half hearts) is reduced but teaches the wheel nothing"),
    WHEEL_TRUE("wheel", "trueDamageBypasses", true,
            "Damage that ignores resistance effects (the void, /kill and the like) is never reduced. Off: only the void and /kill are left alone"),
    WHEEL_ENVIRONMENT("wheel", "learnFromEnvironment", false,
            "On: fire, lava, wither and the like with nobody behind them also teach the wheel. Off: they only get the reduction for a kind it already knows"),
    WHEEL_KEEP("wheel", "keepOnDeath", false,
            "On: what the wheel has learned survives the wearer's death. Off: a death wipes it"),
    WHEEL_HEAL("wheel", "recoveryHealth", 2.0, 0.0, 1000.0,
            "Health given back over the recovery time when a hit of a fully adapted kind lands. 0 turns the recovery off"),
    WHEEL_HEAL_TIME("wheel", "recoverySeconds", 2.0, 0.25, 60.0,
            "Seconds the recovery takes"),
    WHEEL_HEAL_COOLDOWN("wheel", "recoveryCooldownSeconds", 8.0, 0.0, 3600.0,
            "Seconds before another hit can start the recovery again"),
    WHEEL_FX("wheel", "visualEffects", true,
            "Particles when the wheel adapts, is fully adapted or meets a kind it knows"),
    WHEEL_SFX("wheel", "soundEffects", true,
            "The sounds of the wheel turning and of a full adaptation"),
    WHEEL_MESSAGE("wheel", "fullyAdaptedMessage", true,
            "Show a line above the hotbar when the wheel is fully adapted to something"),
    WHEEL_AWARE("wheel", "awarenessCues", true,
            "A small cue when a hit comes in that the wheel already knows"),
    WHEEL_TOOLTIP("wheel", "tooltipDetails", true,
            "List the adaptations and their numbers in the tooltip"),
    WHEEL_MANA("wheel", "wheelMaxMana", 0.0, 0.0, 100000.0,
            "Flat max mana the wheel gives while it is worn on the head. Takes effect the next time it is put on"),
    WHEEL_SLASH_LEVELS("wheel", "wheelSlashLevels", 1.0, 0.0, 5.0,
            "How many spell levels the wheel adds to World Cutting Slash. 0 turns it off"),
    WHEEL_SLASH_POWER("wheel", "wheelSlashPowerPerLevel", 10.0, 0.0, 1000.0,
            "The spell power World Cutting Slash gets for each level above the first (its own max level is 1, so only the wheel's extra levels reach this). The base is 45");

    /** The description of a settings section, or null for an unknown one. */
    public static String about(String section) {
        // A switch on a String throws NullPointerException for null, so section must not be null;
        // any other unknown name gives null.
        return switch (section) {
            case "wheel" -> "Mahoraga's Wheel, the head curio that drops from Mahoraga's pouch";
            default -> null;
        };
    }


    /**
     * Chooses which of value with least and most, flag or text carries meaning for a setting.
     */
    public enum Kind {
        NUMBER,
        FLAG,
        TEXT
    }

    /**
     * Groups keys; every constant here uses "wheel", the only section about describes.
     */
    public final String section;
    /**
     * The key under which the setting is stored, distinct from the constant's own name.
     */
    public final String name;

    public final Kind kind;
    /**
     * Default for NUMBER; zero for the other kinds.
     */
    public final double value;
    /**
     * least and most bound a NUMBER setting and are zero otherwise.
     */
    public final double least;
    public final double most;
    /**
     * Default for FLAG, false otherwise.
     */
    public final boolean flag;
    /**
     * Default for TEXT and null otherwise, so readers must check kind before using it.
     */
    public final String text;

    public final String note;

    /**
     * Number form: kind NUMBER, flag false, text null.
     */
    WheelKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, null, note);
    }

    /**
     * Flag form: value and range zero, text null.
     */
    WheelKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0.0d, 0.0d, 0.0d, flag, null, note);
    }

    /**
     * Text form: value and range zero, flag false.
     */
    WheelKey(String section, String name, String text, String note) {
        this(section, name, Kind.TEXT, 0.0d, 0.0d, 0.0d, false, text, note);
    }

    /**
     * Stores every field as given, without checking that value lies between least and most or that
     * kind matches the filled fields.
     */
    WheelKey(String section, String name, Kind kind, double value, double least, double most, boolean flag, String text, String note) {
        this.section = section;
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.least = least;
        this.most = most;
        this.flag = flag;
        this.text = text;
        this.note = note;
    }
}
