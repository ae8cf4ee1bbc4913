/*
 * Lists every setting of the grimoire config as an enum constant carrying its section, config
 * name, kind, default, bounds and help note. Three short constructors pick the kind from the Java
 * type of the default, double for NUMBER, boolean for FLAG and String for TEXT, and pass through
 * the full constructor with the unused fields set to 0, false or null. about gives the description
 * of each of the two section names the constants use.
 */
package com.oblelin.item;

/**
 * Every number and switch of the Anti-Magic Grimoire config, each with its section, kind, default,
 * bounds and note.
 */
public enum GrimoireKey {
    NO_MANA("antiMagic", "noMana", true,
        "Wearing the grimoire gives no mana at all: max mana and mana regeneration are multiplied "
        + "by zero, and mana is held at 0 against every other mod, potion and item. False turns the "
        + "rule off and uses maxManaPercent and manaRegenPercent instead"),
    /**
     * Number keys give default, least and most in that order; int literals such as 50 widen to
     * double. At -100 the multiplier on base attack is -1.
     */
    ATTACK_BONUS_PERCENT("antiMagic", "attackBonusPercent", 50, -100, 1000,
        "Attack damage the grimoire adds while worn, in percent of the wearer's base attack "
        + "damage. 0 adds none"),
    MAX_MANA_PERCENT("antiMagic", "maxManaPercent", -20, -100, 1000,
        "Change of max mana in percent while worn, used only when noMana is false. -100 removes "
        + "all of it, 0 changes nothing"),
    MANA_REGEN_PERCENT("antiMagic", "manaRegenPercent", 0, -100, 1000,
        "Change of mana regeneration in percent while worn, used only when noMana is false. "
        + "-100 stops it, 0 changes nothing"),
    PUT_AWAY_SPELLS("antiMagic", "putAwayOtherSpells", true,
        "While the grimoire is worn only its own spells can be cast, Black Asta and its moves, and "
        + "every other spell is put away. False lets any spell with enough mana be cast"),
    INSCRIBE_BLACK_ASTA("antiMagic", "inscribeBlackAsta", true,
        "The grimoire carries the Black Asta cast in a locked slot, put there when the book is made "
        + "and again whenever a worn one is missing it. False leaves the cast out of the book"),
    /**
     * The shortest setting, 0.05 seconds, rounds to a check every tick.
     */
    INSCRIBE_CHECK_SECONDS("antiMagic", "inscribeCheckSeconds", 1.0, 0.05, 60,
        "How often, in seconds, a worn grimoire is checked for its Black Asta cast and put back if it "
        + "lost it. Only used when inscribeBlackAsta is true"),
    /**
     * Each trimmed entry is compared to the full namespace:path of a damage type by
     * GrimoireRules.isMagicDamage, case included.
     */
    MAGIC_DAMAGE_TYPES("antiMagic", "magicDamageTypes", "minecraft:magic,minecraft:indirect_magic",
        "The damage types (comma separated) that count as magic for the Black Asta form's spell "
        + "damage cut, besides every Iron's Spells spell. Add the damage types of other mods' magic "
        + "here"),

    /**
     * First key of the second section; at 0 the chance is off, at 100 every listed chest holds
     * one.
     */
    BLACK_CLOVER_CHANCE("blackClover", "blackCloverChestPercent", 10, 0, 100,
        "Chance in percent that a chest from the loot tables below holds one Black Clover. "
        + "0 turns it off"),
    BLACK_CLOVER_CHESTS("blackClover", "blackCloverChests",
        "minecraft:chests/ancient_city,minecraft:chests/bastion_treasure,"
        + "minecraft:chests/end_city_treasure,minecraft:chests/woodland_mansion,"
        + "minecraft:chests/stronghold_library",
        "The loot tables (comma separated) that can hold a Black Clover. Add the ones of other "
        + "mods' structures here");

    /**
     * Tells which of value, flag or text holds the default; the other two stay at 0, false or
     * null.
     */
    public enum Kind { NUMBER, FLAG, TEXT }

    public final String section;
    public final String name;
    public final Kind kind;
    /**
     * value, least and most serve NUMBER keys only, flag only FLAG keys, text only TEXT keys.
     */
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    public final String text;
    public final String note;

    /**
     * Chosen when the default is a number: 50 and 1.0 both reach this one, true the next, a String
     * the third.
     */
    GrimoireKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, null, note);
    }

    GrimoireKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, null, note);
    }

    GrimoireKey(String section, String name, String text, String note) {
        this(section, name, Kind.TEXT, 0, 0, 0, false, text, note);
    }

    GrimoireKey(String section, String name, Kind kind, double value, double least, double most,
                boolean flag, String text, String note) {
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

    /** The description of a config section, or null for an unknown one. */
    public static String about(String section) {
        // Only the two section names used above are known; any other gives null, which callers
        // must handle.
        return switch (section) {
            case "antiMagic" -> "What the Anti-Magic Grimoire does to the one who wears it";
            case "blackClover" -> "Where the Black Clover (the Anti-Magic Grimoire) is found";
            default -> null;
        };
    }
}
