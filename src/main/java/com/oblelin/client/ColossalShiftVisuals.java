/*
 * Each client tick, tick() gathers colossal titans within 400 blocks of the local player and keeps
 * a State per entity id. Any phase or move ticks not yet handled are replayed, so particles,
 * sounds, shakes and flashes fire once per game tick even when client ticks are skipped.
 * cinematic() then forces or restores the camera type and eases a camera pull value, which pull()
 * interpolates for rendering. render() reads the same NEAR list every frame and paints glows,
 * bolts and rings through one shared ExcaliburPaint in the order begin, add shapes, flush. All
 * state is static, so tick() keeps NEAR current for render(), and clearForNewSession() drops the
 * tracked titans.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.ColossalTitanClientConfig;
import com.oblelin.ColossalTitanConfig;
import com.oblelin.client.particle.TitanParticle;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.entity.ColossalTitanEntity;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;
import com.oblelin.titan.ColossalMove;
import com.oblelin.titan.ColossalShape;
import com.oblelin.titan.ColossalTitanClientKey;
import com.oblelin.titan.ColossalTitanKey;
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

/** Client-side particles, sounds, camera work and glow painting for the colossal titan's phases and moves. */
public final class ColossalShiftVisuals {

    private ColossalShiftVisuals() {}

    /**
     * Base volume of every steam sound; sound() then multiplies it by the client volume setting.
     */
    private static final float STEAM_VOLUME = 0.3F;

    /**
     * Shared by render() and its helpers: each frame calls begin with the camera axes before any
     * shape is added, and flush once at the end.
     */
    private static final ExcaliburPaint PAINT = new ExcaliburPaint();

    /**
     * Strength multiplier for all painted glows; render() draws nothing when this is zero or
     * below.
     */
    private static float effects() {
        return (float) ColossalTitanClientConfig.number(ColossalTitanClientKey.EFFECTS);
    }

    /**
     * Particle count factor: the titan particle setting times the general density, so every
     * Math.round(count * particles()) scales with both; at 0.5 and 1.0 a count of 36 becomes 18.
     */
    private static float particles() {
        return (float) (ColossalTitanClientConfig.number(ColossalTitanClientKey.PARTICLES)
                * ClientConfig.particleDensity());
    }

    /**
     * Multiplies every flash strength passed to CameraVisuals.flash.
     */
    private static float flashShare() {
        return (float) ColossalTitanClientConfig.number(ColossalTitanClientKey.FLASH);
    }

    /**
     * Holds the player's own camera type while the cinematic forces third-person front; non-null
     * means a type is stored and still has to be restored by giveCameraBack.
     */
    private static CameraType savedCamera;
    
    /**
     * Per-titan cue progress: handled is the last phase age whose cues fired, action and actionAt
     * identify the one-shot move run being replayed, actionHandled is its last replayed tick,
     * stepTicks and leftFoot keep the footstep rhythm, posed records that the rider's pose was
     * applied, and lastPosition is the previous tick's position for the walking test.
     */
    private static final class State {
        TitanPhase phase;
        /**
         * -1 means nothing handled yet, so the replay loop in step starts at tick 0.
         */
        long handled = -1L;
        ColossalMove action;
        long actionAt = -1L;
        int actionHandled = -1;
        int stepTicks;
        boolean leftFoot;
        boolean posed;
        Vec3 lastPosition;
    }

    /**
     * Keyed by entity id; tick() removes an entry once that titan is no longer near.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Refreshed every tick and read by render() every frame, so glows follow the titans found on
     * the last tick.
     */
    private static final List<ColossalTitanEntity> NEAR = new ArrayList<>();

    /** Extra camera distance: previous tick's value and current tick's value. */
    private static final float[] PULL = new float[2];

    /**
     * Blends last tick's pull into this tick's so the extra camera distance moves smoothly between
     * ticks; with PULL {0, -2} and partial 0.5 it returns -1.
     */
    public static double pull(float partial) {
        return Mth.lerp(partial, PULL[0], PULL[1]);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The shift happens before the early return so that pull() still has matching previous and
        // current values when the world is gone.
        PULL[0] = PULL[1];
        ClientLevel level = mc.level;
        LocalPlayer me = mc.player;
        // With no world or player, all state is dropped and the camera restored, so cues start
        // fresh in the next world.
        if (level == null || me == null) {
            STATES.clear();
            NEAR.clear();
            giveCameraBack(mc);
            return;
        }

        NEAR.clear();
        // The box is the player's bounding box grown by 400 blocks on every side.
        NEAR.addAll(level.getEntitiesOfClass(ColossalTitanEntity.class, me.getBoundingBox().inflate(400.0)));
        // Only the titan the local player rides counts as theirs, which gates the screen flashes
        // in phaseCue.
        ColossalTitanEntity riding = me.getVehicle() instanceof ColossalTitanEntity c ? c : null;
        long now = level.getGameTime();
        for (ColossalTitanEntity colossal : NEAR) {
            step(colossal, riding == colossal, now);
        }

        // Runs after stepping; titans that left range drop their state, so coming back into
        // range counts as a first sighting and does not replay old cues.
        STATES.keySet().removeIf(id -> NEAR.stream().noneMatch(c -> c.getId() == id));
        cinematic(mc, riding, now);
    }

