/*
 * Drives the client-only particles, dynamic lights and ground crater for one disintegration
 * effect, and is called once per tick with the effect's age t. The phase comes from comparing t
 * with the shape's release, fadeStart and lifetime: swirling motes before release, then a one-off
 * burst and crater build, then a continuous beam stream, then thinning dust. The crater is kept on
 * the entity so later ticks and restore can reach it. Particle counts pass through amount, scaled
 * by the configured particle density.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.Crater;
import com.oblelin.entity.DisintegrationEntity;
import com.oblelin.entity.DisintegrationShape;
import com.oblelin.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client-side presentation of the disintegration laser's phases. */
public final class DisintegrationVisuals {
    private DisintegrationVisuals() {}

    /**
     * The early return at the end of the formation branch means crater building, bursts and the
     * beam only run once t reaches shape.release().
     */
    public static void tick(DisintegrationEntity effect, DisintegrationShape shape, int t) {
        Level level = effect.level();
        RandomSource random = level.random;
        double scale = ClientConfig.particleDensity();
        Vec3 base = effect.position();
        float height = shape.circleHeight;
        // Radius of the ring drawn at circle height, 20% wider than the impact area, so
        // impactRadius 5 gives 6.
        float ringRadius = shape.impactRadius * 1.2f;

        // Lights are refreshed only every fourth tick, and not on the last tick, because restore
        // at the end of that same call clears them.
        if (t % 4 == 0 && t < shape.lifetime() - 1) updateLights(effect, shape, t);

        if (t < shape.release()) {
            // --- Formation: motes swirl around the light circle ---
            float p = (float) t / shape.formation;
            // Expected motes grow with formation progress p from 1.5 to 7.5 per tick before
            // density scaling; at p = 0.5 and density 1 that is 4.5.
            int motes = amount(random, scale * (1.5 + 6.0f * p));
            for (int i = motes; i > 0; i--) {
                double ang = random.nextDouble() * Math.PI * 2;
                double r = ringRadius * (0.55 + random.nextDouble() * 0.45);
                double x = base.x + Math.cos(ang) * r;
                double z = base.z + Math.sin(ang) * r;
                double y = base.y + height + (random.nextDouble() - 0.5) * 0.6;
                double speed = 0.08 + 0.12 * p;
                // Velocity is the tangent (-sin, cos) times speed plus a small inward radial pull
                // of 0.04, so motes spiral around and toward the axis while sinking faster as p
                // rises.
                level.addParticle(ModParticles.MOTE.get(), x, y, z,
                        -Math.sin(ang) * speed - Math.cos(ang) * 0.04,
                        -0.05 - 0.25 * p * random.nextDouble(),
                        Math.cos(ang) * speed - Math.sin(ang) * 0.04);
            }
            // At most one spark per tick, with chance 0.6 times density, placed exactly on the
            // ring.
            if (random.nextFloat() < scale * 0.6) {
                double ang = random.nextDouble() * Math.PI * 2;
                level.addParticle(ModParticles.SPARK.get(),
                        base.x + Math.cos(ang) * ringRadius,
                        base.y + height,
                        base.z + Math.sin(ang) * ringRadius,
                        0, 0, 0);
            }
            // In the last 45% of formation, dust rises at 0.6–1.2 times the impact radius; its
            // horizontal speed points inward and scales with r, so at r = 5 it moves 0.25 per tick
            // toward the centre.
            if (p > 0.55) {
                int dust = amount(random, scale * 4 * p);
                for (int i = dust; i > 0; i--) {
                    double ang = random.nextDouble() * Math.PI * 2;
                    double r = shape.impactRadius * (0.6 + random.nextDouble() * 0.6);
                    level.addParticle(ModParticles.MOTE.get(),
                            base.x + Math.cos(ang) * r,
                            base.y + 0.2,
                            base.z + Math.sin(ang) * r,
                            -Math.cos(ang) * r * 0.05,
                            0.02 + random.nextDouble() * 0.06,
                            -Math.sin(ang) * r * 0.05);
                }
            }
            return;
        }

        // A null crater marks the first tick past release; the crater is built once and kept. It
        // is built before burst because burst reads its columns, and if this tick arrives more
        // than two ticks after release the burst is skipped.
        if (effect.crater == null) {
            effect.crater = buildCrater(effect, shape);
            if (t <= shape.release() + 2) burst(effect, shape, random, scale);
        }

        if (t < shape.fadeStart()) {
            // --- Shooting: continuous beam stream ---
            int beam = amount(random, scale * 7);
            for (int i = beam; i > 0; i--) {
                double ang = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area instead of bunching them at the centre.
                double r = shape.beamRadius * Math.sqrt(random.nextDouble()) * 1.1;
                level.addParticle(ModParticles.MOTE.get(),
                        base.x + Math.cos(ang) * r,
                        base.y + random.nextDouble() * 4.0,
                        base.z + Math.sin(ang) * r,
                        0, 0.6 + random.nextDouble() * 0.8, 0);
            }
            int hot = amount(random, scale * 2);
            for (int i = hot; i > 0; i--) {
                double ang = random.nextDouble() * Math.PI * 2;
                // Sparks sit on a fixed ring at 1.35 times the beam radius, at any height up to
                // the circle.
                double r = shape.beamRadius * 1.35;
                level.addParticle(ModParticles.SPARK.get(),
                        base.x + Math.cos(ang) * r,
                        base.y + random.nextDouble() * height,
                        base.z + Math.sin(ang) * r,
                        0, 0.1, 0);
            }
            // Low haze at 0.7–1.1 times the impact radius drifts outward at 0.08 per tick.
            int haze = amount(random, scale * 1.5);
            for (int i = haze; i > 0; i--) {
                double ang = random.nextDouble() * Math.PI * 2;
                double r = shape.impactRadius * (0.7 + random.nextDouble() * 0.4);
                level.addParticle(ModParticles.DUST.get(),
                        base.x + Math.cos(ang) * r,
                        base.y + 0.3,
                        base.z + Math.sin(ang) * r,
                        Math.cos(ang) * 0.08, 0.02, Math.sin(ang) * 0.08);
            }
        } else if (t < shape.lifetime()) {
            // --- Vanishing: the beam dissolves, dust settles ---
            float fade = 1.0f - (float) (t - shape.fadeStart()) / (shape.lifetime() - shape.fadeStart());
            // fade falls from 1 at fadeStart toward 0 at lifetime; with fadeStart 100, lifetime
            // 140 and t 120 it is 0.5, so expected dust is 1.75 times density.
            int dust = amount(random, scale * 3.5 * fade);
            for (int i = dust; i > 0; i--) {
                double ang = random.nextDouble() * Math.PI * 2;
                double r = shape.impactRadius * Math.sqrt(random.nextDouble()) * 0.9;
                level.addParticle(ModParticles.MOTE.get(),
                        base.x + Math.cos(ang) * r,
                        base.y + 0.15,
                        base.z + Math.sin(ang) * r,
                        (random.nextDouble() - 0.5) * 0.02, 0.03 + random.nextDouble() * 0.06,
                        (random.nextDouble() - 0.5) * 0.02);
            }
            if (random.nextFloat() < scale * 0.4 * fade) {
                double ang = random.nextDouble() * Math.PI * 2;
                double r = shape.impactRadius * random.nextDouble();
                level.addParticle(ModParticles.DUST.get(),
                        base.x + Math.cos(ang) * r,
                        base.y + 0.2,
                        base.z + Math.sin(ang) * r,
                        0, 0.01, 0);
            }
        }

        // This runs on every call from lifetime - 1 on, so restore may be reached more than once
        // if ticking continues.
        if (t >= shape.lifetime() - 1) restore(effect);
    }

