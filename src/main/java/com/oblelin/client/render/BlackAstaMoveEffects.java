/*
 * Draws the client-side visuals of a form's cast and moves each frame, and keeps the small
 * per-form state those visuals need. tick runs once per game tick: it records the leap path, spots
 * a new move by its start value, adds ground marks to one list shared by all casters, throws block
 * particles and stores where a dash began, all in a MoveMemory kept per form. draw runs per frame
 * with a pose whose origin is the caster's interpolated position. It picks the release, swing,
 * cast and move drawings, then draws the ground marks, placed relative to that origin. The leap
 * and dash drawings read what tick stored, so they stay blank until tick has run for the form.
 * Every shape is built from BlackAstaStrokes paths and quads, in a dark pass plus, when the glow
 * brightness is above zero, a glow pass at a fixed light.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.client.BlackAstaPoses;
import com.oblelin.client.BlackAstaTracks;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects of Black Asta's cast and moves: bolts, rings, strips, cubes and domes drawn from textured
 * quads, plus the ground marks (crouch cracks and slam craters) that stay where a move began.
 *
 * <p>Each effect has a dark pass and, when the glow setting is above zero, a full-bright glow pass.
 */
public final class BlackAstaMoveEffects {

    /**
     * Figure height in blocks. Most radii, lengths and heights below are multiples of it, so 0.5
     * of it is 0.9 blocks.
     */
    private static final float FIGURE_HEIGHT = 1.8f;
    /**
     * Converts ticks to seconds, as in time / 20, and in the mark clock, which is game ticks since
     * the mark was made plus the partial tick, divided by 20.
     */
    private static final float TICKS_PER_SECOND = 20.0f;
    /** Lift of ground quads above the ground, against depth fighting. */
    private static final float PLAIN_GROUND_LIFT = 0.03f;
    /** The larger lift used while shaders are on. */
    private static final float PACK_GROUND_LIFT = 0.07f;
    /** Share of the ground lift the ring glow sits above the dark ring. */
    private static final float RING_GLOW_LIFT_SHARE = 0.5f;
    /**
     * Height in the effect frame of the inward streak target and of the fallback book spot.
     */
    private static final float BODY_CENTRE_HEIGHT = 1.0f;
    /**
     * Height of the thrust rings and of the sparks at the sword tip.
     */
    private static final float CHEST_HEIGHT = 1.25f;
    /** Sideways offset of the sword hand, in blocks. */
    private static final float SWORD_SIDE_OFFSET = 0.3f;
    /** Model-space height that maps to the feet. */
    private static final float MODEL_TOP_HEIGHT = 1.501f;

    /** Cast: when the bolts start and reach full strength, and when all cast effects end. */
    private static final float CAST_BURST_START = 1.4f;
    /**
     * The cast bolts grow from zero at 1.4 s to full at 2.4 s after the form began. drawCast is no
     * longer called from 4.4 s on, which is also when the shockwave ends.
     */
    private static final float CAST_BURST_FULL = 2.4f;
    private static final float CAST_EFFECTS_END = 4.4f;
    /**
     * Bolts per reshape are round((2 + 3 * burst) * lightning setting): 5 at full burst with
     * setting 1, none at setting 0.
     */
    private static final int CAST_SMALLEST_BOLT_COUNT = 2;
    private static final int CAST_EXTRA_BOLT_COUNT = 3;
    /**
     * Bolt length is FIGURE_HEIGHT * (0.35 + 0.35 * random) * (0.5 + burst). That is 0.315 to 0.63
     * blocks as the burst starts and 0.945 to 1.89 blocks at full burst.
     */
    private static final float CAST_BOLT_SHORTEST = 0.35f;
    private static final float CAST_BOLT_LENGTH_SPREAD = 0.35f;
    /**
     * Bolts rise between 15 and 75 degrees above flat.
     */
    private static final float CAST_BOLT_LOWEST_RISE_DEGREES = 15.0f;
    private static final float CAST_BOLT_RISE_SPREAD_DEGREES = 60.0f;
    private static final float BOLT_HALF_WIDTH = 0.07f;
    private static final float BOLT_JITTER = 0.12f;
    /**
     * Points per bolt path passed to buildJaggedPath; the thrust sparks use 5 instead.
     */
    private static final int BOLT_POINT_COUNT = 8;
    /** How many ticks a bolt keeps its shape before it is rebuilt. */
    private static final float BOLT_RESHAPE_TICKS = 2.5f;
    private static final int CAST_CRAWL_COUNT = 3;
    private static final float CAST_CRAWL_HALF_WIDTH = 0.05f;
    /**
     * 3.75 ticks, so the crawling strips hold each shape one and a half times as long as the
     * bolts.
     */
    private static final float CAST_CRAWL_RESHAPE_TICKS = BOLT_RESHAPE_TICKS * 1.5f;
    /**
     * The column of tongues draws only strictly between 3.0 s and 3.7 s, and swells most where its
     * progress reaches one half.
     */
    private static final float CAST_COLUMN_START = 3.0f;
    private static final float CAST_COLUMN_END = 3.7f;
    private static final int CAST_COLUMN_TONGUE_COUNT = 9;
    private static final float CAST_COLUMN_HEIGHT = 1.4f;
    private static final float CAST_COLUMN_SPREAD = 0.2f;
    private static final float CAST_COLUMN_TONGUE_HALF_WIDTH = 0.16f;
    private static final float CAST_SHOCKWAVE_START = 3.5f;
    private static final float CAST_SHOCKWAVE_END = 4.4f;
    /**
     * Three rings start 0.12 of the shockwave's progress apart. Each has radius FIGURE_HEIGHT *
     * (0.3 + 1.6 * its own progress).
     */
    private static final int CAST_SHOCKWAVE_RING_COUNT = 3;
    private static final float CAST_SHOCKWAVE_RING_DELAY = 0.12f;
    private static final float CAST_SHOCKWAVE_SMALLEST = 0.3f;
    private static final float CAST_SHOCKWAVE_GROWTH = 1.6f;
    /**
     * auraStrength climbs between 2.9 s and 3.9 s after the form began, outside a move.
     */
    private static final float CAST_AURA_START = 2.9f;
    private static final float CAST_AURA_FULL = 3.9f;

    /** Ring Divider's charge and its ground rings. */
    private static final float DIVIDER_CHARGE_START = 0.5f;
    /**
     * The hold rings grow from 60% to 100% of their size as the charge runs from 0.5 s to 3.0 s
     * into the move.
     */
    private static final float DIVIDER_CHARGE_FULL = 3.0f;
    private static final int DIVIDER_RING_COUNT = 3;
    private static final float DIVIDER_RING_SMALLEST = 0.5f;
    private static final float DIVIDER_RING_STEP = 0.35f;
    private static final float DIVIDER_RING_WAVE = 0.05f;
    private static final float DIVIDER_RING_WAVE_SPEED = 0.45f;
    /** Ring Divider's slash smear. */
    private static final float DIVIDER_SMEAR_RADIUS = 11.0f;
    /**
     * The smear sweeps in 0.12 s, then fades until 0.35 s into the move, and draws nothing after
     * that.
     */
    private static final float DIVIDER_SMEAR_SWING_SECONDS = 0.12f;
    private static final float DIVIDER_SMEAR_FADE_END = 0.35f;
    private static final float DIVIDER_SMEAR_TRAIL_DEGREES = 50.0f;
    private static final float DIVIDER_SMEAR_HAND_HEIGHT = 1.4f;
    private static final int DIVIDER_SMEAR_POINT_COUNT = 10;

    /** The leap's trail: one recorded position per tick. */
    private static final int LEAP_TRAIL_LENGTH_TICKS = 11;
    /**
     * The trail narrows from a half width of 0.5 blocks at the caster to 0.04 at its oldest point.
     */
    private static final float LEAP_TRAIL_HEAD_HALF_WIDTH = 0.5f;
    private static final float LEAP_TRAIL_TAIL_HALF_WIDTH = 0.04f;
    /** The head drawn while the leap comes down. */
    private static final float STAR_HEAD_RADIUS = 0.9f;
    /**
     * The dark head has radius 0.9 and its glow billboard 1.4. Seven tongues stream back, each 1.5
     * to 3 blocks long.
     */
    private static final float STAR_GLOW_RADIUS = 1.4f;
    private static final int STAR_TONGUE_COUNT = 7;
    private static final float STAR_TONGUE_SHORTEST = 1.5f;
    private static final float STAR_TONGUE_LENGTH_SPREAD = 1.5f;
    private static final float STAR_TONGUE_SPLAY = 0.45f;
    private static final float STAR_TONGUE_HALF_WIDTH = 0.32f;

    /** The slam. */
    private static final float SLAM_RADIUS_BLOCKS = 6.0f;
    /**
     * Shared reach for the slam. The cracks grow to it, the flash is 75% of it (9 blocks) and the
     * shock rings reach 125% of it (15 blocks).
     */
    private static final float RING_RADIUS_BLOCKS = 12.0f;
    private static final float SLAM_FLASH_END = 0.35f;
    private static final float SLAM_FLASH_RADIUS = RING_RADIUS_BLOCKS * 0.75f;
    private static final float SLAM_FLASH_BRIGHTNESS = 1.6f;
    /**
     * The dome eases out from 1 to 7 blocks radius over 0.35 s and fades from 0.3 s to 1.1 s, so
     * growth and fade overlap for 0.05 s.
     */
    private static final float SLAM_DOME_GROW_END = 0.35f;
    private static final float SLAM_DOME_FADE_START = 0.3f;
    private static final float SLAM_DOME_FADE_END = 1.1f;
    private static final float SLAM_DOME_SMALLEST = 1.0f;
    private static final float SLAM_DOME_ALPHA = 0.85f;
    private static final int DOME_AROUND_STEPS = 28;
    private static final int DOME_UP_STEPS = 10;
    private static final int SLAM_PILLAR_TONGUE_COUNT = 16;
    private static final float SLAM_PILLAR_SHORTEST = 5.0f;
    private static final float SLAM_PILLAR_HEIGHT_SPREAD = 5.0f;
    private static final float SLAM_PILLAR_RISE_END = 0.25f;
    private static final float SLAM_PILLAR_FADE_START = 0.4f;
    private static final float SLAM_PILLAR_FADE_END = 0.9f;
    private static final float SLAM_PILLAR_SPREAD = 1.6f;
    private static final float SLAM_PILLAR_HALF_WIDTH = 0.6f;
    /**
     * Shock rings start 0.08 s apart and each takes 0.6 s, so the slam stops checking them after
     * 0.6 + 3 * 0.08 = 0.84 s.
     */
    private static final int SLAM_SHOCK_RING_COUNT = 3;
    private static final float SLAM_SHOCK_RING_DELAY = 0.08f;
    private static final float SLAM_SHOCK_END = 0.6f;
    private static final float SLAM_SHOCK_REACH_SHARE = 1.25f;
    /**
     * Slam bolts number round(14 * lightning setting) and fade out from 0.5 s to 1.0 s.
     */
    private static final int SLAM_BOLT_COUNT = 14;
    private static final float SLAM_BOLT_FADE_START = 0.5f;
    private static final float SLAM_BOLT_END = 1.0f;
    private static final float SLAM_BOLT_SHORTEST = 3.0f;
    private static final float SLAM_BOLT_LENGTH_SPREAD = 4.0f;
    private static final float SLAM_BOLT_LEAN = 2.0f;
    /**
     * Smoke cubes appear from 0.3 s, are fully spread at 1.2 s and are gone by 2.2 s, rising up to
     * 4 blocks times their own factor.
     */
    private static final int SLAM_SMOKE_COUNT = 90;
    private static final float SLAM_SMOKE_START = 0.3f;
    private static final float SLAM_SMOKE_FULL = 1.2f;
    private static final float SLAM_SMOKE_END = 2.2f;
    private static final float SLAM_SMOKE_RISE = 4.0f;
    /** Ground cracks of the slam and the crouch. */
    static private final int SLAM_CRACK_COUNT = 22;
    private static final float SLAM_CRACK_HALF_WIDTH = 0.16f;
    private static final int CROUCH_CRACK_COUNT = 7;
    private static final float CROUCH_CRACK_REACH = 0.5f;
    private static final float CROUCH_CRACK_GROW_SECONDS = 0.25f;
    /**
     * Half width of crouch and smash cracks, against 0.16 for the slam's.
     */
    private static final float CRACK_HALF_WIDTH = 0.09f;
    private static final int CRACK_POINT_COUNT = 8;
    private static final float CRACK_JITTER = 0.18f;
    /**
     * The crater quad's half size is CRATER_RADIUS_BLOCKS / CRATER_SOLID_SHARE, which is 4.5 / 0.8
     * = 5.625 blocks.
     */
    private static final float CRATER_RADIUS_BLOCKS = 4.5f;
    private static final float CRATER_SOLID_SHARE = 0.8f;
    /** Slam debris: thrown out and up, falling under gravity. */
    static private final int SLAM_DEBRIS_COUNT = 60;
    /**
     * Debris speeds are in blocks per second: 2 to 8 sideways and 5 to 10 upward, pulled down at
     * 16 blocks per second squared.
     */
    private static final float DEBRIS_SLOWEST_SIDEWAYS = 2.0f;
    private static final float DEBRIS_SIDEWAYS_SPREAD = 6.0f;
    private static final float DEBRIS_SLOWEST_UP_SPEED = 5.0f;
    private static final float DEBRIS_UP_SPEED_SPREAD = 5.0f;
    private static final float DEBRIS_GRAVITY = 16.0f;
    private static final float DEBRIS_SMALLEST_HALF_SIZE = 0.08f;
    private static final float DEBRIS_HALF_SIZE_SPREAD = 0.18f;
    private static final float DEBRIS_TUMBLE_SPEED = 9.0f;
    /**
     * Debris is drawn for 2.5 s. Slam marks are kept at least that long, even when the configured
     * mark time is shorter.
     */
    private static final float DEBRIS_LIFE_SECONDS = 2.5f;
    /** Block particles thrown when a mark is made. */
    static private final int SLAM_GROUND_BITS = 80;
    static private final int CROUCH_GROUND_BITS = 10;

