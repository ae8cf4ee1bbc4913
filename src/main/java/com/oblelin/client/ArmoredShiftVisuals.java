/*
 * Plays the client-side sounds, particles, camera moves and drawn lightning for armored titans
 * near the local player, rebuilt each tick from each entity's replicated phase and move timers.
 * tick() gathers titans in range into NEAR and keeps one State per entity id in STATES. For each
 * titan it replays every phase tick since its last look through phaseCue, then runs the
 * living-body checks (move beats, plate stages, hardening, landings, footsteps) while the titan is
 * alive. The same tick drives the local player's cinematic: it saves and swaps the camera type,
 * sweeps yaw while forming, and eases the PULL pair that pull() blends for the frame. render()
 * depends on the NEAR list tick() last filled; it adds bolts and glow billboards for biting and
 * forming titans to the shared ExcaliburPaint batch and flushes it once per frame.
 */
package com.oblelin.client;

import com.oblelin.ArmoredTitanClientConfig;
import com.oblelin.ArmoredTitanConfig;
import com.oblelin.ClientConfig;
import com.oblelin.client.particle.TitanParticle;
import com.oblelin.client.render.ArmoredLook;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;
import com.oblelin.titan.ArmoredMove;
import com.oblelin.titan.ArmoredPlates;
import com.oblelin.titan.ArmoredShape;
import com.oblelin.titan.ArmoredTitanClientKey;
import com.oblelin.titan.ArmoredTitanKey;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The client half of the armored shift — replays each near titan's cues from
 * its replicated phase timer.
 *
 * Four things happen here:
 *
 * 1. The bite and the transform are watched and answered: the bite pose, the
 *    mouth blood when the teeth land, the strike as the titan forms.
 * 2. The living body's sounds and particles: footsteps, landings, attacks,
 *    breaking plates, hardening, steam.
 * 3. Our own view is pulled out while we shift into or ride a titan.
 * 4. The draw half paints the lightning and glows in one batch.
 */
public final class ArmoredShiftVisuals {

    /**
     * A single paint batch shared by every render call: render begins it, the biting and forming
     * helpers add bolts and billboards to it, and render flushes it once at the end of the frame.
     */
    private static final ExcaliburPaint PAINT = new ExcaliburPaint();

    /** Everything the shift has done and shown, per entity. */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /** Titans close enough to watch this tick, gathered once for every system. */
    private static final List<ArmoredTitanEntity> NEAR = new ArrayList<>();

    /** Last and current tick's camera pull-back, interpolated for render. */
    private static final float[] PULL = new float[2];

    /** How far from the viewer a body is still watched. */
    private static final double NEAR_RANGE = 300;

    /** Client ticks counted by tick(), so step can tell a body it also stepped on the tick before. */
    private static long clock;

    /** The camera we were using before the cinematic took it, to give it back. */
    private static CameraType savedCamera;

    /*
     * Three shades per bolt: a brown-orange edge around a gold middle, around a
     * near-white heart.
     */
    private static final float[] BOLT_OUTER = {1.0f, 0.52f, 0.08f};   // brown-orange edge
    private static final float[] BOLT_MIDDLE = {1.0f, 0.84f, 0.32f};  // gold
    private static final float[] BOLT_CORE = {1.0f, 0.99f, 0.90f};    // near-white heart
    /**
     * The bundled palette handed to the library strike and ground-arc calls; the per-bolt helper
     * builds its own Colours from the three arrays on each call.
     */
    private static final TitanLightning.Colours BOLT_COLOURS =
            new TitanLightning.Colours(BOLT_OUTER, BOLT_MIDDLE, BOLT_CORE);

    // ---- the strike -------------------------------------------------------------
    /** How far the strike drifts off a straight drop. */
    private static final double STRIKE_SWAY = 26.0;
    private static final float STRIKE_HALF_WIDTH = 1.2f;

    // ---- crackling bite arcs ----------------------------------------------------
    private static final double BITE_ARC_REACH = 8.0;
    /**
     * The arc count and half width passed to groundArcs while biting, together with the bite reach
     * above.
     */
    private static final int BITE_ARC_COUNT = 6;
    private static final float BITE_ARC_HALF_WIDTH = 0.08f;

    // ---- the pillar's ground arcs -----------------------------------------------
    private static final double PILLAR_ARC_REACH = 18.0;
    /**
     * The arc count and half width passed to groundArcs around the pillar base while forming,
     * together with the pillar reach above.
     */
    private static final int PILLAR_ARC_COUNT = 8;
    private static final float PILLAR_ARC_HALF_WIDTH = 0.24f;

    // ---- shockwaves -------------------------------------------------------------
    private static final double TRANSFORM_SHOCKWAVE_REACH = 22.0;
    /**
     * The shockwave reach used for the forming stomp, the dying thud and hard landings; the
     * ground-slam moves take their radius from config instead.
     */
    private static final double BODY_SHOCKWAVE_REACH = 12.0;
    /**
     * The edge colour for every stomp, landing and death shockwave; the transform strike's
     * shockwave uses the gold bolt middle instead.
     */
    private static final float[] DUST_EDGE = {0.95f, 0.88f, 0.75f};
    /**
     * Edge strengths passed with the shockwave: the transform strike uses the brighter value, and
     * every body stomp uses the dimmer one.
     */
    private static final float TRANSFORM_EDGE_STRENGTH = 0.75f;
    private static final float STOMP_EDGE_STRENGTH = 0.55f;

    /** Pale blue crystal. */
    private static final float[] CRYSTAL_OUTER = {0.42f, 0.70f, 1.0f};
    /**
     * The near-white crystal tint, locked on every glint and on about 40 percent of shattering
     * shards, with the rest taking the blue outer shade.
     */
    private static final float[] CRYSTAL_CORE = {0.88f, 0.97f, 1.0f};
    /**
     * Locked onto steam particles so the smoke type reads as steam; the dust shade below is locked
     * onto ground dust and impact puffs.
     */
    private static final float[] STEAM_COLOUR = {0.96f, 0.96f, 0.98f};
    private static final float[] DUST_COLOUR = {0.70f, 0.64f, 0.56f};

    /** When the teeth actually land during the bite. */
    private static final int BITE_AT = 14;
    /** When the sparks and arcs begin. */
    private static final int ARCS_FROM = 16;
    /** The bite's flash tick. */
    private static final int STRIKE_AT = 36;
    /** The bolt comes down from this high. */
    private static final double STRIKE_HEIGHT = 180;
    /** How long the lightning pillar lasts while forming. */
    private static final int PILLAR_TICKS = 96;
    /** Pillar flares: sparks, shake and a small flash. */
    private static final int[] PILLAR_FLARES = {0, 24, 48, 72};
    /** How long the steam column rises while forming. */
    private static final int STEAM_COLUMN_TICKS = 150;
    /** Into the formed roar. */
    private static final int FORMED_ROAR_AT = 144;

    /** Our own orbit around the forming body: one full turn. */
    private static final float ORBIT_TURNS = 1.0f;
    /** Volume levels of the shift's cues. */
    private static final float FULL_VOLUME = 1.0f;
    private static final float STEP_VOLUME = 0.8f;
    private static final float STEAM_VOLUME = 0.3f;
    private static final float CRYSTAL_VOLUME = 0.7f;
    private static final float PLATE_VOLUME = 0.8f;
    /**
     * The window after hardening in which glints repeat every other tick: 16 ticks gives eight
     * bursts, at ages 0, 2, and so on up to 14.
     */
    private static final int HARDEN_GLINT_TICKS = 16;

    /** The pitch tiers a cue lands on, lowest last. */
    private static final float DEEP_PITCH = 0.85f;
    /**
     * The lower pitch, kept for the heaviest cues: the heavy fist, the wall break, the death thud,
     * the crystal sounds and a demolished plate.
     */
    private static final float DEEPER_PITCH = 0.7f;
    /** Random pitch spread on footsteps and punches. */
    private static final float PITCH_SPREAD = 0.1f;

    /**
     * A static holder only; every member is static.
     */
    private ArmoredShiftVisuals() {
    }

    /*==================== shared behaviour toggles ======================*/

    /** The client effects strength. */
    private static float effects() {
        // Scales every drawn bolt and glow; render returns early when this is zero or below.
        return (float) ArmoredTitanClientConfig.number(ArmoredTitanClientKey.EFFECTS);
    }

    /** The titan particle setting times the global particle density. */
    private static float particles() {
        // Multiplied into every particle count before Math.round; for example, a setting of 0.5
        // with density 1.0 turns spark(..., 70, ...) into 35 sparks, and zero spawns none.
        return (float) (ArmoredTitanClientConfig.number(ArmoredTitanClientKey.PARTICLES) * ClientConfig.particleDensity());
    }

    /** How strong the camera flashes are. */
    private static float flashShare() {
        // Multiplies each flash strength passed to CameraVisuals.flash, so zero makes those
        // flashes zero strength.
        return (float) ArmoredTitanClientConfig.number(ArmoredTitanClientKey.FLASH);
    }

