/*
 * Defines every Crescent Rose config entry as an enum constant that holds its section, key name,
 * kind, default, bounds and note. Three short constructors pick the kind from the type of the
 * default: a double makes a NUMBER with its least and most, a boolean makes a FLAG, and a List
 * makes a LIST. Each one fills the fields its kind does not use with 0, false or an empty list,
 * then hands on to the full constructor. After the constants comes a table of keys paired with
 * other default numbers, stored as Object pairs, so a reader must cast each entry.
 */
package com.oblelin.item;

import java.util.List;

/**
 * Every setting of the Crescent Rose config: its section, its name, its default, its bounds
 * and the note written beside it in the file.
 */
public enum CrescentRoseKey {

	// ----------------------------------- the transformation

	SPEED("transformation", "speed", 1.0d, 0.5d, 3.0d,
			"How fast it changes between the scythe and the rifle. At 1 it unfolds in 1.1 seconds, at 2 in half of that. "
			+ "The server and every player read their own file, keep them the same or the picture runs ahead of the game"),

	// --------------------------------------- the scythe

	DAMAGE("scythe", "attackDamage", 10.5d, 1.0d, 100.0d,
			"Damage of a full swing, as the tooltip shows it (a netherite sword has 8). The swing is a plain weapon hit: "
			+ "armor and everything that raises attack damage count"),
	/**
	 * At 20 game ticks a second, 1.4 swings a second leaves about 14.3 ticks between full swings.
	 * The bounds 0.25 and 4 give 80 down to 5 ticks.
	 */
	ATTACK_SPEED("scythe", "attackSpeed", 1.4d, 0.25d, 4.0d,
			"Swings a second (a sword has 1.6)"),
	/**
	 * With the default 1.5, the cuts reach 4.5 blocks in all. At the upper bound of 4 they reach
	 * 7.
	 */
	REACH("scythe", "reach", 1.5d, 0.0d, 4.0d,
			"Blocks of reach the wielder has more while it is a scythe. The cuts reach this far past the game's 3 blocks"),
	/**
	 * The bounds run from 0, the crosshair target alone, up to 360, a full circle. The default of
	 * 140 covers a little over a third of it.
	 */
	CLEAVE("scythe", "cleaveDegrees", 140.0d, 0.0d, 360.0d,
			"How wide each of the first three cuts hits, in degrees round where you look: everything in it within reach is "
			+ "cut, not only what the crosshair is on. 0 cuts only that one"),
	/**
	 * Its default already sits at the upper bound, so this setting can only be narrowed.
	 */
	SPIN("scythe", "spinDegrees", 360.0d, 0.0d, 360.0d,
			"The same for the fourth cut, the spin. At 360 it cuts all round"),

	// ----------------------------------- the combo

	CLEAVE_SHARE("scythe", "cleavePercent", 100.0d, 0.0d, 500.0d,
			"Damage of a cut on everything else in its arc, in percent of what it deals the one under the crosshair "
			+ "(before that one's critical hit and enchantments). Armor counts, the Blood damage is added the same way"),
	/**
	 * 40 ticks is 2 seconds at 20 ticks a second. The least allowed, 10, is half a second.
	 */
	TIMEOUT("scythe", "comboTimeoutTicks", 40.0d, 10.0d, 400.0d,
			"Ticks after a swing in which the next one carries the combo on. Later than that it starts again with the first cut"),
	/**
	 * With the default attack damage of 10.5, a hit must deal at least 7.875 (75 percent of it) to
	 * count. At 0 every hit counts, and at 100 only the full amount does.
	 */
	FULL_SWING("scythe", "fullSwingPercent", 75.0d, 0.0d, 100.0d,
			"A hit only counts for the combo (and gets its share and the Blood damage) when it is at least this much of the "
			+ "wielder's attack damage"),
	/**
	 * At 100 the first cut equals a plain hit, which is 10.5 with the default attack damage.
	 */
	FIRST("scythe", "firstCutPercent", 100.0d, 0.0d, 500.0d,
			"The sweep from high left to low right, first of the combo: its damage in percent of a plain hit"),
	/**
	 * 105 percent of a 10.5 hit gives 11.025.
	 */
	SECOND("scythe", "secondCutPercent", 105.0d, 0.0d, 500.0d,
			"The sweep back from low right to high left, second of the combo: its damage in percent of a plain hit"),
	/**
	 * 115 percent of a 10.5 hit gives 12.075.
	 */
	THIRD("scythe", "thirdCutPercent", 115.0d, 0.0d, 500.0d,
			"The rising cut from low left to high right, third of the combo: its damage in percent of a plain hit"),
	/**
	 * 150 percent of a 10.5 hit gives 15.75.
	 */
	HEAVY("scythe", "heavyCutPercent", 150.0d, 0.0d, 500.0d,
			"The spin all round, fourth and last of the combo: its damage in percent of a plain hit"),
	HEAVY_PUSH("scythe", "heavyKnockback", 0.6d, 0.0d, 4.0d,
			"How hard the spin throws what it cuts away from you, on top of the game's own"),

