/*
 * Holds every gameplay setting of the Armored Titan as an enum constant: a section, a key name, a
 * default, and either numeric bounds, an on/off default or a list of strings, with a note for the
 * player. Three short constructors choose the Kind from the type of the default. They pass the
 * rest to one full constructor, filling the unused fields with zeros, false or an empty list. Keys
 * that work together are linked only by their notes, such as each break radius and its breaks
 * switch. about maps every section these constants name to its heading text.
 */
package com.oblelin.titan;

/** Everything the Armored Titan is, in a file the player can read and edit. */
public enum ArmoredTitanKey {

    // --- shape ---------------------------------------------------------------

    HEIGHT("shape", "heightBlocks", 18.0, 6, 64,
            "How tall the Armored Titan stands, in blocks, from the soles to the crown. Everything else about it "
                    + "is measured off this: the model is drawn to fit"),
    /**
     * Width and height are separate constants with separate bounds, so nothing here ties one to
     * the other.
     */
    WIDTH("shape", "widthBlocks", 5.0, 1, 24,
            "How wide the box is that nothing can walk through, in blocks. The arms, the head and the legs have "
                    + "their own boxes on top of it"),

    // --- health --------------------------------------------------------------

    HEALTH_MULTIPLIER("health", "healthMultiplier", 3.0, 0.1, 100,
            "The Armored Titan's health is the rider's own max health, as it is when the titan forms, times this. "
                    + "3 gives a rider with 20 health a titan with 60. It is its own health, the rider's is not "
                    + "touched. The rider sees it as ten red hearts for every 1 of this, so 3 shows 30 hearts. "
                    + "The game caps any entity's health at 1024"),
    ARMOR("health", "armor", 20.0, 0, 30,
            "Armor points"),
    /**
     * The bounds run up to 1000 percent, so unplated hits may be set to count for more than the
     * damage dealt.
     */
    BODY_PERCENT("health", "bodyDamagePercent", 50.0, 1, 1000,
            "Percent of the damage that lands on the titan where it has no plate (the joints, under the arms, the "
                    + "backs of the knees, and wherever a plate has broken off). 50 takes half, which is what makes "
                    + "it last twice as long as the Attack Titan"),
    /**
     * The least of 1 keeps a nape hit from ever landing softer than an ordinary one.
     */
    NAPE_MULTIPLIER("health", "napeDamageMultiplier", 5.0, 1, 100,
            "How many times harder a hit on the open nape lands"),
    NAPE_RADIUS("health", "napeRadiusBlocks", 1.2, 0.3, 16,
            "A hit counts as a hit on the nape when it comes from this close to it, in blocks. Much more and a "
                    + "hit on the face counts as one on the nape"),

    // --- plates --------------------------------------------------------------

    PLATE_HEALTH("plates", "plateHealth", 150.0, 1, 10000,
            "How much one part's plates take before they break off. Every part has its own: the head, the chest, "
                    + "the waist, the hips, each upper arm, forearm, hand, thigh, shin and foot"),
    /**
     * With the default 15, a hit of 40 on a whole plate sends 6 through and leaves 34 for the
     * plate.
     */
    PLATE_PERCENT("plates", "plateDamagePercent", 15.0, 0, 100,
            "Percent of a hit that gets through a whole plate to the titan. The rest is taken by the plate. 0: a "
                    + "whole plate stops everything"),
    /**
     * This and shatteredAtPercent both range over 1 to 99, so the bounds alone allow either order.
     * Only the note asks for shattered below cracked.
     */
    PLATE_CRACKED_PERCENT("plates", "crackedAtPercent", 66.0, 1, 99,
            "A part's plates show their first cracks once they are down to this percent of their health"),
    PLATE_SHATTERED_PERCENT("plates", "shatteredAtPercent", 33.0, 1, 99,
            "A part's plates are shattered, about to break off, once they are down to this percent of their "
                    + "health. Keep it below crackedAtPercent"),
    /**
     * The least of 1 means a broken part always waits at least a second before it grows back.
     */
    PLATE_REGROW_SECONDS("plates", "regrowSeconds", 8.0, 1, 3600,
            "Seconds before a part whose plates broke off grows them back, whole"),
    /**
     * At the defaults, a plate at the 33 percent mark of 150 (49.5) needs about 50 seconds at 2 a
     * second to reach full health again.
     */
    PLATE_MEND_PER_SECOND("plates", "mendPerSecond", 2.0, 0, 1000,
            "Health a damaged plate that has not broken gets back every second. 0: only hardening and growing "
                    + "back mend plates"),
    /**
     * A boolean default, so the FLAG constructor leaves value, least and most at 0.
     */
    JOINTS_EXPOSED("plates", "jointsExposed", true,
            "The joints, under the arms and the backs of the knees have no plates: a hit there takes the full "
                    + "bodyDamagePercent. Off: those hits land on the nearest plate"),