    /** Last and current tick's pull-back, interpolated for the render frame. */
    public static double pull(float partial) {
        // Blends last tick's pull (PULL[0]) toward this tick's (PULL[1]) by the frame partial; for
        // example, 2 and 4 at partial 0.5 give 3.
        return Mth.lerp(partial, PULL[0], PULL[1]);
    }

    /**
     * One state record per titan this client has watched, kept until the titan
     * leaves the world.
     */
    private static final class State {
        /** The phase the cues below were fired for. */
        TitanPhase phase;
        /** The phase-age the replay has already reached. */
        long handled = -1;
        /** The melee clip last started, so its timed beats can replay from it. */
        ArmoredMove action;
        /**
         * The start tick of the clip in action, then the last clip age whose beats were fired; -1
         * means none yet, so the replay starts at age 0.
         */
        long actionAt = -1;
        int actionHandled = -1;
        /** Ticks since the last footfall while a body walks or charges. */
        int stepTicks;
        /** Which foot lands next, so the pair lands alternately. */
        boolean leftFoot;
        /** Whether the rider's pose was already set for this phase. */
        boolean posed;
        /** Last-seen position, so footfalls key off actual movement. */
        Vec3 lastPosition;
        /** Per-plate stages last seen, to hear exactly the plate that changed. */
        int plateStages = -1;
        /** The harden tick last seen. */
        long hardenAt = -1;
        /** On the ground last tick. */
        boolean wasOnGround = true;
        /** Where the fall started, so a landing measures the drop. */
        double fallStartY;
        /** Our yaw when the orbit began, so it sweeps from any heading. */
        float orbitStartYaw;
        /** The clock on the last tick step ran for this body. */
        long seen = -1;
    }

    /**
     * Runs once per client tick. It shifts the pull pair, rebuilds NEAR, steps every near titan,
     * prunes the records of entities gone from the level, then runs the cinematic for the titan we
     * ride.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        clock++;
        // Must come before cinematic() updates PULL[1], so pull() blends from the previous tick's
        // value.
        PULL[0] = PULL[1];
        ClientLevel level = mc.level;
        LocalPlayer self = mc.player;
        // With no world or player, all per-entity records are dropped and any camera the cinematic
        // took is restored, so leaving a world never strands the view in third person.
        if (level == null || self == null) {
            STATES.clear();
            NEAR.clear();
            giveCameraBack(mc);
            return;
        }

        NEAR.clear();
        // Titans within 300 blocks of the player's box on every axis. render draws from this same
        // list, so a titan outside it gets no lightning either.
        NEAR.addAll(level.getEntitiesOfClass(ArmoredTitanEntity.class,
                self.getBoundingBox().inflate(NEAR_RANGE)));

        // The titan the local player rides, if any; only that titan gets the flashes, the orbit
        // and the cinematic.
        ArmoredTitanEntity mine = self.getVehicle() instanceof ArmoredTitanEntity m ? m : null;
        long now = level.getGameTime();
        for (ArmoredTitanEntity titan : NEAR) {
            step(titan, mine == titan, now);
        }
        // Records survive while a titan is out of range but still in the level, so it keeps its
        // phase record when it returns; a record goes only once its id no longer resolves to an
        // entity.
        STATES.keySet().removeIf(id -> level.getEntity(id) == null);
        // The look's per-entity records are trimmed to the same id set, so both maps forget a
        // titan on the same tick.
        ArmoredLook.keepOnly(STATES.keySet());

        // Runs after every titan is stepped. With mine null it releases the camera and eases the
        // pull back toward zero.
        cinematic(mc, mine, now);
    }

    private static void step(ArmoredTitanEntity titan, boolean mine, long now) {
        // A new record starts with phase null, which the block below treats as a titan first seen
        // partway through a phase.
        State state = STATES.computeIfAbsent(titan.getId(), id -> new State());
        TitanPhase phase = titan.phase();
        // Ticks since the replicated phase start. If the start lies ahead of the client clock,
        // this is negative and the replay loop below does nothing.
        long age = now - titan.phaseAt();

        if (state.phase != phase) {
            // A phase change we watched replays from its start; a body first
            // seen mid-phase only catches its last couple of ticks.
            boolean firstPhase = state.phase == null;
            state.phase = phase;
            // For example, a titan first seen 40 ticks into forming gets handled 38, so only ages
            // 39 and 40 fire. A change we watched sets -1, so the replay runs from age 0. For a
            // first sighting at age 1 or less, Math.max also keeps -1.
            state.handled = firstPhase ? Math.max(-1, age - 2) : -1;
            // Clearing the clip makes alive() restart beat tracking in the new phase, and clearing
            // posed sets the rider's pose again for it.
            state.action = null;
            state.posed = false;
            if (phase == TitanPhase.FORMING && mine) {
                // Stores the player's heading as forming begins, so the orbit turns a full circle
                // from wherever the player faced.
                state.orbitStartYaw = Minecraft.getInstance().player.getYRot();
            }
        }
        // A body not stepped on the previous tick, such as one back in range, replays like a first
        // sighting: only its last couple of ticks.
        if (state.seen != clock - 1) {
            state.handled = Math.max(state.handled, age - 2);
        }
        state.seen = clock;
        // The bite pose for the rider, set once per phase.
        if (!state.posed && rider(titan) != null) {
            // Marked before the clip calls, so the pose is set at most once per phase, and only
            // once a player rider is present.
            state.posed = true;
            // Only the biting phase plays the bite clip. Every other phase stops the rider's clip,
            // which also ends the bite once the phase moves on.
            if (phase == TitanPhase.BITING) {
                TitanAnimations.play(rider(titan), "attack_titan_bite");
            } else {
                TitanAnimations.stop(rider(titan));
            }
        }

        // Replay every phase tick since we last looked, so no cue is skipped.
        for (long a = state.handled + 1; a <= age; a++) {
            // Each integer age fires once, so exact-tick cues such as age == 80 still play when
            // ticks are skipped or the client lags.
            phaseCue(titan, phase, (int) a, mine);
        }
        // Recorded even when the loop ran zero times; a negative age is stored as -1, so the loop
        // starts at age 0 once the phase begins.
        state.handled = Math.max(-1, age);

        if (phase == TitanPhase.ALIVE) {
            // The living-body cues need the per-entity record for their last-seen values, so the
            // state is passed along.
            alive(titan, state, now, mine);
        }
        if (phase == TitanPhase.FORMING && mine) {
            // Only the local player's own forming titan turns the view; observers of other titans
            // are untouched.
            orbit(state, age);
        }
    }

    private static Player rider(ArmoredTitanEntity titan) {
        // Only a Player as first passenger counts; any other passenger yields null, and
        // rider-based cues are skipped.
        return titan.getFirstPassenger() instanceof Player p ? p : null;
    }

    /*===================== cues per phase ==============================*/

