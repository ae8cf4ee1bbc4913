/*
 * Builds four separate NeoForge config specs for client-side look and sound options (general,
 * spells, boss and King of Heroes) and exposes every option through a static getter. One static
 * initializer defines each value on its builder, nests the per-spell options in push/pop sections,
 * and builds the four specs at the end. Every getter first calls loaded(), which needs all four
 * specs loaded. Until then it returns a literal that repeats the default given when the option was
 * defined. The two colour getters also turn a #RRGGBB string into a three-float RGB array, and
 * fall back to the caller's array when the text will not parse.
 */
package com.oblelin;

import com.oblelin.client.Comfort;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * How our spells look and sound on your screen, for you only.
 *
 * <p>The spells' NUMBERS (damage, mana, cooldown, range) live in Iron's own
 * spell config next to everyone's other spells:
 * config/irons_spellbooks_spell_config/hyper_n_hieis_shenanigans/.</p>
 */
public class ClientConfig {

	/**
	 * Hollow Purple's accepted quality names. The validator matches with contains, so it is case
	 * sensitive: "HIGH" passes, "high" or "Ultra" fails.
	 */
	private static final List<String> QUALITIES = List.of("LOW", "MEDIUM", "HIGH", "ULTRA");

	/**
	 * Built from the general builder: particle density, the two particle shares, dynamic light,
	 * shader glow and the top-level screen shake. Each spec has its own builder, so screenShake
	 * here does not clash with hollowPurple.screenShake or worldCuttingSlash.screenShake in
	 * SPELLS_SPEC.
	 */
	public static final ModConfigSpec SPEC;
	/**
	 * Our spells' own look and sound: colours, glow, screen shake, the flash,
	 * the kick. The spells' NUMBERS (damage, mana, range) live in Iron's own
	 * config folder; this half is only what changes how they look and sound.
	 */
	public static final ModConfigSpec SPELLS_SPEC;
	/** Mahoraga and the ruined city: what they look and sound like. */
	public static final ModConfigSpec BOSS_SPEC;
	/** The King of Heroes armor: what it looks and sounds like. */
	public static final ModConfigSpec KING_SPEC;

	/**
	 * Every handle here is static final and assigned exactly once in the static block, so a new
	 * option declared here but never defined stops the class from compiling.
	 */
	private static final ModConfigSpec.DoubleValue PARTICLE_DENSITY;
	private static final ModConfigSpec.DoubleValue PARTICLES_DECREASED;
	private static final ModConfigSpec.DoubleValue PARTICLES_MINIMAL;
	private static final ModConfigSpec.BooleanValue HIDE_VEGETATION;
	private static final ModConfigSpec.BooleanValue DYNAMIC_LIGHT;
	private static final ModConfigSpec.DoubleValue SHADER_GLOW;
	private static final ModConfigSpec.DoubleValue SCREEN_SHAKE;
	private static final ModConfigSpec.DoubleValue CAST_ZOOM;
	private static final ModConfigSpec.BooleanValue SCREEN_EFFECTS;
	private static final ModConfigSpec.BooleanValue SCORCH_SURROUNDINGS;
	private static final ModConfigSpec.BooleanValue SPELL_NAMES;
	private static final ModConfigSpec.DoubleValue INFINITY_AURA;
	private static final ModConfigSpec.BooleanValue INFINITY_RAIN;
	private static final ModConfigSpec.DoubleValue GEPPO_EFFECTS;
	/**
	 * Several handles share one declaration, but each still needs its own define call in the geppo
	 * section.
	 */
	private static final ModConfigSpec.BooleanValue GEPPO_SPEED_LINES, GEPPO_HUD, GEPPO_HUD_LEFT;
	private static final ModConfigSpec.DoubleValue GEPPO_HUD_SCALE, GEPPO_VOLUME, GEPPO_FOV;
	private static final ModConfigSpec.DoubleValue GB_EFFECTS, GB_PARTICLES, GB_SHAKE;
	private static final ModConfigSpec.ConfigValue<String> GB_CORE, GB_BEAM, GB_EDGE;
	private static final ModConfigSpec.BooleanValue GB_TARGET_PREVIEW;
	private static final ModConfigSpec.DoubleValue RASENGAN_GLOW, RASENGAN_SMOKE, RASENGAN_LIGHT, RASENGAN_HUM_VOLUME;
	private static final ModConfigSpec.ConfigValue<String> RASENGAN_COLOUR;
	private static final ModConfigSpec.DoubleValue BLACK_ASTA_GLOW, BLACK_ASTA_AURA, BLACK_ASTA_LIGHTNING,
			BLACK_ASTA_EMBERS, BLACK_ASTA_HAZE, BLACK_ASTA_GROUND_MARK_SECONDS, BLACK_ASTA_SCREEN_EDGES,
			BLACK_ASTA_VOLUME;
	private static final ModConfigSpec.BooleanValue BOSS_CINEMATICS;
	private static final ModConfigSpec.DoubleValue BOSS_MUSIC, CITY_AIR;
	private static final ModConfigSpec.DoubleValue KOH_MOTES;
	/**
	 * Has only three names, without ULTRA, so the King of Heroes quality validator rejects "ULTRA"
	 * even though Hollow Purple accepts it.
	 */
	private static final List<String> KOH_QUALITIES = List.of("LOW", "MEDIUM", "HIGH");
	/**
	 * KOH_SOUNDS and KOH_HEARD are parallel arrays. Entry i of KOH_SOUNDS becomes the key prefix,
	 * and entry i of KOH_HEARD goes into that option's comment, so both must keep the same order.
	 * If KOH_HEARD were shorter, the loop would throw while the class initializes.
	 */
	private static final String[] KOH_SOUNDS = {"portalOpen", "weaponLaunch", "weaponImpact", "aegisUp", "aegisBlock", "aegisEnd", "chainsOut", "chainsBind", "chainsBreak"};
	private static final String[] KOH_HEARD = {"a Gate of Babylon portal opening", "a weapon flying out of a portal", "a weapon landing", "the Aegis going up", "the Aegis stopping a hit", "the Aegis fading", "Enkidu's chains shooting out", "the chains binding", "the chains breaking"};
	private static final ModConfigSpec.DoubleValue KOH_EFFECTS;
	private static final ModConfigSpec.ConfigValue<String> KOH_QUALITY;
	private static final ModConfigSpec.DoubleValue KOH_PARTICLES;
	/**
	 * Sized from KOH_SOUNDS.length, which works only because KOH_SOUNDS is declared above. Static
	 * initializers run top to bottom, and the loop in the static block fills the nine slots later.
	 */
	private static final ModConfigSpec.DoubleValue[] KOH_VOLUMES = new ModConfigSpec.DoubleValue[KOH_SOUNDS.length];
	private static final ModConfigSpec.DoubleValue KOH_SOUND_RANGE;
	private static final ModConfigSpec.BooleanValue WC_EFFECTS, WC_CHANT_TEXT, WC_TEAR, WC_TEAR_BLOCKS;
	private static final ModConfigSpec.IntValue WC_MAX_FACETS, WC_MAX_TORN_BLOCKS, WC_PARTICLE_BUDGET, WC_RENDER_DISTANCE;
	private static final ModConfigSpec.DoubleValue WC_PARTICLE_SIZE, WC_DARKEN, WC_GLOW,
			WC_SFX_VOLUME, WC_SOUND_RANGE, WC_SHAKE, WC_FLASH, WC_FOV;
	private static final ModConfigSpec.BooleanValue FF_ENABLED, FF_PARTICLES;
	private static final ModConfigSpec.DoubleValue FF_DENSITY;
	private static final ModConfigSpec.IntValue FF_MAX_FLOWERS;
	private static final ModConfigSpec.IntValue FF_MAX_DRAWN;
	private static final ModConfigSpec.IntValue FF_RANGE;
	private static final ModConfigSpec.DoubleValue FF_GLOW;
	private static final ModConfigSpec.DoubleValue FF_OTHER_COLORS;
	private static final ModConfigSpec.BooleanValue HP_ENABLED, HP_CHARGE, HP_PROJECTILE, HP_TRAIL, HP_IMPACT, HP_AFTERMATH,
			HP_SHOCKWAVES, HP_LIGHTNING, HP_DEBRIS, HP_AURA;
	private static final ModConfigSpec.ConfigValue<String> HP_QUALITY, HP_BLUE, HP_RED, HP_PURPLE;
	private static final ModConfigSpec.DoubleValue HP_PARTICLE_SIZE, HP_GLOW, HP_LIGHT, HP_SFX_VOLUME,
			HP_SOUND_RANGE, HP_SHAKE, HP_SHAKE_SECONDS, HP_FLASH, HP_FLASH_SECONDS, HP_FOV;
	private static final ModConfigSpec.IntValue HP_PARTICLE_BUDGET, HP_RENDER_DISTANCE;

