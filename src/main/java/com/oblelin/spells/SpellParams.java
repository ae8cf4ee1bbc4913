/*
 * Declares the tuning values for this mod's spells as static SpellConfigParameter constants. Each
 * one is built from a path string, a Codec and a default, and spells share them: the single
 * KNOCKBACK constant, for instance, serves ten spells. register passes the constants to a
 * RegisterConfigParametersEvent, of maps a spell object to the constants it lists, and defaults
 * replaces declared defaults per spell type through a ModifyDefaultConfigValuesEvent. All three
 * methods read only the static final fields, which the class initializer fills in declaration
 * order before any method here can run.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.mojang.serialization.Codec;

import io.redspace.ironsspellbooks.api.config.ModifyDefaultConfigValuesEvent;
import io.redspace.ironsspellbooks.api.config.RegisterConfigParametersEvent;
import io.redspace.ironsspellbooks.api.config.SpellConfigParameter;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.List;

/**
 * The tuning values for every spell, each a {@link SpellConfigParameter}.
 *
 * <ul>
 *   <li>{@link #register} declares them (via {@link RegisterConfigParametersEvent});</li>
 *   <li>{@link #of} lists the parameters a given spell uses;</li>
 *   <li>{@link #defaults} overrides their defaults per spell (via {@link ModifyDefaultConfigValuesEvent}).</li>
 * </ul>
 */
public final class SpellParams {
	/**
	 * Private and empty so the class cannot be instantiated from outside; every member is static.
	 */
	private SpellParams() {
	}

	/**
	 * Builds a numeric parameter read and written through Codec.DOUBLE. Whole-number settings such
	 * as MAX_HITS, BLASTER_COUNT, MAX_BLOCKS and JUMPS are built here too, so they are stored as
	 * doubles (64.0, 12.0, 900.0, 2.0), and any conversion to a count is left to the code that
	 * reads them.
	 */
	private static SpellConfigParameter<Double> number(String path, double defaultValue) {
		// Each constant's identity comes from the id that ObleLinCommon.id returns for its
		// path; all paths in this class are different strings, so no two constants are built from
		// the same path.
		return new SpellConfigParameter<>(ObleLinCommon.id(path), Codec.DOUBLE, defaultValue);
	}

	/**
	 * Builds an on/off parameter through Codec.BOOL; number and flag are the only builders used
	 * here, so every parameter is either a Double or a Boolean.
	 */
	private static SpellConfigParameter<Boolean> flag(String path, boolean defaultValue) {
		return new SpellConfigParameter<>(ObleLinCommon.id(path), Codec.BOOL, defaultValue);
	}

	// --- Shared across spells ---

	public static final SpellConfigParameter<Double> RANGE = number("range", 48.0);
	/**
	 * Listed by eleven spells in of(). The declared 2.0 holds only for DisintegrationSpell,
	 * because defaults overrides it for the other ten, from 0.5 for GeppoSpell up to 10.0 for
	 * FlowerFieldSpell. HollowPurpleSpell, GasterBlasterSpell, BadTimeSpell,
	 * WorldCuttingSlashSpell, BlackMeteoriteSpell, BullThrustSpell and BlackSlashSpell do not list
	 * it.
	 */
	public static final SpellConfigParameter<Double> CAST_SECONDS = number("cast_seconds", 2.0);

	// --- DisintegrationSpell ---
	public static final SpellConfigParameter<Double> BEAM_RADIUS = number("beam_radius", 3.0);
	/**
	 * Only DisintegrationSpell lists IMPACT_RADIUS. BEAM_RADIUS above it is shared with
	 * KamehamehaSpell, GasterBlasterSpell and BadTimeSpell, whose overrides give 4.0, 2.0 and 1.5
	 * against the declared 3.0.
	 */
	public static final SpellConfigParameter<Double> IMPACT_RADIUS = number("impact_radius", 6.5);
	/**
	 * Listed by DisintegrationSpell at the declared 0.38 and by HellFlareSpell, for which defaults
	 * lowers it to 0.3.
	 */
	public static final SpellConfigParameter<Double> SIZE_PER_LEVEL = number("size_per_level", 0.38);
	/**
	 * Listed by DisintegrationSpell (3.0), GasterBlasterSpell (overridden to 0.8) and BadTimeSpell
	 * (overridden to 0.5).
	 */
	public static final SpellConfigParameter<Double> FORMATION_SECONDS = number("formation_seconds", 3.0);
	/**
	 * Resulting BEAM_SECONDS defaults: DisintegrationSpell 2.0, KamehamehaSpell 5.5,
	 * GasterBlasterSpell 1.6, BadTimeSpell 1.0. Only DisintegrationSpell also lists
	 * BEAM_SECONDS_PER_LEVEL.
	 */
	public static final SpellConfigParameter<Double> BEAM_SECONDS = number("beam_seconds", 2.0);
	public static final SpellConfigParameter<Double> BEAM_SECONDS_PER_LEVEL = number("beam_seconds_per_level", 0.5);
	/**
	 * AFTERMATH_SECONDS is listed by DisintegrationSpell, HellFlareSpell, HollowPurpleSpell and
	 * KamehamehaSpell. HellFlareSpell and KamehamehaSpell get 9.0 from defaults.
	 */
	public static final SpellConfigParameter<Double> AFTERMATH_SECONDS = number("aftermath_seconds", 6.0);
	/**
	 * The per-level value is listed by DisintegrationSpell (2.0) and HellFlareSpell (2.5); the
	 * other two spells that list AFTERMATH_SECONDS do not list it.
	 */
	public static final SpellConfigParameter<Double> AFTERMATH_SECONDS_PER_LEVEL = number("aftermath_seconds_per_level", 2.0);
	/**
	 * Tick damage per spell: DisintegrationSpell 0.12, KamehamehaSpell 0.14, GasterBlasterSpell
	 * 0.2, BadTimeSpell 0.12. BEAM_TICK_SECONDS below is listed by the same four spells, at 0.5
	 * for the first two and 0.25 for the two blaster spells.
	 */
	public static final SpellConfigParameter<Double> BEAM_TICK_DAMAGE = number("beam_tick_damage", 0.12);
	public static final SpellConfigParameter<Double> BEAM_TICK_SECONDS = number("beam_tick_seconds", 0.5);
	public static final SpellConfigParameter<Double> SHOCKWAVE_DAMAGE = number("shockwave_damage", 0.5);
	/**
	 * The declared 1.0 reaches DisintegrationSpell and KamehamehaSpell unchanged. BlackAstaSpell
	 * and BlackMeteoriteSpell also end at 1.0, but through explicit overrides. The remaining
	 * spells range from 0.2 for BadTimeSpell to 2.2 for CruelSunSpell. HellFlareSpell and
	 * RasenganSpell do not list it.
	 */
	public static final SpellConfigParameter<Double> KNOCKBACK = number("knockback", 1.0);
	public static final SpellConfigParameter<Boolean> FOLLOW_TARGET = flag("follow_target", true);
	/**
	 * Listed only by DisintegrationSpell and HellFlareSpell; FOLLOW_TARGET above it is listed only
	 * by DisintegrationSpell.
	 */
	public static final SpellConfigParameter<Boolean> SLOW_TARGETS = flag("slow_targets", true);
	/**
	 * Although declared among DisintegrationSpell's values, this constant is not in that spell's
	 * list in of(). It is listed by HellFlareSpell (1.6), HollowPurpleSpell (0.6), CruelSunSpell
	 * (1.6) and BlackSlashSpell (3.0).
	 */
	public static final SpellConfigParameter<Double> PROJECTILE_SPEED = number("projectile_speed", 1.6);

