/*
 * Describes every setting of the armor set, Flora's tree and her trial as one enum constant, each
 * holding its section, its name within that section, its kind, its default, its allowed range, a
 * player-facing note and a client-only flag. Four short constructors pick the kind and the client
 * flag and pass everything on to one full constructor, so every constant is built the same way.
 * Number keys use value, least and most and leave flag false; flag keys use flag and leave the
 * three numbers at zero. MOVED pairs five keys with the default each had before, as a constant and
 * a boxed double in an Object row.
 */
package com.oblelin.armor;

/**
 * The constants are grouped by their section string, and the comment rules between groups only
 * mark those groups; the enum's own order is the declaration order below.
 */
public enum BerserkerKey {

	// ----------------------------------------------------- the set

	HELMET_ARMOR("pieces", "helmetArmor", 3, 0, 30, "Armor points of the helmet"),
	/**
	 * At the defaults the four armor values add up to 3 + 8 + 6 + 3 = 20 points, and all four
	 * share the same 0 to 30 range.
	 */
	CHEST_ARMOR("pieces", "chestplateArmor", 8, 0, 30, "Armor points of the chestplate"),
	LEGS_ARMOR("pieces", "leggingsArmor", 6, 0, 30, "Armor points of the leggings"),
	BOOTS_ARMOR("pieces", "bootsArmor", 3, 0, 30, "Armor points of the boots"),

	/**
	 * As its note says, this applies to every piece, so a full set at the default of 2 comes to 4
	 * × 2 = 8 toughness.
	 */
	TOUGHNESS("pieces", "toughnessPerPiece", 2, 0, 20, "Armor toughness of every piece"),
	/**
	 * By the notes, a full set at the defaults comes to 4 × 5 + 10 = 30 percent knockback
	 * resistance, the chestplate's extra counted once.
	 */
	KNOCKBACK("pieces", "knockbackResistPercentPerPiece", 5, 0, 100, "Knockback resistance of every piece, in percent"),
	CHEST_KNOCKBACK("pieces", "chestplateExtraKnockbackResistPercent", 10, 0, 100, "Knockback resistance only the chestplate adds on top, in percent"),

	/**
	 * The upper bound of 1000 matches the other attack percents (TWO_ATTACK, BERSERK_ATTACK,
	 * DEBT_ATTACK), so a bonus may be many times the base.
	 */
	HELMET_ATTACK("pieces", "helmetAttackPercent", 6, 0, 1000, "The helmet adds this percent to the wearer's attack damage (a percent of the base, it adds to other percent bonuses)"),
	CHEST_MANA("pieces", "chestplateManaPenaltyPercent", 5, 0, 100, "The chestplate takes this percent off the wearer's max mana"),
	LEGS_SPEED("pieces", "leggingsSpeedPercent", 10, 0, 500, "The leggings add this percent to the wearer's movement speed"),
	BOOTS_FALL("pieces", "bootsFallReductionPercent", 50, 0, 100, "The boots take this percent off the damage of a fall"),
	/**
	 * This is the first constant built with the four-argument boolean constructor, so its kind is
	 * FLAG and its value, least and most are all 0.
	 */
	HELMET_IMMUNE("pieces", "helmetBlocksFear", true, "With the helmet on, darkness, nausea and the fear of Iron's Spells are taken off the wearer at once"),

	/**
	 * The setBonus section holds what two worn pieces add, apart from the per-piece values above.
	 */
	TWO_ATTACK("setBonus", "twoPiecesAttackPercent", 10, 0, 1000, "Two or more pieces: percent added to the wearer's attack damage"),
	TWO_MANA("setBonus", "twoPiecesManaPenaltyPercent", 5, 0, 100, "Two or more pieces: percent taken off the wearer's max mana"),

	// ----------------------------------------------------- the pain