	static {
		// One builder per spec. A value goes into whichever builder it is defined on, so
		// interleaving statements across builders changes nothing. Only the order within one
		// builder, and its push/pop pairs, shape that spec.
		ModConfigSpec.Builder general = new ModConfigSpec.Builder();
		ModConfigSpec.Builder spells = new ModConfigSpec.Builder();
		ModConfigSpec.Builder boss = new ModConfigSpec.Builder();
		ModConfigSpec.Builder king = new ModConfigSpec.Builder();

		// particleDensity() multiplies this stored value by Comfort.particles() once the specs are
		// loaded. The 0 to 3 range bounds only the stored factor, not that product.
		PARTICLE_DENSITY = general
				.comment(
						"Multiplier for how many particles spells spawn. 0 turns them off.")
				.defineInRange("particleDensity", 1.0, 0.0, 3.0);
		// This share and particlesWhenMinimal are only stored and returned by this class. Nothing
		// here combines them with particleDensity.
		PARTICLES_DECREASED = general
				.comment(
						"The game's Particles setting is Decreased: our particles are this share of "
								+ "normal. 1 ignores the setting, 0 turns them off.")
				.defineInRange("particlesWhenDecreased", 0.5, 0.0, 1.0);
		PARTICLES_MINIMAL = general
				.comment(
						"The game's Particles setting is Minimal: our particles are this share of normal. "
								+ "1 ignores the setting, 0 turns them off.")
				.defineInRange("particlesWhenMinimal", 0.1, 0.0, 1.0);

		// This is the first value defined on the spells builder, outside any section. Its comment
		// opens with lines about the whole spells spec and only then gives the crater line.
		HIDE_VEGETATION = spells
				.comment(
						"How our spells look and sound on your screen, for you only.",
						"Their numbers (damage, mana, cooldown, range) are in config/irons_spellbooks_spell_config/hyper_n_hieis_shenanigans, where Iron's Spells reads them.",
						"",
						"Grass and flowers inside a Disintegration crater or the Hell Flare dome vanish until it fades. Purely visual.")
				.define("hideVegetationInCraters", true);

		// Lives in the general spec, but rasenganLight() reads it too: when this is false, that
		// getter returns 0 whatever the rasengan light value is.
		DYNAMIC_LIGHT = general
				.comment("Spells light up the area around them while active. Purely visual, nothing is placed on the server.")
				.define("dynamicLight", true);
		// The range starts at 0.2, so this option can dim shader glow but never switch it off.
		SHADER_GLOW = general.comment(
						"How strong glowing spell effects are while a shader pack is on. 1 is the tuned default, lower it if a pack blows them out.")
				.defineInRange("shaderGlow", 1.0, 0.2, 2.0);

		// Opens the hollowPurple section. Every define up to the matching pop gets its key under
		// hollowPurple, so "effects" here and "effects" in worldCuttingSlash are separate options.
		spells.comment(
						"Hollow Purple. Everything here is visual or audio and only changes what you see and hear.")
				.push("hollowPurple");
		HP_ENABLED = spells.comment(
						"Turns the whole visual show off. The spell still works and does the same damage.")
				.define("effects", true);
		// Only an exact String from QUALITIES passes, so a number or a lower-case name fails the
		// check. hollowPurpleQuality() hands back the raw text, so readers compare it against
		// these four names.
		HP_QUALITY = spells.comment(
						"LOW, MEDIUM, HIGH or ULTRA. Changes how detailed the spheres, trails, lightning, "
								+ "debris and swirls are, not just how many particles there are.")
				.define("quality", "HIGH", v -> v instanceof String s && QUALITIES.contains(s));
		HP_PARTICLE_SIZE = spells.comment("Size multiplier for the particles.")
				.defineInRange("particleSize", 1.0, 0.3, 3.0);
		// Defined as an int range from 20 to 2000. The getter falls back to 220 before load, the
		// same as this default.
		HP_PARTICLE_BUDGET = spells
				.comment(
						"Most particles one Hollow Purple may spawn in a single tick, so a big moment "
								+ "can't stall a weak machine.")
				.defineInRange("particleBudget", 220, 20, 2000);
		HP_RENDER_DISTANCE = spells
				.comment("Blocks. Particles and lightning further away than this are skipped.")
				.defineInRange("renderDistance", 128, 16, 512);
		HP_CHARGE = spells.comment("The two orbs and the fusion.").define("chargeEffects", true);
		HP_PROJECTILE = spells.comment("The ball in flight.").define("projectileEffects", true);
		HP_TRAIL = spells.comment("The ribbon and dust behind the ball.").define("trailEffects", true);
		HP_IMPACT = spells.comment("The white out and the blast.").define("impactEffects", true);
		HP_AFTERMATH = spells
				.comment("The glow, dust and sparks that linger.").define("aftermathEffects", true);
		HP_SHOCKWAVES = spells.comment("The rings that run out of the blast.").define("shockwaves", true);
		HP_LIGHTNING = spells.comment("Purple lightning around the ball.").define("lightning", true);
		HP_DEBRIS = spells.comment("Rock chips and dust thrown around.").define("debris", true);
		HP_AURA = spells.comment("The spinning purple energy around the ball and the spiral it leaves behind.")
				.define("aura", true);
		// The colour strings carry no validator, so any text is stored. The hollowPurple colour
		// getters return that text unparsed, unlike gasterColour and rasenganColour, which parse
		// theirs.
		HP_BLUE = spells.comment("Colour of the blue orb, as #RRGGBB.").define("blueColor", "#3FB8FF");
		HP_RED = spells.comment("Colour of the red orb, as #RRGGBB.").define("redColor", "#FF2B4A");
		HP_PURPLE = spells.comment("Colour of the purple ball, as #RRGGBB.").define("purpleColor", "#C040FF");
		HP_GLOW = spells
				.comment("How bright the glow is, without shaders. 1 is the tuned default.")
				.defineInRange("glow", 1.0, 0.2, 2.0);
		HP_LIGHT = spells
				.comment("How much light the ball throws on the world. 0 turns it off, same as dynamicLight.")
				.defineInRange("light", 1.0, 0.0, 1.0);
		HP_SFX_VOLUME = spells.comment("Volume of the spell's sound effects.")
				.defineInRange("sfxVolume", 1.0, 0.0, 2.0);
		HP_SOUND_RANGE = spells
				.comment("How far the sounds carry, as a multiplier. 1 is the tuned default.")
				.defineInRange("soundRange", 1.0, 0.25, 3.0);
		HP_SHAKE = spells.comment("Screen shake strength, 0 is off.").defineInRange("screenShake", 1.0, 0.0, 3.0);
		HP_SHAKE_SECONDS = spells
				.comment("How long a shake lasts, as a multiplier.")
				.defineInRange("screenShakeDuration", 1.0, 0.2, 3.0);
		HP_FLASH = spells
				.comment("Strength of the white flashes over the screen, 0 is off.")
				.defineInRange("screenFlash", 1.0, 0.0, 1.0);
		HP_FLASH_SECONDS = spells
				.comment("How long a flash lasts, as a multiplier.")
				.defineInRange("screenFlashDuration", 1.0, 0.2, 3.0);
		HP_FOV = spells
				.comment("How far the field of view kicks when the ball is thrown, 0 is off.")
				.defineInRange("fovKick", 1.0, 0.0, 3.0);
		// Every push needs a pop before build. Without this pop, the fieldOfFlowers section would
		// nest inside hollowPurple.
		spells.pop();

		spells.comment(
						"Field Of Flowers. Everything here is visual and only changes what you see. The field "
								+ "works the same with it all off.")
				.push("fieldOfFlowers");
		FF_ENABLED = spells
				.comment("Turns the flowers off. The healing, Hope and the root still work.").define("effects", true);
		FF_PARTICLES = spells
				.comment("The motes and petals drifting over the field.").define("particles", true);
		FF_DENSITY = spells
				.comment(
						"How many flowers a field is made of, as a multiplier. Lower it on a weak machine.")
				.defineInRange("density", 1.0, 0.1, 2.0);
		// The range lets users set anywhere from 500 to 30000 flowers per field. ffMaxFlowers()
		// returns 11000 before load, matching this default.
		FF_MAX_FLOWERS = spells
				.comment("Most flowers one field is built from, whatever the density.")
				.defineInRange("maxFlowers", 11000, 500, 30000);
		FF_MAX_DRAWN = spells
				.comment(
						"Most flowers drawn in one frame. Far ones are thinned out first, so the field keeps its shape.")
				.defineInRange("maxDrawn", 5000, 500, 20000);
		// An int range in blocks. ffRange() falls back to 72, the same as this default.
		FF_RANGE = spells
				.comment("Blocks. Flowers further from the camera than this are not drawn.")
				.defineInRange("renderRange", 72, 24, 128);
		FF_GLOW = spells
				.comment(
						"How strong the soft glow on the shimmering flowers and the casting circle is. 0 turns it off.")
				.defineInRange("glow", 1.0, 0.0, 2.0);
		FF_OTHER_COLORS = spells
				.comment(
						"The share of the flowers that are pink, yellow, lilac, red, orange, white or cyan "
								+ "instead of blue. 0.15 is about one in seven.")
				.defineInRange("otherColors", 0.15, 0.0, 0.95);
		spells.pop();

		// Defined on general, at the top level. GB_SHAKE's comment says it stacks on top of this
		// value, but this class returns the two separately and never combines them.
		SCREEN_SHAKE = general
				.comment("How hard the camera shakes near the big spells. 0 turns it off.")
				.defineInRange("screenShake", 1.0, 0.0, 2.0);

		// This and the five options after it sit on the spells builder outside any section, so
		// they appear at the spells spec's top level beside hideVegetationInCraters.
		CAST_ZOOM = spells
				.comment(
						"How far the third person camera pulls back while a Kamehameha or a Cruel Sun is "
								+ "charged. 0 leaves the camera alone.")
				.defineInRange("castZoom", 1.0, 0.0, 2.0);

		SCREEN_EFFECTS = spells
				.comment("Cruel Sun darkens, tints and flashes the screen. Off leaves the screen alone.")
				.define("screenEffects", true);

		SCORCH_SURROUNDINGS = spells
				.comment(
						"Plants and leaves near a Cruel Sun look like they are on fire while it builds. "
								+ "Drawn only, nothing burns.")
				.define("scorchSurroundings", true);

		SPELL_NAMES = spells
				.comment(
						"Shows a spell's name above the hotbar as it is cast (Kamehameha, Cruel Sun).")
				.define("spellNames", true);

		INFINITY_AURA = spells
				.comment(
						"How visible the aura of Infinity is, on the caster and at the edge of your own screen. "
								+ "0 hides it, things are still stopped.")
				.defineInRange("infinityAura", 1.0, 0.0, 2.0);

		INFINITY_RAIN = spells
				.comment(
						"Rain and snow slow down above someone with Infinity up and hang in the air around them.")
				.define("infinityRain", true);

		// Opens the geppo section. Its "effects" and "fovKick" keys are separate from the same
		// keys in the other spell sections.
		spells.comment(
						"Geppo. Everything here is visual or audible and only changes what you see and hear, the jumps work the same with it all off.")
				.push("geppo");
		GEPPO_EFFECTS = spells
				.comment(
						"Size and brightness of the rings, flashes and puffs a kick leaves, for you and for "
								+ "everyone else. 0 turns them off.")
				.defineInRange("effects", 1.0, 0.0, 2.0);
		GEPPO_SPEED_LINES = spells
				.comment("Lines flying past the screen when you kick, in your own view.")
				.define("speedLines", true);
		GEPPO_HUD = spells
				.comment("The counter at the side of the screen that shows how many jumps are left.")
				.define("counter", true);
		GEPPO_HUD_LEFT = spells
				.comment("Puts the counter on the left side of the screen instead of the right.")
				.define("counterLeft", false);
		GEPPO_HUD_SCALE = spells
				.comment("Size of the counter.")
				.defineInRange("counterScale", 1.0, 0.5, 2.0);
		GEPPO_VOLUME = spells
				.comment("Volume of the kick sounds. 0 is silent.")
				.defineInRange("volume", 1.0, 0.0, 2.0);
		GEPPO_FOV = spells
				.comment("How far the field of view kicks out when you kick, 0 is off.")
				.defineInRange("fovKick", 1.0, 0.0, 3.0);
		spells.pop();

		spells.comment(
						"Gaster Blaster. Everything here is visual and only changes what you see, the blaster hits "
								+ "the same with it all off. Its size, timing and damage are in Iron's spell config.")
				.push("gasterBlaster");
		// Each spell section's effects option has its own type and meaning: here it is a 0 to 2
		// brightness factor, while in hollowPurple and worldCuttingSlash it is an on/off switch.
		GB_EFFECTS = spells
				.comment(
						"Brightness of everything round the skull and the beam: the rings, the charge, the "
								+ "light in the mouth, the blast's flames and crackles, the eyes' flare. 0 leaves "
								+ "only the skull and the beam.")
				.defineInRange("effects", 1.0, 0.0, 2.0);
		GB_PARTICLES = spells
				.comment(
						"How many particles it draws: the ones drawn into the mouth, the motes on the beam "
								+ "and the sparks off the blast. 0 draws none.")
				.defineInRange("particles", 1.0, 0.0, 2.0);
		GB_SHAKE = spells
				.comment(
						"How hard the screen shakes when it fires and when the beam lands near you, on top "
								+ "of the screenShake in client.toml. 0 is off.")
				.defineInRange("shake", 1.0, 0.0, 3.0);
		// GB_CORE, GB_BEAM and GB_EDGE are read by gasterColour as index 0, 1 and any other value.
		// Their text is parsed only then, so a bad entry still loads and later yields the caller's
		// fallback.
		GB_CORE = spells
				.comment("Colour of the beam's white hot middle, as a hex colour like #F7FCFF.")
				.define("coreColour", "#F7FCFF");
		GB_BEAM = spells
				.comment(
						"Colour of the beam's body and the energy in the mouth, as a hex colour like #6BD1FF. "
								+ "Evocation's blue by default.")
				.define("beamColour", "#6BD1FF");
		GB_EDGE = spells
				.comment(
						"Colour of the deep line inside each edge of the beam, as a hex colour like #146BFA.")
				.define("edgeColour", "#146BFA");
		GB_TARGET_PREVIEW = spells
				.comment(
						"While the Gaster Blaster or Bad Time is your selected spell, the mob you aim at "
								+ "shows Iron's target box in the beam's blue, before you cast. false shows it never.")
				.define("targetPreview", true);
		spells.pop();

		spells.comment(
						"Rasengan. Everything here is visual or audio and only changes what you see and hear, the "
								+ "spell hits the same with it all off. Its timing, damage and throw are in Iron's "
								+ "spell config.")
				.push("rasengan");
		RASENGAN_GLOW = spells
				.comment(
						"Brightness of the glow round the sphere, its threads and ring of wind, the wind drawn "
								+ "in, the wake of the run and the hit's flash, spiral, streaks and rings. 0 leaves "
								+ "only the sphere's body.")
				.defineInRange("glow", 1.0, 0.0, 2.0);
		RASENGAN_SMOKE = spells
				.comment(
						"How thick the clone's puffs of smoke and the dust of the hit are. 0 draws none.")
				.defineInRange("smoke", 1.0, 0.0, 1.5);
		RASENGAN_LIGHT = spells
				.comment(
						"How much light the sphere throws on the ground and walls round it, from 0 to 1. "
								+ "0 turns it off, same as dynamicLight.")
				.defineInRange("light", 1.0, 0.0, 1.0);
		RASENGAN_HUM_VOLUME = spells
				.comment("Volume of the hum while the sphere is held. 0 is silent.")
				.defineInRange("humVolume", 1.0, 0.0, 2.0);
		// Parsed only in rasenganColour, the same way as the Gaster Blaster colours. Text without
		// valid hex gives the caller's fallback there, not an error here.
		RASENGAN_COLOUR = spells
				.comment(
						"Colour of the sphere's blue, its halo and its sparks, as a hex colour like #389EFF.")
				.define("colour", "#389EFF");
		spells.pop();

		spells.comment(
						"Black Asta. Everything here is visual and only changes what you see, the form hits the "
								+ "same with it all off. Its timing and damage are in Iron's spell config.")
				.push("blackAsta");
		BLACK_ASTA_GLOW = spells
				.comment(
						"Brightness of the red rims and cracks on the black arm, half body, horn, wing and sword, "
								+ "and of the aura's red edges and embers. 0 leaves the black without red.")
				.defineInRange("glow", 1.0, 0.0, 2.0);
		BLACK_ASTA_AURA = spells
				.comment(
						"How many black tendrils and long thin red whips come off him, 1 is the normal eight "
								+ "and seven. 0 draws none.")
				.defineInRange("aura", 1.0, 0.0, 2.0);
		BLACK_ASTA_LIGHTNING = spells
				.comment(
						"How many black lightning bolts crackle round him at once, 1 is twelve round him, four "
								+ "on the sword and four on the wing. 0 draws none.")
				.defineInRange("lightning", 1.0, 0.0, 2.0);
		BLACK_ASTA_EMBERS = spells
				.comment("How many red embers rise off him, 1 is the normal eighteen. 0 draws none.")
				.defineInRange("embers", 1.0, 0.0, 2.0);
		BLACK_ASTA_HAZE = spells
				.comment("How strong the red glow in the air round him is. 0 draws none.")
				.defineInRange("haze", 1.0, 0.0, 2.0);
		// Stored as a double, so fractions of a second are allowed. blackAstaGroundMarkSeconds()
		// falls back to 5.0 before load, matching this default.
		BLACK_ASTA_GROUND_MARK_SECONDS = spells
				.comment(
						"Seconds the glowing cracks and the crater of Black Meteorite stay on the ground before "
								+ "they fade, the last second fading. 0 draws none.")
				.defineInRange("groundMarkSeconds", 5.0, 0.0, 30.0);
		BLACK_ASTA_SCREEN_EDGES = spells
				.comment(
						"How strong the black and red wisps and the small bolts at the edges of your own first "
								+ "person view are while you are in the form. 0 draws none.")
				.defineInRange("screenEdges", 1.0, 0.0, 2.0);
		BLACK_ASTA_VOLUME = spells
				.comment(
						"Volume of the form's own sounds: the cast, the moves, the release, the sword swings "
								+ "and the aura's quiet crackle. 0 is silent.")
				.defineInRange("volume", 1.0, 0.0, 2.0);
		spells.pop();

		spells.comment(
						"World Cutting Slash. Everything here is visual or audio and only changes what you see and hear.")
				.push("worldCuttingSlash");
		// Opens the worldCuttingSlash section. Its keys mirror hollowPurple's (effects,
		// particleBudget, glow, screenShake, fovKick) but live under their own path.
		WC_EFFECTS = spells
				.comment("Turns the whole visual show off. The spell still works and does the same damage.")
				.define("effects", true);
		WC_CHANT_TEXT = spells
				.comment("The three lines of the chant above the hotbar, for whoever is casting.")
				.define("chantText", true);
		WC_TEAR = spells
				.comment(
						"The tear drawn on the terrain where the cut passes. Purely visual, no block is ever touched.")
				.define("terrainTear", true);
		WC_MAX_FACETS = spells
				.comment(
						"Most block faces one tear is drawn on. Lower it on a weak machine, the tear then stops short of the far end.")
				.defineInRange("maxTearFaces", 6000, 200, 30000);
		WC_TEAR_BLOCKS = spells
				.comment(
						"Blocks in the cut are torn out of the ground for a moment: thrown up, spun and dropped, "
								+ "and the edges of the cut tilt apart. Purely visual, no block is ever changed.")
				.define("tearBlocks", true);
		// Unlike maxTearFaces, whose minimum is 200, this range starts at 0, so the count alone
		// can switch the thrown blocks off.
		WC_MAX_TORN_BLOCKS = spells
				.comment(
						"Most blocks torn out of the ground by one cast, spread evenly along the cut. 0 turns the "
								+ "thrown blocks off and keeps the rest.")
				.defineInRange("maxTornBlocks", 400, 0, 3000);
		WC_PARTICLE_BUDGET = spells
				.comment("Most particles one cast may spawn in a single tick.")
				.defineInRange("particleBudget", 260, 20, 2000);
		WC_PARTICLE_SIZE = spells.comment("Size multiplier for the particles.")
				.defineInRange("particleSize", 1.0, 0.3, 3.0);
		WC_RENDER_DISTANCE = spells
				.comment("Blocks. Particles and tear pieces further away than this are skipped.")
				.defineInRange("renderDistance", 160, 32, 512);
		WC_DARKEN = spells
				.comment(
						"How far the screen and the world dim during the held breath before the cut, 0 is off.")
				.defineInRange("darken", 1.0, 0.0, 1.0);
		WC_GLOW = spells
				.comment("How bright the glow is, without shaders. 1 is the tuned default.")
				.defineInRange("glow", 1.0, 0.2, 2.0);
		WC_SFX_VOLUME = spells.comment("Volume of the spell's sound effects.")
				.defineInRange("sfxVolume", 1.0, 0.0, 2.0);
		WC_SOUND_RANGE = spells.comment("How far the sounds carry, as a multiplier.")
				.defineInRange("soundRange", 1.0, 0.25, 3.0);
		WC_SHAKE = spells.comment("Screen shake strength, 0 is off.").defineInRange("screenShake", 1.0, 0.0, 3.0);
		WC_FLASH = spells
				.comment("Strength of the flashes over the screen, 0 is off.")
				.defineInRange("screenFlash", 1.0, 0.0, 1.0);
		WC_FOV = spells.comment("How far the field of view kicks, 0 is off.").defineInRange("fovKick", 1.0, 0.0, 3.0);
		spells.pop();

		// The boss builder has a single section holding all three of its options, and the pop
		// below closes it before BOSS_SPEC is built.
		boss.comment("Mahoraga and the ruined city. Everything here only changes what you see and hear.")
				.push("mahoraga");
		BOSS_CINEMATICS = boss
				.comment(
						"The camera leaves you for a few seconds to show the summoning, the turn of a phase and the end. "
								+ "Off: your view is never taken.")
				.define("cinematics", true);
		BOSS_MUSIC = boss
				.comment(
						"Volume of the track that plays during the fight, on top of the music slider. 0 turns "
								+ "it off and leaves the game's own music alone.")
				.defineInRange("music", 1.0, 0.0, 2.0);
		CITY_AIR = boss
				.comment("Ash in the air and the haze of smoke inside the city. 0 is off.")
				.defineInRange("cityAir", 1.0, 0.0, 1.0);
		boss.pop();

		king.comment(
						"The King of Heroes armor. Everything here only changes what you see and hear, the set "
								+ "does the same with it all off.")
				.push("kingOfHeroes");
		// The range reaches 4, higher than most multipliers in this class.
		KOH_MOTES = king
				.comment("How often a gold mote drifts up round somebody wearing the whole set. 0 turns them off.")
				.defineInRange("motes", 1.0, 0.0, 4.0);
		KOH_EFFECTS = king
				.comment(
						"How bright the portals, the weapons' light, the Aegis and the chains are without a "
								+ "shader pack. 0 hides all of it.")
				.defineInRange("effects", 1.0, 0.0, 2.0);
		// Checked against KOH_QUALITIES, so "ULTRA" is rejected here even though the Hollow Purple
		// quality accepts it.
		KOH_QUALITY = king
				.comment(
						"LOW, MEDIUM or HIGH. The most that is drawn at once: 1, 2 or 4 portals, 3, 6 or 12 "
								+ "weapons, 6, 12 or 24 strands of chain, and how finely the Aegis and the chains are made.")
				.define("quality", "HIGH", v -> v instanceof String s && KOH_QUALITIES.contains(s));
		KOH_PARTICLES = king
				.comment(
						"How many sparks fly when a portal opens, a weapon lands, the Aegis is struck or "
								+ "the chains break. 0 turns them off.")
				.defineInRange("particles", 1.0, 0.0, 4.0);
		// Defines one volume per KOH_SOUNDS entry. For i = 0 that is portalOpenVolume, with a
		// comment about a Gate of Babylon portal opening. kingOfHeroesVolume later reads the
		// handle at that same index.
		for (int i = 0; i < KOH_SOUNDS.length; i++) {
			KOH_VOLUMES[i] = king
					.comment("Volume of " + KOH_HEARD[i] + ". 0 is off.")
					.defineInRange(KOH_SOUNDS[i] + "Volume", 1.0, 0.0, 2.0);
		}
		KOH_SOUND_RANGE = king
				.comment("How far the sounds of the set carry, as a multiplier. 1 is the tuned default.")
				.defineInRange("soundRange", 1.0, 0.25, 3.0);
		// Closes kingOfHeroes so that all push calls are balanced before the four build calls
		// below.
		king.pop();

		// Building does not load anything. Until a spec is loaded, loaded() stays false and every
		// getter falls back to its literal.
		SPEC = general.build();
		SPELLS_SPEC = spells.build();
		BOSS_SPEC = boss.build();
		KING_SPEC = king.build();
	}

