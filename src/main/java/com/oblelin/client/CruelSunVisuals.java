/*
 * Runs the client-side effects of a Cruel Sun entity, switching on its phase: 0 charges around the
 * owner, 1 flies, 2 blasts. Each tick call keeps the entity in ACTIVE, turns the owner's body
 * during the charge, shows the name callout and starts the flight sound once each, spawns
 * particles, and refreshes dynamic lights every other tick. The entity's named and
 * flightSoundStarted flags stop those one-time events from repeating. Every particle count passes
 * through detail and count, so config density and camera distance thin all effects the same way.
 * removed undoes what tick registers.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.CruelSunShape;
import com.oblelin.registry.ModParticles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client-side visuals for the Cruel Sun: tracks live suns to render, and
 * shows its particles. */
public final class CruelSunVisuals {

    /**
     * The set is backed by a WeakHashMap, so membership alone does not keep a sun alive. removed
     * still drops it at once rather than waiting for collection.
     */
    public static final Set<CruelSunEntity> ACTIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Callout line timing: ticks before the end of the charge phase from
     * which the line is shown. */
    private static final int NAME_LEAD = 37;
    /**
     * Distance in blocks. It is compared squared against distanceToSqr, so the check is against 48
     * * 48 = 2304.
     */
    private static final double NAME_RANGE = 48;
    private static final float HEAT = 1.5F;

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private CruelSunVisuals() {}

    /** Client: attack visuals for the Cruel Sun. */
    public static void tick(CruelSunEntity self) {
        LivingEntity owner = self.getOwner();
        self.clientPhaseChanged();
        int phase = self.getPhase();
        // Adding every tick is harmless because the set ignores duplicates, and it keeps a sun
        // listed even if it was first seen mid-attack.
        ACTIVE.add(self);

        // While charging, turn the owner's body with its head. Setting both
        // the current and previous-tick rotations keeps the render
        // interpolation [prev, current] in line.
        if (phase == CruelSunShape.PHASE_CHARGE && owner != null) {
            owner.yBodyRotO = owner.yHeadRotO;
            owner.yBodyRot = owner.yHeadRot;
        }

        // Name callout: shown once, NAME_LEAD ticks before the charge ends,
        // to players within range. Once the charge is over it is only marked
        // as done.
        boolean due = phase != CruelSunShape.PHASE_CHARGE
                || self.getPhaseTicks(0) >= self.getPhaseLength() - NAME_LEAD;
        // The named flag makes this fire once per entity. If a sun is first ticked after the
        // charge, due is already true, so named is set without any callout being shown. Example:
        // with a phase length of 100, due becomes true from charge tick 63.
        if (!self.named && due) {
            self.named = true;
            LocalPlayer p = Minecraft.getInstance().player;
            // Compares squared distances to avoid a square root. The callout is skipped when there
            // is no local player.
            if (phase == CruelSunShape.PHASE_CHARGE && p != null
                    && p.position().distanceToSqr(self.position()) < NAME_RANGE * NAME_RANGE) {
                CalloutHud.show("callout.hyper_n_hieis_shenanigans.cruel_sun");
            }
        }

        // Flight sound: start once, when flight begins. Sounds are
        // client-side, so the server can't play it.
        if (phase == CruelSunShape.PHASE_FLIGHT && !self.flightSoundStarted) {
            self.flightSoundStarted = true;
            Minecraft.getInstance().getSoundManager()
                    .play(new CruelSunFlightSound(self));
        }

        // Particles spawn every tick whatever the light setting. A density of 0 makes detail
        // return 0, which zeroes every count.
        particles(self, owner);
        // Refresh lighting only every 2 client ticks.
        if (self.tickCount % 2 == 0 && ClientConfig.dynamicLight()) {
            // Old lights are cleared before new ones are set, so positions from an earlier tick or
            // phase never linger. When lightSpots returns nothing, the sun stays unlit.
            GroundVisuals.clearLights(self);
            List<BlockPos> spots = lightSpots(self, owner);
            if (!spots.isEmpty()) GroundVisuals.setLights(self, 15, spots);
        }
    }

