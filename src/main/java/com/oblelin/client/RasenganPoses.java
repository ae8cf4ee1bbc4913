/*
 * Keeps a held-rasengan body pose on client players, played through a player-animation layer
 * registered at priority 45. Each call to setHolding measures how far the holder moved sideways
 * since the previous tick and picks a pose of none, standing or running. It only swaps animations
 * when that choice changes. The running stride speed is re-tuned on every call. Per-entity state
 * in a weak map remembers the applied pose and the live speed modifier, so later calls can compare
 * and adjust without rebuilding the animation. describePose reads the same state back as text.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.RasenganLogic;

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
import net.minecraft.world.entity.LivingEntity;

/** The body pose while a rasengan is held: standing, or running with a stride matched to the speed. */
public final class RasenganPoses {

    /**
     * LAYER and HOLD_ANIMATION share an id but name different things: the modifier layer that
     * register attaches to each player, and the keyframe animation looked up in the animation
     * registry.
     */
    private static final ResourceLocation LAYER = ObleLinCommon.id("rasengan_hold");
    private static final ResourceLocation HOLD_ANIMATION = ObleLinCommon.id("rasengan_hold");
    private static final ResourceLocation RUN_ANIMATION = ObleLinCommon.id("rasengan_run");

    /**
     * Fade lengths in ticks: from no pose into one, between standing and running, and from a pose
     * back to nothing.
     */
    private static final int FADE_IN_TICKS = 3;
    private static final int SWITCH_FADE_TICKS = 3;
    private static final int FADE_OUT_TICKS = 4;
    /** Below this it is standing; above it, running. */
    private static final double RUNNING_SPEED = 0.06D;
    /** The horizontal speed, in blocks per tick, at which the run keyframes play at normal speed. */
    private static final double STRIDE_DRAWN_FOR_SPEED = 0.23D;
    /**
     * Bounds on the run playback speed, which is step divided by STRIDE_DRAWN_FOR_SPEED; a step of
     * 0.115 gives 0.5, lifted to 0.6, and 0.69 gives 3.0, cut to 2.4.
     */
    private static final float SLOWEST_STRIDE = 0.6F;
    private static final float FASTEST_STRIDE = 2.4F;

    private enum Pose { NONE, STANDING, RUNNING }

    /**
     * strideSpeed is non-null only while the running animation is playing, so the per-call speed
     * update touches nothing otherwise.
     */
    private static final class PoseState {
        private Pose pose = Pose.NONE;
        private SpeedModifier strideSpeed;
    }

    /**
     * Weak keys let an entity's state go once nothing else refers to the entity.
     */
    private static final Map<LivingEntity, PoseState> STATES = new WeakHashMap<>();

    private RasenganPoses() {}

    /**
     * Gives every player's animation data an empty layer under LAYER; without it, setHolding and
     * describePose find no layer and nothing plays.
     */
    public static void register() {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, 45, player -> new ModifierLayer<>());
    }

    /** Starts, switches or ends the hold pose; the stride speed is updated every call. */
    public static void setHolding(LivingEntity holder, boolean holding) {
        // Only client players carry the animation layer; other entities get no state at all.
        if (!(holder instanceof AbstractClientPlayer player)) return;
        PoseState state = STATES.computeIfAbsent(holder, entity -> new PoseState());
        // Horizontal distance covered since the previous tick, from current and previous
        // positions; vertical motion is ignored, so falling straight down while holding stays
        // STANDING.
        double step = Math.sqrt(Mth.square(holder.getX() - holder.xo)
                + Mth.square(holder.getZ() - holder.zo));
        Pose wanted = !holding ? Pose.NONE
                : step > RUNNING_SPEED ? Pose.RUNNING : Pose.STANDING;
        // Runs before the pose comparison so a running stride follows the speed on every call
        // without restarting the animation.
        if (state.strideSpeed != null) {
            state.strideSpeed.speed = Mth.clamp((float) (step / STRIDE_DRAWN_FOR_SPEED),
                    SLOWEST_STRIDE, FASTEST_STRIDE);
        }
        if (wanted == state.pose) return;
        // The new pose is stored before the layer and animation are found, so if either is missing
        // the pose still counts as applied and nothing is retried until the wanted pose changes.
        Pose previous = state.pose;
        state.pose = wanted;

        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess
                .getPlayerAssociatedData(player).get(LAYER);
        if (layer == null) return;

        // Ending fades the layer to no animation over FADE_OUT_TICKS and drops the speed modifier.
        if (wanted == Pose.NONE) {
            state.strideSpeed = null;
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(FADE_OUT_TICKS,
                    Ease.INOUTSINE), null, false);
            return;
        }

        // makePlayer gives null when the id is not a keyframe animation in the registry, and then
        // nothing is shown.
        KeyframeAnimationPlayer playing = makePlayer(wanted == Pose.RUNNING
                ? RUN_ANIMATION : HOLD_ANIMATION);
        if (playing == null) return;
        // A layer of its own, so the speed and mirror modifiers act only on this pose.
        ModifierLayer<IAnimation> animation = new ModifierLayer<>(playing);
        if (wanted == Pose.RUNNING) {
            state.strideSpeed = new SpeedModifier(Mth.clamp((float) (step / STRIDE_DRAWN_FOR_SPEED),
                    SLOWEST_STRIDE, FASTEST_STRIDE));
            animation.addModifierLast(state.strideSpeed);
        } else {
            state.strideSpeed = null;
        }
        // The pose is written for one hand side; the other side is mirrored.
        if (RasenganLogic.calculateHandSide(holder) < 0) {
            animation.addModifierLast(new MirrorModifier(true));
        }
        // Entering from no pose uses FADE_IN_TICKS, and switching between standing and running
        // uses SWITCH_FADE_TICKS.
        int fade = previous == Pose.NONE ? FADE_IN_TICKS : SWITCH_FADE_TICKS;
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fade,
                Ease.INOUTSINE), animation, true);
    }

    /**
     * Text for inspection, for example "RUNNING, layer active true, stride 1.00"; entities never
     * tracked, or not client players, give "none".
     */
    public static String describePose(LivingEntity holder) {
        PoseState state = STATES.get(holder);
        if (!(holder instanceof AbstractClientPlayer player) || state == null) return "none";
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) PlayerAnimationAccess
                .getPlayerAssociatedData(player).get(LAYER);
        String speed = state.strideSpeed == null ? ""
                : String.format(", stride %.2f", state.strideSpeed.speed);
        return state.pose + (layer == null ? ", no layer" : ", layer active " + layer.isActive()) + speed;
    }

    private static KeyframeAnimationPlayer makePlayer(ResourceLocation animationName) {
        Object raw = PlayerAnimationRegistry.getAnimation(animationName);
        if (raw instanceof KeyframeAnimation animation) {
            KeyframeAnimationPlayer player = new KeyframeAnimationPlayer(animation);
            // THIRD_PERSON_MODEL lets the pose also move the model seen in first person.
            player.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
            return player;
        }
        return null;
    }
}