    private static void phaseCue(ArmoredTitanEntity titan, TitanPhase phase, int age, boolean mine) {
        Vec3 feet = titan.position();
        double height = ArmoredShape.heightBlocks();
        // Each branch tests the age against fixed ticks or schedules. Because step() passes each
        // age once, every cue fires at most once per phase.
        switch (phase) {
            case BITING -> {
                Player rider = rider(titan);
                // The mouth blood fires at age 14, and only with a rider present.
                if (age == BITE_AT && rider != null) {
                    bite(rider);
                }
                // crackling sparks at the feet and a widening ring of glints
                if (age >= ARCS_FROM && age % 3 == 0) {
                    // Every third tick from age 16 the ring widens by 0.12 per tick; for example,
                    // the radius is 2.5 at age 16 and 2.5 + 12 × 0.12 = 3.94 at age 28.
                    spark(feet.add(0, 0.2, 0), 6, 0.35f);
                    groundGlints(feet, 2.5 + (age - ARCS_FROM) * 0.12, 3);
                }
                // Age 34: the shift sound, two ticks ahead of the flash, on the same tick render
                // starts drawing the strike.
                if (age == STRIKE_AT - 2) {
                    sound(feet, ModSounds.ATTACK_TITAN_SHIFT.get(), FULL_VOLUME, DEEP_PITCH);
                }
                // The flash lands at age 36, only for the rider's own client view, scaled by the
                // flash setting.
                if (age == STRIKE_AT && mine) {
                    CameraVisuals.flash(FULL_VOLUME * flashShare(), 22);
                }
            }
            case FORMING -> {
                // Forming age 0 is where biting hands over, so the rider's bite clip is stopped
                // and the transform strike plays here.
                if (age == 0) {
                    // The bite ends and the strike lands.
                    Player rider = rider(titan);
                    if (rider != null) {
                        TitanAnimations.stop(rider);
                    }
                    strike(titan, feet);
                }

                // ---- pillar flares ----
                if (ArmoredMove.isAt(PILLAR_FLARES, age) && age > 0) {
                    // Flares at ages 24, 48 and 72. The 0 entry is excluded by age > 0 because age
                    // 0 already carries the full strike.
                    spark(feet.add(0, height * 0.4, 0), 70, 1.2f);
                    shake(feet, 1.6f, 90, 14);
                    if (mine) {
                        CameraVisuals.flash(0.18f * flashShare(), 6);
                    }
                }

                // ---- the steam column ----
                if (age < STEAM_COLUMN_TICKS) {
                    // Fires every tick below 150, so the steam column outlasts the 96-tick pillar.
                    steamColumn(titan, age);
                }
                if (ArmoredMove.isAt(ArmoredMove.FORM_UP_STEAM, age)) {
                    sound(feet.add(0, height * 0.4, 0), ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, DEEP_PITCH);
                }

                // ---- crystal growth ----
                if (age == 80) {
                    // Age 80 opens crystal growth with one large burst of 140 glints scaled by the
                    // particle setting.
                    sound(feet.add(0, height * 0.5, 0), SoundEvents.AMETHYST_CLUSTER_PLACE,
                            CRYSTAL_VOLUME, DEEPER_PITCH);
                    bodyGlints(titan, 140);
                }
                // Ages 84 through 108 in steps of 4, seven smaller bursts, keep the crystal
                // glinting until the shatter at 112.
                if (age > 80 && age < 112 && age % 4 == 0) {
                    bodyGlints(titan, 16);
                }
                // ---- crystal shatter ----
                if (age == 112) {
                    // Age 112: the crystal breaks, with shards thrown from mid-height, a shake,
                    // and a flash for the rider.
                    sound(feet.add(0, height * 0.5, 0), SoundEvents.AMETHYST_CLUSTER_BREAK,
                            CRYSTAL_VOLUME, DEEPER_PITCH);
                    crystalShards(feet.add(0, height * 0.5, 0), 90, 0.9f);
                    shake(feet, 1.4f, 80, 12);
                    if (mine) {
                        CameraVisuals.flash(0.25f * flashShare(), 8);
                    }
                }
                // ---- the stomp ----
                if (age == 140) {
                    // Age 140: the formed body's stomp, with dust, rubble and a shockwave of the
                    // body reach.
                    sound(feet, ModSounds.ATTACK_TITAN_STOMP.get(), FULL_VOLUME, DEEP_PITCH);
                    shake(feet, 2.4f, 120, 24);
                    groundDust(feet, 70, 9.0f);
                    rubble(titan.level(), feet, 40, 6.0f, 0.7f);
                    TitanGround.shockwave(titan.level(), feet, BODY_SHOCKWAVE_REACH,
                            particles(), DUST_EDGE, STOMP_EDGE_STRENGTH);
                }
                // ---- the formed roar ----
                if (age == FORMED_ROAR_AT) {
                    // Age 144: the roar, heard from the head point rather than the feet.
                    sound(ArmoredShape.headPoint(feet, titan.yBodyRot), ModSounds.ATTACK_TITAN_ROAR.get(),
                            FULL_VOLUME, DEEP_PITCH);
                    shake(feet, 2.0f, 140, 50);
                }
            }
            case DYING -> {
                // billowing steam off the collapsing body
                if (age >= 10 && age % 3 == 0) {
                    // From age 10, every third tick, steam billows from a disc whose radius is 0.3
                    // of the standing height.
                    bodySteam(titan, 7, (float) (height * 0.3));
                }
                if (ArmoredMove.isAt(ArmoredMove.DEATH_STEAM, age)) {
                    sound(feet.add(0, 4, 0), ModSounds.ATTACK_TITAN_STEAM_PUFF.get(), STEAM_VOLUME, DEEP_PITCH);
                }
                // Age 50: the collapse lands, at the deeper pitch and with less rubble than a
                // forming stomp.
                if (age == 50) {
                    sound(feet, ModSounds.ATTACK_TITAN_STOMP.get(), FULL_VOLUME, DEEPER_PITCH);
                    shake(feet, 2.4f, 120, 26);
                    groundDust(feet, 70, 9.0f);
                    rubble(titan.level(), feet, 30, 5.0f, 0.5f);
                    TitanGround.shockwave(titan.level(), feet, BODY_SHOCKWAVE_REACH,
                            particles(), DUST_EDGE, STOMP_EDGE_STRENGTH);
                }
            }
            case CORPSE -> {
                // Steam every other tick for as long as the corpse phase lasts; there is no end
                // age.
                if (age % 2 == 0) {
                    bodySteam(titan, 8, (float) (height * 0.35));
                }
                // The age wraps modulo ArmoredMove.CORPSE.length, so the steam sound's schedule
                // repeats while the body lies there.
                if (ArmoredMove.isAt(ArmoredMove.CORPSE_STEAM, age % ArmoredMove.CORPSE.length)) {
                    sound(feet.add(0, 4, 0), ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, DEEP_PITCH);
                }
            }
            default -> {
            }
        }
    }

    /*===================== the living body ==============================*/

    private static void alive(ArmoredTitanEntity titan, State st, long now, boolean mine) {
        Vec3 feet = titan.position();
        ArmoredMove move = titan.move();

        // a fresh move replays its timed beats from the start
        long moveAt = titan.moveAt();
        // The age of the current move clip, measured from the replicated move start tick.
        int age = (int) (now - moveAt);
        // Only non-loop moves inside their active ticks have beats. A start tick ahead of the
        // client clock gives a negative age and is ignored.
        if (move.kind != ArmoredMove.Kind.LOOP && age >= 0 && age < move.activeTicks()) {
            // A different move, or a new start tick for the same move, restarts the beat count, so
            // repeating an attack replays its beats.
            if (st.action != move || st.actionAt != moveAt) {
                st.action = move;
                st.actionAt = moveAt;
                st.actionHandled = -1;
            }
            // Fires each clip age once. Each age goes through ArmoredMove.clipTick before
            // actionCue compares it with the fixed beats.
            for (int t = st.actionHandled + 1; t <= age; t++) {
                actionCue(titan, move, ArmoredMove.clipTick(t));
            }
            st.actionHandled = age;
        }

        // Plate and harden checks run every alive tick whatever move is playing, so damage and
        // hardening are heard during attacks too.
        platesChanged(titan, st);
        guardChanged(titan, st, now);
        landing(titan, st, feet);
        // Receives the clip age from above even for loop moves; footsteps uses it only to tell
        // whether a clip is active.
        footsteps(titan, st, feet, move, age, now);
    }

    /**
     * One heavy footfall per step: sound, shake and dust, plus rubble and
     * sparks while charging. Driven by measured movement, so a foot only lands
     * when the body moved.
     */
    private static void footsteps(ArmoredTitanEntity titan, State st, Vec3 feet, ArmoredMove move, int age, long now) {
        Vec3 last = st.lastPosition;
        // Stored on every call, so movement is measured over exactly one tick.
        st.lastPosition = feet;

        boolean charging = titan.isCharging(now);
        // Walking footfalls pause while a timed clip plays, but charging still steps.
        boolean clipping = move.kind != ArmoredMove.Kind.LOOP && age < move.activeTicks();
        // No last position, as on first sight, counts as no movement.
        double moved2 = last == null ? 0 : feet.subtract(last).horizontalDistanceSqr();
        // 0.0025 is 0.05 squared, so walking means more than 0.05 blocks per tick horizontally
        // while on the ground.
        boolean walking = last != null && titan.onGround() && moved2 > 0.0025 && !clipping;

        // Resetting the counter makes a resumed walk wait a full interval before its first
        // footfall.
        if (!walking && !charging) {
            st.stepTicks = 0;
            return;
        }
        // Charging steps every 8 ticks, sprinting every 12, walking every 24; for example, a walk
        // lands a foot on its 24th moving tick.
        int interval = charging ? 8 : titan.isSprinting() ? 12 : 24;
        if (++st.stepTicks < interval) {
            return;
        }
        st.stepTicks = 0;
        // Flipped before use, so feet alternate, and the first footfall after a new record uses
        // true.
        st.leftFoot = !st.leftFoot;
        Vec3 foot = ArmoredShape.footPoint(feet, titan.yBodyRot, st.leftFoot);
        if (charging) {
            // A charge step is at full volume with a pitch from 0.85 up to 0.95, plus rubble and
            // sparks.
            sound(foot, ModSounds.ATTACK_TITAN_STEP.get(), FULL_VOLUME, DEEP_PITCH + titan.getRandom().nextFloat() * PITCH_SPREAD);
            shake(foot, 1.6f, 70, 10);
            groundDust(foot, 26, 5.0f);
            rubble(titan.level(), foot, 14, 3.0f, 0.55f);
            // Sparks 2 blocks ahead of a shoulder point, at the front of the charge.
            spark(ArmoredShape.shoulderPoint(feet, titan.yBodyRot, false)
                    .add(TitanShape.forward(titan.yBodyRot).scale(2.0)), 8, 0.4f);
        } else {
            sound(foot, ModSounds.ATTACK_TITAN_STEP.get(), STEP_VOLUME, DEEP_PITCH + titan.getRandom().nextFloat() * PITCH_SPREAD);
            shake(foot, 0.9f, 60, 8);
            groundDust(foot, 12, 4.0f);
        }
    }

