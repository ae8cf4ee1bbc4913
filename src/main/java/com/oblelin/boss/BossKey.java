/*
 * Names every setting of the boss. Each constant carries its section, key name and kind, its
 * default (with bounds for numbers), and the note shown beside it. Three short constructors fill
 * the fields a kind does not use: numbers get flag false and text null, while flags and texts get
 * zero for value, least and most. Settings that differ by difficulty are declared in runs of three
 * that follow Difficulty's order, and of() reaches the right one by ordinal arithmetic.
 * Declaration order therefore matters: inserting a key inside such a run shifts every lookup made
 * through of(). about() gives the heading text for each section name.
 */
package com.oblelin.boss;

/**
 * The settings of the altar's boss: each has a section, a name, a kind, a default with
 * its bounds, and the note written beside it.
 */
public enum BossKey {

    /**
     * Defaults to 1200, within 1 to 1,000,000. As the notes read, the defaults of 100, 250 and 500
     * percent give 1200, 3000 and 6000 for the three difficulties.
     */
    HEALTH_BASE("health", "base", 1200.0, 1.0, 1_000_000.0,
            "Mahoraga's base health for one player. Every difficulty takes a percent of it (below)"),
    /** Per difficulty, in percent of the base (so one edit, above, moves all three at once). */
    HEALTH_1("health", "gradeOnePercent", 100.0, 1.0, 100_000.0, "Percent of the base health in a Grade 1 ritual"),
    /**
     * Second in the run that starts at HEALTH_1, so HEALTH_1.of reaches it with the second
     * difficulty.
     */
    HEALTH_2("health", "specialGradePercent", 250.0, 1.0, 100_000.0, "Percent of the base health in a Special Grade ritual"),
    /**
     * Third in the HEALTH_1 run, reached by adding an ordinal of 2.
     */
    HEALTH_3("health", "divineGeneralPercent", 500.0, 1.0, 100_000.0, "Percent of the base health in a Divine General ritual"),
    /**
     * First of a run of three. A least of 0 allows no extra health at all. By the note, three
     * bound players at 100 get 200 percent more.
     */
    EXTRA_1("health", "perExtraPlayerGradeOne", 100.0, 0.0, 1000.0,
            "Percent more health for every bound player after the first, Grade 1. It adapts to every player on their own, so a group deals as many times the damage as it has players: at 100 a group fight takes as long as a fight alone"),
    /**
     * Must stay right after EXTRA_1 for of() to find it.
     */
    EXTRA_2("health", "perExtraPlayerSpecialGrade", 100.0, 0.0, 1000.0, "The same for Special Grade"),
    /**
     * Closes the EXTRA_1 run.
     */
    EXTRA_3("health", "perExtraPlayerDivineGeneral", 100.0, 0.0, 1000.0, "The same for Divine General"),
    /**
     * Defaults to 8, within 0 to 30.
     */
    ARMOR("health", "armor", 8.0, 0.0, 30.0, "Armor points"),
    /**
     * The least of 0.1 keeps the cap above zero.
     */
    HIT_CAP("health", "hitCapPercent", 8.0, 0.1, 100.0,
            "No single hit takes more than this percent of its full health, whatever dealt it"),
    /**
     * The least of 0.05 keeps the rate above zero.
     */
    PER_SECOND("health", "perSecondPercent", 1.2, 0.05, 100.0,
            "However strong the weapon: one player takes no more than this percent of its full health off it in a second, on average. A hit may run ahead of that by up to hitCapPercent. What it has adapted to is taken off after this"),

