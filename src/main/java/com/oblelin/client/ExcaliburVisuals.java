/*
 * Turns the Excalibur's server messages and each client tick into sounds, particles, player
 * animations and camera kicks, and draws the trails, hit flashes, waves, bursts, charge and guard
 * effects as one batch of camera-relative quads. handle() and tick() run on the game tick and
 * write shared static state: a per-entity Wielder map plus capped lists of pending flashes, live
 * flashes, waves and bursts, all timed by the local clock counter. blade() runs while the held
 * item is drawn and records where the blade is, which the trail, charge and motes later read.
 * render() then reads all of it each frame and flushes PAINT once. hand(), aura(), onInput() and
 * landed() expose the same state to hand drawing, glow and movement input, and everything is
 * dropped when the client level object changes.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.ExcaliburConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.particle.KingOfHeroesMote;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.item.ExcaliburItem;
import com.oblelin.item.ExcaliburKey;
import com.oblelin.item.ExcaliburMessage;
import com.oblelin.item.ExcaliburMoves;
import com.oblelin.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects of the Excalibur: held poses, slash trails, impact flashes, waves, bursts,
 * the charge that gathers on the blade and the guard dome. The server sends what happened; this
 * class only decides how it looks and sounds.
 */
public final class ExcaliburVisuals {

    /** Hold poses, indexing {@link #HOLDS}. */
    private static final int NONE = 0;
    private static final int READY = 1;
    private static final int WALKING = 2;
    private static final int RUNNING = 3;
    /**
     * Indexed by the pose constants; entry 0 is null, and tick() passes that null to
     * ExcaliburAnimations.hold when the pose drops to NONE.
     */
    private static final String[] HOLDS = {null, "excalibur_hold", "excalibur_hold_walk", "excalibur_hold_run"};

    /** Ticks after the swing at which each slash animation is ended. */
    private static final int[] CUT_ENDS = {17, 17, 20};
    /**
     * One animation per combo step 0 to 2; swing() indexes this, CUT_ENDS and the trail arrays
     * with the same step, so every per-step array must keep exactly three entries.
     */
    private static final String[] SLASHES = {"excalibur_slash_1", "excalibur_slash_2", "excalibur_slash_3"};

    /** Third-person trail timing, in ticks after the swing, per slash step. */
    private static final float[] CUT_FROM = {3.0f, 3.0f, 3.0f};
    /**
     * blade() samples the trail and sweep() draws the cut between CUT_FROM and CUT_TO ticks after
     * the swing; for step 2 that is ticks 3 to 7, a four-tick cut.
     */
    private static final float[] CUT_TO = {6.0f, 6.0f, 7.0f};
    /**
     * When a hit arrives for a third-person swing still on screen, its flash is delayed to
     * swingClock plus this value, so a step 0 hit from a swing at clock 100 flashes at 104.5.
     */
    private static final float[] CUT_LANDS = {4.5f, 4.5f, 5.2f};
    /**
     * Ticks the trail keeps fading after the cut ends, scaled by the TRAIL setting; arc() also
     * uses it, times 0.8, for the first-person band.
     */
    private static final float[] TRAIL_LIFE = {7.0f, 7.0f, 9.0f};
    /**
     * Peak brightness per step, multiplied by the effects setting in both sweep() and arc().
     */
    private static final float[] TRAIL_BRIGHT = {0.95f, 0.95f, 1.0f};
    /**
     * Each pair weights the wielder's right and world up to form the second axis of sweep()'s
     * plane; the right part is negated for left-handed wielders.
     */
    private static final float[][] CUT_PLANE = {{0.64f, 0.77f}, {0.906f, 0.423f}, {0.08f, 0.997f}};
    /**
     * Start and end angles in degrees of the sweep about the shoulder centre, measured from the
     * forward axis toward the plane's second axis.
     */
    private static final float[][] CUT_TURN = {{105.0f, -100.0f}, {-105.0f, 100.0f}, {125.0f, -60.0f}};
    private static final float SWEEP_IN = 0.95f;
    /**
     * sweep() uses SWEEP_OUT as the ribbon's outer reach and SWEEP_OUT minus SWEEP_IN, 1.75, as
     * its width; both grow by a factor of 1.1 on step 2.
     */
    private static final float SWEEP_OUT = 2.7f;
    /**
     * Ticks the streak along a hit's cut lasts in flash().
     */
    private static final float CUT_LINE = 4.5f;

    /** First-person arc, per slash step. */
    private static final float[] ARC_SWEEP = {3.0f, 3.0f, 4.0f};
    /**
     * Start and end angles in degrees of the first-person arc; step 1 runs the opposite way from
     * step 0.
     */
    private static final float[] ARC_FROM = {52.0f, -52.0f, 60.0f};
    private static final float[] ARC_TO = {-52.0f, 52.0f, -46.0f};
    /**
     * Distance in blocks from the arc's centre out to the band.
     */
    private static final float[] ARC_REACH = {1.9f, 1.9f, 2.1f};
    /**
     * Half-width of the band at its head; the tail narrows to 15 percent of it.
     */
    private static final float[] ARC_WIDE = {0.22f, 0.25f, 0.36f};

    /**
     * Minimum game ticks between two swings recorded for one player, compared against
     * Wielder.swungAt.
     */
    private static final int SWING_GAP = 5;
    private static final int STRIKE_LANDS = 2;
    /**
     * Most trail samples kept per swing; the Wielder.trail array is sized TRAIL_MOST times SAMPLE
     * floats.
     */
    private static final int TRAIL_MOST = 48;
    /**
     * Cap on each effect list, enforced by trim() once per tick.
     */
    private static final int MOST = 24;
    /**
     * Floats per trail sample: the time, then guard x, y, z, then tip x, y, z.
     */
    private static final int SAMPLE = 7;
    /**
     * Height above the wielder's feet of the centre that sweep() turns the third-person ribbon
     * around.
     */
    private static final float SHOULDER = 1.35f;
    private static final float GUARD_RADIUS = 0.95f;
    private static final float GUARD_HEIGHT = 0.95f;
    /**
     * Full base radius of the guard dome; the dome opens at 60 percent of this and grows to it.
     */
    private static final float BARRIER = 1.75f;
    /**
     * Full height of the guard dome once it has grown in.
     */
    private static final float BARRIER_TALL = 2.8f;
    /**
     * Horizontal distance in front of the wielder where the guard's thrust lands.
     */
    private static final float STAB_AHEAD = 0.8f;
    /**
     * Clock ticks after the guard is raised at which tick() sparks and sounds the thrust and
     * guard() starts its rings, beam and dome.
     */
    private static final float STAB_LANDS = 3.0f;
    /**
     * Ticks the burst's head takes to reach the end of its line in burst().
     */
    private static final float BURST_FLIES = 6.0f;
    /**
     * Ticks each ring along a burst takes to open and fade once the head has passed it.
     */
    private static final float RING_LIFE = 10.0f;
    /**
     * Size of a wave's crescent relative to its spread, used by crescent().
     */
    private static final float WAVE_SHOWN = 1.7f;
    private static final float BEAM_STANDS = 11.0f;
    private static final float BEAM_THINS = 8.0f;
    private static final float BLUE_R = 0.78f;
    private static final float BLUE_G = 0.86f;
    private static final float BLUE_B = 1.0f;
    /**
     * Sprite id looked up in the particle atlas for every mote and spark; if the atlas lookup
     * fails no particles spawn.
     */
    private static final ResourceLocation MOTE = ObleLinCommon.id("mote_1");

    /**
     * Global effect strength from the config; render() draws nothing when it is zero or below, and
     * every draw method scales brightness by it.
     */
    static float effects() {
        return (float) ExcaliburConfig.number(ExcaliburKey.EFFECTS);
    }

    /**
     * Particle scale: the PARTICLES setting times the client's density; every spawn chance and
     * spark count is multiplied by it, so zero disables particles without touching the drawn
     * effects.
     */
    private static float particles() {
        return (float) (ExcaliburConfig.number(ExcaliburKey.PARTICLES) * ClientConfig.particleDensity());
    }

    /**
     * True only for the entity the camera follows and only in a first-person camera mode; several
     * effects switch to dimmer or moved forms in that case.
     */
    static boolean firstPerson(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        return entity == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson();
    }

    /**
     * Applies one server message. The level must exist, and fresh() runs first so a message
     * arriving in a new level never mixes with state from the old one. message.type selects the
     * effect and the other fields are read differently per type: value is a combo step, a charge
     * length, an on or off flag or a charge count. Times stored here use the local clock, except
     * the landed hit, which keeps game time because next() compares it with game time.
     */
    public static void handle(ExcaliburMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        fresh(minecraft.level);
        // Counted together with swings for the total that events() reports.
        events++;
        long game = minecraft.level.getGameTime();
        // The wielder may not be loaded on this client; every branch below checks who for null
        // before using it, and state is still recorded by id.
        Entity who = minecraft.level.getEntity(message.wielderId);

        switch (message.type) {
            // A hit landed: the step and victim are stored with the game time so that next()
            // continues the combo while message.waits game ticks have not yet passed.
            case ExcaliburMessage.COMBO -> {
                Wielder wielder = wielder(message.wielderId);
                wielder.landed = new Landed(message.value, message.cut, game);
                // The combo window comes from the server on every hit, replacing the default of
                // 40.
                wielder.timeout = message.waits;

                // Without a loaded victim there is nothing to place the flash on, so only the
                // combo state is kept.
                Entity victim = minecraft.level.getEntity(message.cut);
                if (victim != null) {
                    Vec3 at = middle(victim);
                    boolean own = who == minecraft.player;
                    /*
                     * The flash opens on the side of the victim that faces the wielder, and is timed
                     * to the swing that caused it when that swing is still on screen.
                     */
                    if (who != null) {
                        // The flash is moved out to the victim's surface, half the box width plus
                        // 0.1 toward the wielder's eyes; when the eyes are within 0.1 blocks of
                        // the centre the direction is undefined and the centre is kept.
                        Vec3 toward = who.getEyePosition().subtract(at);
                        if (toward.lengthSqr() > 0.01) {
                            at = at.add(toward.normalize().scale(victim.getBbWidth() * 0.5 + 0.1));
                        }
                    }
                    // Clock ticks since this wielder's last recorded swing; a swing younger than 8
                    // ticks is still animating in third person, so its flash waits for the landing
                    // moment.
                    float since = clock - wielder.swingClock;
                    boolean posed = who != null && !firstPerson(who)
                            && since >= 0.0f && since < 8.0f;
                    float sinceCut = clock - wielder.arcAt;
                    // The first-person case applies only to the local player with HAND_POSES on
                    // and an arc younger than 8 ticks; arcAt is only set when the swing was seen
                    // in first person.
                    boolean mine = own && who != null && firstPerson(who)
                            && ExcaliburConfig.flag(ExcaliburKey.HAND_POSES) && sinceCut >= 0.0f && sinceCut < 8.0f;
                    if (mine) {
                        // Marks the current first-person arc as the one that landed.
                        wielder.stopFor = wielder.arcAt;
                    }
                    // The due time is swingClock plus CUT_LANDS for a third-person swing, arcAt
                    // plus the offset from ExcaliburHand.hitTick for the own arc, or now
                    // otherwise. With a step 2 swing at clock 200 the flash is due at 205.2. The
                    // flash waits in PENDING until tick() reaches that time, and the step is
                    // clamped to 0 to 2 so out-of-range values still index the arrays.
                    PENDING.add(new Flash(at, (float) victim.getY(),
                            posed ? wielder.swingClock + CUT_LANDS[Mth.clamp(message.value, 0, 2)]
                                    : mine ? wielder.arcAt + ExcaliburHand.hitTick(message.value) : clock,
                            Mth.clamp(message.value, 0, 2), message.notice, own,
                            who == null ? null : cut(who, message.value)));
                }
            }
            // A wave was released. message.way carries both direction and distance, so its length
            // is the wave's reach.
            case ExcaliburMessage.WAVE -> {
                // A near-zero way spawns no wave and no sound, but the pose and waveAt below still
                // update.
                Vec3 way = message.way();
                float reach = (float) way.length();
                if (reach > 0.01f) {
                    Vec3 unit = way.scale(1.0 / reach);
                    // flat is the side vector from ExcaliburMoves.side, and up is perpendicular to
                    // both it and the travel direction, completing a frame around the path.
                    Vec3 flat = ExcaliburMoves.side(unit);
                    Vec3 up = flat.cross(unit);
                    // The crescent is tilted about 15 degrees off the horizontal.
                    Vec3 side = flat.scale(0.966).add(up.scale(-0.259));
                    // Waves last at least 2 ticks; the fourth vector is side crossed with the
                    // travel direction, and wave() lays the end ring in the plane of side and this
                    // vector.
                    WAVES.add(new Wave(message.place(), unit, side, side.cross(unit),
                            reach, message.spread, Math.max(2, message.value), clock));
                    // Pitch varies randomly between 0.96 and 1.04 so repeated waves do not sound
                    // identical.
                    play(ExcaliburKey.MOVE_VOLUME, ModSounds.EXCALIBUR_WAVE.get(), message.place(),
                            0.9f, 0.96f + minecraft.level.random.nextFloat() * 0.08f);
                }
                // waveAt is read by hand() for the first-person animation, even when no wave was
                // spawned.
                wielder(message.wielderId).waveAt = clock;
                if (who instanceof Player player && poses(player)) {
                    ExcaliburAnimations.move(player, "excalibur_wave", 1);
                    // tick() ends the wave animation twelve clock ticks later.
                    wielder(message.wielderId).moveEnds = clock + 12;
                }
            }
            // A positive value starts a charge and is its full length in ticks; zero or less ends
            // a charge only if one is running, so repeated stop messages do nothing.
            case ExcaliburMessage.CHARGE -> {
                Wielder wielder = wielder(message.wielderId);
                if (message.value > 0) {
                    wielder.chargeAt = clock;
                    wielder.chargeFull = message.value;
                    if (who instanceof Player player && poses(player)) {
                        ExcaliburAnimations.move(player, "excalibur_charge", 3);
                        // -1 keeps tick() from ending the charge animation on a timer, so it ends
                        // only on the stop message, a strike or a pose change.
                        wielder.moveEnds = -1;
                    }
                    if (who != null) {
                        // One Hum is played per start message; it stops itself once chargeAt goes
                        // negative or the wielder is removed.
                        hum(who);
                    }
                } else if (wielder.chargeAt >= 0.0f) {
                    wielder.chargeAt = -1.0f;
                    if (who instanceof Player player) {
                        ExcaliburAnimations.endMove(player);
                    }
                }
            }
            // The strike ends any running charge and starts a burst; the ground line under it is
            // sampled once here and not re-sampled per frame.
            case ExcaliburMessage.BURST -> {
                Wielder wielder = wielder(message.wielderId);
                // Clearing chargeAt also stops the Hum and the charge drawing on their next tick
                // or frame.
                wielder.chargeAt = -1.0f;
                wielder.strikeAt = clock;
                Vec3 way = message.way();
                float reach = (float) way.length();
                if (reach > 0.01f) {
                    Vec3 unit = way.scale(1.0 / reach);
                    // The burst keeps the wielder's id so render() can check each frame whether it
                    // is the camera's own first-person view.
                    BURSTS.add(new Burst(message.wielderId, message.place(), unit, reach, message.spread,
                            message.value, clock, ground(minecraft.level, message.place(), unit, reach)));

                    // Three layered sounds: the strike at the origin, a lower wave three blocks
                    // along the line, and an impact that grows louder by 0.1 per charge.
                    play(ExcaliburKey.MOVE_VOLUME, ModSounds.EXCALIBUR_STRIKE.get(), message.place(), 1.0f,
                            0.92f + minecraft.level.random.nextFloat() * 0.06f);
                    play(ExcaliburKey.MOVE_VOLUME, ModSounds.EXCALIBUR_WAVE.get(), message.place().add(unit.scale(3.0)),
                            0.9f, 0.8f);
                    play(ExcaliburKey.MOVE_VOLUME, ModSounds.EXCALIBUR_IMPACT_3.get(),
                            message.place(), 0.7f + 0.1f * message.value, 0.7f);

                    // Sparks spray 1.2 blocks ahead along the line; with 2 charges the base count
                    // is 24 + 12 = 36 before particle scaling.
                    sparks(minecraft.level, message.place().add(unit.scale(1.2)), unit,
                            24 + 6 * message.value, 0.55f, 0.5f);
                    // The shake strength grows by 0.12 per charge; with 2 charges it is 1.04.
                    CameraVisuals.shake(message.place(), 0.8f + 0.12f * message.value, 18.0f, 14);
                }
                if (who instanceof Player player && poses(player)) {
                    ExcaliburAnimations.move(player, "excalibur_strike", 1);
                    wielder.moveEnds = clock + 16;
                }
                if (who == minecraft.player) {
                    // Only the local player's own strike pulses and flashes the camera; with 2
                    // charges and KICK at 1 the pulse is 3.6 + 1.0 = 4.6.
                    CameraVisuals.pulse((3.6f + 0.5f * message.value) * (float) ExcaliburConfig.number(ExcaliburKey.KICK), 12);
                    CameraVisuals.flash(0.5f * (float) ExcaliburConfig.number(ExcaliburKey.KICK), 7);
                }
            }
            // A positive value raises the guard and resets the flare; otherwise a guard is ended
            // only if it is up and not already ending, so a repeated end is ignored.
            case ExcaliburMessage.GUARD -> {
                Wielder wielder = wielder(message.wielderId);
                if (message.value > 0) {
                    wielder.guardAt = clock;
                    wielder.guardEnded = -1.0f;
                    wielder.flare = 0.6f;
                    wielder.flareZ = 0;
                    wielder.flareX = 0;
                    if (who != null) {
                        // The thrust lands a little ahead of the wielder, along the way they face.
                        float yaw = who.getYRot() * Mth.DEG_TO_RAD;
                        wielder.stabX = -Mth.sin(yaw) * STAB_AHEAD;
                        wielder.stabZ = Mth.cos(yaw) * STAB_AHEAD;
                    }
                    if (who != null) {
                        play(ExcaliburKey.GUARD_VOLUME, ModSounds.EXCALIBUR_GUARD_UP.get(), middle(who), 0.8f, 1.0f);
                    }
                    if (who instanceof Player player && poses(player)) {
                        ExcaliburAnimations.move(player, "excalibur_guard", 3);
                        wielder.moveEnds = -1;
                    }
                } else if (wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f) {
                    wielder.guardEnded = clock;
                    // If the local player still holds use when the guard ends, heldOver is set;
                    // tick() clears it once the use key is released.
                    if (who == minecraft.player && minecraft.options.keyUse.isDown()) {
                        ExcaliburMoves.heldOver(true);
                    }
                    if (who != null) {
                        play(ExcaliburKey.GUARD_VOLUME, ModSounds.EXCALIBUR_GUARD_END.get(),
                                middle(who), 0.7f, message.cut == 1 ? 0.92f : 1.04f);
                        // The ending sparks spread 0.95 blocks around a point GUARD_HEIGHT above
                        // the wielder's feet.
                        sparks(minecraft.level, who.position().add(0.0, GUARD_HEIGHT, 0.0), null, 16, 0.22f, 0.95f);
                    }
                    if (who instanceof Player player) {
                        ExcaliburAnimations.endMove(player);
                    }
                }
            }
            // The guard was struck. deltaX and deltaZ give the struck side; flare jumps to 1 and
            // tick() multiplies it by 0.8 each tick, so it drops under 0.08 after twelve ticks.
            case ExcaliburMessage.GUARD_HIT -> {
                Wielder wielder = wielder(message.wielderId);
                // guard() reads flare to brighten the dome, thicken its bands and place a star on
                // the struck side.
                wielder.flare = 1.0f;
                wielder.flareX = message.deltaX;
                wielder.flareZ = message.deltaZ;
                if (who != null) {
                    // The guard rings from the side it was struck on.
                    Vec3 at = who.position().add(message.deltaX * 0.95f, 1.15f, message.deltaZ * 0.95f);
                    play(ExcaliburKey.GUARD_VOLUME, ModSounds.EXCALIBUR_GUARD_HIT.get(), at, 0.8f,
                            0.95f + minecraft.level.random.nextFloat() * 0.1f);
                    sparks(minecraft.level, at, null, 8, 0.2f, 0.15f);
                }
            }
            // The charge count replaces the stored value; cut equal to 1 marks a gained charge,
            // which sets gainedAt for aura()'s brief bump and plays a sound pitched up by 0.1 per
            // charge.
            case ExcaliburMessage.CHARGES -> {
                wielder(message.wielderId).charges = message.value;
                if (message.cut == 1) {
                    wielder(message.wielderId).gainedAt = clock;
                    if (who != null) {
                        play(ExcaliburKey.BURST_VOLUME, ModSounds.EXCALIBUR_BURST.get(), middle(who),
                                0.55f, 0.9f + 0.1f * message.value);
                    }
                }
            }
            // Adds a flash straight to FLASHES, bypassing PENDING, with kind 3 or 4 from the
            // clamped value and no cut direction.
            case ExcaliburMessage.SMITE -> {
                if (who != null) {
                    // With value 1 the flash is due two ticks later and gets 12 sparks instead of
                    // 7.
                    FLASHES.add(new Flash(middle(who), (float) who.getY(), clock + (message.value == 1 ? 2 : 0),
                            3 + Mth.clamp(message.value, 0, 1), 0, false, null));
                    sparks(minecraft.level, middle(who), null, message.value == 1 ? 12 : 7, 0.28f, who.getBbWidth() * 0.4f);
                }
            }
            case ExcaliburMessage.REFUSED -> {
                // A move was refused: stop using the item and optionally tell the player why.
                if (minecraft.player != null) {
                    minecraft.player.stopUsingItem();
                    // The refusal deadline is in game time, ten game ticks from now.
                    ExcaliburMoves.refusedUntil(message.value, game + 10);
                    // The overlay appears only with level 1 and NOTICES on; value 2 names the
                    // guard and any other value the slash, cut equal to 1 picks the mana
                    // message, otherwise the wait message shows ticks over 20 with one decimal, so
                    // 30 ticks reads as 1.5.
                    if (message.notice == 1 && ExcaliburConfig.flag(ExcaliburKey.NOTICES)) {
                        Component move = Component.translatable("tooltip.hyper_n_hieis_shenanigans.excalibur.name."
                                + (message.value == 2 ? "guard" : "slash"));
                        minecraft.gui.setOverlayMessage(message.cut == 1
                                ? Component.translatable("message.hyper_n_hieis_shenanigans.excalibur.mana", move)
                                : Component.translatable("message.hyper_n_hieis_shenanigans.excalibur.wait", move,
                                String.format(Locale.ROOT, "%.1f", message.waits / 20.0f)), false);
                    }
                }
            }
            // Unknown types are ignored, though fresh() and the events counter have already run.
            default -> {
            }
        }
    }

