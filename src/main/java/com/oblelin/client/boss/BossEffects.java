/*
 * Turns boss messages received on the client into particle bursts, camera shakes and flashes, and
 * keeps a few effects running over time. play() picks a private burst method from the message
 * kind. Each burst sends its particles through add(), which does nothing when there is no level or
 * the density setting is zero, and through count(), which scales burst sizes by that density.
 * Ground rings started by play() are also stored in a shared list, stamped with a tick counter.
 * tick() must run once per client tick to advance that counter, trail flame and debris behind each
 * ring's front, and drop rings that have passed their reach. tick(MahoragaEntity) and shot() are
 * per-entity hooks that draw the wheel's glow and the trails of projectiles.
 */
package com.oblelin.client.boss;

import com.oblelin.ClientConfig;
import com.oblelin.boss.BossMessage;
import com.oblelin.boss.MahoragaTracks;
import com.oblelin.boss.Shots;
import com.oblelin.client.CameraVisuals;
import com.oblelin.client.particle.BossParticle;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.entity.MahoragaShotEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client-side spectacle for the boss — particles spawned for game events, and one that runs for the
 *  whole fight: the light of the wheel. */
public final class BossEffects {
    private BossEffects() {}

    /**
     * Shared by every effect method for positions, speeds, delays and the random rounding in
     * count().
     */
    private static final RandomSource RANDOM = RandomSource.create();
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Radius of the ring of motes drawn around the wheel. */
    private static final double WHEEL_RIM = 0.66;

    /** Motes per tick around the wheel at a density setting of 1.0. */
    private static final float WHEEL_MOTES = 0.35F;

    /** Scale a burst of this size by the density setting. The fraction is rounded at random, so a burst
     *  below one particle still shows up now and then instead of vanishing. */
    private static int count(float wanted) {
        // Example: wanted 7 at density 0.5 gives n = 3.5, whole = 3, so the result is 3 or 4 with
        // equal odds. At density 0, n is 0 and the result is always 0, so every loop that uses
        // count() is skipped.
        float n = wanted * density();
        int whole = Mth.floor(n);
        return whole + (RANDOM.nextFloat() < n - whole ? 1 : 0);
    }

    /** The particle density setting. */
    private static float density() {
        return (float) ClientConfig.particleDensity();
    }

