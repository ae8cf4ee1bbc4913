/*
 * Drives every client-side effect of a beam entity from a single per-tick entry point, tick, which
 * picks a phase by comparing the entity's age against the shape's timeline: charging, running
 * until beamEnd, one detonation tick at beamEnd, a fading stretch until fadeEnd, a smouldering
 * aftermath, and a final restore from lifetime minus one. While the beam runs, the ground under it
 * is sampled into the entity's Crater as strips. At the blast, a disc of columns is added. Dust,
 * embers and ash are later drawn from those samples. State carried between ticks lives on the
 * entity in trenchFrom, trench, scanned, blastAt and blastSize, so these methods assume the same
 * entity instance is passed every tick.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.Crater;
import com.oblelin.entity.KamehamehaEntity;
import com.oblelin.entity.KamehamehaShape;
import com.oblelin.registry.ModParticles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Client-side particle effects and crater drawing. */
public final class KamehamehaVisuals {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private KamehamehaVisuals() {}

    /**
     * Called once per client tick with the beam's age; the branches below are ordered so that
     * exactly one phase body runs per tick, and the restore check at the end can run alongside it.
     */
    public static void tick(KamehamehaEntity beam, KamehamehaShape shape, int age) {
        Level level = beam.level();
        RandomSource random = level.random;
        double density = ClientConfig.particleDensity();
        LivingEntity caster = beam.getCaster();
        // Reference comparison with the local player; a null caster always yields false, so HUD
        // and camera calls are skipped for other players' beams.
        boolean isMine = caster != null && caster == Minecraft.getInstance().player;

        if (beam.isCharging()) {
            // Fraction of the charge time elapsed, for example age 10 of 40 charge ticks gives
            // 0.25; the clamp holds it at 1 once age passes the charge time.
            float charge = Mth.clamp((float) age / beam.getChargeTicks(), 0.0F, 1.0F);
            if (isMine) {
                ChantHud.charging(charge);
                // Smoothstep 3c² − 2c³ eases the camera in: charge 0.25 gives about 0.156 and 0.5
                // gives 0.5, so the camera request peaks at 0.6 at full charge.
                float swell = charge * charge * (3.0F - 2.0F * charge);
                KamehamehaCamera.want(0.6F * swell);
            }
            charge(beam, level, random, density, caster, charge, age);
            return;
        }

        Vec3 muzzle = beam.position();
        Vec3 aim = beam.getAim();
        float reach = shape.head(age, beam.getReach());

        if (isMine && age < shape.fadeEnd()) {
            // Full camera strength while the beam runs, then a linear fall over 34 ticks; for
            // example beamEnd + 17 gives 1 − 17/34 = 0.5, and the float divisor keeps the division
            // fractional.
            KamehamehaCamera.want(age < shape.beamEnd()
                    ? 1.0F : 1.0F - (age - shape.beamEnd()) / 34.0F);
        }

        // One-time firing effects run on the first tick after charging, and only if that tick is
        // within 15 ticks of release. A client that first sees the beam later skips the HUD,
        // sound, shake and muzzle burst, and instead gets only the bare setup below.
        if (beam.trenchFrom == null && age <= shape.release() + 15) {
            beam.trenchFrom = muzzle;
            beam.trench = new Crater();
            if (isMine) {
                ChantHud.fire();
            }
            Minecraft.getInstance().getSoundManager().play(new KamehamehaBeamSound(beam));
            // A full kick within 28 blocks of the muzzle, and a weaker 0.4 kick from anywhere
            // else.
            ScreenShake.kick(near(muzzle, 28.0) ? 1.0F : 0.4F);
            muzzleBurst(level, random, density, muzzle, aim);
        }

        // Ensures a trench exists even when the firing window above was missed, because cut and
        // crater both read trenchFrom and trench.
        if (beam.trenchFrom == null) {
            beam.trenchFrom = muzzle;
            beam.trench = new Crater();
        }

        if (age < shape.beamEnd()) {
            cut(beam, level, shape, aim, reach);
            running(beam, level, random, density, shape, muzzle, aim, reach, age, caster);
            // Light spots are rebuilt every fifth tick rather than every tick, at full level 15.
            if (age % 5 == 0) {
                lights(beam, muzzle, aim, reach, 15);
            }
            // Continuous shake scales with how close the player's eye is to the beam segment,
            // reaching zero at 26 blocks.
            float closeness = closeness(muzzle, aim, reach, 26.0);
            ScreenShake.hold(0.16F * closeness);
        } else if (age == shape.beamEnd()) {
            // The blast point is the beam head: muzzle plus aim scaled by the current reach.
            Vec3 blast = muzzle.add(aim.scale(reach));
            detonate(beam, level, random, density, shape, blast, aim);
            crater(beam, level, shape, blast);
            // Shake uses whichever is larger: closeness to the beam within 40 blocks, or a flat
            // 0.7 when within 48 blocks of the blast point.
            float closeness = Math.max(closeness(muzzle, aim, reach, 40.0),
                    near(blast, 48.0) ? 0.7F : 0.0F);
            ScreenShake.kick(1.5F * closeness);
        } else if (age < shape.fadeEnd()) {
            if (age % 3 == 0) {
                // Light dims with integer arithmetic over the fade; beamEnd + 17 gives 15 − 204/34
                // = 9, and beamEnd + 34 gives 3.
                lights(beam, muzzle, aim, reach, 15 - (age - shape.beamEnd()) * 12 / 34);
            }
        } else if (age < shape.lifetime() - 1) {
            if (age == shape.fadeEnd()) {
                // Lights are cleared once on entering the aftermath; no new light spots are set
                // after this point.
                GroundVisuals.clearLights(beam);
            }
            // Progress through the aftermath as a fraction; with aftermath 100 and age fadeEnd +
            // 25 it is 0.25, so strength is 0.75 and the embers thin out linearly.
            float progress = (float) (age - shape.fadeEnd()) / shape.aftermath;
            float strength = 1.0F - progress;
            smoulder(beam, level, random, density, strength);
        }

        // Restore runs on the last tick and again on any later tick the entity survives.
        if (age >= shape.lifetime() - 1) {
            restore(beam);
        }
    }

