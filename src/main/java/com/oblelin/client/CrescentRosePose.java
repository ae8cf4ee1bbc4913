/*
 * Poses a humanoid's arms and the held weapon for a form that blends from rifle (s = 0) to scythe
 * (s = 1), with a cut animation, recoil and a carried-on-back pose layered over that blend. arms()
 * runs first: it writes both arm model parts, then stores the resulting hand pose, entity id and
 * interpolated position in static fields. inHand() then uses that pose once to place the item, and
 * muzzle() turns the drawn item's matrix into a muzzle point relative to the entity. When inHand()
 * finds no stored pose, it falls back to a fixed pose at the fist. All of this state is static and
 * shared between the calls.
 */
package com.oblelin.client;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.item.CrescentRose;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.CrescentRoseKey;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// how crescent rose sits in the player's hands, geometry.
public final class CrescentRosePose {
    private CrescentRosePose() {}
 
    public static final float SCALE = 0.8F;
    /**
     * Grip and muzzle points are in item units; they are scaled by SCALE and by 16 to reach arm
     * pixels. GRIP is the rifle hold and SHAFT is the scythe hold.
     */
    public static final Vector3f GRIP = new Vector3f(0.0F, 0.5F, 0.0F);
    public static final Vector3f SHAFT = new Vector3f(1.06F, 0.5F, 0.0F);
    public static final Vector3f FORE = new Vector3f(0.35F, 0.28F, 0.0F);
    public static final Vector3f SECOND = new Vector3f(0.51F, 0.5F, 0.0F);
    /**
     * Fist position in the arm's own pixel space, relative to the shoulder pivot.
     */
    private static final Vector3f FIST = new Vector3f(-1.0F, 9.5F, -1.0F);
    /**
     * Longest distance in pixels the other arm's shoulder may sit from its grip point before the
     * shoulder is pulled toward it.
     */
    private static final float REACH = 9.5F;

    /**
     * Peak extra tilt in radians, reached halfway through the change from rifle to scythe.
     */
    private static final float LIFT = 0.4F;

    private static final Quaternionf RIFLE_ARM = new Quaternionf().rotationZYX(0.0F, -0.3F, -1.64F);
    private static final Quaternionf RIFLE = frame(0.0F, 0.0F, -1.0F, 0.0F, -1.0F, 0.0F);
    private static final Quaternionf SCYTHE_ARM = new Quaternionf().rotationZYX(0.1F, 0.0F, -0.45F);
    private static final Quaternionf SCYTHE = frame(-0.66F, 0.74F, 0.1F, 0.0F, 0.0F, 1.0F);

    /**
     * Item rotation relative to the arm, chosen so that the arm turn times the held rotation gives
     * exactly RIFLE (or SCYTHE) in model space.
     */
    private static final Quaternionf RIFLE_HELD = new Quaternionf(RIFLE_ARM).conjugate().mul(RIFLE);
    private static final Quaternionf SCYTHE_HELD = new Quaternionf(SCYTHE_ARM).conjugate().mul(SCYTHE);

    private static final Vector3f RIFLE_MAIN = new Vector3f(-5.0F, 2.0F, 0.5F);
    private static final Vector3f RIFLE_OTHER = new Vector3f(2.5F, 2.5F, -2.5F);
    private static final Vector3f SCYTHE_MAIN = new Vector3f(-5.0F, 2.0F, 0.0F);
    private static final Vector3f SCYTHE_OTHER = new Vector3f(5.0F, 2.0F, 0.0F);

    private static final Quaternionf HALF_TURN = new Quaternionf(0.0F, 1.0F, 0.0F, 0.0F);

