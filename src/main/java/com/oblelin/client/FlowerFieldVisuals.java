/*
 * Scatters a seeded field of flowers around a field entity on the client, finds the ground under
 * each flower a little at a time as the bloom spreads, and spawns the field's motes and petals.
 * tick builds the layout once into the entity's FlowerFieldView. Each tick it then advances the
 * ground cursor, resets the shared particle budget, plays particles for the current phase and,
 * every ten ticks, rescans the tracked entities. Flowers are stored sorted by distance from the
 * centre and indexed by a coarse grid of cells. Each cell remembers the first ground height found
 * in it, so later searches, including particle placement, start near the terrain.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.FlowerFieldEntity;
import com.oblelin.entity.FlowerFieldShape;
import com.oblelin.entity.FlowerFieldView;
import com.oblelin.registry.ModParticles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The field's bloom on the client. Every flower keeps the height of the ground where it
 * stands, so the field follows the terrain instead of resting flat at its centre. A flower
 * whose column has no standing spot is marked as such instead of being placed.
 */
public final class FlowerFieldVisuals {

    private FlowerFieldVisuals() {
    }

    /**
     * The size of one spatial-hash cell, in blocks.
     */
    private static final int CELL = 4;

    /**
     * Flowers per unit area before the hard cap.
     */
    private static final float PER_BLOCK = 4.5f;

    /**
     * The most ground lookups a single tick may spend on discovering terrain.
     */
    private static final int LOOKUPS = 240;

    /**
     * How many particles a single tick may spawn, shared across all causes.
     */
    private static final int PARTICLE_CAP = 16;

    /**
     * The most height that non-solid cover above a block (grass and the like) may add
     * to a flower's standing height.
     */
    private static final float MAX_COVER = 0.8f;

    /**
     * Particles still allowed this tick, reset every call.
     */
    private static int budget;

    /**
     * Grows and plays the field each client tick.
     */
    public static void tick(FlowerFieldEntity field, FlowerFieldShape shape, int age) {
        // With effects off nothing is built, looked up or spawned, and the view stays as it was
        // until effects are turned back on.
        if (!ClientConfig.ffEffects()) {
            return;
        }
        // The view lives on the entity and is created lazily, so a field that never ticks here
        // never allocates its arrays.
        FlowerFieldView view = field.view;
        if (view == null) {
            view = new FlowerFieldView();
            field.view = view;
        }
        Level level = field.level();
        // Building happens once per view and reads the radius and config at that moment, so later
        // config changes only affect views built afterwards.
        if (!view.built) {
            build(field, shape, view);
        }
        int lock = field.lockTick();
        // bloom is used as the radius the field has reached so far; lookups and particles are
        // limited by it.
        float bloom = shape.bloom(age, lock);
        lookup(level, field, view, bloom);
        // The budget is reset after the ground lookups and before any particle work, so
        // particles() spends first and scan() gets whatever is left of the 16 for this call.
        budget = PARTICLE_CAP;
        // since stays -1 until the field has a lock tick. That selects the pre-lock branch in
        // particles() and makes scan() return at once.
        int since = lock < 0 ? -1 : age - lock;
        particles(level, field, shape, view, age, since, bloom);
        // A scan runs once at least ten ticks have passed since the last one, and lastScan is
        // updated before scanning.
        if (age - view.lastScan >= 10) {
            view.lastScan = age;
            scan(level, field, shape, view, age, bloom, since);
        }
    }

