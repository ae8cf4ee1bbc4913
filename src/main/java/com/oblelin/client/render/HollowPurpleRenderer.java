/*
 * Draws the projectile's visual effects each frame in one of three phases, chosen by the entity's
 * launch and impact ticks: two charging orbs that merge, the flying ball, and the impact. render
 * interpolates the ball's position and stores the camera offset in eye, which every billboard,
 * ribbon and camera-facing offset reads; it then hands off to one phase drawer inside a single
 * pushed pose. Opaque core spheres are recorded in hard while drawing and replayed afterwards as
 * depth-only spheres by hardPass, which also empties the list. All geometry comes from a few
 * primitives whose colour and alpha pass through tint, alphaOf and gain, which apply the
 * configured glow and adjust for shader packs detected by name.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.HollowPurplePose;
import com.oblelin.client.HollowPurpleStyle;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.HollowPurpleEntity;
import com.oblelin.entity.HollowPurpleScar;
import com.oblelin.entity.HollowPurpleShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Hollow Purple through its three stages: the charge (two orbs merging into one),
 * the flight (the purple ball with its trail, aura, debris and lightning) and the impact (flash,
 * shockwaves, scarred ground and rubble).
 */
public class HollowPurpleRenderer extends EntityRenderer<HollowPurpleEntity> {

    /**
     * Every texture lives in one folder; textureLocation turns each short name into a full path
     * there.
     */
    private static final ResourceLocation GLOW = textureLocation("glow");
    private static final ResourceLocation FLARE = textureLocation("flare");
    private static final ResourceLocation STREAK = textureLocation("streak");
    private static final ResourceLocation RING = textureLocation("ring");
    private static final ResourceLocation WAVE = textureLocation("wave");
    private static final ResourceLocation RIM = textureLocation("rim");
    private static final ResourceLocation BOLT = textureLocation("bolt");
    private static final ResourceLocation GLASS = textureLocation("glass");
    private static final ResourceLocation MARBLE = textureLocation("marble");
    private static final ResourceLocation MARBLE_GLOW = textureLocation("marble_glow");
    private static final ResourceLocation SCAR = textureLocation("scar");
    private static final ResourceLocation SCAR_GLOW = textureLocation("scar_glow");
    private static final ResourceLocation ROCK = textureLocation("rock");

    /**
     * Shared colour array handed by reference to many drawing calls; the drawing code here only
     * reads its three channels.
     */
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    /** Full block and sky light. */
    private static final int FULL_BRIGHT = 15728880;

    /**
     * Where the camera is, relative to the ball currently being drawn. Billboards and ribbons
     * use it to face the camera.
     */
    private Vec3 eye = Vec3.ZERO;

    /**
     * A zero shadow radius means no ground shadow is drawn under the ball.
     */
    public HollowPurpleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    /**
     * Builds "textures/entity/hollow_purple/<name>.png" and resolves it through
     * ObleLinCommon.id.
     */
    private static ResourceLocation textureLocation(String name) {
        return ObleLinCommon.id("textures/entity/hollow_purple/" + name + ".png");
    }

    /** Never frustum-culled: the effects reach far beyond the entity's bounding box. */
    @Override
    public boolean shouldRender(HollowPurpleEntity ball, Frustum frustum,
                                double camX, double camY, double camZ) {
        return true;
    }

    /**
     * The drawing code below picks its own texture for each layer and never reads this value.
     */
    @Override
    public ResourceLocation getTextureLocation(HollowPurpleEntity ball) {
        return MARBLE;
    }

    @Override
    public void render(HollowPurpleEntity ball, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Later.take receives the ball, the pose and a callback that re-enters render with the
        // same arguments; when it returns true, this call draws nothing itself.
        if (Later.take(ball, pose, (p, src) -> render(ball, yaw, partialTicks, p, src, packedLight))) return;
        HollowPurpleShape shape = ball.getShape();
        // ticks is the fractional age used by every animation. fire and impact are tick numbers,
        // and the code treats a negative value as "not yet happened".
        float ticks = ball.tickCount + partialTicks;
        int fire = ball.getLaunch();
        int impact = ball.getImpact();

        // Nothing is drawn when effects are off, in the shadow pass, or once the impact has run its course.
        if (!ClientConfig.hollowPurpleEffects() || ShaderCompat.isShadowPass()
                || (impact >= 0 && ticks > shape.lifetime(impact))) {
            return;
        }

        // Interpolating between the previous and current tick keeps the effects in step with the
        // entity's smooth motion; with partialTicks 0.25, xOld 10 and x 14 the x coordinate is 11.
        Vec3 world = new Vec3(Mth.lerp(partialTicks, ball.xOld, ball.getX()),
                Mth.lerp(partialTicks, ball.yOld, ball.getY()),
                Mth.lerp(partialTicks, ball.zOld, ball.getZ()));
        // The pose origin is the ball, so camera minus ball gives the camera position in drawing
        // coordinates. It must be set before any primitive runs, because they all read eye.
        this.eye = this.entityRenderDispatcher.camera.getPosition().subtract(world);

        // Starts each ball with an empty depth list, so cores recorded for another ball are never
        // replayed with this one.
        this.hard.clear();
        // The depth-only core pass is skipped when translucent geometry is close to the ball,
        // unless rendering is deferred through Later.
        this.skipDepth = !Later.running()
                && Translucent.near(ball.level(), world, 3.5F * shape.unit());

        // rotLerp interpolates the yaw the short way around the wrap; only the charge phase uses
        // it, to place the two orbs.
        float facing = Mth.rotLerp(partialTicks, ball.yRotO, ball.getYRot());

        // One push/pop around all phases, so a transform left by a phase drawer cannot leak into
        // the depth replay or into later entities.
        pose.pushPose();
        // Impact wins over flight. Flight begins only at flightStart(fire), so between the launch
        // tick and that point the charge drawing continues, including its launch wave.
        if (impact >= 0) {
            drawImpact(ball, shape, ticks - impact, ticks, world, pose, buffers);
        } else if (fire >= 0 && ticks >= shape.flightStart(fire)) {
            if (ClientConfig.hollowPurpleProjectile()) drawFlight(ball, shape, ticks, world, pose, buffers);
        } else {
            if (ClientConfig.hollowPurpleCharge()) drawCharge(ball, shape, ticks, fire, facing, pose, buffers);
        }
        pose.popPose();
        // Runs after popPose because it replays matrices that were copied during drawing, so the
        // stack's current state no longer matters.
        hardPass(buffers);
    }

    /** Snapshotted matrices and radii of opaque cores, written into depth after the frame's draws. */
    private final List<Object[]> hard = new ArrayList<>();
    /**
     * Set once per render call and read by hard(); true means no depth cores are recorded for this
     * ball.
     */
    private boolean skipDepth;

    /**
     * Copies the current matrix, because the PoseStack entry is reused after popPose. Nothing is
     * recorded under shaders or when the depth pass was skipped.
     */
    private void hard(PoseStack pose, float radius) {
        if (ShaderCompat.shadersOn() || skipDepth) return;
        this.hard.add(new Object[]{new Matrix4f(pose.last().pose()), radius});
    }

    /**
     * Replays each saved matrix into a fresh PoseStack and draws a coarse 8-row, 12-column sphere
     * at 92% of the recorded radius into a depth-only layer. The depth layer flag is switched on
     * around the loop and off after it.
     */
    private void hardPass(MultiBufferSource buffers) {
        if (this.hard.isEmpty()) return;
        PoseStack p = new PoseStack();
        VertexConsumer c = buffers.getBuffer(DepthOnly.of(MARBLE));
        GlowLayers.depthLayer(true);
        for (Object[] d : this.hard) {
            p.last().pose().set((Matrix4f) d[0]);
            // The radius was boxed into the Object array by hard(), so it is unboxed here;
            // writeDepth true makes sphere use the raw alpha rather than the glow gain.
            sphere(c, p, (Float) d[1] * 0.92F, 0.0F, WHITE, 1.0F, true, 8, 12);
        }
        GlowLayers.depthLayer(false);
        // Emptied after the replay, so the next call starts clean even if it draws no core.
        this.hard.clear();
    }