    /** The thrust's charge. */
    private static final float THRUST_CHARGE_START = 0.3f;
    private static final float THRUST_CHARGE_FULL = 1.5f;
    /**
     * The thrust shows one ring with no charge and up to 1 + 4 = 5 at full charge.
     */
    private static final int THRUST_MOST_EXTRA_RINGS = 4;
    private static final float THRUST_RING_TRAVEL_SPEED = 3.0f;
    private static final float THRUST_RING_NEAREST = 0.5f;
    private static final float THRUST_RING_REACH = 1.6f;
    private static final float THRUST_RING_SMALLEST = 0.18f;
    private static final float THRUST_RING_GROWTH = 0.35f;
    /**
     * Between 10 and 40 inward streaks, rising with the charge.
     */
    private static final int THRUST_INWARD_FEWEST = 10;
    private static final int THRUST_INWARD_EXTRA = 30;
    private static final float THRUST_INWARD_NEAREST = 0.3f;
    private static final float THRUST_INWARD_SPREAD = 0.6f;
    private static final float THRUST_INWARD_HALF_WIDTH = 0.02f;
    private static final float THRUST_DUST_SMALLEST = 0.4f;
    private static final float THRUST_DUST_GROWTH = 0.3f;
    /**
     * Tip sparks appear only once the charge passes 0.3. Their count is round(4 * charge *
     * lightning setting).
     */
    private static final float THRUST_SPARK_FROM_CHARGE = 0.3f;
    private static final int THRUST_MOST_SPARKS = 4;
    private static final float THRUST_SPARK_LENGTH = 0.5f;
    private static final float THRUST_TIP_REACH = 2.1f;

    /** The dash. */
    private static final float DASH_FADE_START = 0.45f;
    private static final float DASH_FADE_END = 1.0f;
    private static final float DASH_STREAK_HALF_WIDTH = 0.29f;
    private static final int DASH_STREAK_POINT_COUNT = 10;
    private static final float DASH_RING_SPACING = 2.0f;
    /**
     * A dash ring d blocks from the start appears d / 32 seconds into the move and lives 0.75 s.
     * One 10 blocks out shows from about 0.31 s to 1.06 s, though the dash stops drawing at 1.0 s.
     */
    private static final float DASH_RING_SPEED = 32.0f;
    private static final float DASH_RING_LIFE = 0.75f;
    private static final float DASH_RING_SMALLEST = 0.3f;
    private static final float DASH_RING_GROWTH = 0.5f;
    private static final float DASH_BOW_END = 0.35f;
    /**
     * Three bows are drawn ahead of the caster for the first 0.35 s of the dash.
     */
    private static final int DASH_BOW_COUNT = 3;
    private static final float DASH_BOW_SMALLEST = 0.22f;
    private static final float DASH_BOW_STEP = 0.1f;
    private static final float DASH_BOW_AHEAD = 2.2f;
    static private final int DASH_SPEED_LINE_COUNT = 20;
    private static final float DASH_SPEED_LINE_HALF_WIDTH = 0.015f;
    static private final float DASH_SCORCH_HALF_WIDTH = 0.12f;
    private static final float DASH_SCORCH_BRIGHTNESS = 0.7f;
    private static final int DASH_FLAKE_COUNT = 40;
    private static final float DASH_FLAKE_START = 0.3f;

    /** How much larger the glow copy of a ring is drawn. */
    private static final float RING_GLOW_GROWTH = 1.15f;

    /** The swing arcs, in the caster's frame. */
    private static final float SWING_ARC_HEIGHT = 1.35f;
    /**
     * Outer and inner radius of the swing arc band, centred 1.35 above the feet.
     */
    static private final float SWING_ARC_OUTER_RADIUS = 2.1f;
    static private final float SWING_ARC_INNER_RADIUS = 1.15f;
    /** How far ahead of the caster the smash lands. */
    private static final float SMASH_LANDS_AHEAD = 1.8f;
    /**
     * The smash impact ring and cracks play for 0.55 s after the landing moment that
     * BlackAstaSwingArc reports.
     */
    static private final float SMASH_IMPACT_SECONDS = 0.55f;
    private static final float SMASH_RING_SMALLEST = 0.3f;
    static private final float SMASH_RING_LARGEST = 2.5f;
    private static final int SMASH_CRACK_COUNT = 7;
    private static final float SMASH_CRACK_REACH = 1.6f;
    static private final int SMASH_GROUND_BITS = 14;

    /** The aura's fade during the release. */
    private static final float RELEASE_AURA_FADE_START = 1.1f;
    private static final float RELEASE_AURA_FADE_END = 2.6f;
    /**
     * Marks from every caster share one list. drawGroundMarks prunes expired ones while drawing,
     * and hasMarksOf reads it.
     */
    static private final List<GroundMark> GROUND_MARKS = new ArrayList<>();
    /** Per-form memory of the current move. */
    static private final Map<BlackAstaFormEntity, MoveMemory> MEMORIES = new WeakHashMap<>();