    private static void build(FlowerFieldEntity field, FlowerFieldShape shape, FlowerFieldView v) {
        // The Random is seeded from the field's seed, so the same field gets the same layout and
        // attributes on every build, as long as the radius and config values match.
        Random random = new Random(field.seed() * 31L + 7L);
        float radius = shape.radius;
        // Example: radius 8 and density 1 give pi * 64 * 4.5, about 904.8, which truncates to 904
        // unless ffMaxFlowers is lower.
        int target = (int) Math.min(ClientConfig.ffMaxFlowers(), Math.PI * radius * radius * PER_BLOCK * ClientConfig.ffDensity());
        float[] pointsX = new float[target];
        float[] pointsZ = new float[target];
        float[] distances = new float[target];
        float[] noises = new float[target];
        float other = (float) ClientConfig.ffOtherColors();
        float phaseA = random.nextFloat() * 6.28F;
        float phaseB = random.nextFloat() * 6.28F;
        float phaseC = random.nextFloat() * 6.28F;
        int count = 0;
        // At most twice the target is tried, so thinning can leave count below target; the scratch
        // arrays keep their target length and only the first count entries are used.
        for (int tries = 0; tries < target * 2 && count < target; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform value spreads points evenly over the disc's area
            // instead of crowding them at the centre.
            double distance = Math.sqrt(random.nextDouble()) * radius;
            float x = (float) (Math.cos(angle) * distance);
            float z = (float) (Math.sin(angle) * distance);
            // Two seeded wave terms give a smooth noise within -1 to 1 across the field, so
            // density changes in patches rather than flower by flower.
            float noise = 0.55f * Mth.sin(x * 0.13f + phaseA) * Mth.cos(z * 0.11f + phaseB) + 0.45f * Mth.sin((x + z) * 0.07f + phaseC);
            // keep maps the noise onto a 0.6 to 1.0 chance of keeping the point.
            float keep = 0.6f + 0.4f * (noise * 0.5f + 0.5f);

            // edge ramps from 0 at the rim to 1 at 80 percent of the radius; with radius 10, a
            // point at distance 9 gets (10 - 9) / 2 = 0.5.
            float edge = (float) Math.min(1.0, Math.max(0.0, (radius - distance) / (radius * 0.2)));

            // This is smoothstep on edge: 0.5 stays 0.5, while 0.25 becomes 0.15625, so the rim
            // thins out gradually.
            keep *= edge * edge * (3.0f - 2.0f * edge);

            // The lowest noise values keep only a fifth of their chance, which leaves sparse gaps
            // in the field.
            if (noise < -0.82f) {
                keep *= 0.2f;
            }
            if (random.nextFloat() > keep) {
                continue;
            }
            pointsX[count] = x;
            pointsZ[count] = z;
            distances[count] = (float) distance;
            noises[count] = noise;
            count++;
        }
        long[] keys = new long[count];
        for (int i = 0; i < count; i++) {
            // Each key packs the distance, in steps of 1/4096 block, above the point's index in
            // the low 24 bits. Sorting the keys therefore orders points from the centre outwards,
            // with ties broken by index, and the index is read back with the low mask; indexes
            // must stay below 2^24.
            keys[i] = ((long) (distances[i] * 4096f) << 24) | i;
        }
        Arrays.sort(keys);
        v.count = count;
        v.x = new float[count];
        v.y = new float[count];
        v.z = new float[count];
        v.distances = new float[count];
        v.size = new float[count];
        v.height = new float[count];
        v.tilt = new float[count];
        v.turn = new float[count];
        v.lean = new float[count];
        v.phase = new float[count];
        v.tier = new float[count];
        v.state = new byte[count];
        v.kind = new byte[count];
        double originX = field.getX();
        double originZ = field.getZ();
        // Per-flower attributes are drawn in sorted order from the same seeded Random after the
        // candidate loop, so they also repeat between builds.
        for (int o = 0; o < count; o++) {
            // o is the sorted slot and i the original candidate; from here on every view array is
            // indexed by o.
            int i = (int) (keys[o] & 0xFFFFFF);
            v.x[o] = (float) (originX + pointsX[i]);
            v.z[o] = (float) (originZ + pointsZ[i]);
            v.distances[o] = distances[i];
            float grow = random.nextFloat();
            // size falls between 0.10 and 0.68, and the squared draw weights it towards small
            // flowers.
            v.size[o] = 0.10f + 0.50f * grow * grow * (0.5f + 0.5f * random.nextFloat()) + 0.08f * random.nextFloat();
            // height falls between 0.7 and 2.0; multiplying two draws makes tall stems rare.
            v.height[o] = 0.7f + 1.1f * random.nextFloat() * random.nextFloat() + 0.2f * random.nextFloat();
            v.tilt[o] = 0.05f + random.nextFloat() * 0.40f;
            v.turn[o] = random.nextFloat() * Mth.TWO_PI;
            v.lean[o] = random.nextFloat() * Mth.TWO_PI;
            v.phase[o] = random.nextFloat();
            v.tier[o] = random.nextFloat();
            int color = 0;
            // The chance of a colour other than 0 rises with the point's noise. With ffOtherColors
            // 0.5 and noise 0 it is 0.5 * (0.67 + 0.33) = 0.5, and it never exceeds 0.95.
            if (random.nextFloat() < Math.min(0.95f, other * (0.67f + 0.66f * (noises[i] * 0.5f + 0.5f)))) {
                float pick = random.nextFloat();
                // Colours 1 to 7 take 28, 22, 18, 12, 8, 7 and 5 percent of the picks.
                color = pick < 0.28f ? 1 : pick < 0.50f ? 2 : pick < 0.68f ? 3
                        : pick < 0.80f ? 4 : pick < 0.88f ? 5 : pick < 0.95f ? 6 : 7;
            }
            // kind holds the colour in its upper bits and a random 0 or 1 variant in its lowest
            // bit, so kind ranges from 0 to 15.
            v.kind[o] = (byte) (color * 2 + (random.nextBoolean() ? 0 : 1));
        }
        // The grid covers the field's bounding square in 4-block cells, with one cell to spare;
        // radius 8 gives ceil(16 / 4) + 1 = 5 cells per side.
        v.cellsWide = (int) Math.ceil(radius * 2.0f / CELL) + 1;
        v.cellMinX = (float) (originX - radius);
        v.cellMinZ = (float) (originZ - radius);
        int cells = v.cellsWide * v.cellsWide;
        // This is a counting sort. Each flower adds to the slot after its cell, then the prefix
        // sum turns cellStart[c] into the place where cell c's flowers begin in cellItems, with
        // cellStart[cells] equal to count.
        v.cellStart = new int[cells + 1];
        int[] cellOf = new int[count];
        for (int i = 0; i < count; i++) {
            cellOf[i] = cellOf(v, v.x[i], v.z[i]);
            v.cellStart[cellOf[i] + 1]++;
        }
        for (int c = 0; c < cells; c++) {
            v.cellStart[c + 1] += v.cellStart[c];
        }
        // fill holds each cell's next write position, so cellStart itself stays untouched.
        int[] fill = Arrays.copyOf(v.cellStart, cells);
        v.cellGround = new float[cells];
        // NaN marks a cell whose ground height has not been found yet.
        Arrays.fill(v.cellGround, Float.NaN);
        v.cellItems = new int[count];
        for (int i = 0; i < count; i++) {
            // Flowers are written in ascending sorted index, so within each cell they stay ordered
            // from the centre outwards.
            v.cellItems[fill[cellOf[i]]++] = i;
        }
        // built is set last, once every array is in place.
        v.built = true;
    }