	NULLIFY_BERSERK("pain", "nullifiedPercentInBerserk", 60, 0, 100, "Four pieces, in Berserk: this percent of every hit is not felt. It goes into the pain debt instead and is paid later"),
	/**
	 * At the defaults a 10-point hit sets 6 points aside in Berserk and 2 outside it, by the two
	 * nullify percents.
	 */
	NULLIFY_CALM("pain", "nullifiedPercentOutsideBerserk", 20, 0, 100, "Four pieces, outside Berserk: the same, less"),
	/**
	 * The least of 10 keeps the cap above zero. For a wearer with 20 max health the default of 150
	 * allows 30 points of debt.
	 */
	DEBT_CAP("pain", "debtCapPercentOfMaxHealth", 150, 10, 5000, "The most pain debt, in percent of the wearer's max health. Past it hits land in full"),
	CALM_SECONDS("pain", "calmSeconds", 4, 1, 600, "Outside Berserk the debt is called in as bleeding this long after the last hit"),
	SLOW_IMMUNE("pain", "slownessImmune", true, "Four pieces: slowness is taken off the wearer at once"),

	// ----------------------------------------------------- the rage

	RAGE_DEALT("rage", "rageForEachHealthDealt", 2, 0, 100, "Rage (out of 100) gained for every point of health taken off something in melee"),
	/**
	 * Per its note this is counted on the full hit, so a 10-point hit gives 40 rage at the default
	 * even when 60 percent of it is set aside.
	 */
	RAGE_TAKEN("rage", "rageForEachHealthTaken", 4, 0, 100, "Rage gained for every point of damage the wearer takes, before the pain is set aside"),
	/**
	 * Together with RAGE_DECAY: at the defaults full rage of 100 holds for 6 seconds, then falls
	 * by 8 a second and is gone 12.5 seconds later.
	 */
	RAGE_DELAY("rage", "rageHoldSeconds", 6, 0, 600, "Seconds without a fight before the rage starts to go down"),
	RAGE_DECAY("rage", "rageLostEachSecond", 8, 0, 100, "Rage lost every second after that"),

	// ----------------------------------------------------- Berserk

	BERSERK_SECONDS("berserk", "durationSeconds", 20, 1, 600, "How long Berserk lasts"),
	/**
	 * This is the fixed part of the Berserk attack bonus; DEBT_ATTACK adds a part that follows the
	 * debt.
	 */
	BERSERK_ATTACK("berserk", "attackPercent", 40, 0, 1000, "Attack damage added in Berserk, in percent of the base"),
	/**
	 * Per the note the bonus scales with the debt: a debt of half the max health gives half of 60,
	 * so 30 percent on top of the 40.
	 */
	DEBT_ATTACK("berserk", "attackPercentAtFullDebt", 60, 0, 1000, "More attack damage on top, in percent, for a debt as big as the wearer's max health. It grows and shrinks with the debt"),
	BERSERK_SPEED("berserk", "attackSpeedPercent", 25, 0, 500, "Attack speed added in Berserk, in percent"),
	BERSERK_REACH("berserk", "reachBonus", 1, 0, 10, "Blocks of melee reach added in Berserk"),
	LIFESTEAL("berserk", "lifestealPercent", 12, 0, 100, "Percent of the damage the wearer deals in melee that comes back as health in Berserk"),
	/**
	 * One of the few fractional number defaults; because least is 0, setting it to 0 is the
	 * documented way to switch the arc off.
	 */
	CLEAVE_RANGE("berserk", "cleaveRange", 3.5, 0, 10, "Reach of the arc a blow cuts in Berserk, in blocks. 0 turns the arc off"),
	CLEAVE_PERCENT("berserk", "cleaveDamagePercent", 60, 0, 1000, "Damage of the arc, in percent of the blow that started it"),
	/**
	 * The least of 10 keeps some arc whenever CLEAVE_RANGE is above 0, and 360 allows a full
	 * circle round the wearer.
	 */
	CLEAVE_ARC("berserk", "cleaveArcDegrees", 140, 10, 360, "How wide the arc is in front of the wearer, in degrees"),
	CLEAVE_PUSH("berserk", "cleaveKnockback", 0.6, 0, 5, "How hard the arc throws back what it hits (the stagger)"),
	/**
	 * A FLAG that is off by default, so by default a new Berserk may begin while the last one's
	 * bleeding goes on.
	 */
	NO_RESTART("berserk", "notWhileBleeding", false, "Berserk cannot begin while the wearer is still bleeding from the last one"),

	// ----------------------------------------------------- the Iron Splint

