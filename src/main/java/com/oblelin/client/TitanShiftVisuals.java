/*
 * Drives the client side of every Titan within 200 blocks of the local player: sounds, particles,
 * screen flashes, shakes and camera moves on each tick, and the painted bite and pillar effects on
 * each frame. tick rebuilds NEAR, keeps one State per entity id in STATES, and replays each phase
 * cue and move cue exactly once, even when client ticks lag the game clock or a Titan is first
 * seen partway through a phase. render only draws the Titans that the latest tick put in NEAR, so
 * it shows nothing until tick has run. cinematic parks the player's camera type in savedCamera,
 * and giveCameraBack must restore it. cinematic also eases PULL, which pull interpolates for each
 * frame.
 */
package com.oblelin.client;

import com.oblelin.AttackTitanClientConfig;
import com.oblelin.AttackTitanConfig;
import com.oblelin.ClientConfig;
import com.oblelin.client.particle.TitanParticle;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.entity.AttackTitanEntity;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;
import com.oblelin.titan.AttackTitanClientKey;
import com.oblelin.titan.AttackTitanKey;
import com.oblelin.titan.TitanMove;
import com.oblelin.titan.TitanPhase;
import com.oblelin.titan.TitanShape;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Everything about a transformation that actually reaches the screen. */
public final class TitanShiftVisuals {

    /** Volume of the steam hiss and puffs. */
    private static final float STEAM_VOLUME = 0.3F;

    /**
     * One painter shared by every Titan. render calls begin on it once per frame, biting and
     * pillar add to it, and a single flush sends everything out.
     */
    private static final ExcaliburPaint PAINT = new ExcaliburPaint();
    /**
     * Keyed by entity id. step creates an entry, and tick drops it once the level no longer
     * returns an entity for that id. An entry stays while its entity is loaded, even after it
     * leaves the 200-block range.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Titans found around the viewer on the latest tick. tick refills it and render reads it on
     * every frame in between.
     */
    private static final List<AttackTitanEntity> NEAR = new ArrayList<>();
    /**
     * Slot 0 holds the previous tick's pull and slot 1 the current one. tick copies 1 into 0
     * before cinematic eases 1, so pull can blend between them by the frame's partial tick.
     */
    private static final float[] PULL = new float[2];

    /** The camera type taken from the player and given back when done. */
    private static CameraType savedCamera;

    /** Counts client ticks; varies the dust seed. */
    private static long clock;

    /**
     * Red, green and blue in the range 0 to 1. The colours run from a deep outer orange to a
     * near-white core.
     */
    private static final float[] OUTER = {1.0F, 0.42F, 0.06F};
    private static final float[] MIDDLE = {1.0F, 0.7F, 0.18F};
    private static final float[] CORE = {1.0F, 0.96F, 0.76F};
    /**
     * The three colour layers, handed to every TitanLightning call so that strikes, arcs and bolts
     * share one palette.
     */
    private static final TitanLightning.Colours COLOURS =
            new TitanLightning.Colours(OUTER, MIDDLE, CORE);

    /** The bite's strike and the ground arcs. */
    private static final int STRIKE_FROM = 27;
    /**
     * biting subtracts STRIKE_FROM from the phase time to give the strike its own clock, and
     * passes the height, sway and half width here to TitanLightning.strike.
     */
    private static final double STRIKE_HEIGHT = 160.0;
    private static final double STRIKE_SWAY = 20.0;
    private static final float STRIKE_HALF_WIDTH = 0.9F;
    /**
     * Ground arcs under the rider during the bite. They are few, short and thin next to the
     * pillar's arcs below.
     */
    private static final double BITE_ARC_REACH = 7.0;
    private static final int BITE_ARC_COUNT = 5;
    private static final float BITE_ARC_HALF_WIDTH = 0.07F;
    private static final double PILLAR_ARC_REACH = 15.0;
    private static final int PILLAR_ARC_COUNT = 7;
    private static final float PILLAR_ARC_HALF_WIDTH = 0.20F;

    /** Reach of the shockwave when the Titan forms. */
    private static final double TRANSFORM_SHOCKWAVE_REACH = 18.0;

    /** Reach of the shockwave when the Titan lands. */
    private static final double LANDING_SHOCKWAVE_REACH = 6.0;

    /**
     * Edge colour for the landing and stomp shockwaves. The forming shockwave uses MIDDLE instead.
     */
    private static final float[] DUST_EDGE = {0.95F, 0.88F, 0.75F};
    private static final float TRANSFORM_EDGE_STRENGTH = 0.7F;
    private static final float STOMP_EDGE_STRENGTH = 0.55F;

    /** The pillar's spikes, and the bite's moments, in ticks. */
    private static final int[] SPIKES = {25, 33, 80};
    /**
     * Age in the biting phase when blood and sparks spray from the rider's mouth.
     */
    private static final int BITE_AT = 14;
    private static final int ARCS_FROM = 16;
    /**
     * Age at which the eyes flare, the rider's own Titan flashes the screen, and the cinematic
     * camera starts easing back out.
     */
    private static final int EYES_AT = 26;
    private static final int BLAST_LEAD = 8;
    /**
     * Age of the full-strength flash. The shift sound is cued one tick earlier.
     */
    private static final int FLASH_AT = 31;

    /**
     * Height of the pillar in blocks. Both the column streaks and the spiralling bolts reach up to
     * it.
     */
    private static final double PILLAR_HEIGHT = 90.0;

    /** What the client last did for one Titan, so phase cues fire exactly once. */
    private static final class State {
        /**
         * The phase seen on the last tick. It is null until step first meets this Titan, which is
         * how step tells a first sighting from a phase change.
         */
        TitanPhase phase;
        /**
         * Last phase age whose cues have fired. -1 means none have fired yet, so age 0 still
         * fires.
         */
        long handled = -1L;
        /**
         * The move clip being cued, identified by the move and its start time, so a repeat of the
         * same move with a new moveAt starts again from tick 0.
         */
        TitanMove action;
        long actionAt = -1L;
        int actionHandled = -1;
        /**
         * Moving ticks counted since the last footfall.
         */
        int stepTicks;
        /**
         * Flipped before each footfall, so steps alternate between the feet.
         */
        boolean leftFoot;
        /**
         * Set once the rider's pose has been applied in the current phase. It is cleared on every
         * phase change.
         */
        boolean posed;
        /**
         * The Titan's position one tick earlier, used to tell whether it is walking.
         */
        Vec3 lastPosition;
        /**
         * The client clock on the last tick step ran for this Titan.
         */
        long seen = -1L;
    }

    /**
     * Only static members; never instantiated.
     */
    private TitanShiftVisuals() {
    }

    /**
     * Overall strength of the painted effects. render draws nothing at zero or below, and every
     * paint strength is multiplied by this value.
     */
    private static float effects() {
        return (float) AttackTitanClientConfig.number(AttackTitanClientKey.EFFECTS);
    }

    /** The player's particle share; every particle count is multiplied by this. */
    private static float particles() {
        // Two settings multiplied together. For example, 0.5 and 0.5 give 0.25, so a 40-spark
        // burst becomes Math.round(10.0) = 10 sparks.
        return (float) (AttackTitanClientConfig.number(AttackTitanClientKey.PARTICLES)
                * ClientConfig.particleDensity());
    }

    /** Camera pull, interpolated for the current frame. */
    public static double pull(float partial) {
        // Blends last tick's pull toward this tick's. With 0 and -1 at partial 0.5, the result is
        // -0.5.
        return Mth.lerp(partial, PULL[0], PULL[1]);
    }