    private static int cellOf(FlowerFieldView v, float x, float z) {
        // Points outside the grid are clamped to its edge cells; for example, x = cellMinX + 9.5
        // gives cell column 2.
        int cellX = Mth.clamp((int) ((x - v.cellMinX) / CELL), 0, v.cellsWide - 1);
        int cellZ = Mth.clamp((int) ((z - v.cellMinZ) / CELL), 0, v.cellsWide - 1);
        return cellZ * v.cellsWide + cellX;
    }

    /**
     * Finds ground heights in sorted order starting at v.cursor and spends at most LOOKUPS
     * searches per call, so the work follows the bloom outwards over several ticks.
     */
    private static void lookup(Level level, FlowerFieldEntity field, FlowerFieldView v, float bloom) {
        int left = LOOKUPS;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        while (v.cursor < v.count && left-- > 0) {
            int i = v.cursor;
            // A flower more than three blocks beyond the bloom waits, and because the order is by
            // distance every later flower would wait too. The cursor is not advanced, so the same
            // flower is retried next tick.
            if (v.distances[i] > bloom + 3.0f) {
                return;
            }
            int blockX = Mth.floor(v.x[i]);
            int blockZ = Mth.floor(v.z[i]);
            // An unloaded chunk also stops the pass without advancing, so the flower is tried
            // again once its chunk arrives instead of being marked as having no spot.
            if (!level.hasChunk(blockX >> 4, blockZ >> 4)) {
                return;
            }
            int cell = cellOf(v, v.x[i], v.z[i]);
            // The search runs from four blocks above to nine blocks below the cell's reference
            // height, fourteen rows in all.
            float reference = reference(v, cell, (float) field.getY());
            float ground = ground(level, at, blockX, blockZ, Mth.floor(reference) + 4, Mth.floor(reference) - 9);
            if (Float.isNaN(ground)) {
                // State 2 means no standing spot and 1 means placed at y; flowers still at the
                // array default of 0 have not been looked up.
                v.state[i] = 2;
            } else {
                v.y[i] = ground;
                v.state[i] = 1;
                // Only the first grounded flower sets a cell's height, and because lookups run
                // outwards that is its innermost flower. Cells farther out then search around that
                // height, which lets the field follow slopes beyond a single fourteen-row window.
                if (Float.isNaN(v.cellGround[cell])) {
                    v.cellGround[cell] = ground;
                }
            }
            v.cursor++;
        }
    }