	// --- HellFlareSpell ---
	public static final SpellConfigParameter<Double> DOME_RADIUS = number("dome_radius", 9.0);
	/**
	 * The dome, flash, flare and finale values from here to TRAP_TARGETS are listed only by
	 * HellFlareSpell. The exception is IGNITE_SECONDS, which CruelSunSpell also lists at the same
	 * 6.0.
	 */
	public static final SpellConfigParameter<Double> DOME_FORM_SECONDS = number("dome_form_seconds", 0.7);
	public static final SpellConfigParameter<Double> DOME_SECONDS = number("dome_seconds", 5.0);
	public static final SpellConfigParameter<Double> DOME_SECONDS_PER_LEVEL = number("dome_seconds_per_level", 1.5);
	public static final SpellConfigParameter<Double> FLASH_SECONDS = number("flash_seconds", 1.4);
	public static final SpellConfigParameter<Double> FLARE_TICK_DAMAGE = number("flare_tick_damage", 0.1);
	public static final SpellConfigParameter<Double> FLARE_TICK_SECONDS = number("flare_tick_seconds", 0.5);
	public static final SpellConfigParameter<Double> FINALE_DAMAGE = number("finale_damage", 0.9);
	public static final SpellConfigParameter<Double> IGNITE_SECONDS = number("ignite_seconds", 6.0);
	public static final SpellConfigParameter<Boolean> TRAP_TARGETS = flag("trap_targets", true);

	// --- HollowPurpleSpell ---
	public static final SpellConfigParameter<Double> BLUE_SECONDS = number("blue_seconds", 1.5);
	public static final SpellConfigParameter<Double> RED_SECONDS = number("red_seconds", 1.0);
	public static final SpellConfigParameter<Double> FUSION_SECONDS = number("fusion_seconds", 2.5);
	/**
	 * Shared: 0.4 for HollowPurpleSpell, and 3.4 for BlackAstaSpell through defaults.
	 */
	public static final SpellConfigParameter<Double> RELEASE_SECONDS = number("release_seconds", 0.4);
	public static final SpellConfigParameter<Double> PROJECTILE_ACCEL = number("projectile_accel", 0.03);
	public static final SpellConfigParameter<Double> PROJECTILE_MAX_SPEED = number("projectile_max_speed", 2.2);
	public static final SpellConfigParameter<Double> BALL_SIZE = number("ball_size", 2.4);
	/**
	 * 3.6 for HollowPurpleSpell; defaults lowers it to 1.6 for BullThrustSpell, the only other
	 * spell that lists it.
	 */
	public static final SpellConfigParameter<Double> HIT_RADIUS = number("hit_radius", 3.6);
	public static final SpellConfigParameter<Double> MAX_HITS = number("max_hits", 64.0);
	public static final SpellConfigParameter<Boolean> PIERCE = flag("pierce", true);
	public static final SpellConfigParameter<Boolean> RECAST_DETONATES = flag("recast_detonates", true);
	public static final SpellConfigParameter<Double> HIT_DAMAGE = number("hit_damage", 0.6);
	/**
	 * Resulting BLAST_DAMAGE defaults: CruelSunSpell 1.4, HollowPurpleSpell 1.0, RasenganSpell
	 * 0.5, GasterBlasterSpell 0.25, BadTimeSpell 0.2.
	 */
	public static final SpellConfigParameter<Double> BLAST_DAMAGE = number("blast_damage", 1.0);
	/**
	 * Resulting BLAST_RADIUS defaults: CruelSunSpell 32.0, HollowPurpleSpell 16.0,
	 * GasterBlasterSpell 2.8, BadTimeSpell 2.6, RasenganSpell 2.0. Only RasenganSpell also lists
	 * BLAST_RADIUS_PER_LEVEL.
	 */
	public static final SpellConfigParameter<Double> BLAST_RADIUS = number("blast_radius", 16.0);
	public static final SpellConfigParameter<Double> IMPACT_SECONDS = number("impact_seconds", 1.6);
	/**
	 * Listed by HollowPurpleSpell, CruelSunSpell and WorldCuttingSlashSpell, all at the declared
	 * true.
	 */
	public static final SpellConfigParameter<Boolean> SLOW_CASTER = flag("slow_caster", true);
	/**
	 * Defaults to false and is listed by HollowPurpleSpell and CruelSunSpell. The carve, crater
	 * and block-count values and the three DESTROY_ flags after it are listed only by
	 * HollowPurpleSpell, and those flags also default to false.
	 */
	public static final SpellConfigParameter<Boolean> DESTROY_BLOCKS = flag("destroy_blocks", false);
	public static final SpellConfigParameter<Double> CARVE_RADIUS = number("carve_radius", 3.4);
	public static final SpellConfigParameter<Double> CRATER_RADIUS = number("crater_radius", 9.0);
	public static final SpellConfigParameter<Double> MAX_BLOCKS = number("max_blocks", 900.0);
	public static final SpellConfigParameter<Double> BLOCKS_PER_TICK = number("blocks_per_tick", 70.0);
	public static final SpellConfigParameter<Boolean> DESTROY_DROPS = flag("destroy_drops", false);
	public static final SpellConfigParameter<Boolean> DESTROY_FLUIDS = flag("destroy_fluids", false);
	public static final SpellConfigParameter<Boolean> DESTROY_BLOCK_ENTITIES = flag("destroy_block_entities", false);

	// --- KamehamehaSpell ---
	public static final SpellConfigParameter<Double> BEAM_SPEED = number("beam_speed", 5.0);
	/**
	 * SWELL_SECONDS through ROOT_CASTER are listed only by KamehamehaSpell. That spell also lists
	 * BEAM_RADIUS, BEAM_SECONDS and the beam tick values, each with its own override.
	 */
	public static final SpellConfigParameter<Double> SWELL_SECONDS = number("swell_seconds", 0.9);
	public static final SpellConfigParameter<Double> BURST_DAMAGE = number("burst_damage", 0.6);
	public static final SpellConfigParameter<Double> DETONATION_DAMAGE = number("detonation_damage", 1.0);
	public static final SpellConfigParameter<Double> DETONATION_RADIUS = number("detonation_radius", 11.0);
	public static final SpellConfigParameter<Double> RECOIL = number("recoil", 0.35);
	public static final SpellConfigParameter<Boolean> ROOT_CASTER = flag("root_caster", true);

	// --- GasterBlasterSpell / BadTimeSpell ---
	public static final SpellConfigParameter<Double> SIDE_DISTANCE = number("side_distance", 2.6);
	/**
	 * SIDE_DISTANCE and HEIGHT_ABOVE_EYES are listed only by GasterBlasterSpell; BadTimeSpell
	 * lists the count, ring, landing and sequence values below instead.
	 */
	public static final SpellConfigParameter<Double> HEIGHT_ABOVE_EYES = number("height_above_eyes", 0.5);
	/**
	 * SUMMON_SECONDS and LEAVE_SECONDS are listed by both blaster spells: 0.6 and 0.7 for
	 * GasterBlasterSpell, lowered to 0.4 and 0.5 for BadTimeSpell.
	 */
	public static final SpellConfigParameter<Double> SUMMON_SECONDS = number("summon_seconds", 0.6);
	public static final SpellConfigParameter<Double> LEAVE_SECONDS = number("leave_seconds", 0.7);
	public static final SpellConfigParameter<Double> BLASTER_COUNT = number("blaster_count", 12.0);
	/**
	 * 13.0 for BadTimeSpell and set to 12.0 for BlackMeteoriteSpell; RING_HEIGHT is listed only by
	 * BadTimeSpell.
	 */
	public static final SpellConfigParameter<Double> RING_RADIUS = number("ring_radius", 13.0);
	public static final SpellConfigParameter<Double> RING_HEIGHT = number("ring_height", 12.0);
	public static final SpellConfigParameter<Double> LANDING_RADIUS = number("landing_radius", 5.0);
	public static final SpellConfigParameter<Double> SEQUENCE_SECONDS = number("sequence_seconds", 0.2);

