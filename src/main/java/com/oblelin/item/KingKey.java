/*
 * Lists every setting of the King of Heroes armor as an enum constant: its section, its name, its
 * kind, its default, the allowed range for numbers and a note written in full sentences. Three
 * short constructors fix the kind to number, flag or text and leave the unused fields at zero,
 * false or null before handing on to the full one. Code reading a constant should therefore go by
 * kind to know which of value, flag and text holds the default. about gives the description for
 * each section name the constants use.
 */
package com.oblelin.item;

/**
 * Whatever the King of Heroes set does, one key each, in full sentences: what it does, and what a value means.
 */
public enum KingKey {

    /**
     * At the default 4, about one barter in twenty-five also yields a seal; the range stops at
     * 100, where every barter does.
     */
    SEAL_CHANCE("crafting", "sealBarterChancePercent",
            4, 0, 100,
            "Chance of every barter with a piglin to also hand over a Seal of the King's Treasury. Every piece of "
                    + "the armor needs one. 0: never"),

    /**
     * The set bonuses are percents; a bound of 1,000 allows ten times a base value, while
     * knockback resistance and movement speed stop at 100.
     */
    KOH_MANA("set", "setMaxManaPercent",
            50, 0, 1_000,
            "Max mana in percent that the whole King of Heroes set gives. A percent of the base value: it adds to "
                    + "other percent bonuses and counts what flat bonuses add. 0 turns it off"),
    KOH_REGEN("set", "setManaRegenPercent",
            25, 0, 1_000,
            "Mana regeneration in percent from the whole set"),
    KOH_POWER("set", "setSpellPowerPercent",
            25, 0, 1_000,
            "Spell power in percent from the whole set, for every school"),
    KOH_RESIST("set", "setSpellResistPercent",
            15, 0, 1_000,
            "Spell resistance in percent from the whole set"),
    KOH_KNOCKBACK("set", "setKnockbackResistancePercent",
            50, 0, 100,
            "Knockback resistance from the whole set, in percent of a full knockback. This one is added as it is, "
                    + "its base value is 0"),
    KOH_SPEED("set", "setMovementSpeedPercent",
            5, 0, 100,
            "Movement speed in percent from the whole set"),

    KOH_GATE("set", "gateOfBabylon",
            true,
            "Gate of Babylon: when somebody in the whole set lands a hit or finishes casting a spell, golden "
                    + "portals open behind them and send weapons at the target. Off: never"),
    /**
     * At 20 ticks a second the default 6 is 120 ticks, and the floor of 0.5 keeps at least 10
     * ticks between openings.
     */
    KOH_GATE_COOLDOWN("set", "gateCooldownSeconds",
            6, 0.5, 600,
            "Seconds between two openings of the Gate. Never shorter than the time the portals of the last one "
                    + "stay open"),
    KOH_GATE_PORTALS("set", "gatePortals",
            2, 1, 4,
            "At most this many portals stand open at a time for one wearer"),
    KOH_GATE_PORTAL_SECONDS("set", "gatePortalSeconds",
            1.5, 0.5, 10,
            "How long a portal stays open"),
    /**
     * The range 1 to 3 keeps one opening to at most three weapons whatever value is configured.
     */
    KOH_GATE_WEAPONS("set", "gateWeapons",
            3, 1, 3,
            "How many weapons one opening sends, one after another"),
    /**
     * With the default 6 and a spell power of 1.5, one weapon deals 9 before resistance and armor
     * take their share.
     */
    KOH_GATE_DAMAGE("set", "gateWeaponDamage",
            6, 0, 10_000,
            "Damage of one weapon, times the wearer's spell power. It is magic damage with the wearer behind it: "
                    + "spell resistance and armor take their share, and it gets past Infinity like other magic "
                    + "that is not a thing flying through the air"),
    KOH_GATE_RANGE("set", "gateRange",
            24, 4, 64,
            "After a spell the Gate goes for the nearest hostile creature the wearer can see within this many "
                    + "blocks. With none there it stays shut. After a hit it goes for whatever was hit"),
    /**
     * With the default three weapons 0.30 seconds apart, the last leaves 0.6 seconds after the
     * first, within the default 1.5 seconds a portal stays open.
     */
    KOH_GATE_SPREAD("set", "gateSpreadSeconds",
            0.30, 0.05, 2,
            "The time between two weapons of one opening"),
    /**
     * At the default 2.2 blocks a tick, a target 22 blocks away is reached after 10 ticks, half a
     * second.
     */
    KOH_GATE_SPEED("set", "gateWeaponSpeed",
            2.2, 0.2, 10,
            "How fast a weapon flies, in blocks a tick. It lands, and deals its damage, after the distance "
                    + "divided by this"),
    KOH_GATE_KNOCKBACK("set", "gateKnockback",
            false,
            "A weapon pushes what it hits back, like a blow. Off: three in a row do not carry the target away"),

