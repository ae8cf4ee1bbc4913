/*
 * Describes each entry of the Colossal Titan's config file as an enum constant. Each one records
 * the section it sits under, its key name, whether it holds a number, an on/off flag or a list of
 * strings, its default, the lowest and highest a number may be set to, and the note written beside
 * it. Three short constructors choose the kind from the type of the default and fill the parts
 * that kind does not use with zeros or an empty list. about gives each section its heading
 * sentence. Other code reads values by constant through the config class, as SerumRecipe does for
 * SERUM_CRAFTED and SERUM_RECIPE_ITEMS.
 */
package com.oblelin.titan;

import java.util.List;

/**
 * The keys of the Colossal Titan config file, and everything a line of the file is made of.
 */
public enum ColossalTitanKey {

    /* the shape: everything else about it is made out of this */
    HEIGHT("shape", "heightBlocks", 48, 8, 128, "How tall the Colossal Titan stands, in blocks, from the soles to the crown."
        + " Everything else about it is measured off this: the model is drawn to fit"),
    WIDTH("shape", "widthBlocks", 10, 1, 48, "How wide the box is that nothing can walk through, in blocks."
        + " The arms, the head and the legs have their own boxes on top of it"),

    /* its health and where it is weak */
    HEALTH_MULTIPLIER("health", "healthMultiplier", 3, 0.1, 100, "The Colossal Titan's health is the rider's own max health,"
        + " as it is when the titan forms, times this. 3 gives a rider with 20 health a titan with 60."
        + " It is its own health, the rider's is not touched. The rider sees it as ten red hearts for every"
        + " 1 of this, so 3 shows 30 hearts. The game caps any entity's health at 1024"),
    ARMOR("health", "armor", 18, 0, 30, "Armor points"),
    /**
     * By its note, the default of 60 lets a 10-damage hit on the body land as 6. The range runs up
     * to 1000, so a value over 100 makes body hits land harder than they were dealt.
     */
    BODY_PERCENT("health", "bodyDamagePercent", 60, 1, 1_000, "Percent of the damage that lands on the titan anywhere but the nape."
        + " A body this big shrugs most of it off"),
    NAPE_MULTIPLIER("health", "napeDamageMultiplier", 5, 1, 100, "How many times harder a hit on the nape lands"),
    NAPE_RADIUS("health", "napeRadiusBlocks", 6, 0.5, 24, "A hit counts as a hit on the nape when it comes from this close to it, in blocks"),

    /* what keeping the titan costs the rider */
    MANA_DRAIN_PERCENT("mana", "drainPercentOfMax", 6, 0, 100, "Percent of the rider's max mana the titan takes every"
        + " drainEverySeconds while it stands. At 0 mana it falls early. 0 here: it costs nothing to keep"),
    /**
     * The least value of 0.05 seconds is one game tick at twenty ticks a second, so the drain can
     * never be set to run more often than once a tick.
     */
    MANA_DRAIN_EVERY("mana", "drainEverySeconds", 2, 0.05, 600, "Seconds between two takes of mana"),

    /* becoming it, the one spell of the titan */
    CAST_MANA_COST("cast", "manaCost", 400, 0, 10_000, "Mana the transformation spell takes to become this titan. The one spell"
        + " costs whatever the worn serum says here"),
    /**
     * With these bounds the default 420 is seven minutes, and the largest allowed, 36000, is ten
     * hours.
     */
    CAST_COOLDOWN("cast", "cooldownSeconds", 420, 0, 36_000, "Seconds before the transformation spell can be cast again after becoming this"
        + " titan"),