	SPLINT("splint", "ironSplint", true, "A blow that would kill the wearer leaves them on 1 health instead, and Berserk begins. Off: it does nothing"),
	/**
	 * Only matters while SPLINT is on; 0 is in range and is the documented way to turn the grace
	 * off.
	 */
	SPLINT_GRACE("splint", "graceSeconds", 3, 0, 60, "Seconds after the Iron Splint during which nothing can hurt the wearer, so the 1 health it leaves is not lost to the very next blow. 0 turns it off"),
	/**
	 * The least of 1 keeps some cooldown at all times; the most of 36000 seconds is ten hours.
	 */
	SPLINT_COOLDOWN("splint", "cooldownSeconds", 180, 1, 36000, "Seconds before the Iron Splint can save the wearer again"),

	// ----------------------------------------------------- the bleed

	BLEED_SECONDS("hemorrhage", "bleedSeconds", 15, 1, 600, "The debt is paid as bleeding over this many seconds. It never kills, it stops at 1 health"),
	/**
	 * Off by default, so by default bleeding and healing can run together.
	 */
	BLOCK_HEAL("hemorrhage", "stopsHealing", false, "While bleeding the wearer cannot heal at all"),
	/**
	 * The default of 0 means no weakness at all unless it is raised.
	 */
	WEAK_SECONDS("hemorrhage", "weaknessAfterSeconds", 0, 0, 600, "Weakness lasts this long after the bleeding has stopped (and through it). 0 turns it off"),

	// ----------------------------------------------------- the madness

	MADNESS_BERSERK("madness", "madnessEachBerserkSecond", 0.5, 0, 100, "Madness (out of 100) gained every second of Berserk"),
	/**
	 * At the defaults a 20-second Berserk adds 20 × 0.5 = 10 madness and a 15-second bleed adds 15
	 * × 0.3 = 4.5.
	 */
	MADNESS_BLEED("madness", "madnessEachBleedSecond", 0.3, 0, 100, "Madness gained every second of bleeding"),
	/**
	 * Counted per minute, unlike the two gains above, which are per second: the default of 60
	 * works out to 1 madness a second.
	 */
	MADNESS_DECAY("madness", "madnessLostEachMinute", 60, 0, 1000, "Madness lost every minute spent calm"),
	/**
	 * At the default of 2, a player healing the wearer for 10 points takes 20 madness away.
	 */
	MADNESS_CALM("madness", "madnessCalmedForEachHealth", 2, 0, 100, "Madness taken away for every point of health another player heals the wearer with Iron's Spells healing magic"),

	/**
	 * Off by default, so FRIENDLY_AT has no effect unless this flag is turned on.
	 */
	FRIENDLY_FIRE("madness", "alliesCanBeHit", false, "On: at high madness the arc of a Berserk blow also cuts the wearer's pets, team and friends. Off: it never does"),
	/**
	 * Read against the 0 to 100 madness scale; at the default of 50, allies can be cut from half
	 * madness up.
	 */
	FRIENDLY_AT("madness", "alliesHitFromMadness", 50, 0, 100, "The madness from which the arc cannot tell friend from foe, when alliesCanBeHit is on"),

	// ----------------------------------------------------- Flora's tree and Flora

	TREE_GENERATE("tree", "generate", true, "Flora's tree grows in dark forests, the witch Flora living in its trunk. Off: no new trees, the ones already in a world stay"),
	/**
	 * The default of 64 is the distance FIEND_NEAREST and FIEND_FARTHEST are measured against, and
	 * their notes refer to it.
	 */
	TREE_MEADOW_RADIUS("tree", "meadowRadius", 64, 0, 96, "How far round the tree's middle the forest gives way to a meadow of grass, flowers and a few standing stones, in blocks (the tree itself reaches about 54); its edge wavers by 5. 0: only the clearing under the tree. Trees already in the world keep the meadow they grew with"),
	TREE_FLAT_MEADOW("tree", "flatMeadow", true, "The meadow's ground is levelled to the height of the tree's foot, hills cut down and hollows filled, so the night's monsters can walk in from its edge. Off: the land keeps its rise and fall. Trees already in the world keep the ground they grew with"),
	/**
	 * The default slope band of 12 blocks starts at the meadow's edge, so at a radius of 64 the
	 * ground meets the land again about 76 blocks from the middle.
	 */
	TREE_EDGE_SLOPE("tree", "edgeSlopeBlocks", 12, 0, 32, "How wide the band past the meadow's edge is where the levelled ground slopes back to the land's own height, in blocks. 0: a step at the edge"),
	TREE_EDGE_TREES("tree", "edgeTrees", 14, 0, 64, "Dark oaks grown just inside the meadow's edge, round the circle, where the fiends come out of the night. 0: none"),
	TREE_STEEPEST("tree", "steepestGround", 10, 0, 64, "The most the ground may rise and fall across the place a tree would grow, in blocks. Steeper ground gets no tree"),