    /**
     * Counts grow with the shape's level: at level 1 and density 1 the expected numbers are 85
     * dust, 50 shards, 70 glow sparks and 42 block fragments.
     */
    private static void burst(DisintegrationEntity effect, DisintegrationShape shape, RandomSource random, double scale) {
        Level level = effect.level();
        Vec3 base = effect.position();
        // The spell level; level already holds the Level.
        int spellLevel = shape.level;
        int dust = amount(random, scale * (60 + 25 * spellLevel));
        for (int i = dust; i > 0; i--) {
            double ang = random.nextDouble() * Math.PI * 2;
            // Dust starts on the beam's edge and flies outward at 0.35–0.95 per tick.
            double out = 0.35 + random.nextDouble() * 0.6;
            level.addParticle(ModParticles.DUST.get(),
                    base.x + Math.cos(ang) * shape.beamRadius,
                    base.y + 0.2 + random.nextDouble(),
                    base.z + Math.sin(ang) * shape.beamRadius,
                    Math.cos(ang) * out, 0.02 + random.nextDouble() * 0.08, Math.sin(ang) * out);
        }
        int shards = amount(random, scale * (35 + 15 * spellLevel));
        for (int i = shards; i > 0; i--) {
            double ang = random.nextDouble() * Math.PI * 2;
            double out = 0.15 + random.nextDouble() * 0.45;
            // Shards start at a random fraction of the beam radius and are thrown mostly upward.
            level.addParticle(ModParticles.SHARD.get(),
                    base.x + Math.cos(ang) * shape.beamRadius * random.nextDouble(),
                    base.y + 0.3,
                    base.z + Math.sin(ang) * shape.beamRadius * random.nextDouble(),
                    Math.cos(ang) * out, 0.35 + random.nextDouble() * 0.55, Math.sin(ang) * out);
        }
        int glow = amount(random, scale * (50 + 20 * spellLevel));
        for (int i = glow; i > 0; i--) {
            double ang = random.nextDouble() * Math.PI * 2;
            double out = random.nextDouble() * 0.5;
            // Glow sparks all rise from the beam axis, 0.5–2.5 above the base.
            level.addParticle(ModParticles.SPARK.get(),
                    base.x,
                    base.y + 0.5 + random.nextDouble() * 2.0,
                    base.z,
                    Math.cos(ang) * out, 0.3 + random.nextDouble() * 1.1, Math.sin(ang) * out);
        }
        // Ground fragments thrown outward from the crater columns.
        Crater crater = effect.crater;
        if (crater != null && !crater.columns.isEmpty()) {
            int cloud = amount(random, scale * (30 + 12 * spellLevel));
            for (int i = cloud; i > 0; i--) {
                // Columns are picked with replacement, so one column can yield several fragments.
                Crater.Column column = crater.columns.get(random.nextInt(crater.columns.size()));
                BlockState state = level.getBlockState(
                        BlockPos.containing(column.x() + 0.5, column.top() - 0.5, column.z() + 0.5));
                // Fragments copy the real block just below the column top; air is skipped, so
                // fewer than the expected count may appear.
                if (state.isAir()) continue;
                ParticleOptions fragment = new BlockParticleOption(ParticleTypes.BLOCK, state);
                double ox = column.x() + 0.5 - base.x;
                double oz = column.z() + 0.5 - base.z;
                // span is clamped to 0.5 so columns at the centre don't divide by almost zero; for
                // ox 3 and oz 4, span is 5 and the outward speed is 0.24 and 0.32.
                double span = Math.max(0.5, Math.sqrt(ox * ox + oz * oz));
                level.addParticle(fragment,
                        column.x() + random.nextDouble(),
                        column.top() + 0.1,
                        column.z() + random.nextDouble(),
                        ox / span * 0.4, 0.3 + random.nextDouble() * 0.4, oz / span * 0.4);
            }
        }
    }