    /* the hand, the foot, and what they do */
    BLOW_DAMAGE("combat", "blowDamage", 60, 0, 10_000, "The damage of a full strength blow. Each move takes a percent of it"),
    /**
     * Read together with hitRadiusBlocks, the defaults put a blow's middle 17 blocks ahead and
     * reach 11 round it, from 6 to 28 blocks in front.
     */
    REACH("combat", "reachBlocks", 17, 1, 80, "How far in front of the titan a hand or a foot lands, in blocks"),
    HIT_RADIUS("combat", "hitRadiusBlocks", 11, 0.5, 48, "How wide round that place a blow hits, in blocks"),
    KNOCKBACK("combat", "knockback", 4.5, 0, 40, "How hard a blow throws back what it hits"),
    SWAT_COOLDOWN("combat", "swatCooldownSeconds", 2, 0, 600, "Seconds before the hand swat can be used again. The swat is slow on purpose"),
    KICK_COOLDOWN("combat", "kickCooldownSeconds", 5, 0, 600, "Seconds before the kick can be used again"),
    KICK_BREAKS("combat", "kickBreaksBlocks", false, "The kick breaks the wall it lands in. Off by default (owner, 2026-10-28: no"
        + " titan breaks blocks unless its config says so): it only throws things back"),
    KICK_BREAK_RADIUS("combat", "kickBreakRadiusBlocks", 7, 1, 48, "How wide a hole the kick knocks in a wall, in blocks"),
    STOMP_RADIUS("combat", "stompRadiusBlocks", 22, 1, 96, "How far round its feet a stomp reaches, in blocks"),
    STOMP_COOLDOWN("combat", "stompCooldownSeconds", 8, 0, 600, "Seconds before the stomp can be used again"),
    ROAR_RADIUS("combat", "roarRadiusBlocks", 40, 1, 160, "How far the roar throws things back, in blocks"),
    ROAR_COOLDOWN("combat", "roarCooldownSeconds", 25, 0, 600, "Seconds before the roar can be used again"),
    STEAM_RADIUS("combat", "steamBurstRadiusBlocks", 30, 1, 128, "How far the steam burst pushes and burns, in blocks"),
    STEAM_PERCENT("combat", "steamBurstDamagePercent", 70, 0, 10_000, "Percent of a full blow the steam burst deals to what stands in it"),
    STEAM_BURN_SECONDS("combat", "steamBurstBurnSeconds", 8, 0, 120, "How long the steam burst leaves what it caught on fire, in seconds"),
    STEAM_COOLDOWN("combat", "steamBurstCooldownSeconds", 14, 0, 600, "Seconds before the steam burst can be used again"),
    HURTS_PLAYERS("combat", "hurtsPlayers", false, "The titan's blows also hurt other players. Its rider is never hurt"),

    /* how it moves */
    WALK_SPEED("movement", "walkSpeed", 0.42, 0.05, 2, "Walking speed, the same scale as the speed attribute (a player walks at 0.1)."
        + " The Colossal Titan is slow for its size"),
    STEP_HEIGHT("movement", "stepHeightBlocks", 8, 0.6, 32, "The height of a step it walks over, in blocks"),

    /* the blast that sets it up, and what it is allowed to wreck */
    BLAST_DAMAGE("blast", "damage", 120, 0, 10_000, "What the blast of the transformation deals at its middle, falling off to nothing at"
        + " its edge"),
    BLAST_RADIUS("blast", "radiusBlocks", 30, 1, 128, "How far the blast of the transformation reaches, in blocks"),
    BLAST_BREAKS("blast", "breaksBlocks", false, "The blast of the transformation breaks the ground and everything standing"
        + " in it. Off by default: turning it on wrecks a lot of the world every time the spell is cast"),
    /**
     * The default of 34 is wider than the blast's damage radius of 30, so with breaking on, the
     * crater reaches past where the blast still hurts.
     */
    BLAST_BREAK_RADIUS("blast", "breakRadiusBlocks", 34, 1, 128, "How far the blast breaks blocks when breaksBlocks is on, in blocks. It digs a bowl"
        + " this wide"),
    BLAST_SETS_FIRE("blast", "setsFire", false, "The blast leaves the crater burning. Only has any effect while breaksBlocks is on"),

    /* how long it is allowed to stand, and what it is allowed to stand in */
    STAND_SECONDS("life", "standSeconds", 90, 0, 36_000, "Seconds the titan stands before it falls on its own and the rider is let out. 0"
        + " here: no limit, only mana, the nape or a hold of sneak ends it"),
    NEEDS_ROOM("life", "needsRoom", true, "The cast fails when there is not room for the titan to form. Off: it forms inside"
        + " whatever is there"),
    /**
     * The defaults of 12 wide and 50 high are a little larger than the titan's own default box of
     * 10 wide and 48 tall.
     */
    ROOM_WIDTH("life", "roomWidthBlocks", 12, 1, 48, "How wide the free room has to be, in blocks"),
    ROOM_HEIGHT("life", "roomHeightBlocks", 50, 2, 192, "How high the free room has to be, in blocks"),
    LEAVE_HOLD_SECONDS("life", "leaveHoldSeconds", 3, 0, 60, "Seconds the rider has to hold sneak to leave, which ends the titan. A tap"
        + " of sneak does nothing. 0 here: the rider cannot leave by sneaking"),

    /* the body, after the titan has fallen */
    CORPSE_SECONDS("life", "corpseSeconds", 30, 1, 600, "How long the body stays after the titan has fallen, in seconds"),