	// --- CruelSunSpell ---
	public static final SpellConfigParameter<Double> ORB_RADIUS = number("orb_radius", 12.0);
	/**
	 * ORB_RADIUS through START_FIRES are listed only by CruelSunSpell. SURROUNDINGS_CATCH_FIRE and
	 * START_FIRES default to false, as does DESTROY_BLOCKS, which CruelSunSpell also lists.
	 */
	public static final SpellConfigParameter<Double> HEAT_DAMAGE = number("heat_damage", 0.045);
	public static final SpellConfigParameter<Double> HEAT_SECONDS = number("heat_seconds", 0.25);
	public static final SpellConfigParameter<Double> HEAT_BURN_SECONDS = number("heat_burn_seconds", 0.0);
	public static final SpellConfigParameter<Double> EDGE_DAMAGE = number("edge_damage", 0.4);
	public static final SpellConfigParameter<Boolean> CHARGE_INVULNERABLE = flag("charge_invulnerable", true);
	public static final SpellConfigParameter<Boolean> SURROUNDINGS_CATCH_FIRE = flag("surroundings_catch_fire", false);
	public static final SpellConfigParameter<Boolean> START_FIRES = flag("start_fires", false);

	// --- InfinitySpell ---
	public static final SpellConfigParameter<Double> FIELD_RADIUS = number("field_radius", 4.0);
	/**
	 * Shared by InfinitySpell (20.0), HollowMaskSpell (20.0), GeppoSpell (30.0) and BlackAstaSpell
	 * (60.0). The per-level value below is listed only by the first three, at 10.0, 3.5 and 2.0.
	 */
	public static final SpellConfigParameter<Double> DURATION_SECONDS = number("duration_seconds", 20.0);
	public static final SpellConfigParameter<Double> DURATION_SECONDS_PER_LEVEL = number("duration_seconds_per_level", 10.0);
	/**
	 * The three _MANA_PERCENT values default to 10.0 each. They are listed only by InfinitySpell,
	 * together with DRAIN_CUT_PER_LEVEL and MIN_MANA, which default to 0.0.
	 */
	public static final SpellConfigParameter<Double> PROJECTILE_MANA_PERCENT = number("projectile_mana_percent", 10.0);
	public static final SpellConfigParameter<Double> MELEE_MANA_PERCENT = number("melee_mana_percent", 10.0);
	public static final SpellConfigParameter<Double> HOLD_MANA_PERCENT = number("hold_mana_percent", 10.0);
	public static final SpellConfigParameter<Double> DRAIN_CUT_PER_LEVEL = number("drain_cut_per_level", 0.0);
	public static final SpellConfigParameter<Double> MIN_MANA = number("min_mana", 0.0);
	public static final SpellConfigParameter<Double> DRAIN_PAUSE_SECONDS = number("drain_pause_seconds", 1.0);
	/**
	 * Listed by InfinitySpell, WorldCuttingSlashSpell and RasenganSpell, all at the declared true.
	 */
	public static final SpellConfigParameter<Boolean> AFFECT_PLAYERS = flag("affect_players", true);

	// --- HollowMaskSpell ---
	public static final SpellConfigParameter<Double> BUFF_PERCENT = number("buff_percent", 10.0);
	/**
	 * BUFF_PERCENT (10.0) and BUFF_PERCENT_MAX (50.0) are listed only by HollowMaskSpell.
	 */
	public static final SpellConfigParameter<Double> BUFF_PERCENT_MAX = number("buff_percent_max", 50.0);

	// --- FlowerFieldSpell ---
	public static final SpellConfigParameter<Double> CAST_SECONDS_DROP = number("cast_seconds_drop", 11.0 / 8.0);
	/**
	 * FlowerFieldSpell lists FLOWERS_RADIUS rather than InfinitySpell's FIELD_RADIUS. It also
	 * lists FIELD_RADIUS_PER_LEVEL and FIELD_HEIGHT, which no other spell lists.
	 */
	public static final SpellConfigParameter<Double> FLOWERS_RADIUS = number("flowers_radius", 10.0);
	public static final SpellConfigParameter<Double> FIELD_RADIUS_PER_LEVEL = number("field_radius_per_level", 5.0);
	public static final SpellConfigParameter<Double> FIELD_SECONDS = number("field_seconds", 20.0);
	public static final SpellConfigParameter<Double> FIELD_SECONDS_PER_LEVEL = number("field_seconds_per_level", 10.0);
	public static final SpellConfigParameter<Double> EXPAND_SECONDS = number("expand_seconds", 2.5);
	public static final SpellConfigParameter<Double> WILT_SECONDS = number("wilt_seconds", 3.0);
	public static final SpellConfigParameter<Double> PULSE_SECONDS = number("pulse_seconds", 0.5);
	/**
	 * FIELD_HEAL, FIELD_HEAL_CAP and HOPE_BONUS each have a _PER_LEVEL partner (1.5, 40.0 and
	 * 0.0375). All six are listed only by FlowerFieldSpell, as are the heal flags, ROOT and
	 * ROOT_BOSS_HEALTH.
	 */
	public static final SpellConfigParameter<Double> FIELD_HEAL = number("field_heal", 2.0);
	public static final SpellConfigParameter<Double> FIELD_HEAL_PER_LEVEL = number("field_heal_per_level", 1.5);
	public static final SpellConfigParameter<Double> HEAL_SECONDS = number("heal_seconds", 2.0);
	public static final SpellConfigParameter<Double> FIELD_HEAL_CAP = number("field_heal_cap", 100.0);
	public static final SpellConfigParameter<Double> FIELD_HEAL_CAP_PER_LEVEL = number("field_heal_cap_per_level", 40.0);
	public static final SpellConfigParameter<Double> HOPE_BONUS = number("hope_bonus", 0.1);
	public static final SpellConfigParameter<Double> HOPE_BONUS_PER_LEVEL = number("hope_bonus_per_level", 0.0375);
	public static final SpellConfigParameter<Boolean> HEAL_CASTER = flag("heal_caster", true);
	public static final SpellConfigParameter<Boolean> HEAL_PETS = flag("heal_pets", true);
	public static final SpellConfigParameter<Boolean> HEAL_NEUTRAL = flag("heal_neutral", false);
	public static final SpellConfigParameter<Boolean> ROOT = flag("root", true);
	public static final SpellConfigParameter<Double> ROOT_BOSS_HEALTH = number("root_boss_health", 150.0);
	/**
	 * 48.0 for FlowerFieldSpell; defaults raises it to 64.0 for WorldCuttingSlashSpell, the only
	 * other spell that lists it.
	 */
	public static final SpellConfigParameter<Double> MAX_TARGETS = number("max_targets", 48.0);
	public static final SpellConfigParameter<Double> FIELD_HEIGHT = number("field_height", 8.0);

	// --- GeppoSpell ---
	public static final SpellConfigParameter<Double> JUMPS = number("jumps", 2.0);
	/**
	 * GeppoSpell is the only spell that lists JUMPS, this per-level value, or the kick, lift,
	 * momentum, gap and landing values below.
	 */
	public static final SpellConfigParameter<Double> JUMPS_PER_LEVEL = number("jumps_per_level", 1.0);
	public static final SpellConfigParameter<Double> KICK_UP = number("kick_up", 0.58);
	public static final SpellConfigParameter<Double> KICK_FORWARD = number("kick_forward", 0.4);
	public static final SpellConfigParameter<Double> LOOK_LIFT = number("look_lift", 0.45);
	public static final SpellConfigParameter<Double> MOMENTUM_KEEP = number("momentum_keep", 0.25);
	public static final SpellConfigParameter<Double> KICK_GAP_SECONDS = number("kick_gap_seconds", 0.2);
	public static final SpellConfigParameter<Double> LANDING_SAVE_BLOCKS = number("landing_save_blocks", 3.0);