	/**
	 * False while the config files aren't in yet. Every getter then returns its
	 * option's default value.
	 */
	private static boolean loaded() {
		// All four specs must be loaded. If only KING_SPEC is missing, ffDensity() still returns
		// 1.0, even though that option lives in SPELLS_SPEC.
		return SPEC.isLoaded() && SPELLS_SPEC.isLoaded() && BOSS_SPEC.isLoaded() && KING_SPEC.isLoaded();
	}

	public static boolean ffEffects() {
		// Boolean getters use !loaded() || value, so they return true before load, which matches
		// the define default of true. geppoHudLeft is the only one whose default is false, and it
		// uses && instead.
		return !loaded() || FF_ENABLED.get();
	}

	public static boolean ffParticles() {
		return !loaded() || FF_PARTICLES.get();
	}

	public static double ffDensity() {
		// Each numeric fallback repeats the default passed to defineInRange, here 1.0. Changing
		// one default means changing both places, or the value shown before load will differ from
		// the one after.
		return loaded() ? FF_DENSITY.get() : 1.0;
	}

	public static int ffMaxFlowers() {
		// 11000 is the same as the define default for maxFlowers.
		return loaded() ? FF_MAX_FLOWERS.get() : 11000;
	}

	public static int ffMaxDrawn() {
		return loaded() ? FF_MAX_DRAWN.get() : 5000;
	}