    /* the serum that is come by, late game: crafted, or found in the deepest chests */
    SERUM_LOOT_TABLES("serum", "lootTables", List.of("minecraft:chests/ancient_city", "minecraft:chests/bastion_treasure",
        "minecraft:chests/bastion_other", "minecraft:chests/bastion_bridge", "minecraft:chests/bastion_hoglin_stable"),
        "The chests the Colossal Titan serum is found in, one loot table per line."
            + " Add any chest of the game or of another mod, take lines out, or leave the list empty"
            + " for a serum that can only be crafted"),
    SERUM_LOOT_CHANCE("serum", "lootChance", 0.03, 0, 1, "The chance a chest of the list above holds the serum, from 0 (never) to 1 (always)."
        + " 0.03 is three chests in a hundred"),
    SERUM_CRAFTED("serum", "crafted", true, "The Colossal Titan serum can be crafted from the items below. Off: it is only ever found in"
        + " the chests above"),
    /**
     * SerumRecipe.parts splits each line on whitespace: the first word is an item id and the
     * second a count. The defaults add up to 1+4+2+2 = 9, which fills a 3 by 3 grid exactly.
     */
    SERUM_RECIPE_ITEMS("serum", "recipeItems", List.of("hyper_n_hieis_shenanigans:attack_titan_serum 1", "minecraft:echo_shard 4",
        "minecraft:ghast_tear 2", "minecraft:blaze_powder 2"),
        "What the serum is crafted from, one item and how many of it per line. The first line is what"
            + " goes in the middle of the crafting grid, the rest go round it in any order,"
            + " and nothing else may be in the grid. Nine items at most, since that is a crafting table");

    /** What kind of value a key holds. */
    public enum Kind { NUMBER, FLAG, LIST }

    /**
     * The group the key is written under; every section used by these constants has a case in
     * about.
     */
    public final String section;
    /**
     * The key's name inside its section as it appears in the file, for example heightBlocks under
     * shape.
     */
    public final String name;
    /**
     * Tells which fields hold the real default: value, least and most for NUMBER, flag for FLAG,
     * list for LIST.
     */
    public final Kind kind;

    /**
     * Default of a NUMBER key; whole defaults such as 48 are written as int literals and widen to
     * double.
     */
    public final double value;
    /**
     * Lowest a NUMBER key may be set to; 0 for flag and list keys.
     */
    public final double least;
    /**
     * Highest a NUMBER key may be set to; 0 for flag and list keys.
     */
    public final double most;

    /**
     * Default of a FLAG key; false for every other kind.
     */
    public final boolean flag;
    /**
     * Default of a LIST key, the unmodifiable List.of given with the constant; every other kind
     * gets an empty List.of().
     */
    public final List<String> list;

    public final String note;

    /**
     * Number keys: the kind is NUMBER, the flag is false and the list is empty.
     */
    ColossalTitanKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, List.of(), note);
    }

    /**
     * Flag keys: the value and both bounds are 0 and the list is empty.
     */
    ColossalTitanKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, List.of(), note);
    }

    /**
     * List keys: the value and both bounds are 0 and the flag is false.
     */
    ColossalTitanKey(String section, String name, List<String> list, String note) {
        this(section, name, Kind.LIST, 0, 0, 0, false, list, note);
    }

    /**
     * All three short constructors end here, and every field is assigned exactly as passed.
     */
    ColossalTitanKey(String section, String name, Kind kind, double value, double least, double most, boolean flag, List<String> list,
            String note) {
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

    /** What a group of the config is about, for a sentence over it in the file. */
    public static String about(String section) {
        // Matches the exact, case-sensitive section string used by the constants.
        return switch (section) {
            case "shape" -> "The Colossal Titan of the Attack On Titan | Colossal Titan spell: how big it is";
            case "health" -> "Its health and where it is weak";
            case "mana" -> "What keeping the titan costs the rider";
            case "cast" -> "What becoming this titan costs, for the one Attack On Titan | Transformation spell";
            case "combat" -> "How hard it hits and how far";
            case "movement" -> "How it moves";
            case "blast" -> "The blast the transformation sets off, and whether it is allowed to wreck the ground";
            case "life" -> "Room to form in and how long the body stays";
            case "serum" -> "How the Colossal Titan serum syringe is come by. It is late game: crafted from an"
                    + " Attack Titan serum, and found in the deepest chests of the world";
            // A section with no heading gives null rather than a default text, so a new section
            // needs its own case here.
            default -> null;
        };
    }
}