	// --- WorldCuttingSlashSpell ---
	public static final SpellConfigParameter<Double> SCALES_SECONDS = number("scales_seconds", 1.8);
	/**
	 * SCALES_SECONDS through CUT_PROJECTILES are listed only by WorldCuttingSlashSpell. The
	 * exception is AFFECT_ALLIES, which ten spells list.
	 */
	public static final SpellConfigParameter<Double> REPULSION_SECONDS = number("repulsion_seconds", 1.5);
	public static final SpellConfigParameter<Double> STARS_SECONDS = number("stars_seconds", 2.0);
	public static final SpellConfigParameter<Double> HUSH_SECONDS = number("hush_seconds", 0.6);
	public static final SpellConfigParameter<Double> CLOSING_SECONDS = number("closing_seconds", 0.7);
	public static final SpellConfigParameter<Double> WAKE_LENGTH = number("wake_length", 9.0);
	public static final SpellConfigParameter<Double> MIN_AIM_DISTANCE = number("min_aim_distance", 4.0);
	public static final SpellConfigParameter<Double> CUT_CURVE = number("cut_curve", 0.75);
	public static final SpellConfigParameter<Double> CUT_SPEED = number("cut_speed", 6.0);
	public static final SpellConfigParameter<Double> CUT_START_WIDTH = number("cut_start_width", 1.5);
	public static final SpellConfigParameter<Double> CUT_HEIGHT = number("cut_height", 24.0);
	public static final SpellConfigParameter<Double> CUT_WIDTH = number("cut_width", 96.0);
	public static final SpellConfigParameter<Double> CUT_DISTANCE = number("cut_distance", 96.0);
	public static final SpellConfigParameter<Double> CUT_THICKNESS = number("cut_thickness", 3.0);
	public static final SpellConfigParameter<Double> SEVERANCE_DAMAGE = number("severance_damage", 1.0);
	public static final SpellConfigParameter<Double> MAX_HEALTH_PERCENT = number("max_health_percent", 5.0);
	public static final SpellConfigParameter<Double> SPLIT_PUSH = number("split_push", 0.35);
	public static final SpellConfigParameter<Double> TEAR_SECONDS = number("tear_seconds", 2.0);
	public static final SpellConfigParameter<Double> TEAR_WIDTH = number("tear_width", 2.6);
	/**
	 * IGNORE_DEFENSES, IGNORE_INVULNERABILITY, CAN_AFFECT_BOSSES and CAN_KILL_BOSSES all default
	 * to true, and no override changes them.
	 */
	public static final SpellConfigParameter<Boolean> IGNORE_DEFENSES = flag("ignore_defenses", true);
	public static final SpellConfigParameter<Boolean> IGNORE_INVULNERABILITY = flag("ignore_invulnerability", true);
	public static final SpellConfigParameter<Boolean> CAN_AFFECT_BOSSES = flag("can_affect_bosses", true);
	public static final SpellConfigParameter<Boolean> CAN_KILL_BOSSES = flag("can_kill_bosses", true);
	/**
	 * Defaults to false, and no spell overrides it. It is listed by DisintegrationSpell,
	 * HellFlareSpell, HollowPurpleSpell, KamehamehaSpell, GasterBlasterSpell, BadTimeSpell,
	 * CruelSunSpell, WorldCuttingSlashSpell, RasenganSpell and BlackAstaSpell.
	 */
	public static final SpellConfigParameter<Boolean> AFFECT_ALLIES = flag("affect_allies", false);
	public static final SpellConfigParameter<Boolean> CUT_PROJECTILES = flag("cut_projectiles", true);

	// --- RasenganSpell ---
	public static final SpellConfigParameter<Double> CAST_SECONDS_DROP_PER_LEVEL = number("cast_seconds_drop_per_level", 0.2);
	/**
	 * These values, along with CAST_SECONDS_DROP_PER_LEVEL above, are listed only by
	 * RasenganSpell. That spell also lists BLAST_RADIUS and BLAST_DAMAGE, with overrides of 2.0
	 * and 0.5.
	 */
	public static final SpellConfigParameter<Double> HOLD_SECONDS = number("hold_seconds", 4.0);
	public static final SpellConfigParameter<Double> HOLD_SECONDS_PER_LEVEL = number("hold_seconds_per_level", 1.0);
	public static final SpellConfigParameter<Double> RUN_SPEED_PERCENT = number("run_speed_percent", 70.0);
	public static final SpellConfigParameter<Double> BLAST_RADIUS_PER_LEVEL = number("blast_radius_per_level", 0.5);
	public static final SpellConfigParameter<Double> GROWTH_UNTIL_LEVEL = number("growth_until_level", 4.0);
	public static final SpellConfigParameter<Double> LEVELS_PER_RARITY = number("levels_per_rarity", 2.0);
	public static final SpellConfigParameter<Double> GRIND_SECONDS = number("grind_seconds", 0.45);
	public static final SpellConfigParameter<Double> HIT_REACH = number("hit_reach", 0.5);
	public static final SpellConfigParameter<Double> THROW_BLOCKS = number("throw_blocks", 5.0);
	public static final SpellConfigParameter<Double> THROW_BLOCKS_AT_MAX_LEVEL = number("throw_blocks_at_max_level", 10.0);

	// --- BlackAstaSpell ---
	public static final SpellConfigParameter<Double> FORM_ATTACK_DAMAGE = number("form_attack_damage", 4.0);
	public static final SpellConfigParameter<Double> FORM_ATTACK_DAMAGE_PER_LEVEL = number("form_attack_damage_per_level", 2.0);
	/**
	 * BlackAstaSpell lists FORM_ATTACK_DAMAGE, FORM_SPEED_PERCENT and the combo, smash and tired
	 * values. It also lists the shared DURATION_SECONDS, KNOCKBACK and RELEASE_SECONDS, all three
	 * of which defaults sets for it.
	 */
	public static final SpellConfigParameter<Double> FORM_SPEED_PERCENT = number("form_speed_percent", 10.0);
	public static final SpellConfigParameter<Double> COMBO_RESET_SECONDS = number("combo_reset_seconds", 1.0);
	public static final SpellConfigParameter<Double> SMASH_MULTIPLIER = number("smash_multiplier", 1.6);
	public static final SpellConfigParameter<Double> SMASH_SPLASH_DAMAGE = number("smash_splash_damage", 0.6);
	public static final SpellConfigParameter<Double> SMASH_SPLASH_RADIUS = number("smash_splash_radius", 2.5);
	public static final SpellConfigParameter<Double> TIRED_SECONDS = number("tired_seconds", 8.0);
	public static final SpellConfigParameter<Double> PHYSICAL_POWER_MULTIPLIER = number("physical_power_multiplier", 2.0);
	public static final SpellConfigParameter<Double> SPELL_DAMAGE_TAKEN_PERCENT = number("spell_damage_taken_percent", 40.0);

	// --- BlackDividerSpell ---
	public static final SpellConfigParameter<Double> CUT_DAMAGE = number("cut_damage", 1.2);
	/**
	 * CUT_DAMAGE through WALL_THICKNESS are listed only by BlackDividerSpell, which also gets
	 * CAST_SECONDS 3.0 and KNOCKBACK 0.6 from defaults.
	 */
	public static final SpellConfigParameter<Double> CUT_REACH = number("cut_reach", 4.0);
	public static final SpellConfigParameter<Double> WALL_DAMAGE = number("wall_damage", 2.0);
	public static final SpellConfigParameter<Double> WALL_TICK_DAMAGE = number("wall_tick_damage", 0.2);
	public static final SpellConfigParameter<Double> WALL_TICK_SECONDS = number("wall_tick_seconds", 0.5);
	public static final SpellConfigParameter<Double> WALL_LENGTH = number("wall_length", 50.0);
	public static final SpellConfigParameter<Double> WALL_TRAVEL_SECONDS = number("wall_travel_seconds", 0.2);
	public static final SpellConfigParameter<Double> WALL_HEIGHT = number("wall_height", 10.0);
	public static final SpellConfigParameter<Double> WALL_STAND_SECONDS = number("wall_stand_seconds", 3.0);
	public static final SpellConfigParameter<Double> WALL_THICKNESS = number("wall_thickness", 1.5);

