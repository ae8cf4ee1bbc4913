/*
 * Drives every client-side effect of a world cut entity, with one call to tick per game tick, in
 * two phases chosen by the entity's launch tick: a chant phase before launch and a cutting phase
 * counted from launch. Sounds and camera work (shake, FOV pulse, HUD flash and dim) always run,
 * while particles run only when the effects option is on. On the first cutting tick, scan walks
 * the blocks along the cut and stores them in the shared WorldCutView as facets, torn blocks, lips
 * and hidden plants. The later flight, landing and tearing bursts draw from that data. All
 * particles pass through a static per-game-tick budget, and hidden plants are put back either near
 * the end of the tear or in remove.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.client.particle.WorldCutParticle;
import com.oblelin.entity.CutPlane;
import com.oblelin.entity.WorldCutAim;
import com.oblelin.entity.WorldCutEntity;
import com.oblelin.entity.WorldCutShape;
import com.oblelin.entity.WorldCutView;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WorldCutVisuals {
    /**
     * Three-component colour arrays handed by reference to every particle made here; writing into
     * one would change every later particle that uses it.
     */
    public static final float[] CRIMSON = {1.0F, 0.12F, 0.2F};
    public static final float[] VIOLET = {0.6F, 0.22F, 1.0F};
    public static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    public static final float[] PALE = {1.0F, 0.86F, 0.9F};

    private WorldCutVisuals() {
    }

    /**
     * Puts back any vegetation that scan turned to air; restorePlants is one-shot, so calling this
     * after the tear already restored it does nothing.
     */
    public static void remove(WorldCutEntity cut) {
        restorePlants(cut.level(), cut.view());
    }

    public static void tick(WorldCutEntity cut, WorldCutShape shape, int age) {
        Level level = cut.level();
        WorldCutView view = cut.view();
        // Runs first so that every emit and put this tick sees a budget reset at most once per
        // game tick, shared with any other cut ticking in the same tick.
        refreshBudget(level);
        int launch = cut.getLaunch();
        Vec3 focus = cut.position();
        float yaw = cut.getYRot();
        float pitch = cut.getXRot();
        // A negative launch means the cut has not been released; only then does the chest pose
        // follow the entity's rotation, so after launch chest and yaw stay frozen at their last
        // chant values.
        if (launch < 0) {
            view.chest = WorldCutPose.chest(focus, yaw, pitch);
            view.yaw = yaw;
        }
        Vec3 chest = view.chest;
        // From six ticks before the stars start, the aim point and across vector are refreshed on
        // even ticks only, from a point 0.35 above the chest along the current look direction.
        if (launch < 0 && age >= shape.starsStart() - 6 && age % 2 == 0) {
            Vec3 eye = chest.add(0.0, 0.35, 0.0);
            Vec3 look = Vec3.directionFromRotation(pitch, yaw);
            view.aim = WorldCutAim.point(level, cut, eye, look, shape.aimRange, shape.aimFallback, shape.aimMin);
            // Only the second element returned by slash is kept here.
            view.across = WorldCutAim.slash(view.aim, look, 1.0, 0.0)[1];
        }
        // Sounds and camera run before the effects switch, so turning particles off still leaves
        // audio and screen cues.
        sounds(cut, shape, age, launch, view, focus);
        camera(cut, shape, age, launch, view, chest, focus);
        if (!ClientConfig.worldCutEffects()) {
            return;
        }
        // After launch, the phase helpers receive ticks since launch rather than raw age.
        if (launch < 0) {
            chant(cut, shape, age, level, view, chest, focus, yaw);
        } else {
            cutting(cut, shape, age - launch, level, view);
        }
    }

    /**
     * Plays each one-shot cue once its start tick is reached. Before launch, the four chant cues
     * follow the shape's phase ticks. After launch, the slash plays on the first tick, then the
     * cut, tear and close cues are timed from open, the ticks since the flight ended. Each cue is
     * keyed through view.once, and the >= tests let a cue still fire on a later tick if its exact
     * start tick was not ticked.
     */
    private static void sounds(WorldCutEntity cut, WorldCutShape shape, int age, int launch,
                               WorldCutView view, Vec3 focus) {
        Vec3 chest = view.chest;
        if (launch < 0) {
            if (age >= 1 && view.once("aura")) {
                WorldCutSounds.playEffectSound(ModSounds.WCS_SCALES.get(), chest, 3.4F, 1.0F);
            }
            if (age >= shape.repulsionStart() && view.once("repulsion")) {
                WorldCutSounds.playEffectSound(ModSounds.WCS_REPULSION.get(), focus, 3.8F, 1.0F);
            }
            if (age >= shape.starsStart() && view.once("stars")) {
                WorldCutSounds.playEffectSound(ModSounds.WCS_STARS.get(), focus.add(0.0, 4.0, 0.0), 3.8F, 1.0F);
            }
            if (age >= shape.hushStart() && view.once("hush")) {
                WorldCutSounds.playEffectSound(ModSounds.WCS_HUSH.get(), focus, 3.0F, 1.0F);
            }
            return;
        }
        int since = age - launch;
        CutPlane plane = cut.getPlane();
        int travel = cut.travelTicks();
        if (view.once("slash")) {
            WorldCutSounds.playEffectSound(ModSounds.WCS_SLASH.get(), cut.position(), 6.0F, 1.0F);
        }
        // open is negative during flight and 0 on the tick the flight ends; e.g. with travel 8,
        // since 10 gives open 2.
        int open = since - travel;
        if (open >= 0 && view.once("cut")) {
            // Three cut sounds spread the impact along the plane: a louder one at its middle and
            // two quieter, slightly lower-pitched ones at 10% and 90% of its range.
            WorldCutSounds.playEffectSound(ModSounds.WCS_CUT.get(), plane.at(plane.range * 0.5, 0.0, 0.0), 7.0F, 1.0F);
            WorldCutSounds.playEffectSound(ModSounds.WCS_CUT.get(), plane.at(plane.range * 0.1, 0.0, 0.0), 5.0F, 0.9F);
            WorldCutSounds.playEffectSound(ModSounds.WCS_CUT.get(), plane.at(plane.range * 0.9, 0.0, 0.0), 5.0F, 0.9F);
        }
        if (open >= 4 && view.once("tear")) {
            WorldCutSounds.playEffectSound(ModSounds.WCS_TEAR.get(), plane.at(plane.range * 0.5, 0.0, 0.0), 4.2F, 1.0F);
        }
        // The close cue starts when the closing stretch of the tear begins; e.g. tear 40 and
        // closing 12 play it at open 28.
        if (open >= shape.tear - shape.closing && view.once("close")) {
            WorldCutSounds.playEffectSound(ModSounds.WCS_CLOSE.get(), plane.at(plane.range * 0.5, 0.0, 0.0), 5.0F, 1.0F);
        }
    }

    /**
     * Reacts to the local player's position and does nothing when there is no player. Shake and
     * FOV strengths are scaled by the client's shake and FOV settings.
     */
    private static void camera(WorldCutEntity cut, WorldCutShape shape, int age, int launch, WorldCutView view,
                               Vec3 chest, Vec3 focus) {
        LocalPlayer viewer = Minecraft.getInstance().player;
        if (viewer == null) {
            return;
        }
        float shake = (float) ClientConfig.worldCutShake();
        float fov = (float) ClientConfig.worldCutFov();
        if (launch < 0) {
            double distance = viewer.position().distanceTo(chest);
            // Within 3 blocks of the chest the viewer counts as the caster and gets the chant HUD
            // lines.
            boolean own = distance < 3.0;
            // near falls linearly from 1 at the chest to 0 at 40 blocks; e.g. 10 blocks gives
            // 0.75.
            float near = 1.0F - Mth.clamp((float) (distance / 40.0), 0.0F, 1.0F);
            if (own) {
                // The line index follows the phases: 0 before repulsion, 1 until the stars, 2
                // until the hush, then -1.
                int line = age < shape.repulsionStart() ? 0
                        : age < shape.starsStart() ? 1
                        : age < shape.hushStart() ? 2
                        : -1;
                WorldCutHud.chant(line);
            }
            if (age == shape.scales && view.once("peakShake")) {
                CameraVisuals.shakeRaw(chest, 0.7F * shake, 30.0F, 10.0F);
            }
            if (age >= WorldCutPose.blastAt(shape) && view.once("blastHit")) {
                CameraVisuals.shakeRaw(chest, 2.4F * shake, 50.0F, 22.0F);
                // near above 0.2 means closer than 32 blocks; only then are the blast pulse and
                // flash applied, both scaled down with distance.
                if (near > 0.2F) {
                    CameraVisuals.pulse(7.0F * fov * near, 20);
                    WorldCutHud.flash(0.32F * near, 6, 0xEFE0FF);
                }
            }
            // Every third tick of the star phase, shake grows with the square of progress, from
            // 0.12 at the start to 0.57 at the end, before the shake setting is applied.
            if (age >= shape.starsStart() && age < shape.hushStart() && age % 3 == 0) {
                float amount = WorldCutShape.span(age, shape.starsStart(), shape.hushStart());
                CameraVisuals.shakeRaw(chest, (0.12F + 0.45F * amount * amount) * shake, 40.0F, 4.0F);
            }
            if (age >= shape.hushStart()) {
                float amount = WorldCutPose.hush(shape, age);
                // Dim strength combines hush progress, capped at 1 once amount reaches about 0.71,
                // with a linear falloff to 0 at 36 blocks; e.g. amount 0.5 at 18 blocks gives 0.7
                // × 0.5 = 0.35.
                float strength = Mth.clamp(amount * 1.4F, 0.0F, 1.0F)
                        * Math.max(0.0F, 1.0F - (float) (distance / 36.0));
                WorldCutHud.dim(strength);
                if (age % 4 == 0) {
                    CameraVisuals.shakeRaw(chest, 0.1F * shake, 20.0F, 5.0F);
                }
            }
            return;
        }
        int since = age - launch;
        CutPlane plane = cut.getPlane();
        int travel = cut.travelTicks();
        // After launch, distances are measured to the middle of the plane. along clamps the
        // viewer's projection onto the plane to its range, so the open-phase shake comes from the
        // plane point beside the viewer.
        Vec3 middle = plane.at(plane.range * 0.5, 0.0, 0.0);
        double distance = viewer.position().distanceTo(middle);
        double along = Mth.clamp(plane.along(viewer.position()), 0.0, plane.range);
        // Here near falls off over 90 blocks instead of 40.
        float near = 1.0F - Mth.clamp((float) (distance / 90.0), 0.0F, 1.0F);
        double toStart = viewer.position().distanceTo(cut.position());
        // On the first cutting tick this gives a heavy shake at the launch point, a pulse and
        // white flash within 40 blocks of it, and the HUD cut cue for every viewer.
        if (view.once("letGo")) {
            CameraVisuals.shakeRaw(cut.position(), 2.6F * shake, 60.0F, 12.0F);
            if (toStart < 40.0) {
                CameraVisuals.pulse(6.0F * fov, 14);
                WorldCutHud.flash(0.55F, 5, 0xFFFFFF);
            }
            WorldCutHud.cut();
        }
        int open = since - travel;
        if (open >= 0 && view.once("cutHit")) {
            CameraVisuals.shakeRaw(middle, 5.2F * shake, 80.0F, 26.0F);
            if (distance < 90.0) {
                // The impact pulse keeps at least 35% strength and the flash at least 0.5 alpha up
                // to 90 blocks away; e.g. near 0.5 gives a 0.8 flash.
                CameraVisuals.pulse(10.0F * fov * Math.max(0.35F, near), 26);
                WorldCutHud.flash(Math.max(0.5F, near + 0.3F), 9, 0xFFFFFF);
            }
        }
        // During flight, on every second tick, a shake rides the moving front; its amount is the
        // fraction of the flight covered, so it builds from 0 toward 1.
        if (since > 0 && since < travel && since % 2 == 0) {
            float amount = front(cut, shape, since) / Math.max(1.0F, cut.flightDistance());
            CameraVisuals.shakeRaw(line(cut, plane, front(cut, shape, since)), 0.8F * amount * shake, 50.0F, 4.0F);
        }
        // While the tear is open and before closing starts, every fourth tick shakes with an
        // amount fading by open/tear; e.g. open 8 of tear 40 gives 0.8.
        if (open > 0 && open < shape.tear - shape.closing && open % 4 == 0) {
            float amount = 1.0F - (float) open / shape.tear;
            CameraVisuals.shakeRaw(plane.at(along, 0.0, 0.0), 0.5F * amount * shake, 60.0F, 5.0F);
        }
        // The closing hit is tied to the exact tick two before the tear ends, the same point at
        // which cutting restores plants.
        if (open == shape.tear - 2 && view.once("closeHit")) {
            CameraVisuals.shakeRaw(middle, 1.4F * shake, 60.0F, 10.0F);
            if (distance < 70.0) {
                WorldCutHud.flash(0.28F, 5, 0xFFE8EE);
            }
        }
    }

    /**
     * Chant-phase particles, spawned only on a client level. Aura runs every tick until two ticks
     * after repulsion starts, then every other tick until the hush. Repulsion runs until 24 ticks
     * after the blast, and stars fill the star phase.
     */
    private static void chant(WorldCutEntity cut, WorldCutShape shape, int age, Level level,
                              WorldCutView view, Vec3 chest, Vec3 focus, float yaw) {
        if (!(level instanceof ClientLevel client)) {
            return;
        }
        RandomSource randomSource = level.random;
        if (age < shape.repulsionStart() + 2) {
            spawnAuraParticles(client, randomSource, shape, age, chest, yaw);
        } else if (age < shape.hushStart() && age % 2 == 0) {
            spawnAuraParticles(client, randomSource, shape, age, chest, yaw);
        }
        if (age >= shape.repulsionStart() && age <= WorldCutPose.blastAt(shape) + 24) {
            spawnRepulsionParticles(client, randomSource, shape, age, chest, yaw);
        }
        if (age >= shape.starsStart() && age < shape.hushStart()) {
            spawnStarParticles(client, randomSource, shape, age, chest, yaw);
        }
        // Frozen motes appear in a window from six ticks before the hush to one tick after it, on
        // even ticks, and only once the star phase has begun.
        if (age >= shape.starsStart() && age < shape.hushStart() + 2 && age >= shape.hushStart() - 6 && age % 2 == 0) {
            frozen(client, randomSource, chest, yaw);
        }
    }

    /**
     * Aura strength sets how many rising motes spawn around the chest. Marks shed sparks, the
     * scales tick adds a one-time ring, and the peak value adds occasional flashes.
     */
    private static void spawnAuraParticles(ClientLevel level, RandomSource randomSource, WorldCutShape shape,
                                           int age, Vec3 chest, float yaw) {
        float aura = WorldCutPose.auraLevel(shape, age);
        float peak = WorldCutPose.auraPeak(shape, age);
        if (aura > 0.05F) {
            // n gives a stochastic count, so aura 0.5 averages 2.5 motes per call before density
            // scaling.
            int rising = n(randomSource, 5.0F * aura);
            for (int i = 0; i < rising; i++) {
                double a = randomSource.nextDouble() * Math.PI * 2.0;
                // Motes start on a ring 0.8 to 3.8 blocks out, in a 0.3-tall band starting 1.22
                // below the chest, and drift mostly upward.
                double r = 0.8 + randomSource.nextDouble() * 3.0;
                Vec3 at = new Vec3(chest.x + Math.cos(a) * r,
                        chest.y - 1.22 + randomSource.nextDouble() * 0.3,
                        chest.z + Math.sin(a) * r);
                Vec3 up = new Vec3((randomSource.nextDouble() - 0.5) * 0.01,
                        0.03 + randomSource.nextDouble() * 0.05,
                        (randomSource.nextDouble() - 0.5) * 0.01);
                // The roll splits kinds 60/30/10: MOTE in crimson with a 25% violet chance, FLECK
                // in white, and SPARK in white.
                int roll = randomSource.nextInt(10);
                if (roll < 6) {
                    emit(level, WorldCutParticle.make(level, WorldCutParticle.MOTE, at, up,
                            0.8F, randomSource.nextFloat() < 0.25F ? VIOLET : CRIMSON, 0.0F, 0));
                } else if (roll < 9) {
                    emit(level, WorldCutParticle.make(level, WorldCutParticle.FLECK, at, up.scale(0.8),
                            0.9F, WHITE, 0.0F, 0));
                } else {
                    emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, at, up,
                            0.7F, WHITE, 0.06F, 0));
                }
            }
        }
        for (int i = 0; i < WorldCutPose.MARKS; i++) {
            WorldCutPose.Mark mark = WorldCutPose.mark(shape, i, age, chest, yaw);
            // Up to ten marks are checked; a mark sheds sparks only if it exists, its alpha is at
            // least 0.7, and a 60% roll passes.
            if (mark == null || mark.alpha() < 0.7F || randomSource.nextFloat() > 0.6F) {
                continue;
            }
            for (int index = 0; index < n(randomSource, 2.0); index++) {
                // Sparks are spread along the mark's length, centred on its point.
                Vec3 at = mark.at().add(mark.along().scale((randomSource.nextDouble() - 0.5) * mark.length()));
                emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, at,
                        sphere(randomSource).scale(0.03), 0.8F, WHITE, 0.09F, 0));
            }
        }
        if (age == shape.scales) {
            // On the scales tick only, 28 particles are spread evenly around a circle, about 12.9
            // degrees apart. They start 0.54 out from the point 1.2 below the chest and move
            // outward at 0.45.
            for (int index = 0; index < 28; index++) {
                float a = index / 28.0F * (float) (Math.PI * 2.0);
                Vec3 v = new Vec3(Mth.cos(a), 0.02, Mth.sin(a)).scale(0.45);
                emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK,
                        chest.add(0.0, -1.2, 0.0).add(v.scale(1.2)), v, 1.0F, CRIMSON, 0.02F, 9));
            }
        }
        if (peak > 0.5F && randomSource.nextFloat() < 0.5F) {
            Vec3 at = chest.add(sphere(randomSource).scale(2.0 + randomSource.nextDouble() * 2.0));
            emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, at,
                    sphere(randomSource).scale(0.5), 1.0F, WHITE, 0.09F, 6));
        }
    }

    /**
     * Before the blast, particles converge on the meeting point at a rate that grows with
     * compress. On the exact blast tick they burst out from it instead. After that nothing spawns
     * here, even though chant keeps calling until blast + 24.
     */
    private static void spawnRepulsionParticles(ClientLevel level, RandomSource randomSource, WorldCutShape shape,
                                                int age, Vec3 chest, float yaw) {
        Vec3 point = WorldCutPose.meeting(chest, yaw);
        float compress = WorldCutPose.compress(shape, age);
        int blast = WorldCutPose.blastAt(shape);
        if (age < blast) {
            // The count ranges from 3 per call at no compression to 14 at full compression, before
            // density.
            int count = n(randomSource, 3.0F + 11.0F * compress);
            for (int i = 0; i < count; i++) {
                double radius = 3.2 + randomSource.nextDouble() * 3.4;
                Vec3 direction = sphere(randomSource);
                Vec3 from = point.add(direction.scale(radius));
                int life = 10 + randomSource.nextInt(6);
                // Inward speed is radius / life × 1.1; e.g. radius 5.5 and life 11 give 0.55 per
                // tick, which closes the gap in 10 ticks, one fewer than the life passed
                // alongside.
                Vec3 in = direction.scale(-radius / life * 1.1);
                int roll = randomSource.nextInt(10);
                if (roll < 4) {
                    emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, from, in,
                            0.9F, randomSource.nextBoolean() ? CRIMSON : PALE, 0.0F, life));
                } else if (roll < 7) {
                    emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, from, in,
                            0.8F, WHITE, 0.04F, life));
                } else {
                    // The remaining 30% start on a 9 by 9 patch from 1.22 to 0.72 below the chest.
                    // They move toward the meeting point at one sixteenth of the gap per tick,
                    // matching the 16 passed alongside.
                    Vec3 low = new Vec3(chest.x + (randomSource.nextDouble() - 0.5) * 9.0,
                            chest.y - 1.22 + randomSource.nextDouble() * 0.5,
                            chest.z + (randomSource.nextDouble() - 0.5) * 9.0);
                    Vec3 toward = point.subtract(low).scale(1.0 / 16.0);
                    emit(level, WorldCutParticle.make(level, WorldCutParticle.FLECK, low, toward,
                            0.9F, WHITE, 0.0F, 16));
                }
            }
            return;
        }
        // Each loop re-evaluates n in its condition. With density 1.3, the 46 bound becomes 59 or
        // 60 on each pass, and the total still lands on one of those two.
        if (age == blast) {
            for (int i = 0; i < n(randomSource, 46.0); i++) {
                Vec3 direction = sphere(randomSource);
                emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, point.add(direction.scale(0.4)),
                        direction.scale(0.9 + randomSource.nextDouble() * 1.1),
                        1.2F, randomSource.nextBoolean() ? PALE : CRIMSON, 0.03F, 11));
            }
            for (int i = 0; i < n(randomSource, 30.0); i++) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, point,
                        sphere(randomSource).scale(0.12 + randomSource.nextDouble() * 0.35),
                        1.0F, WHITE, 0.06F, 0));
            }
            for (int i = 0; i < n(randomSource, 26.0); i++) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.FLECK, point,
                        sphere(randomSource).scale(0.2 + randomSource.nextDouble() * 0.5),
                        1.0F, WHITE, 0.0F, 0));
            }
            // A flat ring of dust, spawned through the level, spreads outward from 1.22 below the
            // chest at 0.25 to 0.75 per tick with a slight lift.
            for (int index = 0; index < n(randomSource, 44.0); index++) {
                float a = randomSource.nextFloat() * (float) (Math.PI * 2.0);
                double speed = 0.25 + randomSource.nextDouble() * 0.5;
                Vec3 at = new Vec3(chest.x, chest.y - 1.22, chest.z);
                put(level, (ParticleOptions) ModParticles.DUST.get(), at, new Vec3(Mth.cos(a) * speed,
                        0.02 + randomSource.nextDouble() * 0.06, Mth.sin(a) * speed));
            }
        }
    }

    /**
     * Each of the two stars spawns only once its birth value reaches 0.2; its fall value, the
     * meeting point, yaw and age place it.
     */
    private static void spawnStarParticles(ClientLevel level, RandomSource randomSource, WorldCutShape shape,
                                           int age, Vec3 chest, float yaw) {
        Vec3 meet = WorldCutPose.meeting(chest, yaw);
        for (int which = 0; which < 2; which++) {
            float fall = WorldCutPose.starFall(shape, which, age);
            if (WorldCutPose.starBirth(shape, which, age) < 0.2F) {
                continue;
            }
            Vec3 at = WorldCutPose.star(shape, which, fall, meet, yaw, age);
            for (int i = 0; i < n(randomSource, 2.0); i++) {
                // Trail particles start up to 1.2 above the star and move upward fast, leaving a
                // streak above it.
                Vec3 behind = at.add((randomSource.nextDouble() - 0.5) * 0.3,
                        randomSource.nextDouble() * 1.2,
                        (randomSource.nextDouble() - 0.5) * 0.3);
                emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, behind,
                        new Vec3(0.0, 0.7 + randomSource.nextDouble() * 0.5, 0.0),
                        1.1F, which == 0 ? PALE : CRIMSON, 0.02F, 8));
            }
            if (randomSource.nextFloat() < 0.8F) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK,
                        at.add((randomSource.nextDouble() - 0.5) * 0.4,
                                (randomSource.nextDouble() - 0.5) * 0.4,
                                (randomSource.nextDouble() - 0.5) * 0.4),
                        new Vec3(0.0, 0.02, 0.0), 0.9F, WHITE, 0.05F, 0));
            }
            if (randomSource.nextFloat() < 0.5F) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.MOTE, at,
                        sphere(randomSource).scale(0.02), 1.2F, which == 0 ? CRIMSON : VIOLET, 0.0F, 0));
            }
        }
    }

    /**
     * Spawns one still particle per call, 1.5 to 5.5 blocks from the chest in a random direction.
     */
    private static void frozen(ClientLevel level, RandomSource randomSource, Vec3 chest, float yaw) {
        Vec3 at = chest.add(sphere(randomSource).scale(1.5 + randomSource.nextDouble() * 4.0));
        WorldCutParticle particle = WorldCutParticle.make(level, WorldCutParticle.MOTE, at,
                Vec3.ZERO, 0.6F, randomSource.nextBoolean() ? PALE : VIOLET, 0.0F, 22);
        emit(level, particle);
    }

    /**
     * Cutting-phase particles, with since counted from launch. The scan and launch burst run once,
     * on the first call. Flight particles run until travel ticks have passed. After that the
     * landing burst runs once, and tearing runs through open equal to tear.
     */
    private static void cutting(WorldCutEntity cut, WorldCutShape shape, int since, Level level, WorldCutView view) {
        if (!(level instanceof ClientLevel client)) {
            return;
        }
        CutPlane plane = cut.getPlane();
        RandomSource randomSource = level.random;
        int travel = cut.travelTicks();
        if (view.once("scan")) {
            scan(client, cut, plane, shape, view);
            launchBurst(client, randomSource, cut, plane, shape);
        }
        int open = since - travel;
        // Plants are restored from two ticks before the tear ends, and the restored flag stops
        // repeats.
        if (open >= shape.tear - 2 && !view.restored) {
            restorePlants(level, view);
        }
        if (since < travel) {
            flight(client, randomSource, cut, plane, shape, view, since);
            return;
        }
        if (view.once("landed")) {
            landBurst(client, randomSource, plane, shape, view);
        }
        if (open > shape.tear) {
            return;
        }
        tearing(client, randomSource, plane, shape, view, open);
    }

    /**
     * Distance the slash front has travelled: speed × since, floored at 0 and capped at the flight
     * distance; e.g. speed 3 and since 4 give 12 unless the flight is shorter. since is a float so
     * callers can look a tick ahead.
     */
    public static float front(WorldCutEntity cut, WorldCutShape shape, float since) {
        return Math.min(cut.flightDistance(), shape.speed * Math.max(0.0F, since));
    }

    /**
     * Point on the flight path ahead blocks from the start. x and z follow the plane's forward
     * vector. y moves linearly from the start height to the plane centre's height as ahead
     * approaches flightDistance, and holds there beyond it.
     */
    public static Vec3 line(WorldCutEntity cut, CutPlane plane, float ahead) {
        Vec3 start = cut.position();
        Vec3 centre = plane.at(plane.range * 0.5, 0.0, 0.0);
        float amount = Mth.clamp(ahead / cut.flightDistance(), 0.0F, 1.0F);
        return new Vec3(start.x + plane.forward.x * ahead,
                start.y + (centre.y - start.y) * amount,
                start.z + plane.forward.z * ahead);
    }

    /**
     * Draws the moving slash front for one flight tick and the ground reaction just behind it.
     */
    private static void flight(ClientLevel level, RandomSource randomSource, WorldCutEntity cut, CutPlane plane,
                               WorldCutShape shape, WorldCutView view, int since) {
        float fullHalf = (float) plane.range * 0.5F;
        // Uses since + 1, one tick ahead, so particles sit where the front will be next tick.
        float front = front(cut, shape, since + 1);
        float distance = cut.flightDistance();
        // The front's half width comes from the shape at the covered fraction, out of half the
        // plane's range.
        float half = shape.halfWidth(front / distance, fullHalf);
        Vec3 at = line(cut, plane, front);
        // bow bends the front into an arc. A point at fraction u of the half width is pulled back
        // along forward by bow × u², so the middle leads and the ends trail; e.g. u = 0.5 trails
        // by a quarter of bow.
        float bow = shape.bow(front / distance);
        for (int i = 0; i < n(randomSource, 42.0); i++) {
            double along = (randomSource.nextDouble() * 2.0 - 1.0) * half;
            double u = along / half;
            Vec3 point = at.add(plane.direction.scale(along))
                    .subtract(plane.forward.scale(bow * u * u))
                    .add(0.0, (randomSource.nextDouble() - 0.5) * 2.4, 0.0);
            emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, point,
                    plane.forward.scale(-0.05 - randomSource.nextDouble() * 0.2)
                            .add(0.0, randomSource.nextDouble() * 0.04, 0.0), 1.0F, WHITE, 0.08F, 0));
        }
        for (int i = 0; i < n(randomSource, 26.0); i++) {
            double along = (randomSource.nextDouble() * 2.0 - 1.0) * half;
            double u = along / half;
            Vec3 point = at.add(plane.direction.scale(along)).subtract(plane.forward.scale(bow * u * u));
            emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, point,
                    plane.forward.scale(-(0.8 + randomSource.nextDouble() * 1.6)), 1.1F,
                    randomSource.nextBoolean() ? PALE : CRIMSON, 0.09F, 8));
        }
        // Facets are bucketed by whole blocks ahead of the start, so this visits the six buckets
        // from five blocks behind the front up to the front. The size check covers a front past
        // the last bucket and a view whose scan left no buckets.
        for (int b = Math.max(0, (int) front - 5); b <= (int) front && b < view.buckets.size(); b++) {
            List<WorldCutView.Facet> list = view.buckets.get(b);
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (int i = 0; i < n(randomSource, 3.0); i++) {
                WorldCutView.Facet facet = list.get(randomSource.nextInt(list.size()));
                float[] corners = facet.corners();
                // Corners 0 and 2 of every quad from corners are diagonal, so their midpoint is
                // the face centre.
                Vec3 point = new Vec3((corners[0] + corners[6]) * 0.5,
                        (corners[1] + corners[7]) * 0.5,
                        (corners[2] + corners[8]) * 0.5);
                // Faces pointing mostly up also throw dust, nudged forward with the slash.
                if (facet.normalY() > 0.5F) {
                    put(level, (ParticleOptions) ModParticles.DUST.get(), point.add(0.0, 0.2, 0.0),
                            new Vec3((randomSource.nextDouble() - 0.5) * 0.2,
                                    0.1 + randomSource.nextDouble() * 0.2,
                                    (randomSource.nextDouble() - 0.5) * 0.2)
                                    .add(plane.forward.scale(0.08)));
                }
                emit(level, WorldCutParticle.make(level,
                        randomSource.nextFloat() < 0.7F ? WorldCutParticle.FLECK : WorldCutParticle.SPARK,
                        point.add(facet.normalX() * 0.15, facet.normalY() * 0.15, facet.normalZ() * 0.15),
                        new Vec3((randomSource.nextDouble() - 0.5) * 0.14,
                                0.06 + randomSource.nextDouble() * 0.2,
                                (randomSource.nextDouble() - 0.5) * 0.14)
                                .add(plane.forward.scale(0.1)), 1.0F,
                        randomSource.nextFloat() < 0.5F ? CRIMSON : WHITE, 0.05F, 0));
            }
        }
    }

    /**
     * Makes one radial burst at the launch point. Directions lie in the plane of plane.direction
     * and world up, at 0.4 to 1.1 per tick, all pushed forward by 0.3.
     */
    private static void launchBurst(ClientLevel level, RandomSource randomSource, WorldCutEntity cut,
                                    CutPlane plane, WorldCutShape shape) {
        Vec3 start = cut.position();
        for (int i = 0; i < n(randomSource, 90.0); i++) {
            double a = randomSource.nextDouble() * Math.PI * 2.0;
            Vec3 v = plane.direction.scale(Math.cos(a)).add(0.0, Math.sin(a), 0.0)
                    .scale(0.4 + randomSource.nextDouble() * 0.7);
            emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, start,
                    v.add(plane.forward.scale(0.3)), 1.1F, WHITE, 0.07F, 9));
        }
    }

    /**
     * Fires once when the front lands. It produces a dense spread of motes along the plane,
     * sideways and vertical streaks, and debris from facets near the cut line.
     */
    private static void landBurst(ClientLevel level, RandomSource randomSource, CutPlane plane,
                                  WorldCutShape shape, WorldCutView view) {
        for (int i = 0; i < n(randomSource, 260.0); i++) {
            // Raising a uniform value to the power 0.8 shifts positions toward the far end of the
            // range; e.g. 0.5 maps to about 0.57.
            double along = Math.pow(randomSource.nextDouble(), 0.8) * plane.range;
            Vec3 at = plane.at(along, (randomSource.nextDouble() - 0.5) * 2.5,
                    (randomSource.nextDouble() - 0.5) * 0.8);
            emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, at,
                    sphere(randomSource).scale(0.02 + randomSource.nextDouble() * 0.12),
                    1.1F, WHITE, 0.08F, 0));
        }
        for (int i = 0; i < n(randomSource, 170.0); i++) {
            double along = randomSource.nextDouble() * plane.range;
            Vec3 at = plane.at(along, (randomSource.nextDouble() - 0.5) * 5.0,
                    (randomSource.nextDouble() - 0.5) * 0.4);
            // Half the streaks go each way along plane.direction, at 1.2 to 3.8 per tick.
            double speed = (randomSource.nextBoolean() ? 1 : -1) * (1.2 + randomSource.nextDouble() * 2.6);
            emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, at,
                    plane.direction.scale(speed), 1.1F, WHITE, 0.09F, 10));
        }
        for (int i = 0; i < n(randomSource, 120.0); i++) {
            double along = randomSource.nextDouble() * plane.range;
            Vec3 at = plane.at(along, (randomSource.nextDouble() - 0.5) * 2.0,
                    (randomSource.nextDouble() - 0.5) * 0.6);
            double speed = (randomSource.nextBoolean() ? 1 : -1) * (0.8 + randomSource.nextDouble() * 2.4);
            emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, at,
                    new Vec3(0.0, speed, 0.0), 1.2F, WHITE, 0.1F, 12));
        }
        List<WorldCutView.Facet> here = view.facets;
        // The isEmpty test in the loop condition keeps nextInt from being called with a size of
        // zero when scan found no facets.
        for (int i = 0; i < n(randomSource, 50.0) && !here.isEmpty(); i++) {
            WorldCutView.Facet facet = here.get(randomSource.nextInt(here.size()));
            // Facets whose side range lies wholly outside ±tearWidth are skipped, and that attempt
            // still counts toward the total.
            if (facet.sideMax() < -shape.tearWidth || facet.sideMin() > shape.tearWidth) {
                continue;
            }
            float[] corners = facet.corners();
            Vec3 at = new Vec3((corners[0] + corners[6]) * 0.5,
                    (corners[1] + corners[7]) * 0.5,
                    (corners[2] + corners[8]) * 0.5);
            if (facet.normalY() > 0.5F) {
                put(level, (ParticleOptions) ModParticles.DUST.get(), at.add(0.0, 0.2, 0.0),
                        new Vec3((randomSource.nextDouble() - 0.5) * 0.12,
                                0.08 + randomSource.nextDouble() * 0.12,
                                (randomSource.nextDouble() - 0.5) * 0.12));
            }
            emit(level, WorldCutParticle.make(level, WorldCutParticle.FLECK,
                    at.add(facet.normalX() * 0.15, facet.normalY() * 0.15, facet.normalZ() * 0.15),
                    new Vec3((randomSource.nextDouble() - 0.5) * 0.14,
                            0.05 + randomSource.nextDouble() * 0.16,
                            (randomSource.nextDouble() - 0.5) * 0.14), 1.0F, WHITE, 0.0F, 0));
        }
    }

    /**
     * Runs once per open tick and spawns nothing at open 0. Particle counts and debris fade as
     * closing rises, and a pull-in effect starts once closing is above zero.
     */
    private static void tearing(ClientLevel level, RandomSource randomSource, CutPlane plane,
                                WorldCutShape shape, WorldCutView view, int open) {
        if (open < 1) {
            return;
        }
        // closing is the span of open across the last shape.closing ticks of the tear. life maps
        // closing 0 to 1 onto 1 to 0.2, so the particle count falls from 7 to 1.4 per tick before
        // density.
        float closing = WorldCutShape.span(open, shape.tear - shape.closing, shape.tear);
        float life = 1.0F - closing * 0.8F;
        int count = n(randomSource, 7.0F * life);
        for (int i = 0; i < count; i++) {
            double along = randomSource.nextDouble() * plane.range;
            // The second offset is r times two uniform values, which piles particles near zero; r
            // is capped at ±14 and by halfHeight.
            double r = (randomSource.nextDouble() - 0.5) * 2.0 * Math.min(plane.halfHeight, 14.0);
            Vec3 at = plane.at(along, r * randomSource.nextDouble() * randomSource.nextDouble(),
                    (randomSource.nextDouble() - 0.5) * shape.tearWidth * 0.8);
            // The kind split is 40/20/20/20: drifting white, rising crimson or violet, sideways
            // streaks, and slowly sinking white.
            int roll = randomSource.nextInt(10);
            if (roll < 4) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.SPARK, at,
                        new Vec3(0.0, 0.01, 0.0), 0.7F, WHITE, 0.07F, 0));
            } else if (roll < 6) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.MOTE, at,
                        new Vec3(0.0, 0.025, 0.0), 1.1F, randomSource.nextBoolean() ? CRIMSON : VIOLET, 0.0F, 0));
            } else if (roll < 8) {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, at,
                        plane.direction.scale((randomSource.nextBoolean() ? 1 : -1)
                                * (0.6 + randomSource.nextDouble() * 1.4)), 0.9F, WHITE, 0.08F, 7));
            } else {
                emit(level, WorldCutParticle.make(level, WorldCutParticle.FLECK, at,
                        new Vec3(0.0, -0.01, 0.0), 0.8F, WHITE, 0.0F, 0));
            }
        }
        // Torn debris stops once closing reaches 0.7 and comes only from facets reaching within
        // 0.7 tearWidth of the plane.
        if (!view.facets.isEmpty() && closing < 0.7F) {
            int pieces = n(randomSource, 4.0F * life);
            for (int i = 0; i < pieces; i++) {
                WorldCutView.Facet facet = view.facets.get(randomSource.nextInt(view.facets.size()));
                if (facet.sideMax() < -shape.tearWidth * 0.7 || facet.sideMin() > shape.tearWidth * 0.7) {
                    continue;
                }
                float[] corners = facet.corners();
                Vec3 at = new Vec3((corners[0] + corners[6]) * 0.5,
                        (corners[1] + corners[7]) * 0.5,
                        (corners[2] + corners[8]) * 0.5);
                double side = plane.side(at);
                // Each piece drifts along the plane normal against the sign of its side value,
                // plus a rise of 0.035 to 0.085 per tick.
                Vec3 drift = plane.normal.scale(-Math.signum(side) * 0.012)
                        .add(0.0, 0.035 + randomSource.nextDouble() * 0.05, 0.0);
                emit(level, WorldCutParticle.make(level,
                        randomSource.nextFloat() < 0.65F ? WorldCutParticle.FLECK : WorldCutParticle.SPARK,
                        at.add(facet.normalX() * 0.1, facet.normalY() * 0.1, facet.normalZ() * 0.1),
                        drift, 0.8F, randomSource.nextFloat() < 0.5F ? CRIMSON : WHITE, 0.05F, 0));
            }
        }
        // While closing, there is a 60% chance per tick of one particle moving from a random
        // offset to the plane point at the same position along the plane. It travels one seventh
        // of the gap per tick, matching the 7 passed alongside.
        if (closing > 0.0F && randomSource.nextFloat() < 0.6F) {
            double along = randomSource.nextDouble() * plane.range;
            Vec3 at = plane.at(along, (randomSource.nextDouble() - 0.5) * 6.0,
                    (randomSource.nextDouble() - 0.5) * 3.0);
            Vec3 to = plane.at(along, 0.0, 0.0);
            emit(level, WorldCutParticle.make(level, WorldCutParticle.STREAK, at,
                    to.subtract(at).scale(1.0 / 7.0), 0.8F, PALE, 0.04F, 7));
        }
    }

    /**
     * Particle budget shared by every cut on this client. refreshBudget reloads it once per game
     * tick, and each emit or put that spawns takes one; -1 forces a reload on the first tick.
     */
    private static long budgetTick = -1L;
    private static int budget;

    /**
     * Builds the view's geometry once per cut, when the tear option is on. It walks the blocks
     * along the flight and records visible faces as facets, torn blocks and lips, and collects
     * vegetation on the landing strip to hide. It then trims torn blocks and buckets facets by
     * distance ahead.
     */
    private static void scan(ClientLevel level, WorldCutEntity cut, CutPlane plane, WorldCutShape shape,
                             WorldCutView view) {
        if (!ClientConfig.worldCutTear()) {
            return;
        }
        int budgetFaces = ClientConfig.worldCutMaxFacets();
        float distance = cut.flightDistance();
        // The scan half width is half the tear width widened by 25%; e.g. tearWidth 4 gives 2.5.
        double halfWidth = shape.tearWidth * 0.5 * 1.25;
        float fullHalf = (float) plane.range * 0.5F;
        Set<Long> seen = new HashSet<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        boolean hide = ClientConfig.hideVegetation();
        Vec3 start = cut.position();
        Vec3 centre = plane.at(plane.range * 0.5, 0.0, 0.0);
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        // A one-element array, so both scanDepths passes and faces can add to a single lip count.
        int[] lips = {0};
        double lagMax = shape.curve;
        // The first pass covers the landing area at full half height. It runs from the curve lag
        // plus half width behind the flight end to half width beyond it, each widened by a block.
        scanDepths(level, plane, shape, view, seen, position, start, centre, distance, fullHalf,
                distance - lagMax - halfWidth - 1,
                distance + halfWidth + 1,
                plane.halfHeight,
                hide, halfWidth, budgetFaces, lips, minY, maxY);
        // The second pass reaches up to 90 more blocks back toward the start, not below 0, with
        // height capped at 12. Both passes share seen, so the boundary row covered by both is only
        // processed once.
        scanDepths(level, plane, shape, view, seen, position, start, centre, distance, fullHalf,
                Math.max(0.0, distance - lagMax - halfWidth - 90.0),
                distance - lagMax - halfWidth - 1,
                Math.min(plane.halfHeight, 12.0),
                hide, halfWidth, budgetFaces, lips, minY, maxY);
        // Hidden plants are set to air on the client only after both passes have finished reading
        // blocks.
        for (BlockPos spot : view.hidden.keySet()) {
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        int maxTorn = ClientConfig.worldCutMaxTornBlocks();
        // Thinning keeps every stride-th torn block; e.g. 250 with a limit of 100 gives stride 3
        // and keeps 84 entries, so the result can fall below the limit.
        if (view.torn.size() > maxTorn) {
            int stride = (int) Math.ceil((double) view.torn.size() / Math.max(1, maxTorn));
            List<WorldCutView.Torn> kept = new ArrayList<>();
            for (int i = 0; i < view.torn.size(); i += stride) {
                kept.add(view.torn.get(i));
            }
            view.torn.clear();
            view.torn.addAll(kept);
        }
        // There is one bucket per whole block of flight plus four spare. A facet goes to bucket
        // (int) ahead, which truncates toward zero, so ahead in (-1, 0) joins bucket 0 and
        // anything else out of range is dropped.
        int count = (int) Math.ceil(distance) + 4;
        for (int i = 0; i < count; i++) {
            view.buckets.add(new ArrayList<>());
        }
        for (WorldCutView.Facet facet : view.facets) {
            int b = (int) facet.ahead();
            if (b >= 0 && b < view.buckets.size()) {
                view.buckets.get(b).add(facet);
            }
        }
    }

    /**
     * Sweeps probe points along the flight, from the far depth back to the near one in 1-block
     * steps. At each depth the width follows shape.halfWidth, and the centre height follows the
     * same start-to-centre slope as line. A grid of points 1 block apart across and up is then
     * tested.
     */
    private static void scanDepths(ClientLevel level, CutPlane plane, WorldCutShape shape, WorldCutView view,
                                   Set<Long> seen, BlockPos.MutableBlockPos position, Vec3 start, Vec3 centre,
                                   float distance, float fullHalf,
                                   double from, double to, double height, boolean hide,
                                   double tearHalfWidth, int budgetFaces, int[] lips,
                                   int minY, int maxY) {
        double far = Math.max(from, to);
        double near = Math.min(from, to);
        for (double a = far; a >= near; a -= 1.0) {
            // Depths beyond the flight distance clamp to fraction 1, so the landing rows use the
            // full width and centre height.
            float frac = Mth.clamp((float) (a / distance), 0.0F, 1.0F);
            double halfWidth = shape.halfWidth(frac, fullHalf);
            double centerY = start.y + (centre.y - start.y) * frac;
            Vec3 base = new Vec3(start.x + plane.forward.x * a, centerY, start.z + plane.forward.z * a);
            for (double along = -halfWidth; along <= halfWidth; along += 1.0) {
                for (double r = -height; r <= height; r += 1.0) {
                    Vec3 probe = base.add(plane.direction.scale(along)).add(0.0, r, 0.0);
                    // Probes more than a block outside the build height are skipped before any
                    // block lookup.
                    if (probe.y < minY - 1 || probe.y > maxY + 1) {
                        continue;
                    }
                    position.set(Mth.floor(probe.x), Mth.floor(probe.y), Mth.floor(probe.z));
                    // seen dedupes by packed position, since neighbouring probes often floor to
                    // the same block.
                    if (!seen.add(position.asLong())) {
                        continue;
                    }
                    if (!level.hasChunkAt(position)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(position);
                    if (state.isAir()) {
                        continue;
                    }
                    // landing means the block centre is within the scan half width plus half a
                    // block of the plane.
                    boolean landing = Math.abs(plane.side(Vec3.atCenterOf(position))) <= tearHalfWidth + 0.5;
                    // Plants on the landing strip are recorded for hiding even once the facet
                    // budget is full, and they produce no facets.
                    if (hide && landing && GroundVisuals.isPlantLike(level, position, state)) {
                        view.hidden.put(position.immutable(), state);
                        continue;
                    }
                    // Faces stop being taken once the facet limit is reached, but the sweep
                    // continues so plants can still be hidden.
                    if (view.facets.size() >= budgetFaces) {
                        continue;
                    }
                    // position.immutable is needed because faces stores the position in torn and
                    // lip entries, and the mutable cursor moves on.
                    lips[0] += faces(level, plane, view, position.immutable(), state,
                            tearHalfWidth, lips[0], start, distance);
                }
            }
        }
    }

    /**
     * Turns one block into facets using the bounding box of its shape, and records torn blocks and
     * lips for faces overlapping the tear strip. It returns how many lips it added, so the caller
     * can keep the running total under 90.
     */
    private static int faces(ClientLevel level, CutPlane plane, WorldCutView view, BlockPos position,
                             BlockState state, double halfWidth, int lipsSoFar, Vec3 start, float distance) {
        // Only model-rendered blocks with no fluid get facets.
        if (state.getRenderShape() != RenderShape.MODEL || !state.getFluidState().isEmpty()) {
            return 0;
        }
        VoxelShape shape = state.getShape(level, position);
        if (shape.isEmpty()) {
            return 0;
        }
        AABB b = shape.bounds();
        double startX = position.getX() + b.minX;
        double endX = position.getX() + b.maxX;
        double startY = position.getY() + b.minY;
        double endY = position.getY() + b.maxY;
        double startZ = position.getZ() + b.minZ;
        double endZ = position.getZ() + b.maxZ;
        int added = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPosition = position.relative(direction);
            BlockState neighbour = level.getBlockState(neighbourPosition);
            // onFace is true when the box reaches that side of the block cell. Only then can a
            // solid-rendering neighbour hide the face, so inset faces, such as a slab's top, are
            // always kept.
            boolean onFace = switch (direction) {
                case DOWN -> b.minY <= 0.001;
                case UP -> b.maxY >= 0.999;
                case NORTH -> b.minZ <= 0.001;
                case SOUTH -> b.maxZ >= 0.999;
                case WEST -> b.minX <= 0.001;
                case EAST -> b.maxX >= 0.999;
            };
            if (onFace && neighbour.isSolidRender(level, neighbourPosition)) {
                continue;
            }
            float[] corners = corners(direction, startX, startY, startZ, endX, endY, endZ);
            float sMin = Float.MAX_VALUE;
            float sMax = -Float.MAX_VALUE;
            double along = 0.0;
            double ahead = 0.0;
            // Each corner's side value feeds the min and max used for tear overlap tests. along
            // and ahead average the four corners, where ahead is the distance along forward from
            // the start used for bucketing.
            for (int i = 0; i < 4; i++) {
                Vec3 v = new Vec3(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2]);
                float side = (float) plane.side(v);
                sMin = Math.min(sMin, side);
                sMax = Math.max(sMax, side);
                along += plane.along(v) * 0.25;
                ahead += v.subtract(start).dot(plane.forward) * 0.25;
            }
            // The limit is checked per face, so a block can be cut off part way, returning the
            // lips it already added.
            if (view.facets.size() >= ClientConfig.worldCutMaxFacets()) {
                return added;
            }
            view.facets.add(new WorldCutView.Facet(corners, direction.getStepX(), direction.getStepY(),
                    direction.getStepZ(), (float) along, (float) ahead, sMin, sMax));
            // A face lands when its side range overlaps ±halfWidth.
            boolean landing = sMax >= -halfWidth && sMin <= halfWidth;
            // tornSeen keeps one torn entry per block even when several of its faces land; light
            // is sampled from the block above.
            if (landing && ClientConfig.worldCutTearBlocks() && view.tornSeen.add(position.asLong())) {
                view.torn.add(new WorldCutView.Torn(state, position,
                        (float) plane.along(Vec3.atCenterOf(position)),
                        (float) plane.side(Vec3.atCenterOf(position)),
                        LevelRenderer.getLightColor(level, position.above())));
            }
            // Lip candidates are landing top faces, taken while the running lip total is under 90.
            if (landing && direction == Direction.UP && lipsSoFar + added < 90) {
                double centreSide = plane.side(Vec3.atCenterOf(position));
                double a = Math.abs(centreSide);
                // The block centre must sit in the outer band of the strip, between 0.55 times the
                // half width and the half width plus 0.7. The position test keeps about one block
                // in five; e.g. x 1, z 1 gives 20 and passes, while x 2, z 3 gives 53 and fails.
                if (a > halfWidth * 0.55 && a < halfWidth + 0.7 && ((position.getX() * 7 + position.getZ() * 13) % 5 == 0)) {
                    // The hash sets a tilt of 6 to 13 from its low 3 bits and two more values from
                    // the next 3 and 4 bits; masking keeps these ranges for negative coordinates.
                    // For example, x 1, z 1 gives hash 48, tilt 6, then 0.4 and 0.
                    int hash = position.getX() * 31 + position.getZ() * 17;
                    float tilt = 6.0F + (hash & 7);
                    view.lips.add(new WorldCutView.Lip(state, position, (float) along,
                            centreSide >= 0.0 ? 1.0F : -1.0F, tilt,
                            0.1F + ((hash >> 3) & 7) * 0.05F,
                            ((hash >> 6) & 15) / 15.0F));
                    added++;
                }
            }
        }
        return added;
    }

    /**
     * Returns the four corners of one face as twelve floats, x y z per corner. Corners 0 and 2 are
     * always diagonal, so callers can average them for the centre.
     */
    private static float[] corners(Direction direction, double startX, double startY, double startZ,
                                   double endX, double endY, double endZ) {
        return switch (direction) {
            case DOWN -> quad(startX, startY, endZ, startX, startY, startZ, endX, startY, startZ, endX, startY, endZ);
            case UP -> quad(startX, endY, startZ, startX, endY, endZ, endX, endY, endZ, endX, endY, startZ);
            case NORTH -> quad(endX, startY, startZ, startX, startY, startZ, startX, endY, startZ, endX, endY, startZ);
            case SOUTH -> quad(startX, startY, endZ, endX, startY, endZ, endX, endY, endZ, startX, endY, endZ);
            case WEST -> quad(startX, startY, startZ, startX, startY, endZ, startX, endY, endZ, startX, endY, startZ);
            case EAST -> quad(endX, startY, endZ, endX, startY, startZ, endX, endY, startZ, endX, endY, endZ);
        };
    }

    /**
     * Narrows the doubles to floats, keeping their order.
     */
    private static float[] quad(double... v) {
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (float) v[i];
        }
        return out;
    }

    /**
     * Puts hidden plants back at most once per view. A spot is refilled only if it is still air,
     * so a block placed there meanwhile is left alone, and the map is cleared afterwards.
     */
    private static void restorePlants(Level level, WorldCutView view) {
        if (view.restored) {
            return;
        }
        view.restored = true;
        for (Map.Entry<BlockPos, BlockState> entry : view.hidden.entrySet()) {
            if (level.getBlockState(entry.getKey()).isAir()) {
                level.setBlock(entry.getKey(), entry.getValue(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        view.hidden.clear();
    }

    /**
     * Reloads the budget only when the game time changes, so every cut ticking in the same game
     * tick draws from one pool.
     */
    private static void refreshBudget(Level level) {
        long now = level.getGameTime();
        if (now != budgetTick) {
            budgetTick = now;
            budget = ClientConfig.worldCutParticleBudget();
        }
    }

    /**
     * Scales a count by particle density and rounds stochastically: the whole part always, plus
     * one with probability equal to the fraction. E.g. 2.3 gives 2 seventy percent of the time and
     * 3 thirty percent, averaging 2.3.
     */
    private static int n(RandomSource randomSource, double count) {
        double scaled = count * ClientConfig.particleDensity();
        int whole = (int) scaled;
        return whole + (randomSource.nextDouble() < scaled - whole ? 1 : 0);
    }

    /**
     * Adds a made particle unless it is null, the budget is spent, or it lies beyond the effect
     * render distance from the player; comparing squared distances avoids a square root. The
     * budget is charged only for particles actually added, and with no player the distance test is
     * skipped.
     */
    private static void emit(ClientLevel level, WorldCutParticle particle) {
        if (particle == null || budget <= 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null
                && minecraft.player.position().distanceToSqr(particle.getBoundingBox().getCenter())
                > square(ClientConfig.worldCutRenderDistance())) {
            return;
        }
        budget--;
        minecraft.particleEngine.add(particle);
    }

    /**
     * Spawns a registered particle through the level; it draws on the same budget but has no
     * distance test.
     */
    private static void put(Level level, ParticleOptions options,
                            Vec3 at, Vec3 v) {
        if (budget <= 0) {
            return;
        }
        budget--;
        level.addParticle(options, at.x, at.y, at.z, v.x, v.y, v.z);
    }

    private static double square(double v) {
        return v * v;
    }

    /**
     * Returns a uniform random unit vector. A uniform height in [-1, 1] with a uniform angle gives
     * uniform points on the sphere, and flat keeps the length at 1.
     */
    private static Vec3 sphere(RandomSource randomSource) {
        double a = randomSource.nextDouble() * Math.PI * 2.0;
        double lift = randomSource.nextDouble() * 2.0 - 1.0;
        double flat = Math.sqrt(1.0 - lift * lift);
        return new Vec3(Math.cos(a) * flat, lift, Math.sin(a) * flat);
    }
}