	/**
	 * The least of 4 keeps a little room to walk even at the smallest setting.
	 */
	FLORA_HOME_RADIUS("flora", "homeRadius", 24, 4, 64, "How far from where she was placed Flora walks, in blocks: her rooms and what is in them"),
	/**
	 * The note gives the two ends of its use: 3 keeps Flora on the ground floor, 40 covers the
	 * whole tree.
	 */
	FLORA_FLOOR_RISE("flora", "floorRise", 3, 0, 40, "How far above where she was placed the things she walks to may be, in blocks: 3 keeps her on the ground floor, 40 lets her walk the whole tree"),
	/**
	 * A share of her full speed rather than a block speed, so the default of 0.55 is a little over
	 * half.
	 */
	FLORA_WALK_SPEED("flora", "walkSpeed", 0.55, 0.1, 2, "How fast Flora walks from room to room, a share of her full speed"),
	/**
	 * This key and FLORA_PAUSE_MOST form a shortest/longest pair, as do the look and sit keys
	 * below; each half has its own range.
	 */
	FLORA_PAUSE_LEAST("flora", "pauseSecondsLeast", 2, 0, 600, "The shortest she stands still between one thing and the next"),
	FLORA_PAUSE_MOST("flora", "pauseSecondsMost", 6, 0, 600, "The longest she stands still between one thing and the next"),
	FLORA_LOOK_LEAST("flora", "lookSecondsLeast", 5, 1, 600, "The shortest she stays looking at a thing she walked to (a shelf, a plant, the brewing stand)"),
	FLORA_LOOK_MOST("flora", "lookSecondsMost", 14, 1, 600, "The longest she stays looking at it"),
	/**
	 * At the default of 30, about three choices in ten are a chair rather than a thing to look at.
	 */
	FLORA_SIT_CHANCE("flora", "sitChancePercent", 30, 0, 100, "Chance that she goes and sits on a chair instead of looking at something"),
	FLORA_SIT_LEAST("flora", "sitSecondsLeast", 15, 1, 3600, "The shortest she stays sitting"),
	FLORA_SIT_MOST("flora", "sitSecondsMost", 45, 1, 3600, "The longest she stays sitting"),
	FLORA_TALK_SECONDS("flora", "talkSeconds", 4, 1, 60, "How long she stops and talks when a player speaks to her (right click)"),

	// ----------------------------------------------------- Flora's trial

	TRIAL("trial", "enabled", true, "Flora's night of spirits: spoken to by day she offers the Brand, one who sneaks as they speak takes it for all the players near her, and when the sun goes down the night comes for them until dawn. Off: she only talks, and the vault stays shut to all who have not won before"),
	/**
	 * All the trial times are ticks of a 24000-tick day. At the defaults they run in order: 11800
	 * dusk, 17000 fiends, 20000 apostle, 23000 dawn.
	 */
	TRIAL_DUSK_FROM("trial", "duskFromTick", 11800, 0, 24000, "The time of day (0 to 24000, 12000 is sunset) the night of spirits begins for those who bear the Brand"),
	/**
	 * Together with TRIAL_ASK_UNTIL the default window for giving the Brand runs from 0 to 13500,
	 * past the default dusk of 11800.
	 */
	TRIAL_ASK_FROM("trial", "askFromTick", 0, 0, 24000, "The time of day (0 is sunrise) from which Flora will give the Brand"),
	TRIAL_ASK_UNTIL("trial", "askUntilTick", 13500, 0, 24000, "The time of day until which she will give it"),
	TRIAL_FIENDS_FROM("trial", "fiendsFromTick", 17000, 0, 24000, "The time of day the spirits give way to fiends"),
	TRIAL_APOSTLE_FROM("trial", "apostleFromTick", 20000, 0, 24000, "The time of day the apostle comes and sets the tree on fire"),
	TRIAL_DAWN("trial", "dawnTick", 23000, 0, 24000, "The time of day the night ends: everyone branded who is still standing has won"),