    /**
     * Removes the sun from ACTIVE and clears its lights, so neither outlives the entity.
     */
    public static void removed(CruelSunEntity self) {
        ACTIVE.remove(self);
        GroundVisuals.clearLights(self);
    }

    // --- Dynamic light: block positions to light for the current phase. ---
    private static List<BlockPos> lightSpots(CruelSunEntity me, LivingEntity owner) {
        List<BlockPos> out = new ArrayList<>();
        int phase = me.getPhase();
        float pt = me.getPhaseTicks(0);
        Vec3 pos = me.position();

        if (phase == CruelSunShape.PHASE_CHARGE) {
            // The list stays empty for the first 20 charge ticks and whenever the owner is
            // missing, so tick sets no lights then.
            if (owner == null || pt < 20) return out; // no light while the orb isn't formed yet
            float orb = me.getOrbRadius(0);
            Vec3 c = CruelSunShape.chargeCenter(owner, 1f, orb);
            out.add(BlockPos.containing(c.add(0, -orb, 0))); // below the orb
            // Ring points 2 blocks above the owner's feet.
            for (int i = 0; i < 4; i++) {
                // Four points at 0, 90, 180 and 270 degrees, at a horizontal distance of one orb
                // radius from the owner.
                float ang = i * (float) (Math.PI * 0.5);
                out.add(BlockPos.containing(owner.position()
                        .add(Mth.cos(ang) * orb, 2, Mth.sin(ang) * orb)));
            }
        } else if (phase == CruelSunShape.PHASE_FLIGHT) {
            // Flying sun: one light below the orb and one at its center.
            out.add(BlockPos.containing(pos.add(0, -me.getOrbRadius(0), 0)));
            out.add(BlockPos.containing(pos));
        } else if (phase == CruelSunShape.PHASE_BLAST) {
            // Lighting stops once blastFade reaches 0.7; after that the list is empty.
            if (CruelSunShape.blastFade(pt) < 0.7f) {
                float front = CruelSunShape.blastFront(me.getBlastRadius(), pt);
                out.add(BlockPos.containing(pos.add(0, 2, 0)));          // flash core
                for (int i = 0; i < 8; i++) { // alternate near/far so both are covered
                    float ang = i * (float) (Math.PI * 2) / 8;
                    // Even indices sit at half the front radius and odd ones at 95%. Example: with
                    // front 10, the points alternate at 5 and 9.5 blocks.
                    float rr = front * (i % 2 == 0 ? 0.5f : 0.95f);
                    out.add(BlockPos.containing(pos.add(Mth.cos(ang) * rr, 2, Mth.sin(ang) * rr)));
                }
            }
        }
        return out;
    }

    // --- Particles: each phase has its own shape, size, and palette. ---

    // Particle counts scale with the orb and blast radius.

    /** Particle count/visibility scale: config density × distance (near=full,
     *  far=sparse). Returns float so {@link #count} can average it out. */
    private static float detail(Vec3 pos) {
        var mc = Minecraft.getInstance();
        float cfg = (float) ClientConfig.particleDensity();
        // Zero density or a missing renderer yields 0. count(0) always returns 0, because
        // nextFloat is never below 0.
        if (cfg <= 0f || mc.gameRenderer == null) return 0f;
        double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(pos);
        // The camera distance is bucketed: under 32 blocks gives full detail, 32–96 gives half,
        // and beyond that a fifth. Example: density 1.0 at 50 blocks gives 0.5.
        float distanceScale = d < 32 ? 1f : d < 96 ? 0.5f : 0.2f;
        return cfg * distanceScale;
    }

    /** Rounds a float count to int: integer part plus a probabilistically
     *  extra one, so small fractions still show occasionally. */
    private static int count(float n, RandomSource rnd) {
        // The cast truncates toward zero. Example: n = 2.3 gives 2, plus 1 with probability 0.3,
        // so the mean is 2.3. Any n at or below 0 gives 0.
        int base = (int) n;
        return base + (rnd.nextFloat() < n - base ? 1 : 0);
    }