    /** Once a tick: phase cues, the walk's footfalls, and the camera's ease. */
    public static void tick() {
        // Called once per client tick. It advances the clock, cues every nearby Titan, then runs
        // the cinematic for the ridden one.
        Minecraft minecraft = Minecraft.getInstance();
        // Advances even with no world loaded, so groundDust seeds keep changing from tick to tick.
        clock++;
        // Saves the current pull as the previous one before cinematic changes it, so each frame
        // blends from last tick to this tick.
        PULL[0] = PULL[1];
        ClientLevel level = minecraft.level;
        LocalPlayer viewer = minecraft.player;
        // With no world or no player, all bookkeeping is dropped and a camera taken by the
        // cinematic is handed back, so the camera can't stay stuck in the front view.
        if (level == null || viewer == null) {
            STATES.clear();
            NEAR.clear();
            giveCameraBack(minecraft);
            return;
        }

        // Rebuilt every tick from the viewer's box grown by 200 blocks on each side.
        NEAR.clear();
        NEAR.addAll(level.getEntitiesOfClass(AttackTitanEntity.class,
                viewer.getBoundingBox().inflate(200.0)));

        // The Titan the local player is riding, or null. Only this Titan gets screen flashes and
        // drives the cinematic.
        AttackTitanEntity mine = viewer.getVehicle() instanceof AttackTitanEntity titan
                ? titan : null;

        // Game time, the clock that phaseAt and moveAt are measured against, so every age below is
        // in game ticks.
        long now = level.getGameTime();
        for (AttackTitanEntity titan : NEAR) {
            step(titan, mine == titan, now);
        }
        // Pruned after stepping, so a Titan that was just stepped is never removed in the same
        // pass unless it has already left the level.
        STATES.keySet().removeIf(id -> level.getEntity(id) == null);

        // Runs last, using the same game time as the cues.
        cinematic(minecraft, mine, now);
    }

    /**
     * Brings one Titan's State up to date: it resets the cue cursor on a phase change, applies the
     * rider pose, fires every cue age not yet handled, and then handles walking and moves while
     * alive.
     */
    private static void step(AttackTitanEntity titan, boolean mine, long now) {
        // Creates a fresh State the first time an id is seen. Its null phase then counts as
        // unwatched in the test below.
        State state = STATES.computeIfAbsent(titan.getId(), id -> new State());
        TitanPhase phase = titan.phase();
        // Ticks since the current phase began. For example, phaseAt 1000 and now 1005 give 5. A
        // negative age fires no cues until the phase starts.
        long age = now - titan.phaseAt();

        if (state.phase != phase) {
            // True only when this Titan was already tracked in some other phase.
            boolean watched = state.phase != null;
            state.phase = phase;
            /*
             * A Titan first seen mid-phase replays only its last couple of ticks;
             * one we watch change phase replays every cue from the start.
             */
            state.handled = watched ? -1L : Math.max(-1L, age - 2L);
            // Worked through: a Titan first seen at age 40 gets handled 38, so only ages 39 and 40
            // cue. Seen at age 1, max(-1, -1) leaves -1, so ages 0 and 1 both cue. The move clip
            // and pose are cleared so the new phase sets them again.
            state.action = null;
            state.posed = false;
        }
        // A Titan not stepped on the previous client tick is treated like a first sighting, so
        // only its last couple of ticks replay.
        if (state.seen != clock - 1L) {
            state.handled = Math.max(state.handled, age - 2L);
        }
        state.seen = clock;

        /*
         * The rider's pose is applied once per phase, on the first tick a rider
         * exists.
         */
        if (!state.posed && rider(titan) != null) {
            // Set before the animation call so the pose is applied once per phase, however many
            // ticks the rider stays on.
            state.posed = true;
            // Only the biting phase plays an animation on the rider. Any other phase stops
            // whatever the rider was playing.
            if (phase == TitanPhase.BITING) {
                TitanAnimations.play(rider(titan), "attack_titan_bite");
            } else {
                TitanAnimations.stop(rider(titan));
            }
        }

        /*
         * Cues fire for every tick that passed since the last one, so none are
         * skipped when client ticks fall behind the game time.
         */
        for (long at = state.handled + 1L; at <= age; at++) {
            // Each skipped age is passed in turn, so cues keyed to one exact age, such as 120,
            // still fire after several ticks of lag.
            phaseCue(titan, phase, (int) at, mine);
        }
        // A negative age is stored as -1, so the loop starts at age 0 once the phase begins.
        state.handled = Math.max(-1L, age);

        // Moves and footsteps are only cued while the Titan is alive.
        if (phase == TitanPhase.ALIVE) {
            alive(titan, state, now);
        }
    }

    /**
     * Only a player sitting as the first passenger counts as the rider. Any other passenger gives
     * null.
     */
    private static Player rider(AttackTitanEntity titan) {
        return titan.getFirstPassenger() instanceof Player player ? player : null;
    }

    /**
     * Runs once for each phase age, so every test here is an exact age or a period, and each cue
     * fires once per matching age.
     */
    private static void phaseCue(AttackTitanEntity titan, TitanPhase phase, int age,
                                 boolean mine) {
        Vec3 base = titan.position();
        switch (phase) {
            case FORMING -> {
                // The first forming tick: the rider's animation is stopped, then the smoke blast
                // and the wide shockwave follow.
                if (age == 0) {
                    Player rider = rider(titan);
                    if (rider != null) {
                        TitanAnimations.stop(rider);
                    }
                    /* The burst of smoke and the shockwave as the Titan forms. */
                    blast(base);
                    // Shockwave reaching 18 blocks, coloured with MIDDLE and scaled by the
                    // particle share.
                    TitanGround.shockwave(titan.level(), base, TRANSFORM_SHOCKWAVE_REACH,
                            particles(), MIDDLE, TRANSFORM_EDGE_STRENGTH);
                }
                // Pillar particles run for ages 0 to 99. This roughly matches render, which paints
                // the pillar while the forming time is under 102.
                if (age < 100) {
                    pillarParticles(base, age);
                }
                // Small flashes at ages 25, 33 and 80, shown only to the player riding this Titan.
                // These are the same ages at which the painted pillar spikes.
                for (int spike : SPIKES) {
                    if (age == spike && mine) {
                        CameraVisuals.flash(0.16F * flashShare(), 4);
                    }
                }
                /* Spark bursts, climbing higher each time. */
                if (age == 60 || age == 105 || age == 140) {
                    // Height share is 0.5 at age 60, 0.78125 at 105 and 1.0 at 140. crackle
                    // multiplies it by 14 blocks, so the sparks reach about 7, 10.9 and 14 blocks.
                    crackle(titan, 0.5 + (age - 60) / 160.0);
                }
                /* Steam vents from both sides in puffs, after the flames. */
                if (age == 120) {
                    // The long hiss plays once, when the venting begins.
                    sound(base, ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, 1.0F);
                }
                if (age == 120 || age == 135 || age == 150) {
                    // Markers 2 and 3 are the mirrored left and right vents in steamPoint, each
                    // giving 8 puffs scaled by the particle share.
                    steam(titan, 2, 8);
                    steam(titan, 3, 8);
                    /*
                     * Air vents, short hiss
                     */
                    if (age != 120) {
                        // Short puff sounds only at ages 135 and 150, because age 120 already has
                        // the long hiss.
                        sound(base, ModSounds.ATTACK_TITAN_STEAM_PUFF.get(),
                                STEAM_VOLUME, 1.0F);

                    }
                }
            }
            case BITING -> {
                // The mouth spray needs a rider, so it is skipped when there is none.
                Player rider = rider(titan);
                if (age == BITE_AT && rider != null) {
                    bite(rider);
                }
                if (age == EYES_AT && mine) {
                    // A flash at 0.30 strength, scaled by the player's flash setting, lasting 5
                    // ticks.
                    CameraVisuals.flash(0.30F * flashShare(), 5);
                }
                if (age == FLASH_AT - 1) {
                    // The shift sound plays one tick ahead of the full flash.
                    sound(base, ModSounds.ATTACK_TITAN_SHIFT.get(), 1.0F, 1.0F);
                }
                if (age == FLASH_AT && mine) {
                    // A flash at full strength, scaled by the player's flash setting, lasting 18
                    // ticks. It is shown only to the rider's own view.
                    CameraVisuals.flash(1.0F * flashShare(), 18);
                }
            }
            case DYING -> {
                /* Steam thickens and spreads wider as the body dies. */
                if (age >= 30 && age % 3 == 0) {
                    // Every third tick from age 30, with a radius that grows over time: 2.75 at
                    // age 30, 3.5 at 60 and 5.0 at 120.
                    bodySteam(titan, 5, 2.0F + age / 40.0F);
                }
                /* The body hits the ground. */
                if (age == 40) {
                    // A lower-pitched stomp, a strong shake felt out to 80 blocks for 24 ticks,
                    // and 28 dust puffs, all as the body lands.
                    sound(base, ModSounds.ATTACK_TITAN_STOMP.get(), 1.0F, 0.7F);
                    shake(base, 2.2F, 80.0F, 24);
                    groundDust(base, 28, 5.0F);
                }
                if (age == 60) {
                    sound(base, ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, 0.9F);
                }
                // One burst of sparks at the nape point, which TitanShape works out from the
                // body's rotation.
                if (age == 104) {
                    /* Sparks at the nape. */
                    spark(TitanShape.napePoint(base, titan.yBodyRot), 24, 0.35F);
                }
            }
            case CORPSE -> {
                // Seven puffs every other tick, scaled by the particle share, spread within 5
                // blocks of the corpse.
                if (age % 2 == 0) {
                    bodySteam(titan, 7, 5.0F);
                }
                /* A steam hiss every four seconds. */
                if (age % 80 == 0) {
                    // Because age 0 passes the modulo test, a hiss also plays on the corpse's
                    // first tick, 3 blocks above the base. 80 ticks is four seconds at 20 ticks
                    // per second.
                    sound(base.add(0, 3, 0), ModSounds.ATTACK_TITAN_STEAM.get(),
                            STEAM_VOLUME, 0.85F);
                }
            }
            default -> { }
        }
    }