    private static void step(ColossalTitanEntity colossal, boolean mine, long now) {
        // State is created on first sighting with phase null, which step treats as a first
        // sighting rather than a live change.
        State state = STATES.computeIfAbsent(colossal.getId(), id -> new State());
        TitanPhase phase = colossal.phase();
        // Age is counted in game ticks since the titan's phase started.
        long age = now - colossal.phaseAt();

        if (state.phase != phase) {
            // For example, a phase first seen at age 30 sets handled to 28, so only ticks 29 and
            // 30 fire; a live change sets -1, so tick 0 fires too.
            boolean firstSighting = state.phase == null;
            state.phase = phase;
            // A phase first seen already underway skips its earlier cues; a phase change seen live
            // replays from its first tick.
            state.handled = firstSighting ? Math.max(-1L, age - 2L) : -1L;
            // A phase change also drops the move being replayed and the rider pose, so both are
            // picked up again under the new phase.
            state.action = null;
            state.posed = false;
        }

        // The rider may mount after the phase began, so the pose is checked every tick until applied.
        if (!state.posed && rider(colossal) != null) {
            state.posed = true;
            // The rider plays the bite animation only in BITING; in every other phase their
            // animation is stopped once.
            if (phase == TitanPhase.BITING) {
                TitanAnimations.play(rider(colossal), "attack_titan_bite");
            } else {
                TitanAnimations.stop(rider(colossal));
            }
        }

        // Fires each unhandled tick in order: with handled at 5 and age 8, ticks 6, 7 and 8 run,
        // and handled becomes 8.
        for (long at = state.handled + 1; at <= age; at++) {
            phaseCue(colossal, phase, (int) at, mine);
        }
        // A negative age is stored as -1, so the loop starts at age 0 once the phase begins.
        state.handled = Math.max(-1L, age);

        // Walking, idle steam and move cues run only for the ALIVE phase.
        if (phase == TitanPhase.ALIVE) {
            alive(colossal, state, now);
        }
    }

    private static Player rider(ColossalTitanEntity colossal) {
        // Null when there is no passenger or the first passenger is not a player.
        return colossal.getFirstPassenger() instanceof Player p ? p : null;
    }

    /** Cues tied to single ticks of the current phase. */
    private static void phaseCue(ColossalTitanEntity colossal, TitanPhase phase, int age, boolean mine) {
        Vec3 at = colossal.position();
        switch (phase) {
            case BITING -> {
                // The bite needs a rider; a riderless BITING phase still gets its sound and flash.
                if (age == 16 && rider(colossal) != null) {
                    bite(rider(colossal));
                }
                if (age == 36) {
                    sound(at, ModSounds.ATTACK_TITAN_SHIFT.get(), 1.4F, 0.55F);
                }
                // The flash is shown only to the player riding this titan.
                if (age == 40 && mine) {
                    CameraVisuals.flash(1.0F * flashShare(), 26);
                }
            }
            case FORMING -> {
                if (age == 0) {
                    if (rider(colossal) != null) {
                        TitanAnimations.stop(rider(colossal));
                    }
                    blast(colossal, at);
                    // A wide ring rolling out from the transformation point.
                    TitanGround.shockwave(colossal.level(), at, TRANSFORM_SHOCKWAVE_REACH, particles(), MIDDLE,
                            TRANSFORM_EDGE_STRENGTH);
                }
                // The fireball runs for ages 0 to 49 and the mushroom cloud for ages 0 to 149; the
                // standing impact below comes on age 150, right after the cloud stops.
                if (age < FIREBALL_TICKS) {
                    fireball(at, age);
                }
                if (age < CLOUD_TICKS) {
                    mushroom(at, age);
                }
                if (age == 24 && mine) {
                    CameraVisuals.flash(0.2F * flashShare(), 6);
                }
                // Steam from three markers at once while the body forms.
                if (ColossalMove.isAt(ColossalMove.FORM_UP_STEAM, age)) {
                    steam(colossal, 1, 14);
                    steam(colossal, 2, 10);
                    steam(colossal, 3, 10);
                    // The steam sound sits at 40 percent of the titan's height above its feet.
                    sound(at.add(0.0, ColossalShape.heightBlocks() * 0.4, 0.0),
                            ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, 0.7F);
                }
                if (age == CLOUD_TICKS) {
                    shake(at, 2.6F, 200.0F, 30);
                    groundDust(at, 70, 10.0F);
                    TitanGround.shockwave(colossal.level(), at, STAND_SHOCKWAVE_REACH, particles(), DUST_EDGE,
                            STOMP_EDGE_STRENGTH);
                }
            }
            case DYING -> {
                // The body steams every third tick while it goes down.
                if (age >= 10 && age % 3 == 0) {
                    bodySteam(colossal, 8, (float) (ColossalShape.heightBlocks() * 0.2));
                }
                if (ColossalMove.isAt(ColossalMove.DEATH_STEAM, age)) {
                    sound(at.add(0.0, 6.0, 0.0), ModSounds.ATTACK_TITAN_STEAM_PUFF.get(), STEAM_VOLUME, 0.6F);
                }
                if (age == 50) {
                    sound(at, ModSounds.ATTACK_TITAN_STOMP.get(), 1.6F, 0.45F);
                    shake(at, 3.2F, 220.0F, 34);
                    groundDust(at, 80, 12.0F);
                }
                // Age 118 gives a single burst of sparks at the nape point for the current body
                // yaw.
                if (age == 118) {
                    // Sparks at the nape.
                    spark(ColossalShape.napePoint(at, colossal.yBodyRot), 60, 0.5F);
                }
            }
            case CORPSE -> {
                // The corpse keeps steaming, with the steam sound following the corpse loop.
                if (age % 2 == 0) {
                    bodySteam(colossal, 10, (float) (ColossalShape.heightBlocks() * 0.3));
                }
                // The age is wrapped by the corpse loop length so the sound repeats every loop;
                // with a length of 40, age 45 is tested as 5.
                if (ColossalMove.isAt(ColossalMove.CORPSE_STEAM, age % ColossalMove.CORPSE.length)) {
                    sound(at.add(0.0, 6.0, 0.0), ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, 0.6F);
                }
            }
            default -> {
            }
        }
    }