    // ------------------------------------------------------------------
    // Charge: blue and red, then the merge
    // ------------------------------------------------------------------

    private void drawCharge(HollowPurpleEntity ball, HollowPurpleShape shape, float ticks, int fire, float facing,
                            PoseStack pose, MultiBufferSource buffers) {
        // Quality sets mesh density and the number of bolts, trail points, whirls, shells and
        // debris for every effect in this phase.
        HollowPurpleStyle.Quality quality = HollowPurpleStyle.quality();
        float[] azure = HollowPurpleStyle.blue();
        float[] scarlet = HollowPurpleStyle.red();
        float[] violet = HollowPurpleStyle.purple();

        // Before the merge, the blue and red orbs sit at positions from HollowPurplePose, given in
        // the ball's local frame and turned into ball-relative space by the interpolated facing.
        if (!HollowPurplePose.merged(shape, ticks)) {
            Vec3 blueAt = HollowPurplePose.toWorld(Vec3.ZERO, facing, HollowPurplePose.blueLocal(shape, ticks));
            Vec3 redAt = HollowPurplePose.toWorld(Vec3.ZERO, facing, HollowPurplePose.redLocal(shape, ticks));
            // Far before near, so the nearer orb is drawn over the farther one.
            boolean blueFirst = blueAt.distanceToSqr(this.eye) > redAt.distanceToSqr(this.eye);
            if (blueFirst) {
                // The seed is 0 for blue and 1 for red, which offsets each orb's pulse and spin.
                // Blue's birth is timed from tick 0 and red's from shape.blue, so each gets its
                // ignition streak when it appears.
                orb(pose, buffers, blueAt, HollowPurplePose.blueRadius(shape, ticks), azure, ticks, 0, quality,
                        birth(shape, ticks, 0.0F));
                orb(pose, buffers, redAt, HollowPurplePose.redRadius(shape, ticks), scarlet, ticks, 1, quality,
                        birth(shape, ticks, shape.blue));
            } else {
                orb(pose, buffers, redAt, HollowPurplePose.redRadius(shape, ticks), scarlet, ticks, 1, quality,
                        birth(shape, ticks, shape.blue));
                orb(pose, buffers, blueAt, HollowPurplePose.blueRadius(shape, ticks), azure, ticks, 0, quality,
                        birth(shape, ticks, 0.0F));
            }

            // A glow between the two orbs, brighter as they approach each other.
            float close = HollowPurplePose.approach(shape, ticks);
            // Below 0.05 the midpoint glow is skipped. At close 0.5 it is 2.2 wide with intensity
            // 0.55 × 0.25 ≈ 0.14, so it brightens quadratically as the orbs meet.
            if (close > 0.05F) {
                // Midpoint of the two orb centres, both already relative to the ball.
                Vec3 centre = blueAt.add(redAt).scale(0.5D);
                halo(buffers, pose, centre, 1.4F + 1.6F * close, WHITE, 0.55F * close * close);
            }
            // The merged branch below is not reached while two separate orbs exist.
            return;
        }

        // Merged: one purple ball, with flashes timed from the merge tick.
        float since = ticks - shape.merge();
        // The radius comes from HollowPurplePose and is also given the launch tick, so it can
        // change once firing begins.
        float r = HollowPurplePose.purpleRadius(shape, ticks, fire);

        // The envelope falls linearly from 1 at the merge to 0 at 14 ticks; at since 7 it is 0.5,
        // making the flare 7u × 0.75 wide at half strength.
        if (since < 14.0F) {
            float env = 1.0F - since / 14.0F;
            float u = shape.unit();
            overlay(buffers, FLARE, c -> billboard(c, pose, Vec3.ZERO, 7.0F * u * (0.5F + 0.5F * env), WHITE, env));
            halo(buffers, pose, Vec3.ZERO, 8.0F * u * (0.4F + 0.6F * env), HollowPurpleStyle.hot(violet, 0.6F), env);
            // Three streaks 60° apart, turning 3° per tick.
            rays(buffers, pose, Vec3.ZERO, 12.0F * u, violet, env * 0.7F, 3, since * 3.0F);
        }
        if (since < 20.0F) {
            // Ease-out growth from 3 units at the merge to 16 units at 20 ticks; at since 10 the
            // eased term is 1 − 0.25 = 0.75, giving 12.75 units. The alpha falls as the square of
            // the time left.
            float radius0 = (3.0F + 13.0F * (1.0F - (1.0F - since / 20.0F) * (1.0F - since / 20.0F))) * shape.unit();
            // Pushed 0.3 toward the camera so the wave sits in front of the ball rather than
            // cutting through it.
            GlowLayers.flash(buffers, WAVE, c -> billboard(c, pose, towardCamera(Vec3.ZERO, 0.3F), radius0, violet, (1.0F - since / 20.0F) * (1.0F - since / 20.0F) * ringGain()));
        }
        // An expanding wave at the moment of launch.
        if (fire >= 0 && ticks - fire < 10.0F && !ShaderCompat.shadersOn()) {
            // t runs 0 to 1 over the first 10 ticks after launch; the radius eases from 5 to 17
            // units (14 at t 0.5), and alpha falls linearly from 0.8.
            float t = (ticks - fire) / 10.0F;
            float radius1 = (5.0F + 12.0F * (1.0F - (1.0F - t) * (1.0F - t))) * shape.unit();
            GlowLayers.flash(buffers, WAVE, c -> billboard(c, pose, towardCamera(Vec3.ZERO, 0.45F), radius1, HollowPurpleStyle.hot(violet, 0.5F), (1.0F - t) * 0.8F));
        }

        // grow is eased between the merge tick and the charge tick, and launch between the launch
        // tick and the release end; launch stays 0 until firing begins.
        float grow = HollowPurplePose.smooth(ticks, shape.merge(), shape.charge());
        float launch = fire < 0 ? 0.0F : HollowPurplePose.smooth(ticks, fire, fire + shape.release);
        // Charge builds before the release too, so the ball reads as gathering power.
        float charge = Math.max(grow * 0.8F, launch);

        // The aura needs a radius above 0.5, so it is skipped while the merged ball is still
        // small.
        if (ClientConfig.hollowPurpleAura() && r > 0.5F) aura(pose, buffers, r, ticks, quality);

        // The ball is drawn before the heart halos, so the halos land on top of its shells.
        purpleBall(pose, buffers, r, violet, ticks, charge, quality);
        purpleHeart(pose, buffers, r, violet, charge);

        if (ClientConfig.hollowPurpleLightning()) {
            // Bolt count scales from 40% to 100% of quality.bolts with charge: 10 bolts at charge
            // 0.5 gives 7. The seed changes every two ticks, so each bolt shape holds for two
            // ticks. Bolts run from just outside the surface to 1.7–3.1 radii.
            bolts(pose, buffers, Vec3.ZERO, r * 1.05F, r * (1.7F + 1.4F * charge),
                    Math.round(quality.bolts * (0.4F + 0.6F * charge)), (long) (ticks * 0.5F), violet, 0.10F + 0.05F * charge, 0.5F + 0.5F * charge);
        }
    }

    /** 1 just after the orb appears at {@code bornAt}, falling to 0 over the following ten ticks. */
    private static float birth(HollowPurpleShape shape, float ticks, float bornAt) {
        return 1.0F - HollowPurplePose.smooth(ticks, bornAt + 2.0F, bornAt + 12.0F);
    }