	public static int ffRange() {
		return loaded() ? FF_RANGE.get() : 72;
	}

	public static double ffOtherColors() {
		// 0.15 is the same as the otherColors default, so about one flower in seven is another
		// colour both before and after load.
		return loaded() ? FF_OTHER_COLORS.get() : 0.15;
	}

	public static double ffGlow() {
		return loaded() ? FF_GLOW.get() : 1.0;
	}

	public static double particleDensity() {
		// Comfort.particles() is applied only after load. Before that, the result is a plain 1.0
		// with no Comfort factor.
		return loaded() ? PARTICLE_DENSITY.get() * Comfort.particles() : 1.0;
	}

	public static double particlesWhenDecreased() {
		return loaded() ? PARTICLES_DECREASED.get() : 0.5;
	}

	public static double particlesWhenMinimal() {
		return loaded() ? PARTICLES_MINIMAL.get() : 0.1;
	}

	public static boolean hideVegetation() {
		return !loaded() || HIDE_VEGETATION.get();
	}

	public static double shaderGlow() {
		// Falls back to 1.0, inside the 0.2 to 2.0 range of shaderGlow.
		return loaded() ? SHADER_GLOW.get() : 1.0;
	}

	public static boolean screenEffects() {
		return !loaded() || SCREEN_EFFECTS.get();
	}