    /** Per-tick effects while alive: action cues, idle steam and footsteps. */
    private static void alive(ColossalTitanEntity colossal, State state, long now) {
        Vec3 at = colossal.position();
        ColossalMove move = colossal.move();
        long movedAt = colossal.moveAt();
        // Negative when the move's start lies ahead of the level time; such ticks get no action
        // cues.
        int since = (int) (now - movedAt);

        // Cues of a one-shot move, replayed for every tick not yet handled; looping moves have none here.
        if (move.kind != ColossalMove.Kind.LOOP && since >= 0 && since < move.activeTicks()) {
            // A different move, or the same move restarted at a new time, restarts the replay from
            // tick 0.
            if (state.action != move || state.actionAt != movedAt) {
                state.action = move;
                state.actionAt = movedAt;
                state.actionHandled = -1;
            }
            // Each replayed tick goes through ClipTick before it is matched against the move's cue
            // ticks.
            for (int tick = state.actionHandled + 1; tick <= since; tick++) {
                actionCue(colossal, move, ColossalMove.clipTick(tick));
            }
            state.actionHandled = since;
        }

        // Idle steam every third tick, cycling through the five markers.
        if (now % 3 == 0) {
            steam(colossal, 1 + (int) ((now / 3) % 5), 2);
        }

        Vec3 previous = state.lastPosition;
        state.lastPosition = at;
        // Moving means on the ground with horizontal travel above 0.05 blocks this tick (squared
        // distance 0.0025), outside a one-shot move's active window; the first tick seen has no
        // previous position and never counts.
        boolean moving = previous != null
                && colossal.onGround()
                && at.subtract(previous).horizontalDistanceSqr() > 0.0025
                && (move.kind == ColossalMove.Kind.LOOP || since >= move.activeTicks());
        // Standing, falling or acting resets the count, so a footstep needs 24 unbroken ticks of
        // walking.
        if (!moving) {
            state.stepTicks = 0;
            return;
        }

        // A footstep every 24 ticks of walking, alternating feet.
        state.stepTicks++;
        if (state.stepTicks < 24) {
            return;
        }
        state.stepTicks = 0;
        // The foot flips before it is used, so the first step after a fresh State passes true.
        state.leftFoot = !state.leftFoot;
        Vec3 foot = ColossalShape.footPoint(at, colossal.yBodyRot, state.leftFoot);
        sound(foot, ModSounds.ATTACK_TITAN_STEP.get(), 1.6F, 0.45F);
        shake(foot, 1.4F, 160.0F, 14);
        groundDust(foot, 24, 7.0F);
    }

    /** Cues for one tick of a running action. */
    private static void actionCue(ColossalTitanEntity colossal, ColossalMove move, int tick) {
        Vec3 at = colossal.position();
        double height = ColossalShape.heightBlocks();

        if (move == ColossalMove.ROAR) {
            // The roar's sound and long shake come on the move's first impact tick.
            if (tick == move.impacts[0]) {
                sound(at.add(0.0, height * 0.85, 0.0), ModSounds.ATTACK_TITAN_ROAR.get(), 1.8F, 0.42F);
                shake(at, 2.4F, 200.0F, 60);
            }
            if (ColossalMove.isAt(ColossalMove.ROAR_STEAM, tick)) {
                steam(colossal, 5, 26);
            }
        }

        if (move == ColossalMove.STEAM_BURST) {
            // Each puff tick vents from the next marker, then the release fires on the impact tick.
            if (ColossalMove.isAt(ColossalMove.STEAM_BURST_PUFFS, tick)) {
                // The puff's position in STEAM_BURST_PUFFS picks the marker: the third puff tick
                // vents marker 3, and steam clamps anything past 5.
                steam(colossal, 1 + indexIn(ColossalMove.STEAM_BURST_PUFFS, tick), 40);
            }
            if (tick == move.impacts[0]) {
                sound(at.add(0.0, height * 0.5, 0.0), ModSounds.ATTACK_TITAN_STEAM.get(), STEAM_VOLUME, 0.5F);
                shake(at, 1.8F, 180.0F, 30);
                burstRing(colossal);
            }
        }

        // Everything below fires only on the move's impact ticks and depends on its hit kind.
        if (!move.impactsAt(tick)) {
            return;
        }
        RandomSource random = colossal.getRandom();
        switch (move.hit) {
            case HAND -> {
                // The fist point is pushed forward by 60 percent of the configured reach;
                // SWAT_LEFT picks the left hand.
                Vec3 hand = ColossalShape.handPoint(at, colossal.yBodyRot, move == ColossalMove.SWAT_LEFT)
                        .add(TitanShape.forward(colossal.yBodyRot).scale(ColossalTitanConfig.number(ColossalTitanKey.REACH)
                                * 0.6));
                sound(hand, ModSounds.ATTACK_TITAN_PUNCH.get(), 1.8F, 0.4F + random.nextFloat() * 0.08F);
                shake(hand, 1.6F, 150.0F, 14);
                // The dust keeps the fist's x and z but drops to the titan's foot height.
                groundDust(hand.subtract(0.0, hand.y - at.y, 0.0), 26, 7.0F);
            }
            case KICK -> {
                // The kick lands a full configured reach ahead of the titan.
                Vec3 toe = at.add(TitanShape.forward(colossal.yBodyRot).scale(ColossalTitanConfig.number(ColossalTitanKey.REACH)));
                sound(toe, ModSounds.ATTACK_TITAN_STOMP.get(), 2.0F, 0.38F);
                shake(toe, 2.6F, 190.0F, 24);
                groundDust(toe, 60, 11.0F);
                // A dust ring spreading out from where the foot lands.
                TitanGround.shockwave(colossal.level(), toe, KICK_SHOCKWAVE_REACH, particles(),
                        DUST_EDGE, STOMP_EDGE_STRENGTH);
                spark(toe.add(0.0, height * 0.12, 0.0), 50, 0.9F);
            }
            case GROUND -> {
                sound(at, ModSounds.ATTACK_TITAN_STOMP.get(), 2.0F, 0.35F);
                shake(at, 3.0F, 220.0F, 30);
                groundDust(at, 90, 13.0F);
                // The ring matches the configured stomp radius.
                TitanGround.shockwave(colossal.level(), at,
                        ColossalTitanConfig.number(ColossalTitanKey.STOMP_RADIUS), particles(), DUST_EDGE,
                        STOMP_EDGE_STRENGTH);
                spark(at.add(0.0, 0.5, 0.0), 40, 0.8F);
            }
            default -> {
            }
        }
    }