	/**
	 * The least of 4 keeps a small circle for branding those near Flora even at the lowest
	 * setting.
	 */
	TRIAL_JOIN_RADIUS("trial", "brandRadius", 32, 4, 128, "Players this close to Flora when the trial begins, in blocks, are branded with the one who spoke to her"),
	/**
	 * The least of 16 keeps the flee line clear of the tree itself; the default of 80 lies past
	 * the default meadow radius of 64.
	 */
	TRIAL_LEAVE_RADIUS("trial", "fleeRadius", 80, 16, 512, "A branded player farther than this from her tree, in blocks, has fled, and their try is over"),

	/**
	 * At 0 the night stays the same for any number of branded players, as the note states.
	 */
	TRIAL_EXTRA_PLAYER("trial", "extraPlayerPercent", 50, 0, 500, "Every branded player past the first adds this percent to how many come at once, how many there may be, and their health. 0: the night is the same for any number of players"),

	SPIRIT_SECONDS("trial", "spiritWaveSeconds", 6, 1, 600, "Seconds between waves of spirits"),
	SPIRITS_PER_WAVE("trial", "spiritsPerWave", 3, 0, 100, "Spirits in a wave. 0: no spirits come"),
	SPIRITS_MOST("trial", "spiritsAtOnce", 12, 0, 200, "The most spirits there may be at once. 0: no spirits come"),
	/**
	 * Health is given in half hearts, so the default of 14 is seven hearts.
	 */
	SPIRIT_HEALTH("trial", "spiritHealth", 14, 1, 1000, "Health of a spirit, in half hearts"),
	SPIRIT_DAMAGE("trial", "spiritDamage", 4, 0, 200, "Damage of a spirit's grab, in half hearts. 0: it does no harm"),
	/**
	 * The note counts the wail and the charging shriek as two kinds of scream, both held to this
	 * gap; 0 silences both.
	 */
	SPIRIT_SCREAM_SECONDS("trial", "spiritScreamSeconds", 15, 0, 600, "Fewest seconds between two screams of one spirit, its wail and the shriek as it charges. 0: spirits never scream"),
	SPIRIT_NEAREST("trial", "spiritNearest", 8, 0, 64, "The nearest to the player who spoke to Flora that a spirit appears, in blocks"),
	/**
	 * Measured from the player who spoke to Flora, unlike the fiend range below, which is measured
	 * from the tree's middle.
	 */
	SPIRIT_FARTHEST("trial", "spiritFarthest", 16, 0, 64, "The farthest from that player a spirit appears, in blocks. Below spiritNearest it counts as spiritNearest"),

	FIEND_SECONDS("trial", "fiendWaveSeconds", 10, 1, 600, "Seconds between waves of fiends"),
	FIENDS_PER_WAVE("trial", "fiendsPerWave", 2, 0, 100, "Fiends in a wave. 0: no fiends come"),
	/**
	 * Was 8 by the MOVED table; the default is now 12, equal to SPIRITS_MOST.
	 */
	FIENDS_MOST("trial", "fiendsAtOnce", 12, 0, 200, "The most fiends there may be at once. 0: no fiends come"),
	FIEND_HEALTH("trial", "fiendHealth", 30, 1, 1000, "Health of a fiend, in half hearts"),
	FIEND_DAMAGE("trial", "fiendDamage", 7, 0, 200, "Damage of a fiend's swipe, in half hearts. 0: it does no harm"),
	/**
	 * Was 0.6 by MOVED. The upper bound of 4 is past the player's own reach of 3 given in the
	 * note.
	 */
	FIEND_REACH("trial", "fiendReach", 1.5, 0, 4, "How far a fiend's swipe reaches past its own body, in blocks, the same on both versions (a player reaches 3 from the eyes). 0: only what touches it"),
	/**
	 * Set against the zombie speed of 0.23 in the note, the default of 0.26 is a little faster
	 * than a zombie.
	 */
	FIEND_SPEED("trial", "fiendSpeed", 0.26, 0.05, 1, "How fast a fiend walks, in the game's movement speed (a zombie walks at 0.23)"),
	FIEND_KNOCKBACK("trial", "fiendKnockbackResistance", 0.6, 0, 1, "How little a fiend is pushed back by hits: 0 like a player, 1 not at all"),
	FIEND_NEAREST("trial", "fiendNearest", 54, 0, 160, "The nearest to the tree's middle that a fiend comes out of the forest, in blocks (the meadow reaches 64)"),
	/**
	 * By MOVED the old fiend band was 18 to 30 blocks; the new band of 54 to 62 lies just inside
	 * the default meadow edge of 64.
	 */
	FIEND_FARTHEST("trial", "fiendFarthest", 62, 0, 160, "The farthest from the tree's middle a fiend comes out, in blocks. Below fiendNearest it counts as fiendNearest"),

