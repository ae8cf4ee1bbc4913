/*
 * Draws Crescent Rose in first person in place of the vanilla held item. Each frame, render blends
 * position, rotation, size and grip point between the rifle and scythe holds by the form fraction,
 * then layers aim, cut, recoil, swing and equip offsets on top. It mirrors the result for a left
 * main arm, records the muzzle's world position for muzzle(), and draws the charge effect at the
 * muzzle. arm then stretches the player's arm models from fixed shoulders to the grip points. ARM,
 * BLADE and the muzzle fields are static and rewritten on every call.
 */
package com.oblelin.client;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.client.render.ExcaliburBladeLayer;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.item.CrescentRose;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.CrescentRoseKey;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The first-person view of Crescent Rose: rifle and scythe are one weapon,
 * blended between the two holds, with the player's arms drawn reaching to it.
 *
 * <p>It runs for any Crescent Rose in the main hand, and gates on the
 * {@code hand} client option.
 */
public final class CrescentRoseHand {

        /**
         * Camera-space position of the grip for each form: +x is toward the main side (mirrored
         * for a left main arm), +y is up, and -z is in front.
         */
        private static final Vector3f RIFLE_AT = new Vector3f(0.23f, -0.22f, -0.50f);
        private static final Vector3f SCYTHE_AT = new Vector3f(0.45f, -0.28f, -0.60f);
        /** The rifle points forward. */
        private static final Quaternionf RIFLE = CrescentRosePose
                        .frame(-0.08f, 0.02f, -1, 0, 1, 0);
        /** Blade down and forward, turned off to the side. */
        private static final Quaternionf SCYTHE = CrescentRosePose
                        .frame(-0.85f, -0.25f, -0.45f, 0.25f, 0, 0.97f);
        /**
         * Model scale per form, lerped with the form fraction.
         */
        private static final float RIFLE_SIZE = 0.55f;
        private static final float SCYTHE_SIZE = 0.50f;

        /**
         * Model-space grip points. SHAFT holds the main hand in scythe form, while rifle form uses
         * CrescentRosePose.GRIP; FORE and SECOND hold the off hand in rifle and scythe forms.
         */
        private static final Vector3f SHAFT = new Vector3f(0.75f, 0.50f, 0);
        private static final Vector3f FORE = new Vector3f(0.50f, 0.24f, 0);
        private static final Vector3f SECOND = new Vector3f(1.15f, 0.50f, 0);
        /** How far the weapon rises halfway through the change of form. */
        private static final float LIFT = 0.10f;
        /**
         * Camera-space shoulders the arms are drawn from, in the same frame as RIFLE_AT.
         */
        private static final Vector3f MAIN_SHOULDER = new Vector3f(0.55f, -0.75f, -0.10f);
        private static final Vector3f OTHER_SHOULDER = new Vector3f(-0.35f, -0.70f, -0.20f);
        /**
         * Thickness scale for the stretched arm model.
         */
        private static final float ARM_WIDTH = 0.60f;
        /** The arm model's length, which the drawn arm is stretched from. */
        private static final float ARM_REACH = 0.625f;
        /** Both hands together, on the shaft: where the two-handed cuts hold it. */
        private static final Vector3f CUT_HANDS = new Vector3f(0.3125f, -0.6875f, -0.125f);

        /**
         * Aiming pulls the weapon toward this centred, lowered position and straight-ahead
         * orientation.
         */
        private static final Vector3f AIM_AT = new Vector3f(0, -0.235f, -0.42f);
        private static final Quaternionf AIM = CrescentRosePose
                        .frame(0, 0, -1, 0, 1, 0);

        /** Scratch for the arm vector the move sampler hands back. */
        private static final Vector3f ARM = new Vector3f();
        /** Scratch for the blade vector the move sampler hands back. */
        private static final Vector3f BLADE = new Vector3f();

