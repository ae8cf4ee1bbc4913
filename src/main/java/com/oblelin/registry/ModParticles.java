/*
 * Declares every custom particle type under the hyper_n_hieis_shenanigans namespace through one
 * shared DeferredRegister, so the types exist only once that register is attached to the mod event
 * bus and the particle-type registry event has run. Each field is a DeferredHolder whose supplier
 * builds a SimpleParticleType, a particle that carries no extra options. The boolean chooses
 * whether the type overrides the client's particle limiter. Spawning code passes a holder's value
 * to the level, and calling get() on a holder before registration has happened fails.
 */
package com.oblelin.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every member is a static holder, so callers read entries straight off the class and never need
 * an instance.
 */
public class ModParticles {
    /**
     * All register() calls below run as static initializers, in declaration order, when this class
     * first loads. That has to happen before the registry event fires, because a frozen registry
     * rejects new entries. The namespace string must equal the mod id, so an entry such as "mote"
     * becomes hyper_n_hieis_shenanigans:mote, the id that assets, client providers and the
     * /particle command look up.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
        DeferredRegister.create(Registries.PARTICLE_TYPE, "hyper_n_hieis_shenanigans");

    // Steady cosmic motes — small star-flakes drifting and twinkling. The enchantment-table vibe.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> MOTE =
        PARTICLES.register("mote", () -> new SimpleParticleType(false));

    // Hot electric sparks — bright, fast, gravity-bound. For jolts and arc contacts.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPARK =
        PARTICLES.register("spark", () -> new SimpleParticleType(false));

    // Sand-grain dust — gold or red depending on lightness. For impacts and attacks.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DUST =
        PARTICLES.register("dust", () -> new SimpleParticleType(false));

    // Needle-shard crystals — sharp diamonds that fall fast.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHARD =
        PARTICLES.register("shard", () -> new SimpleParticleType(false));

    // HP dust — angular grit flicks for hit bursts.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HP_DUST =
        PARTICLES.register("hp_dust", () -> new SimpleParticleType(false));

    // HP shard — thin slivers for sharper impact accents.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HP_SHARD =
        PARTICLES.register("hp_shard", () -> new SimpleParticleType(false));

    // HP spark — bright quick bursts with color jitter.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> HP_SPARK =
        PARTICLES.register("hp_spark", () -> new SimpleParticleType(false));

    // Ember — glowing demon heat flecks rising from burning ground.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> EMBER =
        PARTICLES.register("ember", () -> new SimpleParticleType(false));

    // Dark flame — ground-hugging fire (dark magic).
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DARK_FLAME =
        PARTICLES.register("dark_flame", () -> new SimpleParticleType(false));

    // Ash — soft grey flecks that drift down slowly (settling smoke).
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ASH =
        PARTICLES.register("ash", () -> new SimpleParticleType(false));

    // Titan smoke — dark cinder-grey puffs drifting up (a
    // Titan Serum drinker bleeding weight). Dark-grey → paler, fading as it ages.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TITAN_SMOKE =
        PARTICLES.register("titan_smoke", () -> new SimpleParticleType(false));

    // Titan spark — hot orange-gold flecks (muscle burning) mixed into the smoke.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TITAN_SPARK =
        PARTICLES.register("titan_spark", () -> new SimpleParticleType(false));

    // Titan blood — a copper-red gout when a Serum drinker is struck.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TITAN_BLOOD =
        PARTICLES.register("titan_blood", () -> new SimpleParticleType(false));

    // Plasma streaks: hot pinpoint cores, long forward-stretched.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLASMA_BLUE =
        PARTICLES.register("plasma_blue", () -> new SimpleParticleType(false));
    /**
     * The three plasma colours are separate types rather than one type with a colour argument,
     * because SimpleParticleType carries no parameters. Each colour therefore needs its own id and
     * its own client-side appearance.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLASMA_RED =
        PARTICLES.register("plasma_red", () -> new SimpleParticleType(false));
    /**
     * Like the other plasma entries it passes false, so the client may cull it by distance or by
     * the particle setting.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PLASMA_VIOLET =
        PARTICLES.register("plasma_violet", () -> new SimpleParticleType(false));

    // Bubble — a soft ring drifting up, fading near the surface (underwater fights).
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BUBBLE =
        PARTICLES.register("bubble", () -> new SimpleParticleType(false));

    // Bloom mote — for the Bloom hamon (cherry-blossom dissolve, flowering petals).
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BLOOM_MOTE =
        PARTICLES.register("bloom_mote", () -> new SimpleParticleType(false));
    // Petal — the Bloom hamon's signature falling pink petals: tumbling flakes drifting
    // up (held) or down (dissolve).
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PETAL =
        PARTICLES.register("petal", () -> new SimpleParticleType(false));

    // Ki dust (Dragon Ball) — a charging fighter's shed aura flecks drifting up.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> KI =
        PARTICLES.register("ki", () -> new SimpleParticleType(false));

    // Ki bolt — a tiny tinted streak sped along an energy bolt.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> KI_BOLT =
        PARTICLES.register("ki_bolt", () -> new SimpleParticleType(false));

    // Pebble — a small dark tumbling chip hurled by a ground slam.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PEBBLE =
        PARTICLES.register("pebble", () -> new SimpleParticleType(false));

    // Sun flare — Greatsword Solar Flare. ALWAYS-SHOW so a whole zone doesn't need to be in range.
    // Spark = hot flying cinders; wisp = tight rising razor-sparks.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SUN_SPARK =
        PARTICLES.register("sun_spark", () -> new SimpleParticleType(true));
    /**
     * Passing true sets the type's limiter override, so the client draws it past the normal
     * distance cutoff and regardless of a reduced-particle setting. This costs more rendering when
     * large amounts are spawned.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SUN_WISP =
        PARTICLES.register("sun_wisp", () -> new SimpleParticleType(true));

    // Infinity blue — Infinity Deck. Contact/ripple/burst are ALWAYS-SHOW like SUN_*.
    // Contact = a flat "X" imprint on the hit block's face. Ripple/burst = the
    // throw ring + impact bloom. Spark/streak/arc/wisp/drop/flake = the 3D storm inventory.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_CONTACT =
        PARTICLES.register("infinity_contact", () -> new SimpleParticleType(true));
    /**
     * True, like contact and burst, so the throw ring stays visible to distant viewers.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_RIPPLE =
        PARTICLES.register("infinity_ripple", () -> new SimpleParticleType(true));
    /**
     * Last of the three always-shown Infinity types; the entries after it switch to false.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_BURST =
        PARTICLES.register("infinity_burst", () -> new SimpleParticleType(true));
    /**
     * From here on the Infinity entries pass false, so the storm particles follow normal culling
     * even though the contact, ripple and burst parts of the same effect do not. A distant viewer
     * can therefore see the ring without the storm.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_SPARK =
        PARTICLES.register("infinity_spark", () -> new SimpleParticleType(false));
    /**
     * Registered as its own id; renaming the string changes the id that asset and provider lookups
     * use.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_STREAK =
        PARTICLES.register("infinity_streak", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_ARC =
        PARTICLES.register("infinity_arc", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_WISP =
        PARTICLES.register("infinity_wisp", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_DROP =
        PARTICLES.register("infinity_drop", () -> new SimpleParticleType(false));
    /**
     * The last Infinity entry; any new storm type added here decides its own flag, since nothing
     * groups these together.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> INFINITY_FLAKE =
        PARTICLES.register("infinity_flake", () -> new SimpleParticleType(false));

    // Geppo — particle-only groundslam VFX (glowing sprites).
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEPPO_RING =
        PARTICLES.register("geppo_ring", () -> new SimpleParticleType(false));
    /**
     * The Geppo types all pass false, so the whole slam effect is subject to ordinary culling,
     * unlike the BOSS_ group further down.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEPPO_RING_THIN =
        PARTICLES.register("geppo_ring_thin", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEPPO_FLASH =
        PARTICLES.register("geppo_flash", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEPPO_STREAK =
        PARTICLES.register("geppo_streak", () -> new SimpleParticleType(false));
    /**
     * Same false flag as the other Geppo entries.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEPPO_PUFF =
        PARTICLES.register("geppo_puff", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> GEPPO_SPARK =
        PARTICLES.register("geppo_spark", () -> new SimpleParticleType(false));

    // Whip Cracker — sparks/streaks (the crack flash), a wide soft mote (the storming mist),
    // and fine flecks.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WCS_SPARK =
        PARTICLES.register("wcs_spark", () -> new SimpleParticleType(false));
    /**
     * Whip Cracker entries share the "wcs_" prefix in their ids, which keeps them distinct from
     * the plain SPARK and MOTE types registered above.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WCS_STREAK =
        PARTICLES.register("wcs_streak", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WCS_MOTE =
        PARTICLES.register("wcs_mote", () -> new SimpleParticleType(false));
    /**
     * False, like the rest of the Whip Cracker group.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WCS_FLECK =
        PARTICLES.register("wcs_fleck", () -> new SimpleParticleType(false));

    // Boss-strike burst — particle-only attack effects, all ALWAYS-SHOW.
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_CUT =
        PARTICLES.register("boss_cut", () -> new SimpleParticleType(true));
    /**
     * Every BOSS_ entry passes true, so all of a boss strike's parts bypass the limiter together
     * and none of them drops out at range.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_RING =
        PARTICLES.register("boss_ring", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_AIR =
        PARTICLES.register("boss_air", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_DUST =
        PARTICLES.register("boss_dust", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_FLECK =
        PARTICLES.register("boss_fleck", () -> new SimpleParticleType(true));
    /**
     * BOSS_SHARD and SHARD are different ids, "boss_shard" and "shard", so each can look different
     * and follow its own culling rule.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_SHARD =
        PARTICLES.register("boss_shard", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_SPARK =
        PARTICLES.register("boss_spark", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_MOTE =
        PARTICLES.register("boss_mote", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_WHEEL =
        PARTICLES.register("boss_wheel", () -> new SimpleParticleType(true));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_LINE =
        PARTICLES.register("boss_line", () -> new SimpleParticleType(true));
    /**
     * The final entry. Any type added after it is still registered, because every static field
     * initializes when the class loads.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> BOSS_BAND =
        PARTICLES.register("boss_band", () -> new SimpleParticleType(true));
}
