/*
 * Holds every setting of the Attack Titan as an enum constant that carries its section, its key
 * name, its kind and its default, with a least and a most for a number, a flag for a switch or a
 * list of strings, and a note. The three short constructors choose the kind from the type of
 * default they are given. They fill the fields that kind does not use with 0.0, false or an empty
 * list, so every constant has every field set. about gives the heading note for each section
 * string the constants use.
 */
package com.oblelin.titan;

/**
 * The settings of the Attack Titan, grouped in sections: health and the nape, mana, the cast, combat,
 * movement, life and the serum. Each key has a default, and a number has the range it is held to.
 */
public enum AttackTitanKey
{
    /**
     * A number key gives, in order, its section, its key name, its default, the least and the most
     * it may be, then its note. Here the default 3.0 is held between 0.1 and 100.0.
     */
    HEALTH_MULTIPLIER("health", "healthMultiplier", 3.0, 0.1, 100.0, "The Attack Titan's health is the rider's own max health, as it is when the titan forms, times this. 3 gives a rider with 20 health a titan with 60. It is its own health, the rider's is not touched. The rider sees it as ten red hearts for every 1 of this, so 3 shows 30 hearts. The game caps any entity's health at 1024"),
    ARMOR("health", "armor", 12.0, 0.0, 30.0, "Armor points"),
    BODY_PERCENT("health", "bodyDamagePercent", 100.0, 1.0, 1000.0, "Percent of the damage that lands on the titan anywhere but the nape"),
    NAPE_MULTIPLIER("health", "napeDamageMultiplier", 3.0, 1.0, 100.0, "How many times harder a hit on the nape lands"),
    NAPE_RADIUS("health", "napeRadiusBlocks", 2.5, 0.5, 8.0, "A hit counts as a hit on the nape when it comes from this close to it, in blocks"),

    /**
     * By their notes the two mana keys work as a pair. At the defaults 6 percent is taken every 2
     * seconds, so a full bar lasts about 100 / 6 ≈ 16.7 takes, some 33 seconds.
     */
    MANA_DRAIN_PERCENT("mana", "drainPercentOfMax", 6.0, 0.0, 100.0, "Percent of the rider's max mana the titan takes every drainEverySeconds while it stands. At 0 mana it falls early. 0 here: it costs nothing to keep"),
    MANA_DRAIN_EVERY("mana", "drainEverySeconds", 2.0, 0.05, 600.0, "Seconds between two takes of mana"),

    CAST_MANA_COST("cast", "manaCost", 150.0, 0.0, 10000.0, "Mana the transformation spell takes to become this titan. The one spell costs whatever the worn serum says here"),
    CAST_COOLDOWN("cast", "cooldownSeconds", 240.0, 0.0, 36000.0, "Seconds before the transformation spell can be cast again after becoming this titan"),

    /**
     * By the notes, each move deals a percent of punchDamage. The hard landing's default of 150
     * percent of 24 gives 36.
     */
    PUNCH_DAMAGE("combat", "punchDamage", 24.0, 0.0, 10000.0, "The damage of a full strength blow. Each move takes a percent of it"),
    REACH("combat", "reachBlocks", 7.0, 1.0, 30.0, "How far in front of the titan a fist lands, in blocks"),
    HIT_RADIUS("combat", "hitRadiusBlocks", 3.5, 0.5, 16.0, "How wide round that place a blow hits, in blocks"),
    KNOCKBACK("combat", "knockback", 1.6, 0.0, 20.0, "How hard a blow throws back what it hits"),
    STOMP_RADIUS("combat", "stompRadiusBlocks", 9.0, 1.0, 48.0, "How far round its feet a stomp and a hard landing reach, in blocks"),
    ROAR_RADIUS("combat", "roarRadiusBlocks", 14.0, 1.0, 64.0, "How far the roar throws things back, in blocks"),
    /**
     * A flag key gives only its section, name, default and note. Its value, least and most stay
     * 0.0.
     */
    HURTS_PLAYERS("combat", "hurtsPlayers", false, "The titan's blows also hurt other players. Its rider is never hurt"),
    HERO_LANDING_BLOCKS("combat", "heroLandingFallBlocks", 8.0, 2.0, 256.0, "A fall this far ends in a hard landing with a shockwave"),
    HERO_LANDING_PERCENT("combat", "heroLandingDamagePercent", 150.0, 0.0, 10000.0, "Percent of a full blow the hard landing deals"),

    STOMP_COOLDOWN("combat", "stompCooldownSeconds", 6.0, 0.0, 600.0, "Seconds before the stomp can be used again"),
    ROAR_COOLDOWN("combat", "roarCooldownSeconds", 20.0, 0.0, 600.0, "Seconds before the roar can be used again"),
    COMBO_COOLDOWN("combat", "comboCooldownSeconds", 10.0, 0.0, 600.0, "Seconds before the four blow combo can be used again"),
    BARRAGE_COOLDOWN("combat", "barrageCooldownSeconds", 18.0, 0.0, 600.0, "Seconds before the barrage can be used again"),