    // --- harden --------------------------------------------------------------

    HARDEN_SECONDS("harden", "hardenSeconds", 8.0, 1, 120,
            "How long the hardened guard lasts, in seconds. It cannot move while it holds it"),
    /**
     * With the default 4, a hit of 50 sends 2 through while the guard holds.
     */
    HARDEN_PLATE_PERCENT("harden", "hardenedPlateDamagePercent", 4.0, 0, 100,
            "Percent of a hit that gets through to the titan while it is hardened, on a plate or not"),
    HARDEN_PLATE_TAKES_PERCENT("harden", "hardenedPlateWearPercent", 20.0, 0, 100,
            "Percent of the usual wear a plate takes from a hit while it is hardened"),
    HARDEN_REGROWS("harden", "hardenRegrowsPlates", true,
            "Hardening grows back every plate that broke off and mends the cracked ones at once"),
    /**
     * Because the cooldown counts from the end of the guard, at the defaults one guard can start 8
     * + 30 = 38 seconds after the last one started.
     */
    HARDEN_COOLDOWN("harden", "hardenCooldownSeconds", 30.0, 0, 600,
            "Seconds before it can harden again, counted from the end of the guard"),

    // --- mana ----------------------------------------------------------------

    MANA_DRAIN_PERCENT("mana", "drainPercentOfMax", 6.0, 0, 100,
            "Percent of the rider's max mana the titan takes every drainEverySeconds while it stands. At 0 mana "
                    + "it falls early. 0 here: it costs nothing to keep"),
    /**
     * The least of 0.05 seconds is one game tick at 20 ticks a second.
     */
    MANA_DRAIN_EVERY("mana", "drainEverySeconds", 2.0, 0.05, 600,
            "Seconds between two takes of mana"),

    // --- cast ----------------------------------------------------------------

    CAST_MANA_COST("cast", "manaCost", 600.0, 0, 10000,
            "Mana the transformation spell takes to become this titan. The one spell costs whatever the worn serum "
                    + "says here"),
    /**
     * The default 480 seconds is eight minutes; the bound allows up to ten hours.
     */
    CAST_COOLDOWN("cast", "cooldownSeconds", 480.0, 0, 36000,
            "Seconds before the transformation spell can be cast again after becoming this titan"),

    // --- combat --------------------------------------------------------------