    /**
     * The ground height a cell's flowers stand on: its own once any of them has met
     * the terrain, otherwise that of a neighbouring cell towards the centre, otherwise
     * the field's own height.
     */
    private static float reference(FlowerFieldView v, int cell, float centreY) {
        float own = v.cellGround[cell];
        if (!Float.isNaN(own)) {
            return own;
        }
        int wide = v.cellsWide;
        int cellX = cell % wide;
        int cellZ = cell / wide;
        int middle = wide / 2;
        // Each step points one cell towards the grid's middle on its axis and is 0 on the middle
        // row or column.
        int stepX = Integer.signum(middle - cellX);
        int stepZ = Integer.signum(middle - cellZ);
        float best = Float.NaN;
        // Neighbours are tried in order along x, then along z, then diagonally, stopping at the
        // first known height; with a zero step the neighbour is the cell itself.
        for (int index = 0; index < 3 && Float.isNaN(best); index++) {
            int neighbourX = cellX + (index == 1 ? 0 : stepX);
            int neighbourZ = cellZ + (index == 0 ? 0 : stepZ);
            if (neighbourX < 0 || neighbourX >= wide || neighbourZ < 0 || neighbourZ >= wide) {
                continue;
            }
            best = v.cellGround[neighbourZ * wide + neighbourX];
        }
        return Float.isNaN(best) ? centreY : best;
    }

    /**
     * Gives the reference height for an arbitrary point rather than a flower; column() uses it to
     * place particles.
     */
    private static float surface(FlowerFieldView v, double x, double z, float centreY) {
        return reference(v, cellOf(v, (float) x, (float) z), centreY);
    }

    /**
     * The standing height at one column, searched from {@code top} down to {@code bottom}:
     * {@code NaN} at fluid or when no spot is found, otherwise the top of the first
     * colliding block with room above it, raised by the non-colliding cover on it.
     */
    private static float ground(Level level, BlockPos.MutableBlockPos at, int x, int z, int top, int bottom) {
        for (int y = top; y >= bottom; y--) {
            at.set(x, y, z);
            BlockState state = level.getBlockState(at);
            // Leaves and logs are passed over like air, so a search that starts in a tree canopy
            // carries on down to the ground below.
            if (state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                continue;
            }
            // Any fluid, including a waterlogged block, ends the search with no spot instead of
            // looking further down.
            if (!state.getFluidState().isEmpty()) {
                return Float.NaN;
            }
            VoxelShape shape = state.getCollisionShape(level, at);
            // A block without collision, such as a plant, is never a standing spot itself; it only
            // counts as cover when found above one.
            if (shape.isEmpty()) {
                continue;
            }
            // shape.max gives the top of the collision shape within the block, so a bottom slab at
            // y = 63 yields 63.5.
            float surface = y + (float) shape.max(Direction.Axis.Y);
            float cover = 0;
            boolean blocked = false;
            // Only the two blocks above are checked, and air ends the check early, so one open
            // block is enough room.
            for (int index = 1; index <= 2; index++) {
                at.set(x, y + index, z);
                BlockState above = level.getBlockState(at);
                if (above.isAir()) {
                    break;
                }
                if (!above.getFluidState().isEmpty()) {
                    return Float.NaN;
                }
                // A colliding block directly above means there is no room here, and that includes
                // leaves or logs skipped on the way down; the search then continues further down.
                if (!above.getCollisionShape(level, at).isEmpty()) {
                    blocked = true;
                    break;
                }
                // Cover adds the outline height of each non-colliding block above, such as a
                // plant.
                cover += (float) above.getShape(level, at).max(Direction.Axis.Y);
            }
            if (blocked) {
                continue;
            }
            // Cover is capped, so two plants whose outlines sum to 1.6 add only 0.8.
            return surface + Math.min(cover, MAX_COVER);
        }
        return Float.NaN;
    }