    // ───────────────────── Charging ─────────────────────

    private static void charge(KamehamehaEntity beam, Level level, RandomSource random,
                               double density, LivingEntity caster, float charge, int age) {
        // Charging effects centred on the beam's own position: inward-drifting ki, bolts, ground
        // debris under the caster, rising streamers, a growing light, and faint shake.
        Vec3 hand = beam.position();

        // Particles start on a shell 1.6 to 4.2 blocks out, with velocity pointing back toward the
        // hand. The pull grows from 0.11 to 0.16 as charge fills, and the count grows with charge.
        for (int i = GroundVisuals.amount(random, density * (2.0F + 9.0F * charge)); i > 0; i--) {
            Vec3 shell = onSphere(random).scale(1.6 + random.nextDouble() * 2.6);
            double pull = 0.11 + 0.05 * charge;
            level.addParticle(ModParticles.KI.get(),
                    hand.x + shell.x, hand.y + shell.y, hand.z + shell.z,
                    -shell.x * pull, -shell.y * pull, -shell.z * pull);
        }

        // A per-tick chance for one bolt; with density 1 at full charge the product is 1.15, so
        // one spawns every tick.
        if (random.nextFloat() < density * (0.25 + 0.9 * charge)) {
            Vec3 orb = onSphere(random).scale(0.25 + random.nextDouble() * 0.5);
            level.addParticle(ModParticles.KI_BOLT.get(),
                    hand.x + orb.x, hand.y + orb.y, hand.z + orb.z, 0, 0, 0);
        }

        if (caster != null) {
            Vec3 feet = caster.position();
            // A NaN result is treated as no ground near the caster's feet, which suppresses
            // pebbles and dust.
            float ground = GroundVisuals.surface(level,
                    Mth.floor(feet.x), Mth.floor(feet.z),
                    Mth.floor(feet.y + 0.5), 4);
            // Counts as standing on the ground only within 2.5 blocks above the found surface.
            boolean standingOnIt = !Float.isNaN(ground) && feet.y - ground < 2.5;

            if (standingOnIt) {
                int pebbles = GroundVisuals.amount(random, density * (0.5 + 2.2 * charge));
                for (int i = pebbles; i > 0; i--) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    // Pebbles rise from a ring 0.9 to 4.1 blocks around the feet, lifting faster
                    // as charge grows.
                    double r = 0.9 + random.nextDouble() * 3.2;
                    level.addParticle(ModParticles.PEBBLE.get(),
                            feet.x + Math.cos(a) * r, ground + 0.05, feet.z + Math.sin(a) * r,
                            (random.nextDouble() - 0.5) * 0.01,
                            0.03 + random.nextDouble() * 0.05 * (0.5 + charge),
                            (random.nextDouble() - 0.5) * 0.01);
                }
                int dust = GroundVisuals.amount(random, density * (0.08 + 0.3 * charge));
                for (int i = dust; i > 0; i--) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    double r = 0.7 + random.nextDouble() * 0.8;
                    // Dust spawns 0.7 to 1.5 blocks out and is pushed radially outward, faster at
                    // higher charge.
                    double push = 0.12 + 0.16 * charge;
                    level.addParticle(ModParticles.DUST.get(),
                            feet.x + Math.cos(a) * r, ground + 0.1, feet.z + Math.sin(a) * r,
                            Math.cos(a) * push, 0.01, Math.sin(a) * push);
                }
            }