    BLOW_DAMAGE("combat", "blowDamage", 70.0, 0, 10000,
            "The damage of a full strength blow. Each move takes a percent of it"),
    /**
     * At the defaults, a blow centred 7 blocks ahead with radius 4.5 reaches from 2.5 to 11.5
     * blocks in front of the titan.
     */
    REACH("combat", "reachBlocks", 7.0, 1, 40,
            "How far in front of the titan a fist lands, in blocks"),
    HIT_RADIUS("combat", "hitRadiusBlocks", 4.5, 0.5, 24,
            "How wide round that place a blow hits, in blocks"),
    KNOCKBACK("combat", "knockback", 3.0, 0, 40,
            "How hard a blow throws back what it hits"),
    /**
     * The default is the lower bound itself, so the combo has no wait unless raised.
     */
    COMBO_COOLDOWN("combat", "comboCooldownSeconds", 0.0, 0, 600,
            "Seconds before the punch combo (the left button) can be thrown again after it ends"),
    HEAVY_FIST_COOLDOWN("combat", "heavyFistCooldownSeconds", 6.0, 0, 600,
            "Seconds before the crystal fist can be thrown again"),
    /**
     * Every block-breaking switch defaults to false, and its radius or width constant only matters
     * when the switch is on.
     */
    HEAVY_FIST_BREAKS("combat", "heavyFistBreaksBlocks", false,
            "The crystal fist breaks the wall it lands in. Off by default: it only hits what stands there"),
    HEAVY_FIST_BREAK_RADIUS("combat", "heavyFistBreakRadiusBlocks", 3.0, 1, 16,
            "How wide a hole the crystal fist knocks in a wall when heavyFistBreaksBlocks is on, in blocks"),
    STOMP_RADIUS("combat", "stompRadiusBlocks", 10.0, 1, 48,
            "How far round its feet a stomp reaches, in blocks"),
    STOMP_COOLDOWN("combat", "stompCooldownSeconds", 8.0, 0, 600,
            "Seconds before the stomp can be used again"),
    WALL_BREAK_REACH("combat", "wallBreakReachBlocks", 8.0, 1, 40,
            "How far in front of the titan both fists come down in the wall break, in blocks"),
    WALL_BREAK_RADIUS("combat", "wallBreakRadiusBlocks", 9.0, 1, 48,
            "How wide round that place the wall break hits and throws, in blocks"),
    WALL_BREAK_COOLDOWN("combat", "wallBreakCooldownSeconds", 14.0, 0, 600,
            "Seconds before the wall break can be used again"),
    WALL_BREAK_BREAKS("combat", "wallBreakBreaksBlocks", false,
            "The wall break tears up the ground where the fists land and throws the blocks. Off by default: it "
                    + "throws the dust and the things standing there, the world is left alone"),
    WALL_BREAK_BREAK_RADIUS("combat", "wallBreakBreakRadiusBlocks", 5.0, 1, 24,
            "How wide a pit the wall break tears up when wallBreakBreaksBlocks is on, in blocks"),
    ROAR_RADIUS("combat", "roarRadiusBlocks", 24.0, 1, 128,
            "How far the roar throws things back, in blocks"),
    ROAR_COOLDOWN("combat", "roarCooldownSeconds", 25.0, 0, 600,
            "Seconds before the roar can be used again"),
    /**
     * At the defaults, 3 seconds is 60 ticks at 0.9 blocks a tick, so a charge can cover about 54
     * blocks.
     */
    CHARGE_SECONDS("combat", "chargeSeconds", 3.0, 0.5, 20,
            "How long the shoulder charge runs, in seconds"),
    CHARGE_SPEED("combat", "chargeSpeed", 0.9, 0.1, 4,
            "How fast the charge runs, in blocks a tick (a player sprints at about 0.28)"),
    /**
     * With the default blowDamage of 70, the charge deals 90 percent of it, 63. The bound of 10000
     * lets it exceed a full blow.
     */
    CHARGE_PERCENT("combat", "chargeDamagePercent", 90.0, 0, 10000,
            "Percent of a full blow the charge deals to whatever it runs into. Each thing is hit once a charge"),
    CHARGE_COOLDOWN("combat", "chargeCooldownSeconds", 12.0, 0, 600,
            "Seconds before the shoulder charge can be used again"),
    CHARGE_BREAKS("combat", "chargeBreaksBlocks", false,
            "The shoulder charge breaks through the blocks in its way. Off by default: it stops at a wall"),
    CHARGE_BREAK_WIDTH("combat", "chargeBreakWidthBlocks", 4.0, 1, 24,
            "How wide a way the charge breaks through when chargeBreaksBlocks is on, in blocks. It breaks from "
                    + "the feet to the shoulders"),
    /**
     * Defaults to false, so other players are spared unless this is switched on.
     */
    HURTS_PLAYERS("combat", "hurtsPlayers", false,
            "The titan's blows also hurt other players. Its rider is never hurt"),

    // --- movement ------------------------------------------------------------

    WALK_SPEED("movement", "walkSpeed", 0.3, 0.05, 2,
            "Walking speed, the same scale as the speed attribute (a player walks at 0.1)"),
    /**
     * The least of 0.6 stops the step from being set lower than 0.6 blocks.
     */
    STEP_HEIGHT("movement", "stepHeightBlocks", 3.0, 0.6, 16,
            "The height of a step it walks over, in blocks"),
    LAND_FALL_BLOCKS("movement", "hardLandingFallBlocks", 6.0, 1, 256,
            "A fall at least this far ends in the hard landing that shakes the ground and hits what stands round it"),

    // --- transformation ------------------------------------------------------

    BLAST_DAMAGE("transformation", "damage", 60.0, 0, 10000,
            "What the lightning and the blast of the transformation deal at the middle, falling off to nothing at the edge"),
    /**
     * BLAST_DAMAGE is the value at the centre, falling to nothing at this radius.
     */
    BLAST_RADIUS("transformation", "radiusBlocks", 14.0, 1, 96,
            "How far the blast of the transformation reaches, in blocks"),
    BLAST_BREAKS("transformation", "breaksBlocks", false,
            "The transformation tears up the ground where the lightning lands. Off by default"),
    BLAST_BREAK_RADIUS("transformation", "breakRadiusBlocks", 7.0, 1, 64,
            "How wide a bowl the transformation digs when breaksBlocks is on, in blocks"),

    // --- life ----------------------------------------------------------------