    /**
     * Landing after a fall: a thud, ground dust, rubble and the ground ring —
     * only when the drop reaches the configured height, so a short hop stays
     * quiet.
     */
    private static void landing(ArmoredTitanEntity titan, State st, Vec3 feet) {
        boolean ground = titan.onGround();
        // Leaving the ground records the take-off height as the measure for the drop.
        if (st.wasOnGround && !ground) {
            st.fallStartY = feet.y;
        }
        // On touchdown the drop is take-off height minus landing height, not the apex. For
        // example, falling from y 80 to 70 gives 10, which cues only if LAND_FALL_BLOCKS is 10 or
        // less. Landing higher than take-off gives a negative drop.
        if (!st.wasOnGround && ground) {
            double drop = st.fallStartY - feet.y;
            if (drop >= ArmoredTitanConfig.number(ArmoredTitanKey.LAND_FALL_BLOCKS)) {
                sound(feet, ModSounds.ATTACK_TITAN_STOMP.get(), FULL_VOLUME, DEEP_PITCH);
                shake(feet, 2.2f, 100, 20);
                groundDust(feet, 60, 8.0f);
                rubble(titan.level(), feet, 30, 5.0f, 0.6f);
                TitanGround.shockwave(titan.level(), feet, BODY_SHOCKWAVE_REACH,
                        particles(), DUST_EDGE, STOMP_EDGE_STRENGTH);
            }
        }
        // Saved last, so the next tick compares against this tick's ground state.
        st.wasOnGround = ground;
    }