        /**
         * Collects the charge-effect geometry until it is flushed into the current pose.
         */
        private static final ExcaliburPaint PAINT = new ExcaliburPaint();
        private static final Vector3f LEFT = new Vector3f(1, 0, 0);
        private static final Vector3f UP = new Vector3f(0, 1, 0);

        /** Where the rifle's muzzle was last drawn, in world space. */
        private static Vec3 muzzle;
        /**
         * When the muzzle was last recorded, in Util.getMillis time.
         */
        private static long muzzleAt;

        private CrescentRoseHand() {}

        /**
         * The rifle's muzzle in world space, or null when it hasn't been drawn
         * in the last 150 ms.
         */
        public static Vec3 muzzle() {
                // A position older than 150 ms reads as null, so callers never get a muzzle from a
                // frame that is no longer drawn.
                return muzzle != null && Util.getMillis() - muzzleAt < 150 ? muzzle : null;
        }

        /**
         * @return true when it handled the weapon, and the vanilla item must stand down.
         */
        public static boolean render(PoseStack pose, MultiBufferSource buffers, int light,
                        AbstractClientPlayer player, InteractionHand hand, ItemStack stack,
                        float swing, float equip, float partial) {
                // Returning false leaves drawing to vanilla: for the off hand, other items, an
                // invisible player, or the hand option turned off.
                if (hand != InteractionHand.MAIN_HAND || !(stack.getItem() instanceof CrescentRoseItem)
                                || player.isInvisible() || !CrescentRoseConfig.flag(CrescentRoseKey.HAND))
                        return false;
                // Fully put away: nothing is drawn, and vanilla still stands down.
                float vanish = CrescentRoseVisuals.carry(player.getId(), partial);
                // Still returns true, so vanilla draws nothing while the weapon is put away.
                if (vanish >= 0.99f)
                        return true;

                boolean right = player.getMainArm() == HumanoidArm.RIGHT;
                int side = right ? 1 : -1;
                // t is the form fraction, 0 for rifle and 1 for scythe, sampled at the hold clock
                // plus the partial tick.
                float t = CrescentRose.scythe(stack, CrescentRoseHold.time() + (double) partial);
                float clock = player.tickCount + partial;
                light = ExcaliburBladeLayer.lit(light);

                Vector3f at = new Vector3f(RIFLE_AT).lerp(SCYTHE_AT, t);
                Quaternionf turn = new Quaternionf(RIFLE).slerp(SCYTHE, t);
                float size = Mth.lerp(t, RIFLE_SIZE, SCYTHE_SIZE);
                Vector3f hold = new Vector3f(CrescentRosePose.GRIP).lerp(SHAFT, t);

                // A small idle bob of 0.004.
                at.y += Mth.sin(clock * 0.07f) * 0.004f;
                // The lift peaks at t = 0.5 at 0.10 and is zero in either settled form.
                at.y += LIFT * Mth.sin(t * Mth.PI);

                float aim = CrescentRoseVisuals.charge(player.getId(), partial);
                // A negative charge means no charge is in progress.
                if (aim >= 0) {
                        // The aim blend reaches full at a charge of 0.25; a charge of 0.1 gives
                        // 0.4, which smoothsteps to 0.16 × 2.2 = 0.352.
                        float k = Mth.clamp(aim * 4, 0, 1);
                        k = k * k * (3 - 2 * k);
                        at.lerp(AIM_AT, k);
                        turn.slerp(AIM, k);
                        // The tremble grows with the charge.
                        at.x += Mth.sin(clock * 1.9f) * 0.0025f * aim;
                        at.y += Mth.sin(clock * 2.3f + 1) * 0.0025f * aim;
                }

                float cutting = 0;
                int move = CrescentRoseVisuals.cut(player.getId());
                // sample fills ARM and BLADE and returns the cut's blend weight, which is 0 when
                // no cut plays.
                float k = CrescentRoseMoves.sample(move,
                                CrescentRoseVisuals.cutTime(player.getId(), partial),
                                CrescentRoseVisuals.before(player.getId()), false, ARM, BLADE);
                if (k > 0) {
                        // The strike orientation comes from the sampled arm and blade directions,
                        // with the arm's x and y and the blade's z negated.
                        Quaternionf strike = CrescentRosePose.frame(-ARM.x, -ARM.y, ARM.z,
                                        BLADE.x, BLADE.y, -BLADE.z);
                        turn.slerp(strike, k);
                        // Moves below 4 use the two-handed grip; the others hold the weapon out
                        // along the arm.
                        if (move < CrescentRoseMoves.CUTS) {
                                // Two hands: tip it forward and move it to the two-handed grip.
                                Quaternionf tip = new Quaternionf().rotationX(0.14835298f);
                                turn.premul(new Quaternionf().slerp(tip, k));
                                // Target position is CUT_HANDS scaled by size and turned by the
                                // same tip rotation.
                                at.lerp(tip.transform(new Vector3f(CUT_HANDS).mul(size)), k);
                        } else {
                                // Held out along the arm's direction.
                                at.lerp(new Vector3f(-ARM.x, -ARM.y, ARM.z).mul(0.36f)
                                                .add(0.14f, -0.30f, -0.34f), k);
                        }
                        // The grip point shifts to the cut grip, and cutting keeps the weight for
                        // the off hand, the swing and the off-arm test.
                        hold.lerp(CrescentRosePose.CUT_GRIP, k);
                        cutting = k;
                }

                float recoil = CrescentRoseVisuals.recoil(player.getId(), partial);
                if (recoil > 0) {
                        // Kick: back along the barrel, up a little, and tipped upward.
                        Vector3f back = turn.transform(new Vector3f(-1, 0, 0));
                        at.add(back.mul(0.060f * recoil));
                        at.y += 0.012f * recoil;
                        turn.premul(new Quaternionf().rotationX(0.07f * recoil));
                }

                // The off hand rides the weapon from its own grip point, moving to
                // beside the cut grip while a cut plays.
                Vector3f other = new Vector3f(FORE).lerp(SECOND, t)
                                .lerp(new Vector3f(CrescentRosePose.CUT_GRIP).add(0.35f, 0, 0), cutting)
                                .sub(hold).mul(size);
                // other becomes the off hand's camera-space position: its model-space offset from
                // the grip, scaled, rotated, then moved to the weapon's anchor.
                turn.transform(other).add(at);

                Vector3f main = new Vector3f(MAIN_SHOULDER);
                Vector3f offShoulder = new Vector3f(OTHER_SHOULDER);
                // A left main arm mirrors every camera-space x, and the rotation is mirrored to
                // match.
                if (!right) {
                        at.x = -at.x;
                        other.x = -other.x;
                        main.x = -main.x;
                        offShoulder.x = -offShoulder.x;
                        turn = CrescentRosePose.mirrored(turn);
                }
                // Record where the muzzle is in the world, from the camera's frame.
                Vector3f end = turn.transform(new Vector3f(CrescentRosePose.MUZZLE).sub(hold).mul(size)).add(at);
                Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
                Vector3f look = camera.getLookVector();
                Vector3f axis = camera.getUpVector();
                Vector3f lateral = new Vector3f(look).cross(axis);
                // Maps camera space to world space, with lateral as right, axis as up and -z as
                // forward; end (0, 0, -1) lands one block along the look vector.
                muzzle = camera.getPosition().add(
                                lateral.x * end.x + axis.x() * end.y - look.x() * end.z,
                                lateral.y * end.x + axis.y * end.y - look.y * end.z,
                                lateral.z * end.x + axis.z * end.y - look.z * end.z);
                muzzleAt = Util.getMillis();

                pose.pushPose();
                // Lowered by the equip animation and while being put away.
                pose.translate(0, equip * -0.6f - vanish * 0.9f, 0);
                // The charge effect is skipped in a shader shadow pass and drawn at the muzzle
                // inside the lowered pose.
                if (aim >= 0 && !ShaderCompat.isShadowPass()) {
                        PAINT.begin(LEFT, UP);
                        CrescentRoseVisuals.gathering(PAINT, end.x, end.y, end.z,
                                        turn.transform(new Vector3f(1, 0, 0)), aim,
                                        CrescentRoseVisuals.clock(partial), 0.45f);
                        PAINT.flush(pose.last(), buffers);
                }
                // A swing is a small punch about the main shoulder, and none while a cut plays.
                if (swing > 0 && cutting <= 0) {
                        // The punch rises and falls over the swing, peaking at swing 0.25, where
                        // sqrt gives 0.5 and the sine gives 1; it pitches up to 22° and yaws up to
                        // 14° toward the main side around the main shoulder.
                        float punch = Mth.sin(Mth.sqrt(swing) * Mth.PI);
                        pose.translate(main.x, main.y, main.z);
                        pose.mulPose(Axis.XP.rotationDegrees(punch * -22));
                        pose.mulPose(Axis.YP.rotationDegrees(side * punch * 14));
                        pose.translate(-main.x, -main.y, -main.z);
                }

                // The main arm always reaches the weapon; the off arm only when its
                // hand is far enough in front of the camera.
                if (Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer r) {
                        PlayerModel<AbstractClientPlayer> model = r.getModel();
                        arm(pose, buffers, light, player, r, right ? model.rightArm : model.leftArm,
                                        right, main, at);
                        // The off arm needs its hand at least 0.2 in front of the camera, easing
                        // to 0.02 during a full cut.
                        if (other.z < Mth.lerp(cutting, -0.2f, -0.02f))
                                arm(pose, buffers, light, player, r, right ? model.leftArm : model.rightArm,
                                        !right, offShoulder, other);
                }

                // Translate, rotate and scale, then shift by the grip point so that point, lowered
                // by 0.01, lands on the anchor.
                pose.translate(at.x, at.y, at.z);
                pose.mulPose(turn);
                pose.scale(size, size, size);
                pose.translate(-hold.x, -hold.y - 0.01f, -hold.z);
                // NONE adds no display transform from the item model on top of this pose.
                Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer()
                                .renderItem(player, stack, ItemDisplayContext.NONE, false,
                                                pose, buffers, light);
                pose.popPose();
                return true;
        }

