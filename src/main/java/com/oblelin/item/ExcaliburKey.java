/*
 * Declares every Excalibur setting as an enum constant. Each constant holds its section, its name,
 * its kind, its default, its bounds, its note and whether only the client uses it. ExcaliburLogic
 * passes these constants to ExcaliburConfig.number to read the combo, Holy and Mana Burst numbers.
 * Three constructors cover a number shared with the server, a number of the client alone, and an
 * on or off setting, and all of them hand off to one constructor that stores every field. Number
 * constants leave flag false and flag constants leave value and both bounds at 0, so kind tells
 * which fields carry meaning.
 */
package com.oblelin.item;

/**
 * Every setting of Excalibur's combo, moves, Mana Burst, shrines, looks and sounds: its section,
 * its name, its default, its bounds and what it does.
 */
public enum ExcaliburKey {

  // -- sword --
  DAMAGE("sword", "attackDamage", 12, 1.0, 100.0,
      "Damage of a full swing, as the tooltip shows it (a netherite sword has 8)"),
  SPEED("sword", "attackSpeed", 1.6, 0.25, 4.0, "Swings a second (every vanilla sword has 1.6)"),

  // -- combo --
  TIMEOUT("combo", "timeoutTicks", 40, 10, 400,
      "Ticks after a landed hit in which the next one carries the combo on. "
          + "Later than that it starts again with the first hit"),
  /**
   * ExcaliburLogic.strike compares the hit with the wielder's attack damage times this over 100.
   * With 12 attack damage and 75 here, any hit under 9 comes back unscaled and never sets up a
   * swing of the combo.
   */
  FULL_SWING("combo", "fullSwingPercent", 75, 0, 100,
      "A hit only counts for the combo (and gets its share and the Holy damage) "
          + "when it is at least this much of the wielder's attack damage, so weak hits "
          + "from clicking fast and the sweep on bystanders do not count"),

  // -- its three shares --
  FIRST("combo", "firstHitPercent", 100, 0, 500,
      "Knight's Slash, the first hit: its damage in percent of a plain hit"),
  /**
   * share() picks FIRST for step 0, this for step 1, and THIRD for any other step.
   */
  SECOND("combo", "secondHitPercent", 110, 0, 500,
      "Radiant Cleave, the second hit: its damage in percent of a plain hit"),
  /**
   * share() divides by 100, so at 135 a 12 damage swing becomes 16.2 before any charges. The same
   * factor also scales the HOLY part of that hit's Holy damage.
   */
  THIRD("combo", "thirdHitPercent", 135, 0, 500,
      "Promised Victory, the third hit: its damage in percent of a plain hit"),
  /**
   * ExcaliburLogic passes this to ExcaliburItem.reach only when the granted state changes. It sets
   * the reach back to 0 once the combo times out, moves off step 2 or the sword leaves the main
   * hand, and also when the player dies or leaves.
   */
  THIRD_REACH("combo", "thirdHitReach", 1.0, 0, 4,
      "Blocks of reach the wielder has more while Promised Victory is the next hit"),

  // -- its own magic on every hit --
  HOLY("holy", "damagePerHit", 5, 0, 100,
      "Holy damage every counted hit adds, before the hit's share, spell power "
          + "and resistance. It is magic, not part of the swing. 0 turns it off"),
  /**
   * In holy(), the bonus is (holy power minus 1) times this over 100. A power of 1.5 at a setting
   * of 50 gives +25%, so 5 Holy damage becomes 6.25.
   */
  HOLY_SCALING("holy", "spellPowerPercent", 100, 0, 500,
      "How much of the wielder's Holy spell power bonus the Holy damage gets, in "
          + "percent. At 100, +50% Holy spell power is +50% Holy damage. The swing "
          + "itself never scales with spell power"),
  /**
   * Divided by 100, this is the ceiling on the multiplier in holy(). The lower bound of 100 keeps
   * that ceiling at or above the unscaled damage. The multiplier itself is floored at 0.
   */
  HOLY_CAP("holy", "mostPercent", 300, 100, 1000,
      "The most Holy spell power can make of the Holy damage, in percent of what "
          + "it is without any"),

