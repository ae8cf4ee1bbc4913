/*
 * Draws a Kamehameha by its age on the shape's timeline: the growing charge orb at the hip, then
 * the beam from the muzzle along the aim out to the wavefront, widened by the swell and faded over
 * the fade ticks, with a glow at muzzle and head. Under it lies the ground that KamehamehaVisuals
 * samples into the entity: the trench strips and the blast disc of columns at blastAt, scorched and
 * glowing while hot, with their rocks, all fading out over the aftermath.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.Crater;
import com.oblelin.entity.KamehamehaEntity;
import com.oblelin.entity.KamehamehaShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Render hands itself to Later.take first; when that returns true this call draws nothing, and the
 * lambda it was given re-enters render with another pose and buffer source. While charging, only
 * two camera-facing glows are drawn at the pose origin. Afterwards drawGround and drawBeam both
 * treat the pose origin as the entity's position, and ground cells are placed by subtracting the
 * interpolated entity position from their world coordinates. In the shader shadow pass, only the
 * rocks are drawn; glows, scorch and beam are skipped. Every glow alpha passes through
 * GlowLayers.boost, and its colour is scaled by that alpha.
 */
public class KamehamehaRenderer extends EntityRenderer<KamehamehaEntity> {
    private static final ResourceLocation BEAM = tex("beam");
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation SCORCH = tex("scorch");
    private static final ResourceLocation RUBBLE = tex("rubble");

    /**
     * Colours run from 0 to 1 and are multiplied by alpha before writing, so faint parts also
     * darken.
     */
    private static final float[] CORE = {0.85F, 0.95F, 1.0F};
    private static final float[] BLUE = {0.25F, 0.6F, 1.0F};
    /**
     * Packed light with block and sky light both at their maximum.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int SIDES = 12;

    public KamehamehaRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    private static ResourceLocation tex(String name) {
        return ObleLinCommon.id("textures/entity/kamehameha/" + name + ".png");
    }

    /** The beam and its trench reach far beyond the entity's box, so it is never culled. */
    @Override
    public boolean shouldRender(KamehamehaEntity beam, Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(KamehamehaEntity beam) {
        return BEAM;
    }

    @Override
    public void render(KamehamehaEntity beam, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Charging ignores lifetime, because age counts from spawn through the whole charge.
        if (Later.take(beam, pose, (p, b) -> this.render(beam, yaw, partial, p, b, light))) return;
        KamehamehaShape shape = beam.getShape();
        float age = beam.tickCount + partial;
        boolean shadowed = ShaderCompat.isShadowPass();
        if (!beam.isCharging() && age > shape.lifetime()) return;
        pose.pushPose();
        if (beam.isCharging()) {
            if (!shadowed) {
                // With 20 charge ticks and age 10, charge is 0.5, so the base size is 0.3 + 0.45 =
                // 0.75, pulsing by up to 8%.
                float charge = Mth.clamp(age / beam.getChargeTicks(), 0.0F, 1.0F);
                float size = (0.3F + 0.9F * charge) * (1.0F + 0.08F * Mth.sin(age * 1.7F));
                // The wide blue halo goes in first, then the brighter core on top of it.
                billboard(buffers.getBuffer(GlowLayers.glow(GLOW)), pose, Vec3.ZERO, size * 2.6F, BLUE, 0.5F + 0.4F * charge);
                billboard(buffers.getBuffer(GlowLayers.glow(GLOW)), pose, Vec3.ZERO, size, CORE, 0.9F);
            }
        } else {
            drawGround(beam, shape, age, partial, pose, buffers, shadowed);
            // The beam stops at fadeEnd, while the ground keeps drawing through the aftermath
            // until lifetime.
            if (!shadowed && age < shape.fadeEnd()) drawBeam(beam, shape, age, pose, buffers);
        }
        pose.popPose();
    }

    /** The beam tube, an inner core and an outer sheath, with muzzle and head glows. */
    private void drawBeam(KamehamehaEntity beam, KamehamehaShape shape, float age, PoseStack pose, MultiBufferSource buffers) {
        // Fade holds at 1 until beamEnd and then falls linearly over FADE ticks; with FADE 10,
        // five ticks past beamEnd gives 0.5.
        float fade = age < shape.beamEnd() ? 1.0F : 1.0F - (age - shape.beamEnd()) / KamehamehaShape.FADE;
        float reach = shape.head(age, beam.getReach());
        // As fade reaches 0, the radius shrinks to 40% of its swollen size.
        float radius = shape.radius * shape.swelling(age) * (0.4F + 0.6F * fade);
        Vec3 aim = beam.getAim();
        VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(BEAM));
        // Very short beams draw no tube, only the two flares.
        if (reach > 0.05F) {
            tube(glow, pose.last(), aim, reach, radius, BLUE, 0.55F * fade, age * 0.05F);
            // The core is half as wide as the sheath and scrolls about twice as fast, so the two
            // textures drift against each other.
            tube(glow, pose.last(), aim, reach, radius * 0.5F, CORE, 0.95F * fade, age * 0.11F);
        }
        VertexConsumer flare = buffers.getBuffer(GlowLayers.glow(GLOW));
        billboard(flare, pose, Vec3.ZERO, radius * 2.4F, CORE, 0.8F * fade);
        // One flare sits at the muzzle, the pose origin; the other sits at the wavefront, reach
        // blocks along the aim.
        billboard(flare, pose, aim.scale(reach), radius * 3.2F, BLUE, 0.7F * fade);
    }