        /** One arm stretched from {@code shoulder} out to {@code hand}. */
        private static void arm(PoseStack pose, MultiBufferSource buffers, int light,
                        AbstractClientPlayer player, PlayerRenderer renderer, ModelPart part,
                        boolean right, Vector3f shoulder, Vector3f hand) {
                // Bone runs from shoulder to hand in camera space.
                Vector3f bone = new Vector3f(hand).sub(shoulder);
                float reach = bone.length();
                // Too short to give a direction, so no arm is drawn.
                if (reach < 0.05f)
                        return;
                bone.div(reach);
                // Pick a helper axis that isn't nearly parallel to the bone.
                Vector3f across = Math.abs(bone.y) > 0.95f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
                across.cross(bone).normalize();
                // across and out are perpendicular to the unit bone and to each other, giving a
                // right-handed orthonormal basis.
                Vector3f out = new Vector3f(across).cross(bone);

                pose.pushPose();
                // Move to the shoulder, turn the arm's Y axis along the bone, stretch it to reach.
                pose.translate(shoulder.x, shoulder.y, shoulder.z);
                // With columns across, bone and out, this rotation turns the model's Y axis onto
                // the bone.
                pose.mulPose(new Quaternionf().setFromNormalized(new Matrix3f(across, bone, out)));
                // Stretches the arm's length to the reach; a reach of 0.9 scales Y by 0.9 / 0.625
                // = 1.44.
                pose.scale(ARM_WIDTH, reach / ARM_REACH, ARM_WIDTH);
                // Undo the model part's own pivot offset.
                pose.translate(-part.x / 16, -part.y / 16, -part.z / 16);
                if (right)
                        renderer.renderRightHand(pose, buffers, light, player);
                else
                        renderer.renderLeftHand(pose, buffers, light, player);
                pose.popPose();
        }
}