	// --- BlackMeteoriteSpell ---
	public static final SpellConfigParameter<Double> LEAP_HEIGHT = number("leap_height", 5.0);
	/**
	 * BlackMeteoriteSpell lists these with RING_RADIUS, which defaults lowers to 12.0 for it, and
	 * with a RANGE of 24.0.
	 */
	public static final SpellConfigParameter<Double> SLAM_DAMAGE = number("slam_damage", 1.6);
	public static final SpellConfigParameter<Double> SLAM_RADIUS = number("slam_radius", 6.0);
	public static final SpellConfigParameter<Double> RING_DAMAGE = number("ring_damage", 0.7);

	// --- BullThrustSpell ---
	public static final SpellConfigParameter<Double> CHARGE_SECONDS = number("charge_seconds", 1.5);
	/**
	 * BullThrustSpell lists these with CHARGE_SECONDS (1.5). Damage and distance each have an
	 * _AT_FULL_CHARGE counterpart: 0.8 against 2.0, and 6.0 against 16.0. It lists neither RANGE
	 * nor CAST_SECONDS.
	 */
	public static final SpellConfigParameter<Double> THRUST_DAMAGE = number("thrust_damage", 0.8);
	public static final SpellConfigParameter<Double> THRUST_DAMAGE_AT_FULL_CHARGE = number("thrust_damage_at_full_charge", 2.0);
	public static final SpellConfigParameter<Double> THRUST_BLOCKS = number("thrust_blocks", 6.0);
	public static final SpellConfigParameter<Double> THRUST_BLOCKS_AT_FULL_CHARGE = number("thrust_blocks_at_full_charge", 16.0);
	public static final SpellConfigParameter<Double> THRUST_SPEED = number("thrust_speed", 1.6);

	// --- BlackSlashSpell ---
	public static final SpellConfigParameter<Double> SLASH_DAMAGE = number("slash_damage", 0.5);
	/**
	 * BlackSlashSpell lists the four SLASH_ values with RANGE and PROJECTILE_SPEED, which defaults
	 * sets to 32.0 and 3.0 for it.
	 */
	public static final SpellConfigParameter<Double> SLASH_WIDTH = number("slash_width", 5.5);
	public static final SpellConfigParameter<Double> SLASH_ROLL = number("slash_roll", 40.0);
	public static final SpellConfigParameter<Double> SLASH_HOLD_SECONDS = number("slash_hold_seconds", 0.1);

	/**
	 * Passes constants to the event one call each. The blank-line groups here do not follow the
	 * spell sections above, so when adding or removing a constant, search this method for its name
	 * rather than for its section.
	 */
	public static void register(RegisterConfigParametersEvent event) {
		event.register(RANGE);
		event.register(CAST_SECONDS);
		event.register(BEAM_RADIUS);
		event.register(IMPACT_RADIUS);
		event.register(SIZE_PER_LEVEL);
		event.register(FORMATION_SECONDS);
		event.register(BEAM_SECONDS);
		event.register(BEAM_SECONDS_PER_LEVEL);
		event.register(AFTERMATH_SECONDS);
		event.register(AFTERMATH_SECONDS_PER_LEVEL);
		event.register(BEAM_TICK_DAMAGE);
		event.register(BEAM_TICK_SECONDS);
		event.register(SHOCKWAVE_DAMAGE);
		event.register(KNOCKBACK);
		event.register(FOLLOW_TARGET);
		event.register(SLOW_TARGETS);
		event.register(PROJECTILE_SPEED);
		event.register(DOME_RADIUS);
		event.register(DOME_FORM_SECONDS);
		event.register(DOME_SECONDS);
		event.register(DOME_SECONDS_PER_LEVEL);
		event.register(FLASH_SECONDS);
		event.register(FLARE_TICK_DAMAGE);
		event.register(FLARE_TICK_SECONDS);
		event.register(FINALE_DAMAGE);
		event.register(IGNITE_SECONDS);
		event.register(TRAP_TARGETS);
		event.register(BLUE_SECONDS);
		event.register(RED_SECONDS);
		event.register(FUSION_SECONDS);
		event.register(RELEASE_SECONDS);
		event.register(PROJECTILE_ACCEL);
		event.register(PROJECTILE_MAX_SPEED);
		event.register(BALL_SIZE);
		event.register(HIT_RADIUS);
		event.register(MAX_HITS);
		event.register(PIERCE);
		event.register(RECAST_DETONATES);
		event.register(HIT_DAMAGE);
		event.register(BLAST_DAMAGE);
		event.register(BLAST_RADIUS);
		event.register(IMPACT_SECONDS);
		event.register(SLOW_CASTER);
		event.register(DESTROY_BLOCKS);
		event.register(CARVE_RADIUS);
		event.register(CRATER_RADIUS);
		event.register(MAX_BLOCKS);
		event.register(BLOCKS_PER_TICK);
		event.register(DESTROY_DROPS);
		event.register(DESTROY_FLUIDS);
		event.register(DESTROY_BLOCK_ENTITIES);

		event.register(CAST_SECONDS_DROP);
		event.register(FLOWERS_RADIUS);
		event.register(FIELD_RADIUS_PER_LEVEL);
		event.register(FIELD_SECONDS);
		event.register(FIELD_SECONDS_PER_LEVEL);
		event.register(EXPAND_SECONDS);
		event.register(WILT_SECONDS);
		event.register(PULSE_SECONDS);
		event.register(FIELD_HEAL);
		event.register(FIELD_HEAL_PER_LEVEL);
		event.register(HEAL_SECONDS);
		event.register(FIELD_HEAL_CAP);
		event.register(FIELD_HEAL_CAP_PER_LEVEL);
		event.register(HOPE_BONUS);
		event.register(HOPE_BONUS_PER_LEVEL);
		event.register(HEAL_CASTER);
		event.register(HEAL_PETS);
		event.register(HEAL_NEUTRAL);

		event.register(ROOT);
		event.register(ROOT_BOSS_HEALTH);
		event.register(MAX_TARGETS);
		event.register(FIELD_HEIGHT);
		event.register(BEAM_SPEED);
		event.register(SWELL_SECONDS);
		event.register(BURST_DAMAGE);
		event.register(DETONATION_DAMAGE);
		event.register(DETONATION_RADIUS);
		event.register(RECOIL);
		event.register(ROOT_CASTER);
		event.register(SIDE_DISTANCE);
		event.register(HEIGHT_ABOVE_EYES);
		event.register(SUMMON_SECONDS);
		event.register(LEAVE_SECONDS);
		event.register(BLASTER_COUNT);
		event.register(RING_RADIUS);
		event.register(RING_HEIGHT);
		event.register(LANDING_RADIUS);
		event.register(SEQUENCE_SECONDS);
		event.register(ORB_RADIUS);
		event.register(HEAT_DAMAGE);
		event.register(HEAT_SECONDS);
		event.register(HEAT_BURN_SECONDS);
		event.register(EDGE_DAMAGE);
		event.register(CHARGE_INVULNERABLE);
		event.register(SURROUNDINGS_CATCH_FIRE);
		event.register(START_FIRES);

		event.register(FIELD_RADIUS);
		event.register(DURATION_SECONDS);
		event.register(DURATION_SECONDS_PER_LEVEL);
		event.register(PROJECTILE_MANA_PERCENT);
		event.register(MELEE_MANA_PERCENT);
		event.register(HOLD_MANA_PERCENT);
		event.register(DRAIN_CUT_PER_LEVEL);
		event.register(MIN_MANA);
		event.register(DRAIN_PAUSE_SECONDS);
		event.register(AFFECT_PLAYERS);
		event.register(BUFF_PERCENT);
		event.register(BUFF_PERCENT_MAX);
		event.register(JUMPS);
		event.register(JUMPS_PER_LEVEL);
		event.register(KICK_UP);
		event.register(KICK_FORWARD);
		event.register(LOOK_LIFT);
		event.register(MOMENTUM_KEEP);
		event.register(KICK_GAP_SECONDS);
		event.register(LANDING_SAVE_BLOCKS);
		event.register(SCALES_SECONDS);
		event.register(REPULSION_SECONDS);
		event.register(STARS_SECONDS);
		event.register(HUSH_SECONDS);
		event.register(CUT_SPEED);
		event.register(CUT_CURVE);
		event.register(CLOSING_SECONDS);
		event.register(WAKE_LENGTH);
		event.register(MIN_AIM_DISTANCE);
		event.register(CUT_START_WIDTH);
		event.register(CUT_HEIGHT);
		event.register(CUT_WIDTH);
		event.register(CUT_DISTANCE);
		event.register(CUT_THICKNESS);
		event.register(SEVERANCE_DAMAGE);
		event.register(MAX_HEALTH_PERCENT);
		event.register(SPLIT_PUSH);
		event.register(TEAR_SECONDS);
		event.register(TEAR_WIDTH);
		event.register(IGNORE_DEFENSES);
		event.register(IGNORE_INVULNERABILITY);
		event.register(CAN_AFFECT_BOSSES);
		event.register(CAN_KILL_BOSSES);
		event.register(AFFECT_ALLIES);
		event.register(CUT_PROJECTILES);
		event.register(CAST_SECONDS_DROP_PER_LEVEL);
		event.register(HOLD_SECONDS);
		event.register(HOLD_SECONDS_PER_LEVEL);
		event.register(RUN_SPEED_PERCENT);
		event.register(BLAST_RADIUS_PER_LEVEL);

		event.register(GROWTH_UNTIL_LEVEL);
		event.register(LEVELS_PER_RARITY);
		event.register(GRIND_SECONDS);
		event.register(HIT_REACH);
		event.register(THROW_BLOCKS);
		event.register(THROW_BLOCKS_AT_MAX_LEVEL);
		event.register(FORM_ATTACK_DAMAGE);
		event.register(FORM_ATTACK_DAMAGE_PER_LEVEL);
		event.register(FORM_SPEED_PERCENT);
		event.register(COMBO_RESET_SECONDS);
		event.register(SMASH_MULTIPLIER);
		event.register(SMASH_SPLASH_DAMAGE);
		event.register(SMASH_SPLASH_RADIUS);
		event.register(TIRED_SECONDS);
		event.register(PHYSICAL_POWER_MULTIPLIER);
		event.register(SPELL_DAMAGE_TAKEN_PERCENT);
		event.register(CUT_DAMAGE);
		event.register(CUT_REACH);
		event.register(WALL_DAMAGE);
		event.register(WALL_TICK_DAMAGE);
		event.register(WALL_TICK_SECONDS);
		event.register(WALL_LENGTH);
		event.register(WALL_TRAVEL_SECONDS);
		event.register(WALL_HEIGHT);
		event.register(WALL_STAND_SECONDS);
		event.register(WALL_THICKNESS);
		event.register(LEAP_HEIGHT);
		event.register(SLAM_DAMAGE);
		event.register(SLAM_RADIUS);
		event.register(RING_DAMAGE);
		event.register(CHARGE_SECONDS);
		event.register(THRUST_DAMAGE);
		event.register(THRUST_DAMAGE_AT_FULL_CHARGE);
		event.register(THRUST_BLOCKS);
		event.register(THRUST_BLOCKS_AT_FULL_CHARGE);
		event.register(THRUST_SPEED);
		event.register(SLASH_DAMAGE);
		event.register(SLASH_WIDTH);
		event.register(SLASH_ROLL);
		event.register(SLASH_HOLD_SECONDS);
	}