    /**
     * Starts the DAMAGE run of three, each bounded from 0 to 10,000.
     */
    DAMAGE_1("damage", "gradeOne", 15.0, 0.0, 10_000.0, "The damage every attack is measured from in Grade 1 (a light cut is about this, a heavy blow about twice)"),
    /**
     * Second in the DAMAGE_1 run.
     */
    DAMAGE_2("damage", "specialGrade", 21.0, 0.0, 10_000.0, "The same for Special Grade"),
    /**
     * Third in the DAMAGE_1 run.
     */
    DAMAGE_3("damage", "divineGeneral", 30.0, 0.0, 10_000.0, "The same for Divine General"),
    /** One number, not one per move: every blow scales together. */
    BLOW_SCALE("damage", "allBlowsPercent", 100.0, 1.0, 1000.0,
            "One number for the damage of every blow he deals: 150 is half as hard again, 50 half as hard"),
    /**
     * A multiplier, not a percent. The least of 1 means it never hits summons softer than anything
     * else.
     */
    SUMMON_DAMAGE("damage", "againstSummons", 5.0, 1.0, 1000.0,
            "How many times harder the Sword of Extermination hits summoned and owned creatures"),
    /**
     * Bounded from 1 to 100 percent of the victim's full health.
     */
    WORLD_CUT("damage", "worldCuttingSlashPercent", 75.0, 1.0, 100.0,
            "The World Cutting Slash of a Divine General takes this percent of a victim's full health straight off, past armor and everything else"),
    /**
     * Uses the flag constructor, so value, least and most are 0 and text is null.
     */
    PIERCES_ABSORPTION("damage", "piercesAbsorption", true,
            "His blows ignore extra hearts (golden hearts from golden apples, absorption effects, other mods' shields of hearts) and take health straight off. The extra hearts stay"),
    /**
     * A flag that defaults to on.
     */
    BREAK_BLOCKS("damage", "breaksBlocks", true,
            "Mahoraga breaks blocks of the city (they grow back). Off: it only walks round them"),

    /**
     * Bounded from 0 to 100, so at most the whole hit is shrugged off.
     */
    MAX_RESIST("adaptation", "mostResistedPercent", 95.0, 0.0, 100.0,
            "How much of a hit it shrugs off once it has fully adapted to that kind of hit from that player"),
    /**
     * Defaults to 30 seconds, within 1 to 600.
     */
    FADE_SECONDS("adaptation", "fadeSeconds", 30.0, 1.0, 600.0,
            "How long a kind of hit has to be left alone before what it learned about it is gone"),
    /**
     * A count kept as a double, from 1 to 8.
     */
    STEPS("adaptation", "turnsOfTheWheel", 4.0, 1.0, 8.0,
            "How many turns of the wheel a full adaptation takes"),
    /** A turn every this much of its health taken off by one kind of hit from one player, per difficulty. */
    STEP_1("adaptation", "turnEveryPercentGradeOne", 2.2, 0.05, 100.0,
            "Percent of its full health one player has to deal with one kind of hit for a turn of the wheel, Grade 1"),
    /**
     * Second in the STEP_1 run.
     */
    STEP_2("adaptation", "turnEveryPercentSpecialGrade", 1.6, 0.05, 100.0, "The same for Special Grade"),
    /**
     * Third in the STEP_1 run; the smallest default, so the wheel turns soonest in this
     * difficulty.
     */
    STEP_3("adaptation", "turnEveryPercentDivineGeneral", 1.1, 0.05, 100.0, "The same for Divine General"),
    /**
     * The least of 1 means the last phase never adapts slower.
     */
    LAST_TURN_SPEED("adaptation", "lastPhaseSpeed", 2.0, 1.0, 10.0,
            "How many times faster it adapts in its last phase"),

    /**
     * Defaults to 3.5 seconds, from 0.5 to 30.
     */
    STUN_SECONDS("adaptation", "brokenSeconds", 3.5, 0.5, 30.0,
            "How long it is down after an adaptation was broken with a new kind of hit"),
    /**
     * A least of 0 allows no bonus at all.
     */
    STUN_BONUS("adaptation", "brokenBonusPercent", 50.0, 0.0, 1000.0,
            "Percent more damage it takes while it is down"),