    /** The player's scale for screen flashes. */
    private static float flashShare() {
        // Multiplies every flash strength. A setting of 0 gives flashes of zero strength.
        return (float) AttackTitanClientConfig.number(AttackTitanClientKey.FLASH);
    }

    /** Camera shake, scaled by the player's shake setting. */
    private static void shake(Vec3 at, float strength, float range, int ticks) {
        // Only the strength is scaled by the shake setting. The range and duration are passed
        // through unchanged.
        CameraVisuals.shake(at, strength
                        * (float) AttackTitanClientConfig.number(AttackTitanClientKey.SHAKE),
                range, ticks);
    }

    /** Plays a sound locally, scaled by the player's volume setting. */
    private static void sound(Vec3 at, SoundEvent event, float volume, float pitch) {
        // Without a level the sound is dropped. The final false asks for no distance-based delay.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.playLocalSound(at.x, at.y, at.z, event, SoundSource.PLAYERS,
                    volume * (float) AttackTitanClientConfig.number(AttackTitanClientKey.VOLUME),
                    pitch, false);
        }
    }

    /** Blood and sparks at the rider's mouth. */
    private static void bite(Player rider) {
        // Uses the current tick's pose (partial 1.0), since this runs on a tick and not on a
        // frame.
        Vec3 mouth = mouthPoint(rider, 1.0F);
        RandomSource random = rider.getRandom();
        float share = particles();

        /*
         * A spray forward out of the mouth.
         */
        double yaw = Math.toRadians(rider.yBodyRot);
        // A horizontal unit vector for the body's facing. Yaw 0 gives +Z and yaw 90 gives -X.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // 30 drops scaled by the particle share. For example, a share of 0.25 gives
        // Math.round(7.5) = 8.
        for (int i = 0; i < Math.round(30.0F * share); i++) {
            double spread = 0.18;
            // Each drop starts 0.1 below the mouth, moving 0.18 forward plus up to 0.09 sideways
            // jitter, and rising at 0.05 to 0.23.
            Particle drop = spawn(ModParticles.TITAN_BLOOD.get(),
                    mouth.x, mouth.y - 0.1, mouth.z,
                    forward.x * 0.18 + (random.nextDouble() - 0.5) * spread,
                    0.05 + random.nextDouble() * 0.18,
                    forward.z * 0.18 + (random.nextDouble() - 0.5) * spread);
            // The particle engine can return null, so only the drops it actually created are
            // resized.
            if (drop != null) {
                drop.scale(0.8F + random.nextFloat() * 0.4F);
            }
        }

        spark(mouth, 14, 0.12F);
    }

    /** Where the rider's mouth is: below the eyes, a little ahead of the body. */
    private static Vec3 mouthPoint(Player rider, float partial) {
        // Interpolates the body yaw so the point follows the rider smoothly between ticks. It lies
        // 0.30 ahead of the body and 0.30 below eye height.
        double yaw = Math.toRadians(Mth.rotLerp(partial, rider.yBodyRotO, rider.yBodyRot));
        Vec3 position = rider.getPosition(partial);
        return new Vec3(position.x - Math.sin(yaw) * 0.30,
                position.y + rider.getEyeHeight() - 0.30,
                position.z + Math.cos(yaw) * 0.30);
    }

    /** Smoke thrown outward, a rising column, sparks and a shake as the Titan forms. */
    private static void blast(Vec3 base) {
        // Seeded from the position, so a blast at the same spot always throws the same pattern.
        RandomSource random = RandomSource.create(base.hashCode());
        float share = particles();

        /* a ring of smoke thrown outward */
        for (int i = 0; i < Math.round(80.0F * share); i++) {
            // Puffs start 0.8 to 2.4 blocks from the centre and fly outward at 0.45 to 1.25,
            // rising slightly.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 0.8 + random.nextDouble() * 1.6;
            double speed = 0.45 + random.nextDouble() * 0.8;
            Particle puff = spawn(ModParticles.TITAN_SMOKE.get(),
                    base.x + Math.cos(angle) * radius, base.y + 0.4,
                    base.z + Math.sin(angle) * radius,
                    Math.cos(angle) * speed, 0.04 + random.nextDouble() * 0.22,
                    Math.sin(angle) * speed);
            if (puff != null) {
                puff.scale(0.8F + random.nextFloat() * 0.6F);
                lift(puff);
            }
        }

        /*
         * The column: slower smoke rising close around the centre.
         */
        for (int i = 0; i < Math.round(20.0F * share); i++) {
            // The column's puffs start 1.4 blocks from the centre, drift sideways by at most 0.05
            // and rise at 0.25 to 0.55.
            double angle = random.nextDouble() * Math.PI * 2.0;
            Particle puff = spawn(ModParticles.TITAN_SMOKE.get(),
                    base.x + Math.cos(angle) * 1.4, base.y + 0.5, base.z + Math.sin(angle) * 1.4,
                    (random.nextDouble() - 0.5) * 0.1, 0.25 + random.nextDouble() * 0.3,
                    (random.nextDouble() - 0.5) * 0.1);
            if (puff != null) {
                puff.scale(0.7F + random.nextFloat() * 0.5F);
                lift(puff);
            }
        }

        // 70 sparks one block up, flung fast. A strong 60-tick shake reaching 110 blocks follows.
        spark(base.add(0, 1, 0), 70, 0.7F);
        shake(base, 2.4F, 110.0F, 60);
    }

    /** Smoke and sparks around the forming pillar, thinning out near its end. */
    private static void pillarParticles(Vec3 base, int age) {
        // Seeded from the position and the age, so each tick gets its own pattern, but the same
        // tick always gets the same one.
        RandomSource random = RandomSource.create(base.hashCode() + age * 31L);
        // Full strength until age 78, then (100 - age) / 22, with a floor of 0.2. Age 89 gives
        // 0.5, and age 99 gives 0.045, which the floor raises to 0.2.
        float fade = age < 78 ? 1.0F : Math.max(0.2F, (100 - age) / 22.0F);
        float share = particles() * fade;

        /* smoke drifting outward around the base */
        for (int i = 0; i < Math.round(2.0F * share + random.nextFloat()); i++) {
            // The loop bound adds a fresh random fraction on every pass before rounding, so a
            // share too small to round to a whole puff still yields one some of the time. The
            // puffs start in a ring 2.5 to 8 blocks out.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 2.5 + random.nextDouble() * 5.5;
            Particle puff = spawn(ModParticles.TITAN_SMOKE.get(),
                    base.x + Math.cos(angle) * radius, base.y + 0.5, base.z + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.1, 0.03 + random.nextDouble() * 0.07,
                    Math.sin(angle) * 0.1);
            if (puff != null) {
                puff.scale(0.8F + random.nextFloat() * 0.6F);
                lift(puff);
            }
        }

        /* sparks rising up the column */
        for (int i = 0; i < Math.round(3.0F * share + random.nextFloat()); i++) {
            // Sparks within 1.8 blocks of the axis, anywhere up to 16 blocks high, rising at 0.08
            // to 0.38.
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = random.nextDouble() * 1.8;
            spawn(ModParticles.TITAN_SPARK.get(),
                    base.x + Math.cos(angle) * radius, base.y + random.nextDouble() * 16.0,
                    base.z + Math.sin(angle) * radius,
                    (random.nextDouble() - 0.5) * 0.3, 0.08 + random.nextDouble() * 0.3,
                    (random.nextDouble() - 0.5) * 0.3);
        }
    }

    /** Sparks thrown out around the body, up to the given share of its height. */
    private static void crackle(AttackTitanEntity titan, double height) {
        // Sparks sit on a 2.2-block ring, at heights up to 14 blocks times the given share. They
        // are drawn from the Titan's own random, so they differ every time.
        Vec3 base = titan.position();
        RandomSource random = titan.getRandom();
        int count = Math.round(40.0F * particles());

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double up = random.nextDouble() * 14.0 * height;
            spawn(ModParticles.TITAN_SPARK.get(),
                    base.x + Math.cos(angle) * 2.2, base.y + up, base.z + Math.sin(angle) * 2.2,
                    Math.cos(angle) * 0.18, 0.05 + random.nextDouble() * 0.15, Math.sin(angle) * 0.18);
        }

    }

    /** A knot of sparks, thrown in every direction. */
    private static void spark(Vec3 at, int count, float speed) {
        // Seeded from the point, so a repeat burst at the same point repeats the same sparks.
        RandomSource random = RandomSource.create(at.hashCode());
        int number = Math.round(count * particles());
        for (int i = 0; i < number; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double lift = random.nextDouble() * 0.9;
            // Sideways speed is 0.4 to 1.0 times the given speed, and upward speed is up to 0.9
            // times it.
            double push = speed * (0.4 + random.nextDouble() * 0.6);
            spawn(ModParticles.TITAN_SPARK.get(), at.x, at.y, at.z,
                    Math.cos(angle) * push, lift * speed, Math.sin(angle) * push);
        }
    }

    /**
     * A weight finding the ground: dust thrown outward along it, low.
     */
    private static void groundDust(Vec3 base, int count, float speed) {
        // The tick clock is mixed into the seed, so repeated dust at the same foot position still
        // differs from tick to tick.
        RandomSource random = RandomSource.create(base.hashCode() + clock);
        int number = Math.round(count * particles());
        for (int i = 0; i < number; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Sideways speed is speed × 0.1 × (0.5 to 1.5). For example, a speed of 3 gives 0.15
            // to 0.45.
            double push = speed * 0.1 * (0.5 + random.nextDouble());
            Particle puff = spawn(ModParticles.TITAN_SMOKE.get(),
                    base.x + Math.cos(angle) * 1.5, base.y + 0.3, base.z + Math.sin(angle) * 1.5,
                    Math.cos(angle) * push, 0.02 + random.nextDouble() * 0.05, Math.sin(angle) * push);
            // Only the mod's own particle type can be resized, lifted and given fixed values
            // through lock. Any other particle is left as spawned.
            if (puff instanceof TitanParticle titanParticle) {
                titanParticle.scale(0.4F + random.nextFloat() * 0.3F);
                titanParticle.liftOffGround();
                titanParticle.lock(0.74F, 0.68F, 0.60F);
            }
        }
    }

    /**
     * Where a steam vent sits on this Titan, given in model pixels.
     */
    private static Vec3 steamPoint(AttackTitanEntity titan, int marker) {
        // The defaults cover every marker outside 2 to 5.
        double left = 0.0;
        double up = 84.6;
        double back = 4.8;
        // Markers 2 and 3 mirror each other 12 pixels either side of the centre. Marker 4 sits
        // lower and further back, and marker 5 has a negative back offset. For example, 12 pixels
        // × 0.15625 = 1.875 blocks, and 82.4 pixels = 12.875 blocks.
        switch (marker) {
            case 2 -> {
                left = -12.0;
                up = 82.4;
                back = 1.0;
            }
            case 3 -> {
                left = 12.0;
                up = 82.4;
                back = 1.0;
            }
            case 4 -> {
                up = 74.0;
                back = 7.2;
            }
            case 5 -> {
                up = 85.4;
                back = -5.0;
            }
        }
        /*
         * TitanShape.BLOCKS_PER_UNIT turns model pixels into blocks.
         */
        return TitanShape.pointAt(
                titan.position(), titan.yBodyRot, left * TitanShape.BLOCKS_PER_UNIT, up * TitanShape.BLOCKS_PER_UNIT, back * TitanShape.BLOCKS_PER_UNIT);
    }

    /** White steam puffs rising from one vent. */
    private static void steam(AttackTitanEntity titan, int marker, int count) {
        // Puffs spread up to 0.4 blocks either side of the vent and rise at 0.12 to 0.30.
        Vec3 at = steamPoint(titan, marker);
        RandomSource random = titan.getRandom();

        int number = Math.round(count * particles());
        for (int i = 0; i < number; i++) {
            Particle puff = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + (random.nextDouble() - 0.5) * 0.8,
                    at.y,
                    at.z + (random.nextDouble() - 0.5) * 0.8,
                    (random.nextDouble() - 0.5) * 0.08,
                    0.12 + random.nextDouble() * 0.18,
                    (random.nextDouble() - 0.5) * 0.08);
            // Small puffs that live 34 to 51 ticks, with lock given near-white values.
            if (puff instanceof TitanParticle titanParticle) {
                titanParticle.scale(0.22F + random.nextFloat() * 0.18F);
                titanParticle.setLifetime(34 + random.nextInt(18));
                titanParticle.lock(0.96F, 0.96F, 0.98F);
            }
        }
    }

    /**
     * White steam rising slowly from around the body, within the given radius.
     */
    private static void bodySteam(AttackTitanEntity titan, int count, float radius) {
        // Uses the Titan's own random, so no two calls match.
        RandomSource random = titan.getRandom();
        Vec3 base = titan.position();
        int number = Math.round(count * particles());
        for (int i = 0; i < number; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root of a uniform draw spreads the points evenly over the disc's area
            // instead of bunching them at the centre.
            double distance = Math.sqrt(random.nextDouble()) * radius;
            Particle puff = spawn(ModParticles.TITAN_SMOKE.get(),
                    base.x + Math.cos(angle) * distance,
                    base.y + 0.3 + random.nextDouble() * 4.5,
                    base.z + Math.sin(angle) * distance,
                    (random.nextDouble() - 0.5) * 0.06, 0.08 + random.nextDouble() * 0.16,
                    (random.nextDouble() - 0.5) * 0.06);
            if (puff instanceof TitanParticle titanParticle) {
                titanParticle.scale(0.55F + random.nextFloat() * 0.5F);
                // Lives 40 to 69 ticks, and is lifted off the ground like the ground dust.
                titanParticle.setLifetime(40 + random.nextInt(30));
                titanParticle.lock(0.97F, 0.97F, 0.98F);
                titanParticle.liftOffGround();
            }
        }
    }

    /** Lifts a spawned puff off the ground if it is one of ours. */
    private static void lift(Particle puff) {
        if (puff instanceof TitanParticle titanParticle) {
            titanParticle.liftOffGround();
        }
    }

    /** Spawns a client particle now, or returns null if the engine made none. */
    private static Particle spawn(ParticleOptions type,
                                  double x, double y, double z, double offsetX, double offsetY, double offsetZ) {
        // Every spawn in this class goes through here, so each caller either null-checks the
        // result or tests its type before touching it.
        return Minecraft.getInstance().particleEngine.createParticle(
                type, x, y, z, offsetX, offsetY, offsetZ);
    }

    /** What an alive Titan is doing: the cues of its moves, and its footsteps. */
    private static void alive(AttackTitanEntity titan, State state, long now) {
        // Handles the moves and the footsteps for an alive Titan. Each move's cues fire once per
        // elapsed clip tick.
        Vec3 base = titan.position();

        /*
         * Cues of the current move, once for each tick elapsed within the clip.
         */
        TitanMove move = titan.move();
        long at = titan.moveAt();
        // Ticks since the move began. It can be negative before the move starts, and that case is
        // skipped below.
        int age = (int) (now - at);
        // Looping moves have no cues. Other moves are only cued during their active window.
        if (move.kind != TitanMove.Kind.LOOP && age >= 0 && age < move.activeTicks()) {
            // A different move, or the same move started again at a new moveAt, restarts the
            // cursor so its cues play from the beginning.
            if (state.action != move || state.actionAt != at) {
                state.action = move;
                state.actionAt = at;
                state.actionHandled = -1;
            }
            // Each elapsed tick is passed through TitanMove.clipTick before actionCue tests it.
            for (int tick = state.actionHandled + 1; tick <= age; tick++) {
                actionCue(titan, move, TitanMove.clipTick(tick));
            }
            state.actionHandled = age;
        }

        /*
         * Footsteps: only while moving on the ground, outside an active move.
         */
        Vec3 last = state.lastPosition;
        // Updated every tick, even during moves, so the movement test always compares one tick's
        // travel.
        state.lastPosition = base;
        // A squared distance of 0.0016 means 0.04 blocks of horizontal travel per tick. Vertical
        // motion alone never counts as walking, nor does walking during an active move.
        boolean moving = last != null && titan.onGround()
                && base.subtract(last).horizontalDistanceSqr() > 0.0016
                && (move.kind == TitanMove.Kind.LOOP || age >= move.activeTicks());

        if (!moving) {
            // The counter restarts, so the first footfall after standing still waits a full
            // interval.
            state.stepTicks = 0;
            return;
        }

        // At 20 ticks per second, an interval of 8 gives 2.5 steps a second when sprinting, and 12
        // gives about 1.7 when walking.
        int interval = titan.isSprinting() ? 8 : 12;
        if (++state.stepTicks >= interval) {
            state.stepTicks = 0;
            // Starting from false, the first step lands on the left. The foot sits 4.3 pixels
            // (about 0.67 blocks) off the centre line, 0.2 blocks up.
            state.leftFoot = !state.leftFoot;
            /*
             * Feet alternate left and right of the centre, just above the ground.
             */
            Vec3 foot = TitanShape.pointAt(base, titan.yBodyRot,
                    (state.leftFoot ? 4.3 : -4.3) * TitanShape.BLOCKS_PER_UNIT, 0.2, 0.0);

            /* A slightly higher pitch when sprinting. */
            sound(foot, ModSounds.ATTACK_TITAN_STEP.get(),
                    1.0F, titan.isSprinting() ? 1.1F : 1.0F);

            // Sprinting strengthens both the shake and the dust, from 0.3 to 0.5 and from 4 puffs
            // to 7.
            shake(foot, titan.isSprinting() ? 0.5F : 0.3F, 56.0F, 8);
            groundDust(foot, titan.isSprinting() ? 7 : 4, 3.0F);
        }
    }

    /** The cues of one move's tick: its sounds, and the impact where it lands. */
    private static void actionCue(AttackTitanEntity titan, TitanMove move, int tick) {
        // Called once for each elapsed clip tick of a non-looping move. The sound cues come first,
        // and the impact effects follow only on the ticks the move reports as impacts.
        Vec3 base = titan.position();
        RandomSource random = titan.getRandom();

        /*
         * The roar, then steam in three puffs.
         */
        if (move == TitanMove.ROAR) {
            // The roar plays 11 blocks up at clip tick 8, with a 44-tick shake.
            if (tick == 8) {
                sound(base.add(0, 11, 0), ModSounds.ATTACK_TITAN_ROAR.get(), 1.0F, 1.0F);
                shake(base, 1.2F, 80.0F, 44);
            }
            // Marker 5 vents 10 puffs at clip ticks 14, 20 and 26.
            if (tick == 14 || tick == 20 || tick == 26) {
                steam(titan, 5, 10);
            }
        }
        if (move == TitanMove.BARRAGE && tick == 0) {
            sound(base.add(0, 8, 0), ModSounds.ATTACK_TITAN_BARRAGE.get(), 1.0F, 1.0F);
        }

        /*
         * Landing: a lighter stomp, a small shake and a short shockwave.
         */
        if (move == TitanMove.LAND && tick == 2) {
            // Higher pitch, softer volume and a 6-block shockwave, so a landing reads lighter than
            // a stomp.
            sound(base, ModSounds.ATTACK_TITAN_STOMP.get(), 0.6F, 1.3F);
            shake(base, 0.6F, 60.0F, 10);
            groundDust(base, 10, 4.0F);
            TitanGround.shockwave(titan.level(), base, LANDING_SHOCKWAVE_REACH,
                    particles(), DUST_EDGE, STOMP_EDGE_STRENGTH);
        }

        // Most clip ticks end here. Only impact ticks go on to the punch or stomp effects.
        if (!move.impactsAt(tick)) {
            return;
        }
        switch (move.hit) {
            case FIST, LIFT -> {
                // The fist point lies the configured reach ahead of the body, at the move's hit
                // height.
                double reach = AttackTitanConfig.number(AttackTitanKey.REACH);
                Vec3 forward = TitanShape.forward(titan.yBodyRot);
                Vec3 fist = base.add(forward.x * reach, move.hitHeight, forward.z * reach);
                // Only the two right-hand heavy blows count as heavy. They get a lower pitch, a
                // stronger shake and more than twice the sparks.
                boolean heavy = move == TitanMove.UPPERCUT_RIGHT || move == TitanMove.OVERHAND_RIGHT;
                /* a barrage sounds only on some of its hits */
                if (move != TitanMove.BARRAGE || tick % 10 == 4) {
                    // With the test above, a barrage's punch sound plays only on impacts at ticks
                    // 4, 14, 24 and so on. Its shakes, sparks and dust still come on every impact.
                    // Pitch runs from 0.78 to 0.90 for heavy blows and from 0.95 to 1.07
                    // otherwise.
                    sound(fist, ModSounds.ATTACK_TITAN_PUNCH.get(),
                            1.0F, (heavy ? 0.78F : 0.95F) + random.nextFloat() * 0.12F);
                }
                shake(fist, heavy ? 0.9F : 0.5F, 60.0F, 8);
                spark(fist, heavy ? 22 : 10, 0.3F);
                // Dust rises from the ground right under the fist.
                groundDust(base.add(forward.x * reach, 0.0, forward.z * reach), 5, 3.0F);
            }
            case GROUND -> {
                // Hero landing is deeper in pitch and shakes harder. Its shockwave reaches the
                // configured stomp radius.
                sound(base, ModSounds.ATTACK_TITAN_STOMP.get(), 1.0F,
                        move == TitanMove.HERO_LANDING ? 0.8F : 1.0F);
                shake(base, move == TitanMove.HERO_LANDING ? 2.4F : 1.6F, 90.0F, 22);
                groundDust(base, 34, 6.0F);
                TitanGround.shockwave(titan.level(), base, AttackTitanConfig.number(AttackTitanKey.STOMP_RADIUS),
                        particles(), DUST_EDGE, STOMP_EDGE_STRENGTH);
                spark(base.add(0, 0.3, 0), 18, 0.5F);
            }
            default -> { }
        }
    }

    /**
     * Switches to the front camera while the own Titan bites or forms, gives the
     * camera back afterwards, and eases the camera pull toward its target.
     */
    private static void cinematic(Minecraft minecraft, AttackTitanEntity mine, long now) {
        // The cinematic runs only while riding one's own Titan, with the setting on, during the
        // biting or forming phase.
        boolean want = mine != null
                && AttackTitanClientConfig.flag(AttackTitanClientKey.CINEMATIC)
                && (mine.phase() == TitanPhase.BITING || mine.phase() == TitanPhase.FORMING);

        // The player's camera is saved once. Later ticks that still want the cinematic don't
        // overwrite the saved value with the front view.
        if (want && savedCamera == null) {
            savedCamera = minecraft.options.getCameraType();
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // Runs every tick the cinematic is not wanted, and does nothing unless a camera was saved.
        if (!want) {
            giveCameraBack(minecraft);
        }

        float target = 0.0F;
        // Worked through: the target is -2 up to age 26, smooth(0.5) gives -1 at age 29, and from
        // age 32 on the target is 0.
        if (want && mine.phase() == TitanPhase.BITING) {
            /*
             * Held in close until the eyes light, then eased back out.
             */
            target = -2.0F * (1.0F - smooth((now - mine.phaseAt() - EYES_AT) / 6.0F));
        }
        if (want && mine.phase() == TitanPhase.FORMING) {
            /*
             * Tilt the view toward a fixed pitch, and pull the camera out, easing in
             * at the start and back near the end.
             */
            minecraft.player.setXRot(Mth.lerp(
                    0.15F, minecraft.player.getXRot(), 13.0F));

            // Each tick moves the pitch 15% of the way toward 13 degrees. The pull below is also
            // worked out from the phase age.
            long age = now - mine.phaseAt();
            // The configured distance minus 4. For example, a distance of 12 gives out = 8.
            float out = (float) AttackTitanClientConfig.number(AttackTitanClientKey.DISTANCE) - 4.0F;
            float arrive = Mth.clamp(age / 12.0F, 0.0F, 1.0F);
            float leave = Mth.clamp((160L - age) / 16.0F, 0.0F, 1.0F);
            // With out = 8: age 6 gives arrive 0.5, so the target is 4. From age 12 to 144 the
            // target is 8. Age 152 gives leave 0.5, so 4, and from age 160 on it is 0.
            target = out * arrive * leave;
        }

        // Riding in any other phase holds the riding distance, whether or not the cinematic
        // setting is on. When not riding, the target stays 0.
        if (mine != null && mine.phase() != TitanPhase.BITING && mine.phase() != TitanPhase.FORMING) {
            /*
             * While riding otherwise, hold the configured riding distance.
             */
            target = (float) AttackTitanClientConfig.number(AttackTitanClientKey.RIDING_DISTANCE) - 4.0F;
        }

        // Closes a quarter of the gap each tick. Easing from 0 toward 8 gives 2, then 3.5, then
        // 4.625.
        PULL[1] += (target - PULL[1]) * 0.25F;
    }

    private static void giveCameraBack(Minecraft minecraft) {
        // Only a camera the cinematic took is restored. The pitch is then set level at 0, not back
        // to what it was before the tilt.
        if (savedCamera != null) {
            minecraft.options.setCameraType(savedCamera);
            savedCamera = null;
            if (minecraft.player != null) {
                minecraft.player.setXRot(0.0F);
            }
        }
    }

    /**
     * Draws the bite and pillar effects of the Titans gathered in {@link #NEAR}.
     */
    public static void render(PoseStack pose, Camera camera, float partial) {
        // Called once per frame. It paints the bite for biting Titans and the pillar for forming
        // ones, all in a single batch.
        Minecraft minecraft = Minecraft.getInstance();
        float strength = effects();
        // An effects setting of zero, or no Titan found on the last tick, skips all drawing.
        if (minecraft.level == null || strength <= 0.0F || NEAR.isEmpty()) {
            return;
        }
        /*
         * Nothing is drawn in a shader pack's shadow pass.
         */
        if (ShaderCompat.isShadowPass()) {
            return;
        }

        // The same game clock the ticks use, so a frame's time is the phase age plus its partial
        // tick.
        long now = minecraft.level.getGameTime();
        Vec3 cameraPosition = camera.getPosition();
        // Given the camera's left and up axes, so the painted sheets face the viewer.
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());

        for (AttackTitanEntity titan : NEAR) {
            // A Titan removed since the last tick is skipped.
            if (titan.isRemoved()) {
                continue;
            }
            // For example, phase age 30 at partial 0.25 gives 30.25.
            float time = (now - titan.phaseAt()) + partial;
            if (titan.phase() == TitanPhase.BITING) {
                biting(titan, cameraPosition, time, partial, strength);
            } else if (titan.phase() == TitanPhase.FORMING && time < 102.0F) {
                // The pillar is only painted for the first 102 forming ticks, and its envelope has
                // already reached zero at 96.
                pillar(titan, cameraPosition, time, strength);
            }
        }

        // When nothing was painted, the buffer work is skipped.
        if (PAINT.empty()) {
            return;
        }

        // The paint goes into the shared buffer source, and that batch is ended right away so it
        // is drawn in this frame.
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PAINT.flush(pose.last(), buffers);
        buffers.endBatch();
    }

    /**
     * Smoothstep over the range 0 to 1. An input of 0.5 gives 0.5, 0.25 gives 0.15625, and
     * anything outside the range is clamped first.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The bite: arcs gathering at the mouth, the eyes flaring, a strike from the
     * sky onto the rider, and the flash that follows.
     */
    private static void biting(AttackTitanEntity titan, Vec3 cameraPosition, float time,
                               float partial, float strength) {
        // Everything is anchored to the rider, so a bite with no rider draws nothing.
        Player rider = rider(titan);
        if (rider == null) {
            return;
        }
        // Interpolated for this frame so the effects stay on the rider's mouth as it moves.
        Vec3 mouth = mouthPoint(rider, partial);
        double yaw = Math.toRadians(Mth.rotLerp(partial, rider.yBodyRotO, rider.yBodyRot));
        // Unit vectors from the body yaw. Yaw 0 gives forward (0, 0, 1) and left (1, 0, 0).
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 left = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        /* Just below the eyes, where the crown of arcs starts. */
        Vec3 head = rider.getPosition(partial).add(0.0, rider.getEyeHeight() - 0.10, 0.0);

        /*
         * Before the strike: short arcs out of the mouth, growing.
         */
        float grow = smooth((time - ARCS_FROM) / 10.0F);
        // grow is 0 until time 16 and reaches 1 at 26. For example, time 21 gives 0.5.
        if (grow > 0.0F) {
            // Seeded by the Titan and the whole tick, so the arcs hold their shape through one
            // tick and re-roll on the next.
            RandomSource random = RandomSource.create((long) titan.getId() * 31 + (long) time);
            for (int i = 0; i < BITE_ARC_COUNT; i++) {
                // Each arc leans up to 1.2 to either side and between 0.45 down and 1.05 up from
                // the forward direction.
                double side = (random.nextDouble() - 0.5) * 2.4;
                double rise = (random.nextDouble() - 0.3) * 1.5;
                Vec3 direction = forward.scale(0.6).add(left.scale(side)).add(0.0, rise, 0.0).normalize();
                // The base length of 0.9 to 2.2 blocks is scaled from 0.4 to 1.3 times as grow
                // rises.
                double length = (0.9 + random.nextDouble() * 1.3)
                        * (0.4 + 0.9 * grow);
                bolt(cameraPosition,
                        crooked(random, mouth, direction, length, 3, 0.22),
                        0.045F + 0.03F * grow, 0.015F,
                        strength * grow, false);
            }

            /*
             * And a crown of arcs gathering around the head.
             */
            if (time >= 24.0F) {
                // The crown fades in between times 24 and 30, drawing on the same random stream
                // after the mouth arcs.
                float ringVisible = smooth((time - 24.0F) / 6.0F);
                for (int i = 0; i < 6; i++) {
                    Vec3 outward = new Vec3((random.nextDouble() - 0.5) * 2.0,
                            (random.nextDouble() - 0.3) * 1.6, (random.nextDouble() - 0.5) * 2.0).normalize();
                    Vec3 from = head.add(left.scale((random.nextDouble() - 0.5) * 0.5))
                            .add(0.0, random.nextDouble() * 0.2, 0.0);
                    bolt(cameraPosition, crooked(random, from, outward,
                                    (1.4 + random.nextDouble() * 1.8) * ringVisible, 3, 0.25),
                            0.075F, 0.02F, strength * ringVisible, false);
                }
            }

            // Two glows at the mouth: a core that brightens fast, and a wider, dimmer middle
            // layer.
            relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, mouth,
                    cameraPosition, 0.14F + 0.5F * grow, 0.0F, CORE, strength * Math.min(1.0F,
                            grow * 1.4F));
            relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, mouth,
                    cameraPosition, 0.45F + 1.2F * grow, 0.0F, MIDDLE,
                    strength * 0.55F * grow);
        }

        /*
         * The eyes flare and fade.
         */
        if (time >= EYES_AT && time < 33.0F) {
            // The flare falls from 1 at time 26 to 0 at 33, while the core sheet widens from 0.30
            // to 0.80.
            float flare = 1.0F - (time - EYES_AT) / 7.0F;
            Vec3 eye = rider.getPosition(partial).add(0.0, rider.getEyeHeight(), 0.0);
            for (int side = -1; side <= 1; side += 2) {
                // One eye 0.16 blocks to each side and 0.28 ahead of the face.
                Vec3 at = eye.add(left.scale(0.16 * side)).add(forward.scale(0.28));
                relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, at,
                        cameraPosition, 0.30F + 0.50F * (1.0F - flare),
                        0.0F, CORE, strength * flare);
                relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, at,
                        cameraPosition, 0.70F, 0.0F, MIDDLE, strength * flare * 0.7F);
            }
        }

        /* the strike from the sky onto the rider's feet, seeded by this Titan */
        Vec3 feet = rider.getPosition(partial);
        // Negative before time 27. The strike call receives this value as it is.
        float sinceStrike = time - STRIKE_FROM;
        // Seeded by the Titan's id, so its strike keeps the same shape across frames.
        TitanLightning.strike(PAINT, cameraPosition, titan.getId(), feet,
                STRIKE_HEIGHT, STRIKE_SWAY, sinceStrike,
                STRIKE_HALF_WIDTH, strength, COLOURS);

        /* Arcs on the ground, following the strike's strength. */
        float arcStrength = strength * TitanLightning.strikeLevel(sinceStrike);
        TitanLightning.groundArcs(PAINT, cameraPosition, titan.getId(), feet,
                BITE_ARC_REACH, BITE_ARC_COUNT, time, BITE_ARC_HALF_WIDTH,
                arcStrength, COLOURS);

        /*
         * The flash: rays and a glow opening out from the head.
         */
        float blast = (time - 28.0F) / 8.0F;
        // blast passes zero at time 28, and the glow opens fully by time 36. The rays reach full
        // strength at about time 34.15, where blast × 1.3 reaches 1.
        if (blast > 0.0F) {
            // The same height below the eyes as mouthPoint.
            Vec3 centre = rider.getPosition(partial).add(0.0, rider.getEyeHeight() - 0.30, 0.0);
            float open = smooth(blast);
            // The rays spin slowly with time and grow from a half size of 2 to 18.
            relative(PAINT, ExcaliburPaint.Sheet.TITAN_RAYS, centre,
                    cameraPosition, 2.0F + 16.0F * open, time * 0.04F, CORE,
                    strength * Math.min(1.0F, blast * 1.3F));
            // The glow grows from 1.5 to 9.5 and is always at full strength.
            relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, centre,
                    cameraPosition, 1.5F + 8.0F * open, 0.0F, CORE, strength);
        }
    }

    /**
     * The pillar: a column of light and bolts where the Titan forms, rising over
     * four ticks and fading out near its end.
     */
    private static void pillar(AttackTitanEntity titan, Vec3 cameraPosition, float time,
                               float strength) {
        Vec3 base = titan.position();

        // Below a hundredth of full strength, nothing is painted.
        float envelope = pillarEnvelope(time);
        if (envelope <= 0.01F) {
            return;
        }

        /*
         * The light leaps at the spikes and settles back, with a flicker that
         * changes every two ticks.
         */
        float spike = 0.0F;
        for (int moment : SPIKES) {
            // A triangle of reach 2.2 ticks around each spike. For example, time 26.1 is 1.1 from
            // spike 25, giving 0.5.
            spike = Math.max(spike, 1.0F - Math.min(1.0F, Math.abs(time - moment) / 2.2F));
        }
        // Changes every two ticks. For example, time 5.9 falls in generation 2.
        long generation = (long) Math.floor(time * 0.5);
        RandomSource flicker = RandomSource.create(titan.getId() * 977L + generation);
        // Envelope, times a flicker of 0.84 to 1.0, times up to 1.55 at a spike.
        float level = envelope * (0.84F + 0.16F * flicker.nextFloat()) * (1.0F + 0.55F * spike);
        float widen = 1.0F + 0.5F * spike;

        /* The column: a wide outer streak and a narrower middle one. */
        Vec3 top = base.add(0.0, PILLAR_HEIGHT, 0.0);
        // Positions are made relative to the camera. The column starts 0.5 blocks above the base,
        // with widths 5 and 2.4, each widened at a spike.
        PAINT.streak(ExcaliburPaint.Sheet.TITAN_BOLT,
                (float) (base.x - cameraPosition.x),
                (float) (base.y + 0.5 - cameraPosition.y),
                (float) (base.z - cameraPosition.z),
                (float) (top.x - cameraPosition.x),
                (float) (top.y - cameraPosition.y),
                (float) (top.z - cameraPosition.z),
                5.0F * widen, 0.0F, 1.0F,
                OUTER[0], OUTER[1], OUTER[2], strength * level * 0.11F);
        PAINT.streak(ExcaliburPaint.Sheet.TITAN_BOLT,
                (float) (base.x - cameraPosition.x),
                (float) (base.y + 0.5 - cameraPosition.y),
                (float) (base.z - cameraPosition.z),
                (float) (top.x - cameraPosition.x),
                (float) (top.y - cameraPosition.y),
                (float) (top.z - cameraPosition.z),
                2.4F * widen, 0.0F, 1.0F,
                MIDDLE[0], MIDDLE[1], MIDDLE[2], strength * level * 0.12F);


        /* The core: a pulsing glow at the base. */
        Vec3 ball = base.add(0.0, 1.0, 0.0);
        // A sine swell of up to 18% plus a random flicker of up to 12%.
        float pulse = 1.0F + 0.18F * Mth.sin(time * 0.9F) + 0.12F * flicker.nextFloat();
        relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, ball,
                cameraPosition, (2.5F + 1.2F * spike) * pulse, time * 0.03F, CORE,
                strength * Math.min(1.0F, level * 1.2F));
        relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, ball,
                cameraPosition, 6.0F * pulse, 0.0F, MIDDLE, strength * level * 0.7F);

        /* A wide, faint outer glow, left out where the paint flattens faint glows. */
        if (!ExcaliburPaint.flattensFaintGlow()) {
            // The widest glow, 12 blocks at its base size, in the outer colour.
            relative(PAINT, ExcaliburPaint.Sheet.TITAN_BALL, ball,
                     cameraPosition, 12.0F * pulse, 0.0F, OUTER, strength * level * 0.34F);
        }


        /*
         * Nine bolts up the column, the first three heavy, re-rolled with the
         * flicker.
         */
        int bolts = 9;
        // Each bolt's seed mixes the Titan, the flicker generation and the bolt index, so every
        // bolt keeps its shape for two ticks.
        for (int index = 0; index < bolts; index++) {
            RandomSource random = RandomSource.create(
                    titan.getId() * 7919L + generation * 131L + index * 17L);
            // The starting angle of the bolt's spiral around the column.
            float phase = random.nextFloat() * (float) (Math.PI * 2.0);
            boolean heavy = index < 3;
            // Heavy bolts keep close, at a radius of 1.1 to 2.2, while light ones spread to 1.7 to
            // 4.5.
            Vec3[] points = pillarPoints(random, base,
                    heavy ? 1.1 + random.nextDouble() * 1.1 : 1.7
                            + random.nextDouble() * 2.8,
                    phase);
            // Thickness is 0.62 to 0.92 for heavy bolts and 0.29 to 0.54 for light ones, widened
            // at a spike.
            float thick = (heavy ? 0.62F + random.nextFloat() * 0.30F : 0.29F + random.nextFloat() * 0.25F)
                    * widen;
            // The bolt tapers to 30% of its starting width.
            bolt(cameraPosition, points, thick, thick * 0.30F, strength * level, heavy);

            /*
             * Some fork partway up.
             */
            for (int fork = 6; fork < points.length - 6; fork++) {
                // Forks only branch from inner points, skipping six at each end, with a 10% chance
                // per point on heavy bolts and 5% on light ones.
                if (random.nextFloat() < (heavy ? 0.10F : 0.05F)) {
                    // The upward draw is centred below zero, so forks lean slightly downward.
                    Vec3 direction = new Vec3((random.nextDouble() - 0.5) * 2.0,
                            (random.nextDouble() - 0.6) * 1.2, (random.nextDouble() - 0.5) * 2.0).normalize();
                    bolt(cameraPosition, crooked(random, points[fork],
                                    direction, 3.0 + random.nextDouble() * 6.0, 3, 0.35),
                            thick * 0.5F, thick * 0.1F, strength * level * 0.9F, false);
                }
            }
        }

        /*
         * A burst of rays spreading out over the first twelve ticks.
         */
        if (time < 12.0F) {
            // The burst runs from 1 down to 0 over the first 12 ticks, while the rays widen from
            // 12 to 52, nine blocks up.
            float burst = 1.0F - time / 12.0F;
            relative(PAINT, ExcaliburPaint.Sheet.TITAN_RAYS, base.add(0.0, 9.0, 0.0),
                    cameraPosition, 12.0F + 40.0F * (1.0F - burst),
                    time * 0.02F, CORE, strength * burst);
        }

        /* Arcs from the column into the ground. */
        TitanLightning.groundArcs(PAINT, cameraPosition, titan.getId() + 1L, base,
                PILLAR_ARC_REACH, PILLAR_ARC_COUNT, time, PILLAR_ARC_HALF_WIDTH,
                strength * level, COLOURS);
    }

    /**
     * How much pillar there is at a given time: rising over the first four ticks,
     * fading out between ticks 74 and 96.
     */
    private static float pillarEnvelope(float time) {
        // Before the phase starts there is no pillar.
        if (time < 0.0F) {
            return 0.0F;
        }
        float rise = smooth(time / 4.0F);
        float fall = 1.0F - smooth((time - 74.0F) / 22.0F);
        // Time 2 gives rise 0.5. Time 85 gives fall 1 - smooth(0.5) = 0.5. From time 96 on the
        // result is 0.
        return rise * fall;
    }

    /**
     * A bolt's points, spiralling up the column and made jagged.
     */
    private static Vec3[] pillarPoints(RandomSource random, Vec3 base, double radius, float phase) {
        // Seven segments, so eight seed points from 0.5 up to 90.5 blocks.
        int coarse = 7;
        Vec3[] seed = new Vec3[coarse + 1];
        for (int i = 0; i <= coarse; i++) {
            double fraction = (double) i / coarse;
            /* narrower toward the top */
            double reach = radius * (1.0 - 0.45 * fraction) * Math.min(1.0, i / 1.5);
            // The angle turns 6 radians over the full height, just under one full turn. The first
            // point sits on the axis, because its reach is multiplied by zero, and the second sits
            // at two-thirds reach.
            double angle = phase + fraction * 6.0;
            // Each point sits at 0.8 of the reach along the spiral, plus a jitter of up to half
            // the reach on each axis.
            seed[i] = base.add(Math.cos(angle) * reach * 0.8 + (random.nextDouble() - 0.5) * reach,
                    0.5 + PILLAR_HEIGHT * fraction,
                    Math.sin(angle) * reach * 0.8 + (random.nextDouble() - 0.5) * reach);
        }
        return TitanLightning.jagged(random, seed, 0.9, 3);
    }

    /** Lightning following a short jog instead of a line. */
    private static Vec3[] crooked(RandomSource random, Vec3 from, Vec3 direction, double length,
                                  int levels, double wander) {
        // Three seeds: the start, a midpoint pushed up to wander × length ÷ 2 on each axis, and
        // the end. For example, length 2 with wander 0.25 shifts the midpoint by up to 0.25.
        return TitanLightning.jagged(random, new Vec3[]{
                from, from.add(direction.scale(length * 0.5))
                .add((random.nextDouble() - 0.5) * wander * length,
                        (random.nextDouble() - 0.5) * wander * length,
                        (random.nextDouble() - 0.5) * wander * length),
                from.add(direction.scale(length))}, wander * length * 0.4, levels);
    }

    /** A bolt through the current colours, sub-branching deeper for the heavy ones. */
    private static void bolt(Vec3 cameraPosition, Vec3[] points, float widthStart, float widthEnd,
                             float strength, boolean heavy) {
        // Seeded from the first point and the point count, so identical points get identical
        // branches. Heavy bolts branch two levels deep and others one.
        RandomSource branches = RandomSource.create(points[0].hashCode() * 31L + points.length);
        TitanLightning.bolt(PAINT, cameraPosition, branches, points,
                widthStart, widthEnd,
                strength, COLOURS, heavy ? 2 : 1, 1.0F);
    }

    /** One of the show's own sheets, at a place in the world, aimed face-on. */
    private static void relative(ExcaliburPaint paint, ExcaliburPaint.Sheet sheet, Vec3 at, Vec3 cameraPosition,
                                 float half, float spin, float[] colour, float strength) {
        // Subtracting the camera in double before narrowing to float keeps precision far from the
        // world origin.
        paint.billboard(sheet, (float) (at.x - cameraPosition.x),
                (float) (at.y - cameraPosition.y),
                (float) (at.z - cameraPosition.z),
                half, spin, colour[0], colour[1], colour[2], strength);
    }

    /** Drops all per-Titan bookkeeping when the world changes. */
    public static void clearForNewSession() {
        // The camera and PULL are left as they are. tick hands the camera back once the level or
        // player is null.
        STATES.clear();
        NEAR.clear();
    }
}