	public static boolean scorchSurroundings() {
		return !loaded() || SCORCH_SURROUNDINGS.get();
	}

	public static boolean spellNames() {
		return !loaded() || SPELL_NAMES.get();
	}

	public static double infinityAura() {
		// Returns the 0 to 2 multiplier as stored. A value of 0 hides the aura, while the spell
		// itself still stops things.
		return loaded() ? INFINITY_AURA.get() : 1.0;
	}

	public static boolean infinityRain() {
		return !loaded() || INFINITY_RAIN.get();
	}

	public static double geppoEffects() {
		return loaded() ? GEPPO_EFFECTS.get() : 1.0;
	}

	public static double gasterEffects() {
		return loaded() ? GB_EFFECTS.get() : 1.0;
	}

	public static double gasterParticles() {
		return loaded() ? GB_PARTICLES.get() : 1.0;
	}

	public static boolean gasterTargetPreview() {
		// Returns true before load, so the target preview is on until the spells spec is read.
		return !loaded() || GB_TARGET_PREVIEW.get();
	}

	public static double gasterShake() {
		return loaded() ? GB_SHAKE.get() : 1.0;
	}

	/**
	 * #RRGGBB to the blaster's three layers, 0=the white core, 1=the body and
	 * mouth energy, 2=the deep side lines.
	 */
	public static float[] gasterColour(int which, float[] fallback) {
		// Before load the config is never read, and the caller's own array comes back.
		if (!loaded()) return fallback;
		// 0 picks the core, 1 the beam, and any other int (2, 7 or -1) the edge. trim and then
		// replace remove the spaces and every '#', so " #6BD1FF " becomes "6BD1FF".
		String text = (which == 0 ? GB_CORE : which == 1 ? GB_BEAM : GB_EDGE).get().trim().replace("#", "");
		try {
			// For 6BD1FF, red is 0x6B = 107, giving about 0.42; green is 0xD1 = 209, giving about
			// 0.82; blue is 0xFF, giving 1.0. The masks keep only the low 24 bits, so a
			// seven-digit text loses its top digit, while FFFFFFFF exceeds int and throws.
			int rgb = Integer.parseInt(text, 16);
			return new float[]{((rgb >> 16) & 0xff) / 255F, ((rgb >> 8) & 0xff) / 255F,
					(rgb & 0xff) / 255F};
		} catch (NumberFormatException wrong) {
			// Empty text, non-hex characters and overflow all end here. The caller gets back the
			// very array it passed, not a copy.
			return fallback;
		}
	}