    /** How many of its blows Infinity stops before he has adapted to it, per difficulty. */
    INFINITY_STOPS_1("adaptation", "infinityStopsGradeOne", 3.0, 1.0, 100.0,
            "How many of its blows Infinity may stop before it has adapted and reaches through, Grade 1"),
    /**
     * Second in the INFINITY_STOPS_1 run.
     */
    INFINITY_STOPS_2("adaptation", "infinityStopsSpecialGrade", 2.0, 1.0, 100.0, "The same for Special Grade"),
    /**
     * Third in the run; at the least of 1, a single stopped blow is allowed.
     */
    INFINITY_STOPS_3("adaptation", "infinityStopsDivineGeneral", 1.0, 1.0, 100.0, "The same for Divine General"),
    /** The same reckoning for a shield. */
    SHIELD_BLOCKS_1("adaptation", "shieldBlocksGradeOne", 3.0, 1.0, 100.0,
            "How many of its blows a shield may block before every blow breaks the guard, Grade 1"),
    /**
     * Second in the SHIELD_BLOCKS_1 run.
     */
    SHIELD_BLOCKS_2("adaptation", "shieldBlocksSpecialGrade", 2.0, 1.0, 100.0, "The same for Special Grade"),
    /**
     * Third in the SHIELD_BLOCKS_1 run.
     */
    SHIELD_BLOCKS_3("adaptation", "shieldBlocksDivineGeneral", 1.0, 1.0, 100.0, "The same for Divine General"),

    /** How long a player may keep out of his reach before it adapts, per difficulty. */
    KITE_SECONDS_1("adaptation", "keptAtRangeSecondsGradeOne", 10.0, 1.0, 600.0,
            "Seconds a player may keep out of its reach before it adapts and closes in harder, Grade 1"),
    /**
     * Second in the KITE_SECONDS_1 run.
     */
    KITE_SECONDS_2("adaptation", "keptAtRangeSecondsSpecialGrade", 7.0, 1.0, 600.0, "The same for Special Grade"),
    /**
     * Third in the KITE_SECONDS_1 run.
     */
    KITE_SECONDS_3("adaptation", "keptAtRangeSecondsDivineGeneral", 5.0, 1.0, 600.0, "The same for Divine General"),

    /**
     * Anything that makes a player take nothing from his blows: Heartstop, evasion,
     * resistance, invulnerability from another mod. After a few blows he comes through it.
     */
    INVULN_ADAPTS("adaptation", "adaptsToInvulnerability", true,
            "Whatever makes a player take nothing from his blows (Heartstop, evasion, resistance, invulnerability from other mods) stops the first few, then he adapts and his blows go straight through it, as the World Cutting Slash does. Off: nothing of the kind is ever adapted to"),
    /**
     * Starts a run of three that of() walks by difficulty.
     */
    INVULN_STOPS_1("adaptation", "invulnerabilityStopsGradeOne", 3.0, 1.0, 100.0,
            "How many blows such a defense may stop before he gets through it, Grade 1"),
    /**
     * Second in the INVULN_STOPS_1 run.
     */
    INVULN_STOPS_2("adaptation", "invulnerabilityStopsSpecialGrade", 2.0, 1.0, 100.0, "The same for Special Grade"),
    /**
     * Third in the INVULN_STOPS_1 run.
     */
    INVULN_STOPS_3("adaptation", "invulnerabilityStopsDivineGeneral", 1.0, 1.0, 100.0, "The same for Divine General"),
    /**
     * A flag that defaults to on.
     */
    INVULN_CLEARS("adaptation", "throughClearsHeartstop", true,
            "When he gets through Heartstop, the effect is taken off the player and the damage it stored is wiped, so there is no bill to pay later. Off: it only ends"),
    /** How much of a blow still lands once he is through such a defense; armor still counts. */
    INVULN_PERCENT("adaptation", "throughBlowPercent", 100.0, 1.0, 1000.0,
            "How much of a blow lands on a player once he is through whatever stopped it, armor taken off but nothing else, in percent of the blow"),
    /** The cooldown put on a held item whose defense he got through. 0: no cooldown. */
    INVULN_COOLDOWN("adaptation", "throughCooldownSeconds", 40.0, 0.0, 600.0,
            "Once he is through a defense that comes from a held item (the Extinction Spear of Alex's Caves and its spirit shields), the item is cooled down for this long every time he gets through it, its shields are removed and it cannot be charged again meanwhile. 0: no cooldown"),