    /**
     * Samples the ground height along a burst's line, as x, y, z triples; y is NaN where no
     * surface was found.
     */
    private static float[] ground(ClientLevel level, Vec3 from, Vec3 way, float reach) {
        // One sample per block of reach plus one, at least two. For reach 4.3 that is ceil(4.3) +
        // 1 = 6 samples, placed 0.8, 1.8, 2.8 and 3.8 blocks along, then twice at 4.3 because the
        // distance is capped at reach.
        int count = Math.max(2, Mth.ceil(reach) + 1);
        float[] points = new float[count * 3];
        for (int i = 0; i < count; i++) {
            Vec3 at = from.add(way.scale(Math.min(reach, i + 0.8)));
            // The surface search starts one block above the sample's own block and passes a limit
            // of 6 to GroundVisuals.surface; a NaN result means no surface was found.
            float top = GroundVisuals.surface(level, Mth.floor(at.x), Mth.floor(at.z), Mth.floor(at.y) + 1, 6);
            points[i * 3] = (float) at.x;
            // The found surface is raised 0.03 so the drawn line sits just above the ground.
            points[i * 3 + 1] = Float.isNaN(top) ? Float.NaN : top + 0.03f;
            points[i * 3 + 2] = (float) at.z;
        }
        return points;
    }

    /**
     * Drops all state when the level object changes, including to null when no level is loaded;
     * Wielder entries are keyed by entity id, and ids in a new level would otherwise pick up
     * another entity's state.
     */
    private static void fresh(ClientLevel level) {
        if (level != world) {
            world = level;
            WIELDERS.clear();
            PENDING.clear();
            FLASHES.clear();
            WAVES.clear();
            BURSTS.clear();
        }
    }

    /** Whether the player currently holds one of the Excalibur poses. */
    static boolean posing(Player player) {
        Wielder wielder = WIELDERS.get(player.getId());
        return wielder != null && wielder.pose != NONE && poses(player);
    }

    /**
     * The Excalibur's own animations play only when ownPoses and the POSES setting are on and
     * PoseLock does not claim the held item; posing() and every animation call in this class go
     * through this check.
     */
    private static boolean poses(Player player) {
        return ownPoses && ExcaliburConfig.flag(ExcaliburKey.POSES) && !PoseLock.taken(player.getMainHandItem());
    }

    /**
     * Runs once per client tick. With no level it clears state; while paused it returns before
     * advancing the clock, so every effect's age freezes. Otherwise it updates each player's pose
     * and swings, lands flashes that are due, expires and caps the effect lists, spawns their
     * particles and ages each Wielder's flare and guard.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            fresh(null);
            return;
        }
        fresh(minecraft.level);
        if (minecraft.isPaused()) {
            return;
        }

        // clock is the time base of every effect; it only counts unpaused ticks and is not reset
        // by fresh().
        clock++;
        long game = minecraft.level.getGameTime();
        // Clears the flag that handle() sets when a guard ends while use is still held, once the
        // use key is up.
        if (ExcaliburMoves.heldOver() && !minecraft.options.keyUse.isDown()) {
            ExcaliburMoves.heldOver(false);
        }

        for (Player player : minecraft.level.players()) {
            boolean holds = player.isAlive() && !player.isSpectator()
                    && player.getMainHandItem().getItem() instanceof ExcaliburItem;
            // A player holding the sword always gets a Wielder; others keep one only if they
            // already had one, so a player who drops the sword still passes through here to lose
            // the pose.
            Wielder wielder = holds ? wielder(player.getId()) : WIELDERS.get(player.getId());
            if (wielder == null) {
                continue;
            }

            // Ticks spent (almost) without horizontal movement.
            double movedX = player.getX() - player.xo;
            double movedZ = player.getZ() - player.zo;
            // 0.0004 is 0.02 blocks squared, so still counts ticks moving less than 0.02 blocks
            // horizontally and resets to 0 on any larger step.
            wielder.still = movedX * movedX + movedZ * movedZ < 0.0004 ? wielder.still + 1 : 0;
            // Crouching drops the hold, except while the guard is raised.
            boolean low = player.isCrouching()
                    && !(wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f);
            // Sprinting gives RUNNING; otherwise four or more still ticks while not riding give
            // READY, else WALKING. NONE is chosen when not holding, poses are off, crouching
            // without a raised guard, swimming, flying or sleeping.
            int want = holds && poses(player) && !low && !player.isVisuallySwimming() && !player.isFallFlying() && !player.isSleeping()
                    ? player.isSprinting() ? RUNNING
                    : wielder.still >= 4 && !player.isPassenger() ? READY : WALKING : NONE;
            // The hold animation is changed only on a real change, so it is not restarted every
            // tick.
            if (want != wielder.pose) {
                wielder.pose = want;
                // Dropping to NONE also ends any move animation and clears its timer, so a slash
                // or wave does not linger without a hold.
                ExcaliburAnimations.hold(player, HOLDS[want]);
                if (want == NONE) {
                    ExcaliburAnimations.endMove(player);
                    wielder.moveEnds = -1;
                }
            }
            // Ends timed moves such as slashes and waves; charge and guard set moveEnds to -1 and
            // are ended by their own messages.
            if (wielder.moveEnds >= 0 && clock >= wielder.moveEnds) {
                wielder.moveEnds = -1;
                ExcaliburAnimations.endMove(player);
            }

            // Without the sword the trail step is cleared, which stops sweep() from drawing an
            // unfinished trail.
            if (!holds) {
                wielder.trailStep = -1;
                continue;
            }

            // A new swing: the arm started swinging, the last swing is old enough, and it is not block breaking.
            if (player.swinging && player.swingTime <= 0
                    && game - wielder.swungAt >= SWING_GAP
                    && !digging(minecraft, player)) {
                // A swing counts only on its first tick, at least SWING_GAP game ticks after the
                // last and not while the local player is breaking a block.
                swing(minecraft, player, wielder, game);
            }

            // Shortly after a step 1 swing, 1 to 4 clock ticks in, and only while the blade was
            // drawn in the last two ticks, small sparks come off the recorded tip.
            if (wielder.trailStep == 1 && clock - wielder.swingClock >= 1 && clock - wielder.swingClock <= 4
                    && clock - wielder.seen <= 2) {
                sparks(minecraft.level, player.position().add(wielder.tip.x, wielder.tip.y, wielder.tip.z),
                        null, 3, 0.16f, 0.05f);
            }
            // Aura motes are spawned for every holder, every tick.
            motes(minecraft, player, wielder);
        }

        // Flashes whose due time has come move from PENDING to FLASHES through land(); the
        // iterator's remove is needed because the list is changed during the loop.
        for (Iterator<Flash> pending = PENDING.iterator(); pending.hasNext(); ) {
            Flash flash = pending.next();
            if (clock >= flash.due) {
                pending.remove();
                land(minecraft, flash);
            }
        }
        // A flash stays in FLASHES until 14 ticks past due, long enough for the 11-tick floor ring
        // of a kind 2 flash.
        FLASHES.removeIf(flash -> clock - flash.due > 14);
        // Caps are applied after the age-based removals, so only surplus live effects are dropped,
        // oldest first.
        trim(FLASHES);
        trim(PENDING);
        trim(WAVES);
        trim(BURSTS);
        // A wave is removed six ticks after it reaches its end, matching the six-tick fade that
        // wave() draws.
        WAVES.removeIf(wave -> clock - wave.born > wave.ticks + 6);
        // Bursts are kept 60 ticks; the ground glow in burst() has faded out by age 54.
        BURSTS.removeIf(burst -> clock - burst.born > 60);
        for (Burst burst : BURSTS) {
            // born is a whole clock tick here, so age takes whole values and the age == 6 test
            // below matches exactly once.
            float age = clock - burst.born;
            if (age >= 0 && age <= BURST_FLIES) {
                // The particle head moves linearly to the end over six ticks, while render() eases
                // the drawn head; both arrive at the same time.
                Vec3 head = burst.from.add(burst.way.scale(burst.reach * Math.min(1.0f, age / BURST_FLIES)));
                sparks(minecraft.level, head, burst.way, 6, 0.36f, burst.reach * 0.25f * age / BURST_FLIES + 0.4f);
            }
            if (age >= 1 && age <= 11) {
                // Extra sparks scatter at random points between 0.8 blocks and the distance the
                // head has reached.
                float reached = burst.reach * Math.min(1.0f, age / BURST_FLIES);
                for (int i = 0; i < 3; i++) {
                    Vec3 at = burst.from.add(burst.way.scale(0.8 + minecraft.level.random.nextFloat()
                            * Math.max(0.2f, reached - 0.8f)));
                    sparks(minecraft.level, at, null, 3, 0.3f, 0.7f);
                }
            }
            // When the head arrives, a spray at the far end grows by 6 per charge.
            if (age == BURST_FLIES) {
                sparks(minecraft.level, burst.from.add(burst.way.scale(burst.reach)), null,
                        26 + 6 * burst.charges, 0.5f, 0.6f);
            }
        }

        // Sparks trailing off the head of each travelling wave.
        for (Wave wave : WAVES) {
            // progress runs from 0 to 1 over the wave's travel ticks; sparks trail backward from
            // the head only while it is still moving.
            float progress = (clock - wave.born) / wave.ticks;
            if (progress <= 1.0f) {
                Vec3 head = wave.from.add(wave.way.scale(wave.reach * progress));
                sparks(minecraft.level, head.add(wave.side.scale((minecraft.level.random.nextFloat() - 0.5f)
                        * wave.wide * 1.4f)), wave.way.scale(-1.0), 2, 0.12f, 0.1f);
            }
        }

        // Ages every Wielder, including those not holding the sword this tick.
        for (Iterator<Map.Entry<Integer, Wielder>> iterator = WIELDERS.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Wielder> entry = iterator.next();
            Wielder wielder = entry.getValue();
            // Flare decays by 20 percent per tick, from 1 to about 0.33 after five ticks.
            wielder.flare *= 0.8f;
            // The guard state is dropped ten ticks after the guard ended; guard() has already
            // faded the dome out at eight ticks.
            if (wielder.guardEnded >= 0.0f && clock - wielder.guardEnded > 9) {
                wielder.guardEnded = -1.0f;
                wielder.guardAt = -1.0f;
            }

            Entity entity = minecraft.level.getEntity(entry.getKey());
            if (entity == null) {
                // An unloaded entity's Wielder is removed only on clock multiples of 100, so one
                // that is briefly out of range keeps its state.
                if (clock % 100 == 0) {
                    iterator.remove();
                }
                continue;
            }
            // Charge motes need the entity, so they only spawn for loaded wielders.
            if (wielder.chargeAt >= 0.0f) {
                gather(minecraft, entity, wielder);
            }
            // The guard's thrust lands three ticks after the guard is raised.
            if (wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f && clock - wielder.guardAt == STAB_LANDS) {
                Vec3 at = entity.position().add(wielder.stabX, 0.05, wielder.stabZ);
                sparks(minecraft.level, at, new Vec3(0, 1, 0), 18, 0.32f, 0.2f);
                play(ExcaliburKey.GUARD_VOLUME, ModSounds.EXCALIBUR_IMPACT_3.get(), at, 0.75f, 0.72f);
            }
            // Motes drifting inside the raised guard.
            if (wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f && minecraft.level.random.nextFloat() < 0.9f * particles()) {
                double angle = minecraft.level.random.nextDouble() * Math.PI * 2;
                // Motes spawn between 55 and 95 percent of BARRIER from the wielder and 0.1 to 2.3
                // blocks up, inside the dome.
                double out = BARRIER * (0.55 + 0.4 * minecraft.level.random.nextDouble());
                mote(minecraft, entity.getX() + Math.cos(angle) * out,
                        entity.getY() + 0.1 + minecraft.level.random.nextDouble() * 2.2,
                        entity.getZ() + Math.sin(angle) * out, 0.03);
            }
        }
    }

    /** Drops the oldest entries beyond the cap. */
    private static void trim(List<?> list) {
        // Removing from the front drops the oldest entries, since every list is appended to at the
        // end.
        while (list.size() > MOST) {
            list.remove(0);
        }
    }