    /**
     * Spawns the field's particles in phases chosen by since: drifting motes before the lock, a
     * ring at the bloom edge while the field expands, and ambient motes near the viewer
     * afterwards, plus one burst on the tick expansion ends.
     */
    private static void particles(Level level, FlowerFieldEntity field, FlowerFieldShape shape, FlowerFieldView v,
                                  int age, int since, float bloom) {
        if (!ClientConfig.ffParticles()) {
            return;
        }
        RandomSource randomSource = level.getRandom();
        double centerX = field.getX();
        double centerY = field.getY();
        double centerZ = field.getZ();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, the field's centre is used as the viewer for the distance test in put.
        Vec3 viewer = minecraft.player == null ? new Vec3(centerX, centerY, centerZ) : minecraft.player.position();
        // Before the lock, motes spawn on a ring 0.5 to 1.4 times the bloom radius, never with a
        // radius below 1. They drift inwards and upwards, and nothing else plays.
        if (since < 0) {
            int motes = count(randomSource, 1.6 + 0.4 * shape.level);
            for (int i = 0; i < motes; i++) {
                double angle = randomSource.nextDouble() * Math.PI * 2;
                double distance = Math.max(1.0, bloom) * (0.5 + randomSource.nextDouble() * 0.9);
                double x = centerX + Math.cos(angle) * distance;
                double z = centerZ + Math.sin(angle) * distance;
                // A particle whose column has no standing spot is skipped instead of floating at
                // the centre height.
                float g = column(level, at, v, x, z, (float) centerY);
                if (Float.isNaN(g)) {
                    continue;
                }
                put(level, ModParticles.BLOOM_MOTE.get(), viewer, x, g + 0.15, z,
                        -Math.cos(angle) * 0.03, 0.03 + randomSource.nextDouble() * 0.03, -Math.sin(angle) * 0.03);
            }
            return;
        }

        // The front plays for the expansion plus ten ticks. It places particles exactly on the
        // bloom radius and pushes them outwards, and one in four is a petal.
        if (since < shape.expand + 10) {
            int front = count(randomSource, 3.5 + shape.radius * 0.12);
            for (int i = 0; i < front; i++) {
                double angle = randomSource.nextDouble() * Math.PI * 2;
                double x = centerX + Math.cos(angle) * bloom;
                double z = centerZ + Math.sin(angle) * bloom;
                float g = column(level, at, v, x, z, (float) centerY);
                if (Float.isNaN(g)) {
                    continue;
                }
                boolean petal = randomSource.nextInt(4) == 0;
                put(level, petal ? ModParticles.PETAL.get() : ModParticles.BLOOM_MOTE.get(), viewer,
                        x, g + 0.2, z, Math.cos(angle) * 0.05, 0.05 + randomSource.nextDouble() * 0.04, Math.sin(angle) * 0.05);
            }
        }

        float fade = shape.alive(since);
        double reach = Math.min(shape.radius, 26);
        // The ambient count rises as the field fades. The expected value is 1.5 when alive returns
        // 1, 2.0 at 0.5 and 2.5 at 0, before it is scaled by particle density.
        int ambient = count(randomSource, 1.5 * fade + (fade < 1 ? 2.5 * (1f - fade) : 0.0));
        for (int i = 0; i < ambient; i++) {
            double angle = randomSource.nextDouble() * Math.PI * 2;
            // Points are sampled around the viewer, within min(radius, 26), so ambient particles
            // gather where they can be seen.
            double distance = Math.sqrt(randomSource.nextDouble()) * reach;
            double x = viewer.x + Math.cos(angle) * distance;
            double z = viewer.z + Math.sin(angle) * distance;

            double offsetX = x - centerX;
            double offsetZ = z - centerZ;
            // Points farther than about 95 percent of the bloom radius from the centre (0.9 of its
            // square) are dropped.
            if (offsetX * offsetX + offsetZ * offsetZ > bloom * bloom * 0.9) {
                continue;
            }

            float g = column(level, at, v, x, z, (float) centerY);
            if (Float.isNaN(g)) {
                continue;
            }
            if (randomSource.nextInt(6) == 0) {
                put(level, ModParticles.PETAL.get(), viewer, x, g + 0.4 + randomSource.nextDouble() * 0.5, z,
                        (randomSource.nextDouble() - 0.5) * 0.02, 0.0, (randomSource.nextDouble() - 0.5) * 0.02);
            } else {
                put(level, ModParticles.BLOOM_MOTE.get(), viewer, x, g + 0.1, z,
                        (randomSource.nextDouble() - 0.5) * 0.01, 0.015 + randomSource.nextDouble() * 0.015, (randomSource.nextDouble() - 0.5) * 0.01);
            }
        }
        // On the exact tick expansion ends, 28 motes spread at even angles, but the shared budget
        // lets at most 16, minus those already spent this call, actually spawn.
        if (since == shape.expand) {
            for (int i = 0; i < 28; i++) {
                double angle = i * Math.PI * 2 / 28;
                double distance = Math.min(shape.radius, 16.0) * (0.35 + 0.65 * randomSource.nextDouble());
                double x = centerX + Math.cos(angle) * distance;
                double z = centerZ + Math.sin(angle) * distance;
                float g = column(level, at, v, x, z, (float) centerY);
                if (Float.isNaN(g)) {
                    continue;
                }
                put(level, ModParticles.BLOOM_MOTE.get(), viewer, x, g + 0.2, z,
                        Math.cos(angle) * 0.06, 0.05, Math.sin(angle) * 0.06);
            }
        }

    }