    /**
     * Bounded on its own from 1 to 99 percent of health.
     */
    PHASE_TWO("fight", "secondPhasePercent", 66.0, 1.0, 99.0, "Health percent at which it rages"),
    /**
     * Bounded on its own from 1 to 99, like PHASE_TWO.
     */
    PHASE_THREE("fight", "lastPhasePercent", 33.0, 1.0, 99.0, "Health percent at which its last phase begins"),
    /** No damage from him to the players while the ritual borrows their camera. Off: he keeps hitting them. */
    SAFE_CUTSCENES("fight", "harmlessInCutscenes", true,
            "While the camera of the ritual is borrowed (the summoning, a phase turning, his fall) the players it is on take no damage from him, as they cannot move properly. Off: he keeps hitting"),
    /**
     * Starts a run of three. From 10 to 1000 percent: 200 would make the pauses twice the base
     * pace.
     */
    REST_1("fight", "pausesPercentGradeOne", 115.0, 10.0, 1000.0,
            "How long he pauses between moves in Grade 1, in percent of his own pace (100 is the pace of the Divine General)"),
    /**
     * Second in the REST_1 run.
     */
    REST_2("fight", "pausesPercentSpecialGrade", 108.0, 10.0, 1000.0, "The same for Special Grade"),
    /**
     * Third in the REST_1 run, at 100 by default.
     */
    REST_3("fight", "pausesPercentDivineGeneral", 100.0, 10.0, 1000.0, "The same for Divine General"),
    /**
     * With nobody of the bound in the city for this long Mahoraga loses interest: it
     * walks back to the altar, built whole again on the way. The bound are warned.
     */
    BORED_SECONDS("fight", "losesInterestSeconds", 5.0, 1.0, 600.0,
            "With nobody of the bound in the city for this long it loses interest: it walks back to the altar, is made whole on the way and forgets what it had adapted to. The bound are warned while the time runs"),
    /** And how long a full bar of health takes to come back once it has lost interest. */
    MEND_SECONDS("fight", "mendsOverSeconds", 8.0, 1.0, 120.0,
            "How long a whole bar of health takes to come back once it has lost interest"),
    /** How near one of the bound has to come to wake it on the altar. */
    WAKE_RADIUS("fight", "wakesWithinBlocks", 20.0, 4.0, 96.0,
            "Back on the altar it takes no notice of the city until one of the bound comes this near to it, or strikes it"),
    /** How long the ritual waits on a city nobody of the bound is in before it ends. */
    EMPTY_END_SECONDS("fight", "leavesWhenAloneSeconds", 300.0, 10.0, 36_000.0,
            "With nobody of the bound in the city for this long the ritual is over and the scroll is lost"),
    /**
     * How many blocks to every side the city reaches out from its altar.
     */
    ARENA_RADIUS("fight", "cityRadius", 52.0, 16.0, 160.0,
            "The city is this many blocks to every side of the altar. Mahoraga never leaves it and nothing from outside reaches it"),
    /**
     * Defaults to 24 blocks, from 4 to 128.
     */
    ARENA_BELOW("fight", "cityBelow", 24.0, 4.0, 128.0, "How far the city goes down from the altar"),
    /**
     * Above this nobody counts as being in the city.
     */
    ARENA_ABOVE("fight", "cityAbove", 56.0, 8.0, 256.0,
            "How far the city goes up from the altar. Above this nobody counts as being in the city: a player up there is out of reach for him and cannot hurt him, and the countdown to losing interest runs"),
    /**
     * Defaults to 20 seconds, from 2 to 600.
     */
    REGROW_SECONDS("fight", "cityMendsSeconds", 20.0, 2.0, 600.0,
            "A block of the city that was broken is back after this long"),
    /** Multiplies the reach of every ring along the ground. */
    RING_SCALE("fight", "ringReachPercent", 100.0, 10.0, 500.0,
            "One number for how far every ring along the ground runs: 150 is half as far again"),
    /**
     * From 0 to 100. By the note, with eight bound an even share is 12.5 percent, so the bar drops
     * to 6.25.
     */
    POUCH_SHARE("fight", "pouchSharePercent", 10.0, 0.0, 100.0,
            "A bound player gets a pouch for at least this percent of all the damage dealt. With more than five bound the bar is half of an even share instead"),