	public static double rasenganGlow() {
		return loaded() ? RASENGAN_GLOW.get() : 1.0;
	}

	public static double rasenganSmoke() {
		return loaded() ? RASENGAN_SMOKE.get() : 1.0;
	}

	public static double rasenganLight() {
		// dynamicLight() is checked before anything else, so turning dynamic light off gives 0
		// whatever the rasengan light option says. Before load, dynamicLight() is true and the
		// result is 1.0.
		if (!dynamicLight()) return 0.0;
		return loaded() ? RASENGAN_LIGHT.get() : 1.0;
	}

	public static double rasenganHumVolume() {
		return loaded() ? RASENGAN_HUM_VOLUME.get() : 1.0;
	}

	/** #RRGGBB to the sphere's blue. */
	public static float[] rasenganColour(float[] fallback) {
		if (!loaded()) return fallback;
		// Same parsing as gasterColour. The default #389EFF gives 0x38 = 56 (about 0.22), 0x9E =
		// 158 (about 0.62) and 0xFF (1.0).
		String text = RASENGAN_COLOUR.get().trim().replace("#", "");
		try {
			int rgb = Integer.parseInt(text, 16);
			return new float[]{((rgb >> 16) & 0xff) / 255F, ((rgb >> 8) & 0xff) / 255F,
					(rgb & 0xff) / 255F};
		} catch (NumberFormatException wrong) {
			return fallback;
		}
	}