    /** The timed beats of a melee move: wind-ups, the roar, and each impact. */
    private static void actionCue(ArmoredTitanEntity titan, ArmoredMove move, int tick) {
        Vec3 feet = titan.position();
        float yaw = titan.yBodyRot;
        Vec3 forward = TitanShape.forward(yaw);
        double height = ArmoredShape.heightBlocks();
        RandomSource random = titan.getRandom();
        // Heavy fist timeline: a chime at 4, glint bursts on even ticks 6 to 14, and shards shed
        // at tick 30, separate from the impact cue.
        if (move == ArmoredMove.HEAVY_FIST) {
            // crystal gathering on the fist, then shed after the blow
            Vec3 fist = ArmoredShape.handPoint(feet, yaw, false);
            // The fist point is taken from the hand point on every beat.
            if (tick == 4) {
                sound(fist, SoundEvents.AMETHYST_BLOCK_CHIME, CRYSTAL_VOLUME, DEEP_PITCH);
            }
            // Five glint bursts, on ticks 6, 8, 10, 12 and 14.
            if (tick > 4 && tick <= 14 && tick % 2 == 0) {
                crystalGlints(fist, 10, 1.6f);
            }
            if (tick == 30) {
                // The shed shards appear REACH blocks ahead at 0.42 of body height, where the blow
                // landed.
                Vec3 thrown = feet.add(forward.scale(ArmoredTitanConfig.number(ArmoredTitanKey.REACH)))
                        .add(0, height * 0.42, 0);
                sound(thrown, SoundEvents.AMETHYST_CLUSTER_BREAK, CRYSTAL_VOLUME, DEEP_PITCH);
                crystalShards(thrown, 70, 0.7f);
            }
        }
        // The roar fires on the move's first impact tick.
        if (move == ArmoredMove.ROAR && tick == move.impacts[0]) {
            Vec3 head = ArmoredShape.headPoint(feet, yaw);
            sound(head, ModSounds.ATTACK_TITAN_ROAR.get(), FULL_VOLUME, DEEP_PITCH);
            shake(feet, 2.2f, 140, 46);
            roarBreath(head, forward, 30);
        }
        // After the roar, a smaller breath every third tick for the next 25 ticks.
        if (move == ArmoredMove.ROAR && tick > move.impacts[0] && tick < move.impacts[0] + 26 && tick % 3 == 0) {
            roarBreath(ArmoredShape.headPoint(feet, yaw), forward, 6);
        }
        // The beats above play on any tick; the hit switch below only plays on the move's impact
        // ticks.
        if (!move.impactsAt(tick)) {
            return;
        }
        switch (move.hit) {
            case FIST -> {
                // the second impact is the other fist
                boolean left = ArmoredMove.indexIn(move.impacts, tick) == 1;
                // The fist lands REACH blocks ahead at 0.45 of body height, offset 1.2 blocks
                // along the perpendicular (-z, x); impact index 1 takes the opposite side.
                Vec3 fist = feet.add(forward.scale(ArmoredTitanConfig.number(ArmoredTitanKey.REACH)))
                        .add(0, height * 0.45, 0)
                        .add(new Vec3(-forward.z, 0, forward.x).scale(left ? -1.2 : 1.2));
                sound(fist, ModSounds.ATTACK_TITAN_PUNCH.get(), FULL_VOLUME, DEEP_PITCH + random.nextFloat() * PITCH_SPREAD);
                shake(fist, 1.1f, 60, 8);
                spark(fist, 26, 0.6f);
                impactPuff(fist, 14);
            }
            case HEAVY_FIST -> {
                Vec3 fist = feet.add(forward.scale(ArmoredTitanConfig.number(ArmoredTitanKey.REACH)))
                        .add(0, height * 0.42, 0);
                sound(fist, ModSounds.ATTACK_TITAN_PUNCH.get(), FULL_VOLUME, DEEPER_PITCH);
                shake(fist, 2.8f, 120, 22);
                crystalShards(fist, 50, 0.8f);
                spark(fist, 60, 1.1f);
                impactPuff(fist, 40);
                groundDust(feet.add(forward.scale(ArmoredTitanConfig.number(ArmoredTitanKey.REACH))), 30, 7.0f);
            }
            case GROUND -> {
                // The stomp move lands at a foot point; every other ground hit lands at the body's
                // feet.
                Vec3 foot = move == ArmoredMove.STOMP ? ArmoredShape.footPoint(feet, yaw, false) : feet;
                sound(foot, ModSounds.ATTACK_TITAN_STOMP.get(), FULL_VOLUME, DEEP_PITCH);
                shake(foot, 2.6f, 120, 24);
                groundDust(foot, 80, 11.0f);
                rubble(titan.level(), foot, 46, 7.0f, 0.75f);
                // The shockwave radius comes from STOMP_RADIUS, not the fixed body reach.
                TitanGround.shockwave(titan.level(), foot, ArmoredTitanConfig.number(ArmoredTitanKey.STOMP_RADIUS),
                        particles(), DUST_EDGE, STOMP_EDGE_STRENGTH);
                spark(foot.add(0, 0.4, 0), 30, 0.7f);
            }
            case WALL_BREAK -> {
                // The wall break lands WALL_BREAK_REACH blocks ahead, with the largest shake, dust
                // and rubble in this file.
                Vec3 ground = feet.add(forward.scale(ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_REACH)));
                sound(ground, ModSounds.ATTACK_TITAN_STOMP.get(), FULL_VOLUME, DEEPER_PITCH);
                shake(ground, 3.4f, 160, 32);
                groundDust(ground, 120, 14.0f);
                rubble(titan.level(), ground, 110, 9.0f, 1.3f);
                TitanGround.shockwave(titan.level(), ground,
                        ArmoredTitanConfig.number(ArmoredTitanKey.WALL_BREAK_RADIUS), particles(), DUST_EDGE,
                        STOMP_EDGE_STRENGTH);
                spark(ground.add(0, 0.6, 0), 60, 1.2f);
                impactPuff(ground.add(0, 1.0, 0), 50);
            }
            default -> {
            }
        }
    }

    /**
     * Crystal sound, shake and glints when the titan hardens.
     */
    private static void guardChanged(ArmoredTitanEntity titan, State st, long now) {
        long at = titan.hardenAt();
        // Any change to the replicated harden tick is recorded, but the sound and shake play only
        // when it is positive and under 4 ticks old, so a stale value seen late stays silent.
        if (at != st.hardenAt) {
            st.hardenAt = at;
            if (at > 0 && now - at < 4) {
                sound(titan.position().add(0, ArmoredShape.heightBlocks() * 0.5, 0),
                        SoundEvents.AMETHYST_CLUSTER_PLACE, CRYSTAL_VOLUME, DEEP_PITCH);
                shake(titan.position(), 1.0f, 60, 10);
            }
        }
        // Outside the change test, so glints continue on even ages through the 16-tick window
        // after hardening.
        if (at > 0 && now - at < HARDEN_GLINT_TICKS && (now - at) % 2 == 0) {
            bodyGlints(titan, 30);
        }
    }

    /**
     * One voice per changed plate: a knock for the first damage, a crack for
     * the second, chips, dust and steam when the plate comes off, and a crystal
     * chime when it grows back.
     */
    private static void platesChanged(ArmoredTitanEntity titan, State st) {
        // Every zone's stage is packed into one int and read back per zone through
        // ArmoredPlates.stage.
        int now = titan.plateStages();
        // The -1 sentinel means no record yet.
        if (st.plateStages < 0) {
            st.plateStages = now; // first sight records, never replays history
            return;
        }
        // The common case, no change, returns before any per-zone work.
        if (now == st.plateStages) {
            return;
        }
        Vec3 feet = titan.position();
        long nowTick = titan.level().getGameTime();
        for (ArmoredPlates.Zone zone : ArmoredPlates.Zone.values()) {
            int before = ArmoredPlates.stage(st.plateStages, zone);
            int after = ArmoredPlates.stage(now, zone);
            if (before == after) {
                continue;
            }
            // let the look know this panel changed
            ArmoredLook.noteChange(titan.getId(), zone, after, nowTick);
            // Each cue is placed at the zone's middle point for the current body yaw.
            Vec3 at = zone.middle(feet, titan.yBodyRot);
            // Adds 0 to 0.2 to each plate sound's pitch so repeated hits vary.
            float spread = titan.getRandom().nextFloat() * 0.2f;
            // Only a step from 0 to 1 knocks. A new stage of 2, 3 or 0 plays its own voice
            // whatever came before, so a jump from 0 straight to 3 plays only the demolished cue.
            if (after == 1 && before == 0) {
                // first hit: a hollow knock
                sound(at, SoundEvents.DEEPSLATE_HIT, PLATE_VOLUME, 1.0f + spread);
                // The knock throws a few sparks and sandstone chips at the zone.
                spark(at, 14, 0.4f);
                plateChips(titan.level(), at, 8);
            } else if (after == 2) {
                // second hit: the crack goes through
                sound(at, SoundEvents.DEEPSLATE_BREAK, PLATE_VOLUME, DEEP_PITCH + spread);
                // The crack throws more chips than the knock, plus a small dust puff.
                spark(at, 24, 0.5f);
                plateChips(titan.level(), at, 20);
                impactPuff(at, 6);
            } else if (after == 3) {
                // demolished: chips, dust, a steam blast
                sound(at, SoundEvents.DEEPSLATE_BREAK, FULL_VOLUME, DEEPER_PITCH + spread);
                // The demolished plate gives the biggest chip burst, a steam vent and a light
                // shake.
                plateChips(titan.level(), at, 60);
                impactPuff(at, 18);
                steamAt(at, 12);
                shake(at, 0.8f, 40, 8);
            } else if (after == 0) {
                // restored: the plate grows back in crystal
                sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, CRYSTAL_VOLUME, DEEP_PITCH);
                // Regrowth vents steam and scatters crystal glints over a 2.6-block cube.
                steamAt(at, 22);
                crystalGlints(at, 24, 2.6f);
            }
        }
        // Saved after all zones are handled, so the next change compares against this tick.
        st.plateStages = now;
    }

    private static void orbit(State st, long age) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The yaw sweep only runs with the cinematic enabled.
        if (player == null || !ArmoredTitanClientConfig.flag(ArmoredTitanClientKey.CINEMATIC)) {
            // The orbit needs the local player and the cinematic flag.
            return;
        }
        // For example, at half of FORM_UP_TICKS, smooth(0.5) = 0.5, so the yaw is start + 180.
        // Past the end, t clamps to 1, a full turn.
        float t = smooth((float) age / ArmoredShape.FORM_UP_TICKS);
        float yaw = st.orbitStartYaw + 360f * t * ORBIT_TURNS;
        player.setYRot(yaw);
        // Setting the previous-tick yaw too stops the view from interpolating back across the
        // forced turn.
        player.yRotO = yaw;
    }

    /*===================== cue bodies ===================================*/

    /** Blood from the mouth as the teeth close. */
    private static void bite(Player rider) {
        // The mouth point, 0.3 ahead of and 0.3 below the rider's eyes, at the current tick.
        Vec3 at = mouthPoint(rider, 1.0f);
        RandomSource random = rider.getRandom();
        double yawRad = Math.toRadians(rider.yBodyRot);
        // Forward from body yaw, in the game's facing convention: yaw 0 faces +z.
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        // 36 blood drops before the particle scale; each goes 0.18 forward, up to 0.09 off to
        // either side, and rises 0.05 to 0.23.
        int count = Math.round(36 * particles());
        for (int i = 0; i < count; i++) {
            // burst forward and off to either side
            double spread = 0.18;
            Particle p = spawn(ModParticles.TITAN_BLOOD.get(),
                    at.x, at.y - 0.1, at.z,
                    forward.x * 0.18 + (random.nextDouble() - 0.5) * spread,
                    0.05 + random.nextDouble() * 0.18,
                    forward.z * 0.18 + (random.nextDouble() - 0.5) * spread);
            if (p != null) {
                // spawn can return null, so only a created particle is resized.
                p.scale(0.8f + random.nextFloat() * 0.4f);
            }
        }
        spark(at, 18, 0.12f);
    }

    private static Vec3 mouthPoint(Player rider, float partial) {
        // Interpolates body yaw across the partial tick; bite passes 1.0, which uses the current
        // yaw.
        double yawRad = Math.toRadians(Mth.rotLerp(partial, rider.yBodyRotO, rider.yBodyRot));
        Vec3 p = rider.getPosition(partial);
        return new Vec3(
                p.x - Math.sin(yawRad) * 0.3,
                p.y + rider.getEyeHeight() - 0.3,
                p.z + Math.cos(yawRad) * 0.3);
    }

    /** The transformation strike: a ring of smoke, rubble, a shockwave, sparks and shake. */
    private static void strike(ArmoredTitanEntity titan, Vec3 feet) {
        // Seeded from the feet position, so a strike at the same spot always scatters the same
        // way.
        RandomSource random = RandomSource.create(feet.hashCode());
        // The blast radius only sets the shake's reach, at nine times the radius; for example, 10
        // gives 90.
        double radius = ArmoredTitanConfig.number(ArmoredTitanKey.BLAST_RADIUS);
        int count = Math.round(200 * particles());
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Smoke starts 1 to 5 blocks out on a ring and flies outward at 0.9 to 2.7.
            double dist = 1.0 + random.nextDouble() * 4.0;
            double speed = 0.9 + random.nextDouble() * 1.8;
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    feet.x + Math.cos(angle) * dist, feet.y + 0.8, feet.z + Math.sin(angle) * dist,
                    Math.cos(angle) * speed, 0.08 + random.nextDouble() * 0.35, Math.sin(angle) * speed);
            if (p instanceof TitanParticle t) {
                t.scale(0.9f + random.nextFloat() * 0.9f);
                t.setLifetime(50 + random.nextInt(40));
                t.liftOffGround(); // grey pressure rolls across the ground
            }
        }
        rubble(titan.level(), feet, 120, 6.0f, 1.6f);
        // The transform shockwave uses the gold bolt middle as its edge colour, unlike the dusty
        // body stomps.
        TitanGround.shockwave(titan.level(), feet, TRANSFORM_SHOCKWAVE_REACH,
                particles(), BOLT_MIDDLE, TRANSFORM_EDGE_STRENGTH);
        spark(feet.add(0, 1.5, 0), 200, 1.8f);
        shake(feet, 4.5f, (float) (radius * 9.0), 70);
    }

    private static void steamColumn(ArmoredTitanEntity titan, int age) {
        Vec3 feet = titan.position();
        // The seed mixes in the age, so each tick's puffs differ yet stay reproducible.
        RandomSource random = RandomSource.create(feet.hashCode() + age * 613L);
        // fade stays at 1 until age 100, then drops 0.02 per tick to its 0.2 floor at 140; for
        // example, age 125 gives 0.5.
        float fade = Mth.clamp(1.0f - (age - 100) / 50.0f, 0.2f, 1.0f);
        // The column height grows with age: 0.3 of body height until age 18, full height at 60,
        // capped at 1.2 from age 72.
        double height = ArmoredShape.heightBlocks() * Mth.clamp(age / 60.0f, 0.3f, 1.2f);
        // Adding a random 0 to 1 before rounding dithers fractional counts; for example, 6 × 1 ×
        // 0.5 = 3.0 plus 0.7 rounds to 4.
        int count = Math.round(6 * particles() * fade + random.nextFloat());
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Puffs start 1 block out plus up to 0.6 of body width, rising 0.25 to 0.55 with a
            // slight outward drift.
            double dist = 1.0 + random.nextDouble() * ArmoredShape.widthBlocks() * 0.6;
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    feet.x + Math.cos(angle) * dist, feet.y + random.nextDouble() * height, feet.z + Math.sin(angle) * dist,
                    Math.cos(angle) * 0.06, 0.25 + random.nextDouble() * 0.3, Math.sin(angle) * 0.06);
            if (p instanceof TitanParticle t) {
                t.scale(0.9f + random.nextFloat() * 0.8f);
                t.setLifetime(40 + random.nextInt(30));
                t.lock(STEAM_COLOUR[0], STEAM_COLOUR[1], STEAM_COLOUR[2]);
            }
        }
    }

    /** A sparse crackle just along the ground ring. */
    private static void groundGlints(Vec3 feet, double radius, int count) {
        // The radius is in the seed, so each widening ring scatters differently.
        RandomSource random = RandomSource.create(feet.hashCode() + (long) (radius * 1000));
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            spawn(ModParticles.TITAN_SPARK.get(),
                    feet.x + Math.cos(angle) * radius, feet.y + 0.1, feet.z + Math.sin(angle) * radius,
                    0, 0.05 + random.nextDouble() * 0.12, 0);
        }
    }

    /** Crystal glints scattered across the whole body. */
    private static void bodyGlints(ArmoredTitanEntity titan, int count) {
        RandomSource random = titan.getRandom();
        Vec3 feet = titan.position();
        double height = ArmoredShape.heightBlocks();
        double width = ArmoredShape.widthBlocks() * 0.7;
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            // random angle around, any height
            double angle = random.nextDouble() * Math.PI * 2;
            // The radius is between half and all of 0.7 body width, at any height up to 95
            // percent.
            double dist = width * (0.5 + random.nextDouble() * 0.5);
            Vec3 at = feet.add(Math.cos(angle) * dist, random.nextDouble() * height * 0.95, Math.sin(angle) * dist);
            crystalGlint(at, random, 0.02);
        }
    }

    /** A local sparkle cloud around a point. */
    private static void crystalGlints(Vec3 at, int count, float spread) {
        // Seeded from the point, so repeated bursts at one spot repeat the pattern. Glints fill a
        // cube of side spread centred there.
        RandomSource random = RandomSource.create(at.hashCode());
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            Vec3 p = at.add((random.nextDouble() - 0.5) * spread,
                    (random.nextDouble() - 0.5) * spread,
                    (random.nextDouble() - 0.5) * spread);
            crystalGlint(p, random, 0.05);
        }
    }

    private static void crystalGlint(Vec3 at, RandomSource random, double drift) {
        Particle glint = spawn(ModParticles.TITAN_SPARK.get(),
                at.x, at.y, at.z,
                (random.nextDouble() - 0.5) * drift,
                (random.nextDouble() - 0.5) * drift,
                (random.nextDouble() - 0.5) * drift);
        if (glint instanceof TitanParticle t) {
            t.lock(CRYSTAL_CORE[0], CRYSTAL_CORE[1], CRYSTAL_CORE[2]);
            t.scale(1.4f + random.nextFloat() * 1.2f);
        }
    }

    /** Crystal shattering off — scattered shards, NOT a fountain. */
    private static void crystalShards(Vec3 at, int count, float speed) {
        RandomSource random = RandomSource.create(at.hashCode() + 17L);
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            // all directions, kept low to the body: omnidirectional scatter
            double angle = random.nextDouble() * Math.PI * 2;
            // The vertical factor of -0.1 to 0.7 keeps shards low, with a few sinking. Horizontal
            // speed is 0.3 to 1.0 of speed.
            double up = random.nextDouble() * 0.8 - 0.1;
            double horizontal = speed * (0.3 + random.nextDouble() * 0.7);
            Particle p = spawn(ModParticles.TITAN_SPARK.get(), at.x, at.y, at.z,
                    Math.cos(angle) * horizontal, up * speed, Math.sin(angle) * horizontal);
            if (p instanceof TitanParticle t) {
                // About 40 percent of shards take the near-white core tint, the rest the blue
                // outer shade.
                float[] colour = random.nextFloat() < 0.4f ? CRYSTAL_CORE : CRYSTAL_OUTER;
                t.lock(colour[0], colour[1], colour[2]);
                t.scale(1.6f + random.nextFloat() * 1.6f);
            }
        }
    }

    /** Chips of a plate breaking off, as sandstone block particles. */
    private static void plateChips(Level level, Vec3 at, int count) {
        // Plate chips always use sandstone block particles, scattered within a 2-block cube around
        // the zone point.
        BlockParticleOption chip = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SANDSTONE.defaultBlockState());
        RandomSource random = RandomSource.create(at.hashCode() + 5L);
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            spawn(chip,
                    at.x + (random.nextDouble() - 0.5) * 2.0,
                    at.y + (random.nextDouble() - 0.5) * 2.0,
                    at.z + (random.nextDouble() - 0.5) * 2.0,
                    (random.nextDouble() - 0.5) * 0.5,
                    random.nextDouble() * 0.3,
                    (random.nextDouble() - 0.5) * 0.5);
        }
    }

    /** Ground stuff dug up — uses the block particle of whatever is underfoot. */
    private static void rubble(Level level, Vec3 at, int count, float spread, float lift) {
        // Samples the block half a block below the point. Air falls back to dirt, so chips always
        // have a texture.
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (ground.isAir()) {
            ground = Blocks.DIRT.defaultBlockState();
        }
        BlockParticleOption chip = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        // The game time in the seed makes repeated cues at one spot vary from tick to tick.
        RandomSource random = RandomSource.create(at.hashCode() + level.getGameTime());
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Chips start within half the spread radius and fly outward faster for larger spreads,
            // lifted by 0.4 to 1.0 of lift.
            double dist = random.nextDouble() * spread * 0.5;
            double out = spread * 0.06 * (0.4 + random.nextDouble());
            spawn(chip,
                    at.x + Math.cos(angle) * dist, at.y + 0.3, at.z + Math.sin(angle) * dist,
                    Math.cos(angle) * out, lift * (0.4 + random.nextDouble() * 0.6), Math.sin(angle) * out);
        }
    }

    /** A dust-coloured puff where an attack lands, so the blow reads as contact. */
    private static void impactPuff(Vec3 at, int count) {
        // Puffs leave in all directions with an upward lean: vertical speed runs -0.09 to 0.21.
        RandomSource random = RandomSource.create(at.hashCode() + 29L);
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x, at.y, at.z,
                    (random.nextDouble() - 0.5) * 0.5,
                    (random.nextDouble() - 0.3) * 0.3,
                    (random.nextDouble() - 0.5) * 0.5);
            if (p instanceof TitanParticle t) {
                t.scale(0.8f + random.nextFloat() * 0.8f);
                t.setLifetime(24 + random.nextInt(20));
                t.lock(DUST_COLOUR[0], DUST_COLOUR[1], DUST_COLOUR[2]);
            }
        }
    }

    /** The roar: a breath of steam out of the face. */
    private static void roarBreath(Vec3 head, Vec3 forward, int count) {
        // Breath starts 1.2 blocks ahead of and 0.6 below the head, blowing forward at 0.6 to 1.2
        // of the forward vector.
        RandomSource random = RandomSource.create(head.hashCode() + 3L);
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            Vec3 dir = forward.scale(0.6 + random.nextDouble() * 0.6);
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    head.x + forward.x * 1.2, head.y - 0.6, head.z + forward.z * 1.2,
                    dir.x + (random.nextDouble() - 0.5) * 0.3,
                    (random.nextDouble() - 0.2) * 0.2,
                    dir.z + (random.nextDouble() - 0.5) * 0.3);
            if (p instanceof TitanParticle t) {
                t.scale(0.7f + random.nextFloat() * 0.6f);
                t.setLifetime(20 + random.nextInt(16));
                t.lock(STEAM_COLOUR[0], STEAM_COLOUR[1], STEAM_COLOUR[2]);
            }
        }
    }

    /** A rupture vent: one pocket of drifting steam. */
    private static void steamAt(Vec3 at, int count) {
        // A vent within a 1.5-block square that rises slowly at 0.15 to 0.35.
        RandomSource random = RandomSource.create(at.hashCode() + 11L);
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + (random.nextDouble() - 0.5) * 1.5, at.y, at.z + (random.nextDouble() - 0.5) * 1.5,
                    (random.nextDouble() - 0.5) * 0.08, 0.15 + random.nextDouble() * 0.2, (random.nextDouble() - 0.5) * 0.08);
            if (p instanceof TitanParticle t) {
                t.scale(0.6f + random.nextFloat() * 0.6f);
                t.setLifetime(30 + random.nextInt(20));
                t.lock(STEAM_COLOUR[0], STEAM_COLOUR[1], STEAM_COLOUR[2]);
            }
        }
    }

    /** Steam coming off the collapsed body. */
    private static void bodySteam(ArmoredTitanEntity titan, int count, float spread) {
        RandomSource random = titan.getRandom();
        Vec3 feet = titan.position();
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The square root of a uniform value spreads puffs evenly over the disc's area instead
            // of crowding the centre.
            double dist = Math.sqrt(random.nextDouble()) * spread;
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    feet.x + Math.cos(angle) * dist, feet.y + 0.5 + random.nextDouble() * ArmoredShape.collapsedHeight(),
                    feet.z + Math.sin(angle) * dist,
                    (random.nextDouble() - 0.5) * 0.06, 0.12 + random.nextDouble() * 0.18, (random.nextDouble() - 0.5) * 0.06);
            if (p instanceof TitanParticle t) {
                t.scale(1.0f + random.nextFloat() * 1.0f);
                t.setLifetime(46 + random.nextInt(36));
                t.lock(STEAM_COLOUR[0], STEAM_COLOUR[1], STEAM_COLOUR[2]);
                t.liftOffGround(); // roll along the ground like fog
            }
        }
    }

    private static void spark(Vec3 at, int count, float speed) {
        // Seeded from the point, so every burst at one spot throws the same pattern. Speeds scale
        // with speed, and lift runs up to 0.9 of it.
        RandomSource random = RandomSource.create(at.hashCode());
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double up = random.nextDouble() * 0.9;
            double horizontal = speed * (0.4 + random.nextDouble() * 0.6);
            spawn(ModParticles.TITAN_SPARK.get(),
                    at.x, at.y, at.z,
                    Math.cos(angle) * horizontal, up * speed, Math.sin(angle) * horizontal);
        }
    }

    private static void groundDust(Vec3 feet, int count, float spread) {
        // Dust starts on a circle of half the spread radius and drifts outward. The game time in
        // the seed varies it from tick to tick.
        RandomSource random = RandomSource.create(feet.hashCode() + Minecraft.getInstance().level.getGameTime());
        int n = Math.round(count * particles());
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = spread * 0.1 * (0.5 + random.nextDouble());
            Particle p = spawn(ModParticles.TITAN_SMOKE.get(),
                    feet.x + Math.cos(angle) * spread * 0.5, feet.y + 0.4, feet.z + Math.sin(angle) * spread * 0.5,
                    Math.cos(angle) * speed, 0.03 + random.nextDouble() * 0.08, Math.sin(angle) * speed);
            if (p instanceof TitanParticle t) {
                t.scale(0.9f + random.nextFloat() * 0.8f);
                t.liftOffGround(); // hug the ground, however rough
                t.lock(DUST_COLOUR[0], DUST_COLOUR[1], DUST_COLOUR[2]);
            }
        }
    }

    private static void shake(Vec3 at, float intensity, float radius, int ticks) {
        // Every shake's intensity is scaled by the SHAKE setting, so zero gives zero-strength
        // shakes.
        CameraVisuals.shake(at, intensity * (float) ArmoredTitanClientConfig.number(ArmoredTitanClientKey.SHAKE), radius, ticks);
    }

    /**
     * A cue at one point in space, heard where its event was.
     */
    private static void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Volume is scaled by the VOLUME setting, and the sound plays at the event point with
            // no distance delay.
            level.playLocalSound(at.x, at.y, at.z, sound,
                    SoundSource.PLAYERS, volume * (float) ArmoredTitanClientConfig.number(ArmoredTitanClientKey.VOLUME), pitch, false);
        }
    }

    private static Particle spawn(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        // Returns the created particle, or null when none was made; callers check before styling
        // it.
        return Minecraft.getInstance().particleEngine.createParticle(type, x, y, z, dx, dy, dz);
    }

    /*===================== the cinematic ================================*/

    /**
     * Our own view: third person facing us while we bite and form, pulled back
     * over the bite and out while the body forms, and pulled out by the riding
     * distance while we ride.
     */
    private static void cinematic(Minecraft mc, ArmoredTitanEntity mine, long now) {
        // The cinematic runs only while we ride a titan that is biting or forming, with the
        // cinematic flag on.
        boolean cinematic = mine != null
                && ArmoredTitanClientConfig.flag(ArmoredTitanClientKey.CINEMATIC)
                && (mine.phase() == TitanPhase.BITING || mine.phase() == TitanPhase.FORMING);

        // A non-null savedCamera marks that the cinematic holds the camera, so the player's choice
        // is saved only once.
        if (cinematic && savedCamera == null) {
            savedCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // Outside the cinematic, the saved camera goes back; giveCameraBack does nothing when
        // nothing was saved.
        if (!cinematic) {
            giveCameraBack(mc);
        }

        float target = 0;
        if (cinematic && mine.phase() == TitanPhase.BITING) {
            // While biting, the pull eases from -2 at age 16 to 8 at age 34; for example, at age
            // 25, (25 - 16) / 18 = 0.5, smooth gives 0.5, and the target is 3.
            float t = smooth((now - mine.phaseAt() - ARCS_FROM) / 18.0f);
            target = -2 + 10 * t;
        }
        if (cinematic && mine.phase() == TitanPhase.FORMING) {
            // angle down, and pull out over his height
            mc.player.setXRot(Mth.lerp(0.1f, mc.player.getXRot(), -12));
            // The pitch above eases 10 percent per tick toward -12. The pull uses DISTANCE minus
            // 4.
            long age = now - mine.phaseAt();
            float extra = (float) ArmoredTitanClientConfig.number(ArmoredTitanClientKey.DISTANCE) - 4.0f;
            // The pull ramps in over the first 12 ticks and out over the last 16 before
            // FORM_UP_TICKS; for example, DISTANCE 20 gives 16 blocks held from age 12 until 16
            // ticks before the end.
            float t = Mth.clamp(age / 12.0f, 0, 1) * Mth.clamp((ArmoredShape.FORM_UP_TICKS - age) / 16.0f, 0, 1);
            target = extra * t;
        }
        // Riding in any other phase holds the pull at RIDING_DISTANCE minus 4, regardless of the
        // cinematic flag.
        if (mine != null && mine.phase() != TitanPhase.BITING && mine.phase() != TitanPhase.FORMING) {
            // riding: our own view pulled out by the riding distance
            target = (float) ArmoredTitanClientConfig.number(ArmoredTitanClientKey.RIDING_DISTANCE) - 4.0f;
        }
        // Each tick closes a fifth of the gap; for example, from 0 toward 10 it reads 2, 3.6, then
        // 4.88.
        PULL[1] += (target - PULL[1]) * 0.2f;
    }

    private static void giveCameraBack(Minecraft mc) {
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            savedCamera = null;
            if (mc.player != null) {
                // The pitch is levelled when the camera returns, dropping the downward angle the
                // forming view applied.
                mc.player.setXRot(0);
            }
        }
    }

    /**
     * Clears the per-entity records and the near list; a saved camera is left for tick() to
     * restore.
     */
    public static void clearForNewSession() {
        STATES.clear();
        NEAR.clear();
    }

    /**
     * Smoothstep over a clamped input; for example, smooth(0.25) = 0.15625, and any input past 1
     * gives 1.
     */
    private static float smooth(float v) {
        v = Mth.clamp(v, 0, 1);
        // Starts and ends with zero slope, so ramps built on it ease in and out.
        return v * v * (3 - 2 * v);
    }

    /*===================== the drawn lightning ==========================*/

    /**
     * Paint the lightning and glows:
     *
     * - the crackling arcs, the strike and the bloom while biting,
     * - the winding pillar bolts, ground arcs and crystal glow while forming.
     *
     * Every effect is a function of the replicated phase time, so nothing has
     * to be restored or cleaned up.
     */
    public static void render(PoseStack pose, Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        float level = effects();
        // Skips drawing with no world, with effects off, with no titans near, or in a shader
        // shadow pass.
        if (mc.level == null || level <= 0 || NEAR.isEmpty() || ShaderCompat.isShadowPass()) {
            return;
        }
        Vec3 cam = camera.getPosition();
        long now = mc.level.getGameTime();
        // The camera's left and up vectors let billboards in this batch face the viewer.
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());

        for (ArmoredTitanEntity titan : NEAR) {
            if (titan.isRemoved()) {
                continue;
            }
            // The phase time plus the frame partial, so bolts and glows animate smoothly between
            // ticks.
            float time = now - titan.phaseAt() + partial;
            if (titan.phase() == TitanPhase.BITING) {
                biting(titan, cam, time, partial, level);
            } else if (titan.phase() == TitanPhase.FORMING) {
                forming(titan, cam, time, level);
            }
        }

        // Nothing painted means nothing to flush.
        if (PAINT.empty()) {
            return;
        }
        // Flush the painted batch right here into the shared buffer source.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Flushed into the shared buffer source, then ended at once so the lightning draws in this
        // frame's pose.
        PAINT.flush(pose.last(), buffers);
        buffers.endBatch();
    }

    /**
     * The bite: four crackling arcs from the rider's neck to the ground, the
     * strike, ground arcs, and the bloom after the strike.
     */
    private static void biting(ArmoredTitanEntity titan, Vec3 cam, float time, float partial, float level) {
        // The bite arcs start from the rider, so nothing is drawn without one.
        Player rider = rider(titan);
        if (rider == null) {
            return;
        }
        Vec3 feet = rider.getPosition(partial);
        // The neck point is 0.1 below the rider's eyes, at the interpolated position.
        Vec3 neck = feet.add(0, rider.getEyeHeight() - 0.1, 0);

        // Crackling arcs from the neck to the ground, fading in. The seed steps
        // every two ticks so each generation of bolts holds briefly.
        float growl = smooth((time - ARCS_FROM) / 10.0f);
        // step changes every 2 ticks. Seeding with the id, step and bolt index keeps each arc
        // fixed until the next step.
        long step = (long) Math.floor(time * 0.5);
        if (growl > 0.0f) {
            int bolts = 4;
            for (int i = 0; i < bolts; i++) {
                RandomSource random = RandomSource.create(titan.getId() * 4513L + step * 97L + i * 31L);
                double angle = random.nextDouble() * Math.PI * 2;
                // The reach grows with time; for example, at time 30 an arc lands 1.5 to 6.5
                // blocks out.
                double reach = 1.5 + random.nextDouble() * (2.0 + time * 0.1);
                Vec3 origin = neck.add((random.nextDouble() - 0.5) * 0.6,
                        -random.nextDouble() * 1.2,
                        (random.nextDouble() - 0.5) * 0.6);
                Vec3 landing = feet.add(Math.cos(angle) * reach, 0.1, Math.sin(angle) * reach);
                // A three-point path from just below the neck to the ground, bowed 0.6 up at its
                // middle, then made jagged.
                Vec3[] path = TitanLightning.jagged(random, new Vec3[]{
                        origin, origin.lerp(landing, 0.5).add(0, 0.6, 0), landing}, 0.6, 3);
                // each arc gets its own brightness from its seed
                float flicker = 0.6f + 0.4f * random.nextFloat();
                // Each arc's brightness is the effects strength times the fade-in times a per-seed
                // flicker of 0.6 to 1.0.
                bolt(cam, path, 0.10f, 0.04f,
                        level * growl * flicker, BOLT_OUTER, BOLT_MIDDLE, BOLT_CORE);
            }
            // The neck glow grows from 0.8 to 3.2 as the crackle fades in.
            billboard(neck, cam, 0.8f + 2.4f * growl, BOLT_MIDDLE, level * 0.5f * growl);
        }

        // The strike itself, two ticks before the flash.
        float strike = time - (STRIKE_AT - 2);
        // strike is time minus 34, so it is negative before the strike; the drawn strike, the
        // ground-arc peak and the bloom all key off it.
        TitanLightning.strike(PAINT, cam, titan.getId(), feet,
                STRIKE_HEIGHT, STRIKE_SWAY, strike, STRIKE_HALF_WIDTH, level, BOLT_COLOURS);
        // Ground arcs ramp in with the crackle and peak with the strike.
        float arcFade = Math.max(growl * 0.35f, TitanLightning.strikeLevel(strike));
        TitanLightning.groundArcs(PAINT, cam, titan.getId(), feet,
                BITE_ARC_REACH, BITE_ARC_COUNT, time, BITE_ARC_HALF_WIDTH, level * arcFade, BOLT_COLOURS);

        // The bloom opens over the three ticks after the strike: the glow grows from 4 to 24 and
        // the rays from 4 to 40, turning with time.
        if (strike > 0) {
            float open = smooth(strike / 3.0f);
            float bloom = level * TitanLightning.strikeLevel(strike);
            // The bloom is WHITE — the heart, blown out.
            billboard(neck, cam, 4.0f + 20.0f * open, BOLT_CORE, bloom);
            // The rays sheet is drawn at the same neck point, with a rotation of time × 0.04 and
            // the white core colour.
            PAINT.billboard(ExcaliburPaint.Sheet.TITAN_RAYS, (float) (neck.x - cam.x), (float) (neck.y - cam.y),
                    (float) (neck.z - cam.z), 4.0f + 36.0f * open, time * 0.04f,
                    BOLT_CORE[0], BOLT_CORE[1], BOLT_CORE[2], bloom);
        }
    }

    /**
     * The pillar: five bolts winding up the body, flaring with each pillar
     * flare, ground arcs around the base, then the crystal glow rising and
     * fading.
     */
    private static void forming(ArmoredTitanEntity titan, Vec3 cam, float time, float level) {
        Vec3 feet = titan.position();
        double height = ArmoredShape.heightBlocks();
        long step = (long) Math.floor(time * 0.5);

        // -- the winding column of lightning --
        if (time < PILLAR_TICKS) {
            // hold stays at 1 until time 72, then eases to 0 at 96.
            float hold = 1.0f - smooth((time - (PILLAR_TICKS - 24)) / 24.0f);
            // a fresh flare brightens the column
            float flare = 0.0f;
            // Each flare decays over 10 ticks, and the brightest counts; for example, 5 ticks
            // after the flare at 24, flare is 0.5.
            for (int at : PILLAR_FLARES) {
                float since = time - at;
                if (since >= 0 && since < 10) {
                    flare = Math.max(flare, 1.0f - since / 10.0f);
                }
            }
            // Column strength holds a 0.75 baseline and reaches full only at a fresh flare.
            float bolts = level * hold * (0.75f + 0.25f * flare);
            // The cables climb to 1.4 times body height.
            double column = height * 1.4;
            // five cables winding upward around the body
            for (int cable = 0; cable < 5; cable++) {
                // The seed steps every 2 ticks per cable, so each cable holds its shape briefly,
                // then rewinds.
                RandomSource random = RandomSource.create(titan.getId() * 6151L + step * 211L + cable * 23L);
                double radius = ArmoredShape.widthBlocks() * (0.5 + random.nextDouble() * 0.6);
                float phase = random.nextFloat() * Mth.TWO_PI;
                Vec3[] path = windingBolt(random, feet, column, radius, phase);
                // The first two cables are thicker, swelling from 0.7 to 1.2 at a flare; the other
                // three stay 0.35.
                float width = cable < 2 ? 0.7f + 0.5f * flare : 0.35f;
                bolt(cam, path, width, width * 0.3f,
                        bolts, BOLT_OUTER, BOLT_MIDDLE, BOLT_CORE);
            }
            // the glow at the body's heart
            Vec3 centre = feet.add(0, height * 0.45, 0);
            // Two heart glows: the outer one swells with flares, and the core stays at a quarter
            // of body height.
            billboard(centre, cam, (float) height * (0.5f + 0.4f * flare), BOLT_MIDDLE, bolts * 0.55f);
            billboard(centre, cam, (float) height * 0.25f, BOLT_CORE, bolts * 0.7f);
        }

        // -- the ground arcs around the base --
        if (time < PILLAR_TICKS) {
            // The base arcs share the pillar's fade, reaching zero at time 96. Offsetting the id
            // by 1 gives them a different seed from the bite arcs.
            float fade = 1.0f - smooth((time - (PILLAR_TICKS - 24)) / 24.0f);
            TitanLightning.groundArcs(PAINT, cam, titan.getId() + 1L, feet,
                    PILLAR_ARC_REACH, PILLAR_ARC_COUNT, time, PILLAR_ARC_HALF_WIDTH, level * fade, BOLT_COLOURS);
        }

        // -- the crystal glow rising and fading --
        float crystal = time - (PILLAR_TICKS - 16);
        // The crystal glow starts at time 80 and lasts 44 ticks: it rises over 32 and sheds over
        // the last 12, gone by 124.
        float span = 44.0f;
        if (crystal > 0 && crystal < span) {
            // Full brightness is reached at time 112, the tick the crystal shatters, and then
            // fades.
            float rise = smooth(crystal / (span - 12));
            float shed = 1.0f - smooth((crystal - (span - 12)) / 12.0f);
            float core = level * rise * shed;
            Vec3 at = feet.add(0, height * 0.5, 0);
            billboard(at, cam, (float) height * 0.75f, CRYSTAL_OUTER, core * 0.35f);
            billboard(at, cam, (float) height * 0.30f, CRYSTAL_CORE, core * 0.45f);
        }
    }

    /** One cable: a path winding around the column as it climbs. */
    private static Vec3[] windingBolt(RandomSource random, Vec3 feet, double height, double radius, float phase) {
        int segments = 8;
        Vec3[] path = new Vec3[segments + 1];
        for (int s = 0; s <= segments; s++) {
            double t = (double) s / segments;
            // wind around while climbing, widest at the middle
            double reach = radius * (0.4 + 0.6 * Math.sin(t * Math.PI));
            // The radius runs from 0.4 at the ends to 1.0 at the middle. Six radians make just
            // under one full turn over the climb.
            double angle = phase + t * 6.0;
            path[s] = feet.add(Math.cos(angle) * reach + (random.nextDouble() - 0.5) * reach * 0.6,
                    t * height,
                    Math.sin(angle) * reach + (random.nextDouble() - 0.5) * reach * 0.6);
        }
        // The eight-segment wound path is made jagged with the larger 1.6 jitter before it is
        // drawn.
        return TitanLightning.jagged(random, path, 1.6, 3);
    }

    // ---- painting -------------------------------------------------------

    private static void bolt(Vec3 cam, Vec3[] path, float startWidth, float endWidth, float strength,
                             float[] outer, float[] middle, float[] core) {
        // Seeded from the path's first point and length, so an unchanged path draws its crackle
        // the same way each frame.
        RandomSource random = RandomSource.create(path[0].hashCode() * 31L + path.length);
        TitanLightning.bolt(PAINT, cam, random, path, startWidth, endWidth, strength,
                new TitanLightning.Colours(outer, middle, core));
    }

    private static void billboard(Vec3 at, Vec3 cam, float size, float[] colour, float strength) {
        // Coordinates are made camera-relative before the float cast, so large world coordinates
        // keep their precision.
        PAINT.billboard(ExcaliburPaint.Sheet.TITAN_BALL, (float) (at.x - cam.x), (float) (at.y - cam.y),
                (float) (at.z - cam.z), size, 0.0f, colour[0], colour[1], colour[2], strength);
    }
}