	// -------------------------------------------- blood

	BLOOD("blood", "damagePerHit", 3.0d, 0.0d, 100.0d,
			"Blood damage every counted cut adds, before the cut's share, spell power and resistance. It is magic, "
			+ "not part of the swing. 0 turns it off"),
	/**
	 * At 50, the same +50% Blood spell power gives only +25%. At 0 the weapon's Blood damage
	 * ignores Blood spell power.
	 */
	BLOOD_SCALING("blood", "spellPowerPercent", 100.0d, 0.0d, 500.0d,
			"How much of the wielder's Blood spell power bonus the weapon's Blood damage gets, in percent. At 100, +50% "
			+ "Blood spell power is +50%. This goes for the cuts' Blood damage, the shots, the beam and Crimson Requiem"),
	/**
	 * At 300, the default 3 Blood damage per cut can rise to 9 at most. The least allowed, 100,
	 * leaves no room for it to grow.
	 */
	BLOOD_CAP("blood", "mostPercent", 300.0d, 100.0d, 1000.0d,
			"The most Blood spell power can make of it, in percent of what it is without any"),

	// -------------------------------------- the rifle

	SHOT("rifle", "damage", 9.0d, 0.0d, 1000.0d,
			"Damage of a shot before Blood spell power and resistance. A shot is Blood magic and grows only with Blood spell power, "
			+ "never with attack damage"),
	/**
	 * 14 ticks apart makes about 1.43 shots a second. The least allowed, 2, makes 10.
	 */
	SHOT_TICKS("rifle", "intervalTicks", 14.0d, 2.0d, 200.0d,
			"Ticks from one shot to the next. One click is one shot"),
	SHOT_RANGE("rifle", "range", 48.0d, 4.0d, 256.0d,
			"How far a shot reaches, in blocks. A wall ends it sooner"),
	SHOT_PUSH("rifle", "knockback", 0.3d, 0.0d, 4.0d,
			"How hard a shot pushes what it hits"),
	KICK("rifle", "kick", 0.1d, 0.0d, 2.0d,
			"How hard a shot pushes the shooter back on the ground, in blocks a tick"),
	AIR_KICK("rifle", "airKick", 0.6d, 0.0d, 3.0d,
			"The same in the air: shooting down lifts you, shooting back throws you forward"),
	/**
	 * With the default 3, the fourth shot of a flight pushes with kick instead of airKick. At 0,
	 * every shot pushes as on the ground.
	 */
	AIR_SHOTS("rifle", "airKicks", 3.0d, 0.0d, 20.0d,
			"Shots that push at full strength before the feet touch the ground again. Later ones in the same flight still hit but "
			+ "only push as on the ground"),

	// -------------------------------------------- the beam

	BEAM_HOLD("beam", "holdSeconds", 1.2d, 0.2d, 10.0d,
			"How long right click has to be held as a rifle before the beam is ready. Let go earlier and nothing is spent"),
	BEAM_DAMAGE("beam", "damage", 30.0d, 0.0d, 1000.0d,
			"Damage of the beam before Blood spell power and resistance. It goes through everything alive in its way and grows only "
			+ "with Blood spell power"),
	BEAM_RANGE("beam", "range", 64.0d, 4.0d, 256.0d,
			"How far it reaches, in blocks. A wall ends it"),
	BEAM_WIDTH("beam", "width", 1.0d, 0.2d, 6.0d,
			"How thick it is, in blocks"),
	BEAM_MANA("beam", "manaCost", 40.0d, 0.0d, 1000.0d,
			"Mana of a beam"),
	/**
	 * This is in seconds, not ticks like the rifle's intervalTicks: 8 seconds is 160 ticks.
	 */
	BEAM_COOLDOWN("beam", "cooldownSeconds", 8.0d, 0.0d, 600.0d,
			"Seconds until the next one"),
	BEAM_RECOIL("beam", "recoil", 0.9d, 0.0d, 4.0d,
			"How hard it throws the shooter back"),
	BEAM_PUSH("beam", "knockback", 0.9d, 0.0d, 4.0d,
			"How hard it pushes what it hits"),