            // Streamers rise from a tight ring around the feet whether or not ground was found.
            int streamers = GroundVisuals.amount(random, density * (0.8 + 2.4 * charge));
            for (int i = streamers; i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = 0.55 + random.nextDouble() * 0.35;
                level.addParticle(ModParticles.KI.get(),
                        feet.x + Math.cos(a) * r, feet.y + random.nextDouble() * 0.6,
                        feet.z + Math.sin(a) * r,
                        0, 0.16 + random.nextDouble() * 0.14, 0);
            }
        }

        // Every third tick the old light is cleared before a new one is set one block above the
        // beam, at level 6 rising to 15 at full charge.
        if (age % 3 == 0 && ClientConfig.dynamicLight()) {
            GroundVisuals.clearLights(beam);
            GroundVisuals.setLights(beam, 6 + Math.round(9.0F * charge),
                    List.of(beam.blockPosition().above()));
        }

        // Shake applies only when the local player is within 12 blocks of the hand.
        ScreenShake.hold(0.05F * charge * (near(hand, 12.0) ? 1.0F : 0.0F));
    }

    private static void muzzleBurst(Level level, RandomSource random, double density,
                                    Vec3 hand, Vec3 aim) {
        // A one-off spray at release, with about 70 particles scaled by density.
        for (int i = GroundVisuals.amount(random, density * 70.0); i > 0; i--) {
            Vec3 raw = onSphere(random);
            // Removing the component along aim leaves a sideways direction. A forward push of 0 to
            // 0.6 along aim is then added, so the spray fans out as a ring leaning forward.
            Vec3 blown = raw.subtract(aim.scale(raw.dot(aim)))
                    .add(aim.scale(random.nextDouble() * 0.6));
            double speed = 0.4 + random.nextDouble() * 0.9;
            // Every particle starts 1.2 blocks ahead of the hand along aim.
            Vec3 at = hand.add(aim.scale(1.2));
            level.addParticle(ModParticles.KI.get(), at.x, at.y, at.z,
                    blown.x * speed, blown.y * speed, blown.z * speed);
        }
    }

    // ───────────────────── The cutting stage ─────────────────────

    private static void cut(KamehamehaEntity beam, Level level, KamehamehaShape shape,
                            Vec3 aim, float reach) {
        // Samples the ground under the beam in half-block steps from beam.scanned up to the
        // current reach. Because scanned persists on the entity, each tick only processes the
        // length gained since the last call, and each accepted column becomes a Strip.
        Vec3 muzzle = beam.trenchFrom;
        Crater trench = beam.trench;
        double flat = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // A horizontal length under 0.2 means the aim is nearly vertical, and dividing by it would
        // give an unstable sideways vector, so no trench is cut.
        if (trench == null || flat < 0.2) {
            return;
        }
        // Horizontal unit vector perpendicular to the aim, used to step across the trench width.
        Vec3 across = new Vec3(-aim.z / flat, 0, aim.x / flat);

        float radius = shape.radius;
        // Half-width in blocks; for radius 2, half is ceil(2.4) = 3, so k runs from −6 to 6 and
        // offsets span −3 to 3 in half-block steps.
        int half = Mth.ceil(radius * 1.2F);
        boolean hidePlants = ClientConfig.hideVegetation();
        // Rebuilt from existing strips every call, so a column accepted on an earlier tick is
        // never added twice.
        Set<Long> already = seenColumns(trench);
        // Seeded from the entity id and the current strip count, so rock placement follows from
        // the beam and its progress rather than the shared level random.
        RandomSource stones = RandomSource.create(beam.getId() * 131L + trench.strips.size());

        while (beam.scanned < reach) {
            float along = beam.scanned;
            beam.scanned += 0.5F;
            Vec3 spine = muzzle.add(aim.scale(along));

            for (int k = -half * 2; k <= half * 2; k++) {
                double off = k * 0.5;
                int bx = Mth.floor(spine.x + across.x * off);
                int bz = Mth.floor(spine.z + across.z * off);
                // Set.add returns false for a column already seen in this or earlier passes.
                if (!already.add(BlockPos.asLong(bx, 0, bz))) {
                    continue;
                }
                // The ground search window starts at floor(spine.y + radius) and spans
                // ceil(2·radius + 3) blocks; NaN means no surface was found.
                float ground = GroundVisuals.surface(level, bx, bz,
                        Mth.floor(spine.y + radius), Mth.ceil(radius * 2.0F + 3.0F));
                if (Float.isNaN(ground)) {
                    continue;
                }

                // Positive aboveGround means the beam spine is above the ground.
                double aboveGround = spine.y - ground;
                // Signed sideways offset of the column centre, normalised so that ±1 marks the
                // trench edge at 1.15 radii.
                double t = ((bx + 0.5 - spine.x) * across.x + (bz + 0.5 - spine.z) * across.z)
                        / (radius * 1.15);
                // Semicircular cross-section: at t = 0 with radius 2 the depth is 2.9, and at t =
                // 0.6 it is 0.8·2 + 0.9 = 2.5.
                double depth = Math.sqrt(Math.max(0, 1.0 - t * t)) * radius + 0.9;

                // Columns are skipped when they lie outside the width, when the beam passes too
                // high above them, or when the ground is more than one radius above the spine.
                if (Math.abs(t) > 1.0 || aboveGround > depth || aboveGround < -radius) {
                    continue;
                }
                // Strength is the product of how deep the beam sits below its allowed depth,
                // floored at 0.15, and a ramp along the beam that is 0 before 1.5 blocks and
                // reaches 1 at 8.5 blocks; for example, along 5 gives 0.5.
                float fade = (float) Mth.clamp(
                        (depth - aboveGround) / 1.4, 0.15, 1.0)
                        * (float) Mth.clamp((along - 1.5) / 7.0, 0.0, 1.0);
                if (fade <= 0.02F) {
                    // Faint columns are removed from the seen set so that a later spine step in
                    // the same call, with a larger along, can try them again.
                    already.remove(BlockPos.asLong(bx, 0, bz));
                    continue;
                }

                // The packed light at the surface is captured now and stored with the strip and
                // rocks.
                int light = LevelRenderer.getLightColor(level,
                        BlockPos.containing(bx + 0.5, ground + 0.1, bz + 0.5));
                trench.strips.add(new Crater.Strip(bx, bz, ground, light, (float) t, along, fade));

                if (hidePlants) {
                    GroundVisuals.hidePlants(level, trench, bx, bz, ground);
                }
                // Rocks appear only toward the trench edges, with |t| above 0.62. The chance is
                // 0.16 scaled by fade, each rock is sized 0.14 to 0.44 with a random yaw, and it
                // has tilts of ±25 degrees.
                if (Math.abs(t) > 0.62 && stones.nextFloat() < 0.16 * fade) {
                    float size = 0.14F + stones.nextFloat() * 0.30F;
                    trench.rocks.add(new Crater.Rock(bx + stones.nextFloat(),
                            ground + size * 0.25F, bz + stones.nextFloat(), size,
                            stones.nextFloat() * 360.0F,
                            stones.nextFloat() * 50.0F - 25.0F, stones.nextFloat() * 50.0F - 25.0F,
                            light));
                }
            }
        }
    }

    /**
     * At detonation, fills a disc around the blast point with Column samples in the existing
     * trench, plus rocks and hidden plants. The disc radius is 2.7 times the shape radius.
     */
    private static void crater(KamehamehaEntity beam, Level level, KamehamehaShape shape, Vec3 blast) {
        Crater trench = beam.trench;
        float radius = shape.radius * 2.7F;
        float ground = GroundVisuals.surface(level,
                Mth.floor(blast.x), Mth.floor(blast.z),
                Mth.floor(blast.y + shape.radius), Mth.ceil(shape.radius * 2.0F + 4.0F));
        // No crater is made without a trench, without ground, or when the blast is more than
        // radius + 2 above the ground, and in those cases blastAt and blastSize stay unset.
        if (trench == null || Float.isNaN(ground) || blast.y - ground > shape.radius + 2.0F) {
            return;
        }
        // The blast point is stored at ground height rather than at beam height.
        beam.blastAt = new Vec3(blast.x, ground, blast.z);
        beam.blastSize = radius;

        boolean hidePlants = ClientConfig.hideVegetation();
        RandomSource stones = RandomSource.create(beam.getId() * 977L + 3L);
        int reach = Mth.ceil(radius);
        int cx = Mth.floor(blast.x), cz = Mth.floor(blast.z);

        // A square loop filtered to a circle with half a block of slack; radius 5.4 gives reach 6
        // and keeps offsets up to 5.9 from the centre.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double from = Math.sqrt(dx * dx + dz * dz);
                if (from > radius + 0.5) {
                    continue;
                }
                int bx = cx + dx, bz = cz + dz;
                // Each column looks for its own surface in a 9-block window starting four blocks
                // above the blast ground, so uneven terrain inside the disc is followed.
                float top = GroundVisuals.surface(level, bx, bz, Mth.floor(ground + 4.0F), 9);
                if (Float.isNaN(top)) {
                    continue;
                }

                int light = LevelRenderer.getLightColor(level,
                        BlockPos.containing(bx + 0.5, top + 0.1, bz + 0.5));
                trench.columns.add(new Crater.Column(bx, bz, top, light));

                // Plants are hidden only within 90 percent of the radius, leaving the rim
                // untouched.
                if (hidePlants && from < radius * 0.9) {
                    GroundVisuals.hidePlants(level, trench, bx, bz, top);
                }

                // Rocks have a 10 percent chance per column inside 85 percent of the radius, drawn
                // from a separately seeded random.
                if (from < radius * 0.85 && stones.nextFloat() < 0.10F) {
                    float size = 0.16F + stones.nextFloat() * 0.42F;
                    trench.rocks.add(new Crater.Rock(bx + stones.nextFloat(),
                            top + size * 0.25F, bz + stones.nextFloat(), size,
                            stones.nextFloat() * 360.0F,
                            stones.nextFloat() * 50.0F - 25.0F, stones.nextFloat() * 50.0F - 25.0F,
                            light));
                }
            }
        }
    }

    /**
     * The y coordinate is fixed at 0, so the key identifies an x/z column only.
     */
    private static Set<Long> seenColumns(Crater trench) {
        Set<Long> seen = new HashSet<>();
        for (Crater.Strip strip : trench.strips) {
            seen.add(BlockPos.asLong(strip.x(), 0, strip.z()));
        }
        return seen;
    }

    // ─────────────── The beam still running ───────────────

    private static void running(KamehamehaEntity beam, Level level, RandomSource random,
                                double density, KamehamehaShape shape, Vec3 muzzle, Vec3 aim,
                                float reach, int age, LivingEntity caster) {
        // The beam radius swells with age, and side and up form a basis perpendicular to the aim
        // for placing particles around the beam.
        float radius = shape.radius * shape.swelling(age);
        Vec3 side = perpendicular(aim);
        Vec3 up = aim.cross(side);

        // Ki spawns on the beam's surface from 2 blocks out to the head, moving outward and
        // forward. Math.max keeps the range positive when reach is under 2, and the count grows
        // with reach.
        for (int i = GroundVisuals.amount(random, density * (3.0 + reach * 0.22)); i > 0; i--) {
            double ride = 2.0 + random.nextDouble() * Math.max(0.1, reach - 2.0F);
            double a = random.nextDouble() * Math.PI * 2.0;
            Vec3 out = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 at = muzzle.add(aim.scale(ride)).add(out.scale(radius * 0.95));
            level.addParticle(ModParticles.KI.get(), at.x, at.y, at.z,
                    out.x * 0.14 + aim.x * 0.3, out.y * 0.14 + aim.y * 0.3, out.z * 0.14 + aim.z * 0.3);
        }

        // Bolts float at 1 to 1.5 radii from the axis with no velocity.
        for (int i = GroundVisuals.amount(random, density * (0.6 + reach * 0.04)); i > 0; i--) {
            double ride = 1.0 + random.nextDouble() * Math.max(0.1, reach - 1.0F);
            double a = random.nextDouble() * Math.PI * 2.0;
            Vec3 out = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            Vec3 at = muzzle.add(aim.scale(ride)).add(out.scale(radius * (1.0 + random.nextDouble() * 0.5)));
            level.addParticle(ModParticles.KI_BOLT.get(), at.x, at.y, at.z, 0, 0, 0);
        }

        Crater trench = beam.trench;
        if (trench != null && !trench.strips.isEmpty()) {
            // While the head is still more than half a block short of full reach, more dust is
            // attempted, but only strips within 9 blocks of the head emit; rejected tries spawn
            // nothing.
            boolean growing = reach < beam.getReach() - 0.5F;
            int tries = GroundVisuals.amount(random, density * (growing ? 9.0 : 2.5));
            for (int i = 0; i < tries; i++) {
                Crater.Strip strip = trench.strips.get(random.nextInt(trench.strips.size()));
                if (growing && strip.along() < reach - 9.0F) {
                    continue;
                }
                double gx = strip.x() + random.nextDouble();
                double gz = strip.z() + random.nextDouble();
                level.addParticle(ModParticles.DUST.get(), gx, strip.top() + 0.15, gz,
                        (random.nextDouble() - 0.5) * 0.12, 0.08 + random.nextDouble() * 0.12,
                        (random.nextDouble() - 0.5) * 0.12);
                // Half of the dust puffs also throw a pebble upward.
                if (random.nextFloat() < 0.5F) {
                    level.addParticle(ModParticles.PEBBLE.get(), gx, strip.top() + 0.1, gz,
                            (random.nextDouble() - 0.5) * 0.2, 0.2 + random.nextDouble() * 0.3,
                            (random.nextDouble() - 0.5) * 0.2);
                }
            }
        }

        // Smoke rises around the caster's feet, drifting back against the aim.
        if (caster != null) {
            Vec3 feet = caster.position();
            int smoke = GroundVisuals.amount(random, density * 2.5);
            for (int i = smoke; i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = 0.55 + random.nextDouble() * 0.4;
                level.addParticle(ModParticles.KI.get(),
                        feet.x + Math.cos(a) * r, feet.y + random.nextDouble() * 0.6,
                        feet.z + Math.sin(a) * r,
                        -aim.x * 0.05, 0.18 + random.nextDouble() * 0.16, -aim.z * 0.05);
            }
        }
    }

    // ─────────────────── The instant the beam ends ───────────────────

    private static void detonate(KamehamehaEntity beam, Level level, RandomSource random,
                                 double density, KamehamehaShape shape, Vec3 blast, Vec3 aim) {
        // A one-tick explosion at the blast point: a radial ki burst, bolts in a 1 to 5 block
        // shell, and ground debris if a surface is found nearby.
        for (int i = GroundVisuals.amount(random, density * 220.0); i > 0; i--) {
            Vec3 out = onSphere(random);
            double speed = 0.5 + random.nextDouble() * 1.4;
            level.addParticle(ModParticles.KI.get(), blast.x, blast.y, blast.z,
                    out.x * speed, out.y * speed, out.z * speed);
        }
        for (int i = GroundVisuals.amount(random, density * 30.0); i > 0; i--) {
            Vec3 orb = onSphere(random).scale(1.0 + random.nextDouble() * 4.0);
            level.addParticle(ModParticles.KI_BOLT.get(),
                    blast.x + orb.x, blast.y + orb.y, blast.z + orb.z, 0, 0, 0);
        }

        // The ground search starts two blocks above the blast and spans 12 blocks; without ground,
        // the dust and pebble bursts are skipped.
        float ground = GroundVisuals.surface(level, Mth.floor(blast.x), Mth.floor(blast.z),
                Mth.floor(blast.y + 2.0), 12);
        if (!Float.isNaN(ground)) {
            for (int i = GroundVisuals.amount(random, density * 90.0); i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double speed = 0.3 + random.nextDouble() * 0.7;
                level.addParticle(ModParticles.DUST.get(), blast.x, ground + 0.3, blast.z,
                        Math.cos(a) * speed, 0.03 + random.nextDouble() * 0.1, Math.sin(a) * speed);
            }
            for (int i = GroundVisuals.amount(random, density * 50.0); i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double speed = 0.15 + random.nextDouble() * 0.5;
                // Pebbles start on a 1.5-block ring and fly outward and up.
                level.addParticle(ModParticles.PEBBLE.get(),
                        blast.x + Math.cos(a) * 1.5, ground + 0.2, blast.z + Math.sin(a) * 1.5,
                        Math.cos(a) * speed, 0.3 + random.nextDouble() * 0.6, Math.sin(a) * speed);
            }
        }

        // Reach is recomputed as the distance from the muzzle to the blast, so the trailing burst
        // covers the whole beam at about 2.2 particles per block, scaled by density.
        float reach = (float) beam.position().distanceTo(blast);
        Vec3 muzzle = beam.position();
        for (int i = GroundVisuals.amount(random, density * reach * 2.2); i > 0; i--) {
            Vec3 at = muzzle.add(aim.scale(random.nextDouble() * reach));
            Vec3 out = onSphere(random);
            double speed = 0.15 + random.nextDouble() * 0.45;
            level.addParticle(ModParticles.KI.get(),
                    at.x + out.x * shape.radius * 0.6,
                    at.y + out.y * shape.radius * 0.6,
                    at.z + out.z * shape.radius * 0.6,
                    out.x * speed, out.y * speed, out.z * speed);
        }
    }

    // ───────────────────── After the beam ─────────────────────

    private static void smoulder(KamehamehaEntity beam, Level level, RandomSource random,
                                 double density, float strength) {
        // Embers rise from random trench strips, with a count capped at 2 percent of the strip
        // count and at most 8. For example, 200 strips give 4 and 400 or more give 8, all scaled
        // by density and strength.
        Crater trench = beam.trench;
        if (trench == null || trench.strips.isEmpty()) {
            return;
        }
        double cap = Math.min(8.0, trench.strips.size() * 0.02);
        double embers = density * cap * strength;

        for (int i = GroundVisuals.amount(random, embers); i > 0; i--) {
            Crater.Strip strip = trench.strips.get(random.nextInt(trench.strips.size()));
            level.addParticle(ModParticles.KI.get(),
                    strip.x() + random.nextDouble(), strip.top() + 0.1, strip.z() + random.nextDouble(),
                    0, 0.03 + random.nextDouble() * 0.06, 0);
        }
        // Ash gets 16 percent as many tries, and only strips near the trench centreline, with
        // |across| under 0.6, produce any.
        for (int i = GroundVisuals.amount(random, embers * 0.16); i > 0; i--) {
            Crater.Strip strip = trench.strips.get(random.nextInt(trench.strips.size()));
            if (Math.abs(strip.across()) < 0.6) {
                level.addParticle(ModParticles.ASH.get(),
                        strip.x() + random.nextDouble(), strip.top() + 0.2, strip.z() + random.nextDouble(),
                        0, 0.06 + random.nextDouble() * 0.03, 0);
            }
        }
    }

    // ─────────────────── Light along the beam ───────────────────

    private static void lights(KamehamehaEntity beam, Vec3 muzzle, Vec3 aim, float reach, int level) {
        // Places light spots every 9 blocks from the muzzle to the head; reach 30 gives spots at
        // 0, 9, 18 and 27. The old spots are cleared first so moving spots never accumulate, and a
        // level of zero or less only clears them.
        if (!ClientConfig.dynamicLight()) {
            return;
        }
        GroundVisuals.clearLights(beam);
        if (level <= 0) {
            return;
        }
        List<BlockPos> spots = new ArrayList<>();
        for (float along = 0; along <= reach; along += 9.0F) {
            Vec3 at = muzzle.add(aim.scale(along));
            spots.add(BlockPos.containing(at.x, at.y, at.z));
        }
        GroundVisuals.setLights(beam, Mth.clamp(level, 1, 15), spots);
    }

    /**
     * Clears the beam's lights and hands the trench to GroundVisuals.restore; tick calls it from
     * the final tick onward.
     */
    public static void restore(KamehamehaEntity beam) {
        GroundVisuals.clearLights(beam);
        GroundVisuals.restore(beam.level(), beam.trench);
    }

    /**
     * Comparing squared distances avoids a square root, and the result is false when there is no
     * local player.
     */
    private static boolean near(Vec3 point, double distance) {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && me.position().distanceToSqr(point) < distance * distance;
    }

    /**
     * Projects the player's eye onto the beam segment, clamped to between 0 and reach, and falls
     * off linearly with the distance to that point; within 26, a distance of 13 gives 0.5.
     */
    private static float closeness(Vec3 muzzle, Vec3 aim, float reach, double within) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) {
            return 0;
        }
        Vec3 eye = me.getEyePosition();
        double along = Mth.clamp(eye.subtract(muzzle).dot(aim), 0.0, reach);
        double distance = eye.distanceTo(muzzle.add(aim.scale(along)));
        return (float) Mth.clamp(1.0 - distance / within, 0.0, 1.0);
    }

    private static Vec3 perpendicular(Vec3 aim) {
        // Crossing with a vector nearly parallel to the aim would give a near-zero result, so the
        // x axis is used instead of the y axis when the aim is steep.
        Vec3 seed = Math.abs(aim.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        return aim.cross(seed).normalize();
    }

    /**
     * Picks a uniformly distributed unit vector by drawing y uniformly in −1 to 1 and an angle
     * around the y axis, then scaling the horizontal part by sqrt(1 − y²).
     */
    private static Vec3 onSphere(RandomSource random) {
        double theta = random.nextDouble() * Math.PI * 2.0;
        double y = random.nextDouble() * 2.0 - 1.0;
        double radius = Math.sqrt(1.0 - y * y);
        return new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
    }
}
