/*
 * Drives the client-side show of a single Hollow Purple ball, called once per tick per ball
 * through tick and once through remove when the ball goes away. tick stores the ball's position in
 * its view, runs sounds and camera first, then advances rubble and plant restoring, then picks
 * exactly one stage from the launch and impact ages, and sets the light last. All per-ball state
 * lives in ball.view(): string-keyed one-shot gates, the trail, the flight voice, and the scar
 * with its columns, rubble and hidden plants. Every particle goes through put, which draws on one
 * static per-game-tick budget shared by all balls, so refreshBudget must run before any spawn in a
 * tick.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.client.boss.CityAir;
import com.oblelin.client.render.Translucent;
import com.oblelin.entity.HollowPurpleEntity;
import com.oblelin.entity.HollowPurpleScar;
import com.oblelin.entity.HollowPurpleShape;
import com.oblelin.entity.HollowPurpleView;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client-side effects of one Hollow Purple: sounds, camera shake and flashes, dynamic light,
 * particles, and the ground scar with its rubble and hidden plants.
 */
public final class HollowPurpleVisuals {

    /** Particle allowance per game tick, shared by every ball. */
    private static long budgetTick = -1L;
    /**
     * Spawns left in the current game tick; put decrements it and refreshBudget refills it.
     * budgetTick starts at -1 so the first refresh in a non-negative game tick always fills it.
     */
    private static int budget;

    /**
     * Static helpers only; never instantiated.
     */
    private HollowPurpleVisuals() {}

    /** Releases the ball's light, puts hidden plants back and fades the flight sound. */
    public static void remove(HollowPurpleEntity ball) {
        // Lights are dropped and stored plant states are written back here because tick will no
        // longer run for this ball.
        GroundVisuals.clearLights(ball);
        HollowPurpleView view = ball.view();
        restorePlants(ball.level(), view.scar);
        // flightSound only holds a Voice once the flight stage started, so a ball removed during
        // charge or hold skips the fade.
        if (view.flightSound instanceof HollowPurpleSounds.Voice voice) voice.fadeOut(6);
    }

    /** Advances the client effects of one ball by one tick. */
    public static void tick(HollowPurpleEntity ball, HollowPurpleShape shape, int age) {
        Level level = ball.level();
        HollowPurpleView view = ball.view();
        RandomSource rng = level.random;
        // The first ball ticked in a game tick refills the budget; later balls in the same tick
        // share what remains.
        refreshBudget(level);

        // Both are ages at which the stage began and stay negative until it happens, so age -
        // launch and age - impact count ticks since each event.
        int launch = ball.getLaunch();
        int impact = ball.getImpact();
        Vec3 pos = ball.position();
        // flight reads its heading from the first two trail entries, so the position must be
        // pushed before the stage code runs.
        view.push(pos);

        // Clears the city air within reach of the ball.
        CityAir.clear(pos, 14.0F * shape.unit());

        // Sounds and camera run before the effects check, so both play even when the player has
        // turned the effects off.
        sounds(ball, shape, age, launch, impact, view);
        camera(ball, shape, age, launch, impact);

        // With effects turned off, only the dynamic light is released.
        if (!ClientConfig.hollowPurpleEffects()) {
            GroundVisuals.clearLights(ball);
            return;
        }

        // Rubble keeps moving and hidden plants come back on schedule, whatever the stage.
        if (!view.scar.rubble.isEmpty()) stepRubble(level, view.scar, rng, age);
        if (!view.scar.hidden.isEmpty() && age >= view.scar.plantsUntil) restorePlants(level, view.scar);

        // Impact wins over launch. Example: launch 50, impact -1, age 60 goes to flight if age has
        // reached shape.flightStart(50), otherwise to hold with sinceLaunch 10. With no launch the
        // ball is still charging.
        if (impact >= 0) {
            afterImpact(ball, shape, rng, level, pos, age - impact);
        } else if (launch >= 0 && age >= shape.flightStart(launch)) {
            // Each flight tick marks the ground under the ball's own radius into the scar with a
            // life of 130 and the shallower chord depth.
            if (ClientConfig.hollowPurpleProjectile()) scrape(ball, level, pos, age, shape.ball, 130, false);
            flight(ball, shape, rng, level, pos, view);
        } else if (launch >= 0) {
            hold(ball, shape, rng, level, pos, age - launch);
        } else {
            charge(ball, shape, rng, level, pos, age);
        }

        // Runs after the stage so light follows the same launch and impact ages, but only when
        // effects are on, because the early return above skips it.
        lights(ball, shape, age, launch, impact);
    }

    // === Sound ================================================================================