	public static double blackAstaGlow() {
		return loaded() ? BLACK_ASTA_GLOW.get() : 1.0;
	}

	public static double blackAstaAura() {
		return loaded() ? BLACK_ASTA_AURA.get() : 1.0;
	}

	public static double blackAstaLightning() {
		return loaded() ? BLACK_ASTA_LIGHTNING.get() : 1.0;
	}

	public static double blackAstaEmbers() {
		return loaded() ? BLACK_ASTA_EMBERS.get() : 1.0;
	}

	public static double blackAstaHaze() {
		return loaded() ? BLACK_ASTA_HAZE.get() : 1.0;
	}

	public static double blackAstaGroundMarkSeconds() {
		// 5.0 matches the groundMarkSeconds default.
		return loaded() ? BLACK_ASTA_GROUND_MARK_SECONDS.get() : 5.0;
	}

	public static double blackAstaScreenEdges() {
		return loaded() ? BLACK_ASTA_SCREEN_EDGES.get() : 1.0;
	}

	public static double blackAstaVolume() {
		return loaded() ? BLACK_ASTA_VOLUME.get() : 1.0;
	}

	public static boolean geppoSpeedLines() {
		return !loaded() || GEPPO_SPEED_LINES.get();
	}

	public static boolean geppoHud() {
		return !loaded() || GEPPO_HUD.get();
	}

	public static boolean geppoHudLeft() {
		// Uses && because counterLeft defaults to false, so the counter sits on the right until
		// the config loads.
		return loaded() && GEPPO_HUD_LEFT.get();
	}

	public static double geppoHudScale() {
		return loaded() ? GEPPO_HUD_SCALE.get() : 1.0;
	}

	public static double geppoVolume() {
		return loaded() ? GEPPO_VOLUME.get() : 1.0;
	}

	public static double geppoFov() {
		return loaded() ? GEPPO_FOV.get() : 1.0;
	}

	public static boolean worldCutEffects() {
		return !loaded() || WC_EFFECTS.get();
	}

	public static boolean worldCutChantText() {
		return !loaded() || WC_CHANT_TEXT.get();
	}

	public static boolean worldCutTear() {
		return !loaded() || WC_TEAR.get();
	}

	public static boolean worldCutTearBlocks() {
		return !loaded() || WC_TEAR_BLOCKS.get();
	}

	public static int worldCutMaxTornBlocks() {
		// 0 is a legal stored value here and comes back as is, while 400 is used only before load.
		return loaded() ? WC_MAX_TORN_BLOCKS.get() : 400;
	}

	public static int worldCutMaxFacets() {
		// 6000 matches the maxTearFaces default.
		return loaded() ? WC_MAX_FACETS.get() : 6000;
	}