    /**
     * This uses the same window and reference as the flower lookups, so particles land on the
     * ground the flowers stand on.
     */
    private static float column(Level level, BlockPos.MutableBlockPos at, FlowerFieldView v, double x, double z, float centreY) {
        float reference = surface(v, x, z, centreY);
        return ground(level, at, Mth.floor(x), Mth.floor(z), Mth.floor(reference) + 4, Mth.floor(reference) - 9);
    }

    /**
     * Tracks the rooted entities and their flowers, drifts motes and petals around the
     * other tracked entities, and bursts the flowers of roots not seen for a while.
     */
    private static void scan(Level level, FlowerFieldEntity field, FlowerFieldShape shape, FlowerFieldView v,
                             int age, float bloom, int since) {
        // Nothing happens before the lock. With particles off, the pass still runs while rooted
        // entries exist, so their positions stay current and stale ones expire.
        if (since < 0 || (!ClientConfig.ffParticles() && v.rooted.isEmpty())) {
            return;
        }
        RandomSource randomSource = level.getRandom();
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 viewer = minecraft.player == null ? field.position() : minecraft.player.position();
        List<LivingEntity> list = new ArrayList<>();
        for (int id : field.rootIds()) {
            if (level.getEntity(id) instanceof LivingEntity living) {
                list.add(living);
            }
        }
        // roots marks where root entities end and hope entities begin in list; ids whose entity is
        // missing or not living are dropped.
        int roots = list.size();
        for (int id : field.hopeIds()) {
            if (level.getEntity(id) instanceof LivingEntity living) {
                list.add(living);
            }
        }
        int done = 0;
        for (int index = 0; index < list.size(); index++) {
            LivingEntity entity = list.get(index);
            // At most 24 entities are handled per scan, and a root past that limit is not
            // refreshed, so it can expire.
            if (done++ >= 24) {
                break;
            }
            if (index < roots) {
                // Rooted entries are keyed by entity id and are created on first sight together
                // with a burst of 12 particles.
                FlowerFieldView.Rooted r = v.rooted.get(entity.getId());
                if (r == null) {
                    r = new FlowerFieldView.Rooted();
                    for (int slot = 0; slot < r.angle.length; slot++) {
                        // Slots get evenly spaced angles with jitter of up to 0.6 of a slot's
                        // width, so neighbouring slots keep their order around the entity. Sizes
                        // fall in 0.26 to 0.40 and lifts in 0.28 to 0.78.
                        r.angle[slot] = (slot + randomSource.nextFloat() * 0.6f) * Mth.TWO_PI / r.angle.length;
                        r.size[slot] = 0.26f + randomSource.nextFloat() * 0.14f;
                        r.lift[slot] = 0.28f + randomSource.nextFloat() * 0.5f;
                    }
                    r.since = age;
                    v.rooted.put(entity.getId(), r);
                    burst(level, entity.getX(), entity.getY(), entity.getZ(), entity.getBbWidth(), viewer, 12);
                }

                // Position, width and seen are refreshed on every scan that includes the entity,
                // so a later burst starts from its last known place.
                r.x = entity.getX();
                r.y = entity.getY();
                r.z = entity.getZ();
                // width is three quarters of the hitbox width and never below 0.4.
                r.width = Math.max(0.4f, entity.getBbWidth() * 0.75f);
                r.seen = age;
            } else {
                if (!ClientConfig.ffParticles()) {
                    continue;
                }
                // Each hope entity gets one or two motes around its body and, one time in four, a
                // petal near the top of its hitbox.
                int motes = 1 + randomSource.nextInt(2);
                for (int i = 0; i < motes; i++) {
                    double angle = randomSource.nextDouble() * Math.PI * 2;
                    double distance = entity.getBbWidth() * (0.4 + randomSource.nextDouble() * 0.5);
                    put(level, ModParticles.BLOOM_MOTE.get(), viewer,
                            entity.getX() + Math.cos(angle) * distance, entity.getY() + randomSource.nextDouble() * entity.getBbHeight(),
                            entity.getZ() + Math.sin(angle) * distance, 0.0, 0.02 + randomSource.nextDouble() * 0.02, 0.0);
                }
                if (randomSource.nextInt(4) == 0) {
                    put(level, ModParticles.PETAL.get(), viewer,
                            entity.getX() + (randomSource.nextDouble() - 0.5) * entity.getBbWidth(), entity.getY() + entity.getBbHeight() * 0.9,
                            entity.getZ() + (randomSource.nextDouble() - 0.5) * entity.getBbWidth(), 0.0, 0.0, 0.0);
                }
            }
        }
        Iterator<FlowerFieldView.Rooted> iterator = v.rooted.values().iterator();
        while (iterator.hasNext()) {
            FlowerFieldView.Rooted r = iterator.next();
            // Scans come every ten ticks, so a root last seen at age 100 survives the scans at 110
            // and 120 and bursts at 130, from its stored position.
            if (age - r.seen > 22) {
                burst(level, r.x, r.y, r.z, r.width, viewer, 8);
                iterator.remove();
            }
        }
    }