    /**
     * A flag that defaults to off.
     */
    LEGACY_MODEL("model", "legacyModel", false,
            "On: Mahoraga looks and moves the way he did before the redo (the first model, its textures, its animations and the hit paths baked from them), for everybody on this server. Off: the redone model. The fight, the numbers and the hit ticks are the same either way. Clients take the server's choice"),

    /** Off: no new cities are built, the ones that stand stay. */
    GENERATE_CITY("city", "generates", true,
            "Ruined Shibuya is built into new land as the world is made. Off: no new ones, the ones that stand stay. How rare it is and where it may stand is data: worldgen/structure_set/shibuya.json and the biome tag has_structure/shibuya"),
    /** Nothing of the city but the altar, on scorched ground. */
    ALTAR_ONLY("city", "shibuyaless", false,
            "On: new land gets only the altar, on scorched ground with its candles, where a city would have stood, and the fight happens around it in the open. The land round a lone altar never grows back and breaks like anywhere else outside a ritual. Cities and altars that stand already stay as they are"),
    /** The ground of a city holds, so the fight keeps its floor. */
    GROUND_HOLDS("city", "groundHolds", true,
            "The ground of a city (everything under the layer its altar stands in) never breaks under Mahoraga, and while a ritual is under way not under players or explosions either, so the fight keeps its floor"),
    /** A spell or a mod cannot break the city. Creative players can still break it: regrows keeps that from being permanent. */
    CITY_UNBREAKABLE("city", "unbreakable", true,
            "Every block the city was built with is unbreakable for everybody but Mahoraga, spells and explosions of any mod included. Creative players can still break it (see regrows). Blocks somebody put there themselves break as usual"),
    /** Whatever is missing from the city goes back in, while somebody is near. */
    CITY_REGROWS("city", "regrowsAlways", true,
            "Whatever is missing from the city, however it went (creative, a spell, a mod), is found and grows back, a little at a time, while somebody is near. Never into a creature and not on top of what somebody built in its place"),