	/**
	 * 200 half hearts is 100 hearts, and the range allows up to 10000.
	 */
	APOSTLE_HEALTH("trial", "apostleHealth", 200, 1, 10000, "Health of the apostle, in half hearts"),
	APOSTLE_DAMAGE("trial", "apostleDamage", 12, 0, 500, "Damage of the apostle's bite, in half hearts. 0: it does no harm"),
	APOSTLE_SPEED("trial", "apostleSpeed", 0.22, 0.05, 1, "How fast the apostle crawls, in the game's movement speed (a zombie walks at 0.23)"),
	/**
	 * The default of 1 is the top of the range: hits do not push the apostle back at all.
	 */
	APOSTLE_KNOCKBACK("trial", "apostleKnockbackResistance", 1, 0, 1, "How little the apostle is pushed back by hits: 0 like a player, 1 not at all"),
	APOSTLE_FIRE_SECONDS("trial", "apostleFireSeconds", 8, 1, 600, "Seconds between the apostle's fires on the tree. Every burnt block of the tree grows back when the night ends"),
	APOSTLE_REACH("trial", "apostleReach", 1.8, 0, 8, "How far the apostle's bite reaches past its own body, in blocks, the same on both versions. 0: only what touches it"),
	APOSTLE_FIRES("trial", "apostleFiresEachTime", 6, 0, 100, "Fires the apostle sets on the tree each time. 0: none"),
	/**
	 * The breath starts at three quarters of this reach, so at the default of 16 it begins within
	 * 12 blocks, when the prey is out of the bite.
	 */
	APOSTLE_BREATH_REACH("trial", "apostleBreathReach", 16, 0, 64, "How far the apostle's fire breath at whoever it hunts reaches from its mouth, in blocks. It starts a breath when they are within three quarters of this and out of its bite. 0: it never breathes at anyone (the fires on the tree still come)"),
	APOSTLE_BREATH_SECONDS("trial", "apostleBreathSeconds", 6, 1, 120, "Seconds the apostle waits after a fire breath before the next one"),
	/**
	 * The flames pour four times in a breath, so at the default of 5 one person caught in all of
	 * them takes 20 half hearts, ten hearts.
	 */
	APOSTLE_BREATH_DAMAGE("trial", "apostleBreathDamage", 5, 0, 500, "Damage of the fire breath to each one caught in it, in half hearts, every half second the flames pour (four times in a breath). 0: it only sets them alight"),
	APOSTLE_BREATH_CONE("trial", "apostleBreathConeDegrees", 25, 5, 90, "How wide the fire breath spreads to each side of where the apostle aims it, in degrees"),
	APOSTLE_CLOSE_BREATH_PERCENT("trial", "apostleCloseBreathPercent", 30, 0, 100, "Chance, in percent, that the apostle breathes fire instead of biting when its next breath is ready and its prey is already in its bite. 0: up close it only bites"),
	/**
	 * Each wait is drawn between 0.6 and 1.4 times this, so the default of 10 gives a wait of 6 to
	 * 14 seconds.
	 */
	APOSTLE_SWITCH_TARGET_SECONDS("trial", "apostleSwitchTargetSeconds", 10, 1, 300, "About how many seconds the apostle hunts one prey before it may turn on another near it (any survival player in its follow range, or what hurt it lately, sensed through trees), chosen at random; each wait is between 0.6 and 1.4 times this. In the night it only hunts the branded players"),
	/**
	 * The note gives two limits beyond this flag: the game's mobGriefing rule, and Flora's own
	 * tree, which is never broken.
	 */
	APOSTLE_BREAKS_TREES("trial", "apostleBreaksTrees", true, "The apostle knocks down the leaves, logs and plants in its way when it pushes into them, where the mobGriefing rule allows. Never Flora's own tree. Off: it goes round or waits"),
	/**
	 * Only the apostle's own bar; the night keeps its bar either way.
	 */
	APOSTLE_HEALTH_BAR("trial", "apostleHealthBar", true, "The apostle's health across the top of the screen of everyone near it, as the game's own bosses have. Off: no bar of its own (the night keeps its bar)"),
	APOSTLE_BREATH_BURN_SECONDS("trial", "apostleBreathBurnSeconds", 5, 0, 60, "Seconds whoever the fire breath catches keeps burning. 0: no burning"),
	/**
	 * At the defaults: 50 percent of about 8800 places is some 4400. The apostle is there from
	 * tick 20000 to 23000, 3000 ticks or 150 seconds, which at one fire each 8 seconds is about 18
	 * fires, so some 240 places per fire.
	 */
	TREE_BURN_PERCENT("trial", "treeBurnPercent", 50, 0, 100, "The share of the tree's burnable places (the open tops of its wood, leaves and moss, some 8800 of them) the apostle sets alight, anywhere on the tree, over the time it is there (apostleFromTick to dawnTick), spread evenly over its fires. Fire spreads from them as in the game, so a tree may burn more. 0: only the fires round the apostle (apostleFiresEachTime)"),
	/**
	 * Was 14 by MOVED; the default of 42 now reaches most of the tree round the apostle.
	 */
	APOSTLE_FIRE_REACH("trial", "apostleFireReach", 42, 1, 128, "How far round the apostle, in blocks, it sets the tree on fire"),