    /** The trench strips and blast columns, scorched and glowing, with their rocks. */
    private void drawGround(KamehamehaEntity beam, KamehamehaShape shape, float age, float partial,
                            PoseStack pose, MultiBufferSource buffers, boolean shadowed) {
        Crater trench = beam.trench;
        // Without a sampled trench, nothing is drawn, not even rocks.
        if (trench == null) return;
        // Interpolating the same way as the entity's pose keeps the ground fixed in the world
        // between ticks.
        double ox = Mth.lerp(partial, beam.xOld, beam.getX());
        double oy = Mth.lerp(partial, beam.yOld, beam.getY());
        double oz = Mth.lerp(partial, beam.zOld, beam.getZ());
        // Stay holds at 1 until 55% of the aftermath is over, then eases to 0 at lifetime; hot
        // starts easing down at beamEnd and reaches 0 at 35% of the aftermath, and is never above
        // stay.
        float stay = 1.0F - smooth(age, shape.fadeEnd() + shape.aftermath * 0.55F, shape.lifetime());
        float hot = stay * (1.0F - smooth(age, shape.beamEnd(), shape.fadeEnd() + shape.aftermath * 0.35F));
        PoseStack.Pose last = pose.last();
        if (!shadowed && stay > 0.0F) {
            VertexConsumer scorch = buffers.getBuffer(RenderType.entityTranslucent(SCORCH));
            for (Crater.Strip s : trench.strips) {
                // The lift keeps the scorch off the block top it lies on; the glow below sits
                // higher still, so it draws over the scorch.
                ground(scorch, last, s.x() - ox, s.top() - oy + 0.015, s.z() - oz, 1.0F, 1.0F, 1.0F, stay * s.depth(), s.light());
            }
            for (Crater.Column c : trench.columns) {
                ground(scorch, last, c.x() - ox, c.top() - oy + 0.015, c.z() - oz, 1.0F, 1.0F, 1.0F, stay * near(beam, c.x(), c.z()), c.light());
            }
            if (hot > 0.0F) {
                VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(GLOW));
                for (Crater.Strip s : trench.strips) {
                    // Glow is strongest on the trench's centre line; for example, hot 1, depth 0.8
                    // and across 0.5 give 0.4 before the boost.
                    float a = GlowLayers.boost(hot * s.depth() * (1.0F - Math.abs(s.across())));
                    if (a > 0.01F) ground(glow, last, s.x() - ox, s.top() - oy + 0.025, s.z() - oz, BLUE[0] * a, BLUE[1] * a, BLUE[2] * a, a, FULL_BRIGHT);
                }
                for (Crater.Column c : trench.columns) {
                    float a = GlowLayers.boost(hot * near(beam, c.x(), c.z()));
                    if (a > 0.01F) ground(glow, last, c.x() - ox, c.top() - oy + 0.025, c.z() - oz, BLUE[0] * a, BLUE[1] * a, BLUE[2] * a, a, FULL_BRIGHT);
                }
            }
        }
        // Over the last 30 ticks, each rock sinks by up to 1.3 times its size.
        float sink = smooth(age, shape.lifetime() - 30, shape.lifetime());
        VertexConsumer rock = buffers.getBuffer(RenderType.entityCutoutNoCull(RUBBLE));
        for (Crater.Rock r : trench.rocks) {
            pose.pushPose();
            // Rocks are turned by yaw, then pitch, then roll, then squashed to 70% height.
            pose.translate(r.x() - ox, r.y() - oy - sink * r.size() * 1.3F, r.z() - oz);
            pose.mulPose(Axis.YP.rotationDegrees(r.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees(r.pitch()));
            pose.mulPose(Axis.ZP.rotationDegrees(r.roll()));
            pose.scale(r.size(), r.size() * 0.7F, r.size());
            Cubes.cube(rock, pose.last(), r.light());
            pose.popPose();
        }
    }