  // -- Mana Burst --
  BURST_CHANCE("manaBurst", "chancePercent", 25, 0, 100,
      "Chance of every counted hit to give a charge of Mana Burst. 0 turns Mana "
          + "Burst off"),
  /**
   * landed() casts this to int before comparing the held charges with it, so 3.7 acts as 3 and 0
   * means no charge is ever gained.
   */
  BURST_MOST("manaBurst", "maxCharges", 3, 0, 5, "The most charges held at once"),
  /**
   * Read as seconds and multiplied by 20 into ticks. charges() drops every charge at once, not one
   * at a time, when more ticks than that have passed since the last charge was gained.
   */
  BURST_DECAY("manaBurst", "decaySeconds", 8, 1, 600,
      "Seconds after the last charge was gained until all of them are gone"),
  /**
   * strike multiplies a Promised Victory swing by 1 plus charges times this over 100. Two charges
   * at 15 make the swing 1.3 times its share.
   */
  BURST_DAMAGE("manaBurst", "damagePercentPerCharge", 15, 0, 200,
      "Promised Victory spends every charge: percent of damage each one adds to "
          + "that swing"),
  /**
   * tick adds this times the spent charges to HOLY times the hit's share, and only then applies
   * spell power through holy(). With 4 per charge and 3 charges, 12 is added to the base.
   */
  BURST_HOLY("manaBurst", "holyPerCharge", 4, 0, 100,
      "Promised Victory spends every charge: Holy damage each one adds to that "
          + "hit, before spell power and resistance"),

  // -- Holy Slash --
  SLASH_MANA("holySlash", "manaCost", 30, 0, 1000, "Mana of a Holy Slash (right click)"),
  SLASH_COOLDOWN("holySlash", "cooldownSeconds", 5, 0, 600, "Seconds until the next one"),
  SLASH_DAMAGE("holySlash", "damage", 20, 0, 1000, "Its Holy damage, before spell power and resistance"),
  SLASH_RANGE("holySlash", "range", 12, 1, 32,
      "How far the wave travels, in blocks. A wall ends it sooner"),
  SLASH_WIDTH("holySlash", "width", 3, 0.25, 6, "How far it reaches to each side of its path, in blocks"),
  SLASH_TICKS("holySlash", "travelTicks", 12, 2, 100, "Ticks it takes to travel its whole range"),

  // -- Mana Burst, released --
  RELEASE_MANA("manaBurstRelease", "manaCost", 60, 0, 1000,
      "Mana of a Mana Burst (hold right click until it is full, then let go)"),
  RELEASE_COOLDOWN("manaBurstRelease", "cooldownSeconds", 14, 0, 600, "Seconds until the next one"),
  RELEASE_DAMAGE("manaBurstRelease", "damage", 36, 0, 1000,
      "Its Holy damage close to the wielder, before spell power and resistance. "
          + "It falls to two thirds of that at the far end"),
  RELEASE_RANGE("manaBurstRelease", "range", 9, 2, 32,
      "How far before the wielder the whirl reaches, in blocks"),
  RELEASE_ANGLE("manaBurstRelease", "spreadDegrees", 35, 5, 90,
      "Half the width of the fan it sweeps, in degrees to each side of where the "
          + "wielder looks"),
  RELEASE_PUSH("manaBurstRelease", "knockback", 1.1, 0, 4,
      "How hard it throws what it hits away from the wielder"),
  RELEASE_HOLD("manaBurstRelease", "holdSeconds", 1.0, 0.2, 10,
      "How long right click has to be held. Cast time reduction shortens it the "
          + "way it shortens a spell"),
  RELEASE_PER_CHARGE("manaBurstRelease", "damagePercentPerCharge", 25, 0, 200,
      "Every charge of Mana Burst held when it is let go makes it this much "
          + "stronger, in percent. All of them are spent"),
  RELEASE_REACH_PER_CHARGE("manaBurstRelease", "rangePerCharge", 1.5, 0, 8,
      "Every charge of Mana Burst held when it is let go makes it reach this many "
          + "blocks further"),

  // -- Holy Guard --
  GUARD_MANA("holyGuard", "manaCost", 40, 0, 1000, "Mana of a Holy Guard (sneak and hold right click)"),
  GUARD_COOLDOWN("holyGuard", "cooldownSeconds", 20, 0, 600,
      "Seconds from the end of a guard until the next one"),
  GUARD_SECONDS("holyGuard", "seconds", 3, 0.5, 30, "The longest it can be held"),
  GUARD_REDUCTION("holyGuard", "reductionPercent", 40, 0, 100,
      "Percent taken off every hit while it is up, before armor"),

  // -- the shrines it is found in --
  SHRINE_GENERATE("shrine", "generate", true,
      "The small shrines with the sword in the stone are placed in new parts of "
          + "the world. Off: none are, the stone can still be set down by hand", false),
  SHRINE_PULL("shrine", "pullSeconds", 3, 0.5, 30,
      "How long right click has to be held on the stone until the sword comes free"),
  SHRINE_HOLY("shrine", "worthyHolyPowerPercent", 25, 0, 1000,
      "Whoever has at least this much Holy spell power bonus, in percent, is "
          + "worthy of the sword. 0: everybody is"),
  SHRINE_DRAGON("shrine", "dragonSlayerIsWorthy", true,
      "Whoever has killed the Ender Dragon is worthy too, whatever their Holy spell power", false),