    WALK_SPEED("movement", "walkSpeed", 0.3, 0.05, 2.0, "Walking speed, the same scale as the speed attribute (a player walks at 0.1)"),
    RUN_MULTIPLIER("movement", "runMultiplier", 1.7, 1.0, 5.0, "How many times faster it goes while the rider sprints"),
    JUMP_POWER("movement", "jumpPower", 1.0, 0.1, 5.0, "How hard it jumps up, in blocks per tick at the start"),
    STEP_HEIGHT("movement", "stepHeightBlocks", 3.0, 0.6, 10.0, "The height of a step it walks up without jumping, in blocks"),

    /**
     * The least is 0.0, so the no-limit setting the note describes stays inside the range.
     */
    STAND_SECONDS("life", "standSeconds", 90.0, 0.0, 36000.0, "Seconds the titan stands before it falls on its own and the rider is let out. 0 here: no limit, only mana, the nape or a hold of sneak ends it"),
    NEEDS_ROOM("life", "needsRoom", true, "The cast fails when there is not room for the titan to form. Off: it forms inside whatever is there"),
    ROOM_WIDTH("life", "roomWidthBlocks", 5.0, 1.0, 16.0, "How wide the free room has to be, in blocks"),
    ROOM_HEIGHT("life", "roomHeightBlocks", 16.0, 2.0, 64.0, "How high the free room has to be, in blocks"),
    LEAVE_HOLD_SECONDS("life", "leaveHoldSeconds", 3.0, 0.0, 60.0, "Seconds the rider has to hold sneak to leave, which ends the titan. A tap of sneak does nothing. 0 here: the rider cannot leave by sneaking"),
    CORPSE_SECONDS("life", "corpseSeconds", 20.0, 1.0, 600.0, "How long the body stays after the titan has fallen, in seconds"),

    /**
     * A list key keeps the list it is given as its default. List.of makes that default
     * unmodifiable, and the key's number fields stay 0.0 and its flag false.
     */
    SERUM_LOOT_TABLES("serum", "lootTables", java.util.List.of("minecraft:chests/stronghold_corridor", "minecraft:chests/stronghold_crossing", "minecraft:chests/pillager_outpost"), "The chests the Attack Titan serum is found in, one loot table per line. Add any chest of the game or of another mod, take lines out, or leave the list empty for a serum that cannot be found at all"),
    /**
     * Held between 0.0 and 1.0 because it is a chance, not a percent like the other percent keys.
     */
    SERUM_LOOT_CHANCE("serum", "lootChance", 0.06, 0.0, 1.0, "The chance a chest of the list above holds the serum, from 0 (never) to 1 (always). 0.06 is six chests in a hundred");

    /**
     * section is the heading string that about knows. name is the camel case key string, which
     * differs from the constant's own name: NAPE_MULTIPLIER has napeDamageMultiplier.
     */
    public final String section;
    public final String name;
    /**
     * Says which field holds the default. value, least and most hold it for NUMBER, flag holds it
     * for FLAG and list holds it for LIST. The other fields hold fill values only.
     */
    public final Kind kind;
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    public final java.util.List<String> list;
    public final String note;

    /**
     * Set by the constructor a constant goes through, never passed in by a constant itself.
     */
    public enum Kind { NUMBER, FLAG, LIST }

    /**
     * A number key gets false and an empty list for the fields it does not use.
     */
    AttackTitanKey(String section, String name, double value, double least, double most, String note)
    {
        this(section, name, Kind.NUMBER, value, least, most, false, java.util.List.of(), note);
    }

    AttackTitanKey(String section, String name, boolean flag, String note)
    {
        this(section, name, Kind.FLAG, 0.0, 0.0, 0.0, flag, java.util.List.of(), note);
        }

    /**
     * A list key gets zero bounds and false.
     */
    AttackTitanKey(String section, String name, java.util.List<String> list, String note)
    {
        this(section, name, Kind.LIST, 0.0, 0.0, 0.0, false, list, note);
    }

    /**
     * Every short constructor ends here, so this is the one place the fields are set. The list is
     * stored as it is given, not copied.
     */
    AttackTitanKey(String section, String name, Kind kind, double value, double least, double most, boolean flag,
        java.util.List<String> list, String note)
    {
        this.section = section;
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.least = least;
        this.most = most;
        this.flag = flag;
        this.list = list;
        this.note = note;
    }

    /**
     * Answers for the seven section strings the constants use and gives null for any other string.
     * A switch on a String compares by equals, so a null section throws NullPointerException
     * rather than returning null.
     */
    public static String about(String section)
    {
        return switch (section)
        {
            case "health" -> "The Attack Titan of the Attack On Titan | Attack Titan spell: its health and where it is weak";
            case "mana" -> "What keeping the titan costs the rider";
            case "cast" -> "What becoming this titan costs, for the one Attack On Titan | Transformation spell";
            case "combat" -> "How hard it hits and how far";
            case "movement" -> "How it moves";
            case "life" -> "Room to form in and how long the body stays";
            case "serum" -> "How the Attack Titan serum syringe is come by. It is a mid game find, in chests, and never crafted";
            default -> null;
        };
    }
}
