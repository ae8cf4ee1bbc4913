/*
 * Client-side shockwave effects: each strike scatters dust motes tinted toward the block underfoot
 * and throws up fragments of that block, and it can also queue a flat floor ring. Queued rings sit
 * in a static list shared by two methods: the ring-laying shockwave overload appends to it with
 * the level's game time, and render prunes expired rings each frame and draws the rest in one
 * ExcaliburPaint batch. The edge method works out each ring's size and fade from the ticks since
 * its strike, so render has to run every frame for rings to animate and to be dropped.
 */
package com.oblelin.client;

import com.oblelin.client.particle.TitanParticle;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.registry.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The titan's ground work: the dust and block fragments thrown up by a shockwave, and a flat ring
 * laid on the floor that expands and fades after each strike. CLIENT ONLY.
 */
public final class TitanGround {

    /** Dust motes per block of reach. */
    private static final float DUST_PER_BLOCK = 11.0F;
    /** How fast the dust front moves, per block of reach. */
    private static final double DUST_SPEED_PER_BLOCK = 0.11D;
    /** Upper bound of a dust mote's upward speed. */
    private static final double DUST_LIFT = 0.035D;
    /** Base size of a dust mote. */
    private static final float DUST_SIZE = 1.1F;
    /** The dust's base colour, before it is blended toward the ground underfoot. */
    private static final float[] PALE_DUST = { 0.78F, 0.72F, 0.64F };
    /** How much of the ground's map colour goes into the dust. */
    private static final float GROUND_COLOUR_SHARE = 0.55F;
    /** Block fragments per block of reach. */
    private static final float RUBBLE_PER_BLOCK = 5.0F;
    /** Scale of a fragment's initial upward speed. */
    private static final double RUBBLE_LIFT = 0.55D;

    /** How long an edge ring lasts, in ticks, and how far beyond the reach it grows. */
    public static final float EDGE_TICKS = 20.0F;
    /**
     * The ring's final radius is reach times this, so a reach of 8 gives a ring that ends at 10
     * blocks.
     */
    private static final float EDGE_REACH_SHARE = 1.25F;

    /** The floor rings are drawn in their own batch. */
    private static final ExcaliburPaint PAINT = new ExcaliburPaint();

    /** The live edge rings: where each strike landed, when, how far it reaches, its colour and strength. */
    private static final List<Edge> EDGES = new ArrayList<>();

    /**
     * startTick is the level's game time at the strike, and render measures each ring's age
     * against it.
     */
    private record Edge(Vec3 centre, double reach, long startTick, float[] colour, float strength) {
    }

    private TitanGround() {
    }

    /**
     * Dust a shockwave and, if {@code edgeStrength} is positive, also lay a floor ring at {@code centre}.
     */
    public static void shockwave(Level level, Vec3 centre, double reach,
            float particleShare, float[] edgeColour, float edgeStrength) {
        // The dust and rubble are always spawned, while a ring is queued only for a positive
        // strength.
        shockwave(level, centre, reach, particleShare);
        if (edgeStrength > 0.0F) {
            // Rings are stamped with the level's game time, which is the clock render compares
            // against.
            EDGES.add(new Edge(centre, reach, level.getGameTime(), edgeColour, edgeStrength));
        }
    }

    /**
     * Draw the live floor rings, dropping the ones that have expired.
     */
    public static void render(PoseStack pose, Camera camera, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, rings left from an earlier world are discarded rather than kept.
        if (minecraft.level == null) {
            EDGES.clear();
            return;
        }
        long now = minecraft.level.getGameTime();
        // A ring is dropped more than EDGE_TICKS after its start, or when its start lies after the
        // current time. For example, a ring laid at tick 100 is kept up to tick 120 and removed at
        // 121.
        EDGES.removeIf(edge -> now - edge.startTick() > EDGE_TICKS || now < edge.startTick());
        // Nothing is painted when there is no ring left or during a shader shadow pass.
        if (EDGES.isEmpty() || ShaderCompat.isShadowPass()) {
            return;
        }
        // Ring positions are handed to the painter relative to the camera.
        Vec3 cameraPos = camera.getPosition();
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());
        for (Edge edge : EDGES) {
            // Adding the partial tick lets the ring grow smoothly between game ticks.
            float sinceStrike = (float) (now - edge.startTick()) + partial;
            edge(PAINT, cameraPos, edge.centre(), edge.reach(), sinceStrike, edge.colour(), edge.strength());
        }
        // Every ring may have been skipped by edge, and then there is nothing to flush.
        if (PAINT.empty()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PAINT.flush(pose.last(), buffers);
        // Ending the batch draws the flushed quads now instead of waiting for a later flush.
        buffers.endBatch();
    }

