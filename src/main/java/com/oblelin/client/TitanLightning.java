/*
 * Builds lightning from seeded random paths and paints it as layered streak quads through an
 * ExcaliburPaint. The path builders make point arrays. bolt walks an array, draws each piece
 * through segment and recursively grows forks built by crooked. strike and groundArcs seed their
 * randomness from time steps, so repeated frames in the same step redraw identical shapes.
 * strikeLevel turns elapsed ticks into brightness. segment switches the painter's depthCopies off
 * and then back on, leaving it set to true.
 */
package com.oblelin.client;

import com.oblelin.client.render.ExcaliburPaint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Lightning of the titan's own, drawn from seeded jagged strokes: forked bolts, sky strikes with a
 * creeping leader and several return strokes, and arcs that crawl across the ground.
 *
 * <p>The geometry is broken into straight {@link ExcaliburPaint#streak streak} quads.
 *
 * <p>CLIENT ONLY.
 */
public final class TitanLightning {

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    /** The least half width of a bolt, per block of distance from the camera, so far bolts stay visible. */
    private static final float LEAST_HALF_WIDTH_PER_BLOCK = 0.0028F;

    /** Widths of the stacked layers, relative to the bolt's half width. */
    private static final float HALO_WIDTH = 7.0F;
    /**
     * For a half width of 0.1 the layers are 0.7 (halo), 0.32 (glow), 0.16 (body) and 0.07 (core)
     * half-wide.
     */
    private static final float GLOW_WIDTH = 3.2F;
    private static final float BODY_WIDTH = 1.6F;
    private static final float CORE_WIDTH = 0.7F;
    /** Strengths of the layers, relative to the bolt's strength. */
    private static final float HALO_STRENGTH = 0.22F;
    /** The glow between halo and body. */
    private static final float GLOW_STRENGTH = 0.38F;
    /**
     * The core layer is always drawn at the bolt's full strength.
     */
    private static final float BODY_STRENGTH = 0.85F;
    /** The glow layer's strength share while shaders are on. */
    private static final float PACK_GLOW_SHARE = 0.5F;

    /** Chance of a fork at each eligible segment. */
    private static final float BRANCH_CHANCE = 0.16F;
    /** A fork's length as a fraction of the whole bolt. */
    private static final double BRANCH_LENGTH_SHARE = 0.32D;
    private static final float BRANCH_WIDTH_SHARE = 0.5F;
    private static final float BRANCH_STRENGTH_SHARE = 0.78F;
    /**
     * Forks can fork again, two levels deep by default, and each level keeps 78% of its parent's
     * strength, so a second-level fork has about 0.61.
     */
    private static final int BRANCH_DEPTH = 2;

    // ------------------------------------------------------------------
    // Strike timing
    // ------------------------------------------------------------------

    /** The leader creeps down for this many ticks, then the first return stroke flashes. */
    private static final float LEADER_TICKS = 2.5F;

    /** The colours of the outer, middle and core layers of a bolt. */
    public record Colours(float[] outer, float[] middle, float[] core) {
    }

    /** When each return stroke of a strike begins, in ticks. */
    private static final float[] RETURN_STROKE_TICKS = { 2.5F, 6.0F, 9.5F, 14.0F };
    /** How long one stroke stays lit. */
    private static final float STROKE_FADE_TICKS = 3.2F;
    /**
     * After 18 ticks strikeLevel gives 0; the last stroke starts at 14 and has faded by 17.2.
     */
    private static final float STRIKE_TICKS = 18.0F;

    private TitanLightning() {
    }

    /** Build a stroke by midpoint displacement between the given waypoints, {@code levels} deep.
     *
     *  <p>Returns world points for one strand.
     */
    public static Vec3[] jagged(RandomSource random, Vec3[] path, double offset, int levels) {
        // The first waypoint is added once, and each stretch then adds 2^levels points, so 3
        // waypoints at 3 levels give 1 + 2 × 8 = 17 points.
        List<Vec3> out = new ArrayList<>();
        out.add(path[0]);
        for (int segment = 1; segment < path.length; segment++) {
            splitStretch(random, out, path[segment - 1], path[segment], offset, levels);
        }
        return out.toArray(new Vec3[0]);
    }

    private static void splitStretch(RandomSource random, List<Vec3> out,
            Vec3 from, Vec3 to, double offset, int levels) {
        // Only the end point is added, because the start was already added by the caller or by the
        // previous stretch; this keeps points from being duplicated.
        if (levels == 0) {
            out.add(to);
            return;
        }
        Vec3 span = to.subtract(from);
        // The displacement axis is the cross with a random vector so the bolt does not favour one plane.
        Vec3 across = span.cross(new Vec3(random.nextDouble() - 0.5D, random.nextDouble() - 0.5D,
                random.nextDouble() - 0.5D));
        // When the random vector is parallel to the span, or the span has zero length, the cross
        // product vanishes, and a fixed x axis is used instead.
        if (across.lengthSqr() < 1.0E-6D) {
            across = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // The midpoint moves up to ±offset along the sideways axis.
        double sideways = (random.nextDouble() - 0.5D) * 2.0D * offset;
        Vec3 mid = from.add(to).scale(0.5D).add(across.normalize().scale(sideways));
        // Each level shrinks the displacement to 55%, so finer kinks are smaller than coarse ones.
        double smaller = offset * 0.55D;
        splitStretch(random, out, from, mid, smaller, levels - 1);
        splitStretch(random, out, mid, to, smaller, levels - 1);
    }

    /** A single jagged stroke from {@code from} along {@code direction}, bent once in the middle. */
    public static Vec3[] crooked(RandomSource random, Vec3 from, Vec3 direction,
            double length, double waviness) {
        Vec3 along = direction.scale(length);
        // The bend scales with length, so long and short strokes look equally crooked.
        double bend = waviness * length;
        Vec3 mid = from.add(direction.scale(length * 0.5D))
                .add((random.nextDouble() - 0.5D) * bend, (random.nextDouble() - 0.5D) * bend,
                        (random.nextDouble() - 0.5D) * bend);
        Vec3 target = from.add(along);
        // The result is 17 points across two halves, with displacement starting at 40% of the
        // bend.
        return jagged(random, new Vec3[] { from, mid, target }, bend * 0.4D, 3);
    }

    /**
     * A bolt from the sky down to {@code base}: a wandering column that sways more the higher it is,
     * returned top first.
     * @param climb the bolt's vertical run.
     * @param jitter how far the column wanders sideways at the top, in blocks.
     */
    public static Vec3[] skyBolt(RandomSource random, Vec3 base, double climb, double jitter) {
        // The path has ten waypoints from the base up to climb.
        int links = 9;
        Vec3[] path = new Vec3[links + 1];
        for (int i = 0; i <= links; i++) {
            double t = (double) i / links;
            // The sway grows linearly with height, so the bottom waypoint sits exactly on base.
            double sway = jitter * t;
            path[i] = base.add(
                    (random.nextDouble() - 0.5D) * sway,
                    climb * t,
                    (random.nextDouble() - 0.5D) * sway);
        }
        // Reverse the column so the points run from the top down to the ground.
        Vec3[] descending = new Vec3[path.length];
        for (int i = 0; i < path.length; i++) {
            descending[i] = path[path.length - 1 - i];
        }
        // With 9 stretches at 4 levels this gives 1 + 9 × 16 = 145 points.
        return jagged(random, descending, jitter * 0.18D, 4);
    }

    /**
     * Stroke one bolt: width lerps from {@code widthStart} to {@code widthEnd} along its length, only the
     * first {@code progress} share of it is drawn, and forks branch off up to {@code depth} levels deep.
     */
    public static void bolt(ExcaliburPaint paint, Vec3 cam, RandomSource random,
            Vec3[] centerLine,
            float widthStart, float widthEnd, float strength, Colours colours, int depth, float progress) {
        // Faint or degenerate lines are skipped, and this also ends fork recursion once the
        // strength drops too low.
        if (strength <= 0.01F || centerLine.length < 2) {
            return;
        }
        int segments = centerLine.length - 1;
        // At least one segment is drawn even at progress 0; for 144 segments at progress 0.5, 72
        // are drawn.
        int visibleSegments = Math.max(1, Math.round(segments * Mth.clamp(progress, 0f, 1f)));
        for (int i = 0; i < visibleSegments; i++) {
            // ti runs from 0 to 1 over the whole line, not just the drawn part, so a partly drawn
            // bolt keeps the widths it will have when complete.
            float ti = (float) i / Math.max(1, segments - 1);
            float half = Mth.lerp(ti, widthStart, widthEnd);
            segment(paint, cam, centerLine[i], centerLine[i + 1], half, strength, colours);
            // Forks only away from the ends of the drawn part.
            boolean mayFork = depth > 0 && i > 1 && i < visibleSegments - 2;
            if (mayFork && random.nextFloat() < BRANCH_CHANCE) {
                Vec3 parent = centerLine[i + 1].subtract(centerLine[i]).normalize();
                Vec3 away = new Vec3(random.nextDouble() - 0.5D, random.nextDouble() - 0.5D,
                        random.nextDouble() - 0.5D).normalize();
                Vec3 splay = parent.add(away.scale(1.1D)).normalize();
                // Fork length comes from the straight end-to-end distance of the whole line; a
                // 40-block bolt gives forks of about 5.1 to 15.4 blocks.
                double parentLength = centerLine[0].distanceTo(centerLine[centerLine.length - 1]);
                double branchLength = parentLength * BRANCH_LENGTH_SHARE * (0.4D + random.nextDouble() * 0.8D);
                Vec3[] fork = crooked(random, centerLine[i], splay, branchLength, 0.42D);
                float forkHalf = half * BRANCH_WIDTH_SHARE;
                // A fork tapers to a quarter of its starting width, is always drawn in full and
                // has one less level of depth.
                bolt(paint, cam, random, fork, forkHalf, forkHalf * 0.25F, strength * BRANCH_STRENGTH_SHARE,
                        colours, depth - 1, 1.0F);
            }
        }
    }

    /**
     * This overload draws the whole line with the default fork depth.
     */
    public static void bolt(ExcaliburPaint paint, Vec3 cam, RandomSource random, Vec3[] centerLine,
            float widthStart, float widthEnd, float strength, Colours colours) {
        bolt(paint, cam, random, centerLine, widthStart, widthEnd, strength, colours, BRANCH_DEPTH, 1.0F);
    }

    /** One straight piece of a bolt, drawn as stacked halo, glow, body and core streaks. */
    private static void segment(ExcaliburPaint paint, Vec3 cam, Vec3 from, Vec3 to, float half,
            float strength, Colours colours) {
        // Camera-relative coordinates keep the float values small.
        float ax = (float) (from.x - cam.x), ay = (float) (from.y - cam.y), az = (float) (from.z - cam.z);
        float bx = (float) (to.x - cam.x), by = (float) (to.y - cam.y), bz = (float) (to.z - cam.z);
        // The width clamp is measured at the segment's middle.
        float mx = (ax + bx) * 0.5F;
        float my = (ay + by) * 0.5F;
        float mz = (az + bz) * 0.5F;
        float mrange = Mth.sqrt(mx * mx + my * my + mz * mz);
        // The half width is raised for distant segments; a midpoint 100 blocks away is drawn at
        // least 0.28 blocks half-wide.
        float glowScale = Math.max(half, mrange * LEAST_HALF_WIDTH_PER_BLOCK);

        float[] halo = colours.outer();
        float[] glow = colours.middle();
        float[] core = colours.core();

        // The halo and the core are drawn with depthCopies on, and the glow and body between them
        // with it off.
        paint.streak(ExcaliburPaint.Sheet.GLOW, ax, ay, az, bx, by, bz,
                glowScale * HALO_WIDTH, 0f, 1f, halo[0], halo[1], halo[2], strength * HALO_STRENGTH);
        paint.depthCopies(false);
        // While shaders are on, the glow layer is drawn at half strength.
        float glowShader = ShaderCompat.shadersOn() ? PACK_GLOW_SHARE : 1.0F;
        paint.streak(ExcaliburPaint.Sheet.TITAN_BOLT, ax, ay, az, bx, by, bz,
                glowScale * GLOW_WIDTH, 0f, 1f, halo[0], halo[1], halo[2], strength * GLOW_STRENGTH * glowShader);
        paint.streak(ExcaliburPaint.Sheet.TITAN_BOLT, ax, ay, az, bx, by, bz,
                glowScale * BODY_WIDTH, 0f, 1f, glow[0], glow[1], glow[2], strength * BODY_STRENGTH);
        paint.depthCopies(true);
        paint.streak(ExcaliburPaint.Sheet.TITAN_BOLT, ax, ay, az, bx, by, bz,
                glowScale * CORE_WIDTH, 0f, 1f, core[0], core[1], core[2], strength);
    }

    /** A camera-facing glow ball at {@code at}. */
    public static void glow(ExcaliburPaint paint, Vec3 cam, Vec3 at, float radius, float[] colour,
            float alpha) {
        paint.billboard(ExcaliburPaint.Sheet.TITAN_BALL, (float) (at.x - cam.x), (float) (at.y - cam.y),
                (float) (at.z - cam.z), radius, 0f, colour[0], colour[1], colour[2], alpha);
    }

    /**
     * How visible the strike is {@code sinceStrike} ticks after it begins: dim while the leader creeps,
     * then each return stroke flares to full and fades.
     */
    public static float strikeLevel(float sinceStrike) {
        if (sinceStrike < 0.0F || sinceStrike > STRIKE_TICKS) {
            return 0.0F;
        }
        // The leader stays at 0.55 until the first return stroke.
        float level = sinceStrike < LEADER_TICKS ? 0.55F : 0.0F;
        for (float stroke : RETURN_STROKE_TICKS) {
            float sinceStroke = sinceStrike - stroke;
            // Each stroke fades linearly over 3.2 ticks. At 7.6 ticks the stroke that began at 6
            // gives 0.5, and at 5.8 no stroke is lit, so the level is 0.
            if (sinceStroke >= 0.0F && sinceStroke < STROKE_FADE_TICKS) {
                level = Math.max(level, 1.0F - sinceStroke / STROKE_FADE_TICKS);
            }
        }
        return level;
    }

    /**
     * Draw a sky strike hitting {@code contact}, with a glow at the ground once the bolt is complete.
     */
    public static void strike(ExcaliburPaint paint, Vec3 cam, long seed, Vec3 contact, double searchHeight,
            double waviness, float sinceStrike, float halfWidth, float strength, Colours colours) {
        float level = strikeLevel(sinceStrike);
        if (level <= 0.01F) {
            return;
        }
        // A new seed per stroke gives each return stroke its own path.
        int stroke = 0;
        // stroke counts the return strokes already begun, for example 2 at tick 7. The leader uses
        // 0, so it differs in path from the first return stroke.
        for (int i = 0; i < RETURN_STROKE_TICKS.length; i++) {
            if (sinceStrike >= RETURN_STROKE_TICKS[i]) {
                stroke = i + 1;
            }
        }
        // The large odd multipliers keep neighbouring seeds and stroke numbers from producing the
        // same seed.
        RandomSource random = RandomSource.create(
                seed * 7919L + stroke * 104729L);
        Vec3[] path = skyBolt(random, contact, searchHeight, waviness);
        // The leader traces down over its window; return strokes are drawn at full length.
        float progress = sinceStrike < LEADER_TICKS ? sinceStrike / LEADER_TICKS : 1.0F;
        // The leader is thinner than the return strokes.
        float widthShare = sinceStrike < LEADER_TICKS ? 0.45F : 1.0F;
        // The bolt tapers to 80% of its width at the ground; the leader is drawn at 45% of that.
        bolt(paint, cam, random, path, halfWidth * widthShare, halfWidth * 0.8F * widthShare,
                strength * level, colours, BRANCH_DEPTH, progress);
        // A flash at the ground.
        Vec3 at = contact.add(0.0D, 0.6D, 0.0D);
        // The ground glow appears only once the bolt reaches the ground, from 2.5 ticks on.
        if (progress >= 1.0F) {
            glow(paint, cam, at, halfWidth * 9.0F, colours.core(), strength * level);
            glow(paint, cam, at, halfWidth * 22.0F, colours.middle(), strength * level * 0.5F);
        }
    }

    // ------------------------------------------------------------------
    // Ground arcs -- forked branches that crawl across the floor
    // ------------------------------------------------------------------

    /** Draw {@code arcs} arcs spreading outward from {@code contact} along the floor. */
    public static void groundArcs(ExcaliburPaint paint, Vec3 cam, long seed, Vec3 contact, double radius,
            int arcs, float time, float halfWidth, float strength, Colours colours) {
        if (strength <= 0.01F) {
            return;
        }
        // Each arc re-draws on its own slow beat.
        long beat = (long) Math.floor(time / 2.5F);
        for (int arc = 0; arc < arcs; arc++) {
            RandomSource random = RandomSource.create(
                    seed * 6151L + beat * 211L + arc * 23L);
            double angle = random.nextDouble() * Math.PI * 2;
            // Each arc ends 45% to 100% of the radius out.
            double reach = radius * (0.45D + random.nextDouble() * 0.55D);
            // Arcs start 8% of the radius from the contact point, so they do not all cross at a
            // single point.
            Vec3 start = contact.add(Math.cos(angle) * radius * 0.08D, 0.08D,
                    Math.sin(angle) * radius * 0.08D);
            Vec3 end = contact.add(Math.cos(angle) * reach, 0.08D, Math.sin(angle) * reach);
            // A single bend, then displacement.
            Vec3 bend = start.lerp(end, 0.5D).add((random.nextDouble() - 0.5D) * reach * 0.3D,
                    0.05D, (random.nextDouble() - 0.5D) * reach * 0.3D);
            Vec3[] path = jagged(random, new Vec3[] { start, bend, end }, reach * 0.12D, 4);
            // The arc hugs the floor.
            path = flatten(path, contact.y + 0.08D);
            float pulse = 0.6F + 0.4F * random.nextFloat();
            // Arcs fork only one level deep. The forks start from the flattened points, but their
            // own paths are not pressed down.
            bolt(paint, cam, random, path, halfWidth, halfWidth * 0.3F, strength * pulse, colours, 1, 1.0F);
        }
    }

    /** Press the points down to just above {@code floor}, keeping a little of their height difference. */
    private static Vec3[] flatten(Vec3[] points, double floor) {
        Vec3[] out = new Vec3[points.length];
        for (int i = 0; i < points.length; i++) {
            // Height above the floor shrinks to 30% and is capped at 0.35: a point 0.5 above ends
            // 0.15 up, and one 2 above ends 0.35 up. Points below the floor are lifted above it
            // too.
            out[i] = new Vec3(points[i].x, floor + Math.min(0.35D, Math.abs(points[i].y - floor) * 0.3D),
                    points[i].z);
        }
        return out;
    }
}