    private static void burst(Level level, double x, double y, double z, float width, Vec3 viewer, int amount) {
        if (!ClientConfig.ffParticles()) {
            return;
        }
        RandomSource randomSource = level.getRandom();
        for (int i = 0; i < amount; i++) {
            double angle = randomSource.nextDouble() * Math.PI * 2;
            double distance = width * (0.3 + randomSource.nextDouble() * 0.5);
            // Every third particle is a petal: 4 of 12 for a new root and 3 of 8 for a lost one.
            boolean petal = i % 3 == 0;
            put(level, petal ? ModParticles.PETAL.get() : ModParticles.BLOOM_MOTE.get(), viewer,
                    x + Math.cos(angle) * distance, y + 0.1 + randomSource.nextDouble() * 0.5, z + Math.sin(angle) * distance,
                    Math.cos(angle) * 0.04, 0.04 + randomSource.nextDouble() * 0.05, Math.sin(angle) * 0.04);
        }
    }

    private static int count(RandomSource randomSource, double expected) {
        // Scales the expected count by the particle density setting before GroundVisuals turns it
        // into a whole number.
        return GroundVisuals.amount(randomSource, expected * ClientConfig.particleDensity());
    }

    private static void put(Level level, ParticleOptions type, Vec3 viewer, double x, double y, double z,
                            double velocityX, double velocityY, double velocityZ) {
        // Every particle from this class passes through here, so the budget covers particles(),
        // scan() and burst() alike.
        if (budget <= 0) {
            return;
        }
        double offsetX = viewer.x - x;
        double offsetZ = viewer.z - z;
        // A particle more than 48 blocks from the viewer horizontally is dropped without using
        // budget.
        if (offsetX * offsetX + offsetZ * offsetZ > 48 * 48) {
            return;
        }
        budget--;
        level.addParticle(type, x, y, z, velocityX, velocityY, velocityZ);
    }
}