    private static Crater buildCrater(DisintegrationEntity effect, DisintegrationShape shape) {
        Vec3 base = effect.position();
        // Scan reach covers the impact radius plus margin: impactRadius 5 gives ceil(5.25) + 1 =
        // 7.
        int reach = Mth.ceil(shape.impactRadius * 1.05f) + 1;
        Crater crater = GroundVisuals.scan(effect.level(), effect.blockPosition(),
                reach, shape.impactRadius * 0.92, ClientConfig.hideVegetation());
        // Seeding from the entity id gives the same rock layout every time the crater is built for
        // this entity.
        RandomSource random = RandomSource.create(effect.getId() * 31L + 7L);
        // 14 rocks at level 1, plus 10 for each further level.
        int count = 14 + 10 * (shape.level - 1);
        // Stops at once on an empty crater, since closest needs a column to anchor to.
        for (int i = 0; i < count && !crater.columns.isEmpty(); i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            double r = shape.impactRadius * 0.85 * Math.sqrt(random.nextDouble());
            double x = base.x + Math.cos(ang) * r;
            double z = base.z + Math.sin(ang) * r;
            Crater.Column anchor = GroundVisuals.closest(crater, x, z);
            // Size is 0.14 plus up to 0.3, shrinking toward the rim: with r 4 and impactRadius 5
            // the factor is 1 - 4/6 × 0.5 ≈ 0.67, so at most 0.2 is added.
            float size = (float) (0.14 + random.nextDouble() * 0.3 * (1.0 - r / (shape.impactRadius + 1f) * 0.5));
            // Each rock sits a quarter of its size above its anchor column's top, with random yaw
            // 0–360, tilts of ±25, and the anchor's light.
            crater.rocks.add(new Crater.Rock(
                    (float) x, anchor.top() + size * 0.25f, (float) z, size,
                    random.nextFloat() * 360,
                    random.nextFloat() * 50 - 25,
                    random.nextFloat() * 50 - 25,
                    anchor.light()));
        }
        return crater;
    }