    /**
     * Block breaking can only be known for the local player through gameMode; other players'
     * swings are always treated as attacks.
     */
    private static boolean digging(Minecraft minecraft, Player player) {
        return player == minecraft.player && minecraft.gameMode != null && minecraft.gameMode.isDestroying();
    }

    /** The next combo step: follows the last landed step while it is still within its timeout. */
    private static int next(Wielder wielder, long game) {
        return wielder.landed != null && game - wielder.landed.at <= wielder.timeout
                ? (wielder.landed.step + 1) % 3 : 0;
    }

    /**
     * Starts a new swing: records both time bases, resets the trail, starts the slash animation
     * and, in first person, the arc, and plays the swing sound.
     */
    private static void swing(Minecraft minecraft, Player player, Wielder wielder, long game) {
        int step = next(wielder, game);
        wielder.swungAt = game;
        wielder.swingClock = clock;
        // Resetting the count lets blade() start filling the trail array afresh for this swing.
        wielder.trailCount = 0;
        wielder.trailStep = step;
        if (poses(player)) {
            ExcaliburAnimations.move(player, SLASHES[step], 1);
            wielder.moveEnds = clock + CUT_ENDS[step];
        }
        // The arc is started only when the swing is seen in first person; handle() and hand() rely
        // on arcAt for that view.
        if (firstPerson(player)) {
            wielder.arcAt = clock;
            wielder.arcStep = step;
        }

        // The swing sound plays at most once every six clock ticks, even if swings are counted
        // faster.
        if (clock - wielder.swingSound >= 6) {
            wielder.swingSound = clock;
            SoundEvent cut = step == 0 ? ModSounds.EXCALIBUR_SWING_1.get()
                    : step == 1 ? ModSounds.EXCALIBUR_SWING_2.get() : ModSounds.EXCALIBUR_SWING_3.get();
            play(ExcaliburKey.SWING_VOLUME, cut, middle(player), 0.7f, 0.96f + minecraft.level.random.nextFloat() * 0.08f);
        }
        events++;
    }

    /**
     * Lands a pending flash: it is re-added with due set to now, so its drawn age counts from the
     * actual landing.
     */
    private static void land(Minecraft minecraft, Flash flash) {
        // The copy keeps every other field, including the cut direction used by flash().
        FLASHES.add(new Flash(flash.at, flash.floor, clock, flash.kind, flash.spent, flash.own, flash.cut));
        SoundEvent hit = flash.kind == 0 ? ModSounds.EXCALIBUR_IMPACT_1.get()
                : flash.kind == 1 ? ModSounds.EXCALIBUR_IMPACT_2.get() : ModSounds.EXCALIBUR_IMPACT_3.get();
        // Louder by 0.1 per level of spent, with a small random pitch spread.
        play(ExcaliburKey.IMPACT_VOLUME, hit, flash.at, 0.75f + 0.1f * flash.spent, 0.96f + minecraft.level.random.nextFloat() * 0.08f);

        // Kind 2 gets 14 + 5 × spent sparks, kind 1 gets 9 and kind 0 gets 5, before particle
        // scaling.
        sparks(minecraft.level, flash.at, null, flash.kind == 2 ? 14 + 5 * flash.spent : flash.kind == 1 ? 9 : 5,
                flash.kind == 2 ? 0.34f : 0.24f, 0.12f);
        // A second spray along the direction of the cut.
        if (flash.cut != null) {
            sparks(minecraft.level, flash.at, flash.cut, flash.kind == 2 ? 16 + 5 * flash.spent : 10,
                    flash.kind == 2 ? 0.6f : 0.46f, 0.1f);
        }

        // Camera feedback only for the local player's own hits.
        float kick = (float) ExcaliburConfig.number(ExcaliburKey.KICK);
        // Only the local player's own hits kick the camera; kind 2 gives a stronger pulse and
        // shake that grow with spent.
        if (flash.kind == 2 && flash.own) {
            CameraVisuals.pulse((2.2f + 0.4f * flash.spent) * kick, 8);
            CameraVisuals.shake(flash.at, (0.3f + 0.05f * flash.spent) * kick, 8.0f, 7);
        } else if (flash.own) {
            CameraVisuals.pulse((flash.kind == 1 ? 1.1f : 0.9f) * kick, 6);
            CameraVisuals.shake(flash.at, 0.14f * kick, 8.0f, 4);
        }
    }

    /** The direction of a slash step's cut, in the wielder's view frame. */
    private static Vec3 cut(Entity who, int step) {
        // Builds a frame from the look direction: right is look crossed with world up, and up is
        // right crossed with look.
        Vec3 look = who.getLookAngle();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking nearly straight up or down makes the cross product vanish, and a straight-down
        // cut is returned instead.
        if (right.lengthSqr() < 1.0e-4) {
            return new Vec3(0, -1, 0);
        }
        right = right.normalize();
        Vec3 up = right.cross(look);
        // The step picks a direction in that frame: step 0 down and to the left, step 1 up and to
        // the right, and any other step mostly down, leaning slightly left.
        return switch (Mth.clamp(step, 0, 2)) {
            case 0 -> right.scale(-0.75).add(up.scale(-0.66)).normalize();
            case 1 -> right.scale(0.86).add(up.scale(0.5)).normalize();
            default -> up.scale(-1.0).add(right.scale(-0.12)).normalize();
        };
    }

    /** Motes drifting off the blade where it was last drawn, more of them with more charges. */
    private static void motes(Minecraft minecraft, Player player, Wielder wielder) {
        // A non-positive AURA setting turns the blade motes off entirely.
        float aura = (float) ExcaliburConfig.number(ExcaliburKey.AURA);
        // Motes need a blade drawn in the last two ticks, since they are placed along the recorded
        // guard and tip.
        if (aura <= 0 || clock - wielder.seen > 2 || player.isInvisible()) {
            return;
        }
        RandomSource random = minecraft.level.random;
        // Per-tick chance grows by 0.10 per charge; with 2 charges and both settings at 1 it is
        // 0.25.
        if (random.nextFloat() < (0.05f + 0.10f * wielder.charges) * aura * particles()) {
            // Position is 10 to 100 percent of the way from guard to tip, jittered by up to 0.06
            // on each axis.
            float along = 0.1f + random.nextFloat() * 0.9f;
            double x = player.getX() + Mth.lerp(along, wielder.guard.x, wielder.tip.x) + (random.nextFloat() - 0.5f) * 0.12f;
            double y = player.getY() + Mth.lerp(along, wielder.guard.y, wielder.tip.y) + (random.nextFloat() - 0.5f) * 0.12f;
            double z = player.getZ() + Mth.lerp(along, wielder.guard.z, wielder.tip.z) + (random.nextFloat() - 0.5f) * 0.12f;
            mote(minecraft, x, y, z, 0.008 + random.nextDouble() * 0.012);
        }
    }