  // -- looks --
  EFFECTS("look", "effects", 1.0, 0, 2, "How bright everything Excalibur draws is. 0 hides all of it", true),
  /**
   * Like EFFECTS above, this and every later look and sound setting pass client as true. Every
   * earlier setting gets false.
   */
  PARTICLES("look", "particles", 1.0, 0, 3, "Share of the sparks and motes, on top of the mod's particle density", true),
  TRAIL("look", "trailLength", 1.0, 0.3, 2, "Length of the light a swing leaves behind", true),
  AURA("look", "aura", 1.0, 0, 2, "The golden light on the blade while it is held. 0 turns it off", true),
  /**
   * Flags always go through the five-argument constructor, so each one states client explicitly.
   * This is the first flag that passes true.
   */
  POSES("look", "poses", true, "Our own way of holding and swinging the sword, as other players see you and you see them. Off leaves the game's own", true),
  HAND_POSES("look", "firstPersonPoses", true, "How the sword is held and swung in your own first person view: a slow sway, a cut of its own for each hit of the combo, the moves of the right mouse button. Off leaves the game's own swing", true),
  TWO_HANDS("look", "twoHands", true, "Both of your hands hold the sword in your own first person view, as Saber holds it. Off shows the sword on its own", true),
  SWAY("look", "idleSway", 1.0, 0, 2, "How much the sword sways in your own view while you only hold it. 0 keeps it still", true),
  KICK("look", "screenKick", 1.0, 0, 3, "The small kick of the view when Promised Victory or a Mana Burst lands. 0 turns it off", true),
  NOTICES("look", "notices", true, "A line above the hotbar when a move is refused (not enough mana, not ready yet)", true),
  DETAILS("look", "tooltipDetails", true, "The lines about the combo, the moves and Mana Burst in the tooltip", true),

  // -- sounds --
  SWING_VOLUME("sound", "swingVolume", 1.0, 0, 2, "Volume of the swings", true),
  IMPACT_VOLUME("sound", "impactVolume", 1.0, 0, 2, "Volume of the hits", true),
  MOVE_VOLUME("sound", "moveVolume", 1.0, 0, 2, "Volume of the Holy Slash and the Mana Burst", true),
  GUARD_VOLUME("sound", "guardVolume", 1.0, 0, 2, "Volume of the Holy Guard", true),
  BURST_VOLUME("sound", "burstVolume", 1.0, 0, 2, "Volume of a charge of Mana Burst being gained", true),
  /**
   * This is the only sound setting whose lower bound keeps it above 0.
   */
  SOUND_RANGE("sound", "soundRange", 1.0, 0.25, 3,
      "How far all of these sounds carry, as a multiplier. 1 is normal", true);

  /** Keys, each paired with a former value of it. */
  public static final Object[][] MOVED = {
      {DAMAGE, 9.5},
      {HOLY, 3.0},
      {SLASH_DAMAGE, 8.0},
      {RELEASE_DAMAGE, 16.0},
  };

  /**
   * Never passed by a constant directly. The number constructors pick NUMBER and the boolean one
   * picks FLAG.
   */
  public enum Kind {
    /** A number within its bounds. */
    NUMBER,
    /** An on or off setting. */
    FLAG
  }

  /** The section it is set in. */
  public final String section;
  /** Its name within the section. */
  public final String name;
  /**
   * For NUMBER, value, least and most hold meaning. For FLAG, only flag does, and the three
   * numbers are 0.
   */
  public final Kind kind;
  /** Its default, for a NUMBER. */
  public final double value;
  /** Bounds, for a NUMBER. */
  public final double least, most;
  /** Its default, for a FLAG. */
  public final boolean flag;
  /** What it is and does. */
  public final String note;
  /** Whether it is a setting of the client alone. */
  public final boolean client;

  /**
   * Numbers shared with the server: client is false, and flag stays false because it is unused.
   */
  ExcaliburKey(String section, String name, double value, double least, double most,
      String note) {
    this(section, name, Kind.NUMBER, value, least, most, false, note, false);
  }

  /**
   * Same as the constructor above, but lets the constant say whether it is a client setting. Every
   * look and sound number passes true.
   */
  ExcaliburKey(String section, String name, double value, double least, double most,
      String note, boolean client) {
    this(section, name, Kind.NUMBER, value, least, most, false, note, client);
  }

  /**
   * On or off settings. Value and both bounds are stored as 0, so code reading them must check
   * kind first.
   */
  ExcaliburKey(String section, String name, boolean flag, String note, boolean client) {
    this(section, name, Kind.FLAG, 0, 0, 0, flag, note, client);
  }

  /**
   * Stores every field as given. Nothing here checks that value lies between least and most, or
   * that least is at most most.
   */
  ExcaliburKey(String section, String name, Kind kind, double value, double least, double most,
      boolean flag, String note, boolean client) {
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