    /**
     * One of the two charging orbs: a halo, an ignition streak and flare while {@code birth} is
     * high, a rotating marble core, a glass shell without shaders, and a rim, glint and front
     * halo facing the camera.
     */
    private void orb(PoseStack pose, MultiBufferSource buffers, Vec3 centre, float radius,
                     float[] tint, float ticks, int seed, HollowPurpleStyle.Quality quality, float birth) {
        // Orbs this small are skipped entirely, halos included.
        if (radius <= 0.02F) return;
        // Pulses between 0.8 and 1.0; the seed shifts the phase by 2 radians, so the two orbs
        // pulse out of step.
        float pulse = 0.9F + 0.1F * Mth.sin(ticks * 0.7F + seed * 2.0F);

        // Under shaders, halo, rim and glint intensity are raised by 1.7; halo() then scales its
        // own input back by 0.55.
        float boost = ShaderCompat.shadersOn() ? 1.7F : 1.0F;
        boolean shaded = ShaderCompat.shadersOn();
        float[] core = HollowPurpleStyle.hot(tint, 0.6F);

        pose.pushPose();
        // From here on, offsets are relative to the orb centre rather than the ball.
        pose.translate(centre.x, centre.y, centre.z);

        // The wide halo is 6.5 radii across and breathes with the pulse.
        halo(buffers, pose, Vec3.ZERO, radius * 6.5F * pulse, tint, 0.7F * boost);

        // Streak and flare appear only while birth is above 0.01. Their size scales with birth, so
        // they shrink away as birth falls to 0.
        if (birth > 0.01F) {
            overlay(buffers, STREAK, c -> billboard(c, pose, Vec3.ZERO, radius * 22.0F * birth, tint, 0.85F * birth));
            overlay(buffers, FLARE, c -> billboard(c, pose, Vec3.ZERO, radius * 9.0F * (0.4F + birth), core, 0.75F * birth));
        }

        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(14.0F));
        pose.mulPose(Axis.YP.rotationDegrees(ticks * 4.0F + seed * 90.0F));
        // The core is tilted 14°, spins 4° per tick with a 90° offset per seed, and scrolls its
        // texture slowly. It sits at 94% of the radius so the glass shell at full radius encloses
        // it.
        sphere(buffers.getBuffer(GlowLayers.core(MARBLE)), pose, radius * 0.94F, -ticks * 0.003F, tint,
                shaded ? 0.95F : 0.9F, true, quality.rows, quality.columns);
        pose.popPose();
        // A glass shell turning the other way, only without shaders.
        if (!shaded) {
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(-10.0F));
            pose.mulPose(Axis.YP.rotationDegrees(-ticks * 2.5F));
            // The glass shell scrolls the opposite way from the core at a faint 0.17 alpha.
            sphere(buffers.getBuffer(GlowLayers.core(GLASS)), pose, radius, ticks * 0.002F,
                    HollowPurpleStyle.hot(tint, 0.35F), 0.17F, true, quality.rows, quality.columns);
            pose.popPose();
        }

        // Camera-facing basis for the rim and glint.
        Vec3 viewDir = towardCamera(centre, 1.0F);
        // Crossing the view direction with world up gives a sideways axis. When the view is nearly
        // vertical that cross product is near zero, so the x axis is used instead.
        Vec3 right = viewDir.cross(new Vec3(0.0D, 1.0D, 0.0D));
        right = right.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
        // up completes the basis perpendicular to both right and the view direction.
        Vec3 up = right.cross(viewDir);

        // A point just outside the surface on the camera side; the rim billboard and a faint halo
        // are centred there.
        Vec3 limb = viewDir.scale(radius * 1.02F);
        overlay(buffers, RIM, c -> billboard(c, pose, limb, radius * 2.1F, core, 0.45F * boost));
        // A small glint up and to the side of the surface point facing the camera.
        Vec3 hot = viewDir.scale(radius * 0.98F).add(up.scale(radius * 0.46F)).add(right.scale(-radius * 0.42F));
        overlay(buffers, GLOW, c -> billboard(c, pose, hot, radius * 0.5F, WHITE, 0.5F * boost));

        halo(buffers, pose, limb, radius * 1.3F, core, 0.12F * boost);

        pose.popPose();
    }

    /** Direction toward the camera from a point relative to the ball, scaled to {@code len}. */
    private Vec3 towardCamera(Vec3 centre, float len) {
        // eye is relative to the ball, so subtracting a ball-relative point gives the direction
        // from that point to the camera. A near-zero offset returns zero instead of being
        // normalized.
        Vec3 to = this.eye.subtract(centre);
        return to.lengthSqr() < 1.0e-6D ? Vec3.ZERO : to.normalize().scale(len);
    }

    /**
     * The merged ball: a halo and flare, then counter-rotating marble shells drawn from the
     * innermost out; the outermost also gets a glow layer and is recorded for the depth pass.
     */
    private void purpleBall(PoseStack pose, MultiBufferSource buffers, float r, float[] purple,
                            float ticks, float charge, HollowPurpleStyle.Quality quality) {
        // Too small to draw; this also means no depth core is recorded.
        if (r <= 0.02F) return;
        float boost = ShaderCompat.shadersOn() ? 1.7F : 1.0F;
        float[] heart = HollowPurpleStyle.hot(purple, 0.65F);
        // Flickers between 0.8 and 1.0 at 1.3 radians per tick.
        float flicker = 0.9F + 0.1F * Mth.sin(ticks * 1.3F);
        halo(buffers, pose, Vec3.ZERO, r * 7.0F * flicker, purple, (0.75F + 0.3F * charge) * boost);
        // The flare's strength is 0.5 × charge, so it is invisible at charge 0 and grows as the
        // charge builds.
        GlowLayers.flash(buffers, FLARE, c -> billboard(c, pose, Vec3.ZERO, r * 6.0F * (0.6F + 0.4F * charge), heart, 0.5F * charge * boost));
        // Runs from the innermost shell (highest i) outward to i 0. Each shell is 10% smaller per
        // step: with three shells the radii are 0.8r, 0.9r and r. Shells alternate spin direction
        // and inner ones spin faster, at 9 + 4i degrees per tick.
        for (int i = quality.shells - 1; i >= 0; i--) {
            float sign = i % 2 == 0 ? 1.0F : -1.0F;
            float spin = ticks * (9.0F + 4.0F * i) * sign + i * 71.0F;
            float shell = r * (1.0F - 0.1F * i);
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(8.0F + 12.0F * i));
            pose.mulPose(Axis.YP.rotationDegrees(spin));
            // Texture scroll speed and phase also differ per shell, so the layers never line up.
            float scroll = -ticks * (0.007F + 0.003F * i) + i * 0.23F;
            sphere(buffers.getBuffer(GlowLayers.core(MARBLE)), pose, shell, scroll, purple, 0.96F, true, quality.rows, quality.columns);
            // Only the outermost shell is recorded for the depth pass and gets a glow skin 3%
            // larger, drawn without depth.
            if (i == 0) {
                hard(pose, shell);
                sphere(buffers.getBuffer(GlowLayers.glow(MARBLE_GLOW)), pose, shell * 1.03F, scroll, heart, 0.55F, false, quality.rows, quality.columns);
            }
            pose.popPose();
        }
    }

    /** Bright halos just in front of the ball, on the side facing the camera. */
    private void purpleHeart(PoseStack pose, MultiBufferSource buffers, float r, float[] purple, float charge) {
        if (r <= 0.02F) return;
        float boost = ShaderCompat.shadersOn() ? 1.7F : 1.0F;
        // A point 1.08 radii toward the camera, so both halos sit just in front of the surface.
        Vec3 front = towardCamera(Vec3.ZERO, r * 1.08F);
        halo(buffers, pose, front, r * 3.2F, HollowPurpleStyle.hot(purple, 0.8F), (0.6F + 0.4F * charge) * boost);
        halo(buffers, pose, front, r * 1.5F, WHITE, 0.95F * boost);
    }

    // ------------------------------------------------------------------
    // Flight
    // ------------------------------------------------------------------

    private void drawFlight(HollowPurpleEntity ball, HollowPurpleShape shape, float ticks, Vec3 translate,
                            PoseStack pose, MultiBufferSource buffers) {
        HollowPurpleStyle.Quality quality = HollowPurpleStyle.quality();
        float[] purple = HollowPurpleStyle.purple();
        // Flight age is counted from flightStart of the launch tick, not from the launch itself.
        float since = ticks - shape.flightStart(ball.getLaunch());
        // The radius grows from 65% to the full shape.ball over the first 10 flight ticks.
        float r = shape.ball * (0.65F + 0.35F * HollowPurplePose.smooth(since, 0.0F, 10.0F));
        // Scars and rubble are stored in world coordinates and drawn relative to the interpolated
        // position.
        drawScars(ball, translate, ticks, pose, buffers);
        drawRubble(ball, translate, ticks, pose, buffers);
        // The swirl needs both the trail and aura settings; the tail needs only the trail.
        if (ClientConfig.hollowPurpleTrail()) {
            tail(ball, translate, pose, buffers, quality, purple, r);
            if (ClientConfig.hollowPurpleAura()) swirl(ball, translate, ticks, pose, buffers, quality, r);
        }
        if (ClientConfig.hollowPurpleAura()) aura(pose, buffers, r, ticks, quality);
        // Charge is fixed at 1 in flight, so the flare and halos stay at full strength.
        purpleBall(pose, buffers, r, purple, ticks, 1.0F, quality);
        if (ClientConfig.hollowPurpleDebris()) rocks(pose, buffers, r, ticks, quality);
        purpleHeart(pose, buffers, r, purple, 1.0F);
        if (ClientConfig.hollowPurpleLightning()) {
            // The seed is offset by 17 so flight bolts differ from charge bolts at the same tick.
            // Thickness grows with the shape's unit from a base of 0.06.
            bolts(pose, buffers, Vec3.ZERO, r * 1.05F, r * 2.4F, quality.bolts, (long) (ticks * 0.5F) + 17L, purple,
                    0.16F * shape.unit() + 0.06F, 1.0F);
        }
        // A fading flare at the start of the flight.
        if (since < 8.0F) {
            // Over 8 ticks the flare shrinks from 14 units to 3 and fades to 0.
            float env = 1.0F - since / 8.0F;
            GlowLayers.flash(buffers, FLARE, c -> billboard(c, pose, Vec3.ZERO, (11.0F * env + 3.0F) * shape.unit(), WHITE, env));
        }
    }

    /** Two glowing shells larger than the ball, tilted and turning in opposite directions. */
    private void aura(PoseStack pose, MultiBufferSource buffers, float r, float ticks,
                      HollowPurpleStyle.Quality quality) {
        // Two glow shells, drawn larger one first (i 1).
        float[] purple = HollowPurpleStyle.purple();
        float boost = ShaderCompat.shadersOn() ? 1.5F : 1.0F;
        // Radii are 1.64r and 1.3r, tilts −26° and 24°, spun in opposite directions. Alpha is 0.32
        // and 0.5, raised by 1.5 under shaders.
        for (int i = 1; i >= 0; i--) {
            float sign = i == 0 ? 1.0F : -1.0F;
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(24.0F - 50.0F * i));
            pose.mulPose(Axis.YP.rotationDegrees(sign * ticks * (6.0F + 3.0F * i)));
            float turn = sign * ticks * (0.012F + 0.004F * i) + i * 0.4F;
            sphere(buffers.getBuffer(GlowLayers.glow(MARBLE_GLOW)), pose, r * (1.3F + 0.34F * i),
                    turn, HollowPurpleStyle.hot(purple, 0.2F * i), (0.5F - 0.18F * i) * boost, false, quality.rows, quality.columns);
            pose.popPose();
        }
    }

    /**
     * Helical strands wound around the recent flight path, narrowing toward the past.
     * The trail is stored in world space and drawn relative to the current position.
     */
    private void swirl(HollowPurpleEntity ball, Vec3 translate, float ticks, PoseStack pose,
                       MultiBufferSource buffers, HollowPurpleStyle.Quality quality, float r) {
        // The path starts at the ball's origin in place of the first stored trail point, which is
        // skipped; the rest are made ball-relative. It is capped at max(9, trail/2) points, so a
        // trail setting of 40 gives 20.
        List<Vec3> path = new ArrayList<>();
        path.add(Vec3.ZERO);
        int skip = 0;
        for (Vec3 memory : ball.view().trail) {
            if (skip++ == 0) continue;
            path.add(memory.subtract(translate));
            if (path.size() >= Math.max(9, quality.trail / 2)) break;
        }
        // At least four points are needed for a visible helix.
        if (path.size() < 4) return;
        // The axis runs from the oldest sampled point to the ball; if the ball has barely moved,
        // there is no direction and nothing is drawn.
        Vec3 axis = path.get(0).subtract(path.get(path.size() - 1));
        if (axis.lengthSqr() < 1.0e-4D) return;
        axis = axis.normalize();
        // A reference vector not parallel to the axis gives a perpendicular basis; the x axis is
        // used when the axis is nearly vertical.
        Vec3 right = axis.cross(Math.abs(axis.y) > 0.9D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D)).normalize();
        Vec3 up = axis.cross(right);

        float[] purple = HollowPurpleStyle.purple();
        // Three strands at high whirl quality, otherwise two.
        int strands = quality.whirls >= 3 ? 3 : 2;
        // Three samples per path segment, so 9 path points give 24 steps and 25 samples.
        int steps = (path.size() - 1) * 3;
        VertexConsumer c = buffers.getBuffer(GlowLayers.glow(BOLT));
        for (int s = 0; s < strands; s++) {
            List<Vec3> helix = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                float along = i / 3.0F;
                // Clamping low keeps the last sample (along equal to the final index) on the last
                // segment with fraction 1, instead of reading past the end of the list.
                int low = Math.min((int) along, path.size() - 2);
                Vec3 spine = path.get(low).lerp(path.get(low + 1), along - low);
                float falloff = (float) i / steps;
                // The radius shrinks along the path, so the strands converge behind the ball.
                float reach = r * (1.15F - 0.75F * falloff);
                // The helix turns 0.5 radians per tick and winds 0.55 radians per sample along the
                // path; strands are spaced 2π/strands apart.
                float turn = ticks * 0.5F - i * 0.55F + s * Mth.TWO_PI / strands;
                helix.add(spine.add(right.scale(Mth.cos(turn) * reach)).add(up.scale(Mth.sin(turn) * reach)));
            }
            // Fading is on, so each strand thins from 0.2r to 0.03r and fades toward the oldest
            // point.
            ribbonInto(c, pose, helix, r * 0.20F, r * 0.03F, purple, 0.5F, true);
        }
    }

    /** Small rock cubes orbiting the ball on tilted paths. */
    private void rocks(PoseStack pose, MultiBufferSource buffers, float r, float ticks,
                       HollowPurpleStyle.Quality quality) {
        // With debris quality 0.5 there are 4 rocks; at 0 there are none.
        int count = Math.round(8.0F * quality.debris);
        if (count <= 0) return;
        VertexConsumer c = buffers.getBuffer(RenderType.entityCutoutNoCull(ROCK));
        for (int i = 0; i < count; i++) {
            // Rocks are evenly spaced around the circle, and their orbit speed cycles through
            // three values by index.
            float theta = Mth.TWO_PI * i / count + ticks * (0.05F + 0.012F * (i % 3));
            // Orbit tilts cycle through −0.7, −0.2, 0.3 and 0.8 radians.
            float tilt = ((i % 4) * 0.5F - 0.7F);
            float reach = r * (1.55F + 0.30F * (i % 3));
            float x = Mth.cos(theta) * reach;
            // The tilt splits the sine part of the orbit between z and y, giving tilted circles at
            // three distances of 1.55 to 2.15 radii.
            float z = Mth.sin(theta) * reach * Mth.cos(tilt);
            // Slow vertical bobbing on top of the tilted orbit.
            float y = Mth.sin(theta) * reach * Mth.sin(tilt) * 0.8F + r * 0.20F * Mth.sin(ticks * 0.1F + i);
            float size = r * (0.10F + 0.06F * (i % 3));
            pose.pushPose();
            pose.translate(x, y, z);
            pose.mulPose(Axis.YP.rotationDegrees(ticks * 7.0F + i * 40.0F));
            pose.mulPose(Axis.XP.rotationDegrees(ticks * 5.0F + i * 70.0F));
            // Uneven scaling makes each cube look like a chunk rather than a perfect block.
            pose.scale(size, size * 0.8F, size * 1.1F);
            Cubes.cube(c, pose.last(), FULL_BRIGHT);
            pose.popPose();
        }
    }

    /** The trail behind the ball, drawn as two ribbons of different width and colour. */
    private void tail(HollowPurpleEntity ball, Vec3 translate, PoseStack pose, MultiBufferSource buffers,
                      HollowPurpleStyle.Quality quality, float[] purple, float radius) {
        // The ball's origin comes first and the first stored trail point is skipped. The path is
        // capped at max(7, trail/4) points and needs at least three.
        List<Vec3> world = new ArrayList<>();
        int i = 0;
        world.add(Vec3.ZERO); // the ball is drawn at the origin
        for (Vec3 point : ball.view().trail) {
            if (i++ == 0) continue;
            world.add(point.subtract(translate));
            if (world.size() >= Math.max(7, quality.trail / 4)) break;
        }
        if (world.size() < 3) return;
        // A wide, dim ribbon and a narrow, bright one; both fade out toward the oldest point.
        ribbon(buffers.getBuffer(GlowLayers.glow(BOLT)), pose, world, radius * 2.6F, 0.10F, purple, 0.4F);
        ribbon(buffers.getBuffer(GlowLayers.glow(BOLT)), pose, world, radius * 1.1F, 0.05F, HollowPurpleStyle.hot(purple, 0.8F), 0.7F);
    }

    /** Scorched ground columns: a lit scorch decal, then a fading purple glow over it. */
    private void drawScars(HollowPurpleEntity ball, Vec3 translate, float ticks, PoseStack pose, MultiBufferSource buffers) {
        // Columns are held in a map keyed by a long; only the values are read here.
        Map<Long, HollowPurpleScar.Column> columns = ball.view().scar.columns;
        if (columns.isEmpty()) return;
        PoseStack.Pose abs = pose.last();
        VertexConsumer surface = buffers.getBuffer(RenderType.entityTranslucent(SCAR));

        for (HollowPurpleScar.Column c : columns.values()) {
            float alpha = scarAlpha(c, ticks);
            if (alpha <= 0.01F) continue;
            // The decal is lifted 0.02 above the top face. (x & 3)/4 picks a quarter of the
            // texture per block, so the pattern tiles every 4 blocks, and negative coordinates
            // work too: x −1 gives u 0.75. The column's own light value lights it.
            groundQuad(surface, abs, (float) (c.x() - translate.x), (float) (c.top() - translate.y) + 0.02F, (float) (c.z() - translate.z), (c.x() & 3) / 4.0F, (c.z() & 3) / 4.0F, 0.25F, 1, 1, 1, alpha, c.light());
        }

        // The glow fades out over 75 ticks from the column's birth, with a slight flicker.
        float[] tint = HollowPurpleStyle.purple();
        VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(SCAR_GLOW));
        for (HollowPurpleScar.Column c : columns.values()) {
            // With age 37.5 the linear term is 0.5, so burn is 0.25 × scar alpha × a flicker
            // between 0.5 and 1.0, phased by position so neighbours differ.
            float age = ticks - c.born();
            float burn = Mth.clamp(1.0F - age / 75.0F, 0.0F, 1.0F);
            burn = burn * burn * scarAlpha(c, ticks) * (0.75F + 0.25F * Mth.sin(ticks * 0.3F + c.x() * 0.7F + c.z() * 0.5F));
            // Boosted by the glow gain and capped at 1; very faint columns are skipped.
            float lit = Math.min(1.0F, GlowLayers.boost(burn) * gain());
            if (lit <= 0.02F) continue;
            float lum = tint(false, lit), out = alphaOf(false, lit);
            // The glow quad sits 0.04 above the top, just over the decal, and is always
            // full-bright.
            groundQuad(glow, abs, (float) (c.x() - translate.x), (float) (c.top() - translate.y) + 0.04F, (float) (c.z() - translate.z), (c.x() & 3) / 4.0F, (c.z() & 3) / 4.0F, 0.25F, tint[0] * lum, tint[1] * lum, tint[2] * lum, out, FULL_BRIGHT);
        }
    }

    /** Flying block rubble, extrapolated by velocity and spin, shrinking away at the end of its life. */
    private void drawRubble(HollowPurpleEntity ball, Vec3 translate, float ticks, PoseStack pose, MultiBufferSource buffers) {
        List<HollowPurpleScar.Rubble> pieces = ball.view().scar.rubble;
        if (pieces.isEmpty()) return;
        // Since ticks is tickCount plus the partial tick, this recovers the partial tick used to
        // extrapolate each piece.
        float sub = ticks - ball.tickCount; // partial tick
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        for (HollowPurpleScar.Rubble b : pieces) {
            float age = ticks - b.born;
            // Pieces whose birth lies ahead of the current tick are not drawn yet.
            if (age < 0.0F) continue;
            // Size eases to zero over the last 25 ticks of a piece's life; pieces below 0.02 are
            // skipped.
            float size = b.size * (1.0F - HollowPurplePose.smooth(age, b.life - 25, b.life));
            if (size <= 0.02F) continue;
            pose.pushPose();
            // Position and spin are advanced by velocity × partial tick, so pieces move smoothly
            // between ticks.
            pose.translate(b.x + b.velocityX * sub - translate.x, b.y + b.velocityY * sub - translate.y, b.z + b.velocityZ * sub - translate.z);
            pose.mulPose(Axis.YP.rotationDegrees(b.rotationY + b.spinY * sub));
            pose.mulPose(Axis.XP.rotationDegrees(b.rotationX + b.spinX * sub));
            pose.mulPose(Axis.ZP.rotationDegrees(b.rotationZ + b.spinZ * sub));
            pose.scale(size, size, size);
            pose.translate(-0.5D, -0.5D, -0.5D); // renderSingleBlock draws the 0..1 block
            int light = LevelRenderer.getLightColor(ball.level(),
                BlockPos.containing(b.x, b.y + 0.3D, b.z));
            blocks.renderSingleBlock(b.state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    /** Fades in over 3 ticks, holds until 55% of the column's life, then fades out; scaled by strength. */
    private static float scarAlpha(HollowPurpleScar.Column c, float ticks) {
        // With life 100, the hold lasts to age 55; at age 77.5 the fade is 1 − 22.5/45 = 0.5; at
        // age 1.5 the fade-in ramp is 0.5. Before birth the alpha is 0.
        float age = ticks - c.born();
        if (age < 0.0F) return 0.0F;
        float hold = c.life() * 0.55F;
        float fade;
        if (age < hold) fade = 1.0F;
        else fade = 1.0F - (age - hold) / (c.life() - hold);
        return Mth.clamp(fade, 0.0F, 1.0F) * Math.min(1.0F, age / 3.0F) * c.strength();
    }

    /**
     * A one-block square from (x, z) to (x+1, z+1) with an upward normal, sampling a du-sized
     * square of texture starting at (u, v). It has only one face.
     */
    private static void groundQuad(VertexConsumer c, PoseStack.Pose p,
                                   float x, float y, float z, float u, float v, float du, float r, float g, float b, float a, int light) {
        VertexHelper.vertex(c, p, x, y, z, u, v, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, p, x, y, z + 1.0F, u, v + du, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, p, x + 1.0F, y, z + 1.0F, u + du, v + du, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, p, x + 1.0F, y, z, u + du, v, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
    }

    // ------------------------------------------------------------------
    // Impact
    // ------------------------------------------------------------------

    private void drawImpact(HollowPurpleEntity ball, HollowPurpleShape shape, float since, float ticks, Vec3 translate, PoseStack pose, MultiBufferSource buffers) {
        // With both settings off, nothing is drawn in this phase, not even scars and rubble.
        if (!ClientConfig.hollowPurpleImpact() && !ClientConfig.hollowPurpleAftermath()) return;

        HollowPurpleStyle.Quality quality = HollowPurpleStyle.quality();
        float[] purple = HollowPurpleStyle.purple();
        float[] bright = HollowPurpleStyle.hot(purple, 0.7F);
        // Every impact size scales from the blast radius.
        float reach = shape.blastRadius;
        float boost = ShaderCompat.shadersOn() ? 1.5F : 1.0F;

        drawScars(ball, translate, ticks, pose, buffers);
        drawRubble(ball, translate, ticks, pose, buffers);

        if (ClientConfig.hollowPurpleImpact() && since < shape.flash) {
            // t is progress through the flash; grow eases out over 7 ticks, so at since 3.5 it is
            // 0.75.
            float t = since / shape.flash, grow = 1.0F - (1.0F - Mth.clamp(since / 7.0F, 0.0F, 1.0F)) * (1.0F - Mth.clamp(since / 7.0F, 0.0F, 1.0F));
            // The blast sphere grows quickly, then collapses in the second half of the flash.
            float collapse = HollowPurplePose.smooth(t, 0.45F, 1.0F);
            // The sphere follows grow, then shrinks by the square of collapse once collapse rises late
            // in the flash.
            float size = reach * 0.85F * grow * (1.0F - collapse * collapse);
            float fade = 1.0F - HollowPurplePose.smooth(t, 0.55F, 1.0F);
            // Layers are pushed toward the camera by increasing offsets: halo 0.05, flare 0.25,
            // rays 0.4, core halo 0.5, waves 0.75 to 1.25. This orders them front to back.
            halo(buffers, pose, towardCamera(Vec3.ZERO, 0.05F), reach * 3.2F * (0.5F + 0.5F * grow), purple, fade * 0.8F * boost);
            Vec3 along = towardCamera(Vec3.ZERO, 0.25F);
            GlowLayers.flash(buffers, FLARE, c -> billboard(c, pose, along, reach * 2.4F * (0.4F + 0.6F * grow), WHITE, fade * boost));
            // Five streaks 36° apart during the first 60% of the flash, fading linearly and
            // turning 2° per tick.
            if (t < 0.6F) rays(buffers, pose, towardCamera(Vec3.ZERO, 0.4F), reach * 2.8F, purple, (1.0F - t / 0.6F) * 0.8F * boost, 5, since * 2.0F);

            if (size > 0.1F) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(since * 5.0F));
                // The purple blast sphere turns 5° per tick, and its glow is drawn without depth.
                sphere(buffers.getBuffer(GlowLayers.glow(MARBLE_GLOW)), pose, size, since * 0.01F, bright, 0.9F * fade, false, quality.rows, quality.columns);
                pose.popPose();
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(-since * 8.0F));
                pose.mulPose(Axis.XP.rotationDegrees(40.0F));
                // A smaller white core, counter-rotating inside.
                sphere(buffers.getBuffer(GlowLayers.glow(MARBLE_GLOW)), pose, size * 0.7F, -since * 0.014F, WHITE, 0.9F * fade, false, quality.rows, quality.columns);
                pose.popPose();
                halo(buffers, pose, towardCamera(Vec3.ZERO, 0.5F), size * 2.2F, WHITE, fade * boost);
            }

            if (ClientConfig.hollowPurpleShockwaves()) {
                // Three waves, four ticks apart.
                for (int i = 0; i < 3; i++) {
                    // Each wave lives 22 ticks from its own start.
                    float age = since - i * 4;
                    if (age < 0.0F || age > 22.0F) continue;
                    // The radius eases from 0.5 to 1.6 blast radii, 15% larger per later wave; at
                    // wu 0.5 the first wave is 1.325 radii. The fade is the square of the life
                    // left.
                    float wu = age / 22.0F, radius = reach * (0.5F + 1.1F * (1.0F - (1.0F - wu) * (1.0F - wu))) * (1.0F + 0.15F * i), fadeW = (1.0F - wu) * (1.0F - wu);
                    Vec3 at = towardCamera(Vec3.ZERO, 0.75F + 0.25F * i);
                    // Billboard size is the full width, so the radius is doubled.
                    GlowLayers.flash(buffers, WAVE, c -> billboard(c, pose, at, radius * 2.0F, purple, fadeW * 0.9F * boost));
                }
                // A horizontal ring expanding along the ground.
                float wu = Mth.clamp(since / 26.0F, 0.0F, 1.0F), fadeR = (1.0F - wu) * (1.0F - wu);
                pose.pushPose();
                // A quarter turn about X lays the disc's XY plane flat on the ground. Its
                // half-width eases from 0.3 to 1.7 blast radii.
                pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                disc(buffers.getBuffer(GlowLayers.glow(RING)), pose, reach * (0.3F + 1.4F * (1.0F - (1.0F - wu) * (1.0F - wu))), bright, fadeR, false);
                pose.popPose();
            }

            if (ClientConfig.hollowPurpleLightning() && since < 14.0F) {
                // Four more bolts than usual, with a seed offset of 400 so they differ from other
                // bolts. They start at 0.6 of the sphere's size, so once the sphere has collapsed
                // they start at the centre.
                bolts(pose, buffers, Vec3.ZERO, size * 0.6F, reach * 1.0F, quality.bolts + 4, (long) (since * 0.5F) + 400L, purple, 0.22F, 1.0F - since / 14.0F);
            }
        }

        // A dim, pulsing glow that lingers after the flash.
        if (ClientConfig.hollowPurpleAftermath() && since > shape.flash * 0.4F) {
            // Starting at 40% of the flash, the glow overlaps the flash's end, then fades over
            // shape.aftermath ticks after the flash, pulsing between 0.85 and 1.0.
            float fade = 1.0F - HollowPurplePose.smooth(since, shape.flash, shape.flash + shape.aftermath);
            float beat = 0.85F + 0.15F * Mth.sin(since * 0.25F);
            halo(buffers, pose, towardCamera(Vec3.ZERO, 0.05F), reach * 1.5F, purple, 0.3F * fade * beat * boost);
        }
    }

    // ------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------

    /**
     * {@code count} jagged lightning bolts around {@code origin}, running from distance
     * {@code from} to {@code to}. The offsets come from a seeded random, so the bolts change with
     * the seed rather than every frame.
     */
    private void bolts(PoseStack pose, MultiBufferSource buffers, Vec3 origin, float from, float to, int count, long seed, float[] tint, float thickness, float alpha) {
        // No bolts and no random draws when the count is zero or the alpha is too faint.
        if (count <= 0 || alpha <= 0.01F) return;
        // The same seed gives the same sequence, so the bolts repeat exactly until the caller's
        // seed changes.
        Random random = new Random(seed * 31L + 7L);
        List<List<Vec3>> lightning = new ArrayList<>();
        for (int b = 0; b < count; b++) {
            Vec3 forward = randomDirection(random);
            // Builds a frame around each bolt's direction, swapping the reference axis when the
            // direction is nearly vertical.
            Vec3 across = forward.cross(Math.abs(forward.y) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
            Vec3 out = forward.cross(across);
            float span = to - from;
            int segments = 6;
            List<Vec3> bolt = new ArrayList<>();
            for (int i = 0; i <= segments; i++) {
                float step = (float) i / segments;
                // Sideways drift is 0 at the first point, so every bolt starts exactly at distance
                // from. It is 16% of the span, tapering to 11.2% at the tip; with span 2, the
                // second point may stray 0.304.
                double drift = i == 0 ? 0.0D : span * 0.16D * (1.0D - step * 0.3D);
                // Two random values are consumed per point, even at i 0, so changing the point
                // count or order changes every later bolt.
                Vec3 point = origin.add(forward.scale(from + span * step)).add(across.scale((random.nextDouble() - 0.5D) * 2.0D * drift)).add(out.scale((random.nextDouble() - 0.5D) * 2.0D * drift));
                bolt.add(point);
            }
            lightning.add(bolt);
        }
        VertexConsumer c = buffers.getBuffer(GlowLayers.glow(BOLT));
        for (List<Vec3> bolt : lightning) {
            // Two passes: a thick strip in the tint, then a thinner core in a hotter shade,
            // neither fading along its length.
            ribbonInto(c, pose, bolt, thickness, thickness * 0.5F, tint, alpha, false);
            ribbonInto(c, pose, bolt, thickness * 0.4F, thickness * 0.2F, HollowPurpleStyle.hot(tint, 0.8F), alpha, false);
        }
    }

    /** A uniform random unit vector from one seeded source. */
    private static Vec3 randomDirection(Random r) {
        // A uniform angle and a uniform height in [−1, 1] spread directions evenly over the
        // sphere.
        double a = r.nextDouble() * Math.PI * 2.0D;
        double y = r.nextDouble() * 2.0D - 1.0D;
        double flat = Math.sqrt(1.0D - y * y);
        return new Vec3(Math.cos(a) * flat, y, Math.sin(a) * flat);
    }

    /** A camera-facing ribbon along {@code points}, fading toward its end. */
    private void ribbon(VertexConsumer c, PoseStack pose, List<Vec3> points, float widthStart, float widthEnd, float[] tint, float alpha) {
        // Same strip as ribbonInto, with alpha fading along the points.
        ribbonInto(c, pose, points, widthStart, widthEnd, tint, alpha, true);
    }

    /** Double-sided camera-facing strip along {@code points}, with width lerped from start to end. */
    private void ribbonInto(VertexConsumer c, PoseStack pose, List<Vec3> points, float widthStart, float widthEnd, float[] tint, float alpha, boolean fade) {
        // Alpha is boosted by the glow gain and capped at 1; fewer than two points or near-zero
        // alpha draws nothing.
        float a = Math.min(1.0F, GlowLayers.boost(alpha) * gain()), out = alphaOf(false, a);
        if (a <= 0.001F || points.size() < 2) return;
        float lum = tint(false, a);
        float r = tint[0] * lum, g = tint[1] * lum, bchan = tint[2] * lum;
        PoseStack.Pose abs = pose.last();
        int n = points.size() - 1;
        for (int i = 0; i < n; i++) {
            Vec3 p0 = points.get(i), p1 = points.get(i + 1);
            Vec3 segment = p1.subtract(p0);
            // Zero-length segments are skipped, since they have no direction.
            if (segment.lengthSqr() < 1.0e-8D) continue;
            Vec3 middle = p0.add(p1).scale(0.5D);
            // The side vector is perpendicular to both the segment and the line to the camera, so
            // the strip faces the viewer; segments pointing straight at the camera are skipped.
            Vec3 side = segment.cross(this.eye.subtract(middle));
            if (side.lengthSqr() < 1.0e-10D) continue;
            side = side.normalize();
            // Width is interpolated per point and halved to a half-width: with n 4, start 0.2 and
            // end 0.04, point 1 gets 0.16 × 0.5 = 0.08.
            float w0 = Mth.lerp((float) i / n, widthStart, widthEnd) * 0.5F;
            float w1 = Mth.lerp((float) (i + 1) / n, widthStart, widthEnd) * 0.5F;
            // With fade on, alpha falls linearly from 1 at the first point to 0 at the last.
            float a0 = fade ? 1.0F - (float) i / n : 1.0F, a1 = fade ? 1.0F - (float) (i + 1) / n : 1.0F;
            // u advances 0.5 per segment, so the texture repeats every two segments.
            float u0 = i * 0.5F, u1 = (i + 1) * 0.5F;
            Vec3 l0 = p0.add(side.scale(w0)), r0 = p0.subtract(side.scale(w0));
            Vec3 l1 = p1.add(side.scale(w1)), r1 = p1.subtract(side.scale(w1));
            // Each segment emits one quad, then the same quad in reverse winding, so it shows from
            // both sides.
            vertex(c, abs, l0, u0, 0.0F, r, g, bchan, out * a0);
            vertex(c, abs, r0, u0, 1.0F, r, g, bchan, out * a0);
            vertex(c, abs, r1, u1, 1.0F, r, g, bchan, out * a1);
            vertex(c, abs, l1, u1, 0.0F, r, g, bchan, out * a1);
            vertex(c, abs, l1, u1, 0.0F, r, g, bchan, out * a1);
            vertex(c, abs, r1, u1, 1.0F, r, g, bchan, out * a1);
            vertex(c, abs, r0, u0, 1.0F, r, g, bchan, out * a0);
            vertex(c, abs, l0, u0, 0.0F, r, g, bchan, out * a0);
        }
    }

    /**
     * Every ribbon vertex is full-bright, with an upward normal.
     */
    private static void vertex(VertexConsumer c, PoseStack.Pose p, Vec3 at, float u, float v, float r, float g, float b, float a) {
        VertexHelper.vertex(c, p, (float) at.x, (float) at.y, (float) at.z, u, v, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /** A double-sided UV sphere; {@code rotation} shifts the texture horizontally. */
    private static void sphere(VertexConsumer c, PoseStack pose, float radius, float rotation,
                               float[] tint, float alpha, boolean writeDepth, int rows, int columns) {
        // Depth-writing spheres keep their raw alpha; glow spheres are boosted by the glow gain
        // and capped at 1.
        float a = writeDepth ? alpha : Math.min(1.0F, GlowLayers.boost(alpha) * gain()), out = alphaOf(writeDepth, a);
        if (a <= 0.001F || radius <= 0.02F) return;
        PoseStack.Pose abs = pose.last();
        float lum = tint(writeDepth, a);
        float r = tint[0] * lum, g = tint[1] * lum, bchan = tint[2] * lum;
        for (int row = 0; row < rows; row++) {
            // Rows run from pitch −π/2 to π/2, so v 0 is the bottom pole; rotation shifts every u
            // to scroll the texture around the sphere.
            float p0 = Mth.lerp((float) row / rows, -Mth.HALF_PI, Mth.HALF_PI);
            float p1 = Mth.lerp((float) (row + 1) / rows, -Mth.HALF_PI, Mth.HALF_PI);
            float v0 = (float) row / rows, v1 = (float) (row + 1) / rows;
            for (int col = 0; col < columns; col++) {
                float t0 = Mth.TWO_PI * col / columns, t1 = Mth.TWO_PI * (col + 1) / columns;
                float u0 = (float) col / columns + rotation, u1 = (float) (col + 1) / columns + rotation;
                // Each cell emits its quad and then the reversed quad, making the sphere visible
                // from inside and out.
                sphereVertex(c, abs, radius, p0, t0, u0, v0, r, g, bchan, out);
                sphereVertex(c, abs, radius, p1, t0, u0, v1, r, g, bchan, out);
                sphereVertex(c, abs, radius, p1, t1, u1, v1, r, g, bchan, out);
                sphereVertex(c, abs, radius, p0, t1, u1, v0, r, g, bchan, out);
                sphereVertex(c, abs, radius, p0, t1, u1, v0, r, g, bchan, out);
                sphereVertex(c, abs, radius, p1, t1, u1, v1, r, g, bchan, out);
                sphereVertex(c, abs, radius, p1, t0, u0, v1, r, g, bchan, out);
                sphereVertex(c, abs, radius, p0, t0, u0, v0, r, g, bchan, out);
            }
        }
    }

    private static void sphereVertex(VertexConsumer c, PoseStack.Pose p, float radius, float pitch, float yaw, float u, float v, float r, float g, float b, float a) {
        // Standard spherical coordinates: the pitch sets the height and the ring radius, and the
        // yaw places the point on that ring.
        float ring = Mth.cos(pitch) * radius;
        VertexHelper.vertex(c, p, Mth.cos(yaw) * ring, Mth.sin(pitch) * radius, Mth.sin(yaw) * ring, u, v, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /** A double-sided square in the pose's XY plane, {@code radius} from centre to edge. */
    private static void disc(VertexConsumer c, PoseStack pose, float radius, float[] tint, float alpha, boolean writeDepth) {
        // Alpha handling matches sphere; faint or tiny discs draw nothing.
        float a = writeDepth ? alpha : Math.min(1.0F, GlowLayers.boost(alpha) * gain()), out = alphaOf(writeDepth, a);
        if (a <= 0.001F || radius <= 0.02F) return;
        PoseStack.Pose abs = pose.last();
        float lum = tint(writeDepth, a);
        float r = tint[0] * lum, g = tint[1] * lum, bchan = tint[2] * lum;
        // The front face has normal +Z with UVs covering the whole texture once.
        VertexHelper.vertex(c, abs, -radius, -radius, 0.0F, 0.0F, 1.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, 1.0F);
        VertexHelper.vertex(c, abs, radius, -radius, 0.0F, 1.0F, 1.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, 1.0F);
        VertexHelper.vertex(c, abs, radius, radius, 0.0F, 1.0F, 0.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, 1.0F);
        VertexHelper.vertex(c, abs, -radius, radius, 0.0F, 0.0F, 0.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, 1.0F);
        // The other face, for when the ring is seen from underneath.
        VertexHelper.vertex(c, abs, -radius, radius, 0.0F, 0.0F, 0.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, -1.0F);
        VertexHelper.vertex(c, abs, radius, radius, 0.0F, 1.0F, 0.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, -1.0F);
        VertexHelper.vertex(c, abs, radius, -radius, 0.0F, 1.0F, 1.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, -1.0F);
        VertexHelper.vertex(c, abs, -radius, -radius, 0.0F, 0.0F, 1.0F, r, g, bchan, out, FULL_BRIGHT, 0.0F, 0.0F, -1.0F);
    }

    private void overlay(MultiBufferSource buffers, ResourceLocation texture, GlowLayers.Draw draw) {
        // Every overlay draws through the glow layer for its texture; the callback writes the
        // billboard into that buffer.
        draw.into(buffers.getBuffer(GlowLayers.glow(texture)));
    }

    /** Dims the merge wave under shader packs. */
    private static float ringGain() {
        return ShaderCompat.shadersOn() ? 0.3F : 1.0F;
    }

    private void halo(MultiBufferSource buffers, PoseStack pose, Vec3 at, float size, float[] tint, float intensity) {
        // Under shader packs halos are drawn smaller and fainter.
        boolean cheap = ShaderCompat.shadersOn();
        // Under shaders the size is 30% and the intensity 55% of what was asked.
        float s = cheap ? size * 0.3F : size;
        float k = cheap ? intensity * 0.55F : intensity;
        overlay(buffers, GLOW, c -> billboard(c, pose, at, s, tint, k));
    }

    /** {@code count} streaks spread evenly over half a turn, rotated by {@code turn} degrees. */
    private void rays(MultiBufferSource buffers, PoseStack pose, Vec3 at, float size, float[] tint, float strength, int count, float turn) {
        for (int i = 0; i < count; i++) {
            // Spacing is 180°/count, so 5 rays sit 36° apart, all offset by turn.
            float rotation = turn + 180.0F * i / count;
            GlowLayers.flash(buffers, STREAK, c -> billboardRolled(c, pose, at, size, rotation, tint, strength));
        }
    }

    /**
     * Same as billboard, plus a roll about the view axis before the quad is drawn.
     */
    private void billboardRolled(VertexConsumer c, PoseStack pose, Vec3 at, float size, float rotation, float[] tint, float strength) {
        if (size <= 0.01F) return;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(rotation));
        quad(c, pose, size, tint, strength);
        pose.popPose();
    }

    /** A flat camera-facing quad. */
    private void billboard(VertexConsumer c, PoseStack pose, Vec3 at, float size, float[] tint, float intensity) {
        if (size <= 0.01F) return;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Rotating by the camera orientation puts the quad in the screen plane; the extra half
        // turn about Y flips it to face the viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        quad(c, pose, size, tint, intensity);
        pose.popPose();
    }

    /** The vertices of every flat billboard, both faces. */
    private static void quad(VertexConsumer c, PoseStack pose, float size, float[] tint, float intensity) {
        // Boosted intensity is capped at 1; alpha is taken from it before the early exit for
        // near-zero intensity.
        intensity = Math.min(1.0F, GlowLayers.boost(intensity) * gain());
        float a = alphaOf(false, intensity);
        if (intensity <= 0.001F) return;
        PoseStack.Pose abs = pose.last();
        // size is the full width, so each corner sits half of it from the centre.
        float half = size * 0.5F;
        float lum = tint(false, intensity);
        float r = tint[0] * lum, g = tint[1] * lum, b = tint[2] * lum;
        // Front face, then the same four corners reversed, so the billboard shows from behind too.
        VertexHelper.vertex(c, abs, -half, -half, 0.0F, 0.0F, 1.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, half, -half, 0.0F, 1.0F, 1.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, half, half, 0.0F, 1.0F, 0.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, -half, half, 0.0F, 0.0F, 0.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, -half, half, 0.0F, 0.0F, 0.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, half, half, 0.0F, 1.0F, 0.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, half, -half, 0.0F, 1.0F, 1.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(c, abs, -half, -half, 0.0F, 0.0F, 1.0F, r, g, b, a, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Colour multiplier for a vertex. Solid geometry is dimmed for certain shader packs; glowing
     * geometry carries its intensity in the colour unless a shader pack other than Bliss is on.
     */
    private static float tint(boolean writeDepth, float intensity) {
        // Depth-writing geometry uses 0.5 for packs matched by the first two name checks, 0.7 when
        // shine() holds, and full colour otherwise.
        if (writeDepth) {
            return ShaderCompat.packNameHas("bsl")
                || ShaderCompat.packNameHas("makeup") ? 0.5F : shine() ? 0.7F : 1.0F;
        }
        // Without shaders, intensity darkens the colour and alphaOf also uses it as alpha. Under
        // other packs the colour stays full and only alpha carries it. Under the bliss() pack the
        // colour carries it and alpha is 1.
        return ShaderCompat.shadersOn() && !bliss() ? 1.0F : intensity;
    }

    private static boolean shine() {
        // True only with shaders on and a pack name matching one of three strings.
        return ShaderCompat.shadersOn()
            && (ShaderCompat.packNameHas("bsl") || ShaderCompat.packNameHas("makeup") || ShaderCompat.packNameHas("solas"));
    }

    /** Alpha for a vertex: glowing geometry under Bliss is fully opaque, everything else uses the intensity. */
    private static float alphaOf(boolean writeDepth, float intensity) {
        return !writeDepth && bliss() ? 1.0F : intensity;
    }

    /** Overall glow strength: 1 in the depth pass, otherwise the configured glow, scaled per pack under shaders. */
    private static float gain() {
        // When the glow layers report the depth pass, gain is a flat 1, so the configured glow
        // cannot thin the depth spheres.
        if (GlowLayers.depthPass()) return 1.0F;
        if (!ShaderCompat.shadersOn())
            return (float) ClientConfig.hollowPurpleGlow();
        return packGain() * (float) ClientConfig.shaderGlow();
    }

    private static float packGain() {
        // The first match wins: a name caught by the first two checks never reaches shine(), so in
        // practice only the third name in shine() gets 0.8.
        if (ShaderCompat.packNameHas("bsl")) return 0.35F;
        if (ShaderCompat.packNameHas("makeup")) return 0.5F;
        if (shine()) return 0.8F;
        if (ShaderCompat.packNameHas("complementary")
            || ShaderCompat.packNameHas("rethinking")) return 1.4F;
        return 1.0F;
    }

    private static boolean bliss() {
        // Only the pack name is checked, not whether shaders are on; tint and alphaOf both depend
        // on this result.
        return ShaderCompat.packNameHas("bliss");
    }
}