    private static void particles(CruelSunEntity me, LivingEntity owner) {
        Level level = me.level();
        RandomSource rnd = level.getRandom();
        int phase = me.getPhase();

        if (phase == CruelSunShape.PHASE_CHARGE) {
            if (owner == null) return;
            float orb = me.getOrbRadius(0);
            Vec3 center = CruelSunShape.chargeCenter(owner, 1f, orb);
            float det = detail(center);
            float prog = me.getPhaseProgress(0);

            // Gathering sparks: spawn outside the sphere and converge in a
            // swirl toward the orb (radial + slight tangential). Count grows
            // with progress.
            for (int i = count((2 + 5 * prog) * 1.5f * det, rnd); i > 0; i--) {
                double t = rnd.nextDouble() * (float) (Math.PI * 2);
                double p = (rnd.nextDouble() - 0.5) * Math.PI; // altitude
                // The start lies 2 to 4.5 blocks beyond 2.5 orb radii from the center, far enough
                // out that the inward pull is visible.
                double dist = orb * 2.5 + 2 + rnd.nextDouble() * 2.5; // off-surface so they drift in
                Vec3 out = new Vec3(Math.cos(t) * Math.cos(p), Math.sin(p),
                        Math.sin(t) * Math.cos(p));
                Vec3 start = center.add(out.scale(dist));
                // Crossing the outward direction with up gives a horizontal tangent. It shrinks to
                // nothing near the poles, so sparks there fall straight in.
                Vec3 tang = out.cross(new Vec3(0, 1, 0)).scale(0.08); // inward spiral
                // Each tick's velocity covers 10% of the start-to-center offset, and the tangent
                // adds the swirl.
                Vec3 vel = center.subtract(start).scale(0.10).add(tang);
                level.addParticle(ModParticles.SUN_SPARK.get(), start.x, start.y, start.z,
                        vel.x, vel.y, vel.z);
            }

            // First 40 ticks of the charge: sparks rise from the ground
            // around the owner and swirl in toward the orb.
            float phaseTicks = me.getPhaseTicks(0);
            float orbBase = me.getOrbBase();
            if (phaseTicks < 40) {
                // Starting radius is at least 4 blocks, otherwise 1.4 times the orb base. Example:
                // a base of 5 gives 7, so sparks start 2.1 to 7 blocks out.
                double startRadius = Math.max(4, orbBase * 1.4); // particle start
                for (int i = count((10 + orbBase) * det, rnd); i > 0; i--) {
                    double t = rnd.nextDouble() * (float) (Math.PI * 2);
                    double dist = startRadius * (0.3 + 0.7 * rnd.nextDouble());
                    Vec3 src = new Vec3(center.x + Math.cos(t) * dist,
                            owner.getY() + 0.1, center.z + Math.sin(t) * dist);
                    Vec3 pull = center.subtract(src).normalize();
                    Vec3 tang = new Vec3(-Math.sin(t), 0, Math.cos(t)).scale(0.35);
                    Vec3 vel = pull.scale(0.5 + rnd.nextDouble() * 0.5)
                            .add(tang).add(0, 0.35, 0);
                    level.addParticle(ModParticles.SUN_SPARK.get(), src.x, src.y, src.z,
                            vel.x, vel.y, vel.z);
                }
            }
            // From tick 20 on the orb is formed.
            if (phaseTicks < 20) return;
            // Fires only while the truncated phase tick equals 20.
            if ((int) phaseTicks == 20) { // onset burst, on tick 20 only
                for (int i = count(140f * det, rnd); i > 0; i--) {
                    // Normalizing a point in a cube gives a direction, though not an exactly
                    // uniform one over the sphere.
                    Vec3 dir = scatter(rnd, 1).normalize();
                    Vec3 vel = dir.scale(0.6 + rnd.nextDouble() * 1.4);
                    level.addParticle(ModParticles.SUN_SPARK.get(), center.x, center.y, center.z,
                            vel.x, vel.y, vel.z);
                }
                for (int i = count(30f * det, rnd); i > 0; i--) {
                    Vec3 dir = scatter(rnd, 1).normalize();
                    // Wisps start at 30% of the orb base radius and move outward at half speed.
                    Vec3 pos = center.add(dir.scale(orbBase * 0.3));
                    level.addParticle(ModParticles.SUN_WISP.get(), pos.x, pos.y, pos.z,
                            dir.x * 0.5, dir.y * 0.5, dir.z * 0.5);
                }
            }
            // Surface flicker: loose wisps just above the orb surface and
            // sparks shooting off it.
            flicker(level, rnd, center, orb, (2 + orb) * 1.5f * det);
            // Block debris kicked up from the ground around the owner.
            for (int i = count((1 + orb * 0.4f) * det, rnd); i > 0; i--) {
                double t = rnd.nextDouble() * (float) (Math.PI * 2);
                double dist = 1 + rnd.nextDouble() * orb * 1.6;
                // Samples the block half a block below the owner's feet. Air is skipped, so no
                // debris appears over gaps.
                BlockPos gp = BlockPos.containing(owner.getX() + Math.cos(t) * dist,
                        owner.getY() - 0.5, owner.getZ() + Math.sin(t) * dist);
                BlockState gs = level.getBlockState(gp);
                if (!gs.isAir()) {
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, gs),
                            gp.getX() + 0.5, gp.getY() + 1.05, gp.getZ() + 0.5,
                            0, 0.3 + rnd.nextDouble() * 0.5, 0);
                }
            }
            // An occasional ash flake rising around the owner.
            if (rnd.nextFloat() < 0.5f * det) {
                double t = rnd.nextDouble() * (float) (Math.PI * 2);
                double dist = 0.8 + rnd.nextDouble() * orb * 1.8;
                level.addParticle(ModParticles.ASH.get(),
                        owner.getX() + Math.cos(t) * dist, owner.getY() + 0.1,
                        owner.getZ() + Math.sin(t) * dist,
                        0, 0.05 + 0.05 * prog, 0);
            }

        } else if (phase == CruelSunShape.PHASE_FLIGHT) {
            float orb = me.getOrbRadius(0);
            Vec3 pos = me.position();
            Vec3 heading = me.getHeading();
            float det = detail(pos);

            // Trail: release a few glow points at the rear of the body,
            // drifting lightly away.
            for (int i = count(6f * det, rnd); i > 0; i--) {
                // Wisps start behind the center along the heading, scattered through a cube of
                // half-edge 0.7 orb radii.
                Vec3 spot = pos.subtract(heading.scale(orb * 0.6))
                        .add(scatter(rnd, orb * 0.7));
                Vec3 vel = heading.scale(-0.05).add(scatter(rnd, 0.03));
                level.addParticle(ModParticles.SUN_WISP.get(), spot.x, spot.y, spot.z,
                        vel.x, vel.y, vel.z);
            }
            // Body-surface flicker so the body isn't a dead sphere.
            flicker(level, rnd, pos, orb, 1.5f * det);
            // Darting embers: stream rushing back behind the body against
            // its direction of travel.
            for (int i = count(9f * det, rnd); i > 0; i--) {
                Vec3 spot = pos.add(scatter(rnd, orb * 0.8));
                // Embers move against the heading at 0.5 to 1.1 times its length, plus a small
                // random jitter.
                Vec3 vel = heading.scale(-0.5 - rnd.nextDouble() * 0.6)
                        .add(scatter(rnd, 0.15));
                level.addParticle(ModParticles.SUN_SPARK.get(), spot.x, spot.y, spot.z,
                        vel.x, vel.y, vel.z);
            }

        } else if (phase == CruelSunShape.PHASE_BLAST) {
            float pt = me.getPhaseTicks(0);
            float r = me.getBlastRadius();
            Vec3 center = me.position();
            float det = detail(center);

            // The impact burst runs only during the first two phase ticks. It overlaps with the
            // shockwave branch below, which also runs then.
            if (pt < 2) {
                // --- Impact: block debris thrown outward from the ground
                //     within 80% of the radius. ---
                for (int i = count(Math.min(120f, r * 5f) * det, rnd); i > 0; i--) {
                    double t = rnd.nextDouble() * (float) (Math.PI * 2);
                    double dist = rnd.nextDouble() * r * 0.8; // 0–80% of the radius
                    BlockPos gp = BlockPos.containing(center.x + Math.cos(t) * dist,
                            center.y - 1, center.z + Math.sin(t) * dist);
                    BlockState gs = level.getBlockState(gp);
                    // Starts one block under the center and steps down through at most 6 air
                    // blocks. If all of them are air, that particle is dropped.
                    int probe = 0; // search down through up to 6 air blocks
                    while (probe < 6 && gs.isAir()) {
                        gp = gp.below();
                        gs = level.getBlockState(gp);
                        probe++;
                    }
                    if (!gs.isAir()) {
                        double spd = 0.6 + rnd.nextDouble() * 1.2;
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, gs),
                                gp.getX() + 0.5, gp.getY() + 1.1, gp.getZ() + 0.5,
                                Math.cos(t) * spd, 0.4 + rnd.nextDouble() * 0.9,
                                Math.sin(t) * spd);
                    }
                }
                // Sparks rushing outward over an upper hemisphere, capped
                // at 260 and scaled by particle detail.
                for (int i = count(Math.min(260f, 80f + r * 6f) * det, rnd); i > 0; i--) {
                    Vec3 dir = scatter(rnd, 1).normalize();
                    // Flipping the y component folds the lower half of the directions upward.
                    dir = new Vec3(dir.x, Math.abs(dir.y), dir.z); // upward hemisphere
                    // Speed scales with the radius. Example: r = 20 gives 0.6 to 2.0 blocks per
                    // tick.
                    Vec3 vel = dir.scale(r * (0.03 + rnd.nextDouble() * 0.07)); // outward rush
                    level.addParticle(ModParticles.SUN_SPARK.get(), center.x, center.y + 0.5, center.z,
                            vel.x, vel.y + 0.2, vel.z);
                }
            }

            // The shockwave covers ticks 0–10. After that, settling runs until blastFade reaches
            // 0.95, and then nothing spawns.
            if (pt <= 10) {
                // Shockwave: wisps and sparks spread inside the blast front,
                // moving outward.
                float front = CruelSunShape.blastFront(r, pt);
                // Example: r = 20 gives min(70, 76) * 1.5 = 105 particles at full detail.
                for (int i = count(Math.min(70f, 16f + r * 3f) * 1.5f * det, rnd); i > 0; i--) {
                    Vec3 dir = scatter(rnd, 1).normalize();
                    // Spawns at a random fraction of the current front radius along each
                    // direction, so particles fill the expanding sphere.
                    Vec3 p = center.add(dir.scale(front * rnd.nextDouble()));
                    Vec3 vel = dir.scale(0.15 + rnd.nextDouble() * 0.35); // outward, slower
                    level.addParticle(rnd.nextBoolean() ? ModParticles.SUN_WISP.get()
                            : ModParticles.SUN_SPARK.get(), p.x, p.y, p.z, vel.x, vel.y, vel.z);
                }
            } else if (CruelSunShape.blastFade(pt) < 0.95f) {
                // --- Settling: ash and wisps over the crater, then smoke
                //     columns rising over the blast area ---
                for (int i = count((4 + r * 0.4f) * det, rnd); i > 0; i--) {
                    Vec3 spot = center.add(scatter(rnd, r * 0.8));
                    level.addParticle(rnd.nextInt(3) == 0 ? ModParticles.ASH.get()
                            : ModParticles.SUN_WISP.get(),
                            spot.x, spot.y, spot.z,
                            0, 0.04 + rnd.nextDouble() * 0.05, 0);
                }
                for (int i = count((3 + r * 0.3f) * det, rnd); i > 0; i--) {
                    double t = rnd.nextDouble() * (float) (Math.PI * 2);
                    // Taking the square root spreads points evenly over the disc of radius 0.85 r
                    // instead of bunching them near the center.
                    double rr = r * 0.85 * Math.sqrt(rnd.nextDouble()); // over the blast area
                    level.addParticle(ModParticles.SUN_WISP.get(),
                            center.x + Math.cos(t) * rr, center.y + 0.3 + rnd.nextDouble() * r * 0.25,
                            center.z + Math.sin(t) * rr,
                            0, 0.15 + rnd.nextDouble() * 0.2, 0); // rising smoke columns
                }
                // Sparks drifting down over the crater.
                for (int i = count((2 + r * 0.25f) * det, rnd); i > 0; i--) {
                    // Sparks start 0.4 to 1.0 r above the center, over a square 1.6 r wide, and
                    // fall slowly.
                    Vec3 p = center.add((rnd.nextDouble() - 0.5) * r * 1.6,
                            r * (0.4 + rnd.nextDouble() * 0.6),
                            (rnd.nextDouble() - 0.5) * r * 1.6);
                    level.addParticle(ModParticles.SUN_SPARK.get(), p.x, p.y, p.z,
                            (rnd.nextDouble() - 0.5) * 0.04, -0.12 - rnd.nextDouble() * 0.1,
                            (rnd.nextDouble() - 0.5) * 0.04);
                }
                // Occasional ash rising from below the blast center.
                if (rnd.nextFloat() < 0.6f * det) {
                    // Starts 0.2 r below the center, within a square r wide, and rises.
                    Vec3 p = center.add((rnd.nextDouble() - 0.5) * r,
                            -r * 0.2, (rnd.nextDouble() - 0.5) * r);
                    // force=true so it is shown regardless of particle settings
                    level.addParticle(ModParticles.ASH.get(), true,
                            p.x, p.y, p.z, 0, 0.08 + rnd.nextDouble() * 0.06, 0);
                }
            }
        }
    }

    /** Wisps just outside the orb surface and sparks shooting off it. */
    private static void flicker(Level level, RandomSource rnd, Vec3 center,
                                float orb, float det) {
        // Wisps sit 5% outside the surface and drift slowly outward.
        for (int i = count(det * 0.5f, rnd); i > 0; i--) { // loose wisps at the surface
            Vec3 dir = scatter(rnd, 1).normalize();
            Vec3 pos = center.add(dir.scale(orb * 1.05));
            Vec3 vel = dir.scale(0.08 + rnd.nextDouble() * 0.12);
            level.addParticle(ModParticles.SUN_WISP.get(), pos.x, pos.y, pos.z,
                    vel.x, vel.y, vel.z);
        }
        // Sparks start on the surface and leave at roughly two to four times the wisp speed.
        for (int i = count(det * 0.4f, rnd); i > 0; i--) { // sparks shooting off
            Vec3 dir = scatter(rnd, 1).normalize();
            Vec3 pos = center.add(dir.scale(orb));
            Vec3 vel = dir.scale(0.25 + rnd.nextDouble() * 0.45);
            level.addParticle(ModParticles.SUN_SPARK.get(), pos.x, pos.y, pos.z,
                    vel.x, vel.y, vel.z);
        }
    }

    /** Random point within a cube of half-edge {@code s}. */
    private static Vec3 scatter(RandomSource rnd, double s) {
        // Each axis is drawn independently and uniformly from [-s, s).
        return new Vec3((rnd.nextDouble() - 0.5) * 2 * s,
                (rnd.nextDouble() - 0.5) * 2 * s,
                (rnd.nextDouble() - 0.5) * 2 * s);
    }
}