	/**
	 * Picks a list through a chain of instanceof checks, and the first match returns. Because
	 * instanceof also matches subclasses, a subclass of a named spell gets its parent's list
	 * unless a check for the subclass comes earlier. Each result is an immutable List.of, so
	 * callers cannot add to it. List.of keeps the given order, so callers see the order written
	 * here, not the declaration order above.
	 */
	public static List<SpellConfigParameter<?>> of(AbstractSpell spell) {
		// Example: a DisintegrationSpell gets 17 constants, starting RANGE, CAST_SECONDS,
		// BEAM_RADIUS. Since defaults has no block for DisintegrationSpell, every one of them
		// keeps the value declared above, such as RANGE 48.0.
		if (spell instanceof DisintegrationSpell) return List.of(RANGE, CAST_SECONDS, BEAM_RADIUS, IMPACT_RADIUS, SIZE_PER_LEVEL, FORMATION_SECONDS, BEAM_SECONDS, BEAM_SECONDS_PER_LEVEL, AFTERMATH_SECONDS, AFTERMATH_SECONDS_PER_LEVEL, BEAM_TICK_DAMAGE, BEAM_TICK_SECONDS, SHOCKWAVE_DAMAGE, KNOCKBACK, FOLLOW_TARGET, SLOW_TARGETS, AFFECT_ALLIES);
		if (spell instanceof HellFlareSpell) return List.of(RANGE, CAST_SECONDS, SIZE_PER_LEVEL, PROJECTILE_SPEED, DOME_RADIUS, DOME_FORM_SECONDS, DOME_SECONDS, DOME_SECONDS_PER_LEVEL, FLASH_SECONDS, FLARE_TICK_DAMAGE, FLARE_TICK_SECONDS, FINALE_DAMAGE, IGNITE_SECONDS, AFTERMATH_SECONDS, AFTERMATH_SECONDS_PER_LEVEL, TRAP_TARGETS, SLOW_TARGETS, AFFECT_ALLIES);
		if (spell instanceof HollowPurpleSpell) return List.of(RANGE, BLUE_SECONDS, RED_SECONDS, FUSION_SECONDS, RELEASE_SECONDS, PROJECTILE_SPEED, PROJECTILE_ACCEL, PROJECTILE_MAX_SPEED, BALL_SIZE, HIT_RADIUS, MAX_HITS, PIERCE, RECAST_DETONATES, HIT_DAMAGE, BLAST_DAMAGE, BLAST_RADIUS, KNOCKBACK, IMPACT_SECONDS, AFTERMATH_SECONDS, SLOW_CASTER, DESTROY_BLOCKS, CARVE_RADIUS, CRATER_RADIUS, MAX_BLOCKS, BLOCKS_PER_TICK, DESTROY_DROPS, DESTROY_FLUIDS, DESTROY_BLOCK_ENTITIES, AFFECT_ALLIES);
		if (spell instanceof KamehamehaSpell) return List.of(RANGE, CAST_SECONDS, SWELL_SECONDS, BEAM_RADIUS, BEAM_SPEED, BEAM_SECONDS, BEAM_TICK_DAMAGE, BEAM_TICK_SECONDS, BURST_DAMAGE, DETONATION_DAMAGE, DETONATION_RADIUS, KNOCKBACK, RECOIL, ROOT_CASTER, AFTERMATH_SECONDS, AFFECT_ALLIES);
		// GasterBlasterSpell is checked before BadTimeSpell. The two lists share most beam and
		// blast constants, but only BadTimeSpell's has the count, ring, landing and sequence
		// values, and only GasterBlasterSpell's has SIDE_DISTANCE and HEIGHT_ABOVE_EYES.
		if (spell instanceof GasterBlasterSpell) return List.of(RANGE, SUMMON_SECONDS, FORMATION_SECONDS, BEAM_SECONDS, LEAVE_SECONDS, BEAM_RADIUS, BLAST_RADIUS, BEAM_TICK_DAMAGE, BEAM_TICK_SECONDS, BLAST_DAMAGE, KNOCKBACK, SIDE_DISTANCE, HEIGHT_ABOVE_EYES, AFFECT_ALLIES);
		if (spell instanceof BadTimeSpell) return List.of(RANGE, BLASTER_COUNT, RING_RADIUS, RING_HEIGHT, LANDING_RADIUS, SEQUENCE_SECONDS, SUMMON_SECONDS, FORMATION_SECONDS, BEAM_SECONDS, LEAVE_SECONDS, BEAM_RADIUS, BLAST_RADIUS, BEAM_TICK_DAMAGE, BEAM_TICK_SECONDS, BLAST_DAMAGE, KNOCKBACK, AFFECT_ALLIES);
		if (spell instanceof CruelSunSpell) return List.of(RANGE, CAST_SECONDS, PROJECTILE_SPEED, ORB_RADIUS, HEAT_DAMAGE, HEAT_SECONDS, HEAT_BURN_SECONDS, EDGE_DAMAGE, BLAST_DAMAGE, BLAST_RADIUS, KNOCKBACK, IGNITE_SECONDS, CHARGE_INVULNERABLE, SLOW_CASTER, DESTROY_BLOCKS, SURROUNDINGS_CATCH_FIRE, START_FIRES, AFFECT_ALLIES);
		// InfinitySpell, HollowMaskSpell, FlowerFieldSpell, GeppoSpell, RasenganSpell,
		// BlackAstaSpell, BlackDividerSpell and BullThrustSpell list no RANGE.
		if (spell instanceof InfinitySpell) return List.of(CAST_SECONDS, FIELD_RADIUS, DURATION_SECONDS, DURATION_SECONDS_PER_LEVEL, PROJECTILE_MANA_PERCENT, MELEE_MANA_PERCENT, HOLD_MANA_PERCENT, DRAIN_CUT_PER_LEVEL, MIN_MANA, DRAIN_PAUSE_SECONDS, AFFECT_PLAYERS);
		if (spell instanceof HollowMaskSpell) return List.of(CAST_SECONDS, DURATION_SECONDS, DURATION_SECONDS_PER_LEVEL, BUFF_PERCENT, BUFF_PERCENT_MAX);
		if (spell instanceof FlowerFieldSpell) return List.of(CAST_SECONDS, CAST_SECONDS_DROP, FLOWERS_RADIUS, FIELD_RADIUS_PER_LEVEL, FIELD_HEIGHT, FIELD_SECONDS, FIELD_SECONDS_PER_LEVEL, EXPAND_SECONDS, WILT_SECONDS, PULSE_SECONDS, FIELD_HEAL, FIELD_HEAL_PER_LEVEL, HEAL_SECONDS, FIELD_HEAL_CAP, FIELD_HEAL_CAP_PER_LEVEL, HOPE_BONUS, HOPE_BONUS_PER_LEVEL, HEAL_CASTER, HEAL_PETS, HEAL_NEUTRAL, ROOT, ROOT_BOSS_HEALTH, MAX_TARGETS);
		if (spell instanceof GeppoSpell) return List.of(CAST_SECONDS, JUMPS, JUMPS_PER_LEVEL, DURATION_SECONDS, DURATION_SECONDS_PER_LEVEL, KICK_UP, KICK_FORWARD, LOOK_LIFT, MOMENTUM_KEEP, KICK_GAP_SECONDS, LANDING_SAVE_BLOCKS);
		// Lists 29 constants, the same count as HollowPurpleSpell's list. CUT_SPEED comes before
		// CUT_CURVE here, the reverse of their declaration order.
		if (spell instanceof WorldCuttingSlashSpell) return List.of(RANGE, SCALES_SECONDS, REPULSION_SECONDS, STARS_SECONDS, HUSH_SECONDS, CLOSING_SECONDS, MIN_AIM_DISTANCE, CUT_SPEED, CUT_CURVE, CUT_START_WIDTH, CUT_HEIGHT, CUT_WIDTH, CUT_DISTANCE, CUT_THICKNESS, WAKE_LENGTH, TEAR_SECONDS, TEAR_WIDTH, SEVERANCE_DAMAGE, MAX_HEALTH_PERCENT, SPLIT_PUSH, MAX_TARGETS, IGNORE_DEFENSES, IGNORE_INVULNERABILITY, CAN_AFFECT_BOSSES, CAN_KILL_BOSSES, AFFECT_ALLIES, AFFECT_PLAYERS, CUT_PROJECTILES, SLOW_CASTER);
		if (spell instanceof RasenganSpell) return List.of(CAST_SECONDS, CAST_SECONDS_DROP_PER_LEVEL, HOLD_SECONDS, HOLD_SECONDS_PER_LEVEL, RUN_SPEED_PERCENT, BLAST_RADIUS, BLAST_RADIUS_PER_LEVEL, BLAST_DAMAGE, THROW_BLOCKS, THROW_BLOCKS_AT_MAX_LEVEL, GRIND_SECONDS, HIT_REACH, GROWTH_UNTIL_LEVEL, LEVELS_PER_RARITY, AFFECT_PLAYERS, AFFECT_ALLIES);

		if (spell instanceof BlackAstaSpell) return List.of(CAST_SECONDS, DURATION_SECONDS, FORM_ATTACK_DAMAGE, FORM_SPEED_PERCENT, COMBO_RESET_SECONDS, SMASH_MULTIPLIER, SMASH_SPLASH_DAMAGE, SMASH_SPLASH_RADIUS, KNOCKBACK, TIRED_SECONDS, RELEASE_SECONDS, PHYSICAL_POWER_MULTIPLIER, SPELL_DAMAGE_TAKEN_PERCENT, AFFECT_ALLIES);
		if (spell instanceof BlackDividerSpell) return List.of(CAST_SECONDS, CUT_DAMAGE, CUT_REACH, WALL_DAMAGE, WALL_TICK_DAMAGE, WALL_TICK_SECONDS, WALL_LENGTH, WALL_TRAVEL_SECONDS, WALL_HEIGHT, WALL_STAND_SECONDS, WALL_THICKNESS, KNOCKBACK);
		if (spell instanceof BlackMeteoriteSpell) return List.of(RANGE, LEAP_HEIGHT, SLAM_DAMAGE, SLAM_RADIUS, RING_DAMAGE, RING_RADIUS, KNOCKBACK);
		if (spell instanceof BullThrustSpell) return List.of(CHARGE_SECONDS, THRUST_DAMAGE, THRUST_DAMAGE_AT_FULL_CHARGE, THRUST_BLOCKS, THRUST_BLOCKS_AT_FULL_CHARGE, THRUST_SPEED, HIT_RADIUS, KNOCKBACK);
		if (spell instanceof BlackSlashSpell) return List.of(RANGE, PROJECTILE_SPEED, SLASH_DAMAGE, SLASH_WIDTH, SLASH_ROLL, SLASH_HOLD_SECONDS);

		// Reached for any spell none of the checks match. A null argument ends here too, because
		// instanceof is false for null, so the caller gets an empty immutable list rather than
		// null.
		return List.of();
	}