    private static final Quaternionf CUT_HELD = frame(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    public static final Vector3f CUT_GRIP = new Vector3f(0.15F, 0.5F, 0.0F);
    public static final float SECOND_UP = 0.35F;
    /**
     * Largest shoulder shift in pixels allowed for the other arm during a full cut, against 2
     * outside a cut.
     */
    private static final float CUT_GIVE = 3.5F;

    public static final Vector3f MUZZLE = new Vector3f(1.47F, 0.656F, 0.0F);
    /**
     * Recoil tilt in radians at full recoil.
     */
    private static final float KICK = 0.10F;

    /**
     * Scratch vectors that CrescentRoseMoves.sample fills; they are reused on every call.
     */
    private static final Vector3f ARM = new Vector3f();
    private static final Vector3f BLADE = new Vector3f();

    /**
     * Pose handed from arms() to inHand(); it is only read while posed is true.
     */
    private static final Quaternionf NOW_HELD = new Quaternionf();
    private static final Vector3f NOW_GRIP = new Vector3f();
    private static final Quaternionf NOW_TURN = new Quaternionf();
    private static final Quaternionf NOW_LIES = new Quaternionf();
    private static final Vector3f NOW_SHOULDER = new Vector3f();
    private static final Vector3f NOW_AT = new Vector3f();

    // where the weapon rests when carried on the back.
    private static final Vector3f BACK_RIFLE = new Vector3f(0.0F, 9.5F, 4.6F);
    private static final Vector3f BACK_SCYTHE = new Vector3f(0.5F, 5.0F, 4.8F);
    private static final Quaternionf LIES_RIFLE = frame(1.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F);
    private static final Quaternionf LIES_SCYTHE = frame(-0.45F, -0.88F, 0.1F, -0.88F, 0.45F, -0.15F);
    private static final Vector3f MID_RIFLE = new Vector3f(0.30F, 0.56F, 0.0F);
    private static final Vector3f MID_SCYTHE = new Vector3f(0.45F, 0.50F, 0.0F);

    /**
     * Set by arms() and cleared by the next inHand(), so each stored pose is drawn at most once.
     */
    private static boolean posed;
    private static int nowId;
    private static double nowX;
    private static double nowY;
    private static double nowZ;

    /**
     * Scratch matrix reused by muzzle().
     */
    private static final Matrix4f DRAWN = new Matrix4f();

    // rotation whose x axis points along the given direction and whose y axis leans toward the up hint.
    static Quaternionf frame(float ax, float ay, float az, float ux, float uy, float uz) {
        Vector3f a = new Vector3f(ax, ay, az).normalize();
        Vector3f u = new Vector3f(ux, uy, uz);
        // Removing the part of u that lies along a makes the two axes orthogonal. The hint must
        // not be parallel to the direction, or the remainder cannot be normalized to a unit
        // vector.
        u.sub(new Vector3f(a).mul(a.dot(u))).normalize();
        Vector3f b = new Vector3f(a).cross(u);
        // The matrix columns are a, u and a×u. For example, frame(0,0,-1, 0,-1,0) gives x
        // (0,0,-1), y (0,-1,0) and z (-1,0,0).
        return new Quaternionf().setFromNormalized(new Matrix3f(a, u, b));
    }

    /**
     * Item rotation relative to the arm, slerped from rifle to scythe by s.
     */
    static Quaternionf held(float s) {
        return new Quaternionf(RIFLE_HELD).slerp(SCYTHE_HELD, s);
    }

    /**
     * Grip point on the item, moved linearly from GRIP to SHAFT by s; at s = 0.5 it is (0.53, 0.5,
     * 0).
     */
    static Vector3f hold(float s) {
        return new Vector3f(GRIP).lerp(SHAFT, s);
    }

    // mirrors a rotation onto the other hand.
    static Quaternionf mirrored(Quaternionf q) {
        // Negating y and z mirrors the rotation across the plane x = 0, and the half turn about y
        // follows it.
        return new Quaternionf(q.x, -q.y, -q.z, q.w).mul(HALF_TURN);
    }

    /**
     * Returns untouched unless the main hand holds a CrescentRoseItem. Otherwise it sets both
     * arms, may set body.yRot, reports a muzzle estimate and stores the pose for inHand(). The
     * value side is 1 for a right main arm and -1 for a left one, and it mirrors every y and z
     * angle and x offset.
     */
    public static void arms(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm, float partial) {
        ItemStack stack = entity.getMainHandItem();
        if (!(stack.getItem() instanceof CrescentRoseItem)) {
            return;
        }

        float s = CrescentRose.scythe(stack, CrescentRoseHold.time() + (double) partial);
        boolean right = arm == HumanoidArm.RIGHT;
        int side = right ? 1 : -1;
        ModelPart main = right ? model.rightArm : model.leftArm;
        ModelPart other = right ? model.leftArm : model.rightArm;

        // The arm turn starts from the head's yaw and pitch on top of the rifle arm rotation, then
        // slerps toward the fixed scythe rotation. As a result, only the rifle follows the gaze.
        Quaternionf turn = new Quaternionf().rotationZYX(0.0F, model.head.yRot * side, model.head.xRot)
                .mul(RIFLE_ARM).slerp(SCYTHE_ARM, s);
        // sin(s·π) is 0 at both ends and 1 at s = 0.5, so the weapon lifts by up to LIFT radians
        // only while it changes form.
        turn.premul(new Quaternionf().rotationX(-LIFT * Mth.sin(s * (float) Math.PI)));
        Quaternionf held = held(s);
        Vector3f grip = hold(s);

        int move = CrescentRoseVisuals.cut(entity.getId());
        float time = CrescentRoseVisuals.cutTime(entity.getId(), partial);
        int before = CrescentRoseVisuals.before(entity.getId());
        // cut is the cut animation's weight, 0 when none is running; sample also writes the arm
        // and blade directions into ARM and BLADE.
        float cut = CrescentRoseMoves.sample(move, time, before, true, ARM, BLADE);
        float turned = 0.0F;
        if (cut > 0.0F) {
            // Only moves below 4 follow the head's yaw and may twist the body.
            if (move < CrescentRoseMoves.CUTS) {
                Quaternionf look = new Quaternionf().rotationY(model.head.yRot * side);
                look.transform(ARM);
                look.transform(BLADE);
                turned = CrescentRoseMoves.twist(move, time, before, (float) CrescentRoseConfig.number(CrescentRoseKey.TWIST));
                model.attackTime = 0.0F;
            }
            // Multiplying by the inverse of CUT_HELD makes turn times CUT_HELD equal a frame whose
            // x axis runs along ARM, with its y axis leaning away from BLADE.
            Quaternionf drawn = frame(ARM.x, ARM.y, ARM.z, -BLADE.x, -BLADE.y, -BLADE.z)
                    .mul(new Quaternionf(CUT_HELD).conjugate());
            turn.slerp(drawn, cut);
            held.slerp(CUT_HELD, cut);
            grip.lerp(CUT_GRIP, cut);
        }

        float recoil = CrescentRoseVisuals.recoil(entity.getId(), partial);
        if (recoil > 0.0F) {
            // premul applies the kick about x after the arm turn.
            turn.premul(new Quaternionf().rotationX(-KICK * recoil));
        }

        // The shoulder blends with the form and is turned by the body twist, which is also written
        // to body.yRot and mirrored by side.
        Vector3f shoulder = twisted(new Vector3f(RIFLE_MAIN).lerp(SCYTHE_MAIN, s), turned);
        if (turned != 0.0F) {
            model.body.yRot = turned * side;
        }

        float carried = CrescentRoseVisuals.carry(entity.getId(), partial);
 
        Vector3f at = turn.transform(new Vector3f(FIST)).add(shoulder);
        Quaternionf lies = new Quaternionf(turn).mul(held);
        Vector3f middle = new Vector3f(grip);
        // Main arm rotation as it stood before this method, kept so that carrying can return the
        // arm to it; the other arm's angles are saved the same way.
        Quaternionf free = new Quaternionf().rotationZYX(main.zRot * side, main.yRot * side, main.xRot);
        float freeX = other.xRot;
        float freeY = other.yRot;
        float freeZ = other.zRot;
        // Carrying blends the item toward its back rest, its lying rotation and its grip point.
        if (carried > 0.0F) {
            at.lerp(new Vector3f(BACK_RIFLE).lerp(BACK_SCYTHE, s), carried);
            lies.slerp(new Quaternionf(LIES_RIFLE).slerp(LIES_SCYTHE, s), carried);
            middle.lerp(new Vector3f(MID_RIFLE).lerp(MID_SCYTHE, s), carried);
        }
        // Item values are stored here, while the arm's turn and shoulder are stored only after the
        // carry blend below, since inHand() undoes the arm as finally posed.
        NOW_HELD.set(held);
        NOW_GRIP.set(middle);
        NOW_AT.set(at);
        NOW_LIES.set(lies);
        posed = true;
        nowId = entity.getId();
        nowX = Mth.lerp(partial, entity.xo, entity.getX());
        nowY = Mth.lerp(partial, entity.yo, entity.getY());
        nowZ = Mth.lerp(partial, entity.zo, entity.getZ());

        // Muzzle offset from the grip in arm pixels, carried through the item rotation, the fist
        // offset, the arm turn and the shoulder to reach model space.
        Vector3f end = new Vector3f(MUZZLE).sub(grip).mul(16.0F * SCALE);
        held.transform(end).add(FIST);
        turn.transform(end).add(shoulder);
        // Replaces the shoulder height with the arm part's own y pivot.
        end.y += main.y - shoulder.y;

        // Converts model pixels to blocks at 0.9375 scale, flips y because model y runs downward,
        // and lowers for crouching. It then rotates by the interpolated body yaw into an offset
        // from the entity. muzzle() may replace this estimate once the item is drawn.
        float yaw = (180.0F - Mth.lerp(partial, entity.yBodyRotO, entity.yBodyRot)) * (float) (Math.PI / 180.0);
        float rx = -end.x * side / 16.0F * 0.9375F;
        float ry = (1.501F - end.y / 16.0F) * 0.9375F - (entity.isCrouching() ? 0.125F : 0.0F);
        float rz = end.z / 16.0F * 0.9375F;
        CrescentRoseVisuals.muzzleAt(entity.getId(), new Vec3(
                rx * Mth.cos(yaw) + rz * Mth.sin(yaw), ry, -rx * Mth.sin(yaw) + rz * Mth.cos(yaw)));

        if (carried > 0.0F) {
            // With the item on the back, the main arm eases back toward its free rotation and the
            // scythe shoulder.
            turn.slerp(free, carried);
            shoulder.lerp(SCYTHE_MAIN, carried);
        }

        NOW_TURN.set(turn);
        NOW_SHOULDER.set(shoulder);
        // angles() gives x, y and z angles from the final turn; y and z are mirrored for a left
        // arm.
        Vector3f euler = angles(turn);
        main.xRot = euler.x;
        main.yRot = euler.y * side;
        main.zRot = euler.z * side;
        main.x = shoulder.x * side;
        main.z = shoulder.z;

        // The second hand point moves from FORE to SECOND with the form, and during a cut toward a
        // point SECOND_UP along the shaft from CUT_GRIP. It is then carried into model space the
        // same way as the muzzle.
        Vector3f point = new Vector3f(FORE).lerp(SECOND, s);
        if (cut > 0.0F) {
            point.lerp(new Vector3f(CUT_GRIP).add(SECOND_UP, 0.0F, 0.0F), cut);
        }
        point.sub(grip).mul(16.0F * SCALE);
        held.transform(point).add(FIST);
        turn.transform(point).add(shoulder);

        Vector3f from = twisted(new Vector3f(RIFLE_OTHER).lerp(SCYTHE_OTHER, s), turned);
        Vector3f way = new Vector3f(point).sub(from);
        float far = way.length();
        // Beyond REACH, the shoulder moves toward the point by the excess, capped at 2 pixels
        // outside a cut and CUT_GIVE in a full cut. For example, at far 12 with no cut it moves 2,
        // leaving 10.
        if (far > REACH) {
            from.add(new Vector3f(way).mul(Math.min(far - REACH, Mth.lerp(cut, 2.0F, CUT_GIVE)) / far));
            way.set(point).sub(from);
        }
        way.normalize();

        // the other arm points at the second grip point unless the weapon is carried.
        other.xRot = Mth.lerp(carried, -(float) Math.acos(Mth.clamp(way.y, -1.0F, 1.0F)), freeX);
        // The x angle is 0 when way points straight along +y, and the y angle comes from way's x
        // and z; all three angles blend to the saved ones by carried.
        other.yRot = Mth.lerp(carried, (float) Math.atan2(-way.x, -way.z) * side, freeY);
        other.zRot = Mth.lerp(carried, 0.0F, freeZ);
        // When carried, the shoulder eases to SCYTHE_OTHER.
        from.lerp(SCYTHE_OTHER, carried);
        other.x = from.x * side;
        other.y = from.y;
        other.z = from.z;
    }

    /**
     * Rotates v in place about y by turn radians; a zero turn returns it untouched.
     */
    private static Vector3f twisted(Vector3f v, float turn) {
        if (turn == 0.0F) {
            return v;
        }

        float c = Mth.cos(turn);
        float s = Mth.sin(turn);
        return v.set(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    /**
     * Reads x, y and z angles from the rotation matrix, clamping the asin input so that rounding
     * past ±1 cannot give NaN.
     */
    private static Vector3f angles(Quaternionf q) {
        Matrix3f matrix = q.get(new Matrix3f());
        return new Vector3f((float) Math.atan2(matrix.m12, matrix.m22),
                (float) Math.asin(Mth.clamp(-matrix.m02, -1.0F, 1.0F)),
                (float) Math.atan2(matrix.m01, matrix.m00));
    }

    // places the item in the hand, using the arm pose stored by arms() when there is one.
    public static void inHand(PoseStack pose, boolean left, float s) {
        int side = left ? -1 : 1;
        // Fixed moves bring the item origin to the hand before the pose for the form is applied.
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.translate(-side / 16.0F, -0.125F, 0.625F);
        pose.mulPose(Axis.YP.rotationDegrees(-180.0F));
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));

        // Consumes the stored pose, so a second call with no arms() in between uses the fallback.
        boolean drawn = posed;
        if (posed) {
            posed = false;
            Quaternionf turn = new Quaternionf(NOW_TURN);
            Quaternionf lies = new Quaternionf(NOW_LIES);
            if (left) {
                // Mirrors the arm turn for the left hand the way mirrored() does, but without the
                // half turn.
                turn.set(turn.x, -turn.y, -turn.z, turn.w);
                lies = mirrored(lies);
            }

            // Undoing the arm turn leaves a frame aligned with the model, where the stored fist
            // position and lying rotation were computed; the translation then goes from shoulder
            // to fist in blocks.
            pose.mulPose(turn.conjugate());
            pose.translate((NOW_AT.x - NOW_SHOULDER.x) * side / 16.0F,
                    (NOW_AT.y - NOW_SHOULDER.y) / 16.0F,
                    (NOW_AT.z - NOW_SHOULDER.z) / 16.0F);
            pose.mulPose(lies);
            pose.scale(SCALE, SCALE, SCALE);
            pose.translate(-NOW_GRIP.x, -NOW_GRIP.y, -NOW_GRIP.z);
        } else {
            // Fallback that rests the grip at the fist with the blended held rotation.
            pose.translate(FIST.x * side / 16.0F, FIST.y / 16.0F, FIST.z / 16.0F);
            Quaternionf held = held(s);
            Vector3f grip = hold(s);
            pose.mulPose(left ? mirrored(held) : held);
            pose.scale(SCALE, SCALE, SCALE);
            pose.translate(-grip.x, -grip.y, -grip.z);
        }

        // muzzle() adds this offset back to MUZZLE so the point matches the grip-space
        // coordinates.
        pose.translate(-0.5F, -0.51F, -0.5F);

        if (drawn) {
            muzzle(pose);
        }
    }

    // records the drawn muzzle position relative to the entity, if it is near enough to be plausible.
    private static void muzzle(PoseStack pose) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Skipped during a shadow pass and before the camera is set up.
        if (ShaderCompat.isShadowPass() || !camera.isInitialized()) {
            return;
        }

        // The pose matrix is premultiplied by CameraSpace.undoView. Adding the camera position and
        // subtracting the position that arms() stored gives an offset from the entity.
        DRAWN.set(CameraSpace.undoView(camera)).mul(pose.last().pose());
        Vector3f point = DRAWN.transformPosition(new Vector3f(
                MUZZLE.x + 0.5F, MUZZLE.y + 0.51F, MUZZLE.z + 0.5F));

        Vec3 eye = camera.getPosition();
        double wx = point.x + eye.x - nowX;
        double wy = point.y + eye.y - nowY;
        double wz = point.z + eye.z - nowZ;
        // Kept only within 3 blocks horizontally (9 is 3 squared) and between 1 below and 3.5
        // above the entity; otherwise the estimate from arms() stands.
        if (wx * wx + wz * wz < 9.0 && wy > -1.0 && wy < 3.5) {
            CrescentRoseVisuals.muzzleAt(nowId, new Vec3(wx, wy, wz));
        }
    }
}