    /**
     * Dust a shockwave at {@code centre}, reaching {@code reach} blocks.
     */
    public static void shockwave(Level level, Vec3 centre, double reach, float particleShare) {
        // The seed mixes the strike's x and z with the game time, so a strike at the same spot in
        // the same tick gives the same pattern.
        RandomSource random = RandomSource.create(Double.doubleToLongBits(centre.x * 31 + centre.z)
                + level.getGameTime());
        BlockState ground = groundUnder(level, centre);
        float[] groundColour = dustColour(level, centre, ground);
        // With reach 10 and share 1 this makes round(110) = 110 motes, and a share of 0 spawns
        // none.
        int particles = Math.round((float) reach * DUST_PER_BLOCK * particleShare);
        for (int i = 0; i < particles; i++) {
            double around = random.nextDouble() * Math.PI * 2;
            // Motes start scattered within a small disc around the centre rather than at one point.
            double start = reach * 0.08D * random.nextDouble();
            // The speed is 0.6 to 1.1 times reach × 0.11, which for reach 10 gives 0.66 to 1.21.
            double speed = reach * DUST_SPEED_PER_BLOCK * (0.6D + random.nextDouble() * 0.5D);
            Particle spawned = spawn(ModParticles.TITAN_SMOKE.get(),
                    centre.x + Math.cos(around) * start, centre.y + 0.2D,
                    centre.z + Math.sin(around) * start,
                    Math.cos(around) * speed, DUST_LIFT * random.nextDouble(), Math.sin(around) * speed);
            // The engine may return null or a different particle, and only a TitanParticle gets
            // the size, lifetime and colour set here.
            if (spawned instanceof TitanParticle dust) {
                // The reach factor is min(2, 0.5 + reach/14): reach 7 gives 1.0, and any reach of
                // 21 or more is capped at 2.
                float scale = DUST_SIZE * (0.7F + random.nextFloat() * 0.8F)
                        * (float) Math.min(2.0D, 0.5D + reach / 14.0D);
                dust.scale(scale);
                // Each mote lives 40 to 69 ticks.
                dust.setLifetime(40 + random.nextInt(30));
                // Natural ground tones vary by mote.
                float shade = 0.90F + random.nextFloat() * 0.15F;
                dust.lock(groundColour[0] * shade, groundColour[1] * shade, groundColour[2] * shade);
                dust.liftOffGround();
            }
        }
        // The fragments use the same block state as the dust source, so they look like pieces of
        // the ground.
        BlockParticleOption carved = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        // Moderate, local fragments only.
        int rubble = Math.round((float) reach * RUBBLE_PER_BLOCK * particleShare);
        // With reach 10 and share 1 there are 50 fragments.
        for (int i = 0; i < rubble; i++) {
            double around = random.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform draw spreads the starts evenly over the area of
            // a disc of radius 0.35 × reach, instead of bunching them at the centre.
            double start = reach * 0.35D * Math.sqrt(random.nextDouble());
            double speed = 0.08D + random.nextDouble() * 0.25D;
            spawn(carved, centre.x + Math.cos(around) * start, centre.y + 0.3D,
                    centre.z + Math.sin(around) * start,
                    Math.cos(around) * speed, RUBBLE_LIFT * (0.4D + random.nextDouble() * 0.8D),
                    Math.sin(around) * speed);
        }
    }

    /**
     * The floor ring of one strike: it grows quickly, then slows, while fading out.
     */
    public static void edge(ExcaliburPaint paint, Vec3 camera, Vec3 centre, double reach,
            float sinceStrike, float[] colour, float strength) {
        // A ring outside its 20-tick life draws nothing.
        if (sinceStrike < 0.0F || sinceStrike > EDGE_TICKS) {
            return;
        }
        float share = sinceStrike / EDGE_TICKS;
        // This is a cubic ease-out: at share 0.5 the growth is already 0.875.
        float growth = 1.0F - (1.0F - share) * (1.0F - share) * (1.0F - share);
        // The radius runs from 8% to 100% of reach × 1.25. For reach 8 at share 0.5 it is 10 ×
        // (0.08 + 0.875 × 0.92) ≈ 8.85 blocks.
        float radius = (float) (reach * EDGE_REACH_SHARE) * Mth.lerp(growth, 0.08F, 1.0F);
        // The fade is quadratic, so at share 0.5 the alpha is already down to a quarter of the
        // strength.
        float fade = (1.0F - share) * (1.0F - share);
        // The plate lies flat, spanned by the x and z axes and raised 0.15 above the centre.
        paint.plate(ExcaliburPaint.Sheet.TITAN_RING, (float) (centre.x - camera.x),
                (float) (centre.y + 0.15D - camera.y), (float) (centre.z - camera.z),
                1.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F, radius, sinceStrike * 0.02F,
                colour[0], colour[1], colour[2], strength * fade);
    }

    /** The block the dust kicks up from -- the one underfoot, falling back to dirt. */
    private static BlockState groundUnder(Level level, Vec3 at) {
        // The point half a block below the given position picks the block the effect stands on.
        BlockPos below = BlockPos.containing(at.x, at.y - 0.5D, at.z);
        BlockState state = level.getBlockState(below);
        if (state.isAir()) {
            // The block straight down can be air; try one lower.
            state = level.getBlockState(below.below());
        }
        // When both blocks below are air, dirt is used, so the dust and fragments always have a
        // solid block to take after.
        return state.isAir() ? Blocks.DIRT.defaultBlockState() : state;
    }

    /** Dust colour: a pale dust wash blended toward the underfoot block's map colour. */
    private static float[] dustColour(Level level, Vec3 at, BlockState state) {
        // col is a packed 0xRRGGBB map colour, read at the same position groundUnder first looked
        // at.
        int rgb = state.getMapColor(level, BlockPos.containing(at.x, at.y - 0.5D, at.z)).col;
        float red = ((rgb >> 16) & 0xFF) / 255.0F;
        float green = ((rgb >> 8) & 0xFF) / 255.0F;
        float blue = (rgb & 0xFF) / 255.0F;
        // Each channel moves 55% of the way from the pale dust toward the ground colour; a ground
        // red of 0 gives 0.78 + 0.55 × (0 − 0.78) ≈ 0.35.
        return new float[] {
                Mth.lerp(GROUND_COLOUR_SHARE, PALE_DUST[0], red),
                Mth.lerp(GROUND_COLOUR_SHARE, PALE_DUST[1], green),
                Mth.lerp(GROUND_COLOUR_SHARE, PALE_DUST[2], blue) };
    }

    /** Spawn a client particle; may return null if the engine does not create one. */
    private static Particle spawn(ParticleOptions type, double x, double y,
            double z, double vx, double vy, double vz) {
        return Minecraft.getInstance().particleEngine.createParticle(type, x, y, z, vx, vy, vz);
    }
}