	/**
	 * The note's own numbers: 11900 columns at 40 a tick is about 298 ticks, some 15 seconds at 20
	 * ticks a second.
	 */
	MENDING_PER_TICK("trial", "mendingColumnsPerTick", 40, 1, 2000, "How many columns of the tree are mended each tick after the night. Lower spreads the work over more ticks for a busy server; the tree is some 11900 columns (109 on a side), so at 40 a pass takes about 15 seconds"),
	TRIAL_WAVE_NOTICES("trial", "waveNotices", true, "A line across the screen when the spirits, the fiends and the apostle first come in a night, so nobody misses that they are out. Off: only the chat lines and the bar"),
	/**
	 * A multiplier on the set volumes: 2 doubles them, 0 mutes the night's own sounds.
	 */
	TRIAL_SOUND_VOLUME("trial", "soundVolume", 1, 0, 2, "How loud the night's own sounds are, as a share of how they were set: the spirits, fiends and apostle, Flora's voice, the burning tree, dawn and the vault door. 1 is as set, 0 silences them all"),
	/**
	 * 0 silences only the idle sounds; the screams keep their own gap in SPIRIT_SCREAM_SECONDS.
	 */
	TRIAL_IDLE_SOUND_SECONDS("trial", "idleSoundSeconds", 8, 0, 120, "Fewest seconds between the idle sounds of a spirit, fiend or apostle (the wail, the groan, the growl and the whispers). Each waits at least this long, then speaks at random. 0 silences the idle sounds only"),

	// ----------------------------------------------------- the look of it

	HUD_ALWAYS("hud", "alwaysShown", false, "Keep the Brand on the screen the whole time the full set is worn. Off: it comes when a fight starts and leaves a few seconds after it", true),
	/**
	 * Like every hud constant, this one ends with true and so goes through a client constructor,
	 * which sets client on the key.
	 */
	HUD("hud", "bar", true, "Draw the rage bar (the Dragonslayer) while the full set is on", true),
	/**
	 * The range of 0.4 to 3 scales the bar's size; per the note its width is still held to the
	 * room left of the hotbar.
	 */
	HUD_SCALE("hud", "barScale", 1, 0.4, 3, "Size of the rage bar. It is never made wider than the room left of the hotbar", true),
	/**
	 * Measured from the left edge, or from the right one when HUD_RIGHT is on.
	 */
	HUD_X("hud", "barOffsetX", 6, 0, 4000, "Distance of the rage bar from the left (or right) edge of the screen, in gui pixels", true),
	HUD_Y("hud", "barOffsetY", 6, 0, 4000, "Distance of the rage bar from the bottom edge of the screen, in gui pixels", true),
	HUD_RIGHT("hud", "barOnTheRight", false, "Put the rage bar at the right edge of the screen instead of the left", true),
	VIGNETTE("hud", "screenEdges", true, "Red veins at the edge of the screen in Berserk, a dark edge while bleeding and when the madness is high", true),
	TUNNEL("hud", "tunnelVision", false, "The view closes in while bleeding and when the madness is high (the failing eyesight)", true),
	DRAIN("hud", "drainedColours", false, "A grey veil over the screen while bleeding and when the madness is high (colours draining away)", true),
	/**
	 * The only client key with a fractional default; it goes up to 3 and turns off at 0.
	 */
	HEARTBEAT("hud", "heartbeatVolume", 0.7, 0, 3, "Volume of the heartbeat in Berserk. 0 turns it off", true),
	/**
	 * The semicolon after the last constant ends the list; the table and members after it belong
	 * to the enum itself.
	 */
	BANNER("hud", "banner", true, "The word that burns above the hotbar when Berserk starts, when the Iron Splint saves you and when the pain comes due", true);