	/**
	 * Per-spell overrides of the default values declared above.
	 */
	public static void defaults(ModifyDefaultConfigValuesEvent event) {
		// Each block is a plain if, not an else-if, so every check runs for every event. A spell
		// passing more than one check would get all matching overrides, and later blocks win for a
		// parameter set twice. Example: a HellFlareSpell gets CAST_SECONDS 2.2 instead of 2.0 and
		// AFTERMATH_SECONDS 9.0 instead of 6.0, while its other parameters keep their declared
		// defaults. Every override below targets a parameter that of() lists for the same spell.
		if (event.getSpell() instanceof HellFlareSpell) {
			event.setDefaultValue(CAST_SECONDS, 2.2);
			event.setDefaultValue(SIZE_PER_LEVEL, 0.3);
			event.setDefaultValue(AFTERMATH_SECONDS, 9.0);
			event.setDefaultValue(AFTERMATH_SECONDS_PER_LEVEL, 2.5);
		}
		if (event.getSpell() instanceof FlowerFieldSpell) {
			// FlowerFieldSpell's 10.0 is the largest CAST_SECONDS default. Its CAST_SECONDS_DROP,
			// also in its list, defaults to 11.0 / 8.0, which is 1.375.
			event.setDefaultValue(CAST_SECONDS, 10.0);
		}

		// RANGE rises from 48.0 to 72.0 and PROJECTILE_SPEED drops from 1.6 to 0.6.
		// AFTERMATH_SECONDS is set to 6.0, equal to its declared value, so editing that
		// declaration alone leaves this spell's default at 6.0.
		if (event.getSpell() instanceof HollowPurpleSpell) {
			event.setDefaultValue(RANGE, 72.0);
			event.setDefaultValue(PROJECTILE_SPEED, 0.6);
			event.setDefaultValue(KNOCKBACK, 1.4);
			event.setDefaultValue(AFTERMATH_SECONDS, 6.0);
		}
		// PROJECTILE_SPEED is set explicitly to 1.6, equal to its declared default, so an edit to
		// the declaration does not reach CruelSunSpell. Its BLAST_RADIUS of 32.0 is twice
		// HollowPurpleSpell's 16.0.
		if (event.getSpell() instanceof CruelSunSpell) {
			event.setDefaultValue(RANGE, 96.0);
			event.setDefaultValue(CAST_SECONDS, 6.0);
			event.setDefaultValue(PROJECTILE_SPEED, 1.6);
			event.setDefaultValue(BLAST_RADIUS, 32.0);
			event.setDefaultValue(BLAST_DAMAGE, 1.4);
			event.setDefaultValue(KNOCKBACK, 2.2);
		}
		if (event.getSpell() instanceof HollowMaskSpell) {
			event.setDefaultValue(CAST_SECONDS, 1.4);
			event.setDefaultValue(DURATION_SECONDS_PER_LEVEL, 3.5);
		}
		if (event.getSpell() instanceof InfinitySpell) {
			event.setDefaultValue(CAST_SECONDS, 1.5);
		}
		if (event.getSpell() instanceof GeppoSpell) {
			event.setDefaultValue(CAST_SECONDS, 0.5);
			event.setDefaultValue(DURATION_SECONDS, 30.0);
			event.setDefaultValue(DURATION_SECONDS_PER_LEVEL, 2.0);
		}
		// 256.0 is the largest RANGE default, above KamehamehaSpell's 168.0 and CruelSunSpell's
		// 96.0. Spells with no RANGE override, such as DisintegrationSpell and HellFlareSpell,
		// keep 48.0.
		if (event.getSpell() instanceof WorldCuttingSlashSpell) {
			event.setDefaultValue(RANGE, 256.0);
			event.setDefaultValue(MAX_TARGETS, 64.0);
		}
		// GasterBlasterSpell and BadTimeSpell override the same beam and blast constants. Apart
		// from RANGE (32.0 against 48.0), BadTimeSpell's values are lower than or equal to these,
		// for example BEAM_SECONDS 1.0 against 1.6 and KNOCKBACK 0.2 against 0.3.
		if (event.getSpell() instanceof GasterBlasterSpell) {
			event.setDefaultValue(RANGE, 32.0);
			event.setDefaultValue(FORMATION_SECONDS, 0.8);
			event.setDefaultValue(BEAM_SECONDS, 1.6);
			event.setDefaultValue(BEAM_RADIUS, 2.0);
			event.setDefaultValue(BLAST_RADIUS, 2.8);
			event.setDefaultValue(BEAM_TICK_DAMAGE, 0.2);
			event.setDefaultValue(BEAM_TICK_SECONDS, 0.25);
			event.setDefaultValue(BLAST_DAMAGE, 0.25);
			event.setDefaultValue(KNOCKBACK, 0.3);
		}
		// RANGE 48.0 and BEAM_TICK_DAMAGE 0.12 equal the declared defaults but are set explicitly,
		// so changing either declaration does not change BadTimeSpell's defaults.
		if (event.getSpell() instanceof BadTimeSpell) {
			event.setDefaultValue(RANGE, 48.0);
			event.setDefaultValue(SUMMON_SECONDS, 0.4);
			event.setDefaultValue(FORMATION_SECONDS, 0.5);
			event.setDefaultValue(BEAM_SECONDS, 1.0);
			event.setDefaultValue(LEAVE_SECONDS, 0.5);
			event.setDefaultValue(BEAM_RADIUS, 1.5);
			event.setDefaultValue(BLAST_RADIUS, 2.6);
			event.setDefaultValue(BEAM_TICK_DAMAGE, 0.12);
			event.setDefaultValue(BEAM_TICK_SECONDS, 0.25);
			event.setDefaultValue(BLAST_DAMAGE, 0.2);
			event.setDefaultValue(KNOCKBACK, 0.2);
		}

		// BLAST_RADIUS 2.0 here sits beside BLAST_RADIUS_PER_LEVEL, which has no override and
		// keeps its declared 0.5.
		if (event.getSpell() instanceof RasenganSpell) {
			event.setDefaultValue(CAST_SECONDS, 1.5);

			event.setDefaultValue(BLAST_RADIUS, 2.0);
			event.setDefaultValue(BLAST_DAMAGE, 0.5);
		}


		// 60.0 is the largest DURATION_SECONDS default, and RELEASE_SECONDS 3.4 is far above
		// HollowPurpleSpell's 0.4. KNOCKBACK 1.0 equals the declared value but is set explicitly,
		// as is BlackMeteoriteSpell's below.
		if (event.getSpell() instanceof BlackAstaSpell) {
			event.setDefaultValue(CAST_SECONDS, 3.6);
			event.setDefaultValue(DURATION_SECONDS, 60.0);
			event.setDefaultValue(KNOCKBACK, 1.0);
			event.setDefaultValue(RELEASE_SECONDS, 3.4);
		}
		if (event.getSpell() instanceof BlackDividerSpell) {
			event.setDefaultValue(CAST_SECONDS, 3.0);
			event.setDefaultValue(KNOCKBACK, 0.6);
		}
		// 24.0 is the smallest RANGE default of any spell that lists RANGE.
		if (event.getSpell() instanceof BlackMeteoriteSpell) {
			event.setDefaultValue(RANGE, 24.0);
			event.setDefaultValue(RING_RADIUS, 12.0);
			event.setDefaultValue(KNOCKBACK, 1.0);
		}
		// HIT_RADIUS drops from 3.6 to 1.6; KNOCKBACK rises to 1.2.
		if (event.getSpell() instanceof BullThrustSpell) {
			event.setDefaultValue(HIT_RADIUS, 1.6);
			event.setDefaultValue(KNOCKBACK, 1.2);
		}
		if (event.getSpell() instanceof BlackSlashSpell) {
			event.setDefaultValue(RANGE, 32.0);
			event.setDefaultValue(PROJECTILE_SPEED, 3.0);
		}
		// BEAM_RADIUS 4.0 and BEAM_SECONDS 5.5 are the largest defaults among the four beam
		// spells. KNOCKBACK is not set here, so KamehamehaSpell keeps the declared 1.0.
		if (event.getSpell() instanceof KamehamehaSpell) {
			event.setDefaultValue(RANGE, 168.0);
			event.setDefaultValue(CAST_SECONDS, 3.0);
			event.setDefaultValue(BEAM_RADIUS, 4.0);
			event.setDefaultValue(BEAM_SECONDS, 5.5);
			event.setDefaultValue(BEAM_TICK_DAMAGE, 0.14);
			event.setDefaultValue(AFTERMATH_SECONDS, 9.0);
		}
	}
}