	public static int worldCutParticleBudget() {
		return loaded() ? WC_PARTICLE_BUDGET.get() : 260;
	}

	public static double worldCutParticleSize() {
		return loaded() ? WC_PARTICLE_SIZE.get() : 1.0;
	}

	public static int worldCutRenderDistance() {
		return loaded() ? WC_RENDER_DISTANCE.get() : 160;
	}

	public static double worldCutDarken() {
		return loaded() ? WC_DARKEN.get() : 1.0;
	}

	public static double worldCutGlow() {
		return loaded() ? WC_GLOW.get() : 1.0;
	}

	public static double worldCutSoundVolume() {
		return loaded() ? WC_SFX_VOLUME.get() : 1.0;
	}

	public static double worldCutSoundRange() {
		return loaded() ? WC_SOUND_RANGE.get() : 1.0;
	}

	public static double worldCutShake() {
		return loaded() ? WC_SHAKE.get() : 1.0;
	}

	public static double worldCutFlash() {
		return loaded() ? WC_FLASH.get() : 1.0;
	}

	public static double worldCutFov() {
		return loaded() ? WC_FOV.get() : 1.0;
	}

	public static double castZoom() {
		return loaded() ? CAST_ZOOM.get() : 1.0;
	}

	public static double screenShake() {
		return loaded() ? SCREEN_SHAKE.get() : 1.0;
	}

	public static boolean dynamicLight() {
		return !loaded() || DYNAMIC_LIGHT.get();
	}

	public static boolean hollowPurpleEffects() {
		return !loaded() || HP_ENABLED.get();
	}

	public static String hollowPurpleQuality() {
		// Returns the raw validated text, which is only ever one of the four QUALITIES names.
		// Before load it returns "HIGH", the define default.
		return loaded() ? HP_QUALITY.get() : "HIGH";
	}

	public static double hollowPurpleParticleSize() {
		return loaded() ? HP_PARTICLE_SIZE.get() : 1.0;
	}

	public static int hollowPurpleParticleBudget() {
		return loaded() ? HP_PARTICLE_BUDGET.get() : 220;
	}

	public static int hollowPurpleRenderDistance() {
		return loaded() ? HP_RENDER_DISTANCE.get() : 128;
	}

	public static boolean hollowPurpleCharge() {
		return !loaded() || HP_CHARGE.get();
	}

	public static boolean hollowPurpleProjectile() {
		return !loaded() || HP_PROJECTILE.get();
	}

	public static boolean hollowPurpleTrail() {
		return !loaded() || HP_TRAIL.get();
	}

	public static boolean hollowPurpleImpact() {
		return !loaded() || HP_IMPACT.get();
	}

	public static boolean hollowPurpleAftermath() {
		return !loaded() || HP_AFTERMATH.get();
	}

	public static boolean hollowPurpleShockwaves() {
		return !loaded() || HP_SHOCKWAVES.get();
	}

	public static boolean hollowPurpleLightning() {
		return !loaded() || HP_LIGHTNING.get();
	}

	public static boolean hollowPurpleDebris() {
		return !loaded() || HP_DEBRIS.get();
	}

	public static boolean hollowPurpleAura() {
		return !loaded() || HP_AURA.get();
	}

	public static String hollowPurpleBlue() {
		// Returns the stored text unparsed, with no check that it is valid hex. "#3FB8FF" repeats
		// the blueColor default.
		return loaded() ? HP_BLUE.get() : "#3FB8FF";
	}

	public static String hollowPurpleRed() {
		return loaded() ? HP_RED.get() : "#FF2B4A";
	}

	public static String hollowPurplePurple() {
		return loaded() ? HP_PURPLE.get() : "#C040FF";
	}

	public static double hollowPurpleGlow() {
		return loaded() ? HP_GLOW.get() : 1.0;
	}

	public static double hollowPurpleLight() {
		return loaded() ? HP_LIGHT.get() : 1.0;
	}

	public static double hollowPurpleSoundVolume() {
		return loaded() ? HP_SFX_VOLUME.get() : 1.0;
	}

	public static double hollowPurpleSoundRange() {
		return loaded() ? HP_SOUND_RANGE.get() : 1.0;
	}

	public static double hollowPurpleShake() {
		return loaded() ? HP_SHAKE.get() : 1.0;
	}

	public static double hollowPurpleShakeSeconds() {
		return loaded() ? HP_SHAKE_SECONDS.get() : 1.0;
	}

	public static double hollowPurpleFlash() {
		return loaded() ? HP_FLASH.get() : 1.0;
	}

	public static double hollowPurpleFlashSeconds() {
		return loaded() ? HP_FLASH_SECONDS.get() : 1.0;
	}

	public static double hollowPurpleFov() {
		return loaded() ? HP_FOV.get() : 1.0;
	}

	public static boolean bossCinematics() {
		return !loaded() || BOSS_CINEMATICS.get();
	}

	public static double bossMusic() {
		// A 0 to 2 multiplier. The option's comment says 0 turns the track off.
		return loaded() ? BOSS_MUSIC.get() : 1.0;
	}

	public static double cityAir() {
		return loaded() ? CITY_AIR.get() : 1.0;
	}

	public static double kingOfHeroesMotes() {
		return loaded() ? KOH_MOTES.get() : 1.0;
	}

	public static double kingOfHeroesEffects() {
		return loaded() ? KOH_EFFECTS.get() : 1.0;
	}

	public static String kingOfHeroesQuality() {
		// The fallback "HIGH" is one of the three names KOH_QUALITIES allows.
		return loaded() ? KOH_QUALITY.get() : "HIGH";
	}

	public static double kingOfHeroesParticles() {
		return loaded() ? KOH_PARTICLES.get() : 1.0;
	}

	public static double kingOfHeroesVolume(int sound) {
		// sound is an index into KOH_SOUNDS, from 0 (portalOpen) to 8 (chainsBreak). Once loaded,
		// an index outside that range throws ArrayIndexOutOfBoundsException, while before load any
		// index returns 1.0.
		return loaded() ? KOH_VOLUMES[sound].get() : 1.0;
	}

	public static double kingOfHeroesSoundRange() {
		// Falls back to 1.0, inside the 0.25 to 3.0 range of soundRange.
		return loaded() ? KOH_SOUND_RANGE.get() : 1.0;
	}

}