    /**
     * Linear search that returns 0 when the value is absent, which makes the burst fall back to
     * marker 1.
     */
    private static int indexIn(int[] ascending, int value) {
        for (int i = 0; i < ascending.length; i++) {
            if (ascending[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /** The bite: blood spraying forward from the rider's mouth, with a few sparks. */
    private static void bite(Player player) {
        // The bite runs at tick time, so the mouth uses the current body yaw with partial 1.
        Vec3 mouth = mouthPoint(player, 1.0F);
        RandomSource random = player.getRandom();
        float density = particles();
        double yaw = Math.toRadians(player.yBodyRot);
        // Horizontal unit vector along the body yaw: yaw 0 gives (0, 0, 1).
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Spawns round(36 times density) drops; at density 0.5 that is 18.
        for (int i = 0; i < Math.round(36.0F * density); i++) {
            double spread = 0.18;
            Particle sent = spawn(ModParticles.TITAN_BLOOD.get(),
                    mouth.x, mouth.y - 0.1, mouth.z,
                    forward.x * 0.18 + (random.nextDouble() - 0.5) * spread,
                    0.05 + random.nextDouble() * 0.18,
                    forward.z * 0.18 + (random.nextDouble() - 0.5) * spread);
            // Scaling is skipped whenever spawn returns null.
            if (sent != null) {
                sent.scale(0.8F + random.nextFloat() * 0.4F);
            }
        }
        spark(mouth, 18, 0.12F);
    }

    /**
     * The mouth sits 0.3 blocks ahead along the body yaw and 0.3 below eye height; rotLerp blends
     * yaw across the wrap between -180 and 180.
     */
    private static Vec3 mouthPoint(Player player, float partial) {
        double yaw = Math.toRadians(Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
        Vec3 eyes = player.getPosition(partial);
        return new Vec3(eyes.x - Math.sin(yaw) * 0.3, eyes.y + player.getEyeHeight() - 0.3, eyes.z + Math.cos(yaw) * 0.3);
    }

    /** The transformation blast: smoke flung outward along the ground, sparks and a strong shake. */
    private static void blast(ColossalTitanEntity colossal, Vec3 at) {
        // Seeded from the position's hash, so a blast at the same spot always spreads the same
        // way.
        RandomSource random = RandomSource.create(at.hashCode());
        float density = particles();
        double blastRadius = ColossalTitanConfig.number(ColossalTitanKey.BLAST_RADIUS);
        for (int i = 0; i < Math.round(260.0F * density); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Smoke starts 2 to 10 blocks out and flies outward at 1.4 to 4.0 blocks per tick.
            double reach = 2.0 + random.nextDouble() * 8.0;
            double speed = 1.4 + random.nextDouble() * 2.6;
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + Math.cos(angle) * reach, at.y + 1.0, at.z + Math.sin(angle) * reach,
                    Math.cos(angle) * speed, 0.1 + random.nextDouble() * 0.5, Math.sin(angle) * speed);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(2.4F + random.nextFloat() * 2.2F);
                cloud.setLifetime(60 + random.nextInt(50));
                cloud.liftOffGround();
            }
        }
        spark(at.add(0.0, 2.0, 0.0), 220, 2.2F);
        // The shake reaches eight times the configured blast radius: a radius of 10 gives 80
        // blocks.
        shake(at, 6.0F, (float) (blastRadius * 8.0), 100);
    }

    /** The rising fireball: glowing smoke and sparks, thinning out over its ticks. */
    private static void fireball(Vec3 at, int age) {
        // Seeded by position and age, so each tick's puffs differ but replay identically for the
        // same spot and age.
        RandomSource random = RandomSource.create(at.hashCode() + age * 131L);
        // Density falls linearly to zero at FIREBALL_TICKS: at age 25 it is half of particles().
        float density = particles() * (1.0F - age / (float) FIREBALL_TICKS);
        // Adding a random fraction before rounding lets small expected counts still spawn: 1.4
        // plus a fraction rounds to 1 or 2.
        for (int i = 0; i < Math.round(14.0F * density + random.nextFloat()); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc, whose radius grows 0.5 blocks
            // per tick: 16 blocks at age 20.
            double reach = Math.sqrt(random.nextDouble()) * (6.0 + age * 0.5);
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + Math.cos(angle) * reach, at.y + random.nextDouble() * 14.0, at.z + Math.sin(angle) * reach,
                    Math.cos(angle) * 0.14, 0.3 + random.nextDouble() * 0.4, Math.sin(angle) * 0.14);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(2.0F + random.nextFloat() * 2.0F);
                cloud.setLifetime(40 + random.nextInt(30));
                cloud.liftOffGround();
                cloud.lock(1.0F, 0.52F + random.nextFloat() * 0.3F, 0.16F);
            }
        }
        for (int i = 0; i < Math.round(8.0F * density + random.nextFloat()); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double reach = random.nextDouble() * 7.0;
            spawn(ModParticles.TITAN_SPARK.get(),
                    at.x + Math.cos(angle) * reach, at.y + random.nextDouble() * 20.0, at.z + Math.sin(angle) * reach,
                    (random.nextDouble() - 0.5) * 0.6, 0.3 + random.nextDouble() * 0.7, (random.nextDouble() - 0.5) * 0.6);
        }
    }

    /** The cloud's rising stalk and its spreading cap, which climbs with age. */
    private static void mushroom(Vec3 at, int age) {
        RandomSource random = RandomSource.create(at.hashCode() + age * 977L);
        // Density stays full until age 80, then drops by 1/70 per tick down to a floor of 0.25:
        // age 115 gives 0.5.
        float density = particles() * Mth.clamp(1.0F - (age - 80) / 70.0F, 0.25F, 1.0F);
        // The cap climbs 0.7 blocks per tick from 14: 84 blocks at age 100.
        double cap = 14.0 + age * 0.7;
        // Stalk puffs rise from 2 blocks up to 70 percent of the cap height.
        for (int i = 0; i < Math.round(5.0F * density + random.nextFloat()); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double reach = 1.5 + random.nextDouble() * 5.0;
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + Math.cos(angle) * reach, at.y + 2.0 + random.nextDouble() * cap * 0.7,
                    at.z + Math.sin(angle) * reach, Math.cos(angle) * 0.05, 0.45 + random.nextDouble() * 0.25,
                    Math.sin(angle) * 0.05);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(2.6F + random.nextFloat() * 2.0F);
                cloud.setLifetime(70 + random.nextInt(50));
                cloud.liftOffGround();
                cloud.lock(0.42F, 0.35F, 0.31F);
            }
        }
        // Cap puffs start at the cap height and drift outward at 0.4 blocks per tick.
        for (int i = 0; i < Math.round(4.0F * density + random.nextFloat()); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double reach = Math.sqrt(random.nextDouble()) * (6.0 + age * 0.26);
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + Math.cos(angle) * reach, at.y + cap, at.z + Math.sin(angle) * reach,
                    Math.cos(angle) * 0.4, 0.14 + random.nextDouble() * 0.12, Math.sin(angle) * 0.4);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(3.4F + random.nextFloat() * 2.6F);
                cloud.setLifetime(90 + random.nextInt(60));
                cloud.liftOffGround();
                cloud.lock(0.5F, 0.42F, 0.37F);
            }
        }
    }

    /** A ring of steam pushed outward, its speed scaled by the configured steam radius. */
    private static void burstRing(ColossalTitanEntity colossal) {
        Vec3 at = colossal.position();
        RandomSource random = colossal.getRandom();
        // Outward speed is radius / 20 times 0.6 to 1.4, so a radius of 20 gives 0.6 to 1.4 blocks
        // per tick.
        double radius = ColossalTitanConfig.number(ColossalTitanKey.STEAM_RADIUS);
        int count = Math.round(180.0F * particles());
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double height = random.nextDouble() * ColossalShape.heightBlocks() * 0.8;
            double speed = radius / 20.0 * (0.6 + random.nextDouble() * 0.8);
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + Math.cos(angle) * 3.0, at.y + height, at.z + Math.sin(angle) * 3.0,
                    Math.cos(angle) * speed, 0.1 + random.nextDouble() * 0.2, Math.sin(angle) * speed);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(1.6F + random.nextFloat() * 1.4F);
                cloud.setLifetime(40 + random.nextInt(26));
                cloud.lock(0.97F, 0.97F, 0.98F);
                cloud.liftOffGround();
            }
        }
    }

    /** Steam from one of the numbered markers (clamped to 1..5), scaled by particle density. */
    private static void steam(ColossalTitanEntity colossal, int marker, int count) {
        // Markers outside 1 to 5 are clamped to the nearest end before the point is looked up.
        Vec3 at = ColossalShape.steamPoint(colossal.position(), colossal.yBodyRot, Math.max(1, Math.min(5, marker)));
        RandomSource random = colossal.getRandom();
        int spawned = Math.round(count * particles());
        for (int i = 0; i < spawned; i++) {
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + (random.nextDouble() - 0.5) * 3.0, at.y, at.z + (random.nextDouble() - 0.5) * 3.0,
                    (random.nextDouble() - 0.5) * 0.1, 0.2 + random.nextDouble() * 0.3, (random.nextDouble() - 0.5) * 0.1);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(0.9F + random.nextFloat() * 0.8F);
                cloud.setLifetime(40 + random.nextInt(24));
                cloud.lock(0.96F, 0.96F, 0.98F);
            }
        }
    }

    /** Steam rising from the fallen or dying body. */
    private static void bodySteam(ColossalTitanEntity colossal, int count, float reach) {
        RandomSource random = colossal.getRandom();
        Vec3 base = colossal.position();
        int spawned = Math.round(count * particles());
        for (int i = 0; i < spawned; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Square-root spacing spreads puffs evenly over a disc of the given reach, and they
            // rise up to the collapsed body height.
            double distance = Math.sqrt(random.nextDouble()) * reach;
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    base.x + Math.cos(angle) * distance,
                    base.y + 0.5 + random.nextDouble() * ColossalShape.collapsedHeight(),
                    base.z + Math.sin(angle) * distance,
                    (random.nextDouble() - 0.5) * 0.08, 0.14 + random.nextDouble() * 0.2, (random.nextDouble() - 0.5) * 0.08);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(1.6F + random.nextFloat() * 1.4F);
                cloud.setLifetime(50 + random.nextInt(40));
                cloud.lock(0.97F, 0.97F, 0.98F);
                cloud.liftOffGround();
            }
        }
    }

    /** A burst of sparks flying outward from a point. */
    private static void spark(Vec3 at, int count, float push) {
        // Seeded from the point, so sparks at the same spot repeat the same pattern.
        RandomSource random = RandomSource.create(at.hashCode());
        int spawned = Math.round(count * particles());
        for (int i = 0; i < spawned; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double up = random.nextDouble() * 0.9;
            // Horizontal speed is push times 0.4 to 1.0, and upward speed is up to 0.9 times push.
            double speed = push * (0.4 + random.nextDouble() * 0.6);
            spawn(ModParticles.TITAN_SPARK.get(), at.x, at.y, at.z,
                    Math.cos(angle) * speed, up * push, Math.sin(angle) * speed);
        }
    }

    /** Dust flung from a planted foot or a landed fist. */
    private static void groundDust(Vec3 at, int count, float spread) {
        // The game time in the seed makes dust at the same spot differ from tick to tick.
        RandomSource random = RandomSource.create(at.hashCode() + Minecraft.getInstance().level.getGameTime());
        int spawned = Math.round(count * particles());
        for (int i = 0; i < spawned; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Dust starts on a ring of half the spread and moves out at spread times 0.05 to 0.15:
            // a spread of 10 gives 0.5 to 1.5.
            double speed = spread * 0.1 * (0.5 + random.nextDouble());
            Particle sent = spawn(ModParticles.TITAN_SMOKE.get(),
                    at.x + Math.cos(angle) * spread * 0.5, at.y + 0.4, at.z + Math.sin(angle) * spread * 0.5,
                    Math.cos(angle) * speed, 0.03 + random.nextDouble() * 0.08, Math.sin(angle) * speed);
            if (sent instanceof TitanParticle cloud) {
                cloud.scale(1.1F + random.nextFloat() * 0.9F);
                cloud.liftOffGround();
                cloud.lock(0.74F, 0.68F, 0.6F);
            }
        }
    }

    /**
     * Only the magnitude scales with the client shake setting; reach and duration pass through
     * unchanged.
     */
    private static void shake(Vec3 at, float magnitude, float distance, int ticks) {
        CameraVisuals.shake(at, magnitude * (float) ColossalTitanClientConfig.number(ColossalTitanClientKey.SHAKE),
                distance, ticks);
    }

    /**
     * Volume is base times the client volume setting, pitch is not scaled, and the final false
     * plays the sound without a distance delay.
     */
    private static void sound(Vec3 at, SoundEvent sound, float base, float pitch) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS,
                    base * (float) ColossalTitanClientConfig.number(ColossalTitanClientKey.VOLUME), pitch, false);
        }
    }

    private static Particle spawn(ParticleOptions type,
            double x, double y, double z, double vx, double vy, double vz) {
        return Minecraft.getInstance().particleEngine.createParticle(type, x, y, z, vx, vy, vz);
    }

    // ---------- Third-person cinematic ----------

    private static void cinematic(Minecraft mc, ColossalTitanEntity riding, long now) {
        // The cinematic is wanted only while riding, with the setting on, during BITING or
        // FORMING.
        boolean wanted = riding != null
                && ColossalTitanClientConfig.flag(ColossalTitanClientKey.CINEMATIC)
                && (riding.phase() == TitanPhase.BITING || riding.phase() == TitanPhase.FORMING);
        // The camera type is saved once, so later ticks never overwrite it with the forced
        // third-person type.
        if (wanted && savedCamera == null) {
            savedCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // Restoring is a no-op when nothing was saved.
        if (!wanted) {
            giveCameraBack(mc);
        }

        // With no rider the target stays 0, so the pull eases back to the normal distance.
        float target = 0.0F;
        if (wanted && riding.phase() == TitanPhase.BITING) {
            // The camera sits closer during the bite and eases back out from tick 22 to tick 30.
            float tuck = 1.0F - smooth((now - riding.phaseAt() - 22L) / 8.0F);
            target = -2.0F * tuck;
        }
        if (wanted && riding.phase() == TitanPhase.FORMING) {
            // Tilt the view slightly upward and pull out to the configured distance, then return near the end.
            mc.player.setXRot(Mth.lerp(0.12F, mc.player.getXRot(), -8.0F));
            long age = now - riding.phaseAt();
            // With a configured distance of 20, far is 16; rise reaches 1 at age 14, and settle
            // falls from 1 at age 160 to 0 at 180, so age 170 aims at 8.
            float far = (float) ColossalTitanClientConfig.number(ColossalTitanClientKey.DISTANCE) - 4.0F;
            float rise = Mth.clamp(age / 14.0F, 0.0F, 1.0F);
            float settle = Mth.clamp((180L - age) / 20.0F, 0.0F, 1.0F);
            target = far * rise * settle;
        }
        // Riding outside the cinematic phases uses the configured riding distance.
        if (riding != null && riding.phase() != TitanPhase.BITING && riding.phase() != TitanPhase.FORMING) {
            target = (float) ColossalTitanClientConfig.number(ColossalTitanClientKey.RIDING_DISTANCE) - 4.0F;
        }
        // The pull closes 20 percent of the gap each tick: toward a target of 10 it goes 2, 3.6,
        // 4.88 and on.
        PULL[1] += (target - PULL[1]) * 0.2F;
    }

    /**
     * Acts only when a camera type was saved; it also levels the pitch the FORMING cinematic
     * tilted.
     */
    private static void giveCameraBack(Minecraft mc) {
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            savedCamera = null;
            if (mc.player != null) {
                mc.player.setXRot(0.0F);
            }
        }
    }

    // ---------- The painter ----------

    public static void render(PoseStack pose, Camera camera, float partial) {
        // Called every frame; it skips work with no level, effects turned off, no titan near, or
        // during a shadow pass reported by ShaderCompat.
        Minecraft mc = Minecraft.getInstance();
        float strength = effects();
        if (mc.level == null || strength <= 0.0F || NEAR.isEmpty() || ShaderCompat.isShadowPass()) {
            return;
        }
        // Every shape gets camera-relative float offsets, which keeps coordinates small far from
        // the world origin.
        Vec3 cameraPosition = camera.getPosition();
        long now = mc.level.getGameTime();
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());
        for (ColossalTitanEntity colossal : NEAR) {
            if (colossal.isRemoved()) {
                continue;
            }
            // Adds the partial tick so glows animate smoothly between ticks.
            float age = (now - colossal.phaseAt()) + partial;
            if (colossal.phase() == TitanPhase.BITING) {
                biting(colossal, cameraPosition, age, partial, strength);
            } else if (colossal.phase() == TitanPhase.FORMING && age < 150.0F) {
                burning(colossal, cameraPosition, age, strength);
            }
        }

        // Buffers are touched only when something was added; endBatch draws the flushed shapes
        // immediately.
        if (PAINT.empty()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PAINT.flush(pose.last(), buffers);
        buffers.endBatch();
    }

    /**
     * Colours are red, green and blue from 0 to 1, from the deep outer orange through to a
     * near-white core.
     */
    private static final float[] OUTER = {1.00F, 0.32F, 0.04F};
    private static final float[] MIDDLE = {1.00F, 0.64F, 0.14F};
    private static final float[] CORE = {1.00F, 0.97F, 0.84F};
    /** Pale dust colour for ground shockwaves. */
    private static final float[] DUST_EDGE = {0.95F, 0.86F, 0.72F};

    /**
     * Ring reaches in blocks for the transformation, for standing up after the cloud, and for a
     * kick; the two strengths go to TitanGround.shockwave with them.
     */
    private static final double TRANSFORM_SHOCKWAVE_REACH = 55.0;
    private static final double STAND_SHOCKWAVE_REACH = 26.0;
    private static final double KICK_SHOCKWAVE_REACH = 14.0;
    private static final float TRANSFORM_EDGE_STRENGTH = 0.8F;
    private static final float STOMP_EDGE_STRENGTH = 0.55F;

    /**
     * FIREBALL_TICKS bounds both the fireball particles and its glow; CLOUD_TICKS ends the
     * mushroom cloud and sets the standing tick.
     */
    private static final int FIREBALL_TICKS = 50;
    private static final int CLOUD_TICKS = 150;

    /** Offset added to the bite's charge timing for the strike and the vanish. */
    private static final int STRIKE_LEAD = 10;
    /**
     * Height and sway of the strike passed to TitanLightning.strike.
     */
    private static final double STRIKE_HEIGHT = 260.0;
    private static final double STRIKE_SWAY = 40.0;
    private static final float STRIKE_HALF_WIDTH = 2.2F;
    /**
     * Reach, count and half width of the arcs around the rider's feet during the bite.
     */
    private static final double BITE_ARC_REACH = 14.0;
    private static final int BITE_ARC_COUNT = 7;
    private static final float BITE_ARC_HALF_WIDTH = 0.12F;
    /** Height of the bolts climbing from the rider's head. */
    private static final double BOLT_HEIGHT = 240.0;

    /**
     * One palette shared by every strike, bolt and ground arc.
     */
    private static final TitanLightning.Colours COLOURS = new TitanLightning.Colours(OUTER, MIDDLE, CORE);

    /** Ground arcs fanning out around the base while the transformation burns. */
    private static final double FIRE_ARC_REACH = 46.0;
    /**
     * Fire arcs fade linearly to nothing over FIRE_ARC_TICKS.
     */
    private static final int FIRE_ARC_COUNT = 9;
    private static final float FIRE_ARC_HALF_WIDTH = 0.45F;
    private static final float FIRE_ARC_TICKS = 70.0F;

    /**
     * Stages run on age: the charge builds from 22 to 34, the strike counts from 34 (STRIKE_LEAD
     * 10 plus 24), and the vanish grows from 36 to 44.
     */
    private static void biting(ColossalTitanEntity colossal, Vec3 cameraPosition, float age, float partial,
                               float strength) {
        Player player = rider(colossal);
        if (player == null) {
            return;
        }
        Vec3 mouth = mouthPoint(player, partial);
        Vec3 head = player.getPosition(partial).add(0.0, player.getEyeHeight() - 0.1, 0.0);
        // Age 28 gives t 0.5 and a charge of 0.5.
        float charge = smooth((age - 22.0F) / 12.0F);

        if (charge > 0.0F) {
            // A faint streak and five jagged bolts climbing from the head to the sky, reseeded every two ticks.
            long flicker = (long) Math.floor(age * 0.5);
            RandomSource random = RandomSource.create(colossal.getId() * 977L + flicker);
            // The flash flickers between 86 and 100 percent of strength times charge.
            float flash = strength * charge * (0.86F + 0.14F * random.nextFloat());
            Vec3 sky = head.add(0.0, BOLT_HEIGHT, 0.0);
            PAINT.streak(ExcaliburPaint.Sheet.TITAN_BOLT,
                    (float) (head.x - cameraPosition.x), (float) (head.y - cameraPosition.y),
                    (float) (head.z - cameraPosition.z),
                    (float) (sky.x - cameraPosition.x), (float) (sky.y - cameraPosition.y),
                    (float) (sky.z - cameraPosition.z),
                    9.0F * charge, 0.0F, 1.0F, OUTER[0], OUTER[1], OUTER[2], flash * 0.14F);
            for (int i = 0; i < 5; i++) {
                RandomSource seeds = RandomSource.create(colossal.getId() * 7919L + flicker * 131L + i * 17L);
                Vec3[] trunk = boltPoints(seeds, head, 2.0 + seeds.nextDouble() * 5.0, seeds.nextFloat() * (float) (Math.PI * 2));
                // The first two bolts are wider and forked; every width grows from 0.5 to 1.5
                // times as the charge builds.
                float width = (i < 2 ? 1.1F : 0.5F) * (0.5F + charge);
                bolt(cameraPosition, trunk, width, width * 0.3F, flash, i < 2);
            }

            // The mouth glow grows from size 1 to 4 and the head glow from 3 to 13 as the charge
            // builds.
            relative(mouth, cameraPosition, 1.0F + 3.0F * charge, CORE, strength * Math.min(1.0F, charge * 1.4F));
            relative(head, cameraPosition, 3.0F + 10.0F * charge, MIDDLE, strength * 0.5F * charge);
        }

        // Lightning strike at the rider's feet, with ground arcs held by the charge or the strike.
        Vec3 feet = player.getPosition(partial);
        // Negative before age 34, zero at the strike.
        float sinceBang = age - STRIKE_LEAD - 24.0F;
        TitanLightning.strike(PAINT, cameraPosition, colossal.getId(), feet,
                STRIKE_HEIGHT, STRIKE_SWAY, sinceBang, STRIKE_HALF_WIDTH, strength, COLOURS);
        // Before the strike the arcs hold half the charge, switching to the strike's level once
        // that is higher.
        float held = strength * Math.max(charge * 0.5F, TitanLightning.strikeLevel(sinceBang));
        TitanLightning.groundArcs(PAINT, cameraPosition, colossal.getId(), feet,
                BITE_ARC_REACH, BITE_ARC_COUNT, age, BITE_ARC_HALF_WIDTH, held, COLOURS);

        // The vanish: spreading rays and a bright glow at the rider's head.
        float vanish = (age - STRIKE_LEAD - 26.0F) / 8.0F;
        if (vanish > 0.0F) {
            Vec3 centre = player.getPosition(partial).add(0.0, player.getEyeHeight() - 0.3, 0.0);
            float grow = smooth(vanish);
            PAINT.billboard(ExcaliburPaint.Sheet.TITAN_RAYS,
                    (float) (centre.x - cameraPosition.x), (float) (centre.y - cameraPosition.y),
                    (float) (centre.z - cameraPosition.z), 4.0F + 60.0F * grow, age * 0.03F,
                    CORE[0], CORE[1], CORE[2], strength * Math.min(1.0F, vanish * 1.3F));
            relative(centre, cameraPosition, 3.0F + 30.0F * grow, CORE, strength);
        }
    }

    /**
     * Stops drawing at age 150; the fireball glow, the fire arcs and the ground ring each fade
     * over their own span.
     */
    private static void burning(ColossalTitanEntity colossal, Vec3 cameraPosition, float age, float strength) {
        Vec3 at = colossal.position();
        if (age < FIREBALL_TICKS) {
            // Fade falls from 1 at age 0 to 0 at age 50.
            float fade = 1.0F - (age / FIREBALL_TICKS);
            // The glowing fireball, swelling and climbing as it fades.
            float rise = smooth(age / 10.0F);
            Vec3 ball = at.add(0.0, 6.0 + age * 0.3, 0.0);
            relative(ball, cameraPosition, 10.0F + 26.0F * rise, CORE, strength * fade);
            // The two fainter outer layers are skipped when ExcaliburPaint.flattensFaintGlow
            // reports true.
            if (!ExcaliburPaint.flattensFaintGlow()) {
                relative(ball, cameraPosition, 20.0F + 44.0F * rise, MIDDLE, strength * fade * 0.7F);
                relative(ball, cameraPosition, 34.0F + 70.0F * rise, OUTER, strength * fade * 0.35F);
            }
        }
        if (age < FIRE_ARC_TICKS) {
            float fade = 1.0F - (age / FIRE_ARC_TICKS);
            TitanLightning.groundArcs(PAINT, cameraPosition, colossal.getId() + 1L, at,
                    FIRE_ARC_REACH, FIRE_ARC_COUNT, age, FIRE_ARC_HALF_WIDTH, strength * fade, COLOURS);
        }
        if (age < 150.0F) {
            // A slowly turning ring of fire flat on the ground, fading out.
            float fade = Mth.clamp(1.0F - (age / 150.0F), 0.0F, 1.0F);
            // The axis triples (1, 0, 0) and (0, 0, 1) span the ground plane; the ring is 26 in
            // size and turns 0.004 per tick.
            PAINT.plate(ExcaliburPaint.Sheet.TITAN_RING,
                    (float) (at.x - cameraPosition.x), (float) (at.y + 0.1 - cameraPosition.y),
                    (float) (at.z - cameraPosition.z), 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F,
                    26.0F, age * 0.004F, OUTER[0], OUTER[1], OUTER[2], strength * fade * 0.4F);
        }
    }

    /** One jagged bolt spiralling upward from the head to the bolt height. */
    private static Vec3[] boltPoints(RandomSource random, Vec3 head, double width, float spin) {
        int segments = 8;
        Vec3[] path = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double swing = width * t * (1.0 - t * 0.3);
            double angle = spin + t * 7.0;
            path[i] = head.add(Math.cos(angle) * swing + (random.nextDouble() - 0.5) * swing,
                    BOLT_HEIGHT * t,
                    Math.sin(angle) * swing + (random.nextDouble() - 0.5) * swing);
        }
        return TitanLightning.jagged(random, path, 2.4, 3);
    }

    private static void bolt(Vec3 cameraPosition, Vec3[] trunk, float width, float tipWidth,
                             float strength, boolean hasForks) {
        // Seeded from the trunk's start, so the same trunk forks the same way every frame.
        RandomSource forker = RandomSource.create(trunk[0].hashCode() * 31L + trunk.length);
        // Forked bolts get two generations of branches; the others get one.
        int generations = hasForks ? 2 : 1;
        TitanLightning.bolt(PAINT, cameraPosition, forker, trunk, width, tipWidth, strength, COLOURS, generations, 1.0F);
    }

    /**
     * Paints a camera-facing glow ball at the camera-relative position, with no rotation.
     */
    private static void relative(Vec3 at, Vec3 cameraPosition, float size, float[] colour, float strength) {
        PAINT.billboard(ExcaliburPaint.Sheet.TITAN_BALL,
                (float) (at.x - cameraPosition.x), (float) (at.y - cameraPosition.y), (float) (at.z - cameraPosition.z),
                size, 0.0F, colour[0], colour[1], colour[2], strength);
    }

    /**
     * Smoothstep on t clamped to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float t) {
        float v = Mth.clamp(t, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /** Drops all tracked titans and their state when a new session starts. */
    public static void clearForNewSession() {
        // Leaves savedCamera and PULL alone; the next tick() handles those.
        STATES.clear();
        NEAR.clear();
    }
}