	// -------------------------------------------- the dash

	DASH("petalBurst", "strength", 1.25d, 0.0d, 4.0d,
			"Right click as a scythe: the rifle goes off behind you and throws you the way you look, this fast in blocks a tick"),
	DASH_LIFT("petalBurst", "lift", 0.22d, 0.0d, 2.0d,
			"How much upward a Petal Burst throws you on top of that, in blocks a tick"),
	DASH_MANA("petalBurst", "manaCost", 15.0d, 0.0d, 1000.0d,
			"Mana of a Petal Burst"),
	DASH_COOLDOWN("petalBurst", "cooldownSeconds", 3.0d, 0.0d, 600.0d,
			"Seconds until the next one"),
	/**
	 * The default 1 allows a single dash per flight, and 0 allows none until the feet are down.
	 */
	DASH_AIR("petalBurst", "inTheAir", 1.0d, 0.0d, 10.0d,
			"How many of them can be started without touching the ground in between"),
	/**
	 * Its least is 100, so this can only raise the cut: the default 140 turns a 10.5 cut into
	 * 14.7.
	 */
	DASH_STRIKE("petalBurst", "strikePercent", 140.0d, 100.0d, 500.0d,
			"The first cut that lands right after one is this much of its usual damage, the recoil is in the swing"),
	/**
	 * A boolean default sends this to the FLAG constructor, so its value, least and most stay 0.
	 */
	DASH_AGAIN("petalBurst", "againAfterAirCut", true,
			"When the cut with the recoil in it lands while the wielder is in the air, the next Petal Burst is free of its wait and "
			+ "can be started in the air again. Once before the feet touch the ground"),
	/**
	 * 20 ticks gives one second after the dash to land that cut.
	 */
	DASH_STRIKE_TICKS("petalBurst", "strikeTicks", 20.0d, 1.0d, 200.0d,
			"Ticks after a Petal Burst in which that cut has to land"),
	/**
	 * 6 ticks is 0.3 seconds. This one window covers both the cuts on what you pass and the
	 * untouchable setting below.
	 */
	DASH_TICKS("petalBurst", "dashTicks", 6.0d, 1.0d, 40.0d,
			"Ticks of the dash itself: in them everything you pass through is cut, and with untouchable on nothing hurts you"),
	DASH_CUT("petalBurst", "cutPercent", 100.0d, 0.0d, 500.0d,
			"Damage of the cut on everything you pass through, in percent of a plain hit, the Blood damage added the same way. "
			+ "0 turns the cuts off"),
	DASH_SAFE("petalBurst", "untouchable", true,
			"Nothing hurts you during the dash's ticks"),

	// ----------------------------------- Crimson Requiem