    private static void sounds(HollowPurpleEntity ball, HollowPurpleShape shape, int age,
                               int launch, int impact, HollowPurpleView view) {
        Vec3 pos = ball.position();
        float yaw = ball.getYRot();

        // CHARGE: one-shots at each orb, then at the merge.
        if (age >= 4 && view.once("blue") && launch < 0) {
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_BLUE.get(),
                    HollowPurplePose.toWorld(pos, yaw, HollowPurplePose.blueLocal(shape, age)),
                    1.6F, 1.0F);
        }
        // shape.blue is also the age at which the red orb appears (see orbAura), so its sound
        // comes two ticks after the orb is born.
        if (age >= shape.blue + 2 && view.once("red") && launch < 0) {
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_RED.get(),
                    HollowPurplePose.toWorld(pos, yaw, HollowPurplePose.redLocal(shape, age)),
                    1.6F, 1.0F);
        }
        // The merge sound starts at mergeStart; the hush follows two ticks after merge() itself.
        if (age >= shape.mergeStart() && view.once("merge") && launch < 0) {
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_MERGE.get(), pos, 2.2F, 1.0F);
        }
        if (age >= shape.merge() + 2 && view.once("hush") && launch < 0) {
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_HUSH.get(), pos, 1.8F, 1.0F);
        }
        // RELEASE: played once at launch.
        if (launch >= 0 && view.once("release")) {
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_RELEASE.get(), pos, 3.0F, 1.0F);
        }
        // FLIGHT: one voice for the whole journey, fading at detonation.
        if (launch >= 0 && age >= shape.flightStart(launch) && impact < 0 && view.once("flight")) {
            // The voice is kept in the view so the impact branch and remove can fade it out later;
            // the impact < 0 test stops it starting after detonation.
            view.flightSound = HollowPurpleSounds.voice(ModSounds.HOLLOW_PURPLE_FLIGHT.get(), ball, 2.4F, true, 8);
        }
        // IMPACT: ring-out from the detonation point; the flight voice fades under it.
        if (impact >= 0 && view.once("impact")) {
            if (view.flightSound instanceof HollowPurpleSounds.Voice voice) voice.fadeOut(5);
            // Volume grows with blast size but never drops below 4. Example: blastRadius 20 gives
            // 9; blastRadius 6 gives 2.7, raised to 4.
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_IMPACT.get(), pos,
                    Math.max(4.0F, shape.blastRadius * 0.45F), 1.0F);
        }
        // AFTERMATH: started shortly before the flash ends.
        if (impact >= 0 && age >= shape.flashEnd(impact) - 6 && view.once("aftermath")) {
            // The six-tick lead overlaps the aftermath sound with the end of the flash.
            HollowPurpleSounds.playEffectSound(ModSounds.HOLLOW_PURPLE_AFTERMATH.get(), pos, 2.5F, 1.0F);
        }
    }

    // === Camera ==============================================================================

    /** The screen tells each part of the fight — even to a player who cancelled its particles. */
    private static void camera(HollowPurpleEntity ball, HollowPurpleShape shape, int age, int launch, int impact) {
        Vec3 pos = ball.position();
        HollowPurpleView view = ball.view();
        // With no local player (no world loaded) there is no one to shake or flash, and dist could
        // not be measured.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        double dist = player.position().distanceTo(pos);

        // CHARGE: a rumble growing after the merge, a jolt at the joining...
        if (launch < 0 && age >= shape.mergeStart() && age < shape.charge()) {
            // ramp runs from 0 at mergeStart toward 1 at charge(). Example: mergeStart 40, charge
            // 60, age 50 gives ramp 0.5 and shake strength 0.35 + 0.45 = 0.8. The window test
            // above excludes charge() == mergeStart, so the division never sees zero.
            float ramp = (float) (age - shape.mergeStart()) / (shape.charge() - shape.mergeStart());
            if (age >= shape.merge()) {
                CameraVisuals.shake(pos, 0.35F + 0.9F * ramp, 14.0F, 4);
            }
        }
        // The jolt and the close-range flash fire once, on the first tick at or after merge().
        if (age >= shape.merge() && launch < 0 && view.once("mergeHit")) {
            CameraVisuals.shake(pos, 1.6F, 30.0F, 14);
            if (dist < 40.0) CameraVisuals.flash(0.85F, 10);
        }
        // ...the hand's release...
        if (launch >= 0 && view.once("launchHit")) {
            // Only viewers within 40 blocks also get the view kick and flash; everyone gets the
            // shake.
            CameraVisuals.shake(pos, 2.4F, 40.0F, 20);
            if (dist < 40.0) {
                CameraVisuals.kick(10.0F, 26);
                CameraVisuals.flash(0.5F, 8);
            }
        }
        // ...a hum while it flies...
        if (launch >= 0 && impact < 0 && age >= shape.flightStart(launch)) {
            // A short shake is re-issued on every flight tick, which keeps a steady hum going
            // until impact.
            CameraVisuals.shake(pos, 0.8F, 20.0F, 3);
        }
        // ...and the detonation, with a flash proportional to how close the player was.
        if (impact >= 0 && view.once("impactHit")) {
            // The shake reaches five blast radii, the flash only three.
            CameraVisuals.shake(pos, 3.6F, shape.blastRadius * 5.0F, 36);
            if (dist < shape.blastRadius * 3.0F) {
                // Flash strength falls linearly with distance. Example: blastRadius 10 and dist 15
                // give 1 - 15/30 = 0.5; at 30 blocks or more no flash is sent.
                CameraVisuals.flash((float) (1.0 - dist / (shape.blastRadius * 3.0F)), 20);
            }
        }
    }

    // === Dynamic light ======================================================================

    /**
     * Sets the ball's dynamic light at its block position, scaled by the current stage and the
     * light option; cleared when the option is off or the level rounds to zero.
     */
    private static void lights(HollowPurpleEntity ball, HollowPurpleShape shape, int age, int launch, int impact) {
        // Either option turning light off removes any light this ball already placed.
        if (!ClientConfig.dynamicLight() || ClientConfig.hollowPurpleLight() <= 0.0) {
            GroundVisuals.clearLights(ball);
            return;
        }
        // Refreshed every other tick.
        if (age % 2 != 0) return;

        float lightness;
        if (impact >= 0) {
            int after = age - impact;
            // Full 15 during the flash, then a linear fade from 8 to 0 over the aftermath.
            // Example: flash 10, aftermath 40, after 30 gives 8 * (1 - 20/40) = 4. Past the
            // aftermath the max holds it at 0.
            if (after < shape.flash) lightness = 15.0F;
            else lightness = Math.max(0.0F, 8.0F * (1.0F - (float) (after - shape.flash) / shape.aftermath));
        } else if (launch >= 0) {
            lightness = 13.0F;
        } else if (age >= shape.merge()) {
            // After the merge the light rises smoothly from 6 to 12 by the end of the charge.
            lightness = 6.0F + 6.0F * HollowPurplePose.smooth(age, shape.merge(), shape.charge());
        } else {
            // Before the merge only the brighter of the two growing orbs counts, up to 5.
            float glow = Math.max(HollowPurplePose.blueGrow(shape, age), HollowPurplePose.redGrow(shape, age));
            lightness = 5.0F * glow;
        }
        // The option scales the level. Example: lightness 4 with the option at 0.5 rounds to 2; a
        // result of 0 clears the light instead.
        int level = Math.round(lightness * (float) ClientConfig.hollowPurpleLight());
        if (level <= 0) {
            GroundVisuals.clearLights(ball);
            return;
        }
        BlockPos pos = ball.blockPosition();
        // Clearing first leaves only the ball's current block lit as it moves.
        GroundVisuals.clearLights(ball);
        GroundVisuals.setLights(ball, level, List.of(pos));
    }

    // === Stages ==============================================================================

    /** CHARGE: the blue and red orbs, then the merged violet swell. */
    private static void charge(HollowPurpleEntity ball, HollowPurpleShape shape, RandomSource rng,
                               Level level, Vec3 pos, int age) {
        // Turning charge effects off skips only these particles; sounds, camera and light still
        // follow the charge.
        if (!ClientConfig.hollowPurpleCharge()) return;
        float yaw = ball.getYRot();

        orbAura(level, rng, pos, yaw, shape, age, true);
        orbAura(level, rng, pos, yaw, shape, age, false);

        float merge = shape.merge();
        // merge() may be fractional while age is an int, so rounding makes the burst fire on
        // exactly one tick.
        if (age == Math.round(merge)) {
            // One burst of all three colours on the merge tick.
            burst(level, rng, pos, 70.0, 0.55, ModParticles.PLASMA_BLUE.get(),
                    ModParticles.PLASMA_RED.get(), ModParticles.PLASMA_VIOLET.get());
        }
        if (age >= merge) {
            float swell = HollowPurplePose.smooth(age, merge, shape.charge());
            // Inward streaks and bubbles swirling around the merged ball.
            int streaks = n(rng, 6.0F + 22.0F * swell);
            for (int i = 0; i < streaks; i++) {
                Vec3 dir = sphere(rng, (1.6 + rng.nextDouble() * 2.6) * shape.unit());
                put(level, ModParticles.PLASMA_VIOLET.get(), pos.add(dir),
                        dir.scale(-(0.1F + 0.09F * swell) * 0.5).add(tangent(dir, 0.03)));
            }
            int swirls = n(rng, 0.8 + 2.2 * swell);
            for (int i = 0; i < swirls; i++) {
                Vec3 dir = sphere(rng, (1.2 + rng.nextDouble() * 2.2) * shape.unit());
                put(level, ModParticles.BUBBLE.get(), pos.add(dir), dir.scale(-0.05).add(tangent(dir, 0.02)));
            }
        }
    }

    /** One charging orb: an inward ring while it grows, and particles drifting off its surface. */
    private static void orbAura(Level level, RandomSource rng, Vec3 pos, float yaw,
                                HollowPurpleShape shape, int age, boolean blue) {
        // grow is read before the lifetime test, but it is only used when the orb is alive.
        float grow = blue ? HollowPurplePose.blueGrow(shape, age) : HollowPurplePose.redGrow(shape, age);
        float bornAt = blue ? 0.0F : shape.blue;
        // The blue orb lives from age 0 and the red one from shape.blue; both stop drawing at
        // merge(), where the merged ball takes over.
        if (age < bornAt || age >= shape.merge()) return;
        Vec3 local = blue ? HollowPurplePose.blueLocal(shape, age) : HollowPurplePose.redLocal(shape, age);
        Vec3 centre = HollowPurplePose.toWorld(pos, yaw, local);
        float radius = blue ? HollowPurplePose.blueRadius(shape, age) : HollowPurplePose.redRadius(shape, age);
        ParticleOptions type = blue ? ModParticles.PLASMA_BLUE.get() : ModParticles.PLASMA_RED.get();

        // The ring radius shrinks from 1.95 units at grow 0 to 0.25 units at grow 1.
        if (grow < 1.0F) {                                     // absorbing: the ring collapses inward
            int motes = n(rng, 9.0);
            double ringR = (0.25 + 1.7 * (1.0F - grow)) * shape.unit();
            for (int i = 0; i < motes; i++) {
                double a = rng.nextDouble() * Math.PI * 2.0;
                // With a zero origin toWorld only rotates, so the ring lies in the ball's
                // yaw-turned local plane and offset stays relative to the orb centre.
                Vec3 offset = HollowPurplePose.toWorld(Vec3.ZERO, yaw, new Vec3(Math.cos(a) * ringR, Math.sin(a) * ringR, (rng.nextDouble() - 0.5) * 0.3));
                Vec3 tan = HollowPurplePose.toWorld(Vec3.ZERO, yaw, new Vec3(-Math.sin(a), Math.cos(a), 0.0)).scale(0.07);
                // -0.09 times the offset pulls each mote toward the centre, faster from a wider
                // ring, while tan spins it around.
                put(level, type, centre.add(offset), offset.scale(-0.09).add(tan));
            }
        }
        // The orb's surface: a slow outward drift with a swirl.
        int surface = n(rng, 3.5 * grow);
        for (int i = 0; i < surface; i++) {
            Vec3 dir = sphere(rng, radius * (1.0 + rng.nextDouble() * 0.5));
            put(level, type, centre.add(dir), dir.normalize().scale(0.035).add(tangent(dir, 0.03)));
        }
    }

    /** HOLD: a burst at launch, then violet particles pushed outward from the ball. */
    private static void hold(HollowPurpleEntity ball, HollowPurpleShape shape, RandomSource rng,
                             Level level, Vec3 pos, int sinceLaunch) {
        if (!ClientConfig.hollowPurpleCharge()) return;
        // sinceLaunch is 0 only on the launch tick, so the burst fires once. Passing violet twice
        // makes two thirds of its particles violet.
        if (sinceLaunch == 0) {
            burst(level, rng, pos, 90.0, 0.70, ModParticles.PLASMA_VIOLET.get(),
                    ModParticles.PLASMA_VIOLET.get(), ModParticles.PLASMA_BLUE.get());
        }
        int coil = n(rng, 8.0);
        for (int i = 0; i < coil; i++) {
            Vec3 dir = sphere(rng, 1.1 * shape.unit());
            // Particles start 1.1 units out and move outward at 0.12 of their offset.
            put(level, ModParticles.PLASMA_VIOLET.get(), pos.add(dir), dir.scale(0.12));
        }
    }

    /** FLIGHT: trail, sparks and debris; only bubbles when the viewer is very close. */
    private static void flight(HollowPurpleEntity ball, HollowPurpleShape shape, RandomSource rng,
                               Level level, Vec3 pos, HollowPurpleView view) {
        if (!ClientConfig.hollowPurpleProjectile()) return;
        // The heading starts as the ball's motion. It is replaced by the unit direction between
        // the first two trail points when they are more than 0.01 apart, and by the ball's facing
        // when still near zero.
        Vec3 move = ball.getDeltaMovement();
        if (view.trail.size() > 1) {
            Vec3[] t = view.trail.stream().limit(2).toArray(Vec3[]::new);
            Vec3 seg = t[0].subtract(t[1]);
            if (seg.lengthSqr() > 1.0e-4) move = seg.normalize();
        }
        if (move.lengthSqr() < 1.0e-4) move = Vec3.directionFromRotation(ball.getXRot(), ball.getYRot());
        float u = shape.unit();
        LocalPlayer viewer = Minecraft.getInstance().player;
        // Within 4 blocks the trail, arcs and debris are skipped, so they do not fill the viewer's
        // screen; only bubbles remain.
        boolean near = viewer != null && pos.distanceTo(viewer.position()) < 4.0;

        if (ClientConfig.hollowPurpleTrail() && !near) {
            int plasma = n(rng, 7.0);
            for (int i = 0; i < plasma; i++) {
                // Plasma is placed up to 2.2 units behind the ball along the heading, jittered 0.9
                // units, and drifts further backward.
                Vec3 at = pos.subtract(move.scale(rng.nextDouble() * 2.2 * u)).add(sphere(rng, 0.9 * u));
                put(level, ModParticles.PLASMA_VIOLET.get(), at, move.scale(-0.12 * rng.nextDouble()).add(sphere(rng, 0.05)));
            }
            // Dust trailing further behind the ball.
            int dust = n(rng, 2.5);
            for (int i = 0; i < dust; i++) {
                Vec3 at = pos.subtract(move.scale(rng.nextDouble() * 3.0 * u)).add(sphere(rng, 1.4 * u));
                put(level, ModParticles.HP_DUST.get(), at, sphere(rng, 0.04));
            }
        }
        if (ClientConfig.hollowPurpleLightning() && !near) {
            // The quality particle factor is applied here and again inside n.
            int arcs = n(rng, 4.5 * HollowPurpleStyle.quality().particles);
            for (int i = 0; i < arcs; i++) {
                Vec3 skin = sphere(rng, 1.0).normalize();
                Vec3 at = pos.add(skin.scale(0.95 * u * (0.9 + rng.nextDouble() * 0.5)));
                // Drift along the surface: the discharge crawls, re-seeded every tick.
                Vec3 drift = skin.cross(move).scale(0.12).add(move.scale(-0.10 - rng.nextDouble() * 0.12))
                        .add(skin.scale(0.04));
                // About one arc in three is a spark; the rest are violet plasma.
                put(level, rng.nextInt(3) == 0 ? ModParticles.HP_SPARK.get() : (ParticleOptions) ModParticles.PLASMA_VIOLET.get(),
                        at, drift);
            }
        }
        if (ClientConfig.hollowPurpleDebris() && !near) {
            int chips = n(rng, 1.6 * HollowPurpleStyle.quality().debris);
            for (int i = 0; i < chips; i++) {
                Vec3 at = pos.add(sphere(rng, 1.8 * u));
                put(level, ModParticles.HP_SHARD.get(), at, move.scale(0.20).add(sphere(rng, 0.18)));
            }
        }
        // Under one bubble expected per tick, spawned whether or not the viewer is near.
        int bubbles = n(rng, 0.7);
        for (int i = 0; i < bubbles; i++) {
            put(level, ModParticles.BUBBLE.get(), pos.add(sphere(rng, 1.6 * u)), sphere(rng, 0.03));
        }
    }

    /** IMPACT and AFTERMATH, drawn around the ball's position. */
    private static void afterImpact(HollowPurpleEntity ball, HollowPurpleShape shape, RandomSource rng,
                                    Level level, Vec3 pos, int sinceImpact) {
        float r = shape.blastRadius;

        // On the impact tick the crater is scraped with full sphere depth over 0.8 blast radii and
        // a column life of 240.
        if (sinceImpact == 0 && ClientConfig.hollowPurpleAftermath()) scrape(ball, level, pos, ball.tickCount, r * 0.8F, 240, true);

        if (sinceImpact == 0 && ClientConfig.hollowPurpleImpact()) {
            // The detonation: a plasma cloud, shards thrown upward and a ring of dust.
            burst(level, rng, pos, 140.0, 1.10, ModParticles.PLASMA_VIOLET.get(),
                    ModParticles.PLASMA_BLUE.get(), ModParticles.PLASMA_RED.get());
            if (ClientConfig.hollowPurpleDebris()) {
                int shards = n(rng, 55.0F * HollowPurpleStyle.quality().debris);
                for (int i = 0; i < shards; i++) {
                    Vec3 v = sphere(rng, 0.30 + rng.nextDouble() * 0.80);
                    // The vertical speed is always upward, at least 0.25, so shards spray up
                    // rather than into the ground.
                    put(level, ModParticles.HP_SHARD.get(), pos,
                            new Vec3(v.x, Math.abs(v.y) * 0.8 + 0.25, v.z));
                }
                int rings = n(rng, 40.0);
                for (int i = 0; i < rings; i++) {
                    double a = rng.nextDouble() * Math.PI * 2.0;
                    double s = 0.2 + rng.nextDouble() * 0.7;
                    // Dust leaves the centre at a random compass angle with horizontal speed 0.2
                    // to 0.9 and a slight lift, forming a spreading ring.
                    put(level, ModParticles.HP_DUST.get(), pos, new Vec3(Math.cos(a) * s, 0.03 + rng.nextDouble() * 0.15, Math.sin(a) * s));
                }
            }
            int swirl = n(rng, 26.0);
            for (int i = 0; i < swirl; i++) {
                put(level, ModParticles.BUBBLE.get(), pos.add(sphere(rng, 1.5)), sphere(rng, 0.35));
            }
        }

        if (sinceImpact < shape.flash && ClientConfig.hollowPurpleImpact()) {
            // Flash: violet particles thrown out from the centre, thinning as the flash ends.
            int flare = n(rng, 14.0F * (1.0F - (float) sinceImpact / shape.flash));
            for (int i = 0; i < flare; i++) {
                Vec3 dir = sphere(rng, 0.25 + rng.nextDouble() * 0.5);
                put(level, ModParticles.PLASMA_VIOLET.get(), pos.add(sphere(rng, r * 0.18)), dir);
            }
        }

        if (sinceImpact >= shape.flash && ClientConfig.hollowPurpleAftermath()) {
            // Rising aftermath haze, thinning over its life.
            float fade = 1.0F - (float) (sinceImpact - shape.flash) / shape.aftermath;
            int haze = n(rng, 3.5 * fade);
            for (int i = 0; i < haze; i++) {
                Vec3 at = pos.add(sphere(rng, r * 0.55));
                put(level, ModParticles.PLASMA_VIOLET.get(), at, new Vec3(0.0, 0.03 + rng.nextDouble() * 0.05, 0.0));
            }
            if (ClientConfig.hollowPurpleDebris()) {
                int embers = n(rng, 2.2 * fade);
                for (int i = 0; i < embers; i++) {
                    Vec3 at = pos.add(sphere(rng, r * 0.50));
                    put(level, ModParticles.HP_DUST.get(), at, new Vec3(0.0, 0.04 + rng.nextDouble() * 0.05, 0.0));
                }
            }
            // Bubbles appear with chance 0.4 * fade per tick.
            if (rng.nextFloat() < 0.4F * fade) {
                put(level, ModParticles.BUBBLE.get(), pos.add(sphere(rng, r * 0.40)), new Vec3(0.0, 0.03, 0.0));
            }
        }
    }

    // === Ground scar ==========================================================================

    /**
     * Marks the ground columns under the ball into the {@linkplain HollowPurpleScar scar} in one
     * pass: each column gets a depth, fresh deep columns throw rubble, and plants on the
     * columns are hidden if the option is on. A crater ({@code crater}) uses the full sphere
     * distance; a ball in flight uses the chord of its sphere at the ground's height.
     */
    private static void scrape(HollowPurpleEntity ball, Level level, Vec3 pos, int age,
                               float r, int life, boolean crater) {
        HollowPurpleScar scar = ball.view().scar;
        boolean hide = ClientConfig.hideVegetation();
        // The square of columns is one block wider than the radius; the circle test below trims
        // it, with 0.7 of slack for column centres.
        int reach = Mth.ceil(r) + 1;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int ox = Mth.floor(pos.x);
        int oz = Mth.floor(pos.z);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int gx = ox + dx;
                int gz = oz + dz;
                double horizontal = Math.hypot(gx + 0.5 - pos.x, gz + 0.5 - pos.z);
                if (horizontal > r + 0.7) continue;
                // Surface: top of the first collision shape from above the ball downward.
                float ground = Float.NaN;
                // The scan runs from the top of the sphere to four blocks below it. Example: pos.y
                // 64.3 and r 3 scan y 67 down to 57; a column with no collision shape in that
                // range is skipped.
                for (int y = Mth.floor(pos.y + r); y >= Mth.floor(pos.y - r - 4.0); y--) {
                    probe.set(gx, y, gz);
                    VoxelShape shape = level.getBlockState(probe).getCollisionShape(level, probe);
                    if (!shape.isEmpty()) {
                        // Using the shape's top keeps partial blocks exact: a bottom slab at y 63
                        // gives ground 63.5.
                        ground = (float) (y + shape.max(Direction.Axis.Y));
                        break;
                    }
                }
                if (Float.isNaN(ground)) continue;
                // Columns topped by fluid are skipped.
                if (!level.getFluidState(probe.set(gx, Mth.floor(ground + 0.01F), gz)).isEmpty()) continue;
                // Positive when the ball is above the surface.
                double vertical = pos.y - ground;
                double depth;
                if (crater) {
                    double d = Math.sqrt(horizontal * horizontal + vertical * vertical);
                    if (d > r) continue;
                    // d 0 gives depth 1; d = r/2 gives about 1 - 0.33 = 0.67; columns outside the
                    // sphere were skipped above.
                    depth = 1.0 - Math.pow(d / r, 1.6);
                } else {
                    // The chord is the radius of the sphere's slice at ground height; a ball more
                    // than r above the ground leaves nothing to scrape. Example: r 2, vertical 1.2
                    // gives chord 1.6, and horizontal 0.8 gives depth 1 - 0.8/2.2 ≈ 0.64.
                    double chord2 = r * r - vertical * vertical;
                    if (chord2 <= 0.0) continue;
                    double chord = Math.sqrt(chord2);
                    if (horizontal > chord + 0.5) continue;
                    depth = 1.0 - horizontal / (chord + 0.6);
                }
                // Every marked column is at least 0.2 deep, even at the scrape's ragged edge.
                depth = Mth.clamp(depth, 0.2, 1.0);
                // The real ground's light is kept for the dug column.
                int light = LevelRenderer.getLightColor(level,
                        BlockPos.containing(gx + 0.5, ground + 0.1, gz + 0.5));
                // Checked before mark, so only the first scrape of a column throws rubble; later
                // flight ticks re-marking it add none.
                boolean newly = !scar.columns.containsKey(HollowPurpleScar.key(gx, gz));
                scar.mark(new HollowPurpleScar.Column(gx, gz, ground, light, age, life, (float) depth));
                if (newly && depth > 0.4 && ClientConfig.hollowPurpleDebris()) {
                    throwRubble(level, scar, gx, gz, ground, pos, horizontal, r, age, crater);
                }
                // top is the floor of the surface height, so the scan starts at the surface's own
                // cell.
                if (hide && depth > 0.35) hidePlants(level, scar, gx, gz, Mth.floor(ground));
            }
        }
        // Plants stay hidden for a while after the last scrape.
        scar.plantsUntil = Math.max(scar.plantsUntil, age + (crater ? 220 : 110));
    }

    /**
     * Throws one chip of the column's surface block (or a block just below it) outward from
     * the centre, within the quality's rubble cap.
     */
    private static void throwRubble(Level level, HollowPurpleScar scar, int gx, int gz,
                                    float ground, Vec3 centre, double horizontal, float r, int age, boolean crater) {
        HollowPurpleStyle.Quality q = HollowPurpleStyle.quality();
        // The cap scales with debris quality. Example: debris 0.5 allows 130 pieces per scar; past
        // the cap or a failed roll, no chip is thrown.
        int cap = Math.round(260.0F * q.debris);
        RandomSource rng = level.random;
        if (scar.rubble.size() >= cap || rng.nextFloat() > (crater ? 0.30F : 0.55F) * q.debris) return;
        // ground - 0.05 picks the cell holding the surface (ground 64.0 gives y 63); 30% of chips
        // come from one or two blocks deeper.
        BlockPos top = new BlockPos(gx, Mth.floor(ground - 0.05F)
                - (rng.nextFloat() < 0.30F ? 1 + rng.nextInt(2) : 0), gz);
        BlockState state = level.getBlockState(top);
        // Air, non-model blocks and block entities fall back to dirt.
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL || state.hasBlockEntity()) state = Blocks.DIRT.defaultBlockState();
        // Translucent blocks become packed ice (for ice) or stone.
        else if (Translucent.is(state)) state = state.is(BlockTags.ICE) ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.STONE.defaultBlockState();
        // Multiplying two random floats skews sizes small, 0.18 to 1.28, enlarged by 1.35 for a
        // crater. Chips live 110 to 199 ticks in flight scars and 190 to 279 in craters.
        float size = (0.18F + rng.nextFloat() * rng.nextFloat() * 1.10F) * (crater ? 1.35F : 1.0F);
        // Spawned near the column's centre with a little jitter.
        HollowPurpleScar.Rubble chip = new HollowPurpleScar.Rubble(gx + 0.5 + (rng.nextDouble() - 0.5) * 0.6,
                ground + 0.15,
                gz + 0.5 + (rng.nextDouble() - 0.5) * 0.6, size,
                state, age, (crater ? 190 : 110) + rng.nextInt(90), ground);
        // The horizontal push points from the blast centre out through the column.
        double ox = gx + 0.5 - centre.x;
        double oz = gz + 0.5 - centre.z;
        // The 0.001 floor avoids dividing by zero for the column directly under the centre, which
        // then only gets the random jitter.
        double len = Math.max(0.001, Math.hypot(ox, oz));
        // Crater chips fly faster near the centre: at horizontal 0 the speed is 0.2 plus up to
        // 1.0, at the edge 0.2 plus up to 0.5. The max(1, r) guards a tiny radius.
        float s = crater
                ? 0.20F + rng.nextFloat() * (0.50F + 0.50F * (float) (1.0 - horizontal / Math.max(1.0F, r)))
                : 0.05F + rng.nextFloat() * 0.22F;
        chip.velocityX = (float) (ox / len * s + (rng.nextFloat() - 0.5F) * 0.10F);
        chip.velocityZ = (float) (oz / len * s + (rng.nextFloat() - 0.5F) * 0.10F);
        // Upward launch speed is 0.30 to 1.00 for a crater and 0.22 to 0.62 in flight.
        chip.velocityY = (crater ? 0.30F : 0.22F) + rng.nextFloat() * (crater ? 0.70F : 0.40F);
        chip.rotationX = rng.nextFloat() * 360.0F;
        chip.rotationY = rng.nextFloat() * 360.0F;
        chip.rotationZ = rng.nextFloat() * 360.0F;
        // Spin is up to 25 degrees per tick either way and is damped on each bounce.
        chip.spinX = (rng.nextFloat() - 0.5F) * 50.0F;
        chip.spinY = (rng.nextFloat() - 0.5F) * 50.0F;
        chip.spinZ = (rng.nextFloat() - 0.5F) * 50.0F;
        scar.rubble.add(chip);
    }

    /**
     * Moves the rubble, bouncing it on the scarred ground until it rests, and drops pieces
     * whose life is over. The landing height is re-read from the column under each piece.
     */
    private static void stepRubble(Level level, HollowPurpleScar scar, RandomSource rng, int age) {
        Iterator<HollowPurpleScar.Rubble> it = scar.rubble.iterator();
        while (it.hasNext()) {
            HollowPurpleScar.Rubble c = it.next();
            // Expiry is checked before rested, so pieces at rest are still removed when their life
            // ends.
            if (age - c.born > c.life) {
                it.remove();
                continue;
            }
            if (c.rested) continue;
            // Gravity of 0.075 per tick, then the move, then 1.5% horizontal drag.
            c.velocityY -= 0.075F;
            c.x += c.velocityX;
            c.y += c.velocityY;
            c.z += c.velocityZ;
            c.velocityX *= 0.985F;
            c.velocityZ *= 0.985F;
            c.rotationX += c.spinX;
            c.rotationY += c.spinY;
            c.rotationZ += c.spinZ;
            // The landing height comes from the scar column now under the piece, so rubble follows
            // the dug surface; outside the scar it keeps the last known ground.
            HollowPurpleScar.Column under = scar.columns.get(HollowPurpleScar.key(Mth.floor(c.x), Mth.floor(c.z)));
            if (under != null) c.ground = under.top();
            // The floor is lifted by 30% of the piece's size so it sits on the surface rather than
            // inside it.
            double floor = c.ground + c.size * 0.30;
            if (c.y > floor) continue;
            c.y = floor;
            // Example: a piece landing at -0.5 bounces up at 0.16 with 65% of its horizontal
            // speed; once a landing is 0.07 or slower it rests instead.
            if (Math.abs(c.velocityY) > 0.07F) {
                c.velocityY = -c.velocityY * 0.32F;
                c.velocityX *= 0.65F;
                c.velocityZ *= 0.65F;
                c.spinX *= 0.6F;
                c.spinY *= 0.6F;
                c.spinZ *= 0.6F;
                if (rng.nextFloat() < 0.35F) {
                    put(level, ModParticles.HP_DUST.get(), new Vec3(c.x, c.y, c.z), new Vec3(0.0, 0.02, 0.0));
                }
            } else {
                // Too slow to bounce: it rests in its last orientation.
                c.rested = true;
                c.velocityX = 0.0F;
                c.velocityY = 0.0F;
                c.velocityZ = 0.0F;
                c.spinX = 0.0F;
                c.spinY = 0.0F;
                c.spinZ = 0.0F;
            }
        }
    }

    /** Hides the plant cells directly over a column's surface so nothing hangs over the pit. */
    private static void hidePlants(Level level, HollowPurpleScar scar, int gx, int gz, int top) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int y = top; y <= top + 2; y++) {
            probe.set(gx, y, gz);
            BlockState state = level.getBlockState(probe);
            if (!state.isAir() && GroundVisuals.isPlantLike(level, probe, state)) {
                // The state is recorded before the cell is cleared so restorePlants can put it
                // back; immutable() copies the mutable probe, whose value changes on the next
                // loop.
                scar.hidden.put(probe.immutable(), state);
                level.setBlock(probe, Blocks.AIR.defaultBlockState(), 18);
            }
        }
    }

    /** Brings the plants back — but only into cells that are still plain air. */
    private static void restorePlants(Level level, HollowPurpleScar scar) {
        for (Map.Entry<BlockPos, BlockState> e : scar.hidden.entrySet()) {
            // A cell that is no longer air keeps what is there now, and that stored plant is
            // dropped.
            if (level.getBlockState(e.getKey()).isAir()) level.setBlock(e.getKey(), e.getValue(), 18);
        }
        // Clearing lets tick and remove both call this without placing anything twice.
        scar.hidden.clear();
    }

    // === Helpers ==============================================================================

    private static void burst(Level level, RandomSource rng, Vec3 pos, double base, double speed,
                              ParticleOptions a, ParticleOptions b, ParticleOptions c) {
        int count = n(rng, base);
        ParticleOptions[] kinds = {a, b, c};
        for (int i = 0; i < count; i++) {
            // Each particle gets 35% to 100% of the given speed in a random direction and one of
            // the three types at equal odds.
            Vec3 dir = sphere(rng, speed * (0.35 + rng.nextDouble() * 0.65));
            put(level, kinds[rng.nextInt(3)], pos, dir);
        }
    }

    /**
     * A uniform z in [-1, 1] with a uniform angle gives an evenly spread direction; the result's
     * length is exactly speed, used for both offsets and velocities.
     */
    private static Vec3 sphere(RandomSource rng, double speed) {
        double theta = rng.nextDouble() * Math.PI * 2.0;
        double z = rng.nextDouble() * 2.0 - 1.0;
        double s = Math.sqrt(1.0 - z * z);
        return new Vec3(Math.cos(theta) * s * speed, z * speed, Math.sin(theta) * s * speed);
    }

    private static Vec3 tangent(Vec3 dir, double speed) {
        // (-z, 0, x) is the horizontal direction a quarter turn around the vertical axis, which
        // gives the swirl; a vertical dir has none.
        Vec3 t = new Vec3(-dir.z, 0.0, dir.x);
        return t.lengthSqr() < 1.0e-6 ? Vec3.ZERO : t.normalize().scale(speed);
    }

    /** Scales an expected count by the density option and quality, rounded randomly. */
    private static int n(RandomSource rng, double base) {
        // Example: base 7, density 1 and quality 0.5 give 3.5 expected spawns.
        return GroundVisuals.amount(rng,
                base * ClientConfig.particleDensity() * HollowPurpleStyle.quality().particles);
    }

    /** Every spawn passes the render-distance check and the per-tick budget. */
    private static void put(Level level, ParticleOptions type, Vec3 pos, Vec3 motion) {
        // The budget is only spent on particles that pass the distance check; with no local player
        // no distance limit applies.
        if (budget <= 0) return;
        LocalPlayer viewer = Minecraft.getInstance().player;
        if (viewer != null && viewer.position().distanceToSqr(pos) > square(ClientConfig.hollowPurpleRenderDistance())) return;
        budget--;
        level.addParticle(type, pos.x, pos.y, pos.z, motion.x, motion.y, motion.z);
    }

    private static double square(double value) { return value * value; }

    /**
     * Keyed on game time, so the budget refills once per game tick however many balls are ticked.
     */
    private static void refreshBudget(Level level) {
        long time = level.getGameTime();
        if (time != budgetTick) {
            budgetTick = time;
            budget = ClientConfig.hollowPurpleParticleBudget();
        }
    }
}