    /** 1 at blastAt, falling to 0 at the edge of the blast disc. */
    private static float near(KamehamehaEntity beam, int x, int z) {
        // With no blast point or a zero size, columns get neither scorch nor glow.
        if (beam.blastAt == null || beam.blastSize <= 0.0F) return 0.0F;
        // Distance is measured in XZ from the cell's centre; at 2 blocks from blastAt with
        // blastSize 4, the result is 0.5.
        double d = Math.sqrt(Mth.square(x + 0.5 - beam.blastAt.x) + Mth.square(z + 0.5 - beam.blastAt.z));
        return Mth.clamp(1.0F - (float) d / beam.blastSize, 0.0F, 1.0F);
    }

    /** A tube of SIDES faces from the origin along the unit aim, its texture scrolling by v. */
    private static void tube(VertexConsumer buf, PoseStack.Pose pose, Vec3 aim, float length, float r, float[] rgb, float alpha, float v) {
        alpha = GlowLayers.boost(alpha);
        if (alpha <= 0.001F) return;
        // A seed nearly parallel to the aim would give a degenerate cross product, so straight-up
        // or straight-down beams use the X axis instead.
        Vec3 seed = Math.abs(aim.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = aim.cross(seed).normalize();
        // With a unit aim, u and w are unit and perpendicular, so every side lies at exactly r
        // from the axis.
        Vec3 w = aim.cross(u);
        Vec3 end = aim.scale(length);
        float cr = rgb[0] * alpha, cg = rgb[1] * alpha, cb = rgb[2] * alpha;
        for (int i = 0; i < SIDES; i++) {
            float a0 = i * Mth.TWO_PI / SIDES, a1 = (i + 1) * Mth.TWO_PI / SIDES;
            Vec3 d0 = u.scale(Mth.cos(a0) * r).add(w.scale(Mth.sin(a0) * r));
            Vec3 d1 = u.scale(Mth.cos(a1) * r).add(w.scale(Mth.sin(a1) * r));
            // U wraps once around the tube; V repeats every 8 blocks along it, and the caller's v
            // offset makes it scroll with age.
            float u0 = (float) i / SIDES, u1 = (float) (i + 1) / SIDES;
            vertex(buf, pose, d0, u0, v, cr, cg, cb, alpha);
            vertex(buf, pose, d1, u1, v, cr, cg, cb, alpha);
            vertex(buf, pose, d1.add(end), u1, v + length / 8.0F, cr, cg, cb, alpha);
            vertex(buf, pose, d0.add(end), u0, v + length / 8.0F, cr, cg, cb, alpha);
        }
    }

    /** A camera-facing square of the given size centred on at. */
    private void billboard(VertexConsumer buf, PoseStack pose, Vec3 at, float size, float[] rgb, float alpha) {
        alpha = GlowLayers.boost(alpha);
        if (alpha <= 0.001F) return;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // The rotation comes after the translate, so the square turns about its own centre rather
        // than the origin.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        PoseStack.Pose last = pose.last();
        float h = size * 0.5F, cr = rgb[0] * alpha, cg = rgb[1] * alpha, cb = rgb[2] * alpha;
        VertexHelper.vertex(buf, last, -h, -h, 0, 0, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(buf, last, h, -h, 0, 1, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(buf, last, h, h, 0, 1, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(buf, last, -h, h, 0, 0, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        pose.popPose();
    }

    /** One block cell lying flat at (x, y, z). */
    private static void ground(VertexConsumer buf, PoseStack.Pose pose, double x, double y, double z,
                               float r, float g, float b, float a, int light) {
        // The caller passes the block's corner; the cell spans one block in +X and +Z from it,
        // with an upward normal.
        float fx = (float) x, fy = (float) y, fz = (float) z;
        VertexHelper.vertex(buf, pose, fx, fy, fz, 0, 0, r, g, b, a, light, 0, 1, 0);
        VertexHelper.vertex(buf, pose, fx, fy, fz + 1, 0, 1, r, g, b, a, light, 0, 1, 0);
        VertexHelper.vertex(buf, pose, fx + 1, fy, fz + 1, 1, 1, r, g, b, a, light, 0, 1, 0);
        VertexHelper.vertex(buf, pose, fx + 1, fy, fz, 1, 0, r, g, b, a, light, 0, 1, 0);
    }

    private static void vertex(VertexConsumer buf, PoseStack.Pose pose, Vec3 p, float u, float v, float r, float g, float b, float a) {
        VertexHelper.vertex(buf, pose, (float) p.x, (float) p.y, (float) p.z, u, v, r, g, b, a, FULL_BRIGHT, 0, 1, 0);
    }

    private static float smooth(float value, float from, float to) {
        // Smoothstep: values before from give 0, values after to give 1, and a quarter of the way
        // gives 0.15625, so the ease starts and ends gently.
        float t = Mth.clamp((value - from) / (to - from), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