	ULT_BASE("crimsonRequiem", "damage", 14.0d, 0.0d, 1000.0d,
			"What every hit of Crimson Requiem is measured from, as Blood magic. It grows only with the spell's power (Blood spell "
			+ "power and Iron's spell power), never with attack damage"),
	/**
	 * At 100, each of the three cuts deals the full base of 14 before spell power.
	 */
	ULT_DAMAGE("crimsonRequiem", "cutDamagePercent", 100.0d, 0.0d, 1000.0d,
			"Each of the three cuts of Crimson Requiem, in percent of its damage"),
	/**
	 * At 35, each tornado hit is 4.9 of the base 14, so the four hits together make 19.6.
	 */
	ULT_TORNADO("crimsonRequiem", "tornadoPercent", 35.0d, 0.0d, 1000.0d,
			"The tornado it opens with hits everything round the wielder four times, each in percent of its damage, and draws it in"),
	/**
	 * 250 percent of the base 14 makes 35. Its upper bound of 2000 is twice that of the other
	 * percent settings in this section.
	 */
	ULT_FINISHER("crimsonRequiem", "finisherPercent", 250.0d, 0.0d, 2000.0d,
			"The last cut, in percent of its damage"),
	ULT_RANGE("crimsonRequiem", "range", 5.5d, 1.0d, 32.0d,
			"How far the three cuts reach, in blocks"),
	/**
	 * By default this is two blocks past the three cuts' reach of 5.5.
	 */
	ULT_FINISHER_RANGE("crimsonRequiem", "finisherRange", 7.5d, 1.0d, 32.0d,
			"How far the last cut reaches"),
	ULT_MOVE("crimsonRequiem", "moveStrength", 1.05d, 0.0d, 4.0d,
			"How hard the two discharges throw the wielder, in blocks a tick"),
	ULT_PUSH("crimsonRequiem", "finisherKnockback", 1.3d, 0.0d, 6.0d,
			"How hard the last cut throws what it hits"),

	// ----------------------------------------- Silver Eyes

	SE_RANGE("silverEyes", "range", 16.0d, 2.0d, 64.0d,
			"How far the light of Silver Eyes reaches, in blocks. Its mana and cooldown are in Iron's spell config"),
	SE_ARC("silverEyes", "coneDegrees", 120.0d, 10.0d, 360.0d,
			"How wide the cone of light is, in degrees round where you look"),
	SE_DAMAGE("silverEyes", "damage", 30.0d, 0.0d, 1000.0d,
			"The hit on every hostile monster in the light. Blood magic, times the spell's power (Blood spell power and Iron's spell "
			+ "power), never attack damage"),
	/**
	 * At 150, an undead takes 45 instead of 30 from the hit, and bleeds 2.25 a second instead of
	 * 1.5, before the spell's power.
	 */
	SE_UNDEAD("silverEyes", "undeadPercent", 150.0d, 0.0d, 1000.0d,
			"The hit and the bleed on undead, in percent of the usual"),
	SE_PETRIFY("silverEyes", "petrifySeconds", 4.0d, 0.0d, 60.0d,
			"Seconds a monster in the light is stone: still, without a target, its attacks doing nothing. Bosses are never petrified. 0 "
			+ "turns it off"),
	SE_BLEED("silverEyes", "bleedPerSecond", 1.5d, 0.0d, 100.0d,
			"Bleeding each monster in the light takes every second, times the spell's power. 0 turns it off"),
	/**
	 * With the defaults, a monster bleeds 1.5 a second for 8 seconds, 12 in all, before the
	 * spell's power.
	 */
	SE_BLEED_SECONDS("silverEyes", "bleedSeconds", 8.0d, 0.0d, 120.0d,
			"How long they bleed"),

	// --------------------------------------- how it looks and sounds

	EFFECTS("look", "effects", 1.0d, 0.0d, 2.0d,
			"Brightness of the weapon's light: the trails of the cuts, the tracer, the beam. 0 turns all of it off, the weapon works "
			+ "the same"),
	PARTICLES("look", "particles", 1.0d, 0.0d, 3.0d,
			"How many petals and sparks, as a share of the usual number. 0 for none"),
	SCREEN_KICK("look", "screenKick", 1.0d, 0.0d, 3.0d,
			"How much your own shots, the beam and the heavy cut move your view"),
	HAND("look", "firstPersonPoses", true,
			"The weapon and both arms drawn our way in your own view. Off gives the game's plain held item"),
	CARRY("look", "carrySeconds", 6.0d, 0.0d, 600.0d,
			"Seconds without a cut, a shot or a move after which the weapon is carried on the back (the rifle pushed together) and the "
			+ "arms hang free. Any click draws it again. 0 keeps it in the hands"),
	TWIST("look", "bodyTwist", 1.0d, 0.0d, 2.0d,
			"How far the body winds back and turns with a cut, seen from outside, as a share of the usual. 0 keeps the body still and only "
			+ "the arms move"),
	/**
	 * The usual 3 ticks are multiplied by this share: 1 holds the pose 3 ticks, 3 holds it 9, and
	 * 0 not at all.
	 */
	HIT_STOP("look", "hitStop", 1.0d, 0.0d, 3.0d,
			"How long the heavy cut, a cut with the recoil in it and the last cut of Crimson Requiem stay on their target when they "
			+ "land, as a share of the usual 3 ticks. Only the pose waits, the game does not"),
	NOTICES("look", "notices", true,
			"A line above the hotbar when a move is not ready or mana is short"),
	/**
	 * This key carries the section sound even though it sits among the look entries. The section
	 * string, not the key's place in this list, is what the key holds.
	 */
	VOLUME("sound", "volume", 1.0d, 0.0d, 2.0d,
			"Loudness of everything the weapon does"),

