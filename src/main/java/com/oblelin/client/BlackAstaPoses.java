/*
 * Animates a caster on the client while it is in the form. Each tick, update measures the
 * horizontal step and records any new dive or swing in a per-entity PoseState. It then picks a
 * clip or a locomotion pose and swaps the animation on the registered player layer, with a fade,
 * only when the chosen name changes. The draw-time methods (currentClip, currentSwing, partPose,
 * swordAngles) rebuild the clip and its progress from game time plus partial ticks, reading what
 * update stored. The release wins first, then a selected move's clip, then the combo swing, then
 * the cast clip.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.BlackAstaShape;
import com.oblelin.spells.BlackAstaSpell;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class BlackAstaPoses {

    /**
     * The same id registers the layer factory and looks up each player's layer in update and
     * describePose.
     */
    private static final ResourceLocation LAYER = ObleLinCommon.id("black_asta_form");

    /**
     * Locomotion animation ids, resolved through ObleLinCommon.id when the pose changes.
     */
    private static final String IDLE_ANIMATION = "black_asta_idle";
    private static final String WALK_ANIMATION = "black_asta_walk";
    private static final String RUN_ANIMATION = "black_asta_run";

    // Clip names double as the animation ids played on the layer.
    private static final String CAST_CLIP = "black_asta_cast";
    private static final String DIVIDER_HOLD_CLIP = "black_asta_divider_hold";
    private static final String DIVIDER_CUT_CLIP = "black_asta_divider_cut";
    private static final String METEORITE_RISE_CLIP = "black_asta_meteorite_rise";
    private static final String METEORITE_DIVE_CLIP = "black_asta_meteorite_dive";
    private static final String METEORITE_SLAM_CLIP = "black_asta_meteorite_slam";
    private static final String THRUST_CHARGE_CLIP = "black_asta_thrust_charge";
    private static final String THRUST_DASH_CLIP = "black_asta_thrust_dash";
    private static final String SLASH_LEVEL_CLIP = "black_asta_slash_level";
    private static final String SLASH_TILTED_CLIP = "black_asta_slash_tilted";
    private static final String SLASH_OTHER_WAY_CLIP = "black_asta_slash_other_way";
    private static final String RELEASE_CLIP = "black_asta_release";

    // One swing clip per combo step. No hold variants: each swing is a single pass.
    private static final String[] M1_CLIPS = { "black_asta_m1_first", "black_asta_m1_second", "black_asta_m1_smash" };

    // Suffix appended to the clip to get the pose that holds at its end.
    private static final String HOLD_SUFFIX = "_hold";

    // How long the release clip may hold past its end.
    private static final float RELEASE_LONGEST_SECONDS = 30f;

    // Share of a swing that must pass before the next click advances the combo.
    private static final float M1_NEXT_SWING_SHARE = 0.75f;

    /**
     * Used both as the layer fade for locomotion changes and as the length of the sword-angle ease
     * in swordAngles.
     */
    private static final int FADE_TICKS = 4;

    /**
     * The shorter fade used whenever a clip, rather than a locomotion pose, is being shown.
     */
    private static final int MOVE_FADE_TICKS = 2;

    private static final float TICKS_PER_SECOND = 20f;

    // How long a charge holds once it reaches the end of its clip.
    private static final float HOLD_GRACE_SECONDS = 2f;

    // The longest the leap's rise is allowed to play.
    private static final float LEAP_LONGEST_SECONDS = 5f;

    // Rolls within this of zero count as level and use the level clip.
    private static final float SLASH_LEVEL_ROLL_DEGREES = 20f;

    // A drop per tick past this marks the start of the dive.
    private static final double DIVE_DROP_PER_TICK = 0.05;

    /** Blocks per tick below which the caster counts as standing. */
    private static final double WALKING_SPEED = 0.02;

    /** Blocks per tick the run animation's stride is drawn for. */
    private static final double STRIDE_DRAWN_FOR_SPEED = 0.28;

    /** The slowest and fastest a stride is stretched. */
    private static final float SLOWEST_STRIDE = 0.6f;
    /**
     * Example with STRIDE_DRAWN_FOR_SPEED 0.28: a step of 0.14 gives 0.5, which clamps up to 0.6,
     * and a step of 0.42 gives 1.5.
     */
    private static final float FASTEST_STRIDE = 2.4f;
    // Weak-keyed so a despawned caster's state is collected instead of leaking.
    private static final Map<LivingEntity, PoseState> STATES = new WeakHashMap<>();

    /**
     * Each pose's angles are the sword target whenever no clip plays. NONE also seeds
     * previousSwordAngles.
     */
    private enum Pose {
        // Sword angles are given in degrees and stored in radians.
        NONE(-62f, 0f, 24f),
        IDLE(-62f, 0f, 24f),
        WALK(-56f, 0f, 24f),
        RUN(47.5f, 0f, 10f),

        ;
        private final SwordAngles swordAngles;

        Pose(float x, float y, float z) {
            this.swordAngles = new SwordAngles(x * Mth.DEG_TO_RAD, y * Mth.DEG_TO_RAD, z * Mth.DEG_TO_RAD);
        }
    }

    /** Per-entity smoothing state shared by every form-animated caster. */
    private static final class PoseState {
        /**
         * The animation id currently on the layer, and "" for none. update swaps the layer only
         * when this differs from the newly chosen name.
         */
        private String animationName = "";
        /**
         * Always NONE while a clip plays, so the sword falls back to a locomotion angle only when
         * no clip is shown.
         */
        private Pose locomotion = Pose.NONE;
        /**
         * The eased sword angles captured at the last swap. swordAngles blends from these toward
         * the current target.
         */
        private SwordAngles previousSwordAngles = Pose.NONE.swordAngles;
        /**
         * The caster's tickCount at the last swap, which is where the sword ease starts.
         */
        private int changedAtTick;
        /**
         * The move-start time the dive was seen for. Because it is compared with getMoveStarted, a
         * new leap starts from the rise again, and MIN_VALUE means no dive was ever seen.
         */
        private long diveSeenForMoveStart = Long.MIN_VALUE;
        /**
         * Whole game time at which the dive was noticed. The dive clip is timed from here, not
         * from the move start.
         */
        private float diveStartedAt;
        @Nullable
        private SpeedModifier strideSpeed;
        /**
         * The previous tick's swinging flag and swingTime, compared in noticeSwing to detect the
         * start of a new swing.
         */
        private boolean wasSwinging;
        private int lastSwingTime;
        /**
         * -1 until the first swing is noticed. currentSwing returns null while it stays negative.
         */
        private int swingStepIndex = -1;
        /**
         * Negative infinity makes the first noticed swing see no previous clip and start the combo
         * at step 0.
         */
        private float swingStartedAt = Float.NEGATIVE_INFINITY;
    }

    /** A playing clip, how far into it in seconds, and the animation name shown for it. */
    public record PlayingClip(BlackAstaTracks.Clip clip, float seconds, String animationName) {}

    /** The combo step playing, how far into its swing in seconds, and the swing's length. */
    public record PlayingSwing(int stepIndex, float seconds, float lengthSeconds) {}

    private BlackAstaPoses() {
    }

    /**
     * Gives every player an empty ModifierLayer under LAYER at priority 44. update finds no layer
     * to fill unless this has run.
     */
    public static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 44, player -> new ModifierLayer<>());
    }

    /** Picks the locomotion pose and swaps the held animation when it changes. */
    public static void update(LivingEntity caster, @Nullable BlackAstaFormEntity form) {
        // Only client players get state here. Other casters keep no PoseState, so swordAngles
        // returns their unblended target.
        if (caster instanceof AbstractClientPlayer player) {
            PoseState state = STATES.computeIfAbsent(caster, key -> new PoseState());
            double stepX = caster.getX() - caster.xo;
            double stepZ = caster.getZ() - caster.zo;
            // The horizontal distance moved this tick, divided by the speed the stride is drawn
            // for and clamped. For example, 0.42 blocks gives 1.5.
            float strideSpeed = Mth.clamp((float) (Math.sqrt(Mth.square(stepX) + Mth.square(stepZ)) / STRIDE_DRAWN_FOR_SPEED), SLOWEST_STRIDE, FASTEST_STRIDE);

            // Dive and swing are recorded before the clip is chosen, so this tick's choice already
            // reflects them.
            noticeDive(caster, form, state);
            noticeSwing(player, form, state);
            // Partial ticks are 0 because this runs once per tick rather than per frame.
            PlayingClip playing = form == null ? null : currentClip(caster, form, 0f);
            Pose locomotion = playing != null
                ? Pose.NONE
                : chooseLocomotion(player, form != null && form.isActive(), Math.sqrt(Mth.square(stepX) + Mth.square(stepZ)));
            // A playing clip takes precedence over the locomotion animation.
            String animationName = playing != null ? playing.animationName() : animationOf(locomotion);
            // The speed is updated every tick, even when no swap follows, so the running stride
            // follows the caster's pace.
            if (state.strideSpeed != null) {
                state.strideSpeed.speed = strideSpeed;
            }
            // An unchanged name leaves the layer alone, so a clip that keeps its name plays
            // through without restarting.
            if (animationName.equals(state.animationName)) {
                return;
            }
            // Capture the arm before the swap so the sword can ease from where it was to where it is going.
            state.previousSwordAngles = swordAngles(caster, 0f);
            state.changedAtTick = caster.tickCount;
            state.animationName = animationName;
            state.locomotion = locomotion;

            ModifierLayer<IAnimation> animationLayer = (ModifierLayer<IAnimation>) PlayerAnimationAccess
                .getPlayerAssociatedData(player)
                .get(LAYER);
            if (animationLayer == null) {
                // The new name is already stored, so a missing layer is not retried until the
                // chosen name changes again.
                return; // no layer registered for this player
            }
            // Cleared because any earlier stride modifier belonged to the animation being
            // replaced.
            state.strideSpeed = null;
            // Clips fade in faster than locomotion changes.
            int fadeTicks = playing != null ? MOVE_FADE_TICKS : FADE_TICKS;
            // An empty name means neither clip nor locomotion applies, so the layer fades to no
            // animation.
            if (animationName.isEmpty()) {
                animationLayer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(fadeTicks, Ease.INOUTSINE),
                    null,
                    false
                );
                return;
            }
            KeyframeAnimationPlayer animation = makePlayer(ObleLinCommon.id(animationName));
            // An id with no registered keyframe animation leaves the layer showing what it had.
            if (animation == null) {
                return;
            }
            ModifierLayer<IAnimation> modifierLayer = new ModifierLayer<>(animation);
            // Stretches the run's stride to the caster's speed.
            if (locomotion == Pose.RUN) {
                state.strideSpeed = new SpeedModifier(strideSpeed);
                modifierLayer.addModifierLast(state.strideSpeed);
            }
            // A left-armed caster would otherwise animate its right arm with the swing.
            if (player.getMainArm() == HumanoidArm.LEFT) {
                modifierLayer.addModifierLast(new MirrorModifier(true));
            }
            animationLayer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(fadeTicks, Ease.INOUTSINE),
                modifierLayer,
                true
            );
        }
    }

    /**
     * The clip the form currently plays and how far through it is, computed while drawing.
     * Null means no clip is playing.
     */
    @Nullable
    public static PlayingClip currentClip(LivingEntity caster, BlackAstaFormEntity form, float partialTicks) {
        // Without loaded tracks no clip can be timed, so nothing plays.
        BlackAstaTracks tracks = BlackAstaTracks.get();
        if (tracks == null) {
            return null;
        }
        // Ticks with the frame fraction, so progress moves smoothly between ticks.
        double now = form.level().getGameTime() + (double) partialTicks;
        if (form.isReleasing()) {
            // Releasing overrides every move and swing, and its clip may hold up to 30 seconds
            // past its end.
            return heldClip(tracks, RELEASE_CLIP, (float) (now - form.getReleaseAt()) / TICKS_PER_SECOND, RELEASE_LONGEST_SECONDS);
        }
        int selected = form.getMove();
        PlayingSwing swing = currentSwing(caster, form, partialTicks);
        // -1 means no move is selected.
        PlayingClip moveClip = selected == BlackAstaShape.NO_MOVE ? null : moveClipOf(tracks, caster, form, selected, now);
        // The move wins: the swing shows only while the move has no clip to play.
        if (moveClip != null) {
            return moveClip;
        }
        if (swing != null) {
            return onceClip(tracks, M1_CLIPS[swing.stepIndex()], swing.seconds());
        }
        if (selected != BlackAstaShape.NO_MOVE) {
            // This keeps the cast clip from replaying while a selected move sits idle.
            return null; // a move is selected but its clip has run out
        }
        // The cast clip plays once from when the form began. For example, began at tick 100 and
        // now at tick 130 gives 1.5 seconds.
        return onceClip(tracks, CAST_CLIP, (float) (now - form.getBegan()) / TICKS_PER_SECOND);
    }

    /**
     * The swing the combo plays at this exact moment, derived while drawing and never stored.
     * Null between swings.
     */
    @Nullable
    public static PlayingSwing currentSwing(LivingEntity caster, BlackAstaFormEntity form, float partialTicks) {
        // Null when the caster has no state, no tracks are loaded, no swing has happened yet, or
        // the form is inactive.
        PoseState state = STATES.get(caster);
        BlackAstaTracks tracks = BlackAstaTracks.get();
        if (state == null || tracks == null || state.swingStepIndex < 0 || !form.isActive()) {
            return null;
        }
        BlackAstaTracks.Clip clip = tracks.clip(M1_CLIPS[state.swingStepIndex]);
        // For example, a swing started at tick 200, game time 210 and partial 0.5 give 10.5 / 20 =
        // 0.525 seconds.
        float seconds = (form.level().getGameTime() - state.swingStartedAt + partialTicks) / TICKS_PER_SECOND;
        // Outside the range from zero to the clip's length, no swing is showing.
        return clip == null || seconds < 0f || seconds > clip.lengthSeconds()
            ? null
            : new PlayingSwing(state.swingStepIndex, seconds, clip.lengthSeconds());
    }

    /**
     * Watches the client's own swing for a new one. {@code player.swingTime} falling back below
     * its last value also counts as a new swing.
     */
    private static void noticeSwing(AbstractClientPlayer player, @Nullable BlackAstaFormEntity form, PoseState state) {
        // A new swing is a rise of the swinging flag, or swingTime dropping while still swinging,
        // which means the swing restarted.
        boolean swinging = player.swinging && (!state.wasSwinging || player.swingTime < state.lastSwingTime);
        // Stored before the early returns, so edge detection stays correct through ticks with no
        // active form.
        state.wasSwinging = player.swinging;
        state.lastSwingTime = player.swingTime;

        BlackAstaTracks tracks = BlackAstaTracks.get();
        if (!swinging || form == null || !form.isActive() || tracks == null) {
            return;
        }
        // Whole game time without partial ticks. currentSwing later adds the fraction when
        // drawing.
        float now = form.level().getGameTime();
        float sinceLast = (now - state.swingStartedAt) / TICKS_PER_SECOND;
        BlackAstaTracks.Clip last = state.swingStepIndex < 0 ? null : tracks.clip(M1_CLIPS[state.swingStepIndex]);
        float lastLength = last == null ? 0f : last.lengthSeconds();
        // A swing cannot begin while the one before is still swinging.
        if (last != null && sinceLast < lastLength * M1_NEXT_SWING_SHARE) {
            return;
        }
        // A first swing or one after the combo window starts the combo over; otherwise it advances and wraps.
        boolean reset = last == null || sinceLast > lastLength + comboResetSeconds();
        // Step 2 advances to (2 + 1) % 3 = 0.
        state.swingStepIndex = reset ? 0 : (state.swingStepIndex + 1) % M1_CLIPS.length;
        state.swingStartedAt = now;
    }

    /** The combo window from the spell's form tuning, in seconds. */
    private static float comboResetSeconds() {
        BlackAstaSpell spell = BlackAstaLogic.castSpell();
        // With no spell cast, the DEFAULT tuning supplies the window.
        BlackAstaShape.FormTuning tuning = spell == null ? BlackAstaShape.FormTuning.DEFAULT : spell.formTuning(1);
        // For example, 10 ticks gives 0.5 seconds.
        return tuning.comboResetTicks() / TICKS_PER_SECOND;
    }

    @Nullable
    private static PlayingClip moveClipOf(BlackAstaTracks tracks, LivingEntity caster, BlackAstaFormEntity form, int selected, double now) {
        // Every move clip is timed from the move's start, except the dive, which leapClip times
        // itself.
        float seconds = (float) (now - form.getMoveStarted()) / TICKS_PER_SECOND;
        // Moves 0 and 4 hold at their end for HOLD_GRACE_SECONDS, move 2 is the leap, move 6 picks
        // a slash by roll, and any other index plays nothing.
        return switch (selected) {
            case BlackAstaShape.MOVE_DIVIDER_HOLD ->
                heldClip(tracks, DIVIDER_HOLD_CLIP, seconds, HOLD_GRACE_SECONDS);
            case BlackAstaShape.MOVE_DIVIDER_CUT -> onceClip(tracks, DIVIDER_CUT_CLIP, seconds);
            case BlackAstaShape.MOVE_METEORITE_LEAP -> leapClip(tracks, caster, form, seconds, now);
            case BlackAstaShape.MOVE_METEORITE_SLAM -> onceClip(tracks, METEORITE_SLAM_CLIP, seconds);
            case BlackAstaShape.MOVE_THRUST_CHARGE ->
                heldClip(tracks, THRUST_CHARGE_CLIP, seconds, HOLD_GRACE_SECONDS);
            case BlackAstaShape.MOVE_THRUST_DASH -> onceClip(tracks, THRUST_DASH_CLIP, seconds);
            case BlackAstaShape.MOVE_SLASH -> onceClip(tracks, slashClipFor(form.getMoveRoll()), seconds);
            default -> null;
        };
    }

    /** Seconds since the form began releasing. */
    public static float secondsIntoRelease(BlackAstaFormEntity form, float partialTicks) {
        // These use the same tick-to-seconds arithmetic as currentClip, with the frame fraction
        // added.
        return (form.level().getGameTime() - form.getReleaseAt() + partialTicks) / TICKS_PER_SECOND;
    }

    /** Seconds since the form began. */
    public static float secondsSinceBegan(BlackAstaFormEntity form, float partialTicks) {
        return (form.level().getGameTime() - form.getBegan() + partialTicks) / TICKS_PER_SECOND;
    }

    /** Seconds since the current move started. */
    public static float secondsIntoMove(BlackAstaFormEntity form, float partialTicks) {
        return (form.level().getGameTime() - form.getMoveStarted() + partialTicks) / TICKS_PER_SECOND;
    }

    /**
     * The sampled part pose of the playing clip, the resting pose when no clip plays, or
     * {@code null} when no tracks are loaded.
     */
    public static BlackAstaTracks.PartPose partPose(LivingEntity caster, BlackAstaFormEntity form, float partialTicks) {
        BlackAstaTracks tracks = BlackAstaTracks.get();
        if (tracks == null) {
            return null;
        }
        PlayingClip playing = currentClip(caster, form, partialTicks);
        // When no clip plays, the resting pose is returned instead of null.
        return playing == null ? tracks.restingPose(): tracks.sample(playing.clip(), playing.seconds());
    }

    /** Holds at the clip's end for a grace window past it. */
    @Nullable
    private static PlayingClip heldClip(BlackAstaTracks tracks, String name, float seconds, float graceSeconds) {
        // For example, with a 1.0 second clip and 2 seconds of grace: 0.5 seconds plays the clip
        // at 0.5, 1.5 seconds shows the _hold id frozen at 1.0, and 3.1 seconds returns null.
        BlackAstaTracks.Clip clip = tracks.clip(name);
        if (clip == null || seconds > clip.lengthSeconds() + graceSeconds) {
            return null;
        }
        // The _hold id is a different name, so update swaps the layer to the end pose once the
        // clip finishes.
        String animationName = seconds < clip.lengthSeconds() ? name : name + HOLD_SUFFIX;
        return new PlayingClip(clip, Math.min(seconds, clip.lengthSeconds()), animationName);
    }

    @Nullable
    private static PlayingClip onceClip(BlackAstaTracks tracks, String name, float seconds) {
        BlackAstaTracks.Clip clip = tracks.clip(name);
        // Returns null once past the length, though a time exactly at the length still plays.
        return clip == null || seconds > clip.lengthSeconds() ? null : new PlayingClip(clip, seconds, name);
    }

    /**
     * The rise plays until the caster is seen falling during this move, then the dive plays from
     * that moment. Nothing plays once the move has run past {@link #LEAP_LONGEST_SECONDS}.
     */
    @Nullable
    private static PlayingClip leapClip(BlackAstaTracks tracks, LivingEntity caster, BlackAstaFormEntity form, float secondsIntoMove, double now) {
        // The cap applies to the rise and the dive alike, since both are measured against the
        // move's time here.
        if (secondsIntoMove > LEAP_LONGEST_SECONDS) {
            return null;
        }
        PoseState state = STATES.get(caster);
        // The dive shows only if noticeDive recorded it for this same move start.
        boolean diving = state != null && state.diveSeenForMoveStart == form.getMoveStarted();
        return diving
            ? heldClip(tracks, METEORITE_DIVE_CLIP, (float) (now - state.diveStartedAt) / TICKS_PER_SECOND, LEAP_LONGEST_SECONDS)
            : heldClip(tracks, METEORITE_RISE_CLIP, secondsIntoMove, LEAP_LONGEST_SECONDS);
    }

    private static void noticeDive(LivingEntity caster, @Nullable BlackAstaFormEntity form, PoseState state) {
        // -1 when the caster has no form, which never matches the leap.
        int selected = form == null ? BlackAstaShape.NO_MOVE : form.getMove();
        // Only the leap is watched, and at most one dive is recorded per move start.
        if (selected != BlackAstaShape.MOVE_METEORITE_LEAP || state.diveSeenForMoveStart == form.getMoveStarted()) {
            return;
        }
        // Measured at the feet.
        boolean falling = caster.yo - caster.getY() > DIVE_DROP_PER_TICK;
        if (falling) {
            state.diveSeenForMoveStart = form.getMoveStarted();
            state.diveStartedAt = form.level().getGameTime();
        }
    }

    private static String slashClipFor(float roll) {
        // For example, a roll of 15 gives the level clip, 30 gives tilted, and -30 gives the other
        // way. Exactly 20 is not level.
        if (Math.abs(roll) < SLASH_LEVEL_ROLL_DEGREES) {
            return SLASH_LEVEL_CLIP;
        }
        return roll > 0f ? SLASH_TILTED_CLIP : SLASH_OTHER_WAY_CLIP;
    }

    /** Sword rotation in radians. */
    public record SwordAngles(float pitchRadians, float yawRadians, float rollRadians) {
    }

    /**
     * Blends from the angles captured at the last swap toward the live target over FADE_TICKS,
     * eased with in-out sine.
     */
    public static SwordAngles swordAngles(LivingEntity caster, float partialTicks) {
        PoseState state = STATES.get(caster);
        SwordAngles target = targetSwordAngles(caster, state, partialTicks);
        if (state == null) {
            return target;
        }
        // For example, a change at tick 10 and tick 12 with partial 0.5 gives 2.5 / 4 = 0.625.
        // After four ticks the fade stays at 1 and the target shows unblended.
        float fade = Mth.clamp((caster.tickCount - state.changedAtTick + partialTicks) / FADE_TICKS, 0f, 1f);
        float eased = Ease.INOUTSINE.invoke(fade);
        SwordAngles from = state.previousSwordAngles;
        return new SwordAngles(
            Mth.lerp(eased, from.pitchRadians(), target.pitchRadians()),
            Mth.lerp(eased, from.yawRadians(), target.yawRadians()),
            Mth.lerp(eased, from.rollRadians(), target.rollRadians())
        );
    }

    /** The sword angles sampled from the playing clip, or the locomotion pose's angles when none plays. */
    private static SwordAngles targetSwordAngles(LivingEntity caster, @Nullable PoseState state, float partialTicks) {
        // The form is looked up here, so callers need pass only the caster.
        BlackAstaFormEntity form = BlackAstaLogic.formOf(caster);
        BlackAstaTracks tracks = BlackAstaTracks.get();
        PlayingClip playing = form == null || tracks == null ? null : currentClip(caster, form, partialTicks);
        if (playing != null) {
            // The track sample holds degrees, which are converted to match the radians stored by
            // Pose.
            float[] sword = tracks.sample(playing.clip(), playing.seconds()).swordRotationDegrees();
            return new SwordAngles(sword[0] * Mth.DEG_TO_RAD, sword[1] * Mth.DEG_TO_RAD, sword[2] * Mth.DEG_TO_RAD);
        }
        // With no state, the NONE pose's angles serve as the target.
        return (state == null ? Pose.NONE : state.locomotion).swordAngles;
    }

    /** For diagnostics: the pose currently held by the animation layer. */
    public static String describePose(LivingEntity caster) {
        PoseState state = STATES.get(caster);
        // Casters that are not client players, or that update has never seen, report "none".
        if (!(caster instanceof AbstractClientPlayer player) || state == null) {
            return "none";
        }
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
        // Stride shows only while the run's speed modifier exists.
        String pace = state.strideSpeed == null ? "" : String.format(", stride %.2f", state.strideSpeed.speed);
        // The label is NONE for an empty name, otherwise the locomotion pose's name, or the clip's
        // animation name while a clip plays.
        String animation = state.animationName.isEmpty() ? "NONE" : state.locomotion != Pose.NONE ? state.locomotion.name() : state.animationName;
        return animation
            + (layer == null ? ", no layer" : ", layer active " + layer.isActive())
            + pace;
    }

    private static Pose chooseLocomotion(AbstractClientPlayer player, boolean active, double horizontalSpeed) {
        // No locomotion animation shows while the form is inactive, or while the player is
        // airborne, crouching or riding.
        if (!active || !player.onGround() || player.isCrouching() || player.isPassenger()) {
            return Pose.NONE;
        }
        // For example, a step of 0.01 blocks per tick is under 0.02 and counts as standing.
        if (horizontalSpeed < WALKING_SPEED) {
            return Pose.IDLE;
        }
        // Above the walking threshold, sprinting alone separates run from walk.
        return player.isSprinting() ? Pose.RUN : Pose.WALK;
    }

    private static String animationOf(Pose locomotion) {
        return switch (locomotion) {
            // NONE maps to "", which update treats as fading the layer to nothing.
            case NONE -> "";
            case IDLE -> IDLE_ANIMATION;
            case WALK -> WALK_ANIMATION;
            case RUN -> RUN_ANIMATION;
        };
    }

    @Nullable
    private static KeyframeAnimationPlayer makePlayer(ResourceLocation id) {
        // An absent id, or one registered as some other animation type, yields null.
        Object registered = PlayerAnimationRegistry.getAnimation(id);
        if (!(registered instanceof KeyframeAnimation animation)) {
            return null;
        }
        KeyframeAnimationPlayer player = new KeyframeAnimationPlayer(animation);
        // The animation is disabled in first-person view.
        player.setFirstPersonMode(FirstPersonMode.DISABLED);
        return player;
    }
}