    STAND_SECONDS("life", "standSeconds", 90.0, 0, 36000,
            "Seconds the titan stands before it falls on its own and the rider is let out. 0 here: no limit, only "
                    + "mana, the nape or a hold of sneak ends it"),
    NEEDS_ROOM("life", "needsRoom", true,
            "The cast fails when there is not room for the titan to form. Off: it forms inside whatever is there"),
    ROOM_WIDTH("life", "roomWidthBlocks", 6.0, 1, 32,
            "How wide the free room has to be, in blocks"),
    /**
     * The room height is its own key, so raising heightBlocks above 20 does not raise the room it
     * checks.
     */
    ROOM_HEIGHT("life", "roomHeightBlocks", 20.0, 2, 96,
            "How high the free room has to be, in blocks"),
    /**
     * 0 is the lower bound and turns leaving by sneak off entirely.
     */
    LEAVE_HOLD_SECONDS("life", "leaveHoldSeconds", 3.0, 0, 60,
            "Seconds the rider has to hold sneak to leave, which ends the titan. A tap of sneak does nothing. 0 "
                    + "here: the rider cannot leave by sneaking"),
    /**
     * The least of 1 means the body always stays at least a second.
     */
    CORPSE_SECONDS("life", "corpseSeconds", 30.0, 1, 600,
            "How long the body stays after the titan has fallen, in seconds"),

    // --- serum ---------------------------------------------------------------

    SERUM_LOOT_TABLES("serum", "lootTables",
            java.util.List.of("minecraft:chests/end_city_treasure"),
            "The chests the Armored Titan serum is found in, one loot table per line. Add any chest of the "
                    + "game or of another mod, take lines out, or leave the list empty for a serum that can only "
                    + "be crafted"),
    /**
     * Bounded 0 to 1 as a probability, not a percent like the other keys.
     */
    SERUM_LOOT_CHANCE("serum", "lootChance", 0.01, 0, 1,
            "The chance a chest of the list above holds the serum, from 0 (never) to 1 (always). 0.01 is one "
                    + "chest in a hundred"),
    SERUM_CRAFTED("serum", "crafted", true,
            "The Armored Titan serum can be crafted from the items below. Off: it is only ever found in the "
                    + "chests above"),
    /**
     * Each line is an item id, a space, then a count. The defaults add up to 1 + 4 + 4 = 9,
     * exactly a full crafting grid, with the Colossal serum in the middle.
     */
    SERUM_RECIPE_ITEMS("serum", "recipeItems",
            java.util.List.of(
                    "hyper_n_hieis_shenanigans:colossal_titan_serum 1",
                    "minecraft:netherite_ingot 4",
                    "minecraft:dragon_breath 4"),
            "What the serum is crafted from, one item and how many of it per line. The first line is what goes "
                    + "in the middle of the crafting grid, the rest go round it in any order, and nothing else "
                    + "may be in the grid. Nine items at most, since that is a crafting table");

    public final String section;
    public final String name;
    public final Kind kind;
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    /**
     * Holds the default list for LIST keys. The NUMBER and FLAG constructors set it to an empty
     * List.of rather than null.
     */
    public final java.util.List<String> list;
    public final String note;

    /**
     * NUMBER keys use value, least and most; FLAG keys use flag; LIST keys use list. Only the
     * field matching the kind carries a real default.
     */
    public enum Kind { NUMBER, FLAG, LIST }

    /**
     * Int bounds such as 6 and 64 widen to double when passed here.
     */
    ArmoredTitanKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, java.util.List.of(), note);
    }

    ArmoredTitanKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, java.util.List.of(), note);
    }

    /**
     * Sets value, least and most to 0 and flag to false, since a list key uses none of them.
     */
    ArmoredTitanKey(String section, String name, java.util.List<String> list, String note) {
        this(section, name, Kind.LIST, 0, 0, 0, false, list, note);
    }

    ArmoredTitanKey(String section, String name, Kind kind, double value, double least, double most,
                    boolean flag, java.util.List<String> list, String note) {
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

    /** The description of a section, or null for an unknown one. */
    public static String about(String section) {
        // Each of the eleven sections the constants use has a case. A new section needs one as
        // well or gets null, and a null argument throws NullPointerException from the String
        // switch.
        return switch (section) {
            case "shape" -> "The Armored Titan of the Attack On Titan | Transformation spell: how big it is";
            case "health" -> "Its health and where it is weak";
            case "plates" -> "The armor plates: each part of the body has its own, they crack, break off and grow back";
            case "harden" -> "The hardened guard: the plates turn to crystal and the titan stands its ground";
            case "mana" -> "What keeping the titan costs the rider";
            case "cast" -> "What becoming this titan costs, for the one Attack On Titan | Transformation spell";
            case "combat" -> "How hard it hits and how far. Every move that can break blocks has its own switch, "
                    + "all off by default";
            case "movement" -> "How it moves";
            case "transformation" -> "The lightning and the blast the transformation sets off, and whether it may "
                    + "break the ground";
            case "life" -> "Room to form in and how long the body stays";
            case "serum" -> "How the Armored Titan serum syringe is come by. It is end game: crafted from a "
                    + "Colossal Titan serum, and found in the end city's chests";
            default -> null;
        };
    }
}
