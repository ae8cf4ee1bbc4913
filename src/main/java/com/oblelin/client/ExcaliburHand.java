/*
 * Draws the blade held in first person with keyed poses in place of the vanilla held-item
 * transform, along with two stretched player arms, layered slash ribbons and a camera-space record
 * of the blade. Each frame, render fills STATE from ExcaliburVisuals, and pose picks the active
 * animation and blends it into TURN and SHIFT. grip then probes the resting guard, tip and pivot,
 * and trail, seen, arms and the item draw all read those shared static fields. Because trail
 * resamples the keys through blade, render must solve pose again before seen, arms and the item
 * use TURN and SHIFT. All working values are static and overwritten on every call, so one render
 * must finish before another begins.
 */
package com.oblelin.client;

import com.oblelin.ExcaliburConfig;
import com.oblelin.client.render.ExcaliburBladeLayer;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.client.render.GlowLayers;
import com.oblelin.client.render.VertexHelper;
import com.oblelin.item.ExcaliburItem;
import com.oblelin.item.ExcaliburKey;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * First-person pose, arms and slash trails for the blade, played from the baked keys in {@link ExcaliburHandKeys}.
 */
public final class ExcaliburHand {
    private ExcaliburHand() {}

    /**
     * Each key row holds 13 channels: the blade rotation quaternion x, y, z, w, then the shift x,
     * y, z, then the SHR and SHL shoulder positions. Rows sit 0.25 time units apart and are read
     * by sampleDense.
     */
    private static final float[][] WAVE = ExcaliburHandKeys.WAVE;
    private static final float[][] CHARGE = ExcaliburHandKeys.CHARGE;
    private static final float[][] STRIKE = ExcaliburHandKeys.STRIKE;
    private static final float[][] GUARD = ExcaliburHandKeys.GUARD;
    /**
     * Sprint pose blended in while idle: pose reads indices 1 to 4 as the rotation quaternion and
     * 5 to 7 as the shift.
     */
    private static final float[] SPRINT = {4.0F, -0.25836F, 0.18554F, -0.26206F, 0.91113F, 0.1F, -0.08F, 0};
    /**
     * Indexed by cut stage from state[2], clamped to 0..2; STROKE, HIT and HIT_STOP use the same
     * index.
     */
    private static final float[][][] CUTS = {ExcaliburHandKeys.CUT1, ExcaliburHandKeys.CUT2, ExcaliburHandKeys.CUT3};
    /**
     * Time, in the units of state[0], over which a change of animation source is smoothed;
     * CUT_BLEND is the shorter blend used when a cut begins.
     */
    private static final float BLEND = 2F;
    private static final float CUT_BLEND = 1F;
    // Time at which each cut freezes on a hit, and how long it holds there.
    private static final float[] HIT = {4.4F, 4.4F, 5.6F};
    /**
     * Example for stage 0: a hit freezes model time at 4.4 from real time 4.4 up to 6.9, and from
     * then on model time runs 2.5 behind.
     */
    private static final float[] HIT_STOP = {2.5F, 2.5F, 3.5F};
    /**
     * Time over which the guard pose plays back to its start after release, however long the guard
     * key list is.
     */
    private static final float GUARD_DOWN = 4F;
    /**
     * Model coordinates of the grip pivot; grip pushes this point and two points on the blade axis
     * through the item transform.
     */
    private static final float GRIP_X = 0.5F;
    private static final float GRIP_Y = -0.5F;
    private static final float GRIP_Z = 0.5F;
    // Distance of the off hand from the main grip, back along the blade axis
    private static final float OFF_HAND = 0.11F;

    /**
     * Time into a cut stage at which it freezes on a hit; stages outside 0..2 are clamped, so -1
     * reads stage 0 and 7 reads stage 2.
     */
    public static float hitTick(int stage) {
        return HIT[Mth.clamp(stage, 0, HIT.length - 1)];
    }

    /**
     * Maps elapsed time to model time for a hit stop. Time is unchanged before the hit or when
     * hitTime is negative, held at hitTime for stop units, then shifted back by stop. With hitTime
     * 5.6 and stop 3.5, time 7 gives 5.6 and time 10 gives 6.5.
     */
    private static float warp(float time, float hitTime, float stop) {
        if (hitTime < 0 || time < hitTime) return time;
        return time < hitTime + stop ? hitTime : time - stop;
    }

    /**
     * Scratch vectors for arms, reused on every call rather than allocated.
     */
    private static final Vector3f BLADE = new Vector3f();
    private static final Vector3f MAIN = new Vector3f();
    private static final Vector3f HAND_OFFSET = new Vector3f();
    private static final Vector3f SH_MAIN = new Vector3f();
    private static final Vector3f SH_OFF = new Vector3f();