	// ------------------------------------------------- where the parts come from

	WORKSHOP_GENERATE("obtain", "workshopGenerates", true,
			"Whether the ruined forge workshop, where the blueprint is found, appears in new parts of the world"),
	/**
	 * The first LIST key: its default goes to the List constructor, so its number fields stay 0.
	 * The ids are compared as namespace:path strings, the form the drop check builds from the
	 * entity type.
	 */
	BLADE_FROM("obtain", "bladeDroppedBy", List.of("minecraft:wither"),
			"The creatures that drop Crescent Rose's blade when they die after a player has hit them, one entity id per line; any mod's "
			+ "creature may be named"),
	/**
	 * The chance is compared against a random double from 0 up to but not including 1, so 1 always
	 * drops and 0 never does.
	 */
	BLADE_CHANCE("obtain", "bladeChance", 1.0d, 0.0d, 1.0d,
			"The chance one of them drops the blade, from 0 (never) to 1 (always)"),
	BARREL_FROM("obtain", "barrelDroppedBy", List.of("irons_spellbooks:dead_king"),
			"The same for the barrel"),
	BARREL_CHANCE("obtain", "barrelChance", 1.0d, 0.0d, 1.0d,
			"The chance for the barrel"),
	CORE_FROM("obtain", "coreDroppedBy", List.of("irons_spellbooks:fire_boss"),
			"The same for the folding core"),
	CORE_CHANCE("obtain", "coreChance", 1.0d, 0.0d, 1.0d,
			"The chance for the folding core");

	/**
	 * Keys paired with an earlier default value of theirs.
	 */
	public static final Object[][] MOVED = {
			{ REACH, 1d }, { DAMAGE, 9d }, { SHOT, 4d },
			{ BEAM_DAMAGE, 14d }, { SE_DAMAGE, 20d },
	};

	/**
	 * Says which value fields a key uses: NUMBER reads value, least and most, FLAG reads flag, and
	 * LIST reads list. The fields a kind does not use hold 0, false or an empty list.
	 */
	public enum Kind { NUMBER, FLAG, LIST }

	/**
	 * Only section and name together are unique. Names such as damage, range, knockback, manaCost
	 * and cooldownSeconds recur across sections, so neither part alone identifies a key.
	 */
	public final String section;
	public final String name;
	public final Kind kind;
	/**
	 * The default of a NUMBER key. Nothing here checks that it lies between least and most, though
	 * every constant as written keeps it inside them.
	 */
	public final double value;
	public final double least;
	public final double most;
	public final boolean flag;
	/**
	 * The default of a LIST key. The constants pass List.of results, which cannot be changed, and
	 * keys of the other kinds get an empty one.
	 */
	public final List<String> list;
	public final String note;

	/**
	 * Java picks this overload whenever the third argument is a double, so every numeric key
	 * arrives here.
	 */
	CrescentRoseKey(String section, String name, double value, double least, double most, String note) {
		this(section, name, Kind.NUMBER, value, least, most, false, List.of(), note);
	}

	CrescentRoseKey(String section, String name, boolean value, String note) {
		this(section, name, Kind.FLAG, 0, 0, 0, value, List.of(), note);
	}

	CrescentRoseKey(String section, String name, List<String> list, String note) {
		this(section, name, Kind.LIST, 0, 0, 0, false, list, note);
	}

	/**
	 * The only constructor that assigns fields. The three shorter ones all forward here with their
	 * kind fixed.
	 */
	CrescentRoseKey(String section, String name, Kind kind, double value, double least, double most,
			boolean flag, List<String> list, String note) {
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
}