	/**
	 * Keys whose default has moved, each with the default it had before.
	 */
	public static final Object[][] MOVED = {
			{FIENDS_MOST, 8d},
			{FIEND_NEAREST, 18d},
			{FIEND_FARTHEST, 30d},
			{APOSTLE_FIRE_REACH, 14d},
			{FIEND_REACH, 0.6d}
	};

	/**
	 * Decides which fields hold a key's setting: NUMBER uses value, least and most, FLAG uses
	 * flag.
	 */
	public enum Kind {NUMBER, FLAG}

	/**
	 * One of the group labels used in the constants: pieces, setBonus, pain, rage, berserk and so
	 * on.
	 */
	public final String section;
	/**
	 * The key's name within its section. The same text could appear in two sections, so the
	 * section is needed to tell them apart.
	 */
	public final String name;
	public final Kind kind;
	/**
	 * Default of a NUMBER key; 0 for every FLAG key, since the flag constructors pass 0.
	 */
	public final double value;
	/**
	 * Lower end of a NUMBER key's range, for instance 1 for CALM_SECONDS; 0 for FLAG keys.
	 */
	public final double least;
	/**
	 * Upper end of the range, for instance 24000 for every trial time; 0 for FLAG keys.
	 */
	public final double most;
	/**
	 * Default of a FLAG key; always false for NUMBER keys, since the number constructors pass
	 * false.
	 */
	public final boolean flag;
	/**
	 * The player-facing description, in plain words, which the notes of other keys refer to by
	 * name, such as alliesCanBeHit and spiritNearest.
	 */
	public final String note;
	/**
	 * Set for the keys that only concern the client: how the screen looks.
	 */
	public final boolean client;

	/**
	 * Used by the number constants with no trailing boolean, from the pieces section through the
	 * trial: kind NUMBER, flag false, client false.
	 */
	BerserkerKey(String section, String name, double value, double least, double most, String note) {
		this(section, name, Kind.NUMBER, value, least, most, false, note, false);
	}

	/**
	 * Used by the on/off constants outside hud: kind FLAG with value, least and most all 0, and
	 * client false.
	 */
	BerserkerKey(String section, String name, boolean value, String note) {
		this(section, name, Kind.FLAG, 0, 0, 0, value, note, false);
	}

	/**
	 * The same as the six-argument number constructor, but it passes client on; every hud number
	 * key calls it with true.
	 */
	BerserkerKey(String section, String name, double value, double least, double most, String note, boolean client) {
		this(section, name, Kind.NUMBER, value, least, most, false, note, client);
	}

	/**
	 * The same as the flag constructor with client passed on; used by the hud on/off keys.
	 */
	BerserkerKey(String section, String name, boolean value, String note, boolean client) {
		this(section, name, Kind.FLAG, 0, 0, 0, value, note, client);
	}

	/**
	 * Every other constructor ends here, so each constant sets all nine fields the same way; each
	 * argument is stored as given.
	 */
	BerserkerKey(String section, String name, Kind kind, double value, double least, double most, boolean flag, String note, boolean client) {
		this.section = section;
		this.name = name;
		this.kind = kind;
		this.value = value;
		this.least = least;
		this.most = most;
		this.flag = flag;
		this.note = note;
		this.client = client;
	}
}