    /** Motes drawn inward toward the blade while a charge gathers; not shown in first person. */
    private static void gather(Minecraft minecraft, Entity entity, Wielder wielder) {
        // Nothing is spawned around the camera's own entity in first person.
        if (firstPerson(entity)) {
            return;
        }
        RandomSource random = minecraft.level.random;
        // The count is 1.6 times the particle scale, turned into a whole number by
        // GroundVisuals.amount.
        int count = GroundVisuals.amount(random, 1.6 * particles());
        TextureAtlasSprite sprite = sprite(minecraft);
        if (sprite == null) {
            return;
        }
        // Centred on the middle of the blade if it was drawn recently, otherwise at chest height.
        boolean drawn = clock - wielder.seen <= 2;
        double x = entity.getX() + (drawn ? (wielder.guard.x + wielder.tip.x) * 0.5 : 0.0);
        double y = entity.getY() + (drawn ? (wielder.guard.y + wielder.tip.y) * 0.5 : 1.6);
        double z = entity.getZ() + (drawn ? (wielder.guard.z + wielder.tip.z) * 0.5 : 0.0);

        for (int i = 0; i < count; i++) {
            // Random directions with the vertical part squashed to 70 percent; near-zero vectors
            // are skipped because they cannot be normalized.
            Vec3 out = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.7, random.nextGaussian());
            if (out.lengthSqr() < 1.0e-4) {
                continue;
            }
            // Each mote starts 1.1 to 1.8 blocks from the centre.
            out = out.normalize().scale(1.1 + random.nextDouble() * 0.7);
            // Velocity points back toward the centre at 0.14 of the offset per tick with a slight
            // lift, and each mote is tied to the wielder with carriedBy.
            minecraft.particleEngine.add(new KingOfHeroesMote(minecraft.level,
                    x + out.x,
                    y + out.y,
                    z + out.z,
                    -out.x * 0.14,
                    -out.y * 0.14 + 0.03,
                    -out.z * 0.14,
                    0.04f + random.nextFloat() * 0.03f, 8, sprite).carriedBy(entity));
        }
    }

    /**
     * Returns null if the particle texture is not a TextureAtlas; every caller then skips
     * spawning.
     */
    private static TextureAtlasSprite sprite(Minecraft minecraft) {
        return minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES)
                instanceof TextureAtlas atlas ? atlas.getSprite(MOTE) : null;
    }

    /** A single rising mote, skipped when it would spawn right at the camera. */
    static void mote(Minecraft minecraft, double x, double y, double z, double rise) {
        TextureAtlasSprite sprite = sprite(minecraft);
        // Skipped within 0.8 blocks of the camera, compared as squared distance.
        if (sprite != null && minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z) > 0.8 * 0.8) {
            minecraft.particleEngine.add(new KingOfHeroesMote(minecraft.level, x, y, z, rise, sprite));
        }
    }

    /**
     * A spray of small fast motes, optionally biased along a direction; scaled by the particle
     * settings and skipped beyond 64 blocks from the camera.
     */
    private static void sparks(ClientLevel level, Vec3 at, Vec3 way, int count, float speed, float spread) {
        spray(level, at, way, count * particles(), speed, spread);
    }

    /** The spray of sparks for an expected count already scaled by a particle setting. */
    static void spray(ClientLevel level, Vec3 at, Vec3 way, float expected, float speed, float spread) {
        Minecraft minecraft = Minecraft.getInstance();
        TextureAtlasSprite sprite = sprite(minecraft);
        // If the expected count leaves none, or the point is more than 64 blocks from the camera,
        // 4096 being 64 squared, nothing spawns.
        int count = GroundVisuals.amount(level.random, expected);
        if (sprite == null || count <= 0 || minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(at) > 4096) {
            return;
        }

        RandomSource random = level.random;
        for (int i = 0; i < count; i++) {
            Vec3 out = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
            // A degenerate random vector falls back to straight up so normalizing never divides by
            // zero.
            out = out.lengthSqr() > 1.0e-4 ? out.normalize() : new Vec3(0, 1, 0);
            if (way != null) {
                // The random direction, weighted 0.7, is added to the bias direction and
                // renormalized, so a unit bias dominates the spray.
                out = out.scale(0.7).add(way).normalize();
            }
            // Each spark starts 40 to 100 percent of spread out along its own direction.
            Vec3 from = at.add(out.scale(spread * (0.4 + random.nextDouble() * 0.6)));
            // Speed varies from 0.5 to 1.5 times the given speed, with a small extra upward drift.
            double fast = speed * (0.5 + random.nextDouble());
            // Sizes range from 0.045 to 0.09 and lifetimes from 8 to 16 ticks.
            minecraft.particleEngine.add(new KingOfHeroesMote(level, from.x, from.y, from.z,
                    out.x * fast, out.y * fast + 0.02, out.z * fast,
                    0.045f + random.nextFloat() * 0.045f, 8 + random.nextInt(9), sprite));
        }
    }

    /** Half the bounding-box height above the entity's feet. */
    static Vec3 middle(Entity entity) {
        return entity.position().add(0, entity.getBbHeight() * 0.5, 0);
    }

    /**
     * Volume is multiplied by the group's volume setting and SOUND_RANGE; 0.7 with a group setting
     * of 0.5 gives 0.35. Anything at or below 0.01 is not played.
     */
    private static void play(ExcaliburKey group, SoundEvent sound, Vec3 at, float volume, float pitch) {
        float scaled = volume * (float) ExcaliburConfig.number(group) * (float) ExcaliburConfig.number(ExcaliburKey.SOUND_RANGE);
        if (scaled <= 0.01f) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS,
                scaled, pitch, RandomSource.create(), at.x, at.y, at.z));
    }

    /**
     * Uses the move volume, like the wave and strike sounds, and skips the hum when that volume is
     * muted.
     */
    private static void hum(Entity wielder) {
        float volume = (float) (ExcaliburConfig.number(ExcaliburKey.MOVE_VOLUME)
                * ExcaliburConfig.number(ExcaliburKey.SOUND_RANGE));
        if (volume > 0.01f) {
            Minecraft.getInstance().getSoundManager().play(new Hum(wielder, volume));
        }
    }

    /**
     * The looping charge hum: follows the wielder, rises in pitch and volume as the charge fills,
     * and stops when the charge ends.
     */
    private static final class Hum extends AbstractTickableSoundInstance {

        private final Entity wielder;
        private final float loud;

        Hum(Entity wielder, float loud) {
            super(ModSounds.EXCALIBUR_CHARGE.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.wielder = wielder;
            this.loud = loud;
            // Looping with no delay; the sound only ends through stop() in tick().
            this.looping = true;
            this.delay = 0;
            volume = 0.3f * loud;
            pitch = 0.85f;
            x = wielder.getX();
            // Placed 1.2 blocks above the wielder's feet and moved with them every tick.
            y = wielder.getY() + 1.2;
            z = wielder.getZ();
        }

        /**
         * Looks the Wielder up every tick, so a cleared map, an ended charge or a removed entity
         * stops the sound. Pitch rises from 0.85 to 1.3 and volume from 0.3 to 0.7 times loud as
         * the charge fills; with chargeFull 16, eight ticks in gives filled 0.5, pitch 1.075 and
         * volume 0.5 times loud.
         */
        @Override
        public void tick() {
            Wielder state = WIELDERS.get(wielder.getId());
            if (state == null || state.chargeAt < 0.0f || wielder.isRemoved()) {
                stop();
                return;
            }
            // chargeFull is only set from positive message values, and defaults to 16, so this
            // division never divides by zero.
            float filled = Mth.clamp((clock - state.chargeAt) / state.chargeFull, 0.0f, 1.0f);
            x = wielder.getX();
            y = wielder.getY() + 1.2;
            z = wielder.getZ();
            pitch = 0.85f + 0.45f * filled;
            volume = (0.3f + 0.4f * filled) * loud;
        }
    }

    /** The blade's axis and its guard and tip heights in the item model's space. */
    public static final float AXIS = 0.5f;
    /**
     * blade() transforms these two model points to find where the blade is; they are two model
     * units apart.
     */
    public static final float GUARD_Y = -0.0625f;
    public static final float TIP_Y = 1.9375f;

    /** Per-entity state of an Excalibur wielder. */
    private static final class Wielder {

        /* The current hold pose. */
        int pose = NONE;

        /**
         * Ticks spent nearly still; four or more allows the READY pose.
         */
        int still;

        /* Clock tick at which the current move animation is ended, or -1. */
        float moveEnds = -1.0F;

        /**
         * Game time of the last swing; starting at -100 lets the very first swing pass the
         * SWING_GAP check.
         */
        long swungAt = -100;
        /**
         * Clock time of the last swing, used for the trail window and for timing hit flashes.
         */
        float swingClock = -100.0f;

        /* Blade guard and tip relative to the wielder, from the last rendered frame. */
        final Vector3f guard = new Vector3f(), tip = new Vector3f();
        /**
         * clock plus partial of the last frame in which blade() accepted the blade's position;
         * several effects require it to be recent.
         */
        float seen = -100.0f;

        /* Samples of the current swing: time, guard xyz, tip xyz. */
        final float[] trail = new float[TRAIL_MOST * SAMPLE];
        /**
         * trailStep is -1 when no trail should be drawn; trailCount is the number of samples
         * filled in trail.
         */
        int trailCount, trailStep = -1;

        /* Start and step of the first-person arc. */
        float arcAt = -100.0f;
        /* The arc start that a landed hit stopped. */
        float stopFor = -200.0f;
        /**
         * Combo step of the first-person arc, indexing the ARC arrays.
         */
        int arcStep;

        /**
         * The last landed hit, or null before any; next() and landed() read it.
         */
        Landed landed;
        /**
         * Game ticks after a landed hit during which the next swing continues the combo; each hit
         * message replaces it.
         */
        int timeout = 40;

        /**
         * Charge count from the last type 6 message; it widens bursts' rings and brightens the
         * aura.
         */
        int charges;

        /**
         * Clock time a charge was last gained, giving aura() a bump that fades over eight ticks.
         */
        float gainedAt = -100.0f;

        /**
         * chargeAt is negative when no charge is gathering; chargeFull is the ticks until the
         * charge is full.
         */
        float chargeAt = -1.0f, chargeFull = 16.0f;
        /**
         * The guard is up while guardAt is set and guardEnded negative, and fading while both are
         * set; flare is the decaying brightness from a raise or a hit.
         */
        float guardAt = -1.0f, guardEnded = -1.0f, flare;
        /**
         * Horizontal direction of the last hit on the guard; both zero means no struck side.
         */
        float flareX, flareZ;

        /**
         * Clock time of the last swing sound, for the six-tick throttle in swing().
         */
        float swingSound = -100.0f;

        /**
         * waveAt and strikeAt are read by hand(); stabX and stabZ are the thrust's offset from the
         * wielder's feet.
         */
        float waveAt = -100.0f, strikeAt = -100.0f, stabX, stabZ;
    }

    /**
     * A landed hit: combo step, victim entity id and the game time it landed.
     */
    public record Landed(int step, int victim, long at) {
    }

    /** An impact flash; {@code cut} is the direction of the cut, if any. */
    private record Flash(Vec3 at, float floor, float due, int kind, int spent, boolean own, Vec3 cut) {
    }

    /**
     * A travelling wave: origin, unit direction, crescent axes, length, spread, travel ticks and
     * clock time of release.
     */
    private record Wave(Vec3 from, Vec3 way, Vec3 side, Vec3 up, float reach, float wide, int ticks, float born) {
    }

    /**
     * A burst: the wielder's id, origin, unit direction, length, spread in degrees, charges, clock
     * time and the ground samples from ground().
     */
    private record Burst(int wielder, Vec3 from, Vec3 way, float reach, float spread, int charges,
                         float born, float[] ground) {
    }

    /**
     * Keyed by entity id; entries are created by wielder() and removed only by fresh(),
     * clearForNewSession() or the unloaded-entity sweep in tick().
     */
    private static final Map<Integer, Wielder> WIELDERS = new HashMap<>();
    /**
     * Hit flashes waiting for their due time; tick() moves them to FLASHES.
     */
    private static final List<Flash> PENDING = new ArrayList<>();
    /**
     * Flashes being drawn; render() skips any whose due time is still ahead.
     */
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();

    /* Collects all the quads of a frame and flushes them in one batch. */
    private static final ExcaliburPaint PAINT = new ExcaliburPaint();
    /**
     * Scratch matrix reused on every blade() call, so these buffers are shared by all callers of
     * blade() and charge().
     */
    private static final Matrix4f FRAME = new Matrix4f();
    /**
     * Scratch guard and tip points; blade() writes them and charge() lets ExcaliburHand.blade
     * overwrite them for the own view.
     */
    private static final Vector3f GUARD_POINT = new Vector3f();
    private static final Vector3f TIP_POINT = new Vector3f();

    /**
     * The level whose state is currently held; fresh() compares against it by identity.
     */
    private static ClientLevel world;

    /**
     * Unpaused client ticks since the class loaded; all Wielder times except swungAt and Landed.at
     * are on this scale.
     */
    private static int clock;
    /**
     * Count of handled messages and recorded swings, read through events().
     */
    private static int events;

    /**
     * Creates a Wielder on first use, so any message for a new id starts from the default state.
     */
    private static Wielder wielder(int id) {
        return WIELDERS.computeIfAbsent(id, ignored -> new Wielder());
    }

    /** Whether the Excalibur's own hold and move animations are used. */
    public static boolean ownPoses = true;

    /**
     * Records where the blade is drawn this frame, relative to the player, and samples the swing
     * trail while a cut is in progress.
     */
    public static void blade(AbstractClientPlayer player, Matrix4f model, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        // Shadow passes are skipped so only the visible frame records the blade.
        if (minecraft.level == null || ShaderCompat.isShadowPass()) {
            return;
        }
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // FRAME is CameraSpace.undoView(camera) followed by the model matrix; adding the camera's
        // offset from the interpolated player then leaves the guard and tip relative to the
        // player's feet.
        FRAME.set(CameraSpace.undoView(camera)).mul(model);
        FRAME.transformPosition(AXIS, GUARD_Y, AXIS, GUARD_POINT);
        FRAME.transformPosition(AXIS, TIP_Y, AXIS, TIP_POINT);
        Vec3 eye = camera.getPosition();
        // The player position is interpolated with the same partial tick as the frame, so the
        // offsets stay steady between ticks.
        float eyeX = (float) (eye.x - Mth.lerp(partial, player.xo, player.getX()));
        float eyeY = (float) (eye.y - Mth.lerp(partial, player.yo, player.getY()));
        float eyeZ = (float) (eye.z - Mth.lerp(partial, player.zo, player.getZ()));
        GUARD_POINT.add(eyeX, eyeY, eyeZ);
        TIP_POINT.add(eyeX, eyeY, eyeZ);
        float length = GUARD_POINT.distance(TIP_POINT);
        // A frame is rejected if the guard is more than 4 blocks from the player or the blade's
        // length is outside 0.4 to 3 blocks; a rejected frame leaves seen unchanged, so effects
        // fall back to their own positions.
        if (GUARD_POINT.lengthSquared() > 16.0f || length < 0.4f || length > 3.0f) {
            return;
        }
        Wielder wielder = wielder(player.getId());
        wielder.guard.set(GUARD_POINT);
        wielder.tip.set(TIP_POINT);
        // seen carries the partial tick, so later checks such as time minus seen under 1.5 compare
        // fractional times.
        wielder.seen = clock + partial;
        float since = wielder.seen - wielder.swingClock;
        // Samples are taken only inside the current step's cut window and while the array has room
        // for another.
        if (wielder.trailStep >= 0 && since >= CUT_FROM[wielder.trailStep] && since <= CUT_TO[wielder.trailStep]
                && wielder.trailCount < TRAIL_MOST) {
            int at = wielder.trailCount * SAMPLE;
            // A sample less than 0.02 ticks after the previous one is skipped, so drawing the same
            // frame twice does not add duplicates.
            if (wielder.trailCount > 0 && wielder.seen - wielder.trail[at - SAMPLE] < 0.02f) {
                return;
            }
            wielder.trail[at] = wielder.seen;
            wielder.trail[at + 1] = GUARD_POINT.x;
            wielder.trail[at + 2] = GUARD_POINT.y;
            wielder.trail[at + 3] = GUARD_POINT.z;
            wielder.trail[at + 4] = TIP_POINT.x;
            wielder.trail[at + 5] = TIP_POINT.y;
            wielder.trail[at + 6] = TIP_POINT.z;
            wielder.trailCount++;
        }
    }

    /**
     * Returns the blade's glow strength, scaled by both the AURA and effects settings and capped
     * at 1.6 before scaling. With no Wielder it is only the breathing base of 0.3 ± 0.04.
     */
    public static float aura(Player player, float partial) {
        float aura = (float) ExcaliburConfig.number(ExcaliburKey.AURA) * effects();
        if (aura <= 0) {
            return 0;
        }
        Wielder wielder = WIELDERS.get(player.getId());
        // A slow breathing base, brightened by charges, a fresh charge, a gathering charge and a raised guard.
        float time = clock + partial;
        // The base breathes slowly; each charge adds 0.17 and a faster shimmer, so 2 charges at a
        // moment where both sines are 0 give 0.64.
        float strength = 0.3f + 0.04f * Mth.sin(time * 0.11f);
        if (wielder != null) {
            strength += 0.17f * wielder.charges;
            if (wielder.charges > 0) {
                strength += 0.05f * wielder.charges * Mth.sin(time * 0.35f);
            }
            // A freshly gained charge adds 0.5, falling to 0 over eight ticks.
            strength += 0.5f * Math.max(0, 1f - (time - wielder.gainedAt) / 8);
            if (wielder.chargeAt >= 0.0f) {
                // A gathering charge adds 0.25 at once and up to 0.5 more as it fills.
                strength += 0.25f + 0.5f * Mth.clamp((time - wielder.chargeAt) / wielder.chargeFull, 0.0f, 1.0f);
            }
            if (wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f) {
                strength += 0.25f + 0.4f * wielder.flare;
            }
        }
        // With 2 charges, a full charge and a raised guard the sum can pass the 1.6 cap.
        return Math.min(1.6f, strength) * aura;
    }

    /** The last landed hit of the entity, or null. */
    public static Landed landed(int entity) {
        Wielder wielder = WIELDERS.get(entity);
        return wielder == null ? null : wielder.landed;
    }

    /**
     * Status text for one entity; the wave and burst counts are for all wielders, not this one.
     */
    public static String state(int entity) {
        Wielder wielder = WIELDERS.get(entity);
        if (wielder == null) {
            return "nothing";
        }
        return "charges " + wielder.charges
                + (wielder.chargeAt >= 0.0f ? ", gathering" : "")
                + (wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f ? ", guard" : "")
                + ", waves " + WAVES.size() + ", bursts " + BURSTS.size()
                + ", trail " + wielder.trailCount;
    }

    /**
     * Read-only access to the running event count.
     */
    public static int events() {
        return events;
    }

    /** Holds the player in place while a charge gathers or the guard is raised. */
    public static void onInput(LocalPlayer player, Input input) {
        // Players with no Wielder are never held in place.
        Wielder wielder = WIELDERS.get(player.getId());
        if (wielder == null) {
            return;
        }
        // A gathering charge takes precedence over a raised guard; sneaking is left alone during a
        // charge and only cleared for the guard.
        if (wielder.chargeAt >= 0.0f) {
            input.jumping = false;
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
        } else if (wielder.guardAt >= 0.0f && wielder.guardEnded < 0.0f) {
            // The raised guard also keeps the player from sneaking.
            input.shiftKeyDown = false;
            input.jumping = false;
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
        }
    }

    /**
     * Fills {@code out} with: time, arc start, arc step, charge start, charge length, guard start,
     * guard end, flare, wave time, strike time, and 1 if the arc was stopped by a hit, else -1.
     */
    public static void hand(Player player, float partial, float[] out) {
        // out must hold at least 11 floats; index 0 is always the current time, whether or not a
        // Wielder exists.
        Wielder wielder = WIELDERS.get(player.getId());
        out[0] = clock + partial;
        // Without a Wielder all times read -100, far in the past, while step 0, a charge length of
        // 16 and a flare of 0 match a fresh Wielder.
        if (wielder == null) {
            Arrays.fill(out, 1, out.length, -100.0f);
            out[2] = 0;
            out[4] = 16;
            out[7] = 0;
            return;
        }
        out[1] = wielder.arcAt;
        out[2] = wielder.arcStep;
        out[3] = wielder.chargeAt;
        out[4] = wielder.chargeFull;
        out[5] = wielder.guardAt;
        out[6] = wielder.guardEnded;
        out[7] = wielder.flare;
        out[8] = wielder.waveAt;
        out[9] = wielder.strikeAt;
        // stopFor equals arcAt only after handle() marked this arc as landed; the next arc changes
        // arcAt, so the value returns to -1.
        out[10] = wielder.stopFor == wielder.arcAt ? 1 : -1;
    }

    /** Draws all world-space effects, relative to the camera, in a single batch. */
    public static void render(PoseStack pose, Camera camera, float partial) {
        // Runs once per frame; every effect is positioned relative to the camera and gathered into
        // PAINT before one flush.
        Minecraft minecraft = Minecraft.getInstance();
        float effects = effects();
        // Nothing is drawn with the effects setting off, during a shadow pass, or when there is no
        // state to draw.
        if (minecraft.level == null || effects <= 0 || ShaderCompat.isShadowPass()
                || WIELDERS.isEmpty() && FLASHES.isEmpty() && WAVES.isEmpty() && BURSTS.isEmpty()) {
            return;
        }

        Vec3 cameraPosition = camera.getPosition();
        float time = clock + partial;
        // With a shader pack on, many effects switch from fading brightness to hard cut-offs or
        // shrinking sizes, and some glows are skipped.
        boolean pack = ShaderCompat.shadersOn();

        // PAINT is begun with the camera's left and up vectors, which its billboards use to face
        // the camera.
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());

        for (Map.Entry<Integer, Wielder> entry : WIELDERS.entrySet()) {
            Wielder wielder = entry.getValue();
            Entity entity = minecraft.level.getEntity(entry.getKey());
            if (entity == null) {
                continue;
            }

            // Interpolated entity position relative to the camera; the charge and guard effects
            // are built around it.
            float x = (float) (Mth.lerp(partial, entity.xo, entity.getX()) - cameraPosition.x);
            float y = (float) (Mth.lerp(partial, entity.yo, entity.getY()) - cameraPosition.y);
            float z = (float) (Mth.lerp(partial, entity.zo, entity.getZ()) - cameraPosition.z);
            boolean own = firstPerson(entity);

            // Third-person slash trail, while the blade has been seen recently.
            if (wielder.trailStep >= 0 && !own) {
                // The third-person trail is drawn only while the blade was seen within the last
                // three ticks.
                if (entity instanceof Player carrier && time - wielder.seen < 3) {
                    sweep(carrier, wielder, x, y, z, partial, time, effects);
                }
            }

            // First-person arc, unless the hand renderer draws its own trails.
            if (own && !ExcaliburHand.trails()
                    && time - wielder.arcAt < ARC_SWEEP[wielder.arcStep] + TRAIL_LIFE[wielder.arcStep]) {
                // The first-person arc lasts its sweep plus its trail life, for example 3 + 7 = 10
                // ticks for step 0.
                arc(camera, wielder, time, effects);
            }

            if (wielder.chargeAt >= 0.0f) {
                charge(camera, wielder, x, y, z, time, effects, own, pack);
            }
            // The guard is drawn through its ending fade, until tick() clears guardAt.
            if (wielder.guardAt >= 0.0f) {
                guard(wielder, x, y, z, time, effects, own, pack);
            }
        }

        for (Flash flash : FLASHES) {
            flash(flash, cameraPosition, time, effects, pack);
        }
        for (Wave wave : WAVES) {
            wave(wave, cameraPosition, time, effects, pack);
        }
        for (Burst burst : BURSTS) {
            Entity who = minecraft.level.getEntity(burst.wielder);
            // A burst owned by the camera's own first-person view is drawn shortened and dimmer.
            burst(burst, cameraPosition, time, effects, pack, who != null && firstPerson(who));
        }

        // Nothing was added this frame, so no buffer work is done.
        if (PAINT.empty()) {
            return;
        }

        // The main buffer source is flushed here so the batch is drawn with this frame's pose.
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PAINT.flush(pose.last(), buffers);
        buffers.endBatch();
    }

    /**
     * The third-person slash: a ribbon swept in a plane through the wielder's shoulder, in the
     * wielder's body frame, with a star at the moving tip.
     */
    private static void sweep(Player who, Wielder wielder, float x, float y, float z,
                              float partial, float time, float effects) {
        // Ages are measured from the last swing in clock time plus the partial tick.
        int step = wielder.trailStep;
        float age = time - wielder.swingClock;
        // Life is scaled by the TRAIL setting; under 0.05 nothing is drawn.
        float life = TRAIL_LIFE[step] * (float) ExcaliburConfig.number(ExcaliburKey.TRAIL);
        float from = CUT_FROM[step], lasts = CUT_TO[step] - from;
        // The trail shows from the cut's start until it has faded; for step 0 with TRAIL at 1 that
        // is ages 3 to 13.
        if (life < 0.05f || age < from || age > from + lasts + life) {
            return;
        }

        // The wielder's body yaw and the side the weapon is held on.
        float yaw = Mth.lerp(partial, who.yBodyRotO, who.yBodyRot) * Mth.DEG_TO_RAD;
        // Facing comes from the body yaw, not the head, so the trail follows the torso.
        float forwardX = -Mth.sin(yaw), forwardZ = Mth.cos(yaw);
        // right is forward turned a quarter turn in the horizontal plane.
        float rightX = -forwardZ, rightZ = forwardX;
        // Left-handed wielders mirror the plane so the cut comes from the other side.
        float mirror = who.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
        float planeX = CUT_PLANE[step][0] * mirror;
        float planeY = CUT_PLANE[step][1];
        // The plane's second axis mixes the right vector and world up; for step 0 that is 0.64
        // right and 0.77 up.
        float crossX = rightX * planeX, crossY = planeY, crossZ = rightZ * planeX;
        // The centre sits 0.15 blocks forward of the feet at SHOULDER height.
        float centerX = x + forwardX * 0.15f, centerY = y + SHOULDER, centerZ = z + forwardZ * 0.15f;

        boolean shaderPack = ShaderCompat.shadersOn();
        // With shaders brightness is held at 0.8; otherwise it fades linearly over life after the
        // cut ends. For step 0, 3.5 ticks past the end of the cut gives 0.5 × 0.95 = 0.475 times
        // effects.
        float strength = TRAIL_BRIGHT[step] * effects * (shaderPack
                ? 0.8f : Mth.clamp(1f - (age - from - lasts) / life, 0, 1));
        // Packs whose name contains "photon" get half-strength lines and glows.
        float glow = shaderPack && ShaderCompat.packNameHas("photon") ? 0.5f : 1.0f;
        float tint = step == 2 ? 1.0f : 0.92f;
        float scale = step == 2 ? 1.1f : 1.0f;
        // Reach 2.7 and width 1.75 for steps 0 and 1, and 2.97 and 2.22 for step 2.
        float reach = SWEEP_OUT * scale, wide = reach - SWEEP_IN;
        float turnFrom = CUT_TURN[step][0], turnTo = CUT_TURN[step][1];

        // The frame is forward, the plane's second axis and the centre, in that order, for
        // PAINT.ribbon.
        float[] frame = {
                forwardX, 0, forwardZ,
                crossX, crossY, crossZ,
                centerX, centerY, centerZ
        };
        // A wide backing ribbon, drawn only without a shader pack.
        if (!shaderPack) {
            PAINT.ribbon(ExcaliburPaint.Sheet.SLASH, frame, age, from, lasts, life, turnFrom, turnTo,
                    reach + wide * 0.16f, wide * 1.45f, 0, 1, 0.66f, 0.26f, strength * 0.35f, 0, 1);
        }
        // The main swept ribbon; the layers after it narrow and brighten toward the line.
        PAINT.ribbon(ExcaliburPaint.Sheet.SWEEP, frame, age, from, lasts, life, turnFrom, turnTo,
                reach, wide, 0, 1, tint, tint * 0.9f, strength, 0, 1);
        PAINT.ribbon(ExcaliburPaint.Sheet.STREAK, frame, age, from, lasts, life * 0.7f, turnFrom, turnTo,
                reach * 0.99f, wide * 0.8f, 0, 1, 0.98f, 0.9f, strength * 0.75f, time * 0.11f, 1);
        // A narrow streak trailing the main ribbon by 1.1 ticks and reaching 7 percent further
        // out.
        PAINT.ribbon(ExcaliburPaint.Sheet.STREAK, frame, age - 1.1f, from, lasts, life * 0.55f,
                turnFrom, turnTo, reach * 1.07f, wide * 0.28f, 0, BLUE_R, BLUE_G, BLUE_B,
                strength * 0.5f * glow, time * 0.07f, 1);

        // The sharpest layer, a thin line that fades at 45 percent of the trail's life.
        PAINT.ribbon(ExcaliburPaint.Sheet.LINE, frame, age, from, lasts, life * 0.45f, turnFrom, turnTo,
                reach, 0.22f * scale, 0, 1, 1.0f, 0.95f, strength * glow, 0, 1);
        // Progress through the cut itself, 0 to 1; the tip star shows only while the cut is in
        // motion.
        float done = (age - from) / lasts;
        if (done >= 0 && done <= 1) {
            // The star follows the same angle the ribbon turns through, just inside its outer
            // edge.
            float angle = Mth.lerp(done, turnFrom, turnTo) * Mth.DEG_TO_RAD;
            float cosine = Mth.cos(angle) * reach * 0.97f, sine = Mth.sin(angle) * reach * 0.97f;
            float tipX = centerX + forwardX * cosine + crossX * sine;
            float tipY = centerY + crossY * sine;
            float tipZ = centerZ + forwardZ * cosine + crossZ * sine;
            // Prefer the blade's real tip when it was seen this frame or the last.
            if (time - wielder.seen < 1.5f) {
                // The recorded blade tip replaces the computed one when the blade was seen within
                // 1.5 ticks.
                tipX = x + wielder.tip.x;
                tipY = y + wielder.tip.y;
                tipZ = z + wielder.tip.z;
            }
            // The star's brightness peaks halfway through the cut.
            float lit = effects * Mth.sin(done * Mth.PI);
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, tipX, tipY, tipZ,
                    0.45f * scale, time * 0.9f, 1.0f, 0.97f, 0.9f, lit);
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, tipX, tipY, tipZ,
                    0.85f * scale, 0, 1, 0.86f, 0.5f, lit * 0.6f);
        }
    }

    /**
     * The first-person arc: a tapered band swept in front of the camera in a tilted plane, its
     * head at full width and its tail thinning out.
     */
    private static void arc(Camera camera, Wielder wielder, float time, float effects) {
        // Built directly in camera-relative space from the camera's axes, so the arc stays fixed
        // in view as the player turns.
        int step = wielder.arcStep;
        float age = time - wielder.arcAt;
        float sweep = ARC_SWEEP[step];
        // The first-person life is 80 percent of the third-person trail life.
        float life = TRAIL_LIFE[step] * (float) ExcaliburConfig.number(ExcaliburKey.TRAIL) * 0.8f;

        Vector3f look = camera.getLookVector(), up = camera.getUpVector(), left = camera.getLeftVector();
        // Steps 0 and 1 tilt the arc's plane well off vertical; step 2 is nearly vertical.
        float lean = step == 2 ? 0.1f : 0.76f, rise = step == 2 ? 1.0f : 0.65f;
        float length = Mth.sqrt(lean * lean + rise * rise);
        // side is the camera's right, which is minus left, weighted by lean, plus up weighted by
        // rise, normalized.
        float sideX = (-left.x() * lean + up.x() * rise) / length;
        float sideY = (-left.y() * lean + up.y() * rise) / length;
        float sideZ = (-left.z() * lean + up.z() * rise) / length;
        // normal is look crossed with side, perpendicular to the arc's plane; the band's width
        // spreads along it.
        float normalX = look.y() * sideZ - look.z() * sideY;
        float normalY = look.z() * sideX - look.x() * sideZ;
        float normalZ = look.x() * sideY - look.y() * sideX;
        // The centre is 0.38 blocks along the normal and 0.1 blocks below eye level.
        float centerX = normalX * 0.38f - up.x() * 0.1f;
        float centerY = normalY * 0.38f - up.y() * 0.1f;
        float centerZ = normalZ * 0.38f - up.z() * 0.1f;
        float reach = ARC_REACH[step];
        // With shaders strength stays constant; otherwise it fades linearly over life once the
        // sweep has ended.
        float strength = ShaderCompat.shadersOn() ? TRAIL_BRIGHT[step] * effects * 0.55f
                : TRAIL_BRIGHT[step] * effects * 0.8f
                * Mth.clamp(1f - (age - sweep) / life, 0, 1);

        // 16 segments; point i shows where the arc's head was life × (1 − i/16) ticks ago, so
        // point 16 is the head now.
        int parts = 16;
        boolean photon = ShaderCompat.packNameHas("photon");
        ExcaliburPaint.Sheet sheet = photon ? ExcaliburPaint.Sheet.LINE : ExcaliburPaint.Sheet.SLASH;
        float wide = ARC_WIDE[step] * (photon ? 0.2f : 1.0f);
        float lastAngle = 0, lastU = 0, lastWide = 0;
        for (int i = 0; i <= parts; i++) {
            // The sample's moment on the sweep's own clock; negative moments clamp to the start
            // angle.
            float moment = age - life * (1f - (float) i / parts);
            float done = Mth.clamp(moment / sweep, 0, 1);
            // Eased out: with step 0 at moment 1.5 and sweep 3, 0.5 becomes 0.75, and the angle is
            // 52 − 0.75 × 104 = −26 degrees.
            done = 1f - (1f - done) * (1f - done);
            float angle = Mth.lerp(done, ARC_FROM[step], ARC_TO[step]) * Mth.DEG_TO_RAD;
            // Full width at the head of the arc, thinning toward the tail.
            float u = 1f - (float) i / parts;
            // Width is 15 percent at the tail and full at the head.
            float taper = 0.15f + 0.85f * (1f - u);
            float halfWide = wide * taper;
            // Segments whose ends share an angle are skipped, so the band is not drawn before the
            // sweep starts and shortens from its tail once the sweep has finished.
            if (i > 0 && Math.abs(angle - lastAngle) > 1.0e-4f) {
                float lastCosine = Mth.cos(lastAngle), lastSine = Mth.sin(lastAngle);
                float cosine = Mth.cos(angle), sine = Mth.sin(angle);
                float fromX = centerX + (look.x() * lastCosine + sideX * lastSine) * reach;
                float fromY = centerY + (look.y() * lastCosine + sideY * lastSine) * reach;
                float fromZ = centerZ + (look.z() * lastCosine + sideZ * lastSine) * reach;
                float toX = centerX + (look.x() * cosine + sideX * sine) * reach;
                float toY = centerY + (look.y() * cosine + sideY * sine) * reach;
                float toZ = centerZ + (look.z() * cosine + sideZ * sine) * reach;
                PAINT.quad(sheet,
                        fromX + normalX * lastWide, fromY + normalY * lastWide, fromZ + normalZ * lastWide,
                        toX + normalX * halfWide, toY + normalY * halfWide, toZ + normalZ * halfWide,
                        toX - normalX * halfWide, toY - normalY * halfWide, toZ - normalZ * halfWide,
                        fromX - normalX * lastWide, fromY - normalY * lastWide, fromZ - normalZ * lastWide,
                        lastU, 0, u, 1, 1.0f, 0.95f, 0.9f, strength);
                // The photon variant draws only the thin line, without streaks or core.
                if (!photon) {
                    // Streaks flowing along the band.
                    float flow = time * 0.11f;
                    PAINT.quad(ExcaliburPaint.Sheet.STREAK,
                            fromX + normalX * lastWide * 0.8f, fromY + normalY * lastWide * 0.8f, fromZ + normalZ * lastWide * 0.8f,
                            toX + normalX * halfWide * 0.8f, toY + normalY * halfWide * 0.8f, toZ + normalZ * halfWide * 0.8f,
                            toX - normalX * halfWide * 0.8f, toY - normalY * halfWide * 0.8f, toZ - normalZ * halfWide * 0.8f,
                            fromX - normalX * lastWide * 0.8f, fromY - normalY * lastWide * 0.8f, fromZ - normalZ * lastWide * 0.8f,
                            lastU + flow, 0, u + flow, 1, 1.0f, 0.98f, 0.9f, strength * 0.7f);
                    // A bright core line along the leading half.
                    if (u < 0.5f) {
                        // The core is 22 percent of the band's width and fades from the head to
                        // the middle of the band.
                        float lastCore = lastWide * 0.22f, halfCore = halfWide * 0.22f;
                        PAINT.quad(ExcaliburPaint.Sheet.LINE,
                                fromX + normalX * lastCore, fromY + normalY * lastCore, fromZ + normalZ * lastCore,
                                toX + normalX * halfCore, toY + normalY * halfCore, toZ + normalZ * halfCore,
                                toX - normalX * halfCore, toY - normalY * halfCore, toZ - normalZ * halfCore,
                                fromX - normalX * lastCore, fromY - normalY * lastCore, fromZ - normalZ * lastCore,
                                0, 0, 1, 1, 1.0f, 1.0f, 0.95f, strength * (1f - u * 2f));
                    }
                }
            }
            // Each segment starts where the previous one ended, so the band is continuous.
            lastAngle = angle;
            lastU = u;
            lastWide = halfWide;
        }
    }

    private static void flash(Flash flash, Vec3 cameraPosition, float time, float effects, boolean pack) {
        // Age from the due time; flashes that have not yet landed are skipped.
        float age = time - flash.due;
        if (age < 0) {
            return;
        }
        float x = (float) (flash.at.x - cameraPosition.x);
        float y = (float) (flash.at.y - cameraPosition.y);
        float z = (float) (flash.at.z - cameraPosition.z);
        // Kind 2 is the third slash, which gets a longer cut, a bigger star and a floor ring.
        boolean third = flash.kind == 2;

        // A short streak along the direction of the cut.
        if (flash.cut != null && age < CUT_LINE) {
            // Over CUT_LINE ticks the streak grows from 35 to 100 percent of its length along a
            // square root, while its width shrinks to zero.
            float progress = age / CUT_LINE;
            // For kind 2 with spent 1 at progress 0.25 the half-length is 2.9 × (0.35 + 0.65 ×
            // 0.5), about 1.96 blocks.
            float reach = (third ? 2.6f + 0.3f * flash.spent : 1.7f) * (0.35f + 0.65f * Mth.sqrt(progress));
            float grow = (third ? 0.20f : 0.13f) * (1f - progress);
            float dx = (float) flash.cut.x * reach, dy = (float) flash.cut.y * reach, dz = (float) flash.cut.z * reach;
            // With shaders the streak stays at full strength and is cut off at 70 percent;
            // otherwise it fades with the square of progress.
            float glow = pack ? progress < 0.7f ? effects : 0 : effects * (1f - progress * progress);
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, x - dx, y - dy, z - dz, x + dx, y + dy, z + dz,
                    grow, 0, 1, 1.0f, 0.97f, 0.88f, glow);
            PAINT.streak(ExcaliburPaint.Sheet.LINE, x - dx * 0.8f, y - dy * 0.8f, z - dz * 0.8f,
                    x + dx * 0.8f, y + dy * 0.8f, z + dz * 0.8f, grow * 0.32f, 0, 1, 1.0f, 1.0f, 0.96f, glow);
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, x - dx * 1.4f, y - dy * 1.4f, z - dz * 1.4f,
                    x + dx * 1.4f, y + dy * 1.4f, z + dz * 1.4f, grow * 0.5f, 0, 1, BLUE_R, BLUE_G, BLUE_B, glow * 0.4f);
            // A wide orange halo drawn only without a shader pack.
            if (!pack) {
                PAINT.streak(ExcaliburPaint.Sheet.BEAM, x - dx * 1.25f, y - dy * 1.25f, z - dz * 1.25f,
                        x + dx * 1.25f, y + dy * 1.25f, z + dz * 1.25f, grow * 2.4f, 0, 1, 1.0f, 0.82f, 0.45f, glow * 0.45f);
            }
        }

        // The impact star and rings, sized by kind.
        float big = flash.kind == 0 ? 0.55f
                : flash.kind == 1 ? 0.70f
                : flash.kind == 2 ? 1.1f + 0.15f * flash.spent
                : flash.kind == 3 ? 0.6f : 0.85f;
        // Kind 2's star and rings last 8 ticks, the others 5.5.
        float lasts = third ? 8.0f : 5.5f;
        float progress = age / lasts;
        if (progress < 1.0f) {
            // The star swells from 45 percent to full size along a square root and fades with the
            // square of the remaining time.
            float swell = 0.45f + 0.55f * Mth.sqrt(progress);
            float glow = (1f - progress) * (1f - progress);
            // With shaders the star shrinks to nothing over the last part of its life instead of
            // dimming.
            if (pack) {
                // With shaders the star shrinks instead of fading, and the ring is cut off early.
                PAINT.billboard(ExcaliburPaint.Sheet.STAR, x, y, z,
                        big * swell * Math.min(1f, (1f - progress) * 2.2f), 0.4f + flash.kind * 0.5f, 1.0f, 0.97f, 0.9f, effects);
                if (progress < 0.6f) {
                    PAINT.billboard(ExcaliburPaint.Sheet.RING, x, y, z,
                            big * (0.3f + 1.1f * progress), 0, 1, 0.9f, 0.62f, effects);
                }
            } else {
                PAINT.billboard(ExcaliburPaint.Sheet.STAR, x, y, z,
                        big * swell, 0.4f + flash.kind * 0.5f, 1.0f, 0.97f, 0.9f, effects * glow);
                PAINT.billboard(ExcaliburPaint.Sheet.GLOW, x, y, z,
                        big * 1.5f, 0, 1, 0.85f, 0.5f, effects * 0.55f * glow);
                PAINT.billboard(ExcaliburPaint.Sheet.RING, x, y, z,
                        big * (0.3f + 1.1f * progress), 0, 1, 0.9f, 0.62f, effects * 0.8f * (1f - progress));
                PAINT.billboard(ExcaliburPaint.Sheet.RING, x, y, z,
                        big * (0.5f + 1.5f * progress), 0.4f, BLUE_R, BLUE_G, BLUE_B, effects * 0.35f * (1f - progress));
            }
        }

        // The third slash leaves a widening ring on the floor under the victim.
        if (third) {
            // The floor ring opens over 11 ticks.
            float r = age / 11.0f;
            if (r < 1.0f) {
                float floorY = (float) (flash.floor - cameraPosition.y) + 0.04f;
                // Radius eases out from 0.5 to 2.6 plus 0.3 per spent.
                float half = 0.5f + (2.1f + 0.3f * flash.spent)
                        * (1f - (1f - r) * (1f - r));
                if (!pack || r < 0.7f) {
                    // The axes (1,0,0) and (0,0,1) lay the ring flat on the floor, 0.04 above the
                    // victim's feet.
                    PAINT.plate(ExcaliburPaint.Sheet.RING, x, floorY, z,
                            1, 0, 0, 0, 0, 1, half,
                            r * 0.6f, 1.0f, 0.88f, 0.55f, pack ? effects : effects * (1f - r));
                }
            }
        }
    }

    private static void wave(Wave wave, Vec3 cameraPosition, float time, float effects, boolean pack) {
        // Age in clock ticks plus the partial tick since release.
        float age = time - wave.born;
        // progress clamps at 1 when the wave arrives; gone then runs from 0 to 1 over six ticks.
        float progress = Mth.clamp(age / wave.ticks, 0, 1);
        float gone = Mth.clamp((age - wave.ticks) / 6f, 0, 1);
        // Without shaders the wave fades in from a quarter over 1.2 ticks and out as gone rises;
        // with shaders it holds full and cuts off at gone 0.6.
        float glow = pack
                ? gone < 0.6f ? effects : 0 : effects * Mth.clamp(age / 1.2f, 0.25f, 1) * (1f - gone);
        // A faded wave skips all drawing, including the release flash.
        if (glow <= 0.01f) {
            return;
        }

        // The flash where the wave is released.
        if (age < 6) {
            // The release flash sits 1.2 blocks along the path and fades over six ticks.
            Vec3 at = wave.from.add(wave.way.scale(1.2)).subtract(cameraPosition);
            float grow = age / 6f;
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, (float) at.x, (float) at.y, (float) at.z,
                    1.5f + 2.2f * grow, 0.3f, 1.0f, 0.97f, 0.9f, effects * (1f - grow));
            if (!pack) {
                PAINT.billboard(ExcaliburPaint.Sheet.GLOW, (float) at.x, (float) at.y, (float) at.z,
                        3.6f, 0, 1, 0.9f, 0.6f, effects * 0.55f * (1f - grow));
            }
        }
        // The main crescent, with streaks flowing at a rate of 0.09 per tick.
        crescent(wave, cameraPosition, progress, glow, 1.0f, 0.0f, false, time * 0.09f, pack);
        // A dimmer blue crescent trailing 0.3 blocks behind, at 45 percent strength.
        crescent(wave, cameraPosition, progress, glow * 0.45f, 1.0f, 0.3f, true, 0, pack);

        // A fading star and ring where the wave ends.
        if (gone > 0) {
            Vec3 end = wave.from.add(wave.way.scale(wave.reach + 0.4)).subtract(cameraPosition);
            float dx = (float) end.x, dy = (float) end.y, dz = (float) end.z;
            float fade = pack ? gone < 0.7f ? effects : 0 : effects * (1f - gone);
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, dx, dy, dz, wave.wide * (0.5f + 0.7f * gone), 0.2f, 1.0f, 0.97f, 0.9f, fade);
            PAINT.plate(ExcaliburPaint.Sheet.RING, dx, dy, dz,
                    (float) wave.side.x, (float) wave.side.y, (float) wave.side.z,
                    (float) wave.up.x, (float) wave.up.y, (float) wave.up.z,
                    wave.wide * (0.4f + 0.9f * gone), 0, 1, 0.9f, 0.6f, fade * 0.8f);
        }
    }

    /**
     * One crescent of a wave: a bow across the wave's side axis, bending back along its travel,
     * with a filled sheet trailing behind it.
     */
    private static void crescent(Wave wave, Vec3 cameraPosition, float progress, float strength, float size, float behind, boolean violet, float flow, boolean pack) {
        // progress runs from 0 to 1 as the wave travels, as passed by wave().
        float scale = wave.wide * WAVE_SHOWN / 1.5f;
        // The crescent's half-width shrinks by 12 percent by the time the wave arrives.
        float wide = wave.wide * WAVE_SHOWN * (1f - 0.12f * progress) * size;
        float bow = wide * 0.7f;
        // Half the arc of the crescent, 64 degrees.
        float angle = 1.1170107f;
        // The head is 0.4 blocks ahead of the distance travelled, minus the trailing offset.
        Vec3 head = wave.from.add(wave.way.scale(wave.reach * progress + 0.4f - behind)).subtract(cameraPosition);
        float headX = (float) head.x, headY = (float) head.y, headZ = (float) head.z;
        float sideX = (float) wave.side.x, sideY = (float) wave.side.y, sideZ = (float) wave.side.z;
        float wayX = (float) wave.way.x, wayY = (float) wave.way.y, wayZ = (float) wave.way.z;
        // The trailing crescent is pale blue, the main one warm white.
        float r = violet ? 0.78f : 1.0f, g = violet ? 0.86f : 0.97f, b = violet ? 1.0f : 0.9f;

        int parts = 28;
        float lastX = 0, lastY = 0, lastZ = 0, lastDeep = 0;
        for (int i = 0; i <= parts; i++) {
            // fraction runs from −1 to 1 across 29 points, so t spans ±64 degrees.
            float fraction = (float) i / parts * 2f - 1f;
            float t = fraction * 64.0f * Mth.DEG_TO_RAD;
            // Dividing by the sine and versine at 64 degrees puts the ends exactly at ±wide across
            // and pulled back by bow, with the middle point at the head.
            float across = Mth.sin(t) / Mth.sin(angle) * wide;
            // At fraction 0 both across and back are 0; at ±1 the point is wide to the side and
            // bow behind.
            float back = (1f - Mth.cos(t)) / (1f - Mth.cos(angle)) * bow;
            float pointX = headX + sideX * across - wayX * back;
            float pointY = headY + sideY * across - wayY * back;
            float pointZ = headZ + sideZ * across - wayZ * back;
            // The sheet behind the bow is 80 percent of wide deep at the middle and zero at the
            // ends.
            float deep = wide * 0.80f * Mth.cos(fraction * Mth.HALF_PI);
            if (i > 0) {
                float startU = (float) (i - 1) / parts, endU = (float) i / parts;
                // The edge is widest at the middle and narrows toward the ends and as the wave
                // travels.
                float edge = (0.14f + 0.3f * Mth.cos((startU + endU - 1f) * Mth.HALF_PI)) * scale * (1f - 0.3f * progress);
                PAINT.streak(ExcaliburPaint.Sheet.WAVE, lastX, lastY, lastZ, pointX, pointY, pointZ, edge,
                        startU, endU, r, g, b, strength);
                // The bright line is drawn only on the main crescent at full size.
                if (!violet && size >= 1.0f) {
                    PAINT.streak(ExcaliburPaint.Sheet.LINE, lastX, lastY, lastZ, pointX, pointY, pointZ,
                            edge * 0.30f, 0, 1, 1.0f, 1.0f, 0.96f, strength);
                }
                // The filled sheets and streaks are drawn only for the main crescent.
                if (!violet) {
                    PAINT.quad(ExcaliburPaint.Sheet.SLASH,
                            lastX - wayX * lastDeep, lastY - wayY * lastDeep, lastZ - wayZ * lastDeep,
                            pointX - wayX * deep, pointY - wayY * deep, pointZ - wayZ * deep,
                            pointX, pointY, pointZ, lastX, lastY, lastZ,
                            0.12f, 0, 0.12f, 1, 1.0f, 0.92f, 0.74f, strength * 0.8f);
                    // A wider, dimmer sheet behind it, without shaders.
                    if (!pack) {
                        float lastDepth = lastDeep * 1.6f;
                        float depth = deep * 1.6f;
                        PAINT.quad(ExcaliburPaint.Sheet.SLASH,
                                lastX - wayX * lastDepth, lastY - wayY * lastDepth, lastZ - wayZ * lastDepth,
                                pointX - wayX * depth, pointY - wayY * depth, pointZ - wayZ * depth,
                                pointX, pointY, pointZ, lastX, lastY, lastZ,
                                0.12f, 0, 0.12f, 1, 1.0f, 0.66f, 0.26f, strength * 0.3f);
                    }
                    // Streaks flowing along the crescent.
                    float lastStreak = lastDeep * 0.85f;
                    float streak = deep * 0.85f;
                    PAINT.quad(ExcaliburPaint.Sheet.STREAK,
                            lastX - wayX * lastStreak, lastY - wayY * lastStreak, lastZ - wayZ * lastStreak,
                            pointX - wayX * streak, pointY - wayY * streak, pointZ - wayZ * streak,
                            pointX, pointY, pointZ, lastX, lastY, lastZ,
                            startU * 1.5f + flow, 0, endU * 1.5f + flow, 1, 1.0f, 0.98f, 0.9f, strength * 0.7f);
                }
            }
            lastX = pointX;
            lastY = pointY;
            lastZ = pointZ;
            lastDeep = deep;
        }
    }

    /** The burst's radius at a distance along it: widening with distance and with charges. */
    private static float thick(Burst burst, float widen, float along) {
        // Widens linearly along the beam and by 0.12 per charge. With a 30 degree spread widen is
        // about 0.52, so at 5 blocks with 2 charges the radius is 0.5 + 1.09 + 0.24, about 1.83.
        return 0.5f + widen * along * 0.42f + 0.12f * burst.charges;
    }

    /** One segment of a band along the burst, facing the camera, with full texture width. */
    private static void band(ExcaliburPaint.Sheet sheet, float fromX, float fromY, float fromZ, float wayX, float wayY, float wayZ, float nearDeep, float deep, float nearWide, float wide, float r, float g, float b, float glow) {
        // Uses the full texture across the segment, from 0 to 1.
        band(sheet, fromX, fromY, fromZ, wayX, wayY, wayZ, nearDeep, deep, nearWide, wide, 0, 1, r, g, b, glow);
    }

    /*
     * One segment of a band along the burst, between two depths. The quad's side is the cross of
     * the burst's direction with the segment's middle, so the band faces the camera.
     */
    private static void band(ExcaliburPaint.Sheet sheet, float fromX, float fromY, float fromZ, float wayX, float wayY, float wayZ, float nearDeep, float deep, float nearWide, float wide, float nearU, float farU, float r, float g, float b, float glow) {
        // Near and far ends of the segment, at the two depths along the beam from its
        // camera-relative origin.
        float nearX = fromX + wayX * nearDeep, nearY = fromY + wayY * nearDeep, nearZ = fromZ + wayZ * nearDeep;
        float farX = fromX + wayX * deep, farY = fromY + wayY * deep, farZ = fromZ + wayZ * deep;
        float midX = (nearX + farX) * 0.5f;
        float midY = (nearY + farY) * 0.5f;
        float midZ = (nearZ + farZ) * 0.5f;
        // The side is the beam's direction crossed with the segment's camera-relative midpoint, so
        // it is perpendicular to both the beam and the view ray.
        float sideX = wayY * midZ - wayZ * midY, sideY = wayZ * midX - wayX * midZ, sideZ = wayX * midY - wayY * midX;
        float length = Mth.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        // When the camera looks straight along the beam the cross product vanishes and the segment
        // is skipped.
        if (length < 1.0e-4f) {
            return;
        }

        sideX /= length;
        sideY /= length;
        sideZ /= length;
        PAINT.quad(sheet,
                nearX - sideX * nearWide, nearY - sideY * nearWide, nearZ - sideZ * nearWide,
                farX - sideX * wide, farY - sideY * wide, farZ - sideZ * wide,
                farX + sideX * wide, farY + sideY * wide, farZ + sideZ * wide,
                nearX + sideX * nearWide, nearY + sideY * nearWide, nearZ + sideZ * nearWide,
                nearU, 0, farU, 1, r, g, b, glow);
    }

    /**
     * The charged strike: a beam that grows out along its line over six ticks, with rings, strands
     * winding around it, a flare at the end and a glowing line on the ground beneath it. For the
     * wielder's own view the start is pushed forward and everything is dimmed.
     */
    private static void burst(Burst burst, Vec3 cameraPosition, float time, float effects, boolean pack, boolean own) {
        // Bursts are born at whole ticks, so a negative age only occurs when the partial tick lags
        // behind the clock.
        float age = time - burst.born;
        if (age < 0) {
            return;
        }
        float fromX = (float) (burst.from.x - cameraPosition.x);
        float fromY = (float) (burst.from.y - cameraPosition.y);
        float fromZ = (float) (burst.from.z - cameraPosition.z);
        float wayX = (float) burst.way.x, wayY = (float) burst.way.y, wayZ = (float) burst.way.z;
        // side and lift form a frame across the beam for the rings and strands.
        Vec3 flat = ExcaliburMoves.side(burst.way);
        Vec3 lift = flat.cross(burst.way);
        float sideX = (float) flat.x, sideY = (float) flat.y, sideZ = (float) flat.z;
        float upX = (float) lift.x, upY = (float) lift.y, upZ = (float) lift.z;

        // The widening is the tangent of the spread, capped at 70 degrees, times 0.9.
        float widen = (float) Math.tan(Math.toRadians(Math.min(70f, burst.spread))) * 0.9f;
        // The drawn head is eased out, while tick()'s particle head moves linearly.
        float front = Mth.clamp(age / BURST_FLIES, 0, 1);
        // Eased out: fast at first, slowing toward the end.
        front = 1f - (1f - front) * (1f - front);
        // head is how far along the beam the head has reached, in blocks.
        float head = front * burst.reach;
        // The beam swells in over 2 ticks, holds until age 11, then fades over 8 ticks to nothing
        // at 19.
        float swell = age < 2
                ? age / 2
                : age < BEAM_STANDS ? 1 : Math.max(0, 1 - (age - BEAM_STANDS) / BEAM_THINS);
        // Smoothstep of the swell, so the beam's thickness starts and stops gently.
        float eased = swell * swell * (3 - 2 * swell);
        // In the own view brightness drops to 60 percent and the beam starts 2.4 blocks out
        // instead of 0.5.
        float soft = own ? 0.6f : 1;
        float beamStart = own ? 2.4f : 0.5f;
        // The beam is drawn only once its head is more than 0.2 blocks past its start.
        if (eased > 0.01f && head > beamStart + 0.2f) {
            int parts = 14;
            for (int i = 0; i < parts; i++) {
                // 14 segments evenly spaced between the start and the head.
                float startDepth = Mth.lerp((float) i / parts, beamStart, head);
                float endDepth = Mth.lerp((float) (i + 1) / parts, beamStart, head);
                // A 7 percent pulse runs along the beam over time.
                float beat0 = 1 + 0.07f * Mth.sin(time * 2.3f - startDepth * 1.7f);
                float beat1 = 1 + 0.07f * Mth.sin(time * 2.3f - endDepth * 1.7f);
                // The beam thickens in over its first 0.9 blocks.
                float lastFadeIn = Mth.clamp((startDepth - beamStart) / 0.9f, 0.25f, 1);
                // Each segment's width is floored at a quarter near the start, reaching full width
                // 0.9 blocks in.
                float fadeIn = Mth.clamp((endDepth - beamStart) / 0.9f, 0.25f, 1);
                float nearWide = thick(burst, widen, startDepth) * eased * beat0 * lastFadeIn;
                float wide = thick(burst, widen, endDepth) * eased * beat1 * fadeIn;
                // The widest blue halo layer is drawn only without a shader pack.
                if (!pack) {
                    band(ExcaliburPaint.Sheet.LINE, fromX, fromY, fromZ, wayX, wayY, wayZ,
                            startDepth, endDepth, nearWide * 1.9f, wide * 1.9f,
                            BLUE_R, BLUE_G, BLUE_B, effects * 0.22f * soft);
                }
                band(ExcaliburPaint.Sheet.LINE, fromX, fromY, fromZ, wayX, wayY, wayZ,
                        startDepth, endDepth, nearWide * 1.35f, wide * 1.35f, 1.0f, 0.76f, 0.34f, effects * 0.6f * soft);
                band(ExcaliburPaint.Sheet.LINE, fromX, fromY, fromZ, wayX, wayY, wayZ,
                        startDepth, endDepth, nearWide * 0.85f, wide * 0.85f, 1.0f, 0.93f, 0.68f, effects * 0.85f * soft);
                band(ExcaliburPaint.Sheet.LINE, fromX, fromY, fromZ, wayX, wayY, wayZ,
                        startDepth, endDepth, nearWide * 0.42f, wide * 0.42f, 1.0f, 1.0f, 0.95f, effects * soft);
                // Streaks scrolling along the beam.
                band(ExcaliburPaint.Sheet.STREAK, fromX, fromY, fromZ, wayX, wayY, wayZ,
                        startDepth, endDepth, nearWide * 1.1f, wide * 1.1f,
                        startDepth * 0.1f - time * 0.22f, endDepth * 0.1f - time * 0.22f, 1.0f, 0.98f, 0.88f, effects * 0.7f * soft);
                band(ExcaliburPaint.Sheet.STREAK, fromX, fromY, fromZ, wayX, wayY, wayZ,
                        startDepth, endDepth, nearWide * 1.6f, wide * 1.6f,
                        startDepth * 0.07f - time * 0.13f + 0.4f, endDepth * 0.07f - time * 0.13f + 0.4f,
                        BLUE_R, BLUE_G, BLUE_B, effects * 0.4f * soft);
            }

            // Glows and stars spaced along the beam.
            for (float distance = Math.max(beamStart, 1.2f); distance < head; distance += 1.4f) {
                float centerX = fromX + wayX * distance;
                float centerY = fromY + wayY * distance;
                float centerZ = fromZ + wayZ * distance;
                // Glows and stars sit every 1.4 blocks, beginning at the later of the start and
                // 1.2 blocks.
                float size = thick(burst, widen, distance) * eased;
                if (!pack) {
                    PAINT.billboard(ExcaliburPaint.Sheet.GLOW, centerX, centerY, centerZ,
                            size * 2.6f, 0, 1, 0.86f, 0.5f, effects * 0.42f * soft);
                }
                PAINT.billboard(ExcaliburPaint.Sheet.STAR, centerX, centerY, centerZ,
                        size * 1.5f, time * 0.3f + distance, 1.0f, 0.97f, 0.9f, effects * 0.5f * soft * eased);
            }

            // The head of the beam.
            float headX = fromX + wayX * head, headY = fromY + wayY * head, headZ = fromZ + wayZ * head;
            // The head's star and glow grow with the beam's width at the head.
            float big = thick(burst, widen, head) * eased;
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, headX, headY, headZ,
                    big * 2.6f, time * 0.4f, 1.0f, 0.98f, 0.92f, effects * soft);
            if (!pack) {
                PAINT.billboard(ExcaliburPaint.Sheet.GLOW, headX, headY, headZ,
                        big * 4.2f, 0, 1, 0.88f, 0.55f, effects * 0.6f * soft);
            }
        }

        // The muzzle flash at the start.
        if (age < 9) {
            // The muzzle flash lasts nine ticks, 1.4 blocks from the origin.
            float amount = age / 9f;
            float centerX = fromX + wayX * 1.4f, centerY = fromY + wayY * 1.4f, centerZ = fromZ + wayZ * 1.4f;
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, centerX, centerY, centerZ,
                    (2.4f + 2.6f * amount) * (own ? 0.5f : 1f), 0.5f, 1.0f, 0.97f, 0.9f, effects * (1f - amount));
            if (!pack) {
                PAINT.billboard(ExcaliburPaint.Sheet.GLOW, centerX, centerY, centerZ,
                        5.5f, 0, 1, 0.9f, 0.6f, effects * 0.6f * (1f - amount) * soft);
            }
            // Ring radii ease out as the flash ages.
            float out = 1f - (1f - amount) * (1f - amount);
            // With shaders the rings cut off at 70 percent; otherwise they fade linearly.
            float fade = pack ? amount < 0.7f ? effects : 0 : effects * (1f - amount);
            PAINT.plate(ExcaliburPaint.Sheet.RING, centerX, centerY, centerZ,
                    sideX, sideY, sideZ, upX, upY, upZ,
                    0.6f + 4.6f * out, time * 0.2f, 1.0f, 0.9f, 0.6f, fade * soft);
            PAINT.plate(ExcaliburPaint.Sheet.RING, centerX + wayX * 0.5f, centerY + wayY * 0.5f, centerZ + wayZ * 0.5f,
                    sideX, sideY, sideZ, upX, upY, upZ,
                    0.4f + 3.2f * out, -time * 0.3f, BLUE_R, BLUE_G, BLUE_B, fade * 0.6f * soft);
            PAINT.plate(ExcaliburPaint.Sheet.SWIRL, centerX, centerY, centerZ,
                    sideX, sideY, sideZ, upX, upY, upZ,
                    1.4f + 2.0f * amount, time * 0.9f, 1.0f, 0.96f, 0.86f, fade * soft);
        }

        // Rings that open along the beam as its head passes; the near ones are skipped in the own view.
        int rings = 8 + 2 * burst.charges;
        // Rings number 8 plus 2 per charge.
        for (int i = 0; i < rings; i++) {
            // Spacing: with reach 10 and no charges the 8 rings sit at 1.18 to 9.41 blocks.
            float distance = (i + 1f) / (rings + 0.5f) * burst.reach;
            if (own && distance < 4.0f) {
                continue;
            }
            // A ring opens when the linear six-tick head passes its distance, then lasts RING_LIFE
            // ticks.
            float lag = age - distance / burst.reach * BURST_FLIES;
            if (lag < 0 || lag > RING_LIFE) {
                continue;
            }
            float amount = lag / RING_LIFE;
            // Radius grows from 1.3 to 3.5 times the beam's width there, eased out.
            float r = thick(burst, widen, distance) * (1.3f + 2.2f * (1f - (1f - amount) * (1f - amount)));
            // Without shaders rings fade with the square of their remaining life; with shaders
            // they cut off at 70 percent.
            float glow = (pack ? amount < 0.7f ? effects : 0 : effects * (1f - amount) * (1f - amount)) * soft;
            float centerX = fromX + wayX * distance, centerY = fromY + wayY * distance, centerZ = fromZ + wayZ * distance;
            // Even and odd rings spin in opposite directions and start at different angles.
            float spin = time * (i % 2 == 0 ? 0.6f : -0.5f) + i * 1.3f;
            // Every third ring, from index 1, is blue; even rings get an extra gold ring.
            boolean violet = i % 3 == 1;
            PAINT.plate(ExcaliburPaint.Sheet.SWIRL, centerX, centerY, centerZ,
                    sideX, sideY, sideZ, upX, upY, upZ, r, spin,
                    violet ? 0.78f : 1.0f, violet ? 0.86f : 0.96f, violet ? 1.0f : 0.86f, glow);
            if (i % 2 == 0) {
                PAINT.plate(ExcaliburPaint.Sheet.RING, centerX, centerY, centerZ,
                        sideX, sideY, sideZ, upX, upY, upZ, r * 1.15f, -spin * 0.5f,
                        1.0f, 0.9f, 0.62f, glow * 0.7f);
            }
        }

        // Three strands winding around the beam.
        float wind = eased * effects * soft;
        if (wind > 0.01f && head > beamStart + 0.5f) {
            // Each strand has 44 steps from the start to the head.
            int steps = 44;
            for (int strand = 0; strand < 3; strand++) {
                float lastX = 0, lastY = 0, lastZ = 0, lastU = 0;
                for (int i = 0; i <= steps; i++) {
                    float along = Mth.lerp((float) i / steps, beamStart, head);
                    // Strands twist 1.05 radians per block, turn over time, and start a third of a
                    // turn apart.
                    float turn = along * 1.05f - time * 0.7f + strand * Mth.TWO_PI / 3f;
                    // Strands wind 1.45 times the beam's width out from its axis.
                    float out = thick(burst, widen, along) * 1.45f;
                    float pointX = fromX + wayX * along
                            + (sideX * Mth.cos(turn) + upX * Mth.sin(turn)) * out;
                    float pointY = fromY + wayY * along
                            + (sideY * Mth.cos(turn) + upY * Mth.sin(turn)) * out;
                    float pointZ = fromZ + wayZ * along
                            + (sideZ * Mth.cos(turn) + upZ * Mth.sin(turn)) * out;
                    // Texture coordinates run from 1 at the start to 0 at the head.
                    float u = 1f - (float) i / steps;
                    if (i > 0) {
                        boolean violet = strand == 2;
                        PAINT.streak(ExcaliburPaint.Sheet.RIBBON, lastX, lastY, lastZ, pointX, pointY, pointZ,
                                0.10f + 0.05f * out, u, lastU, violet ? 0.78f : 1.0f, violet ? 0.86f : 0.95f,
                                violet ? 1.0f : 0.82f, wind * 0.9f);
                    }
                    lastX = pointX;
                    lastY = pointY;
                    lastZ = pointZ;
                    lastU = u;
                }
            }
        }

        // The flare at the far end once the beam has arrived.
        float ended = age - BURST_FLIES;
        // The far-end flare runs from age 6, when the head arrives, for ten ticks.
        if (ended >= 0 && ended < 10) {
            // With shaders the star shrinks as it ages; otherwise it grows while fading.
            float amount = ended / 10f;
            float endX = fromX + wayX * burst.reach, endY = fromY + wayY * burst.reach, endZ = fromZ + wayZ * burst.reach;
            float size = thick(burst, widen, burst.reach);
            // With shaders the fade is a cut-off at 70 percent; otherwise it is linear.
            float fade = pack ? amount < 0.7f ? effects : 0 : effects * (1f - amount);
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, endX, endY, endZ,
                    size * (2.2f + 2.4f * amount) * (pack ? 1f - amount : 1f), 0.8f, 1.0f, 0.97f, 0.9f,
                    fade);
            if (!pack) {
                PAINT.billboard(ExcaliburPaint.Sheet.GLOW, endX, endY, endZ,
                        size * 5.0f, 0, 1, 0.88f, 0.55f, effects * 0.55f * (1f - amount));
            }
            PAINT.plate(ExcaliburPaint.Sheet.RING, endX, endY, endZ,
                    sideX, sideY, sideZ, upX, upY, upZ,
                    size * (1f + 3.4f * (1f - (1f - amount) * (1f - amount))),
                    time * 0.1f, 1.0f, 0.9f, 0.6f, fade);
        }

        // The glowing line left on the ground under the beam.
        float glow = age < 4 ? age / 4f : 1f - (age - 4f) / 50f;
        // The ground glow rises over 4 ticks, then fades over 50, gone by age 54.
        if (glow <= 0.01f) {
            return;
        }
        float[] ground = burst.ground;
        // Half-width grows by 0.12 with the glow and by 0.05 per charge.
        float half = 0.34f + 0.12f * glow + 0.05f * burst.charges;
        float acrossX = sideX * half, acrossZ = sideZ * half;
        // With shaders the line keeps its strength and narrows instead.
        float strength = effects * (pack ? 0.9f : 0.8f * glow);
        // With shaders the width shrinks with the glow.
        if (pack) {
            acrossX *= glow;
            acrossZ *= glow;
        }
        // Each sample holds x, y and z, so the point count is a third of the array.
        int points = ground.length / 3;
        for (int i = 0; i + 1 < points; i++) {
            float startY = ground[i * 3 + 1], endY = ground[i * 3 + 4];
            // Segments without ground at either end, or with a step over 1.3 blocks, are skipped
            // so the line does not bridge drops.
            if (Float.isNaN(startY) || Float.isNaN(endY) || Math.abs(startY - endY) > 1.3f) {
                continue;
            }

            float startX = (float) (ground[i * 3] - cameraPosition.x), startZ = (float) (ground[i * 3 + 2] - cameraPosition.z);
            float stopX = (float) (ground[i * 3 + 3] - cameraPosition.x), stopZ = (float) (ground[i * 3 + 5] - cameraPosition.z);
            float startHeight = (float) (startY - cameraPosition.y), stopHeight = (float) (endY - cameraPosition.y);
            PAINT.quad(ExcaliburPaint.Sheet.LINE,
                    startX - acrossX, startHeight, startZ - acrossZ,
                    stopX - acrossX, stopHeight, stopZ - acrossZ,
                    stopX + acrossX, stopHeight, stopZ + acrossZ,
                    startX + acrossX, startHeight, startZ + acrossZ,
                    0, 0, 1, 1, 1.0f, 0.92f, 0.66f, strength);
        }

        // Three rings opening on the ground along the line.
        for (int ring = 1; ring <= 3 && points > 1; ring++) {
            // Rings sit at 1/3.4, 2/3.4 and 3/3.4 of the line, rounded to a sample; with 6 points
            // these are indices 1, 3 and 4.
            int at = Math.min(points - 1, Math.round(ring / 3.4f * (points - 1)));
            float groundY = ground[at * 3 + 1];
            // The rings open 1.76, 3.53 and 5.29 ticks after the burst and last 14 ticks.
            float lag = age - ring / 3.4f * BURST_FLIES;
            if (Float.isNaN(groundY) || lag < 0 || lag > 14) {
                continue;
            }
            // Each ring's radius eases out to 2.6 blocks plus 0.3 per charge.
            float amount = lag / 14f;
            PAINT.plate(ExcaliburPaint.Sheet.RING, (float) (ground[at * 3] - cameraPosition.x), (float) (groundY - cameraPosition.y) + 0.05f,
                    (float) (ground[at * 3 + 2] - cameraPosition.z),
                    1, 0, 0, 0, 0, 1,
                    0.4f + (2.2f + 0.3f * burst.charges) * (1f - (1f - amount) * (1f - amount)),
                    ring * 0.7f, 1.0f, 0.88f, 0.55f, pack ? amount < 0.7f ? effects : 0 : effects * 0.8f * (1f - amount));
        }
    }

    private static void charge(Camera camera, Wielder wielder, float x, float y, float z, float time,
                               float effects, boolean own, boolean pack) {
        // filled runs from 0 to 1 over chargeFull ticks; a full charge pulses between 0.7 and 1.
        float filled = Mth.clamp((time - wielder.chargeAt) / wielder.chargeFull, 0.0f, 1.0f);
        boolean full = filled >= 1.0f;
        float pulse = full ? 0.85f + 0.15f * Mth.sin(time * 0.9f) : 1.0f;

        /*
         * The charge runs along the blade: for others, where it was last drawn; for the own view,
         * the first-person blade if known, otherwise a fixed spot in front of the camera.
         */
        float holdX, holdY, holdZ, tipX, tipY, tipZ;
        // For other wielders the recorded guard and tip are used only if seen within 1.5 ticks;
        // otherwise the charge is not drawn.
        if (!own && time - wielder.seen < 1.5f) {
            holdX = x + wielder.guard.x;
            holdY = y + wielder.guard.y;
            holdZ = z + wielder.guard.z;
            tipX = x + wielder.tip.x;
            tipY = y + wielder.tip.y;
            tipZ = z + wielder.tip.z;
        } else if (own) {
            Vector3f look = camera.getLookVector(), up = camera.getUpVector(), left = camera.getLeftVector();
            // ExcaliburHand.blade overwrites the shared scratch points with the first-person blade
            // in a camera frame, converted here with x along minus left, y along up and z along
            // minus look.
            if (ExcaliburHand.blade(GUARD_POINT, TIP_POINT)) {
                holdX = -left.x() * GUARD_POINT.x + up.x() * GUARD_POINT.y - look.x() * GUARD_POINT.z;
                holdY = -left.y() * GUARD_POINT.x + up.y() * GUARD_POINT.y - look.y() * GUARD_POINT.z;
                holdZ = -left.z() * GUARD_POINT.x + up.z() * GUARD_POINT.y - look.z() * GUARD_POINT.z;
                tipX = -left.x() * TIP_POINT.x + up.x() * TIP_POINT.y - look.x() * TIP_POINT.z;
                tipY = -left.y() * TIP_POINT.x + up.y() * TIP_POINT.y - look.y() * TIP_POINT.z;
                tipZ = -left.z() * TIP_POINT.x + up.z() * TIP_POINT.y - look.z() * TIP_POINT.z;
            } else {
                // The fallback places the guard just ahead and to the lower right of the camera,
                // with the tip 1.25 blocks above it.
                holdX = look.x() * 0.90f - left.x() * 0.40f - up.x() * 0.34f;
                holdY = look.y() * 0.90f - left.y() * 0.40f - up.y() * 0.34f;
                holdZ = look.z() * 0.90f - left.z() * 0.40f - up.z() * 0.34f;
                tipX = holdX + look.x() * 0.3f + left.x() * 0.08f + up.x() * 1.25f;
                tipY = holdY + look.y() * 0.3f + left.y() * 0.08f + up.y() * 1.25f;
                tipZ = holdZ + look.z() * 0.3f + left.z() * 0.08f + up.z() * 1.25f;
            }
        } else {
            return;
        }

        // The blade's axis; a length under 0.001 gives no usable direction and nothing is drawn.
        float ax = tipX - holdX;
        float ay = tipY - holdY;
        float az = tipZ - holdZ;
        float length = Mth.sqrt(ax * ax + ay * ay + az * az);
        if (length < 1.0e-3f) {
            return;
        }

        ax /= length;
        ay /= length;
        az /= length;
        // A frame around the blade axis; falls back to the x axis when the blade points along z.
        float offX = ay * 0.0f - az * 1.0f, offY = az * 0.0f - ax * 0.0f, offZ = ax * 1.0f - ay * 0.0f;
        // The offset axis is the blade's axis crossed with world up, which is horizontal; it has
        // zero length only when the blade is vertical, in which case the x axis is used.
        float offLength = Mth.sqrt(offX * offX + offY * offY + offZ * offZ);
        if (offLength < 1.0e-3f) {
            offX = 1;
            offY = 0;
            offZ = 0;
            offLength = 1;
        }
        offX /= offLength;
        offY /= offLength;
        offZ /= offLength;
        // by completes a frame around the blade with the axis and the offset.
        float byX = ay * offZ - az * offY, byY = az * offX - ax * offZ, byZ = ax * offY - ay * offX;

        // The own view is drawn at 55 percent strength.
        float near = own ? 0.55f : 1.0f;
        float nearDeep = 0.1f;
        // Without shaders strength grows from 40 percent to full as the charge fills and pulses
        // when full.
        float grow = pack ? effects : effects * (0.4f + 0.6f * filled) * pulse;
        PAINT.streak(ExcaliburPaint.Sheet.LINE, holdX, holdY, holdZ,
                tipX + ax * nearDeep, tipY + ay * nearDeep, tipZ + az * nearDeep,
                (pack ? 0.03f : 0.04f) + 0.06f * filled, 0, 1, 1.0f, 0.96f, 0.84f, grow * near);

        // Two strands winding around the blade.
        float reach = length * (1.15f + 0.25f * filled);
        // Two strands, 16 steps each, reaching 15 to 40 percent past the tip as the charge fills.
        int steps = 16;
        for (int strand = 0; strand < 2; strand++) {
            float lastX = 0, lastY = 0, lastZ = 0, lastU = 0;
            for (int i = 0; i <= steps; i++) {
                float fraction = (float) i / steps;
                // Strands twist 10 radians along the blade and start half a turn apart.
                float turn = fraction * 10f + time * 0.85f + strand * Mth.PI;
                // Strand radius grows with the charge and narrows by 35 percent toward the tip,
                // with a small wobble.
                float out = (0.20f + 0.26f * filled) * (1f - 0.35f * fraction)
                        + 0.04f * Mth.sin(time * 0.7f + fraction * 4f);
                float pointX = (offX * Mth.cos(turn) + byX * Mth.sin(turn)) * out;
                float pointY = (offY * Mth.cos(turn) + byY * Mth.sin(turn)) * out;
                float pointZ = (offZ * Mth.cos(turn) + byZ * Mth.sin(turn)) * out;
                float strandX = holdX + ax * reach * fraction + pointX;
                float strandY = holdY + ay * reach * fraction + pointY;
                float strandZ = holdZ + az * reach * fraction + pointZ;
                float u = 1f - fraction;
                if (i > 0) {
                    boolean violet = strand == 1;
                    PAINT.streak(ExcaliburPaint.Sheet.RIBBON, lastX, lastY, lastZ, strandX, strandY, strandZ,
                            0.07f + 0.05f * filled, u, lastU, violet ? 0.78f : 1.0f,
                            violet ? 0.86f : 0.95f, violet ? 1.0f : 0.82f, grow * 0.9f * near);
                }
                lastX = strandX;
                lastY = strandY;
                lastZ = strandZ;
                lastU = u;
            }
        }

        // Four swirls spinning around the blade.
        for (int swirl = 0; swirl < 4; swirl++) {
            // Swirls sit at 20, 46, 72 and 98 percent of the blade's length, each 12 percent
            // smaller than the last.
            float fraction = 0.2f + 0.26f * swirl, swirlDistance = length * fraction;
            float swirlX = holdX + ax * swirlDistance;
            float swirlY = holdY + ay * swirlDistance;
            float swirlZ = holdZ + az * swirlDistance;
            PAINT.plate(ExcaliburPaint.Sheet.SWIRL, swirlX, swirlY, swirlZ,
                    offX, offY, offZ, byX, byY, byZ,
                    (0.35f + 0.6f * filled) * (1f - 0.12f * swirl),
                    time * (swirl % 2 == 0 ? 0.7f : -0.6f),
                    swirl % 2 == 1 ? 0.78f : 1.0f,
                    swirl % 2 == 1 ? 0.86f : 0.96f,
                    swirl % 2 == 1 ? 1.0f : 0.86f, grow * 0.8f * near);
        }

        // The glow and the converging streaks centre 55 percent of the way up the blade.
        float inside = length * 0.55f;
        float glowX = holdX + ax * inside, glowY = holdY + ay * inside, glowZ = holdZ + az * inside;
        if (!pack) {
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, glowX, glowY, glowZ,
                    (0.9f + 1.7f * filled) * near, 0, 1, 0.88f, 0.52f,
                    effects * (0.25f + 0.4f * filled) * pulse * near);
        }

        // Streaks converging on the blade from points spread around a sphere.
        int drawn = own ? 8 : 14;
        // Streaks start further out as the charge fills, and closer in the own view.
        float far = (own ? 1.6f : 2.4f) + 1.2f * filled;
        for (int i = 0; i < drawn; i++) {
            // Each streak cycles every 20 ticks when empty and every 10 when full, staggered by
            // index.
            float phase = (time * (0.05f + 0.05f * filled) + i * 0.381966f) % 1f;
            float lat = Mth.sin(i * 2.399963f) * 1.1f;
            float lon = i * 2.399963f * 1.7f;
            float dirX = Mth.cos(lat) * Mth.cos(lon);
            float dirY = Mth.sin(lat) * 0.8f + 0.2f;
            float dirZ = Mth.cos(lat) * Mth.sin(lon);
            // Streaks travel inward from the far distance to 0.15 blocks and brighten as their
            // phase grows.
            float out = far * (1f - phase) + 0.15f;
            // The inner end is kept at least 0.1 blocks from the centre.
            float endPoint = Math.max(0.1f, out - 0.25f - 0.5f * phase);
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, glowX + dirX * out, glowY + dirY * out, glowZ + dirZ * out,
                    glowX + dirX * endPoint, glowY + dirY * endPoint, glowZ + dirZ * endPoint, 0.05f + 0.04f * filled,
                    0, 1, i % 3 == 1 ? 0.78f : 1.0f, i % 3 == 1 ? 0.86f : 0.95f,
                    i % 3 == 1 ? 1.0f : 0.80f, grow * phase * near);
        }

        // A full charge adds a star at the tip and a beam 3.2 blocks beyond it.
        if (full) {
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, tipX, tipY, tipZ,
                    (0.7f + 0.14f * Mth.sin(time * 0.9f)) * near, time * 0.05f, 1.0f, 0.97f, 0.9f, effects * 0.9f);
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, tipX, tipY, tipZ,
                    tipX + ax * 3.2f, tipY + ay * 3.2f, tipZ + az * 3.2f, 0.16f * pulse * near,
                    0, 1, 1.0f, 0.96f, 0.82f, effects * 0.8f * near);
        }

        // Rune circle and rings on the ground at the wielder's feet.
        float plateX = own ? 0 : x, plateZ = own ? 0 : z;
        // In the own view the ground plates centre horizontally on the camera, at the wielder's
        // feet height.
        float span = (own ? 1.6f : 1.5f) + 1.5f * filled;
        // Without shaders the ground grows brighter as the charge fills and pulses when full.
        float groundGlow = pack ? effects * 0.9f : effects * (0.30f + 0.6f * filled) * pulse;
        PAINT.plate(ExcaliburPaint.Sheet.RUNE, plateX, y + 0.04f, plateZ,
                1, 0, 0, 0, 0, 1, span, time * 0.03f, 1.0f, 0.94f, 0.75f, groundGlow * (own ? 0.7f : 1));
        PAINT.plate(ExcaliburPaint.Sheet.RING, plateX, y + 0.05f, plateZ,
                1, 0, 0, 0, 0, 1, span * 1.25f, -time * 0.05f, BLUE_R, BLUE_G, BLUE_B, groundGlow * 0.5f);
        // The third ring expands and fades over about 16.7 ticks and repeats.
        PAINT.plate(ExcaliburPaint.Sheet.RING, plateX, y + 0.06f, plateZ,
                1, 0, 0, 0, 0, 1, span * (0.3f + 0.7f * (time * 0.06f % 1f)), time * 0.02f,
                1.0f, 0.90f, 0.60f, groundGlow * 0.6f * (1f - time * 0.06f % 1f));
    }

    private static void guard(Wielder wielder,
                              float x, float y, float z, float time, float effects, boolean own, boolean pack) {
        // age is measured from the raise; gone runs from 0 to 1 over eight ticks after the end.
        float age = time - wielder.guardAt;
        // gone stays 0 while the guard is up, so the dome is at full strength.
        float gone = wielder.guardEnded >= 0 ? Mth.clamp((time - wielder.guardEnded) / 8f, 0, 1) : 0;
        // The thrust's spot, relative to the camera.
        float stabX = x + wielder.stabX, stabZ = z + wielder.stabZ;

        // Rings and a star where the thrust lands, three ticks in.
        float since = age - STAB_LANDS;
        // Ground rings open over 12 ticks from the thrust's landing.
        if (since >= 0 && since < 12) {
            float out = since / 12f;
            PAINT.plate(ExcaliburPaint.Sheet.RING, stabX, y + 0.05f, stabZ, 1, 0, 0, 0, 0, 1,
                    0.3f + 3.6f * out, time * 0.04f, 1.0f, 0.9f, 0.6f,
                    effects * (pack ? 1f - out * 0.6f : 0.9f * (1f - out)));
            PAINT.plate(ExcaliburPaint.Sheet.RING, stabX, y + 0.06f, stabZ, 1, 0, 0, 0, 0, 1,
                    0.2f + 2.6f * out, -time * 0.05f, BLUE_R, BLUE_G, BLUE_B,
                    effects * (pack ? 1f - out * 0.7f : 0.5f * (1f - out)));
            // The thrust's star is hidden in the own view with shaders.
            if (since < 5 && (!own || !pack)) {
                PAINT.billboard(ExcaliburPaint.Sheet.STAR, stabX, y + 0.3f, stabZ, 0.8f + 0.8f * since / 5f,
                        0.4f, 1.0f, 0.95f, 0.8f, effects * (1f - since / 5f) * (own ? 0.5f : 1f));
            }
        }

        // The dome appears once the thrust has landed.
        if (since < 0) {
            return;
        }

        // A beam rising from the thrust, not shown in the own view.
        if (since < 10 && !own) {
            // The rising beam lasts 10 ticks and is not shown in the own view.
            float out = since / 10f;
            // The beam grows to 5.5 blocks along a square root over 3 ticks.
            float tall = 5.5f * Mth.sqrt(Math.min(1f, since / 3f));
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, stabX, y, stabZ, stabX, y + tall, stabZ,
                    0.55f * (1f - out), 0.08f, 1.0f, 1.0f, 0.95f, 0.8f,
                    pack ? out < 0.7f ? effects : 0 : effects * (1f - out));
            if (!pack) {
                PAINT.streak(ExcaliburPaint.Sheet.BEAM, stabX, y, stabZ, stabX, y + tall * 1.15f, stabZ,
                        1.3f * (1f - out), 0.08f, 1.0f, 1.0f, 0.80f, 0.42f, effects * 0.4f * (1f - out));
            }
        }

        // The dome grows in eased out, and swells outward as it ends.
        float grow = Mth.clamp(since / 6f, 0, 1);
        // Eased out over six ticks after the thrust lands.
        grow = 1f - (1f - grow) * (1f - grow);
        // Radius grows from 1.05 to 1.75 and swells by up to 0.9 as the guard ends; three ticks
        // after the thrust it is 1.575 blocks, and the height is 2.1.
        float radius = BARRIER * (0.6f + 0.4f * grow) + 0.9f * gone * gone;
        float tall = BARRIER_TALL * grow + 0.6f * gone * gone;
        // Brightness starts at 0.96 from the raise's flare of 0.6 and is capped at 1 after a hit.
        float lit = Math.min(1, 0.6f + 0.6f * wielder.flare);
        // The own view is drawn at 40 percent; without shaders the dome fades as gone rises.
        float strength = effects * (pack ? lit : lit * (1f - gone)) * (own ? 0.4f : 1f);
        // Line widths shrink as the guard ends with shaders and are narrower in the own view.
        float thin = (pack ? 1f - gone : 1) * (own ? 0.6f : 1f);
        // The dome turns slowly, 0.012 radians per tick.
        float turn = time * 0.012f;

        // The hexagon skin of the dome.
        int rows = 6, columns = 20;
        // The skin is fainter than the lines, and fainter still in the own view.
        float skin = strength * (own ? 0.35f : 0.55f);
        for (int row = 0; row < rows; row++) {
            // Six rows span latitudes from 0 to 1.4660766 radians, about 84 degrees, leaving an
            // opening at the top.
            float lowLatitude = 1.4660766f * row / rows, highLatitude = 1.4660766f * (row + 1) / rows;
            float belowRadius = radius * Mth.cos(lowLatitude), aboveRadius = radius * Mth.cos(highLatitude);
            float low = tall * Mth.sin(lowLatitude), high = tall * Mth.sin(highLatitude);
            for (int column = 0; column < columns; column++) {
                float startAngle = Mth.TWO_PI * column / columns + turn, endAngle = Mth.TWO_PI * (column + 1) / columns + turn;
                float startCosine = Mth.cos(startAngle), startSine = Mth.sin(startAngle);
                float endCosine = Mth.cos(endAngle), endSine = Mth.sin(endAngle);
                // Brighter on the side that was just struck.
                float facing = 1.0f;
                // The side facing the struck direction is up to 3.2 times brighter while flare is
                // above 0.05, about 14 ticks after a hit.
                if (wielder.flare > 0.05f && (wielder.flareX != 0 || wielder.flareZ != 0)) {
                    facing += 2.2f * wielder.flare
                            * Math.max(0, (startCosine + endCosine) * 0.5f * wielder.flareX + (startSine + endSine) * 0.5f * wielder.flareZ);
                }
                PAINT.quad(ExcaliburPaint.Sheet.HEX, x + startCosine * belowRadius, y + low, z + startSine * belowRadius,
                        x + endCosine * belowRadius, y + low, z + endSine * belowRadius,
                        x + endCosine * aboveRadius, y + high, z + endSine * aboveRadius,
                        x + startCosine * aboveRadius, y + high, z + startSine * aboveRadius,
                        column * 0.5f, 0, (column + 1) * 0.5f, 0.6f,
                        1.0f, 0.95f, 0.85f, Math.min(1, skin * facing));
            }
        }

        // Five horizontal bands on the dome, alternating gold and blue and turning in opposite directions.
        int parts = 36;
        for (int ring = 0; ring < 5; ring++) {
            // Band latitudes are 4, 21, 38, 55 and 72 degrees.
            float latitude = (4.0f + ring * 17.0f) * Mth.DEG_TO_RAD;
            float r = radius * Mth.cos(latitude);
            float height = tall * Mth.sin(latitude);
            // The bottom band is 1.5 times thicker, and all bands thicken with flare.
            float half = (0.05f + 0.04f * wielder.flare) * thin * (ring == 0 ? 1.5f : 1f);
            // Higher bands are dimmer; the top band is at 53 percent.
            float bright = strength * (ring == 0 ? 1f : 0.85f - 0.08f * ring);
            // Odd bands are blue and turn the opposite way.
            boolean violet = ring % 2 == 1;
            for (int i = 0; i < parts; i++) {
                float startAngle = Mth.TWO_PI * i / parts + turn * (violet ? -1f : 1f);
                float endAngle = Mth.TWO_PI * (i + 1) / parts + turn * (violet ? -1f : 1f);
                float startX = x + Mth.cos(startAngle) * r, startZ = z + Mth.sin(startAngle) * r;
                float endX = x + Mth.cos(endAngle) * r, endZ = z + Mth.sin(endAngle) * r;
                float startU = i * 5f / parts, endU = (i + 1) * 5f / parts;
                PAINT.quad(ExcaliburPaint.Sheet.BAND, startX, y + height - half, startZ, endX, y + height - half, endZ, endX, y + height + half, endZ, startX, y + height + half, startZ, startU, 0, endU, 1, violet ? 0.78f : 1.0f, violet ? 0.86f : 0.92f, violet ? 1.0f : 0.66f, bright);
            }
        }

        // A bright line climbing the dome while the guard holds.
        if (gone <= 0) {
            // The line climbs in a loop about every 28.6 ticks, to 1.43117 radians of latitude.
            float sweep = time * 0.035f % 1f;
            float angle = 1.43117f * sweep;
            float contourRadius = radius * Mth.cos(angle);
            float contourHeight = tall * Mth.sin(angle);
            float contourHalf = 0.09f * thin;
            // Brightness peaks halfway up the climb and is zero at both ends.
            float contourBright = strength * Mth.sin(sweep * Mth.PI);
            for (int i = 0; i < parts; i++) {
                float startAngle = Mth.TWO_PI * i / parts;
                float endAngle = Mth.TWO_PI * (i + 1) / parts;
                PAINT.quad(ExcaliburPaint.Sheet.LINE, x + Mth.cos(startAngle) * contourRadius, y + contourHeight - contourHalf, z + Mth.sin(startAngle) * contourRadius, x + Mth.cos(endAngle) * contourRadius, y + contourHeight - contourHalf, z + Mth.sin(endAngle) * contourRadius, x + Mth.cos(endAngle) * contourRadius, y + contourHeight + contourHalf, z + Mth.sin(endAngle) * contourRadius, x + Mth.cos(startAngle) * contourRadius, y + contourHeight + contourHalf, z + Mth.sin(startAngle) * contourRadius, 0, 0, 1, 1, 1.0f, 0.98f, 0.90f, contourBright);
            }
        }
        // Ribs running up the dome.
        int ribs = 12, steps = 8;
        for (int rib = 0; rib < ribs; rib++) {
            // Ribs turn the opposite way at 1.5 times the skin's speed.
            float a = Mth.TWO_PI * rib / ribs - turn * 1.5f;
            float cosine = Mth.cos(a), sine = Mth.sin(a);
            float lastX = x + cosine * radius;
            float lastY = y;
            float lastZ = z + sine * radius;
            for (int i = 1; i <= steps; i++) {
                // Each rib climbs in eight steps to the same top latitude as the skin.
                float lift = 1.4660766f * i / steps;
                float r = radius * Mth.cos(lift);
                float pointX = x + cosine * r;
                float pointY = y + tall * Mth.sin(lift);
                float pointZ = z + sine * r;
                PAINT.streak(ExcaliburPaint.Sheet.LINE, lastX, lastY, lastZ, pointX, pointY, pointZ, 0.035f * thin, 0, 1, 1.0f, 0.94f, 0.72f, strength * 0.75f);
                lastX = pointX;
                lastY = pointY;
                lastZ = pointZ;
            }
        }
        // The crown ring sits at the dome's top height with 32 percent of its radius.
        float crownY = y + tall;
        PAINT.plate(ExcaliburPaint.Sheet.RING, x, crownY, z, 1, 0, 0, 0, 0, 1, radius * 0.32f, time * 0.06f, 1.0f, 0.92f, 0.66f, strength * 0.9f);
        if (!own) {
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, x, crownY + 0.15f, z, 0.45f + 0.1f * Mth.sin(time * 0.3f), time * 0.02f, 1.0f, 0.97f, 0.9f, strength * 0.8f);
        }

        // Rune circle on the ground under the dome.
        if (!pack || gone < 0.5f) {
            PAINT.plate(ExcaliburPaint.Sheet.RUNE, x, y + 0.04f, z,
                    1, 0, 0, 0, 0, 1, radius * 1.25f,
                    -time * 0.015f, 1.0f, 0.94f, 0.75f,
                    (pack ? effects * 0.9f : effects * 0.75f * (1f - gone)) * (own ? 0.7f : 1f));
        }
        // A star marks the struck side while flare stays above 0.08, eleven ticks after a hit; a
        // raise sets a flare with no side, so it shows no star.
        if (wielder.flare > 0.08f && (wielder.flareX != 0 || wielder.flareZ != 0)) {
            // A star where the guard was struck.
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, x + wielder.flareX * radius, y + tall * 0.45f, z + wielder.flareZ * radius,
                    0.4f + 0.7f * wielder.flare, 0.30f, 1.0f, 0.97f, 0.9f, effects * wielder.flare * (own ? 0.6f : 1f));
        }
    }

    /** Forgets all wielders, for a new session. */
    public static void clearForNewSession() {
        // Only the Wielder map is cleared; the effect lists and level stay until fresh() sees a
        // different level.
        WIELDERS.clear();
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private ExcaliburVisuals() {
    }
}