    /**
     * Uses the text constructor, so the numbers are 0 and flag is false. Starts a run of three
     * read with of().
     */
    POUCH_1("spoils", "pouchGradeOne",
            "irons_spellbooks:common_ink*4, irons_spellbooks:uncommon_ink*3, irons_spellbooks:rare_ink*3, irons_spellbooks:epic_ink*1",
            "What a Grade 1 pouch holds: item*count or item*least-most, separated by commas"),
    /**
     * Second in the POUCH_1 run.
     */
    POUCH_2("spoils", "pouchSpecialGrade",
            "irons_spellbooks:rare_ink*5, irons_spellbooks:epic_ink*1, irons_spellbooks:legendary_ink*1",
            "The Special Grade pouch"),
    /**
     * Third in the POUCH_1 run. By the note's syntax, 2-3 means a count from two to three.
     */
    POUCH_3("spoils", "pouchDivineGeneral",
            "irons_spellbooks:epic_ink*5, irons_spellbooks:legendary_ink*2-3",
            "The Divine General pouch"),
    /**
     * Starts the WHEEL run of three, each a percent from 0 to 100.
     */
    WHEEL_1("spoils", "wheelChanceGradeOne", 10.0, 0.0, 100.0, "Percent chance that Mahoraga's Wheel is in a Grade 1 pouch"),
    WHEEL_2("spoils", "wheelChanceSpecialGrade", 15.0, 0.0, 100.0, "The same for Special Grade"),
    WHEEL_3("spoils", "wheelChanceDivineGeneral", 25.0, 0.0, 100.0, "The same for Divine General"),
    /**
     * Starts the SLASH run. A default of 0 keeps the scroll out of Grade 1 pouches unless it is
     * changed.
     */
    SLASH_1("spoils", "worldCuttingSlashChanceGradeOne", 0.0, 0.0, 100.0, "Percent chance that a World Cutting Slash scroll is in a Grade 1 pouch"),
    SLASH_2("spoils", "worldCuttingSlashChanceSpecialGrade", 5.0, 0.0, 100.0, "The same for Special Grade"),
    /**
     * Last constant, so calling of() on it with any ordinal above 0 runs past the end of values().
     */
    SLASH_3("spoils", "worldCuttingSlashChanceDivineGeneral", 10.0, 0.0, 100.0, "The same for Divine General");

    /**
     * Groups keys under a heading; about() knows seven section names.
     */
    public final String section;
    /**
     * The key name within its section; names repeat nowhere in this enum.
     */
    public final String name;
    /**
     * Tells which fields hold the setting: value, least and most for NUMBER, flag for FLAG, text
     * for TEXT.
     */
    public final Kind kind;
    /**
     * The default number; only meaningful when kind is NUMBER.
     */
    public final double value;
    /**
     * Lower and upper bounds of the number; both are 0 for flags and texts.
     */
    public final double least;
    public final double most;
    /**
     * The default for FLAG keys, and false for every other kind.
     */
    public final boolean flag;
    /**
     * The default for TEXT keys, and null for every other kind.
     */
    public final String text;
    public final String note;

    public enum Kind {NUMBER, FLAG, TEXT}

    /**
     * Number keys: flag false, text null.
     */
    BossKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, null, note);
    }

    /**
     * Flag keys: zero for value and both bounds.
     */
    BossKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, null, note);
    }

    /**
     * Text keys: zero for all numbers, flag false.
     */
    BossKey(String section, String name, String text, String note) {
        this(section, name, Kind.TEXT, 0, 0, 0, false, text, note);
    }

    BossKey(String section, String name, Kind kind, double value, double least, double most, boolean flag, String text, String note) {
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

    /** The heading of a section, or null for an unknown one. */
    public static String about(String section) {
        // Matches exact lowercase section strings; any other string falls to the null branch.
        return switch (section) {
            case "health"     -> "Mahoraga, the boss of the ritual at the Shibuya altar. Its health, for each of the three difficulties (Grade 1, Special Grade, Divine General)";
            case "damage"     -> "How hard Mahoraga hits";
            case "adaptation" -> "How Mahoraga adapts to what keeps hurting it, and to what keeps stopping its blows";
            case "fight"      -> "The phases, pace and bounds of the fight";
            case "model"      -> "How Mahoraga looks and moves";
            case "city"       -> "The ruined Shibuya city the altar stands in";
            case "spoils"     -> "The pouches the bound players get when Mahoraga falls";
            default           -> null;
        };
    }

    /** Called on the first key of a group that follows one another by difficulty: the key for the given difficulty. */
    public BossKey of(Difficulty difficulty) {
        // Only works when the current constant opens a run of three. For example, HEALTH_1 with a
        // difficulty of ordinal 2 gives HEALTH_3. Called on a later key of a run, it lands on a
        // key of another group, or past the end of values(), which throws
        // ArrayIndexOutOfBoundsException.
        return values()[ordinal() + difficulty.ordinal()];
    }
}