    /** One particle handed to the particle engine; null when there is no level or density is off. */
    private static BossParticle add(int kind, Vec3 at, Vec3 drift, float scale, float reach, int delay) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || density() <= 0) return null;            // the player asked for none of this
        // make() can return null, so every caller null-checks the result before chaining tinted(),
        // lasting(), running() or arc() on it.
        BossParticle p = BossParticle.make(level, kind, at, drift, scale, reach, delay);
        if (p != null) mc.particleEngine.add(p);
        return p;
    }

    /** A random offset within a disc of the given radius, spread up and down by up to the given height. */
    private static Vec3 scatter(double reach, double height) {
        // The square root of a uniform value spreads points evenly over the disc's area instead of
        // bunching them at the centre. The vertical offset is uniform in [-height, height].
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        double flat = Math.sqrt(RANDOM.nextDouble()) * reach;
        return new Vec3(Math.cos(angle) * flat, (RANDOM.nextDouble() - 0.5) * 2 * height,
                Math.sin(angle) * flat);
    }

    /** A velocity pointing out across the ground, in a random direction. */
    private static Vec3 outward(double speed, double lift) {
        // The horizontal length is always exactly speed. Lift is added unchanged as the vertical
        // component.
        double angle = RANDOM.nextDouble() * Math.PI * 2;
        return new Vec3(Math.cos(angle) * speed, lift, Math.sin(angle) * speed);
    }

    // ====== game events =========================================================================

    /** One burst per BossMessage. Nothing here decides anything — it only shows what already happened. */
    public static void play(BossMessage m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Besides a direction, way carries packed numbers whose meaning depends on the kind. For
        // example, kind 7 reads start, speed and reach from z, x and y, and kinds 13 and 20
        // truncate way.x to an int.
        Vec3 at = m.at(), way = m.way();

        // Kinds not listed fall through to the empty default and produce nothing.
        switch (m.a) {

            case 0 -> hit(at, way);
            case 1 -> resisted(at, way, 0.9F);
            case 2 -> resisted(at, way, 1.6F);
            case 3 -> through(at);

            case 4 -> guardBroken(at);
            case 5 -> adapted(at);
            case 6 -> broken(at);

            // Argument order matters: way.z is the starting radius, way.x the speed per tick,
            // way.y the reach, and middle() and arc() give the facing and span in degrees.
            case 7 -> ring(at, (float) way.z, (float) way.x, (float) way.y, m.middle(), m.arc());
            case 8 -> shock(mc.level, at, (float) way.x, (float) way.y);
            case 9 -> {
                // A non-positive way.x falls back to a 12-block horizon. Kind 11 is the larger
                // variant: scale 1.7, a 16-block fallback, and a longer camera phase of 78 against
                // 44.
                rage(at, 1.0F, way.x > 0 ? (float) way.x : 12.0F);
                BossCamera.phase(at, 44);
            }
            case 10 -> plant(mc.level, at);
            case 11 -> {
                rage(at, 1.7F, way.x > 0 ? (float) way.x : 16.0F);
                BossCamera.phase(at, 78);
            }
            case 12 -> gone(at);
            case 13 -> smash(at, (int) way.x);
            // The last argument grows with way.x: a value of 1.5 gives 6 + (int) 12 = 18.
            case 14 -> CameraVisuals.shake(at, (float) way.x, 34, 6 + (int) (way.x * 8));
            case 15 -> wave(at, way);
            case 16 -> mend(at);
            case 17 -> roar(at);
            case 18 -> leap(mc.level, at);
            case 19 -> step(mc.level, at, (float) way.x);
            case 20 -> falling(at, (int) way.x);
            default -> { }
        }
    }

    /** A blow that landed: a sheet across the stroke, a ring along it, sparks and torn material. */
    private static void hit(Vec3 at, Vec3 way) {
        Vec3 push = new Vec3(way.x, 0, way.z);
        // A stroke with almost no horizontal component (squared length at or below 1.0E-4, under
        // 0.01 blocks) gets a random ground direction so that normalize() has something to work
        // on.
        Vec3 out = push.lengthSqr() > 1.0E-4 ? push.normalize() : outward(1, 0).normalize();
        // (-z, x) is the horizontal perpendicular of out. A random vertical tilt is added and the
        // result renormalised, so the sheet lies across the stroke at a slightly different slant
        // each time.
        Vec3 across = new Vec3(-out.z, (RANDOM.nextDouble() - 0.5) * 0.9, out.x).normalize();

        // The cut itself: one bright sheet along the blade, and sparks where it lands.
        add(BossParticle.CUT, at, across, 1.15F + RANDOM.nextFloat() * 0.3F, 1.7F, 0);
        add(BossParticle.AIR, at, out, 0.42F, 0, 0);
        for (int i = count(7); i > 0; i--) {
            Vec3 fly = out.scale(0.2 + RANDOM.nextDouble() * 0.35).add(scatter(0.22, 0.2));
            add(BossParticle.SPARK, at.add(scatter(0.25, 0.3)), fly, 1.0F, 0, 0);
        }
        // A little of the material goes with it — enough to know something was actually torn.
        for (int i = count(4); i > 0; i--) {
            Vec3 fly = out.scale(0.12 + RANDOM.nextDouble() * 0.2).add(scatter(0.14, 0.05)).add(0, 0.12 + RANDOM.nextDouble() * 0.16, 0);
            add(BossParticle.FLECK, at.add(scatter(0.2, 0.3)), fly, 1.0F, 0, 0);
        }
        Minecraft mc = Minecraft.getInstance();
        // The test measures from a point one block above the player's feet. A squared distance
        // under 2.6 means within about 1.61 blocks.
        if (mc.player != null && mc.player.position().add(0, 1, 0).distanceToSqr(at) < 2.6) {
            CameraVisuals.shake(at, 0.9F, 6, 7);       // close enough to have felt it in the arm
        }
    }

    /** A stroke met a defence that is working: a small ring and grey sparks on the surface. */
    private static void resisted(Vec3 at, Vec3 toward, float spread) {
        // With no usable direction the effect sits above the point, along UP.
        Vec3 out = toward.lengthSqr() > 1.0E-4 ? toward.normalize() : UP;
        Vec3 skin = at.add(out.scale(1.3));     // out on the surface, where the eye can actually see it
        add(BossParticle.AIR, skin, out, 0.5F * spread, 0, 0);
        // The caller's spread scales both the ring and the spark count: 0.9 asks for 7.2 sparks
        // and 1.6 asks for 12.8, before the density setting is applied.
        for (int i = count(8 * spread); i > 0; i--) {
            Vec3 fly = out.scale(0.15 + RANDOM.nextDouble() * 0.2).add(scatter(0.3, 0.25));
            BossParticle s = add(BossParticle.SPARK, skin.add(scatter(0.3, 0.5)), fly, 0.8F, 0, 0);
            if (s != null) s.tinted(0.72F, 0.74F, 0.8F);
        }
    }

    /** A piercing made it through. */
    private static void through(Vec3 at) {
        // Three rings at right angles, so wherever the player looks there is a face to catch it.
        add(BossParticle.AIR, at, UP, 0.75F, 0, 0);
        // Delays of 1 and 2 ticks make the three rings appear in sequence rather than all at once.
        add(BossParticle.AIR, at, new Vec3(1, 0, 0), 0.6F, 0, 1);
        add(BossParticle.AIR, at, new Vec3(0, 0, 1), 0.6F, 0, 2);
        for (int i = count(16); i > 0; i--) {
            BossParticle sh = add(BossParticle.SHARD, at.add(scatter(0.5, 0.8)),
                    outward(0.2 + RANDOM.nextDouble() * 0.25, 0.1 + RANDOM.nextDouble() * 0.25), 1.3F, 0, 0);
            if (sh != null) sh.tinted(0.7F, 0.92F, 1.0F);
        }
        CameraVisuals.shake(at, 1.1F, 8, 8);
    }

    /** A guard shattering, seen first-hand. */
    private static void guardBroken(Vec3 at) {
        add(BossParticle.AIR, at, UP, 0.55F, 0, 0);
        for (int i = count(10); i > 0; i--) {
            BossParticle sh = add(BossParticle.SHARD, at.add(scatter(0.3, 0.3)),
                    outward(0.15 + RANDOM.nextDouble() * 0.2, 0.15 + RANDOM.nextDouble() * 0.2), 1.1F, 0, 0);
            if (sh != null) sh.tinted(0.72F, 0.56F, 0.38F);
        }
    }

    /** The boss adapting — two nested rings and a spill of gold sparks. */
    private static void adapted(Vec3 at) {
        add(BossParticle.WHEEL, at, UP, 1.0F, 0, 0);
        // The inner ring is 0.62 the size of the first and starts 4 ticks later.
        add(BossParticle.WHEEL, at, UP, 0.62F, 0, 4);
        for (int i = count(12); i > 0; i--) {
            BossParticle sp = add(BossParticle.SPARK, at.add(scatter(1.3, 0.15)),
                    outward(0.12 + RANDOM.nextDouble() * 0.18, RANDOM.nextDouble() * 0.08), 1.1F, 0, RANDOM.nextInt(3));
            if (sp != null) sp.tinted(1.0F, 0.86F, 0.42F);
        }
    }

    /** The guard breaking — shards, gold sparks, a shake and a flash. */
    private static void broken(Vec3 at) {
        add(BossParticle.AIR, at, UP, 1.1F, 0, 0);
        for (int i = count(26); i > 0; i--) {
            add(BossParticle.SHARD, at.add(scatter(1.2, 0.25)),
                    outward(0.2 + RANDOM.nextDouble() * 0.35, 0.1 + RANDOM.nextDouble() * 0.3), 1.5F, 0, 0);
        }
        for (int i = count(14); i > 0; i--) {
            BossParticle sp = add(BossParticle.SPARK, at.add(scatter(1.2, 0.2)), outward(0.25 + RANDOM.nextDouble() * 0.3, 0.05),
                    1.3F, 0, 0);
            if (sp != null) sp.tinted(1.0F, 0.82F, 0.36F);
        }
        // The heaviest shake of the small events, paired with a brief flash.
        CameraVisuals.shake(at, 1.2F, 30, 10);
        CameraVisuals.flash(0.25F, 5);
    }

    /** A ring running outward across the ground within an arc around the given facing; it is also
     *  tracked so that tick() can trail flame and torn ground behind its front. */
    private static void ring(Vec3 at, float start, float speed, float reach, float facing, float span) {
        // A span of zero or less means the full circle. The span acts as a half-angle on each side
        // of the facing, and tick() caps it at π, so 180 already covers every direction.
        if (span <= 0) span = 180;
        // Example: a reach of 18 gives 2.0. A reach of 9 gives 1.0, which the clamp raises to 1.2.
        // A reach of 27 gives 3.0, which the clamp lowers to 2.6.
        float scale = Mth.clamp(reach / 9.0F, 1.2F, 2.6F);
        BossParticle cracks = add(BossParticle.BAND, at, Vec3.ZERO, scale, reach, 0);
        if (cracks != null) cracks.running(start, speed, reach).arc(facing, span).standing(scale);
        // A second, smaller particle 3 ticks behind the first, sharing the same running front and
        // arc.
        BossParticle ruin = add(BossParticle.BAND, at, Vec3.ZERO, scale * 0.55F, reach, 3);
        if (ruin != null) ruin.running(start, speed, reach).arc(facing, span);
        // The record stores the facing and half-angle in radians and stamps the current clock, so
        // tick() can work out how far the front has travelled.
        RUNNING.add(new Running(at, start, speed, reach, facing * Mth.DEG_TO_RAD,
                Math.min(Mth.PI, span * Mth.DEG_TO_RAD), clock));
    }

    /** A ground ring that is still expanding; facing and arc are in radians. */
    private record Running(Vec3 at, float from, float speed, float reach, float facing, float arc, long began) { }

    /**
     * Shared between ring(), which appends, and tick(), which advances and removes entries. clock
     * only moves in tick(), so a ring's age is counted in calls to tick().
     */
    private static final List<Running> RUNNING = new ArrayList<>();
    private static long clock;

    /** Advances the running rings each client tick and spawns what trails behind their fronts. */
    public static void tick() {
        // The clock advances before the level check, so ticks without a level still count.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level every pending ring is discarded rather than kept for later.
        if (level == null) { RUNNING.clear(); return; }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();   // measured once, for every ring

        Iterator<Running> it = RUNNING.iterator();
        while (it.hasNext()) {
            Running ring = it.next();
            // Radius of the front: from + age × speed. For example, from 1 and speed 0.5, ten
            // ticks after it began, the front is at 6.
            float front = ring.from + (clock - ring.began) * ring.speed;
            if (front > ring.reach) { it.remove(); continue; }             // it reached the edge of its reach

            // Share of a full circle covered: 1 when the half-angle is π, 0.5 when it is π/2. Both
            // particle budgets below are scaled by it.
            float frac = ring.arc / Mth.PI;

            // The wall itself: flame along the front, capped so that wide rings stay affordable.
            for (int i = count(Math.min(40, 4 + front * 1.6F) * frac); i > 0; i--) {
                float spread = ring.facing + (RANDOM.nextFloat() * 2 - 1) * ring.arc;
                Vec3 out = new Vec3(Mth.cos(spread), 0, Mth.sin(spread));
                // Flames sit up to 1.2 blocks behind the front and 0.2 to 0.7 above the ring's
                // centre height.
                Vec3 spot = ring.at.add(out.scale(front - RANDOM.nextDouble() * 1.2)).add(0, 0.2 + RANDOM.nextDouble() * 0.5, 0);
                // 20 is a squared distance, so flames within about 4.5 blocks of the camera are
                // skipped.
                if (spot.distanceToSqr(camera) < 20) continue;     // don't burn the budget in a face
                add(BossParticle.DUST, spot, out.scale(ring.speed * 0.55).add(0, 0.05 + RANDOM.nextDouble() * 0.1, 0),
                        1.6F + RANDOM.nextFloat() * 1.2F, 0, 0);
            }

            // The strip it tears up behind it, so that the player reads a real width on the ground
            // rather than a line.
            if (density() > 0) {
                // This budget tops out at 8 once the front passes about 23.3, again scaled by
                // frac.
                for (int i = count(Math.min(8, 1 + front * 0.3F) * frac); i > 0; i--) {
                    float spread = ring.facing + (RANDOM.nextFloat() * 2 - 1) * ring.arc;
                    Vec3 spot = ring.at.add(Mth.cos(spread) * front, 0.2, Mth.sin(spread) * front);
                    // The block sampled is 0.6 below the spot, that is 0.4 below the ring's centre
                    // height. Air there means no debris at this angle.
                    BlockState under = level.getBlockState(BlockPos.containing(spot.x, spot.y - 0.6, spot.z));
                    if (under.isAir()) continue;
                    // This goes through the level's own particle call rather than add(), so it
                    // does not get add()'s level and density checks. The density() test above and
                    // count() stand in for them.
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, under), spot.x, spot.y, spot.z,
                            Mth.cos(spread) * 0.15, 0.3 + RANDOM.nextDouble() * 0.25, Mth.sin(spread) * 0.15);
                }
            }

            // Feel the edge of the wall only while it is actually under you, not by distance over all axes.
            if (mc.player != null && Math.abs(mc.player.getY() - ring.at.y) < 3) {
                double dx = mc.player.getX() - ring.at.x, dz = mc.player.getZ() - ring.at.z;
                // The band is speed × 0.5 + 0.2 on either side of the front: at a speed of 1 the
                // player shakes every tick while within 0.7 blocks of it.
                if (Math.abs(Math.sqrt(dx * dx + dz * dz) - front) <= ring.speed * 0.5 + 0.2)
                    CameraVisuals.shake(mc.player.position(), 0.6F, 6, 6);
            }
        }
    }

    /** A shockwave across the ground out to the given reach. */
    private static void shock(ClientLevel level, Vec3 at, float reach, float measure) {
        // The front on the ground and a burst just above it.
        add(BossParticle.RING, at.add(0, 0.08, 0), UP, reach / 2.2F, 0, 0);
        add(BossParticle.AIR, at.add(0, 0.5, 0), UP, reach / 2.6F, 0, 1);

        // Size grows with reach but is held between 0.7 and 2.2. For example, a reach of 12 gives
        // 3.0, which the clamp lowers to 2.2.
        BossParticle wall = add(BossParticle.BAND, at, Vec3.ZERO, Mth.clamp(reach / 4.0F, 0.7F, 2.2F), reach, 0);
        if (wall != null) wall.running(0, reach / 4.0F, reach).standing(0.8F + reach * 0.14F);

        // Flames across the covered area, drifting up and a little outward.
        for (int i = count(6 + reach * 3.2F); i > 0; i--) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double d = reach * (0.3 + RANDOM.nextDouble() * 0.7);
            Vec3 spot = at.add(Math.cos(angle) * d, 0.15, Math.sin(angle) * d);
            Vec3 vel = new Vec3(Math.cos(angle) * 0.1, 0.06 + RANDOM.nextDouble() * 0.12, Math.sin(angle) * 0.10);
            add(BossParticle.DUST, spot, vel, 1.2F + RANDOM.nextFloat() * 0.9F, 0, RANDOM.nextInt(3));
        }
        // Wide ones also send a column of flame up from the centre.
        if (reach >= 4) {
            for (int i = count(reach * 2.0F); i > 0; i--) {
                add(BossParticle.DUST, at.add(scatter(reach * 0.3, 0)).add(0, 0.3, 0),
                        new Vec3(0, 0.14 + RANDOM.nextDouble() * 0.16, 0), 1.8F + RANDOM.nextFloat(), 0, RANDOM.nextInt(4));
            }
        }
        // Debris torn from the ground underneath.
        debris(level, at, reach * 0.7F, count(4 + reach * 3.4F));
    }

    /** Block particles of the ground under the spot, flung up and outward. */
    private static void debris(ClientLevel level, Vec3 at, float reach, int pieces) {
        // Samples 0.3 below the point, then one block lower if that is air. If both are air there
        // is no debris at all.
        BlockPos under = BlockPos.containing(at.x, at.y - 0.3, at.z);
        BlockState state = level.getBlockState(under);
        if (state.isAir()) state = level.getBlockState(under.below());
        if (state.isAir()) return;
        // pieces is used as given. Every caller passes a count() result, so the density setting is
        // already applied.
        for (int i = pieces; i > 0; i--) {
            Vec3 spot = at.add(scatter(reach, 0)).add(0, 0.2, 0);
            Vec3 vel = outward(0.12 + RANDOM.nextDouble() * 0.2, 0.25 + RANDOM.nextDouble() * 0.3);
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), spot.x, spot.y, spot.z, vel.x, vel.y, vel.z);
        }
    }

    /**
     * scale is 1.0 or 1.7 from play(). horizon is both the reach of the running wall and the size
     * driver of the ground front.
     */
    private static void rage(Vec3 at, float scale, float horizon) {
        // Three rings at different heights, one after another.
        for (int i = 0; i < 3; i++)
            add(BossParticle.AIR, at.add(0, 1.2 + i * 1.3, 0), UP, (1.6F + i * 0.5F) * scale, 0, i * 2);
        // And the front running along the ground, born at the ground.
        add(BossParticle.RING, at.add(0, 0.08, 0), UP, horizon * 0.4F, 0, 0);

        BossParticle wall = add(BossParticle.BAND, at, Vec3.ZERO, 2.2F * scale, horizon, 0);
        // Speed is horizon / 11, so the default 12-block horizon gives about 1.09 per step.
        if (wall != null) wall.running(0, horizon / 11.0F, horizon).standing(1.8F * scale);

        for (int i = count(40 * scale); i > 0; i--) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            Vec3 vel = new Vec3(Math.cos(angle) * (0.25 + RANDOM.nextDouble() * 0.3),
                    0.04 + RANDOM.nextDouble() * 0.08, Math.sin(angle) * (0.25 + RANDOM.nextDouble() * 0.3));
            add(BossParticle.DUST, at.add(Math.cos(angle) * 1.5, 0.2, Math.sin(angle) * 1.5), vel, 1.5F, 0, RANDOM.nextInt(4));
        }
        // The dome itself — flame that fills the volume around the boss rather than bursting outward from it.
        for (int i = count(24 * scale); i > 0; i--) {
            add(BossParticle.LINE, at.add(scatter(1.4, 0)).add(0, 0.5 + RANDOM.nextDouble() * 3.5, 0),
                    outward(0.5 + RANDOM.nextDouble() * 0.5, 0.05), 1.4F, 2.4F, RANDOM.nextInt(3));
        }
        CameraVisuals.shake(at, 1.6F * scale, 44, 16);
        CameraVisuals.flash(0.2F * scale, 6);
    }

    /**
     * A smaller ground burst than leap(): one ring, a few flung particles and ten debris bits
     * before density scaling.
     */
    private static void plant(ClientLevel level, Vec3 at) {
        add(BossParticle.RING, new Vec3(at.x, at.y + 0.1, at.z), UP, 0.9F, 0, 0);
        for (int i = count(8); i > 0; i--)
            add(BossParticle.FLECK, at.add(scatter(0.3, 0.1)), outward(0.1 + RANDOM.nextDouble() * 0.15, 0.2 + RANDOM.nextDouble() * 0.2), 1.2F, 0, 0);
        debris(level, at, 0.8F, count(10));
    }

    private static void gone(Vec3 at) {
        // Motes rising slowly out of where the boss stood.
        for (int i = count(60); i > 0; i--) {
            Vec3 spot = at.add(scatter(1.6, 0.5)).add(0, RANDOM.nextDouble() * 1.2, 0);
            // Random delays of 0 to 13 ticks and lifetimes of 30 to 49 make the motes rise in a
            // staggered drift rather than a single puff.
            BossParticle mote = add(BossParticle.MOTE, spot, new Vec3(0, 0.03 + RANDOM.nextDouble() * 0.07, 0), 1.6F, 0, RANDOM.nextInt(14));
            if (mote != null) mote.lasting(30 + RANDOM.nextInt(20));
        }
        for (int i = count(14); i > 0; i--)
            add(BossParticle.DUST, at.add(scatter(1.8, 0.2)), outward(0.05, 0.03), 1.6F, 0, RANDOM.nextInt(6));
    }

    private static void smash(Vec3 at, int blocks) {
        // The count grows by 0.6 per block and stops at 26 from 37 blocks upward, since 4 + 0.6 ×
        // 37 = 26.2.
        for (int i = count(Math.min(26, 4 + blocks * 0.6F)); i > 0; i--)
            add(BossParticle.DUST, at.add(scatter(1.6, 1.6)), outward(0.06 + RANDOM.nextDouble() * 0.1, 0.02 + RANDOM.nextDouble() * 0.06), 1.5F + RANDOM.nextFloat(), 0, RANDOM.nextInt(3));
    }

    private static void wave(Vec3 at, Vec3 dir) {
        add(BossParticle.AIR, at, dir, 1.3F, 0, 0);
        // A second, smaller ring 0.8 along dir, two ticks later. Particle velocities below scale
        // dir directly, so its length sets how fast they travel.
        add(BossParticle.AIR, at.add(dir.scale(0.8)), dir, 0.85F, 0, 2);
        for (int i = count(12); i > 0; i--)
            add(BossParticle.LINE, at.add(scatter(1.4, 0.9)), dir.scale(0.9 + RANDOM.nextDouble() * 0.6), 1.4F, 2.4F, RANDOM.nextInt(2));
    }

    private static void mend(Vec3 at) {
        for (int i = count(3); i > 0; i--)
            add(BossParticle.MOTE, at.add(scatter(0.45, 0.45)), new Vec3(0, 0.02 + RANDOM.nextDouble() * 0.03, 0), 1.0F, 0, RANDOM.nextInt(4));
    }

    private static void roar(Vec3 at) {
        for (int i = 0; i < 3; i++)
            add(BossParticle.AIR, at, UP, 1.1F + i * 0.55F, 0, i * 3);
        CameraVisuals.shake(at, 1.1F, 40, 22);
    }

    private static void leap(ClientLevel level, Vec3 at) {
        add(BossParticle.RING, at.add(0, 0.08, 0), UP, 1.1F, 0, 0);
        for (int i = count(10); i > 0; i--)
            add(BossParticle.DUST, at.add(scatter(1.2, 0)).add(0, 0.15, 0), outward(0.1 + RANDOM.nextDouble() * 0.1, 0.03), 1.2F, 0, RANDOM.nextInt(2));
        debris(level, at, 1.0F, count(6));
    }

    /** A footfall, scaled by its weight. */
    private static void step(ClientLevel level, Vec3 at, float weight) {
        add(BossParticle.RING, at.add(0, 0.06, 0), UP, 0.34F + 0.2F * weight, 0, 0);
        // Example: weight 1 gives a ring of 0.54, six flames and a shake strength of 0.62. Debris
        // below appears only when weight exceeds 0.6.
        for (int i = count(2 + weight * 4); i > 0; i--)
            add(BossParticle.DUST, at.add(scatter(0.5, 0)).add(0, 0.1, 0),
                    outward(0.04 + RANDOM.nextDouble() * 0.05, 0.02), 0.7F + 0.4F * weight, 0, 0);
        if (weight > 0.6F) debris(level, at, 0.4F, count(3));
        CameraVisuals.shake(at, 0.22F + 0.4F * weight, 14, 4);
    }

    /** Warning for something about to land: three rings sized to the blast's reach, staggered over the
     *  lead time, and grit falling from above. */
    private static void falling(Vec3 at, int lead) {
        // Sized by the same reach that decides whether you stand in it.
        float wide = (float) (Shots.burstReach(0.55F) / 2.2);
        // Delays use integer division: a lead of 12 gives 0, 4 and 8 ticks. Sizes are 1.0, 0.76
        // and 0.52 of wide, and each ring lasts max(4, 6) = 6 ticks.
        for (int i = 0; i < 3; i++) {
            BossParticle ring = add(BossParticle.AIR, at.add(0, 0.12, 0), UP,
                    wide * (1.0F - i * 0.24F), 0, i * lead / 3);
            if (ring != null) ring.lasting(Math.max(4, lead / 3 + 2));
        }
        // Grit dropping from above.
        for (int i = count(12); i > 0; i--) {
            BossParticle d = add(BossParticle.FLECK, at.add(scatter(1.2, 0)).add(0, 4.0 + RANDOM.nextDouble() * 8.0, 0),
                    new Vec3(0, -0.2, 0), 0.7F, 0, RANDOM.nextInt(Math.max(1, lead - 6)));
            if (d != null) d.lasting(30);
        }
    }

    // ====== ritual ==============================================================================

    public static void ritual(BossMessage m) {
        // Centres on the bottom of the block, raised 0.75.
        BossCamera.summon(Vec3.atBottomCenterOf(m.position).add(0, 0.75, 0), m.l);
    }

    public static void over(BossMessage m) {
        // a == 1: slain.
        MahoragaEntity near = nearest(Vec3.atCenterOf(m.position), 120);
        if (m.a == 1 && near != null) BossCamera.death(near.position());
    }

    private static MahoragaEntity nearest(Vec3 to, double within) {
        Minecraft mc = Minecraft.getInstance();
        MahoragaEntity best = null;
        if (mc.level == null) return null;
        for (Entity e : mc.level.entitiesForRendering()) {
            // Candidates must be strictly closer than within. Among them the closest wins,
            // compared by squared distance. Returns null when the level is missing or no boss
            // qualifies.
            if (e instanceof MahoragaEntity b && b.position().distanceTo(to) < within
                    && (best == null || b.position().distanceToSqr(to) < best.position().distanceToSqr(to))) {
                best = b;
            }
        }
        return best;
    }

    // ====== the light of the wheel ===============================================================

    /** Gold motes drifting up around the wheel, busier from phase two on, and a burst of sparks around
     *  the rim whenever the wheel clicks. */
    public static void tick(MahoragaEntity boss) {
        if (!boss.isAlive() || density() <= 0) return;
        Vec3 eye = MahoragaTracks.of(boss, MahoragaTracks.WHEEL, 0);
        // When the tracked point is less than one block from the boss's position, no wheel light
        // is drawn this tick.
        if (eye.distanceToSqr(boss.position()) < 1.0) return;

        // More motes once the fight reaches phase two.
        float n = WHEEL_MOTES * (boss.phase() >= 2 ? 2.2F : 1.0F);
        for (int i = count(n); i > 0; i--) {
            float angle = RANDOM.nextFloat() * Mth.TWO_PI;
            Vec3 at = eye.add(Mth.cos(angle) * WHEEL_RIM, 0.05, Mth.sin(angle) * WHEEL_RIM);
            Vec3 vel = new Vec3(0, 0.012 + RANDOM.nextDouble() * 0.022, 0);
            BossParticle mote = add(BossParticle.MOTE, at, vel, 0.45F + RANDOM.nextFloat() * 0.3F, 0, 0);
            if (mote != null) mote.tinted(1.0F, 0.9F, 0.5F);
        }

        // The wheel turning a notch: a ring and sparks thrown along the rim from eight points.
        if (boss.view.clicked(boss.tickCount)) {
            add(BossParticle.WHEEL, eye, UP, 0.42F, 0, 0);
            for (int i = 0; i < 8; i++) {
                // Eight evenly spaced points with up to 0.25 rad of random jitter. along is the
                // tangent at each point, so the sparks are thrown along the rim.
                float angle = i * Mth.TWO_PI / 8 + RANDOM.nextFloat() * 0.25F;
                Vec3 out = new Vec3(Mth.cos(angle), 0, Mth.sin(angle));
                Vec3 along = new Vec3(-out.z, 0, out.x);
                // 2.5 per point gives 2 or 3 sparks at density 1, about 20 in total.
                for (int j = count(2.5F); j > 0; j--) {
                    BossParticle sp = add(BossParticle.SPARK, eye.add(out.scale(WHEEL_RIM)),
                            along.scale(0.1 + RANDOM.nextDouble() * 0.14).add(out.scale(0.04)).add(0, RANDOM.nextDouble() * 0.06, 0),
                            0.9F, 0, RANDOM.nextInt(2));
                    if (sp != null) sp.tinted(1.0F, 0.86F, 0.42F);
                }
            }
        }
    }

    // ====== shots ================================================================================

    /** The trail of a boss shot in flight: a wall of flame for kind 0, otherwise crumbs of the thrown block. */
    public static void shot(MahoragaShotEntity shot) {
        Vec3 at = shot.position();
        if (shot.kind() == 0) {
            // The wall, drawn across its current width.
            Vec3 way = shot.way();
            Vec3 across = Shots.across(way, shot.tilt());
            // The wall's half width comes from the shot's age in ticks.
            double half = Shots.halfWidth(shot.tickCount);
            for (int i = count(4); i > 0; i--) {
                double side = (RANDOM.nextDouble() * 2 - 1) * half;
                // Further behind the front toward the edges, so the wall reads as curved.
                Vec3 pt = at.add(across.scale(side)).subtract(way.scale(0.6 + side * side / (half * half + 0.1) * 1.4));
                add(BossParticle.LINE, pt, way.scale(0.5), 1.1F, 1.8F, 0);
            }
            // Every other tick, one particle is dropped at a random point across the wall.
            if (shot.tickCount % 2 == 0) {
                double side = (RANDOM.nextDouble() * 2 - 1) * half;
                add(BossParticle.FLECK, at.add(across.scale(side)), way.scale(0.2).add(scatter(0.08, 0.08)), 1.0F, 0, 0);
            }
        } else {
            // A thrown block shedding bits of itself as it flies.
            ClientLevel level = Minecraft.getInstance().level;
            BlockState torn = Block.stateById(shot.block());
            // The chance of a crumb each tick equals the density: 0.5 gives one about every other
            // tick, and 1 or more gives one every tick.
            if (level != null && !torn.isAir() && RANDOM.nextFloat() < density()) {
                Vec3 tumble = scatter(0.06, 0.06);
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, torn),
                        at.x, at.y + 0.45, at.z, tumble.x, tumble.y, tumble.z);
            }
            // A small extra particle every other tick. add() itself handles a missing level.
            if (shot.tickCount % 2 == 0) add(BossParticle.DUST, at.add(0, 0.45, 0), scatter(0.03, 0.03), 0.8F, 0, 0);
        }
    }
}