    KOH_AEGIS("set", "goldenKingsAegis",
            true,
            "Golden King's Aegis: one heavy hit on somebody in the whole set raises a barrier that stops that "
                    + "hit and the next few. Off: never"),
    /**
     * At the default 45, a wearer with 20 max health raises it with a single incoming hit of 9 or
     * more.
     */
    KOH_AEGIS_THRESHOLD("set", "aegisThresholdPercent",
            45, 1, 1_000,
            "A single hit of at least this percent of the wearer's max health raises the Aegis. Measured on the "
                    + "hit as it comes in, before armor, enchantments, resistance, absorption or anything else "
                    + "has taken its share off. Hits are not added up"),
    KOH_AEGIS_SECONDS("set", "aegisSeconds",
            10, 1, 120,
            "How long the Aegis stays up at most"),
    /**
     * With the default 3, the raising hit counts as the first, so two more are stopped afterwards
     * unless the 10 seconds run out first.
     */
    KOH_AEGIS_HITS("set", "aegisHits",
            3, 1, 20,
            "How many hits it stops before it is gone. The hit that raised it is the first of them"),
    /**
     * Because the count starts at raising, with the defaults the 10 seconds the Aegis is up are
     * part of the 90 seconds of cooldown.
     */
    KOH_AEGIS_COOLDOWN("set", "aegisCooldownSeconds",
            90, 1, 3_600,
            "Seconds before it can be raised again, counted from the moment it was raised"),
    /**
     * A text setting: least and most stay 0, so the list itself has no range; its default names
     * three entries.
     */
    KOH_AEGIS_BLOCKS("set", "aegisStops",
            "attacker, explosion, magic",
            "What the Aegis stops and what can raise it, separated by commas: attacker (any hit with somebody or "
                    + "something behind it), explosion, magic, projectile, fire, a damage type (minecraft:"
                    + "lightning_bolt) or a damage type tag with a # in front (#minecraft:is_lightning). "
                    + "Falling, drowning, hunger and the like get through unless they are listed. The void and "
                    + "/kill always get through"),

    KOH_ENKIDU("set", "enkidu",
            true,
            "Enkidu: a hit from somebody in the whole set may chain what was hit to the spot for a moment. Off: never"),
    /**
     * Rolled only while the cooldown is over, so even a fast attacker binds at most once every 30
     * seconds with the defaults.
     */
    KOH_ENKIDU_CHANCE("set", "enkiduChance",
            25, 0, 100,
            "Chance in percent, rolled once for every hit the wearer lands while its cooldown is over"),
    KOH_ENKIDU_COOLDOWN("set", "enkiduCooldownSeconds",
            30, 1, 3_600,
            "Seconds before the chains can come again, counted from the moment they bind"),
    KOH_ENKIDU_SECONDS("set", "enkiduSeconds",
            2, 0.25, 5,
            "How long the chains hold"),
    /**
     * The floor of 1 rather than 0 means the chains always take away some movement.
     */
    KOH_ENKIDU_STRENGTH("set", "enkiduStrengthPercent",
            100, 1, 100,
            "How much of its movement the chained one loses: 100 cannot move at all, less is only slowed"),
    KOH_ENKIDU_DAMAGE("set", "enkiduDamage",
            0, 0, 10_000,
            "Damage the chains deal as they bind, times the wearer's spell power. 0: none"),
    /**
     * Only more than this is refused, so a creature with exactly 400 max health can still be
     * chained.
     */
    KOH_ENKIDU_MAX_HEALTH("set", "enkiduMaxHealth",
            400, 1, 1_000_000,
            "Anything with more max health than this cannot be chained. Bosses never can: the wither, the ender "
                    + "dragon, Mahoraga, everything in the tags c:bosses and forge:bosses, and whatever a pack "
                    + "puts in the tag hyper_n_hieis_shenanigans:enkidu_ignored"),
    /**
     * The empty default adds no ids beyond the fixed boss exclusions.
     */
    KOH_ENKIDU_IGNORED("set", "enkiduIgnored",
            "",
            "More creatures that cannot be chained, as ids separated by commas (minecraft:warden, "
                    + "somemod:some_boss)"),
    KOH_ENKIDU_PLAYERS("set", "enkiduPlayers",
            true,
            "Other players can be chained where the server has pvp on. Off: never");

    public final String section;
    public final String name;
    public final Kind kind;
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    public final String text;
    public final String note;

    /**
     * NUMBER uses value, least and most; FLAG uses flag; TEXT uses text.
     */
    public enum Kind { NUMBER, FLAG, TEXT }

    KingKey(String section, String name, double value, double least, double most, String note) {
        // Numbers and flags pass null for text, so text is non-null only for TEXT keys.
        this(section, name, Kind.NUMBER, value, least, most, false, null, note);
    }

    KingKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, null, note);
    }

    KingKey(String section, String name, String text, String note) {
        this(section, name, Kind.TEXT, 0, 0, 0, false, text, note);
    }

    KingKey(String section, String name, Kind kind,
            double value, double least, double most, boolean flag, String text, String note) {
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

    /**
     * What a section is about, or null for an unknown section.
     */
    public static String about(String section) {
        // A switch on a String compares with equals, and a null section throws instead of reaching
        // default.
        return switch (section) {
            case "crafting" -> "How the King of Heroes armor is crafted";
            case "set" -> "What the whole King of Heroes set does while it is worn: its bonuses, Gate of Babylon, "
                    + "Golden King's Aegis and Enkidu";
            default -> null;
        };
    }
}