    public static boolean render(
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        AbstractClientPlayer player,
        InteractionHand hand,
        ItemStack stack,
        float swing,
        float equip,
        float partial
    ) {
        // Returns false without drawing when the hand is not the main hand, the item is not an
        // ExcaliburItem, the player is invisible or hand poses are off.
        if (hand != InteractionHand.MAIN_HAND || !(stack.getItem() instanceof ExcaliburItem) || player.isInvisible()
            || !ExcaliburConfig.flag(ExcaliburKey.HAND_POSES)) return false;

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        // side is +1 for a right main arm and -1 for a left one; it mirrors every x offset and the
        // y and z rotations below.
        int side = mainRight ? 1 : -1;
        ItemDisplayContext context = mainRight
            ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;

        // Fills STATE with the values this class reads: 0 the current time, 1 and 2 the cut start
        // and stage, 3 and 4 the charge start and length, 5 to 7 the guard values, 8 the wave
        // start, 9 the strike start and 10 the hit flag.
        ExcaliburVisuals.hand(player, partial, STATE);
        float[] state = STATE;
        // Sprinting while using an item does not count, so the sprint pose eases out during item
        // use.
        boolean sprinting = player.isSprinting() && !player.isUsingItem();
        // True while a keyed animation plays; the swing bob and equip dip below are skipped then,
        // because the keys set the whole pose.
        boolean absolute = pose(state, sprinting);

        // Keys are authored for the right hand; mirror them for the left hand.
        if (!mainRight) {
            // Negating y and z of the quaternion and x of the shift mirrors both the rotation and
            // the offset across the YZ plane.
            TURN.y = -TURN.y;
            TURN.z = -TURN.z;
            SHIFT.x = -SHIFT.x;
        }

        pose.pushPose();
        // Vanilla-style swing bob, only while no keyed pose is playing.
        if (!absolute && swing > 0) {
            pose.translate(
                side * -0.4F * Mth.sin(Mth.sqrt(swing) * Mth.PI),
                0.2F * Mth.sin(Mth.sqrt(swing) * Mth.TWO_PI),
                -0.2F * Mth.sin(swing * Mth.PI)
            );
        }
        // Base hand placement. arms subtracts these same 0.56, -0.52 and -0.72 values to express
        // keyed shoulders in this frame. Equip lowers it by 0.6 per unit, so equip 0.5 moves it
        // down 0.3.
        pose.translate(
            side * 0.56F,
            -0.52F + (absolute ? 0.0F : equip) * -0.6F,
            -0.72F
        );
        // Vanilla-style swing rotation, likewise only while no keyed pose is playing.
        if (!absolute && swing > 0) {
            // early peaks near swing 0.71, where swing squared is 0.5; through peaks at swing
            // 0.25.
            float early = Mth.sin(swing * swing * Mth.PI);
            float through = Mth.sin(Mth.sqrt(swing) * Mth.PI);
            pose.mulPose(Axis.YP.rotationDegrees(side * (45.0F + early * -20.0F)));
            pose.mulPose(Axis.ZP.rotationDegrees(side * through * -20.0F));
            pose.mulPose(Axis.XP.rotationDegrees(through * -80.0F));
            pose.mulPose(Axis.YP.rotationDegrees(side * -45.0F));
        }
        // Must run before trail, seen and arms, which all read REST_GUARD, REST_TIP and PIVOT.
        grip(stack, player, context, !mainRight);
        // Slash trails, drawn before the blade.
        trail(pose, buffers, state, mainRight);
        // trail() resampled TURN/SHIFT; solve the current pose again.
        pose(state, sprinting);
        // Mirrored again because pose writes unmirrored values.
        if (!mainRight) {
            TURN.y = -TURN.y;
            TURN.z = -TURN.z;
            SHIFT.x = -SHIFT.x;
        }
        // Records the blade in camera space for blade(); seen applies the pivot turn itself, since
        // the pose here does not contain it yet.
        seen(pose);

        // Arms are drawn inside the same pose before the item; the dip is passed so the shoulders
        // stay fixed while the hand is lowered.
        if (ExcaliburConfig.flag(ExcaliburKey.TWO_HANDS)) {
            arms(pose, buffers, ExcaliburBladeLayer.lit(light), player, mainRight, side, absolute ? 0.0F : equip * -0.6F);
        }

        // Rotates the item about PIVOT and then offsets it by SHIFT: translate to pivot plus
        // shift, turn, translate back.
        pose.translate(PIVOT.x + SHIFT.x, PIVOT.y + SHIFT.y, PIVOT.z + SHIFT.z);
        pose.mulPose(TURN);
        pose.translate(-PIVOT.x, -PIVOT.y, -PIVOT.z);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
            player, stack, context, !mainRight, pose, buffers, ExcaliburBladeLayer.lit(light)
        );
        // Drawn in the turned frame so the aura follows the blade.
        ExcaliburBladeLayer.heldAura(pose, buffers, player, stack, mainRight, partial);
        pose.popPose();
        return true;
    }

    /**
     * Draws both player arms stretched from their keyed shoulders to the grip: the main hand at the pivot,
     * the off hand a little further back along the blade.
     */
    private static void arms(
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        AbstractClientPlayer player,
        boolean mainRight,
        int side,
        float dip
    ) {
        // The main hand is at PIVOT + SHIFT with no rotation, because TURN pivots about PIVOT. The
        // off hand sits OFF_HAND units toward the guard side of the blade axis, turned with the
        // blade.
        BLADE.set(REST_TIP).sub(REST_GUARD).normalize();
        MAIN.set(PIVOT).add(SHIFT);
        HAND_OFFSET.set(BLADE).mul(-OFF_HAND);
        TURN.transform(HAND_OFFSET);
        HAND_OFFSET.add(PIVOT).add(SHIFT);
        // Shoulders are keyed relative to the hand placement; undo that placement and the equip dip.
        SH_MAIN.set(side * (SHR.x - 0.56F), SHR.y + 0.52F - dip, SHR.z + 0.72F);
        // For a left main arm side is -1, so a keyed shoulder x of 0.3 becomes -(0.3 - 0.56) =
        // 0.26 against a placement at -0.56. That is -0.3 overall: the right-hand key mirrored.
        SH_OFF.set(side * (SHL.x - 0.56F), SHL.y + 0.52F - dip, SHL.z + 0.72F);
        // Any renderer other than a PlayerRenderer draws no arms.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().<AbstractClientPlayer>getRenderer(player) instanceof PlayerRenderer renderer)) return;
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // The off arm uses the opposite model arm and the opposite render call.
        arm(pose, buffers, light, player, renderer, mainRight ? model.rightArm : model.leftArm, mainRight, SH_MAIN, MAIN);
        arm(pose, buffers, light, player, renderer, mainRight ? model.leftArm : model.rightArm, !mainRight, SH_OFF, HAND_OFFSET);
    }

    private static final Vector3f ARM = new Vector3f();
    private static final Vector3f ARM_SIDE = new Vector3f();
    private static final Vector3f ARM_FRONT = new Vector3f();
    private static final Matrix3f BASIS = new Matrix3f();
    /**
     * ARM_REACH is 10 model pixels in blocks. arm scales length by length / ARM_REACH so that
     * stretch of the model arm spans shoulder to hand; a 0.5 long arm gets a scale of 0.8.
     */
    private static final float ARM_WIDTH = 0.6F;
    private static final float ARM_REACH = 10.0F / 16.0F;

    private static void arm(
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        AbstractClientPlayer player,
        PlayerRenderer renderer,
        ModelPart part,
        boolean rightHand,
        Vector3f shoulder,
        Vector3f hand
    ) {
        // Unit direction from shoulder to hand; lengths under 0.05 are skipped before the division
        // by length.
        ARM.set(hand).sub(shoulder);
        float length = ARM.length();
        if (length < 0.05F) return;
        ARM.div(length);
        // Side axis; swap the helper if the arm is near-vertical so the cross product stays non-degenerate.
        ARM_SIDE.set(0.0F, 1.0F, 0.0F);
        if (Math.abs(ARM.y) > 0.95F) ARM_SIDE.set(0.0F, 0.0F, 1.0F);
        ARM_SIDE.cross(ARM).normalize();
        // Completes the orthonormal basis (ARM_SIDE, ARM along the arm, ARM_FRONT).
        ARM_FRONT.set(ARM_SIDE).cross(ARM);
        // JOML fills this by columns, so the model's X, Y and Z axes map to ARM_SIDE, ARM and
        // ARM_FRONT. ARM_FRONT = side × arm makes the basis right-handed, as setFromNormalized
        // needs for a rotation.
        BASIS.set(ARM_SIDE.x, ARM_SIDE.y, ARM_SIDE.z, ARM.x, ARM.y, ARM.z, ARM_FRONT.x, ARM_FRONT.y, ARM_FRONT.z);
        pose.pushPose();
        pose.translate(shoulder.x, shoulder.y, shoulder.z);
        pose.mulPose(ARM_TURN.setFromNormalized(BASIS));
        pose.scale(ARM_WIDTH, length / ARM_REACH, ARM_WIDTH);
        // Cancels the model part's own position, given in sixteenths of a block, so its pivot ends
        // up at the shoulder point.
        pose.translate(-part.x / 16F, -part.y / 16F, -part.z / 16F);
        if (rightHand) {
            renderer.renderRightHand(pose, buffers, light, player);
        } else {
            renderer.renderLeftHand(pose, buffers, light, player);
        }
        pose.popPose();
    }

    private static final Vector3f SEEN_GUARD = new Vector3f();
    private static final Vector3f SEEN_TIP = new Vector3f();
    /**
     * Time of the last seen call in milliseconds; blade only reports values newer than 150 ms.
     */
    private static long seenAt;

    /** Hand pose to camera space, used to place the blade on screen. */
    private static final Matrix4f HAND = new Matrix4f();

    private static void seen(PoseStack pose) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // Ratio of the user FOV to the fixed 70 degree hand FOV, applied to x and y; FOV 90 gives
        // tan 45° / tan 35° ≈ 1.43.
        float wide = (float) (Math.tan(Math.toRadians(minecraft.options.fov().get() * 0.5D))
            / Math.tan(Math.toRadians(GAME_FOV * 0.5D)));
        // Combines CameraSpace.undoView for the camera with the current hand pose; the result is
        // then read along the camera's left, up and look axes.
        HAND.set(CameraSpace.undoView(camera)).mul(pose.last().pose());
        Vector3f lookAxis = camera.getLookVector();
        Vector3f upAxis = camera.getUpVector();
        Vector3f leftAxis = camera.getLeftVector();
        for (int i = 0; i < 2; i++) {
            Vector3f rest = i == 0 ? REST_GUARD : REST_TIP;
            Vector3f out = i == 0 ? SEEN_GUARD : SEEN_TIP;
            // Applies the same pivot turn and shift as the item draw in render, then the hand
            // matrix.
            out.set(rest).sub(PIVOT);
            TURN.transform(out).add(PIVOT).add(SHIFT);
            HAND.transformPosition(out);
            // Gives right, up and backward components: x is the negated left part and z the
            // negated look part, so points ahead have negative z.
            out.set(-out.dot(leftAxis) * wide, out.dot(upAxis) * wide, -out.dot(lookAxis));
        }
        seenAt = Util.getMillis();
    }

    /** Fixed field of view the held item is drawn with. */
    private static final double GAME_FOV = 70D;

    /** The held blade's last guard and tip in camera space, if it was drawn within the last 150 ms. */
    public static boolean blade(Vector3f guard, Vector3f tip) {
        // Returns false and leaves the vectors unchanged when the last seen call is over 150 ms
        // old.
        if (Util.getMillis() - seenAt > 150L) return false;
        guard.set(SEEN_GUARD);
        tip.set(SEEN_TIP);
        return true;
    }

    /** Whether slash trails are drawn: needs hand poses, and is off under the Photon and Makeup shader packs. */
    public static boolean trails() {
        return ExcaliburConfig.flag(ExcaliburKey.HAND_POSES)
            && !ShaderCompat.packNameHas("photon")
            && !ShaderCompat.packNameHas("makeup");
    }

    // Longest trail life; the wave keeps its trail until that has run out.
    private static final float TRAIL_LONGEST = 5.2F;

    /** Per layer: life, inner edge, outer edge, brightness, scroll speed, delay. */
    private static final float[][] TRAIL_LAYERS = {
        {5.2F, 0.05F, 1.10F, 0.35F, 0.0F, 0.0F},
        {4.6F, 0.14F, 1.06F, 0.85F, 0.0F, 0.0F},
        {3.4F, 0.30F, 1.04F, 0.60F, 0.11F, 0.0F},
        {2.6F, 1.00F, 1.20F, 0.45F, 0.07F, 1.1F},
        {2.2F, 0.64F, 1.06F, 0.80F, 0.0F, 0.0F},
    };
    /**
     * RGB multipliers per trail layer, in the order of TRAIL_LAYERS.
     */
    private static final float[][] TRAIL_TINT = {
        {1.0F, 0.68F, 0.28F},
        {1.0F, 0.86F, 0.50F},
        {1.0F, 0.98F, 0.90F},
        {0.78F, 0.86F, 1.0F},
        {1.0F, 0.97F, 0.86F},
    };
    /**
     * Texture sheet per layer, in the same order.
     */
    private static final ExcaliburPaint.Sheet[] TRAIL_SHEET = {
        ExcaliburPaint.Sheet.SLASH, ExcaliburPaint.Sheet.SWEEP, ExcaliburPaint.Sheet.STREAK, ExcaliburPaint.Sheet.STREAK, ExcaliburPaint.Sheet.SLASH
    };
    // Half size of the star quad at the blade tip.
    private static final float TRAIL_STAR = 0.13F;
    private static final float[] STAR_TINT = {1.0F, 0.97F, 0.90F};
    /**
     * Segments per layer ribbon, so each layer samples the keys 41 times.
     */
    private static final int TRAIL_PARTS = 40;
    private static final Vector3f GUARD_FROM = new Vector3f();
    private static final Vector3f TIP_FROM = new Vector3f();
    private static final Vector3f GUARD_TO = new Vector3f();
    private static final Vector3f TIP_TO = new Vector3f();

    /** Draws the layered slash ribbons behind the blade's current stroke, then a star at the tip. */
    private static void trail(PoseStack pose, MultiBufferSource buffers, float[] state, boolean mainRight) {
        // Nothing is drawn when effects are near zero, during the shadow pass or when trails are
        // off.
        float effects = ExcaliburVisuals.effects();
        if (effects <= 0.01F || ShaderCompat.isShadowPass() || !trails()) return;
        float now = state[0];
        float[][] plan;
        float[] stroke;
        float modelTime;
        float hitTime = -1F;
        float stop = 0F;
        // The wave trail is chosen until its stroke end plus TRAIL_LONGEST has passed, so its
        // longest layer can fade fully before cut trails take over.
        if (now - state[8] < WAVE_STROKE[1] + TRAIL_LONGEST) {
            plan = WAVE;
            stroke = WAVE_STROKE;
            modelTime = now - state[8];
        } else {
            int stage = Mth.clamp((int) state[2], 0, CUTS.length - 1);
            plan = CUTS[stage];
            stroke = STROKE[stage];
            modelTime = now - state[1];
            // Cut trails use the same hit stop warp as pose, so the ribbons freeze together with
            // the blade.
            hitTime = state[10] > 0 ? HIT[stage] : -1F;
            stop = HIT_STOP[stage];
            modelTime = warp(modelTime, hitTime, stop);
        }
        // Before the stroke starts there is no trail and no star.
        if (modelTime < stroke[0]) return;

        boolean shaders = ShaderCompat.shadersOn();
        PoseStack.Pose last = pose.last();

        // Each layer samples the stroke from its oldest visible point up to the blade; under shaders the first layer is skipped.
        for (int layer = 0; layer < TRAIL_LAYERS.length; layer++) {
            float[] desc = TRAIL_LAYERS[layer];
            float life = desc[0];
            float endBlend = desc[2];
            float startBlend = desc[1];
            // desc[5] delays the layer's head. The window runs from life units behind the delayed
            // head, never before stroke start, up to the head, never past stroke end. Layer 3 at
            // modelTime 6 with stroke 2..5 has head 4.9 and window 2.3..4.9.
            float head = modelTime - desc[5];
            float end = Math.min(head, stroke[1]);
            float start = Math.max(stroke[0], head - life);
            if (shaders && layer == 0) continue;
            // Windows shorter than 0.05 are skipped; this also covers an empty window while the
            // head is still at stroke start.
            if (end - start < 0.05F) continue;
            VertexConsumer vertexes = buffer(buffers, TRAIL_SHEET[layer].texture, shaders);
            // U runs along age plus this offset, so a non-zero speed scrolls the texture over
            // time.
            float scroll = now * desc[4];
            float peak = effects * desc[3];
            float previousLife = 0F;
            float previousFade = 0F;
            for (int step = 0; step <= TRAIL_PARTS; step++) {
                // Samples run from oldest to newest. blade() overwrites TURN, SHIFT, SHR and SHL,
                // which render restores by calling pose again.
                float pointTime = Mth.lerp((float) step / TRAIL_PARTS, start, end);
                blade(plan, pointTime, mainRight);
                // Age fraction: 0 at the blade, 1 at life units behind it.
                float partLife = Mth.clamp((modelTime - pointTime) / life, 0F, 1F);
                // Inner edge as a fraction from guard to tip: startBlend at age 0, moving 88 % of
                // the way to endBlend at age 1. Layer 1 runs from 0.14 when fresh to 1.06 - 0.12 ×
                // 0.92 ≈ 0.95 when oldest, so the ribbon thins toward its tail.
                float partBlend = endBlend - (endBlend - startBlend) * (0.12F + 0.88F * (float) Math.pow(1F - partLife, 0.7D));
                GUARD_TO.set(GUARD_AT).lerp(TIP_AT, partBlend);
                TIP_TO.set(GUARD_AT).lerp(TIP_AT, endBlend);
                // Ramps the ribbon in over the first 0.6 units of the stroke.
                float fade = Mth.clamp((pointTime - stroke[0]) / 0.6F, 0F, 1F);
                // A quad needs a previous sample, so step 0 only seeds GUARD_FROM and TIP_FROM.
                if (step > 0) {
                    piece(vertexes, last, GUARD_FROM, TIP_FROM, GUARD_TO, TIP_TO, previousLife + scroll, partLife + scroll,
                        fade(previousLife, shaders) * peak * previousFade, fade(partLife, shaders) * peak * fade, shaders, TRAIL_TINT[layer]);
                }
                GUARD_FROM.set(GUARD_TO);
                TIP_FROM.set(TIP_TO);
                previousLife = partLife;
                previousFade = fade;
            }
        }

        // A small spinning star at the tip, brightest mid-stroke.
        float progress = (modelTime - stroke[0]) / (stroke[1] - stroke[0]);
        // The negated form also rejects the infinity or NaN that a zero-length stroke would give.
        if (!(progress >= 0F && progress <= 1F)) return;
        blade(plan, modelTime, mainRight);
        float starAlpha = effects * Mth.sin(progress * Mth.PI) * (shaders ? 0.8F : 1.0F);
        // The four corners sit TRAIL_STAR × √2 from the tip in the pose's x–y plane and turn by
        // now × 0.9 radians.
        float cos = Mth.cos(now * 0.9F) * TRAIL_STAR;
        float sin = Mth.sin(now * 0.9F) * TRAIL_STAR;
        GUARD_FROM.set(TIP_AT).add(-cos + sin, -sin - cos, 0F);
        GUARD_TO.set(TIP_AT).add(cos + sin, sin - cos, 0F);
        TIP_TO.set(TIP_AT).add(cos - sin, sin + cos, 0F);
        TIP_FROM.set(TIP_AT).add(-cos - sin, -sin + cos, 0F);
        VertexConsumer starVertexes = buffer(buffers, ExcaliburPaint.Sheet.STAR.texture, shaders);
        // Star U runs 0 to 1 across the quad, unlike the age-based U of the ribbons.
        piece(starVertexes, last, GUARD_FROM, TIP_FROM, GUARD_TO, TIP_TO, 0F, 1F, starAlpha, starAlpha, shaders, STAR_TINT);
    }

    private static VertexConsumer buffer(MultiBufferSource buffers, ResourceLocation texture, boolean shaders) {
        // With shaders this uses an emissive translucent type on the GlowLayers texture; otherwise
        // it uses the vanilla eyes type.
        return buffers.getBuffer(shaders ? RenderType.entityTranslucentEmissive(GlowLayers.straight(texture)) : RenderType.eyes(texture));
    }

    /** Samples the keys at a time and places the blade's guard and tip in GUARD_AT/TIP_AT. */
    private static void blade(float[][] plan, float time, boolean mainRight) {
        // Mirrors like render, so trail points match the drawn blade for a left main arm.
        sampleDense(plan, time);
        if (!mainRight) {
            TURN.y = -TURN.y;
            TURN.z = -TURN.z;
            SHIFT.x = -SHIFT.x;
        }
        GUARD_AT.set(REST_GUARD).sub(PIVOT);
        TURN.transform(GUARD_AT).add(PIVOT).add(SHIFT);
        TIP_AT.set(REST_TIP).sub(PIVOT);
        TURN.transform(TIP_AT).add(PIVOT).add(SHIFT);
    }

    private static float fade(float age, boolean shaders) {
        // Under shaders, alpha is a flat 0.8 until age 0.75 and then cut off. Otherwise it falls
        // off as the square of what is left, so age 0.5 gives 0.25.
        if (shaders) return age < 0.75F ? 0.8F : 0.0F;
        float out = 1F - age;
        return out * out;
    }

    private static final float[][] STROKE = {ExcaliburHandKeys.CUT1_STROKE, ExcaliburHandKeys.CUT2_STROKE, ExcaliburHandKeys.CUT3_STROKE};
    private static final float[] WAVE_STROKE = ExcaliburHandKeys.WAVE_STROKE;

    /** One trail quad, emitted for both faces. With shaders the alpha goes to vertex alpha, otherwise it scales the colour. */
    private static void piece(
        VertexConsumer vertexes, PoseStack.Pose entry,
        Vector3f fromGuard, Vector3f fromTip, Vector3f toGuard, Vector3f toTip,
        float fromU, float toU, float fromAlpha, float toAlpha, boolean masked, float[] tint
    ) {
        // Packed full-bright light, so trails do not take world lighting.
        int full = LightTexture.FULL_BRIGHT;
        float red = tint[0], green = tint[1], blue = tint[2];
        // The back face repeats the corners in reverse winding so the quad shows from both sides;
        // the guard edge keeps v = 1 and the tip edge v = 0 on both faces.
        for (int side = 0; side < 2; side++) {
            boolean front = side == 0;
            corner(vertexes, entry, front ? fromGuard : fromTip, fromU, front ? 1F : 0F, red, green, blue, fromAlpha, masked, full);
            corner(vertexes, entry, front ? toGuard : toTip, toU, front ? 1F : 0F, red, green, blue, toAlpha, masked, full);
            corner(vertexes, entry, front ? toTip : toGuard, toU, front ? 0F : 1F, red, green, blue, toAlpha, masked, full);
            corner(vertexes, entry, front ? fromTip : fromGuard, fromU, front ? 0F : 1F, red, green, blue, fromAlpha, masked, full);
        }
    }

    private static void corner(
        VertexConsumer vertexes, PoseStack.Pose entry, Vector3f point,
        float u, float v, float red, float green, float blue, float alpha, boolean masked, int full
    ) {
        // Unmasked, alpha dims the colour and vertex alpha stays 1; masked, the colour stays full
        // and alpha goes to the vertex.
        float lit = masked ? 1F : alpha;
        VertexHelper.vertex(vertexes, entry, point.x, point.y, point.z, u, v, red * lit, green * lit, blue * lit, masked ? alpha : 1F, full, 0.0F, 1.0F, 0.0F);
    }

    private static final Vector3f REST_GUARD = new Vector3f();
    private static final Vector3f REST_TIP = new Vector3f();
    private static final Vector3f GUARD_AT = new Vector3f();
    private static final Vector3f TIP_AT = new Vector3f();
    /**
     * sampleDense stores channel c at index c + 1, so 1 to 4 hold the quaternion, 5 to 7 the shift
     * and 8 to 13 the shoulders.
     */
    private static final float[] CURVE = new float[14];
    /**
     * Separate stack for probing, so the item transform never touches the render pose.
     */
    private static final PoseStack PROBE = new PoseStack();
    private static final Vector4f POINT = new Vector4f();

    /** Probes the item transform for the blade's resting guard, tip and pivot. */
    private static void grip(ItemStack stack, AbstractClientPlayer player, ItemDisplayContext context, boolean left) {
        // Balanced push and pop leave PROBE at its base, so every probe starts from the same
        // matrix.
        PROBE.pushPose();
        ExcaliburBladeLayer.inModel(PROBE, stack, player, context, left);
        // Guard and tip lie on the model's x = 0.5, z = 0.5 axis at y -0.0625 and 1.9375, two
        // units apart; the pivot at y -0.5 sits below the guard.
        POINT.set(GRIP_X, -0.0625F, GRIP_Z, 1F).mul(PROBE.last().pose());
        REST_GUARD.set(POINT.x, POINT.y, POINT.z);
        POINT.set(GRIP_X, 1.9375F, GRIP_Z, 1F).mul(PROBE.last().pose());
        REST_TIP.set(POINT.x, POINT.y, POINT.z);
        POINT.set(GRIP_X, GRIP_Y, GRIP_Z, 1F).mul(PROBE.last().pose());
        PROBE.popPose();
        PIVOT.set(POINT.x, POINT.y, POINT.z);
    }

    /**
     * First key of the first cut: the idle pose, and the shoulders used when no key is sampled.
     */
    private static final float[] READY = ExcaliburHandKeys.CUT1[0];
    private static final Quaternionf ARM_TURN = new Quaternionf();

    /**
     * Filled by ExcaliburVisuals.hand each frame; render lists the indices read.
     */
    private static final float[] STATE = new float[11];
    private static final Quaternionf TURN = new Quaternionf();
    private static final Quaternionf GOAL_TURN = new Quaternionf();
    private static final Vector3f SHIFT = new Vector3f();
    private static final Vector3f PIVOT = new Vector3f();

    private static final Vector3f SHR = new Vector3f();
    private static final Vector3f SHL = new Vector3f();

    /**
     * SHOWN holds the last pose handed out, so a new blend starts from what was on screen, sway
     * included.
     */
    private static final Quaternionf SHOWN = new Quaternionf();
    private static final Quaternionf FROM = new Quaternionf();
    private static final Quaternionf READY_TURN = new Quaternionf();
    private static final Vector3f SHOWN_SHIFT = new Vector3f();
    private static final Vector3f FROM_SHIFT = new Vector3f();
    /**
     * NaN never equals a key, so the first call always starts a blend, from SHOWN's identity
     * quaternion and zero shift.
     */
    private static float source = Float.NaN;
    private static float blendAt = -100F;
    private static float blendLength = BLEND;
    /**
     * Sprint weight from 0 to 1, moved by 0.22 per time unit.
     */
    private static float sprint;
    private static float lastNow;

    /** Solves the blade transform for the current state in TURN/SHIFT, returning whether idle sway should damp. */
    private static boolean pose(float[] state, boolean sprinting) {
        float now = state[0];
        // Shoulders default to the ready pose; sampled keys override them.
        SHR.set(READY[7], READY[8], READY[9]);
        SHL.set(READY[10], READY[11], READY[12]);
        float sway = (float) ExcaliburConfig.number(ExcaliburKey.SWAY);
        boolean absolute = true;
        // Clamped to 0..2 so a time jump or a backwards step cannot swing the sprint weight. The
        // second pose call in a frame gets delta 0 and leaves sprint unchanged.
        float delta = Mth.clamp(now - lastNow, 0F, 2F);
        lastNow = now;
        sprint = Mth.clamp(sprint + (sprinting ? 0.22F : -0.22F) * delta, 0F, 1F);

        float sourceKey;
        // Priority runs strike, wave, charge, guard, then cut or idle. Each source adds its start
        // time to its own million offset, so a change of source or a restart gives a new key and a
        // new blend.
        if (now - state[9] < length(STRIKE)) {
            sampleDense(STRIKE, now - state[9]);
            sourceKey = 1_000_000F + state[9];
        } else if (now - state[8] < length(WAVE)) {
            sampleDense(WAVE, now - state[8]);
            sourceKey = 2_000_000F + state[8];
        } else if (state[3] >= 0) {
            sampleDense(CHARGE, now - state[3]);
            sourceKey = 3_000_000F + state[3];
            // Charge grows from 0 to 1 over state[4] units (at least 1) and scales a shake of up
            // to 1.6° about Z and 0.9° about X.
            float charge = Mth.clamp((now - state[3]) / Math.max(1F, state[4]), 0F, 1F);
            TURN.rotateZ(Mth.sin(now * 2.3F) * charge * 1.6F * Mth.DEG_TO_RAD);
            TURN.rotateX(Mth.sin(now * 1.7F + 1.0F) * charge * 0.9F * Mth.DEG_TO_RAD);
        } else if (state[5] >= 0) {
            float base = length(GUARD);
            // While the guard is held (state[6] < 0) its keys play forward; after release they run
            // back from the end over GUARD_DOWN units. With base 2, two units after release the
            // time is 1; sampleDense clamps past either end.
            float time = state[6] < 0 ? now - state[5] : (base - (now - state[6]) * base / GUARD_DOWN);
            sampleDense(GUARD, time);
            sourceKey = 4_000_000F + state[5];
            // state[7] scales a small side tremble and a drop while guarding.
            SHIFT.x += 0.015F * state[7] * Mth.sin(now * 3.1F);
            SHIFT.y -= 0.01F * state[7];
        } else {
            int stage = Mth.clamp((int) state[2], 0, CUTS.length - 1);
            float[][] plan = CUTS[stage];
            float hitTime = state[10] > 0 ? HIT[stage] : -1F;
            float stop = HIT_STOP[stage];
            float modelTime = warp(now - state[1], hitTime, stop);
            // Once the cut's keys run out, the idle pose takes over.
            if (modelTime < (plan.length - 1) * 0.25F) {
                sampleDense(plan, modelTime);
                // The stage is part of the key, so a new cut starts a new blend.
                sourceKey = 5_000_000F + state[1] + stage * 0.25F;
            } else {
                // Smoothstep of the sprint weight: sprint 0.5 stays 0.5, and 0.25 gives 0.156.
                float weight = sprint * sprint * (3F - 2F * sprint);
                GOAL_TURN.set(SPRINT[1], SPRINT[2], SPRINT[3], SPRINT[4]);
                READY_TURN.set(READY[0], READY[1], READY[2], READY[3]).slerp(GOAL_TURN, weight, TURN);
                SHIFT.set(Mth.lerp(weight, READY[4], SPRINT[5]), Mth.lerp(weight, READY[5], SPRINT[6]), Mth.lerp(weight, READY[6], SPRINT[7]));
                absolute = false;
                // Idle always uses key 0, so sprinting in and out does not restart the blend.
                sourceKey = 0F;
            }
        }

        if (sourceKey != source) {
            source = sourceKey;
            // Keys from 5 000 000 up are cuts and blend over CUT_BLEND.
            blendLength = sourceKey >= 5_000_000F ? CUT_BLEND : BLEND;
            blendAt = now;
            FROM.set(SHOWN);
            FROM_SHIFT.set(SHOWN_SHIFT);
        }
        // Eased with smoothstep, so halfway through gives 0.5 and a quarter gives 0.156; from 1
        // on, the sampled pose is used unchanged.
        float blend = (now - blendAt) / blendLength;
        if (blend < 1F) {
            blend = blend * blend * (3F - 2F * blend);
            GOAL_TURN.set(TURN);
            FROM.slerp(GOAL_TURN, blend, TURN);
            SHIFT.set(
                Mth.lerp(blend, FROM_SHIFT.x, SHIFT.x),
                Mth.lerp(blend, FROM_SHIFT.y, SHIFT.y),
                Mth.lerp(blend, FROM_SHIFT.z, SHIFT.z)
            );
        }
        // Slow sway is added on top of everything, scaled to 0.35 while a keyed pose plays.
        if (sway > 0) {
            float amount = sway * (absolute ? 0.35F : 1F);
            TURN.rotateZ(Mth.sin(now * 0.055F) * 1.4F * amount * Mth.DEG_TO_RAD);
            TURN.rotateX(Mth.sin(now * 0.041F + 0.7F) * 0.9F * amount * Mth.DEG_TO_RAD);
            SHIFT.y += Mth.sin(now * 0.083F) * 0.006F * amount;
        }
        // Stored after sway so the next blend starts from exactly what was shown.
        SHOWN.set(TURN);
        SHOWN_SHIFT.set(SHIFT);
        return absolute;
    }

    private static float length(float[][] plan) {
        // Duration of a key list: keys sit 0.25 apart, so 9 keys last 2.0.
        return (plan.length - 1) * 0.25F;
    }

    private static void sampleDense(float[][] plan, float time) {
        // Time 0.6 gives t 2.4, i 2 and u 0.4, blending keys 1 to 4. At the end t is length - 1, i
        // is length - 2 and u is 1, landing on the last key. Outer neighbours repeat the first or
        // last key; at least two keys are needed.
        float t = Mth.clamp(time / 0.25F, 0F, plan.length - 1F);
        int i = Math.min((int) t, plan.length - 2);
        float u = t - i;
        float[] first = plan[Math.max(0, i - 1)];
        float[] second = plan[i];
        float[] third = plan[i + 1];
        float[] fourth = plan[Math.min(plan.length - 1, i + 2)];
        for (int channel = 0; channel < 13; channel++) {
            // Catmull-Rom through the four neighbouring keys, which sit 0.25 apart.
            CURVE[channel + 1] = catmull(first[channel], second[channel], third[channel], fourth[channel], u);
        }
        SHR.set(CURVE[8], CURVE[9], CURVE[10]);
        SHL.set(CURVE[11], CURVE[12], CURVE[13]);
        // Channels are splined one by one, which does not keep unit length, so the quaternion is
        // normalised.
        TURN.set(CURVE[1], CURVE[2], CURVE[3], CURVE[4]).normalize();
        SHIFT.set(CURVE[5], CURVE[6], CURVE[7]);
    }

    private static float catmull(float p0, float p1, float p2, float p3, float u) {
        // Returns p1 at u = 0 and p2 at u = 1, with tangents taken from p0 and p3.
        float u2 = u * u;
        float u3 = u2 * u;
        return 0.5F * ((2F * p1) + (p2 - p0) * u + (2F * p0 - 5F * p1 + 4F * p2 - p3) * u2
            + (3F * p1 - p0 - 3F * p2 + p3) * u3);
    }
}