    /** Height ground quads sit above the ground, larger while shaders are on. */
    static private float groundLift() {
        // Chooses the larger lift while ShaderCompat reports shaders on. The value is read on
        // every call, so a shader switch takes effect on the next frame.
        return ShaderCompat.shadersOn() ? PACK_GROUND_LIFT : PLAIN_GROUND_LIFT;
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private BlackAstaMoveEffects() {
    }

    /** What a ground mark was left by. */
    private enum MarkKind {
        /**
         * SLAM marks play the full slam; CROUCH marks draw a small ring of growing cracks.
         */
        SLAM, CROUCH
    }

    /** One ground mark: its kind, its caster, where and when it was made, and the seed of its shapes. */
    private record GroundMark(MarkKind kind, int casterId, double x, double y, double z, long madeAt, int seed) {
    }

    /** What a form remembers between ticks. */
    private static final class MoveMemory {
        /** The last move start acted on; {@code Long.MIN_VALUE} before any. */
        private long seenMoveStarted = Long.MIN_VALUE;
        /** The caster's recent positions during the leap. */
        private final ArrayDeque<Vec3> leapPath = new ArrayDeque<>();
        /** Where the dash began and its direction. */
        private Vec3 dashStart = Vec3.ZERO;
        /**
         * Unit horizontal direction captured when the dash starts. Before any dash it is +Z.
         */
        private float dashDirectionX;
        private float dashDirectionZ = 1.0f;
        /** Start tick of the last smash swing that threw ground bits. */
        private long smashBitsForSwingAt = Long.MIN_VALUE;
    }

    /** Camera position and the caster's side and forward directions for one frame. */
    public record Frame(float cameraX, float cameraY, float cameraZ, float sideX, float sideZ, float forwardX,
                        float forwardZ) {
    }

    /**
     * Records the leap's path, and when a new move starts leaves its ground mark, throws ground bits or remembers
     * where the dash began.
     */
    static public void tick(LivingEntity caster, BlackAstaFormEntity form) {
        // One memory per form, made on its first tick. Being a weak map, it lets an entry go once
        // the form itself is no longer referenced elsewhere.
        MoveMemory memory = MEMORIES.computeIfAbsent(form, key -> new MoveMemory());
        long gameTime = form.level().getGameTime();
        // Runs before the move checks, so smash bits are thrown whatever the move value is,
        // including -1.
        kickUpSmashBits(caster, form, memory, gameTime);
        int move = form.getMove();
        // Move 2 is the leap.
        if (move == BlackAstaShape.MOVE_METEORITE_LEAP) {
            // One position per tick while move 2 lasts, trimmed from the oldest end to at most 11.
            // drawLeap turns these positions into the trail.
            memory.leapPath.addLast(caster.position());
            while (memory.leapPath.size() > LEAP_TRAIL_LENGTH_TICKS) {
                memory.leapPath.removeFirst();
            }
        }
        // -1 means no move.
        if (move == BlackAstaShape.NO_MOVE || form.getMoveStarted() == memory.seenMoveStarted) {
            return;
        }
        // The start value is stored only when the move is not -1, so each distinct start runs the
        // switch once. A repeated start value does nothing, even after a gap with no move.
        memory.seenMoveStarted = form.getMoveStarted();
        // The mark seed mixes the caster id with the game time, so marks from different casters or
        // ticks usually get different shapes. The int arithmetic may wrap, which only changes the
        // seed.
        int seed = caster.getId() * 31 + (int) gameTime;
        switch (move) {
            case BlackAstaShape.MOVE_METEORITE_LEAP -> {
                // Clearing comes after this tick's append, so the trail begins with the next
                // tick's position. The crouch mark and its bits sit at the take-off spot.
                memory.leapPath.clear();
                GROUND_MARKS.add(new GroundMark(MarkKind.CROUCH, caster.getId(), caster.getX(), caster.getY(), caster.getZ(), gameTime, seed));
                spawnGroundBits(caster.level(), caster.position(), CROUCH_GROUND_BITS, 0.5f);
            }
            case BlackAstaShape.MOVE_METEORITE_SLAM -> {
                GROUND_MARKS.add(new GroundMark(MarkKind.SLAM, caster.getId(), caster.getX(), caster.getY(), caster.getZ(), gameTime, seed));
                // Slam bits scatter up to 6 blocks out, against 0.5 for the crouch.
                spawnGroundBits(caster.level(), caster.position(), SLAM_GROUND_BITS, 6.0f);
            }
            case BlackAstaShape.MOVE_THRUST_DASH -> {
                // Turns yaw in degrees into the horizontal direction (-sin, cos): yaw 0 faces +Z
                // and yaw 90 faces -X.
                float yawRadians = caster.getYRot() * Mth.DEG_TO_RAD;
                memory.dashStart = caster.position();
                memory.dashDirectionX = -Mth.sin(yawRadians);
                memory.dashDirectionZ = Mth.cos(yawRadians);
            }
            default -> {
            }
        }
    }

    /**
     * Throws ground bits where a smash swing lands, once per swing.
     */
    static private void kickUpSmashBits(LivingEntity caster, BlackAstaFormEntity form, MoveMemory memory, long gameTime) {
        // Partial tick 0, because this runs on the game tick rather than in a frame.
        BlackAstaPoses.PlayingSwing swing = BlackAstaPoses.currentSwing(caster, form, 0.0f);
        // Nothing happens until a smash swing has reached its landing moment.
        if (swing == null || !BlackAstaSwingArc.isSmash(swing) || swing.seconds() < BlackAstaSwingArc.smashLandsAtSeconds()) {
            return;
        }
        // The swing's start tick identifies the swing. At game time 1000 with 0.6 s played it is
        // 1000 - 12 = 988, and later ticks of the same swing give that value again as long as its
        // seconds advance with game time, so bits are thrown once.
        long swingStartedAt = Math.round(gameTime - swing.seconds() * TICKS_PER_SECOND);
        if (swingStartedAt == memory.smashBitsForSwingAt) {
            return;
        }
        memory.smashBitsForSwingAt = swingStartedAt;
        // The landing spot in world space, ahead of the caster.
        float yawRadians = caster.getYRot() * Mth.DEG_TO_RAD;
        // Same facing formula as the dash, 1.8 blocks ahead of the caster's feet.
        Vec3 landsAt = caster.position().add(-Mth.sin(yawRadians) * SMASH_LANDS_AHEAD, 0.0, Mth.cos(yawRadians) * SMASH_LANDS_AHEAD);
        spawnGroundBits(caster.level(), landsAt, SMASH_GROUND_BITS, 0.6f);
    }

    /**
     * Throws {@code count} block particles of the block under {@code centre}, scattered within {@code spread}
     * blocks and sent up and outward.
     */
    static public void spawnGroundBits(Level level, Vec3 centre, int count, float spread) {
        // Samples the block half a block below the centre, so a centre at foot height on top of a
        // block finds that block. Air there gives no particles at all.
        BlockPos below = BlockPos.containing(centre.x, centre.y - 0.5, centre.z);
        BlockState ground = level.getBlockState(below);
        if (ground.isAir()) {
            return;
        }
        BlockParticleOption bits = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        for (int bitIndex = 0; bitIndex < count; bitIndex++) {
            // Each bit starts at a random point within a disc of radius spread, 0.1 above the
            // centre. Because the distance is uniform, points cluster near the middle. Bits move
            // outward at 0.15 and up at 0.2 to 0.6.
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double distance = level.random.nextDouble() * spread;
            double upSpeed = 0.2 + level.random.nextDouble() * 0.4;
            level.addParticle(bits, centre.x + Math.cos(angle) * distance, centre.y + 0.1, centre.z + Math.sin(angle) * distance, Math.cos(angle) * 0.15, upSpeed, Math.sin(angle) * 0.15);
        }
    }

    /**
     * How strong the aura is: fading out during the release, full during a move, and otherwise growing with the
     * time since the cast began.
     */
    static public float auraStrength(BlackAstaFormEntity form, float partialTicks) {
        // The release takes precedence over everything else. The aura falls from full at 1.1 s
        // into the release to nothing at 2.6 s.
        if (form.isReleasing()) {
            return 1.0f - BlackAstaStrokes.progressBetween(BlackAstaPoses.secondsIntoRelease(form, partialTicks),
                    RELEASE_AURA_FADE_START, RELEASE_AURA_FADE_END);
        }
        // A move with casting over keeps the aura full. While casting, even with a move set, the
        // method falls through to the cast ramp.
        if (!form.isCasting() && form.getMove() != BlackAstaShape.NO_MOVE) {
            return 1.0f;
        }
        // Otherwise the aura ramps with the time since the form began, between 2.9 s and 3.9 s.
        return BlackAstaStrokes.progressBetween(BlackAstaPoses.secondsSinceBegan(form, partialTicks),
                CAST_AURA_START, CAST_AURA_FULL);
    }

    /**
     * Draws every effect for one frame: the swing, the cast, the current move's effects and the ground marks.
     * While the release plays, the release effects are drawn instead, with the ground marks.
     */
    public static void draw(BlackAstaFormEntity form, LivingEntity caster, PoseStack pose, MultiBufferSource buffers, Frame frame, float partialTicks, int light) {
        // Both settings are read each frame. The boosted glow value gates every glow pass below:
        // at zero or less, only dark passes run.
        float glowBrightness = GlowLayers.boost((float) ClientConfig.blackAstaGlow());
        float lightningAmount = (float) ClientConfig.blackAstaLightning();
        // Frame time in ticks, the form's age plus the partial tick. The reshape counters divide
        // it by tick counts.
        float time = form.tickCount + partialTicks;
        // A seed per caster, so two casters' shapes differ while one caster's stay steady from
        // frame to frame.
        int seed = caster.getId();
        // During the release only the release effects and the ground marks draw, so slams made
        // earlier keep playing.
        if (form.isReleasing()) {
            BlackAstaReleaseEffects.draw(form, caster, pose, buffers, frame, partialTicks, glowBrightness, lightningAmount, light);
            drawGroundMarks(caster, pose, buffers, frame, glowBrightness, lightningAmount, partialTicks, light);
            return;
        }
        BlackAstaPoses.PlayingSwing swing = BlackAstaPoses.currentSwing(caster, form, partialTicks);
        if (swing != null) {
            drawSwing(pose.last(), buffers, frame, swing, glowBrightness, light);
        }
        float secondsSinceBegan = BlackAstaPoses.secondsSinceBegan(form, partialTicks);
        // Cast effects draw only with no move set, and only in the first 4.4 s after the form
        // began.
        if (form.getMove() == BlackAstaShape.NO_MOVE && secondsSinceBegan < CAST_EFFECTS_END) {
            drawCast(form, caster, pose.last(), buffers, frame, secondsSinceBegan, time, seed, glowBrightness, lightningAmount, partialTicks, light);
        }
        float secondsIntoMove = BlackAstaPoses.secondsIntoMove(form, partialTicks);
        // The memory is null until tick has made one for this form, and the leap and dash then
        // draw nothing. Move 3 has no case; its slam shows through the ground mark that tick left.
        MoveMemory memory = MEMORIES.get(form);
        switch (form.getMove()) {
            case BlackAstaShape.MOVE_DIVIDER_HOLD -> drawDividerHold(pose.last(), buffers, frame, secondsIntoMove, time, glowBrightness);
            case BlackAstaShape.MOVE_DIVIDER_CUT -> drawDividerSmear(pose.last(), buffers, frame, secondsIntoMove, glowBrightness, light);
            case BlackAstaShape.MOVE_METEORITE_LEAP -> {
                if (memory != null) {
                    drawLeap(caster, pose.last(), buffers, frame, memory, time, seed, glowBrightness, partialTicks, light);
                }
            }
            case BlackAstaShape.MOVE_THRUST_CHARGE -> drawThrustCharge(pose.last(), buffers, frame, secondsIntoMove, time, seed, glowBrightness, lightningAmount, light);
            case BlackAstaShape.MOVE_THRUST_DASH -> {
                if (memory != null) {
                    drawDash(caster, pose, buffers, frame, memory, secondsIntoMove, time, seed, glowBrightness, partialTicks, light);
                }
            }
            default -> {
            }
        }
        // Marks draw last, for every move including none.
        drawGroundMarks(caster, pose, buffers, frame, glowBrightness, lightningAmount, partialTicks, light);
    }

    /**
     * The swing arc, and for a smash the ring and cracks where it lands.
     */
    static private void drawSwing(PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, BlackAstaPoses.PlayingSwing swing, float glowBrightness, int light) {
        // Arc frame: centred 1.35 above the feet, with the frame's side, straight up and the
        // frame's forward as axes, and outer and inner radii of 2.1 and 1.15.
        BlackAstaSwingArc.SwingSpace space = new BlackAstaSwingArc.SwingSpace(
                0.0f, SWING_ARC_HEIGHT, 0.0f,
                frame.sideX(), 0.0f, frame.sideZ(),
                0.0f, 1.0f, 0.0f,
                frame.forwardX(), 0.0f, frame.forwardZ(),
                SWING_ARC_OUTER_RADIUS, SWING_ARC_INNER_RADIUS);
        BlackAstaSwingArc.drawSwingArc(pose, buffers, swing, space, glowBrightness, light);
        // The impact draws only for a smash, and only within 0.55 s after it lands.
        float secondsSinceLanding = swing.seconds() - BlackAstaSwingArc.smashLandsAtSeconds();
        if (!BlackAstaSwingArc.isSmash(swing) || secondsSinceLanding < 0.0f || secondsSinceLanding > SMASH_IMPACT_SECONDS) {
            return;
        }
        // Ease out. At impact 0.5 the eased value is 0.75, giving a ring radius of 0.3 + 0.75 *
        // 2.2 = 1.95 blocks at half alpha.
        float impact = secondsSinceLanding / SMASH_IMPACT_SECONDS;
        float easedImpact = 1.0f - (1.0f - impact) * (1.0f - impact);
        float impactX = frame.forwardX() * SMASH_LANDS_AHEAD;
        float impactZ = frame.forwardZ() * SMASH_LANDS_AHEAD;
        float ringRadius = Mth.lerp(easedImpact, SMASH_RING_SMALLEST, SMASH_RING_LARGEST);
        // Twice the ground lift keeps the impact ring above the cast shockwave rings, which sit at
        // one lift.
        drawGroundRing(buffers, pose, impactX, groundLift() * 2.0f, impactZ, ringRadius, 1.0f - impact, glowBrightness * (1.0f - impact), light);
        // A fresh stack copies the current pose and normal, so moving it to the impact spot leaves
        // the caller's pose untouched.
        PoseStack impactPose = new PoseStack();
        impactPose.last().pose().set(pose.pose());
        impactPose.last().normal().set(pose.normal());
        impactPose.translate(impactX, 0.0f, impactZ);
        // Cracks reach full length at impact 0.25, about 0.14 s after landing. Their seed comes
        // from the impact offset.
        drawCracks(impactPose.last(), buffers, SMASH_CRACK_COUNT, SMASH_CRACK_REACH * Math.min(1.0f, impact * 4.0f),
                CRACK_HALF_WIDTH, Math.round(impactX * 31.0f + impactZ * 17.0f), 1.0f - impact, glowBrightness, light);
    }

    /**
     * Carries a model-space point into the effect frame: feet at the origin, +Y up, along the frame's side and
     * forward directions.
     */
    static private Vec3 fromModelSpace(Frame frame, float modelX, float modelY, float modelZ) {
        // Model X and Z are negated onto side and forward, and height is measured down from 1.501.
        // The model point (0.2, 1.0, -0.5) lands 0.2 against the side direction, 0.501 up and 0.5
        // forward.
        float sideAmount = -modelX;
        float upAmount = MODEL_TOP_HEIGHT - modelY;
        float forwardAmount = -modelZ;
        return new Vec3(frame.sideX() * sideAmount + frame.forwardX() * forwardAmount, upAmount,
                frame.sideZ() * sideAmount + frame.forwardZ() * forwardAmount);
    }

    /**
     * The centre of the book, from the book part's pivot and its posed offset, or a fixed spot beside the caster
     * when the parts or the pose are missing.
     */
    static Vec3 bookCentre(LivingEntity caster, BlackAstaFormEntity form, Frame frame, float partialTicks) {
        BlackAstaParts parts = BlackAstaParts.get();
        BlackAstaTracks.PartPose partPose = BlackAstaPoses.partPose(caster, form, partialTicks);
        // Both the part set and the posed offset must exist. Pivot and offset are added axis by
        // axis before the conversion.
        if (parts != null && partPose != null) {
            float[] bookPivot = parts.pivotOf("book");
            float[] bookOffset = partPose.bookPosition();
            return fromModelSpace(frame, bookPivot[0] + bookOffset[0], bookPivot[1] + bookOffset[1],
                    bookPivot[2] + bookOffset[2]);
        }
        // Fallback: 0.8 blocks along the side direction, at body-centre height.
        return new Vec3(frame.sideX() * 0.8f, BODY_CENTRE_HEIGHT, frame.sideZ() * 0.8f);
    }

    /**
     * The cast: bolts and crawling strips out of the book, then a column of tongues and a ground shockwave.
     */
    static private void drawCast(BlackAstaFormEntity form, LivingEntity caster, PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, float seconds, float time, int seed, float glowBrightness, float lightningAmount, float partialTicks, int light) {
        // The book is where the bolts, crawls and column all start.
        Vec3 book = bookCentre(caster, form, frame, partialTicks);
        float burst = BlackAstaStrokes.progressBetween(seconds, CAST_BURST_START, CAST_BURST_FULL);
        if (burst > 0.0f) {
            // Bolts out of the book; their shapes are rebuilt every few ticks.
            int boltCount = Math.round((CAST_SMALLEST_BOLT_COUNT + CAST_EXTRA_BOLT_COUNT * burst) * lightningAmount);
            // The randoms below are keyed by this shape number, so each bolt keeps its shape for
            // 2.5 ticks and then jumps to a new one.
            int shapeNumber = Mth.floor(time / BOLT_RESHAPE_TICKS);
            List<BlackAstaStrokes.Path> bolts = new ArrayList<>();
            for (int boltIndex = 0; boltIndex < boltCount; boltIndex++) {
                // The direction around the vertical is random and the rise is 15 to 75 degrees.
                // The end point splits the length into a flat reach of cos(rise) and a height of
                // sin(rise).
                float aroundAngle = BlackAstaStrokes.random(seed, shapeNumber, boltIndex, 101) * (float) (Math.PI * 2.0);
                float riseRadians = (CAST_BOLT_LOWEST_RISE_DEGREES + CAST_BOLT_RISE_SPREAD_DEGREES * BlackAstaStrokes.random(seed, shapeNumber, boltIndex, 102)) * Mth.DEG_TO_RAD;
                // With random 0.5 at full burst: 1.8 * 0.525 * 1.5 = 1.4175 blocks.
                float boltLength = FIGURE_HEIGHT * (CAST_BOLT_SHORTEST + CAST_BOLT_LENGTH_SPREAD * BlackAstaStrokes.random(seed, shapeNumber, boltIndex, 103)) * (0.5f + burst);
                float flatReach = Mth.cos(riseRadians) * boltLength;
                bolts.add(BlackAstaStrokes.buildJaggedPath(BOLT_POINT_COUNT,
                        (float) book.x, (float) book.y, (float) book.z,
                        (float) book.x + Mth.cos(aroundAngle) * flatReach,
                        (float) book.y + Mth.sin(riseRadians) * boltLength,
                        (float) book.z + Mth.sin(aroundAngle) * flatReach,
                        BOLT_JITTER, BOLT_HALF_WIDTH, seed, shapeNumber * 7 + boltIndex, 104));
            }
            // Slower strips crawling from the book to points around the body.
            int crawlShapeNumber = Mth.floor(time / CAST_CRAWL_RESHAPE_TICKS);
            List<BlackAstaStrokes.Path> crawls = new ArrayList<>();
            for (int crawlIndex = 0; crawlIndex < CAST_CRAWL_COUNT; crawlIndex++) {
                // Targets lie -0.2 to 0.35 along the side direction, at heights 0.8 to 1.6. They
                // are lerped from the book by the burst, so at burst 0.5 a crawl reaches halfway.
                float sideAmount = -0.2f + 0.55f * BlackAstaStrokes.random(seed, crawlShapeNumber, crawlIndex, 110);
                float targetHeight = 0.8f + 0.8f * BlackAstaStrokes.random(seed, crawlShapeNumber, crawlIndex, 111);
                float targetX = (float) (book.x + (frame.sideX() * sideAmount - book.x) * burst);
                float targetY = (float) (book.y + (targetHeight - book.y) * burst);
                float targetZ = (float) (book.z + (frame.sideZ() * sideAmount - book.z) * burst);
                crawls.add(BlackAstaStrokes.buildJaggedPath(BOLT_POINT_COUNT,
                        (float) book.x, (float) book.y, (float) book.z,
                        targetX, targetY, targetZ,
                        BOLT_JITTER * 0.8f, CAST_CRAWL_HALF_WIDTH, seed, crawlShapeNumber * 5 + crawlIndex, 112));
            }
            drawStrokes(buffers, pose, frame, bolts, BlackAstaStrokes.BOLT, BlackAstaStrokes.BOLT_GLOW, glowBrightness, light);
            drawStrokes(buffers, pose, frame, crawls, BlackAstaStrokes.STRIP, BlackAstaStrokes.STRIP_GLOW, glowBrightness, light);
        }
        // The column of tongues rising from the book.
        float column = BlackAstaStrokes.progressBetween(seconds, CAST_COLUMN_START, CAST_COLUMN_END);
        // Drawn only strictly inside its window, so nothing at exactly 3.0 s, 3.7 s or later.
        if (column > 0.0f && column < 1.0f) {
            // sin(pi * column) is 0 at both ends and 1 in the middle, so the tongues rise, widen
            // and spread, then sink back.
            float columnSwell = Mth.sin(column * Mth.PI);
            // Spread, lean and sway offsets are re-rolled every tick. Each tongue's height factor
            // uses no shape number and stays fixed.
            int shapeNumber = Mth.floor(time);
            List<BlackAstaStrokes.Path> tongues = new ArrayList<>();
            for (int tongueIndex = 0; tongueIndex < CAST_COLUMN_TONGUE_COUNT; tongueIndex++) {
                float offsetX = (BlackAstaStrokes.random(seed, shapeNumber, tongueIndex, 120) * 2.0f - 1.0f) * CAST_COLUMN_SPREAD * (columnSwell + 0.2f);
                float offsetZ = (BlackAstaStrokes.random(seed, shapeNumber, tongueIndex, 121) * 2.0f - 1.0f) * CAST_COLUMN_SPREAD * (columnSwell + 0.2f);
                // Height is 1.4 * 1.8 * swell times 0.5 to 1, so at most 2.52 blocks at the peak.
                float tongueHeight = CAST_COLUMN_HEIGHT * FIGURE_HEIGHT * columnSwell * (0.5f + 0.5f * BlackAstaStrokes.random(seed, tongueIndex, 0, 122));
                float lean = (BlackAstaStrokes.random(seed, shapeNumber, tongueIndex, 123) * 2.0f - 1.0f) * 0.15f * tongueHeight;
                BlackAstaStrokes.Path tongue = new BlackAstaStrokes.Path(6);
                for (int point = 0; point < 6; point++) {
                    float along = point / 5.0f;
                    // A wave that moves along the tongue over time, offset by the tongue's index,
                    // sways X and Z by up to 0.06.
                    float wave = Mth.sin(along * Mth.PI * 2.0f + time * 0.6f + tongueIndex) * 0.06f;
                    tongue.set(point, (float) book.x + offsetX + lean * along + wave, (float) book.y + tongueHeight * along,
                            (float) book.z + offsetZ + wave, CAST_COLUMN_TONGUE_HALF_WIDTH * (columnSwell + 0.3f), 1.0f);
                }
                tongues.add(tongue);
            }
            drawStrokes(buffers, pose, frame, tongues, BlackAstaStrokes.WING_STRIP, BlackAstaStrokes.WING_STRIP_GLOW, glowBrightness, light);
        }
        // Rings sweeping out over the ground, each a little behind the last.
        float shockwave = BlackAstaStrokes.progressBetween(seconds, CAST_SHOCKWAVE_START, CAST_SHOCKWAVE_END);
        if (shockwave > 0.0f && shockwave < 1.0f) {
            for (int ringIndex = 0; ringIndex < CAST_SHOCKWAVE_RING_COUNT; ringIndex++) {
                // Later rings start behind the first. At shockwave 0.2, ring 2 has progress -0.04
                // and is skipped. At 0.5 the three rings are at 0.5, 0.38 and 0.26, with radii
                // 1.98, 1.634 and 1.289 blocks.
                float ringProgress = shockwave - ringIndex * CAST_SHOCKWAVE_RING_DELAY;
                if (ringProgress <= 0.0f) {
                    continue;
                }
                float ringRadius = FIGURE_HEIGHT * (CAST_SHOCKWAVE_SMALLEST + CAST_SHOCKWAVE_GROWTH * ringProgress);
                // Alpha and glow both fall linearly with the ring's own progress.
                drawGroundRing(buffers, pose, 0.0f, groundLift(), 0.0f, ringRadius, 1.0f - ringProgress, glowBrightness * (1.0f - ringProgress), light);
            }
        }
    }

    /**
     * Ring Divider's hold: glowing ground rings that grow with the charge.
     */
    static private void drawDividerHold(PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, float seconds, float time, float glowBrightness) {
        float charge = BlackAstaStrokes.progressBetween(seconds, DIVIDER_CHARGE_START, DIVIDER_CHARGE_FULL);
        // Glow only: with glow off, nothing draws.
        if (charge <= 0.0f || glowBrightness <= 0.0f) {
            return;
        }
        VertexConsumer ringGlow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.RING_GLOW));
        for (int ring = 0; ring < DIVIDER_RING_COUNT; ring++) {
            // Each ring breathes by up to 5%, its phase offset by its index.
            float wave = 1.0f + DIVIDER_RING_WAVE * Mth.sin(time * DIVIDER_RING_WAVE_SPEED + ring);
            // At full charge with no wave, radii are 1.8 times 0.5, 0.85 and 1.2: 0.9, 1.53 and
            // 2.16 blocks.
            float radius = FIGURE_HEIGHT * (DIVIDER_RING_SMALLEST + DIVIDER_RING_STEP * ring)
                    * (0.6f + 0.4f * charge) * wave;
            // Brightness is 0.8 of the glow times the charge.
            BlackAstaStrokes.drawGroundSquare(ringGlow, pose, 0.0f, groundLift(), 0.0f, radius, glowBrightness * 0.8f * charge, 1.0f, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Ring Divider's slash: a wide band swept down in front of the sword hand, fading shortly after.
     */
    static private void drawDividerSmear(PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, float seconds, float glowBrightness, int light) {
        // Past 0.35 s the smear is gone.
        if (seconds > DIVIDER_SMEAR_FADE_END) {
            return;
        }
        float swing = BlackAstaStrokes.progressBetween(seconds, 0.0f, DIVIDER_SMEAR_SWING_SECONDS);
        float fade = 1.0f - BlackAstaStrokes.progressBetween(seconds, DIVIDER_SMEAR_SWING_SECONDS, DIVIDER_SMEAR_FADE_END);
        // The leading edge turns from 90 degrees (straight up) down to -5 degrees as the swing
        // runs, and the trailing edge sits 50 to 90 degrees behind it, capped at straight up. At
        // swing 0 both are 90 and the band has no length; at swing 1 it spans -5 to 45 degrees.
        float leadingDegrees = 90.0f - 95.0f * swing;
        float trailingDegrees = Math.min(90.0f, leadingDegrees + DIVIDER_SMEAR_TRAIL_DEGREES + 40.0f * (1.0f - swing));
        // The band is centred on the sword hand, 0.3 blocks along the side direction.
        float handX = frame.sideX() * SWORD_SIDE_OFFSET;
        float handZ = frame.sideZ() * SWORD_SIDE_OFFSET;
        BlackAstaStrokes.Path band = new BlackAstaStrokes.Path(DIVIDER_SMEAR_POINT_COUNT);
        for (int point = 0; point < DIVIDER_SMEAR_POINT_COUNT; point++) {
            // Points run from the leading to the trailing angle on a circle of radius 6.6 in the
            // forward-up plane, centred 1.4 above the feet. Along the band, width shrinks from 4.4
            // to 1.76 and strength from the fade to zero.
            float along = point / (DIVIDER_SMEAR_POINT_COUNT - 1.0f);
            float angleRadians = Mth.lerp(along, leadingDegrees, trailingDegrees) * Mth.DEG_TO_RAD;
            float reach = DIVIDER_SMEAR_RADIUS * 0.6f;
            band.set(point,
                    handX + frame.forwardX() * Mth.cos(angleRadians) * reach,
                    DIVIDER_SMEAR_HAND_HEIGHT + Mth.sin(angleRadians) * reach,
                    handZ + frame.forwardZ() * Mth.cos(angleRadians) * reach,
                    DIVIDER_SMEAR_RADIUS * 0.4f * (1.0f - along * 0.6f),
                    fade * (1.0f - along));
        }
        // The strip lies flat in the swing plane, with the side direction as its normal. The glow
        // copy is 1.3 times brighter.
        BlackAstaStrokes.drawFlatStrip(buffers.getBuffer(GlowLayers.dark(BlackAstaStrokes.SOFT_DARK)), pose, band, frame.sideX(), 0.0f, frame.sideZ(), 1.0f, false, light);
        if (glowBrightness > 0.0f) {
            BlackAstaStrokes.drawFlatStrip(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW)), pose, band, frame.sideX(), 0.0f, frame.sideZ(), glowBrightness * 1.3f, true, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * The leap: a trail along the recorded path, and while coming down a head with tongues trailing behind it.
     */
    static private void drawLeap(LivingEntity caster, PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, MoveMemory memory, float time, int seed, float glowBrightness, float partialTicks, int light) {
        // Interpolated caster position, matching the pose's origin, so recorded positions become
        // offsets from the drawn figure.
        Vec3 casterAt = caster.getPosition(partialTicks);
        List<Vec3> points = new ArrayList<>(memory.leapPath);
        // Needs two recorded ticks; one or none draws nothing, not even the head.
        if (points.size() < 2) {
            return;
        }
        // The first point is the caster itself; the rest run from the newest recorded position back.
        int pointCount = points.size() + 1;
        BlackAstaStrokes.Path trail = new BlackAstaStrokes.Path(pointCount);
        trail.set(0, 0.0f, 1.0f, 0.0f, LEAP_TRAIL_HEAD_HALF_WIDTH, 1.0f);
        for (int point = 1; point < pointCount; point++) {
            // Point 1 is the newest recorded position. Every point is lifted one block.
            Vec3 relative = points.get(points.size() - point).subtract(casterAt);
            float along = point / (float) (pointCount - 1);
            trail.set(point, (float) relative.x, (float) relative.y + 1.0f, (float) relative.z,
                    Mth.lerp(along, LEAP_TRAIL_HEAD_HALF_WIDTH, LEAP_TRAIL_TAIL_HALF_WIDTH), 1.0f - along * 0.5f);
        }
        drawStrokes(buffers, pose, frame, List.of(trail), BlackAstaStrokes.STRIP, BlackAstaStrokes.STRIP_GLOW, glowBrightness, light);
        // The head only while coming down.
        boolean diving = caster.getY() < caster.yo;
        if (!diving) {
            return;
        }
        Vec3 newest = points.get(points.size() - 1);
        // The heading spans up to two ticks back; with only two positions it is the step between
        // them.
        Vec3 older = points.get(Math.max(0, points.size() - 3));
        Vec3 heading = newest.subtract(older);
        // A step shorter than about 0.001 blocks has no direction for the tongues to stream from.
        if (heading.lengthSqr() < 1.0e-6) {
            return;
        }
        heading = heading.normalize();
        VertexConsumer headBuffer = buffers.getBuffer(GlowLayers.dark(BlackAstaStrokes.CRATER));
        // The dark head and the larger glow billboard both face the camera, centred one block up.
        BlackAstaStrokes.drawBillboard(headBuffer, pose, 0.0f, 1.0f, 0.0f, STAR_HEAD_RADIUS,
                frame.cameraX(), frame.cameraY(), frame.cameraZ(), 1.0f, 1.0f, light);
        if (glowBrightness > 0.0f) {
            BlackAstaStrokes.drawBillboard(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.HAZE)), pose, 0.0f, 1.0f, 0.0f,
                    STAR_GLOW_RADIUS, frame.cameraX(), frame.cameraY(), frame.cameraZ(), glowBrightness, 1.0f, LightTexture.FULL_BRIGHT);
        }
        // Tongues streaming back against the heading.
        List<BlackAstaStrokes.Path> tongues = new ArrayList<>();
        int shapeNumber = Mth.floor(time / BOLT_RESHAPE_TICKS);
        for (int tongue = 0; tongue < STAR_TONGUE_COUNT; tongue++) {
            // Lengths stay fixed per tongue at 1.5 to 3 blocks, while the splay is re-rolled every
            // 2.5 ticks.
            float tongueLength = STAR_TONGUE_SHORTEST + STAR_TONGUE_LENGTH_SPREAD * BlackAstaStrokes.random(seed, tongue, 0, 130);
            float splayX = (BlackAstaStrokes.random(seed, shapeNumber, tongue, 131) * 2.0f - 1.0f) * STAR_TONGUE_SPLAY;
            float splayY = (BlackAstaStrokes.random(seed, shapeNumber, tongue, 132) * 2.0f - 1.0f) * STAR_TONGUE_SPLAY;
            float splayZ = (BlackAstaStrokes.random(seed, shapeNumber, tongue, 133) * 2.0f - 1.0f) * STAR_TONGUE_SPLAY;
            BlackAstaStrokes.Path tongueStroke = new BlackAstaStrokes.Path(6);
            for (int point = 0; point < 6; point++) {
                float along = point / 5.0f;
                float reach = tongueLength * along;
                // Points run back from the head against the heading, bending toward the splay
                // offset as they go.
                tongueStroke.set(point, (float) (-heading.x * reach) + splayX * along,
                        1.0f + (float) (-heading.y * reach) + splayY * along,
                        (float) (-heading.z * reach) + splayZ * along, STAR_TONGUE_HALF_WIDTH, 1.0f);
            }
            tongues.add(tongueStroke);
        }
        drawStrokes(buffers, pose, frame, tongues, BlackAstaStrokes.WING_STRIP, BlackAstaStrokes.WING_STRIP_GLOW, glowBrightness, light);
    }

    /**
     * The thrust's charge: rings travelling out ahead of the sword hand, streaks closing in on the body, a glow on
     * the ground and sparks at the tip once the charge is far enough.
     */
    static private void drawThrustCharge(PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, float seconds, float time, int seed, float glowBrightness, float lightningAmount, int light) {
        float charge = BlackAstaStrokes.progressBetween(seconds, THRUST_CHARGE_START, THRUST_CHARGE_FULL);
        if (charge <= 0.0f) {
            return;
        }
        // Sword point, 0.3 along the side direction. The rings, tip and sparks are placed in front
        // of it.
        float pointX = frame.sideX() * SWORD_SIDE_OFFSET;
        float pointZ = frame.sideZ() * SWORD_SIDE_OFFSET;
        // One ring with no charge and five at full; at charge 0.6 there are round(2.4) = 2 extra.
        int ringCount = 1 + Math.round(THRUST_MOST_EXTRA_RINGS * charge);
        float timeSeconds = time / TICKS_PER_SECOND;
        for (int pass = 0; pass < passCount(glowBrightness); pass++) {
            boolean glow = pass == 1;
            VertexConsumer ringLayer = buffers.getBuffer(glow ? GlowLayers.glow(BlackAstaStrokes.RING_GLOW) : GlowLayers.dark(BlackAstaStrokes.RING));
            for (int ring = 0; ring < ringCount; ring++) {
                // Each ring's phase cycles three times a second, offset by its share of the count,
                // so the rings stay evenly spaced. With 3 rings at 0.1 s the phases are 0.3, 0.633
                // and 0.967.
                float ringPhase = (timeSeconds * THRUST_RING_TRAVEL_SPEED + (float) ring / ringCount) % 1.0f;
                // A ring travels from 0.5 to 2.1 blocks ahead, shrinking to 60% and fading to
                // nothing as its phase nears 1.
                float ahead = THRUST_RING_NEAREST + THRUST_RING_REACH * ringPhase;
                float radius = FIGURE_HEIGHT * (THRUST_RING_SMALLEST + THRUST_RING_GROWTH * charge) * (1.0f - 0.4f * ringPhase) * (glow ? RING_GLOW_GROWTH : 1.0f);
                float alpha = (1.0f - ringPhase) * (0.4f + 0.6f * charge);
                float centreX = pointX + frame.forwardX() * ahead;
                float centreZ = pointZ + frame.forwardZ() * ahead;
                // Rings stand upright in the side-up plane at chest height, facing forward. In the
                // glow pass the alpha goes into the colour at full opacity and a fixed light; in
                // the dark pass it is the opacity.
                BlackAstaStrokes.drawSquare(ringLayer, pose, centreX, CHEST_HEIGHT, centreZ,
                        frame.sideX() * radius, 0.0f, frame.sideZ() * radius,
                        0.0f, radius, 0.0f,
                        glow ? glowBrightness * alpha : 1.0f, glow ? 1.0f : alpha, glow ? LightTexture.FULL_BRIGHT : light);
            }
        }
        if (glowBrightness > 0.0f) {
            // Streaks closing in on the body from all directions.
            int inwardCount = THRUST_INWARD_FEWEST + Math.round(THRUST_INWARD_EXTRA * charge);
            List<BlackAstaStrokes.Path> streaks = new ArrayList<>();
            for (int mote = 0; mote < inwardCount; mote++) {
                float aroundAngle = BlackAstaStrokes.random(seed, mote, 0, 140) * (float) (Math.PI * 2.0);
                float riseAngle = (BlackAstaStrokes.random(seed, mote, 0, 141) - 0.5f) * Mth.PI;
                // closing falls from 1 to 0 twice a second, offset per streak, so each streak
                // slides in toward the body and then jumps back out.
                float closing = 1.0f - ((timeSeconds * 2.0f + BlackAstaStrokes.random(seed, mote, 0, 142)) % 1.0f);
                float distance = FIGURE_HEIGHT * (THRUST_INWARD_NEAREST + THRUST_INWARD_SPREAD * BlackAstaStrokes.random(seed, mote, 0, 143)) * closing;
                // A unit direction from spherical angles. The rise spans -90 to 90 degrees, so
                // streaks come from all around.
                float directionX = Mth.cos(riseAngle) * Mth.cos(aroundAngle);
                float directionY = Mth.sin(riseAngle);
                float directionZ = Mth.cos(riseAngle) * Mth.sin(aroundAngle);
                BlackAstaStrokes.Path streak = new BlackAstaStrokes.Path(2);
                // The two ends sit at the full distance and at 85% of it, giving a short streak
                // that points at the body centre. Its strength equals closing, so it is brightest
                // far out and fades as it arrives.
                streak.set(0, directionX * distance, BODY_CENTRE_HEIGHT + directionY * distance, directionZ * distance, THRUST_INWARD_HALF_WIDTH, closing);
                streak.set(1, directionX * distance * 0.85f, BODY_CENTRE_HEIGHT + directionY * distance * 0.85f, directionZ * distance * 0.85f, THRUST_INWARD_HALF_WIDTH, closing);
                streaks.add(streak);
            }
            VertexConsumer inwardGlow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW));
            for (BlackAstaStrokes.Path streak : streaks) {
                BlackAstaStrokes.drawFacingStrip(inwardGlow, pose, streak, frame.cameraX(), frame.cameraY(), frame.cameraZ(), glowBrightness, true, LightTexture.FULL_BRIGHT);
            }
            // A glow on the ground at the feet, growing with the charge.
            float dustRadius = FIGURE_HEIGHT * (THRUST_DUST_SMALLEST + THRUST_DUST_GROWTH * charge);
            BlackAstaStrokes.drawGroundSquare(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.RING_GLOW)), pose, 0.0f, groundLift(), 0.0f, dustRadius,
                    glowBrightness * 0.6f * charge, 1.0f, LightTexture.FULL_BRIGHT);
        }
        if (charge > THRUST_SPARK_FROM_CHARGE) {
            // Sparks at the tip, scaled by the charge and the lightning setting.
            int sparkCount = Math.round(THRUST_MOST_SPARKS * charge * lightningAmount);
            int shapeNumber = Mth.floor(time / BOLT_RESHAPE_TICKS);
            float tipX = pointX + frame.forwardX() * THRUST_TIP_REACH;
            float tipZ = pointZ + frame.forwardZ() * THRUST_TIP_REACH;
            List<BlackAstaStrokes.Path> sparks = new ArrayList<>();
            for (int spark = 0; spark < sparkCount; spark++) {
                // Spark ends lie within a cube 0.5 around the tip at chest height and are
                // re-rolled every 2.5 ticks.
                float endX = tipX + (BlackAstaStrokes.random(seed, shapeNumber, spark, 150) * 2.0f - 1.0f) * THRUST_SPARK_LENGTH;
                float endY = CHEST_HEIGHT + (BlackAstaStrokes.random(seed, shapeNumber, spark, 151) * 2.0f - 1.0f) * THRUST_SPARK_LENGTH;
                float endZ = tipZ + (BlackAstaStrokes.random(seed, shapeNumber, spark, 152) * 2.0f - 1.0f) * THRUST_SPARK_LENGTH;
                sparks.add(BlackAstaStrokes.buildJaggedPath(5, tipX, CHEST_HEIGHT, tipZ, endX, endY, endZ,
                        BOLT_JITTER * 0.6f, BOLT_HALF_WIDTH * 0.7f, seed, shapeNumber * 11 + spark, 153));
            }
            drawStrokes(buffers, pose, frame, sparks, BlackAstaStrokes.BOLT, BlackAstaStrokes.BOLT_GLOW, glowBrightness, light);
        }
    }

    /**
     * The dash: a streak back to where it began, rings along the way, bows and speed lines at the start, a scorch
     * on the ground and flakes left behind.
     */
    static private void drawDash(LivingEntity caster, PoseStack pose, MultiBufferSource buffers, Frame frame, MoveMemory memory, float seconds, float time, int seed, float glowBrightness, float partialTicks, int light) {
        // The dash stops drawing once this fade reaches zero at 1.0 s.
        float fade = 1.0f - BlackAstaStrokes.progressBetween(seconds, DASH_FADE_START, DASH_FADE_END);
        if (fade <= 0.0f) {
            return;
        }
        PoseStack.Pose last = pose.last();
        // Where the dash began, relative to the caster now.
        Vec3 start = memory.dashStart.subtract(caster.getPosition(partialTicks));
        float directionX = memory.dashDirectionX;
        float directionZ = memory.dashDirectionZ;
        // The side is the direction turned a quarter around the vertical: direction (0, 1) gives
        // side (-1, 0).
        float sideX = -directionZ;
        float sideZ = directionX;
        float travelled = (float) Math.sqrt(start.x * start.x + start.z * start.z);
        BlackAstaStrokes.Path streak = new BlackAstaStrokes.Path(DASH_STREAK_POINT_COUNT);
        for (int point = 0; point < DASH_STREAK_POINT_COUNT; point++) {
            float along = point / (DASH_STREAK_POINT_COUNT - 1.0f);
            // Point 0 is at the caster, 1 above the feet, and the last point is at the start. Half
            // width shrinks from 0.29 to 0.029.
            streak.set(point, (float) start.x * along, 1.0f + (float) start.y * along, (float) start.z * along, DASH_STREAK_HALF_WIDTH * (1.0f - along * 0.9f), fade);
        }
        drawStrokes(buffers, last, frame, List.of(streak), BlackAstaStrokes.STRIP, BlackAstaStrokes.STRIP_GLOW, glowBrightness, light);
        // Rings along the path, each appearing as the dash passed it and growing as it fades.
        for (int pass = 0; pass < passCount(glowBrightness); pass++) {
            boolean glow = pass == 1;
            VertexConsumer ringLayer = buffers.getBuffer(glow ? GlowLayers.glow(BlackAstaStrokes.RING_GLOW) : GlowLayers.dark(BlackAstaStrokes.RING));
            // Rings sit every 2 blocks from 1 block past the start, up to the distance travelled.
            // Centres are measured from the start along the captured direction, not along the path
            // actually taken.
            for (float distance = 1.0f; distance < travelled; distance += DASH_RING_SPACING) {
                // Age since the dash passed that point, at 32 blocks per second. At 0.3 s the ring
                // 5 blocks out is 0.3 - 0.15625 = 0.14375 s old.
                float ringAge = seconds - distance / DASH_RING_SPEED;
                float ageShare = BlackAstaStrokes.progressBetween(ringAge, 0.0f, DASH_RING_LIFE);
                // Rings past their 0.75 s life are skipped.
                if (ageShare >= 1.0f) {
                    continue;
                }
                float radius = FIGURE_HEIGHT * (DASH_RING_SMALLEST + DASH_RING_GROWTH * ageShare) * (glow ? RING_GLOW_GROWTH : 1.0f);
                float centreX = (float) start.x + directionX * distance;
                float centreZ = (float) start.z + directionZ * distance;
                float alpha = 1.0f - ageShare;
                BlackAstaStrokes.drawSquare(ringLayer, last, centreX, 1.0f, centreZ, sideX * radius, 0.0f, sideZ * radius, 0.0f, radius, 0.0f,
                        glow ? glowBrightness * alpha : 1.0f, glow ? 1.0f : alpha, glow ? LightTexture.FULL_BRIGHT : light);
            }
        }
        // Bows ahead of the caster and speed lines behind, at the start of the dash.
        if (seconds < DASH_BOW_END) {
            // Bows and speed lines fade out over the first 0.35 s.
            float bowFade = 1.0f - BlackAstaStrokes.progressBetween(seconds, 0.0f, DASH_BOW_END);
            for (int pass = 0; pass < passCount(glowBrightness); pass++) {
                boolean glow = pass == 1;
                VertexConsumer bowLayer = buffers.getBuffer(glow ? GlowLayers.glow(BlackAstaStrokes.SLASH_GLOW) : GlowLayers.dark(BlackAstaStrokes.SLASH));
                for (int bow = 0; bow < DASH_BOW_COUNT; bow++) {
                    float radius = FIGURE_HEIGHT * (DASH_BOW_SMALLEST + DASH_BOW_STEP * bow);
                    // Bows sit 2.2, 1.8 and 1.4 blocks ahead, with radii 0.396, 0.576 and 0.756
                    // blocks and half as tall as wide. They fade to 1, 0.72 and 0.44 of bowFade.
                    float ahead = DASH_BOW_AHEAD - bow * 0.4f;
                    float centreX = directionX * ahead;
                    float centreZ = directionZ * ahead;
                    float alpha = bowFade * (1.0f - bow * 0.28f);
                    BlackAstaStrokes.drawSquare(bowLayer, last, centreX, 1.25f, centreZ, sideX * radius, 0.0f, sideZ * radius, 0.0f, radius * 0.5f, 0.0f,
                            glow ? glowBrightness * alpha : 1.0f, glow ? 1.0f : alpha, glow ? LightTexture.FULL_BRIGHT : light);
                }
            }
            if (glowBrightness > 0.0f) {
                VertexConsumer lineGlow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW));
                for (int line = 0; line < DASH_SPEED_LINE_COUNT; line++) {
                    // Lines are fixed per index. Each sits at height 1 ± 1.08 and side offset ±
                    // 0.8, starts up to 2.7 blocks behind and is 1 to 3 blocks long, running
                    // backward against the dash direction.
                    float lineHeight = 1.0f + (BlackAstaStrokes.random(seed, line, 0, 160) * 2.0f - 1.0f) * FIGURE_HEIGHT * 0.6f;
                    float lineSide = (BlackAstaStrokes.random(seed, line, 0, 161) * 2.0f - 1.0f) * 0.8f;
                    float lineBehind = BlackAstaStrokes.random(seed, line, 0, 162) * FIGURE_HEIGHT * 1.5f;
                    float lineLength = 1.0f + 2.0f * BlackAstaStrokes.random(seed, line, 0, 163);
                    BlackAstaStrokes.Path speedLine = new BlackAstaStrokes.Path(2);
                    speedLine.set(0, sideX * lineSide - directionX * lineBehind, lineHeight, sideZ * lineSide - directionZ * lineBehind, DASH_SPEED_LINE_HALF_WIDTH, bowFade);
                    speedLine.set(1, sideX * lineSide - directionX * (lineBehind + lineLength), lineHeight, sideZ * lineSide - directionZ * (lineBehind + lineLength), DASH_SPEED_LINE_HALF_WIDTH, bowFade);
                    BlackAstaStrokes.drawFacingStrip(lineGlow, last, speedLine, frame.cameraX(), frame.cameraY(), frame.cameraZ(), glowBrightness, true, LightTexture.FULL_BRIGHT);
                }
            }
        }
        // A glowing scorch on the ground from the caster back to the start.
        if (glowBrightness > 0.0f && travelled > 0.1f) {
            BlackAstaStrokes.Path scorch = new BlackAstaStrokes.Path(2);
            scorch.set(0, 0.0f, groundLift(), 0.0f, DASH_SCORCH_HALF_WIDTH, fade);
            // The far end keeps the start's height offset, so the scorch follows a change of level
            // between the two points.
            scorch.set(1, (float) start.x, (float) start.y + groundLift(), (float) start.z, DASH_SCORCH_HALF_WIDTH, fade);
            BlackAstaStrokes.drawFlatStrip(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW)), last, scorch, 0.0f, 1.0f, 0.0f, glowBrightness * DASH_SCORCH_BRIGHTNESS, true, LightTexture.FULL_BRIGHT);
        }
        // Small cubes along the path, drifting up as the streak fades.
        float flakes = BlackAstaStrokes.progressBetween(seconds, DASH_FLAKE_START, DASH_FADE_END);
        if (flakes > 0.0f) {
            VertexConsumer chunkLayer = buffers.getBuffer(RenderType.entityTranslucent(BlackAstaStrokes.CHUNK));
            for (int flake = 0; flake < DASH_FLAKE_COUNT; flake++) {
                // Flake positions are fixed per index along the path. The same random (salt 171)
                // offsets X and Z, so each flake sits up to half a block to either side along the
                // side direction.
                float along = BlackAstaStrokes.random(seed, flake, 0, 170);
                float flakeX = (float) start.x * along + sideX * (BlackAstaStrokes.random(seed, flake, 0, 171) - 0.5f);
                float flakeZ = (float) start.z * along + sideZ * (BlackAstaStrokes.random(seed, flake, 0, 171) - 0.5f);
                // Height is 0 to 1.6, plus up to 0.8 of drift as flakes goes to 1.
                float flakeY = 1.0f * BlackAstaStrokes.random(seed, flake, 0, 172) * 1.6f + flakes * 0.8f;
                // drawCube takes the whole stack here, while the strips take only its last pose.
                BlackAstaStrokes.drawCube(chunkLayer, pose, flakeX, flakeY, flakeZ, 0.04f, time * 0.3f + flake, 1.0f, fade, light);
            }
        }
    }

    /**
     * Draws this caster's live ground marks and removes every mark that has run out.
     */
    static private void drawGroundMarks(LivingEntity caster, PoseStack pose, MultiBufferSource buffers, Frame frame, float glowBrightness, float lightningAmount, float partialTicks, int light) {
        if (GROUND_MARKS.isEmpty()) {
            return;
        }
        // Configured mark time in seconds, read each frame.
        float markSeconds = (float) ClientConfig.blackAstaGroundMarkSeconds();
        long gameTime = caster.level().getGameTime();
        Vec3 casterAt = caster.getPosition(partialTicks);
        Iterator<GroundMark> marks = GROUND_MARKS.iterator();
        while (marks.hasNext()) {
            GroundMark mark = marks.next();
            // Age from game ticks plus the partial tick. A mark made at tick 1000 and drawn at
            // 1010 with partial 0.5 is 10.5 / 20 = 0.525 s old.
            float secondsSince = (gameTime - mark.madeAt() + partialTicks) / TICKS_PER_SECOND;
            // A slam lasts at least as long as its debris.
            float lastsSeconds = Math.max(markSeconds, mark.kind() == MarkKind.SLAM ? DEBRIS_LIFE_SECONDS : 0.0f);
            // Expired marks of every caster are removed here, as are marks with a negative age.
            // Removing through the iterator keeps the loop valid.
            if (secondsSince > lastsSeconds || secondsSince < 0.0f) {
                marks.remove();
                continue;
            }
            // Other casters' marks are kept, and drawn only from their own caster's draw call.
            if (mark.casterId() != caster.getId()) {
                continue;
            }
            // Fades over the last second of the configured time.
            float markFade = markSeconds <= 0.0f ? 0.0f
                    : 1.0f - BlackAstaStrokes.progressBetween(secondsSince, markSeconds - 1.0f, markSeconds);
            pose.pushPose();
            // The pose sits at the caster, so it moves by the mark's offset from the interpolated
            // caster position. Push and pop keep each mark's shift separate.
            pose.translate(mark.x() - casterAt.x, mark.y() - casterAt.y, mark.z() - casterAt.z);
            if (mark.kind() == MarkKind.CROUCH) {
                // Crouch cracks grow to 0.9 blocks over 0.25 s.
                float reach = FIGURE_HEIGHT * CROUCH_CRACK_REACH * BlackAstaStrokes.progressBetween(secondsSince, 0.0f, CROUCH_CRACK_GROW_SECONDS);
                drawCracks(pose.last(), buffers, CROUCH_CRACK_COUNT, reach, CRACK_HALF_WIDTH, mark.seed(), markFade, glowBrightness, light);
            } else {
                drawSlam(pose, buffers, frame, mark, secondsSince, markFade, casterAt, glowBrightness, lightningAmount, light);
            }
            pose.popPose();
        }
    }

    /**
     * The slam, by the mark's own clock: crater and cracks, flash, dome, pillar, shock rings, bolts, debris and
     * smoke, all seeded by the mark.
     */
    static private void drawSlam(PoseStack pose, MultiBufferSource buffers, Frame frame, GroundMark mark, float seconds, float markFade, Vec3 casterAt, float glowBrightness, float lightningAmount, int light) {
        PoseStack.Pose last = pose.last();
        // The camera position relative to the mark instead of the caster.
        Frame markFrame = new Frame((float) (frame.cameraX() - (mark.x() - casterAt.x)), (float) (frame.cameraY() - (mark.y() - casterAt.y)), (float) (frame.cameraZ() - (mark.z() - casterAt.z)), frame.sideX(), frame.sideZ(), frame.forwardX(), frame.forwardZ());
        // The dome eases out: halfway, at 0.175 s, the eased value is 0.75 and the radius 1 + 0.75
        // * 6 = 5.5 blocks. The same progress sets the crack reach and the flash size.
        float dome = BlackAstaStrokes.progressBetween(seconds, 0.0f, SLAM_DOME_GROW_END);
        float easedDome = 1.0f - (1.0f - dome) * (1.0f - dome);
        float domeRadius = Mth.lerp(easedDome, SLAM_DOME_SMALLEST, 7.0f);
        // The crater and cracks follow the mark's fade. The cracks reach 12 blocks as the dome
        // finishes growing.
        if (markFade > 0.0f) {
            float craterHalfSize = CRATER_RADIUS_BLOCKS / CRATER_SOLID_SHARE;
            BlackAstaStrokes.drawGroundSquare(buffers.getBuffer(RenderType.entityTranslucent(BlackAstaStrokes.CRATER)), last, 0.0f, groundLift() * 0.5f, 0.0f, craterHalfSize, 1.0f, markFade, light);
            drawCracks(last, buffers, SLAM_CRACK_COUNT, RING_RADIUS_BLOCKS * easedDome, SLAM_CRACK_HALF_WIDTH, mark.seed(), markFade, glowBrightness * 1.2f, light);
        }
        // The flash shows for the first 0.35 s, starting at 1.6 times the glow brightness, with a
        // radius growing from 5.4 to 9 blocks.
        if (seconds < SLAM_FLASH_END && glowBrightness > 0.0f) {
            float flash = 1.0f - BlackAstaStrokes.progressBetween(seconds, 0.0f, SLAM_FLASH_END);
            BlackAstaStrokes.drawBillboard(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.HAZE)), last, 0.0f, 1.5f, 0.0f, SLAM_FLASH_RADIUS * (0.6f + 0.4f * dome), markFrame.cameraX(), markFrame.cameraY(), markFrame.cameraZ(), glowBrightness * SLAM_FLASH_BRIGHTNESS * flash, 1.0f, LightTexture.FULL_BRIGHT);
        }
        float domeFade = 1.0f - BlackAstaStrokes.progressBetween(seconds, SLAM_DOME_FADE_START, SLAM_DOME_FADE_END);
        if (domeFade > 0.0f) {
            // Dome opacity peaks at 0.85, and its glow shares the same fade.
            drawDome(last, buffers, domeRadius, domeFade * SLAM_DOME_ALPHA, glowBrightness * domeFade, light);
        }
        // The pillar's strips face the camera through the mark-relative frame.
        drawPillar(last, buffers, markFrame, seconds, mark.seed(), glowBrightness, light);
        // Shock rings, each starting a little after the last.
        if (seconds < SLAM_SHOCK_END + SLAM_SHOCK_RING_COUNT * SLAM_SHOCK_RING_DELAY) {
            for (int ring = 0; ring < SLAM_SHOCK_RING_COUNT; ring++) {
                // Ring r runs its own 0.6 s starting 0.08 * r seconds in, and its eased radius
                // goes from 1 to 15 blocks. Each ring sits one ground lift higher than the last
                // (2, 3 and 4 lifts).
                float shock = BlackAstaStrokes.progressBetween(seconds - ring * SLAM_SHOCK_RING_DELAY, 0.0f, SLAM_SHOCK_END);
                if (shock <= 0.0f || shock >= 1.0f) {
                    continue;
                }
                float easedShock = 1.0f - (1.0f - shock) * (1.0f - shock);
                float shockRadius = Mth.lerp(easedShock, 1.0f, RING_RADIUS_BLOCKS * SLAM_SHOCK_REACH_SHARE);
                drawGroundRing(buffers, last, 0.0f, groundLift() * (2 + ring), 0.0f, shockRadius, 1.0f - shock, glowBrightness * 1.4f * (1.0f - shock), light);
            }
        }
        // Bolts rising from inside the dome, scaled by the lightning setting.
        if (seconds < SLAM_BOLT_END) {
            float boltFade = 1.0f - BlackAstaStrokes.progressBetween(seconds, SLAM_BOLT_FADE_START, SLAM_BOLT_END);
            int boltCount = Math.round(SLAM_BOLT_COUNT * lightningAmount);
            // The shape number comes from the mark's own age, so shapes re-roll every 2.5 ticks of
            // the mark's clock.
            int shapeNumber = Mth.floor(seconds * TICKS_PER_SECOND / BOLT_RESHAPE_TICKS);
            List<BlackAstaStrokes.Path> bolts = new ArrayList<>();
            for (int boltIndex = 0; boltIndex < boltCount; boltIndex++) {
                float aroundAngle = BlackAstaStrokes.random(mark.seed(), shapeNumber, boltIndex, 180) * (float) (Math.PI * 2.0);
                // Bolts start 30% to 100% of the current dome radius out, rise 3 to 7 blocks and
                // lean outward by up to 2 blocks. Their jitter scales with height.
                float startDistance = domeRadius * (0.3f + 0.7f * BlackAstaStrokes.random(mark.seed(), shapeNumber, boltIndex, 181));
                float startX = Mth.cos(aroundAngle) * startDistance;
                float startZ = Mth.sin(aroundAngle) * startDistance;
                float boltHeight = SLAM_BOLT_SHORTEST + SLAM_BOLT_LENGTH_SPREAD * BlackAstaStrokes.random(mark.seed(), shapeNumber, boltIndex, 182);
                float leanOut = BlackAstaStrokes.random(mark.seed(), shapeNumber, boltIndex, 183) * SLAM_BOLT_LEAN;
                BlackAstaStrokes.Path bolt = BlackAstaStrokes.buildJaggedPath(BOLT_POINT_COUNT,
                        startX, 0.0f, startZ,
                        startX + Mth.cos(aroundAngle) * leanOut, boltHeight, startZ + Mth.sin(aroundAngle) * leanOut,
                        boltHeight * BOLT_JITTER, BOLT_HALF_WIDTH * 1.6f, mark.seed(), shapeNumber * 13 + boltIndex, 184);
                // Every point takes the fade as its strength, replacing what buildJaggedPath set.
                for (int point = 0; point < bolt.pointCount(); point++) {
                    bolt.strengths[point] = boltFade;
                }
                bolts.add(bolt);
            }
            drawStrokes(buffers, last, markFrame, bolts, BlackAstaStrokes.BOLT, BlackAstaStrokes.BOLT_GLOW, glowBrightness * boltFade, light);
        }
        // Debris thrown out and up, landing and fading at the end of its life.
        if (seconds < DEBRIS_LIFE_SECONDS) {
            float debrisFade = 1.0f - BlackAstaStrokes.progressBetween(seconds, DEBRIS_LIFE_SECONDS - 0.6f, DEBRIS_LIFE_SECONDS);
            for (int pass = 0; pass < passCount(glowBrightness); pass++) {
                boolean glow = pass == 1;
                VertexConsumer chunkLayer = buffers.getBuffer(glow ? GlowLayers.glow(BlackAstaStrokes.CHUNK_GLOW) : RenderType.entityTranslucent(BlackAstaStrokes.CHUNK));
                for (int debrisIndex = 0; debrisIndex < SLAM_DEBRIS_COUNT; debrisIndex++) {
                    float aroundAngle = BlackAstaStrokes.random(mark.seed(), debrisIndex, 0, 190) * (float) (Math.PI * 2.0);
                    float sidewaysSpeed = DEBRIS_SLOWEST_SIDEWAYS + DEBRIS_SIDEWAYS_SPREAD * BlackAstaStrokes.random(mark.seed(), debrisIndex, 0, 191);
                    float upSpeed = DEBRIS_SLOWEST_UP_SPEED + DEBRIS_UP_SPEED_SPREAD * BlackAstaStrokes.random(mark.seed(), debrisIndex, 0, 192);
                    // Time to fall back to launch height under gravity. An up speed of 8 lands
                    // after 2 * 8 / 16 = 1.0 s, peaking at 0.5 s at 8 * 0.5 - 8 * 0.25 = 2 blocks.
                    // Once landed, the flight time stops, so the piece lies still where it fell
                    // and its tumble stops too.
                    float landsAfter = 2.0f * upSpeed / DEBRIS_GRAVITY;
                    float flightSeconds = Math.min(seconds, landsAfter);
                    // The max keeps the height from going below zero at landing. The cube is
                    // raised by its half size so it rests on the ground.
                    float height = Math.max(0.0f, upSpeed * flightSeconds - 0.5f * DEBRIS_GRAVITY * flightSeconds * flightSeconds);
                    float reach = sidewaysSpeed * flightSeconds;
                    float halfSize = DEBRIS_SMALLEST_HALF_SIZE + DEBRIS_HALF_SIZE_SPREAD * BlackAstaStrokes.random(mark.seed(), debrisIndex, 0, 193);
                    float tumble = flightSeconds * DEBRIS_TUMBLE_SPEED + debrisIndex;
                    // Glow copies are 2% larger, so they wrap the dark cube.
                    BlackAstaStrokes.drawCube(chunkLayer, pose, Mth.cos(aroundAngle) * reach, height + halfSize, Mth.sin(aroundAngle) * reach,
                            glow ? halfSize * 1.02f : halfSize, tumble, glow ? glowBrightness * debrisFade : 1.0f, glow ? 1.0f : debrisFade, glow ? LightTexture.FULL_BRIGHT : light);
                }
            }
        }
        // Smoke rising and spreading over the crater.
        float smoke = BlackAstaStrokes.progressBetween(seconds, SLAM_SMOKE_START, SLAM_SMOKE_FULL);
        if (smoke > 0.0f && seconds < SLAM_SMOKE_END) {
            // Smoke thins to half as it spreads by 1.2 s, then fades to nothing by 2.2 s.
            float smokeFade = (1.0f - smoke * 0.5f) * (1.0f - BlackAstaStrokes.progressBetween(seconds, SLAM_SMOKE_FULL, SLAM_SMOKE_END));
            VertexConsumer chunkLayer = buffers.getBuffer(RenderType.entityTranslucent(BlackAstaStrokes.CHUNK));
            for (int smokeIndex = 0; smokeIndex < SLAM_SMOKE_COUNT; smokeIndex++) {
                float aroundAngle = BlackAstaStrokes.random(mark.seed(), smokeIndex, 0, 200) * (float) (Math.PI * 2.0);
                // Smoke cubes lie up to 6 blocks out, scaled from 60% to 100% as the smoke
                // spreads. They climb from 0.2 to at most 0.2 + 4 * 1.3 = 5.4 blocks.
                float distance = SLAM_RADIUS_BLOCKS * BlackAstaStrokes.random(mark.seed(), smokeIndex, 0, 201) * (0.6f + 0.4f * smoke);
                float smokeY = 0.2f + SLAM_SMOKE_RISE * smoke * (0.3f + BlackAstaStrokes.random(mark.seed(), smokeIndex, 0, 202));
                BlackAstaStrokes.drawCube(chunkLayer, pose, Mth.cos(aroundAngle) * distance, smokeY, Mth.sin(aroundAngle) * distance, 0.06f, seconds * 4.0f + smokeIndex, 1.0f, smokeFade, light);
            }
        }
    }

    /**
     * The slam's pillar: tongues rising from around the centre, splaying out and fading.
     */
    static private void drawPillar(PoseStack.Pose pose, MultiBufferSource buffers, Frame frame, float seconds, int seed, float glowBrightness, int light) {
        // The pillar fades from 0.4 s to 0.9 s and draws nothing after that.
        float fade = 1.0f - BlackAstaStrokes.progressBetween(seconds, SLAM_PILLAR_FADE_START, SLAM_PILLAR_FADE_END);
        if (fade <= 0.0f) {
            return;
        }
        float rise = BlackAstaStrokes.progressBetween(seconds, 0.0f, SLAM_PILLAR_RISE_END);
        float easedRise = 1.0f - (1.0f - rise) * (1.0f - rise);
        int shapeNumber = Mth.floor(seconds * TICKS_PER_SECOND / BOLT_RESHAPE_TICKS);
        List<BlackAstaStrokes.Path> tongues = new ArrayList<>();
        for (int pillarIndex = 0; pillarIndex < SLAM_PILLAR_TONGUE_COUNT; pillarIndex++) {
            float aroundAngle = BlackAstaStrokes.random(seed, pillarIndex, 0, 220) * (float) (Math.PI * 2.0);
            float baseDistance = SLAM_PILLAR_SPREAD * BlackAstaStrokes.random(seed, pillarIndex, 0, 221);
            // Height is 5 to 10 blocks, eased up over 0.25 s. Base position and outward spread are
            // fixed per tongue.
            float tongueHeight = (SLAM_PILLAR_SHORTEST + SLAM_PILLAR_HEIGHT_SPREAD * BlackAstaStrokes.random(seed, pillarIndex, 0, 222)) * easedRise;
            float spreadOut = 0.6f + 0.8f * BlackAstaStrokes.random(seed, pillarIndex, 0, 223);
            int pointCount = 6;
            BlackAstaStrokes.Path tongue = new BlackAstaStrokes.Path(pointCount);
            for (int point = 0; point < pointCount; point++) {
                float along = point / (float) (pointCount - 1);
                // The wobble grows along the tongue to 0.25, re-rolls every 2.5 ticks, and shifts
                // X and Z in opposite directions.
                float wobble = (BlackAstaStrokes.random(seed, shapeNumber * 3 + pillarIndex, point, 224) * 2.0f - 1.0f) * 0.25f * along;
                float distance = baseDistance + spreadOut * along;
                tongue.set(point, Mth.cos(aroundAngle) * distance + wobble, tongueHeight * along, Mth.sin(aroundAngle) * distance - wobble,
                        SLAM_PILLAR_HALF_WIDTH * (1.0f - 0.3f * along), fade);
            }
            tongues.add(tongue);
        }
        drawStrokes(buffers, pose, frame, tongues, BlackAstaStrokes.WING_STRIP, BlackAstaStrokes.WING_STRIP_GLOW, glowBrightness * fade, light);
    }

    /**
     * A hemisphere of quads over the centre, drawn in a dark pass and, with glow on, a glow pass.
     */
    static private void drawDome(PoseStack.Pose pose, MultiBufferSource buffers, float radius, float alpha, float glowBrightness, int light) {
        // In the glow pass the brightness is the colour, at full alpha and a fixed light; in the
        // dark pass the alpha fades the quads.
        for (int pass = 0; pass < passCount(glowBrightness); pass++) {
            boolean glow = pass == 1;
            VertexConsumer domeLayer = buffers.getBuffer(glow ? GlowLayers.glow(BlackAstaStrokes.DOME_GLOW) : GlowLayers.dark(BlackAstaStrokes.DOME));
            // 28 steps around by 10 steps up make 280 quads per pass. The top row closes to a
            // point, since cos of 90 degrees is zero.
            for (int aroundStep = 0; aroundStep < DOME_AROUND_STEPS; aroundStep++) {
                float startAround = aroundStep / (float) DOME_AROUND_STEPS;
                float endAround = (aroundStep + 1) / (float) DOME_AROUND_STEPS;
                for (int upStep = 0; upStep < DOME_UP_STEPS; upStep++) {
                    float lowShare = upStep / (float) DOME_UP_STEPS;
                    float highShare = (upStep + 1) / (float) DOME_UP_STEPS;
                    // Corner shares around and up, which double as texture coordinates.
                    float[] corners = {startAround, lowShare, endAround, lowShare, endAround, highShare, startAround, highShare};
                    float[] cornerPositions = new float[12];
                    for (int corner = 0; corner < 4; corner++) {
                        float aroundRadians = corners[corner * 2] * (float) (Math.PI * 2.0);
                        // The up share maps to 0 to 90 degrees, so height runs from the ground up
                        // to the radius.
                        float upRadians = corners[corner * 2 + 1] * (Mth.PI / 2.0f);
                        cornerPositions[corner * 3] = Mth.cos(aroundRadians) * Mth.cos(upRadians) * radius;
                        cornerPositions[corner * 3 + 1] = Mth.sin(upRadians) * radius;
                        cornerPositions[corner * 3 + 2] = Mth.sin(aroundRadians) * Mth.cos(upRadians) * radius;
                    }
                    drawDomeQuad(domeLayer, pose, cornerPositions, corners, glow ? glowBrightness : 1.0f,
                            glow ? 1.0f : alpha, glow ? LightTexture.FULL_BRIGHT : light);
                }
            }
        }
    }

    /**
     * One dome quad, drawn from both sides.
     */
    static private void drawDomeQuad(VertexConsumer vertexBuffer, PoseStack.Pose pose, float[] positions, float[] textureCorners, float colour, float alpha, int light) {
        // Texture V is one minus the up share, so the dome's top samples V 0 and its base V 1.
        BlackAstaFormRenderer.drawQuadBothSides(vertexBuffer, pose,
                positions[0], positions[1], positions[2], textureCorners[0], 1.0f - textureCorners[1],
                positions[3], positions[4], positions[5], textureCorners[2], 1.0f - textureCorners[3],
                positions[6], positions[7], positions[8], textureCorners[4], 1.0f - textureCorners[5],
                positions[9], positions[10], positions[11], textureCorners[6], 1.0f - textureCorners[7],
                colour, alpha, light, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Jagged cracks radiating from the centre out to about {@code reach}, tapering along their length, drawn flat
     * on the ground.
     */
    static void drawCracks(PoseStack.Pose pose, MultiBufferSource buffers, int crackCount, float reach, float halfWidth, int seed, float fade, float glowBrightness, int light) {
        // Cracks that are tiny or fully faded draw nothing.
        if (reach <= 0.01f || fade <= 0.0f) {
            return;
        }
        List<BlackAstaStrokes.Path> cracks = new ArrayList<>();
        for (int crackIndex = 0; crackIndex < crackCount; crackIndex++) {
            // The circle is split into crackCount slots, and crack i points somewhere between i
            // and i + 0.7 slots, so the cracks stay spread and in order. With 7 cracks, crack 0
            // falls between 0 and 36 degrees.
            float aroundAngle = (crackIndex + BlackAstaStrokes.random(seed, crackIndex, 0, 210) * 0.7f) / crackCount * (float) (Math.PI * 2.0);
            // Each crack is 55% to 100% of the reach.
            float crackLength = reach * (0.55f + 0.45f * BlackAstaStrokes.random(seed, crackIndex, 0, 211));
            // Jitter grows with the reach up to 4 blocks and is divided by 1.8.
            BlackAstaStrokes.Path crack = BlackAstaStrokes.buildJaggedPath(CRACK_POINT_COUNT,
                    0.0f, groundLift(), 0.0f,
                    Mth.cos(aroundAngle) * crackLength, groundLift(), Mth.sin(aroundAngle) * crackLength,
                    CRACK_JITTER * Math.min(reach, 4.0f) / FIGURE_HEIGHT, halfWidth, seed, crackIndex, 212);
            // Flatten onto the ground and taper toward the end.
            for (int point = 0; point < crack.pointCount(); point++) {
                // The jagged path's heights are replaced with the lift, so the jag stays only in X
                // and Z. Width tapers to 30% and strength takes the fade.
                crack.pointsY[point] = groundLift();
                crack.halfWidths[point] = halfWidth * (1.0f - 0.7f * point / (crack.pointCount() - 1.0f));
                crack.strengths[point] = fade;
            }
            cracks.add(crack);
        }
        // A dark pass over all cracks comes first, then a glow pass over the same paths.
        VertexConsumer crackDark = buffers.getBuffer(GlowLayers.dark(BlackAstaStrokes.BOLT));
        for (BlackAstaStrokes.Path crack : cracks) {
            BlackAstaStrokes.drawFlatStrip(crackDark, pose, crack, 0.0f, 1.0f, 0.0f, 1.0f, false, light);
        }
        if (glowBrightness > 0.0f) {
            VertexConsumer crackGlow = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.BOLT_GLOW));
            for (BlackAstaStrokes.Path crack : cracks) {
                BlackAstaStrokes.drawFlatStrip(crackGlow, pose, crack, 0.0f, 1.0f, 0.0f, glowBrightness, true, LightTexture.FULL_BRIGHT);
            }
        }
    }

    /**
     * A flat ring on the ground: a dark quad, and with glow on a slightly larger glow quad just above it.
     */
    static void drawGroundRing(MultiBufferSource buffers, PoseStack.Pose pose, float centreX, float centreY, float centreZ, float radius, float alpha, float glowColour, int light) {
        // The dark quad's alpha fades the ring. The glow quad is 10% wider and uses glowColour as
        // its brightness at full alpha.
        BlackAstaStrokes.drawGroundSquare(buffers.getBuffer(GlowLayers.dark(BlackAstaStrokes.RING)), pose, centreX, centreY, centreZ, radius, 1.0f, alpha, light);
        if (glowColour > 0.0f) {
            // Slightly above the dark quad, against depth fighting.
            float glowLift = centreY + groundLift() * RING_GLOW_LIFT_SHARE;
            BlackAstaStrokes.drawGroundSquare(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.RING_GLOW)), pose, centreX, glowLift, centreZ, radius * 1.1f, glowColour, 1.0f, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Draws each path as a camera-facing strip, in a dark pass and, with glow on, a glow pass.
     */
    static void drawStrokes(MultiBufferSource buffers, PoseStack.Pose pose, Frame frame, List<BlackAstaStrokes.Path> paths, ResourceLocation solidTexture, ResourceLocation glowTexture, float glowBrightness, int light) {
        // With no paths, no buffers are fetched.
        if (paths.isEmpty()) {
            return;
        }
        VertexConsumer solidBuffer = buffers.getBuffer(GlowLayers.dark(solidTexture));
        for (BlackAstaStrokes.Path path : paths) {
            BlackAstaStrokes.drawFacingStrip(solidBuffer, pose, path, frame.cameraX(), frame.cameraY(), frame.cameraZ(), 1.0f, false, light);
        }
        if (glowBrightness <= 0.0f) {
            return;
        }
        VertexConsumer glowBuffer = buffers.getBuffer(GlowLayers.glow(glowTexture));
        for (BlackAstaStrokes.Path path : paths) {
            BlackAstaStrokes.drawFacingStrip(glowBuffer, pose, path, frame.cameraX(), frame.cameraY(), frame.cameraZ(), glowBrightness, true, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Two passes (dark and glow) when glow is on, otherwise only the dark one.
     */
    static private int passCount(float glowBrightness) {
        // The loops use pass 0 for dark and pass 1 for glow.
        return glowBrightness > 0.0f ? 2 : 1;
    }

    /**
     * Whether any ground mark of this caster is still stored.
     */
    public static boolean hasMarksOf(LivingEntity caster) {
        // Counts marks not yet pruned. Expired marks stay in the list until the next
        // drawGroundMarks call removes them.
        for (GroundMark mark : GROUND_MARKS) {
            if (mark.casterId() == caster.getId()) {
                return true;
            }
        }
        return false;
    }

}