    /** Clears the lights and restores the ground hidden by the crater. */
    public static void restore(DisintegrationEntity effect) {
        GroundVisuals.clearLights(effect);
        GroundVisuals.restore(effect.level(), effect.crater);
    }

    /** The light emitted at each age. */
    private static int lightLevel(DisintegrationShape shape, int t) {
        if (t < shape.release()) {
            float p = (float) t / shape.formation;
            if (p < 0.4f) return 0;
            // Dark for the first 40% of formation, then ramps from 6 to 12; at p = 0.7 it gives 6
            // + round(3) = 9.
            return 6 + Math.round(6.0f * (p - 0.4f) / 0.6f);
        }
        if (t < shape.fadeStart()) return 15;
        if (t < shape.fadeEnd()) return 12;
        // After fadeEnd the light stays at 6 for 45% of the aftermath, then goes out.
        if (t < shape.fadeEnd() + shape.aftermath * 0.45f) return 6;
        return 0;
    }

    private static void updateLights(DisintegrationEntity effect, DisintegrationShape shape, int t) {
        // With dynamic light off nothing is set; clearing is still left to restore.
        if (!ClientConfig.dynamicLight()) return;
        BlockPos origin = effect.blockPosition();
        List<BlockPos> spots = new ArrayList<>();
        // A column of lights up to the circle's height.
        int barH = (int) Math.ceil(shape.circleHeight);
        // One light every four blocks from 1 up to ceil(circleHeight); height 9 gives y = 1, 5 and
        // 9.
        for (int y = 1; y <= barH; y += 4) spots.add(origin.above(y));
        // Once the beam is released, the ground around it is lit along a ring.
        int ring = t < shape.release() ? 0 : 8;
        for (int i = 0; i < ring; i++) {
            double ang = 2 * Math.PI * i / ring;
            spots.add(BlockPos.containing(
                    origin.getX() + 0.5 + Math.cos(ang) * shape.beamRadius * 1.1,
                    origin.getY() + 1,
                    origin.getZ() + 0.5 + Math.sin(ang) * shape.beamRadius * 1.1));
        }
        GroundVisuals.setLights(effect, lightLevel(shape, t), spots);
    }

    private static int amount(RandomSource random, double expected) {
        // The expected value already includes density scaling; GroundVisuals.amount turns it into
        // a whole count.
        return GroundVisuals.amount(random, expected);
    }
}
