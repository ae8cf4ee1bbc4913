/*
 * Draws a timed burst effect around one entity, driven by its age in ticks: a pulsing orb while it
 * charges or falls, then a glowing dome with ground fire, scorched crater columns, cracks, rocks
 * and shock rings, ending in a flash that shrinks the dome away. render picks the phase from the
 * HellFlareShape timings; drawBall, drawDome and drawGround turn the age into fade and size
 * factors and pass them to static emitters that write vertices into buffers chosen through
 * GlowLayers or vanilla render types. All geometry is built relative to the entity's interpolated
 * position, which is also the origin of the camera offset that eye returns. Every emitter routes
 * colour and opacity through tint, alphaOf and gain, which change their output depending on
 * whether shaders are on and which pack names ShaderCompat reports.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.Crater;
import com.oblelin.entity.HellFlareEntity;
import com.oblelin.entity.HellFlareShape;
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

public class HellFlareRenderer extends EntityRenderer<HellFlareEntity> {
    /**
     * Texture ids, all resolved under textures/entity/hell_flare/ by textureLocation; the same ids
     * may be wrapped in different render types, for example FLOOD in both the dome rim shells and
     * the band.
     */
    private static final ResourceLocation ORB_GLOW = textureLocation("orb_glow");
    private static final ResourceLocation STAR = textureLocation("star");
    private static final ResourceLocation SPHERE = textureLocation("sphere");
    private static final ResourceLocation FLOOD = textureLocation("flood");
    private static final ResourceLocation SCORCH = textureLocation("scorch");
    private static final ResourceLocation SCORCH_GLOW = textureLocation("scorch_glow");
    private static final ResourceLocation RING = textureLocation("ring");
    private static final ResourceLocation CHARCOAL = textureLocation("charcoal");
    private static final ResourceLocation VORTEX = textureLocation("vortex");
    private static final ResourceLocation VORTEX_RIM = textureLocation("vortex_rim");
    private static final ResourceLocation VORTEX_SOLID = textureLocation("vortex_solid");

    /**
     * Selectors for the shading term in shellVertex: FLAT keeps full opacity, RIM brightens edges
     * seen side-on, FLOOD lights only the part below a rising height front.
     */
    private static final int FLAT_SHADE = 0;
    private static final int RIM_SHADE = 1;
    private static final int FLOOD_SHADE = 2;

    /**
     * RGB multipliers shared by every call and never written, so one array can be passed to many
     * emitters per frame.
     */
    private static final float[] WHITE = {1.00F, 1.00F, 1.00F};
    private static final float[] BAND = {0.88F, 0.86F, 1.00F};
    private static final float[] LILAC = {0.82F, 0.78F, 1.00F};
    private static final float[] VIOLET = {0.55F, 0.48F, 1.00F};
    private static final float[] HOT = {0.95F, 0.90F, 1.00F};
    private static final float[] WARM = {1.00F, 0.50F, 0.28F};
    /**
     * Packed light value given to every emissive vertex, so glow layers ignore the world light at
     * the entity; only the ash and rocks in drawGround use per-column light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public HellFlareRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius keeps the base renderer from drawing a ground shadow under the orb or
        // dome.
        this.shadowRadius = 0.0F;
    }

    private static ResourceLocation textureLocation(String name) {
        return ObleLinCommon.id("textures/entity/hell_flare/" + name + ".png");
    }

    /**
     * Always true, so frustum culling never skips the effect, whatever the camera position.
     */
    @Override
    public boolean shouldRender(HellFlareEntity flare, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    /**
     * The sphere texture is only what the base class asks for; every draw below names its own
     * texture.
     */
    @Override
    public ResourceLocation getTextureLocation(HellFlareEntity flare) {
        return SPHERE;
    }

    /**
     * Entry point each frame; the early returns mean nothing is pushed on the pose stack unless a
     * phase is actually drawn, and the push/pop pair keeps the helpers' translations from leaking
     * to other entities.
     */
    @Override
    public void render(HellFlareEntity flare, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        // Rendering may be deferred and replayed later with its own pose and buffers.
        if (Later.take(flare, pose, (deferredPose, deferredBuffers) ->
                this.render(flare, yaw, partialTicks, deferredPose, deferredBuffers, light)))
            return;

        HellFlareShape shape = flare.getShape();
        // Fractional age in ticks, so every time curve below animates smoothly between ticks
        // rather than stepping.
        float t = flare.tickCount + partialTicks;
        // Past its lifetime nothing is drawn, and the shader shadow pass is skipped so the glowing
        // shells cast no shadows.
        if (t > shape.lifetime() || ShaderCompat.isShadowPass())
            return;

        pose.pushPose();
        float[] eye = this.eye(flare, partialTicks);
        // Charging wins over age: a flare still charging stays an orb even when t has passed
        // landing.
        if (flare.isCharging() || t < shape.landing()) {
            this.drawBall(flare, t, eye, pose, buffers);
        } else {
            // Ground is drawn before the dome so the crater layers are already in their buffers
            // when the dome shells are added.
            this.drawGround(flare, shape, t, partialTicks, pose, buffers);
            this.drawDome(flare, shape, t, eye, pose, buffers);
        }
        pose.popPose();
    }

    /**
     * Camera position minus the partial-tick entity position, i.e. the eye in the same local frame
     * the shells are built in; shell and shellVertex use it for view-angle shading and culling.
     */
    private float[] eye(HellFlareEntity flare, float partialTicks) {
        Vec3 camera = this.entityRenderDispatcher.camera.getPosition();
        return new float[]{
                (float) (camera.x - Mth.lerp(partialTicks, flare.xOld, flare.getX())),
                (float) (camera.y - Mth.lerp(partialTicks, flare.yOld, flare.getY())),
                (float) (camera.z - Mth.lerp(partialTicks, flare.zOld, flare.getZ()))};
    }

    /**
     * Orb phase. grow runs 0 to 1 over the charge ticks (held at 1 once charging ends), and drives
     * size, wobble and glow strength; for example at grow 0.5, appear is 0.5, the base radius is
     * 0.25 and the wobble amplitude is 6.5% at 2.0 radians per tick.
     */
    private void drawBall(HellFlareEntity flare, float t, float[] eye, PoseStack pose, MultiBufferSource buffers) {
        boolean charging = flare.isCharging();
        float grow = charging ? Mth.clamp(t / flare.getChargeTicks(), 0.0F, 1.0F) : 1.0F;
        float appear = smooth(grow, 0.0F, 1.0F);
        float radius = Mth.lerp(appear, 0.10F, 0.40F)
                * (1.0F + (0.04F + 0.05F * grow) * Mth.sin(t * (1.2F + 1.6F * grow)));
        // Slow brightness wobble between 0.70 and 1.00, applied to the outer halo and star sizes
        // only.
        float flicker = 0.85F + 0.15F * Mth.sin(t * 1.9F);
        // With shaders on, glow billboards are pushed 1.8 times brighter, and the wide lilac halo
        // below is dropped entirely.
        float glowGain = ShaderCompat.shadersOn() ? 1.8F : 1.0F;

        if (!ShaderCompat.shadersOn())
            GlowLayers.flash(buffers, ORB_GLOW, buf ->
                    billboard(buf, pose, 0.0F, radius * 7.0F * flicker, LILAC, 0.55F * glowGain * (0.4F + 0.6F * grow), false));
        GlowLayers.flash(buffers, ORB_GLOW, buf ->
                billboard(buf, pose, 0.0F, radius * 2.4F, WHITE, 0.85F * glowGain, false));
        // The star layer scales its alpha by grow, so it is invisible at the first charging tick
        // and full once charged.
        GlowLayers.flash(buffers, STAR, buf ->
                billboard(buf, pose, 0.0F, radius * 5.0F * (0.5F + 0.5F * grow) * flicker, WHITE, 0.5F * glowGain * grow, false));

        // The shells below are drawn after shifting down by radius, so their centre height cy =
        // radius puts the sphere centre back on the entity; the eye is raised by the same amount
        // to stay in that shifted frame.
        float[] eyeLocal = {eye[0], eye[1] + radius, eye[2]};
        // Texture scroll speed grows with charge: 0.7 at grow 0 up to 1.5 at grow 1.
        float energy = 0.7F + 0.8F * grow;
        float u = t * 0.012F * energy;
        float v = t * 0.020F * energy;
        pose.pushPose();
        pose.translate(0.0F, -radius, 0.0F);
        // Four nested shells at cy = radius form a full sphere whose lowest point sits at y 0; the
        // slightly larger radii of the glow layers keep them just outside the solid one, and the
        // last uses RIM shading for an edge halo.
        shell(buffers.getBuffer(RenderType.entityTranslucent(VORTEX_SOLID)), pose, radius, radius, u, -v, 1.0F, 1.0F, eyeLocal, WHITE, 1.0F, true, 10, 20, FLAT_SHADE, 0.0F);
        shell(buffers.getBuffer(GlowLayers.glow(VORTEX_RIM)), pose, radius, radius * 1.010F, u, -v, 1.0F, 1.0F, eyeLocal, LILAC, 0.55F, false, 10, 20, FLAT_SHADE, 0.0F);
        shell(buffers.getBuffer(GlowLayers.glow(VORTEX_RIM)), pose, radius, radius * 1.015F, -u * 1.3F + 0.30F, -v * 1.5F + 0.30F, 1.5F, 1.0F, eyeLocal, LILAC, 0.30F, false, 10, 20, FLAT_SHADE, 0.0F);
        shell(buffers.getBuffer(GlowLayers.glow(FLOOD)), pose, radius, radius * 1.030F, 0.0F, 0.0F, 1.0F, 1.0F, eyeLocal, LILAC, 0.80F, false, 10, 20, RIM_SHADE, 0.0F);
        pose.popPose();
    }

    /**
     * Dome phase. growP is a smoothstep from landing to burnStart passed through easeOutBack, so
     * the dome briefly overshoots its full radius before settling; flash runs 0 to 1 over
     * shape.flash ticks after burnEnd.
     */
    private void drawDome(HellFlareEntity flare, HellFlareShape shape, float t, float[] eye,
                          PoseStack pose, MultiBufferSource buffers) {
        float R = shape.radius;
        float cy = shape.centerHeight();
        float growP = smooth(t, shape.landing(), shape.burnStart());
        float grow = growP < 1.0F ? easeOutBack(growP) : 1.0F;
        float flash = Mth.clamp((t - shape.burnEnd()) / shape.flash, 0.0F, 1.0F);
        // Collapse only starts 42% into the flash; the squared term then shrinks the radius to 2%
        // of full by 92%, e.g. collapse 0.5 leaves 1 - 0.98 * 0.25 = 0.755 of R.
        float collapse = smooth(flash, 0.42F, 0.92F);
        float radius = R * grow * (1.0F - 0.98F * collapse * collapse);
        // Dome opacity reaches 1 when growP is about 0.71 (1 / 1.4) and fades out over the last
        // 10% of the flash.
        float dome = Mth.clamp(growP * 1.4F, 0.0F, 1.0F) * (1.0F - smooth(flash, 0.90F, 1.0F));
        float surge = 0.88F + 0.12F * Mth.sin(t * 0.45F);

        // For the first 10 ticks after landing, q drops from 1 to 0 and drives a shrinking, fading
        // impact flash.
        float sinceTouch = t - shape.landing();
        if (sinceTouch < 10.0F) {
            float q = 1.0F - sinceTouch / 10.0F;
            GlowLayers.flash(buffers, STAR, buf ->
                    billboard(buf, pose, R * 0.25F, R * 2.6F * (0.5F + 0.5F * q), WHITE, q, false));
            if (!ExcaliburPaint.flattensFaintGlow() && !ExcaliburPaint.photon())
                GlowLayers.flash(buffers, ORB_GLOW, buf ->
                        billboard(buf, pose, R * 0.25F, R * 3.2F * (0.6F + 0.4F * q), LILAC, q, false));
        }
        // Fire fades in from 30% of the form time after landing until 4 ticks past burnStart, and
        // is gone 28% into the flash.
        float flames = smooth(t, shape.landing() + shape.form * 0.3F, shape.burnStart() + 4)
                * (1.0F - smooth(flash, 0.0F, 0.28F));
        // With shaders on, fire yields to the dome: at full dome opacity it is not drawn at all.
        if (ShaderCompat.shadersOn())
            flames *= 1.0F - dome;
        // The 0.05 radius floor stops drawing once the collapse has shrunk everything to almost
        // nothing.
        if (flames > 0.0F && radius > 0.05F)
            this.drawFire(t, pose, buffers, radius, cy, flames);

        if (radius > 0.05F && dome > 0.0F) {
            // Very slow scroll, about one texture shift every few hundred ticks, so the large dome
            // surface drifts rather than spins.
            float u = t * 0.0009F;
            float v = t * 0.0035F;
            shell(buffers.getBuffer(RenderType.entityTranslucent(VORTEX_SOLID)), pose,
                    cy, radius, u, -v, 2.0F, 1.0F, eye, WHITE, dome, true, 16, 48, FLAT_SHADE, 0.0F);
            shell(buffers.getBuffer(GlowLayers.glow(VORTEX_RIM)), pose,
                    cy, radius * 1.004F, u, -v, 2.0F, 1.0F, eye, LILAC, 0.45F * dome * surge, false, 16, 48, FLAT_SHADE, 0.0F);
            shell(buffers.getBuffer(GlowLayers.glow(VORTEX_RIM)), pose,
                    cy, radius * 1.008F, -u * 1.4F + 0.30F, -v * 1.7F + 0.30F, 3.0F, 1.0F, eye, LILAC, 0.25F * dome, false, 16, 48, FLAT_SHADE, 0.0F);
            shell(buffers.getBuffer(GlowLayers.glow(FLOOD)), pose,
                    cy, radius * 1.012F, 0.0F, 0.0F, 1.0F, 1.0F, eye, LILAC, 0.95F * dome, false, 16, 48, RIM_SHADE, 0.0F);
            // Outermost rim shell uses hollowNearSide, so only patches whose outward side faces
            // the eye are kept and the halo does not double over the dome from the far side.
            shell(buffers.getBuffer(GlowLayers.glow(FLOOD)), pose,
                    cy, radius * 1.035F, 0.0F, 0.0F, 1.0F, 1.0F, eye, LILAC, 0.30F * dome * surge, false, 16, 48, RIM_SHADE, 0.0F, true);
            // Horizontal radius where the sphere meets y 0, found by Pythagoras; with radius 10
            // and cy 6 the band sits at sqrt(100 - 36) = 8, clamped at 0 when cy exceeds radius.
            float ringR = Mth.sqrt(Math.max(0.0F, radius * radius - cy * cy));
            band(buffers.getBuffer(GlowLayers.glow(FLOOD)), pose,
                    ringR * 1.012F, Math.min(2.2F, radius * 0.22F), BAND, dome * surge);
        }

        if (flash > 0.0F) {
            // Front brightness ramps in over the first 30% of the flash and out between 80% and
            // 98%.
            float front = smooth(flash, 0.0F, 0.30F) * (1.0F - smooth(flash, 0.80F, 0.98F));
            if (front > 0.0F && radius > 0.05F) {
                // march climbs 0 to 1.25 over the first 30% of the flash; in FLOOD shading it
                // lights every point whose height fraction is below march, so the white fill
                // sweeps from ground to top and past it.
                float march = smooth(flash, 0.0F, 0.30F) * 1.25F;
                shell(buffers.getBuffer(GlowLayers.glow(FLOOD)), pose,
                        cy, radius * 1.016F, 0.0F, 0.0F, 1.0F, 1.0F, eye, WHITE, front, false, 16, 48, FLOOD_SHADE, march);
                GlowLayers.flash(buffers, ORB_GLOW, buf ->
                        billboard(buf, pose, radius * 0.45F, Math.max(radius * 2.1F, 1.5F), WHITE, front, false));
                GlowLayers.flash(buffers, STAR, buf ->
                        billboard(buf, pose, radius * 0.45F, Math.max(radius * 2.6F, 2.0F), WHITE, front * 0.8F, false));
            }
        }

        // A lilac ring expands for 16 ticks after landing, from 0.3R to 1.4R on an ease-out curve,
        // fading as (1 - s)^1.3; at s 0.5 the radius is at 75% of the way and alpha is about 0.41.
        if (sinceTouch < 16.0F) {
            float s = sinceTouch / 16.0F;
            float ringRadius = Mth.lerp(1.0F - (1.0F - s) * (1.0F - s), R * 0.3F, R * 1.4F);
            disc(buffers.getBuffer(GlowLayers.glow(RING)), pose, ringRadius, 0.07F, LILAC, (float) Math.pow(1.0F - s, 1.3));
        }
    }

    /**
     * Ground fire under the dome: additive billboards at rising heights fading from warm to
     * violet, then a scorch plate and three rotating vortex floors stacked a centimetre apart so
     * they never lie in the same plane.
     */
    private void drawFire(float t, PoseStack pose, MultiBufferSource buffers, float radius, float cy, float amount) {
        // Slow pulse between 0.6 and 1.0 applied to the two lower fire glows.
        float pulse = 0.8F + 0.2F * Mth.sin(t * 0.5F);
        GlowLayers.flash(buffers, ORB_GLOW, buf ->
                billboard(buf, pose, radius * 0.08F, radius * 1.9F, WARM, 0.30F * pulse * amount, false));
        GlowLayers.flash(buffers, ORB_GLOW, buf ->
                billboard(buf, pose, radius * 0.20F, radius * 1.5F, HOT, 0.14F * pulse * amount, false));
        GlowLayers.flash(buffers, ORB_GLOW, buf ->
                billboard(buf, pose, radius * 0.55F, radius * 1.1F, VIOLET, 0.10F * amount, false));
        GlowLayers.flash(buffers, STAR, buf ->
                billboard(buf, pose, radius * 0.25F, radius * 0.8F * (0.85F + 0.15F * Mth.sin(t * 0.8F)), WHITE, 0.15F * amount, false));

        plate(buffers.getBuffer(GlowLayers.core(SCORCH)), pose, radius * 1.02F, 0.03F, 0.97F * amount);
        pose.pushPose();
        // The vortex floors turn 3.2 degrees per tick about the vertical axis; the push/pop
        // confines that turn to them.
        pose.mulPose(Axis.YP.rotationDegrees(t * 3.2F));
        floor(buffers.getBuffer(GlowLayers.core(VORTEX)), pose, radius * 0.99F, 0.05F, t * 0.001F, WHITE, 0.95F * amount, true);
        // The second floor scrolls the opposite way from a half-texture offset, so the two layers
        // never line up.
        floor(buffers.getBuffer(GlowLayers.core(VORTEX)), pose, radius * 0.99F, 0.06F, 0.5F - t * 0.0015F, WHITE, 0.80F * amount, true);
        floor(buffers.getBuffer(GlowLayers.glow(VORTEX_RIM)), pose, radius * 0.99F, 0.07F, t * 0.001F, HOT, 0.70F * amount, false);
        pose.popPose();
    }

    /**
     * Crater layer, drawn only once a crater is present: ash over each affected column, glowing
     * seams over it, rocks, and a resting ring.
     */
    private void drawGround(HellFlareEntity flare, HellFlareShape shape, float t, float partialTicks,
                            PoseStack pose, MultiBufferSource buffers) {
        Crater crater = flare.crater;
        if (crater == null)
            return;

        // Interpolated entity position, so column and rock world coordinates become offsets in the
        // pose's local frame.
        double ox = Mth.lerp(partialTicks, flare.xOld, flare.getX());
        double oy = Mth.lerp(partialTicks, flare.yOld, flare.getY());
        double oz = Mth.lerp(partialTicks, flare.zOld, flare.getZ());
        // fade eases from 1 to 0 between 55% of the aftermath past flashEnd and the lifetime; glow
        // rises from 30% into the flash to flashEnd and is then scaled by fade.
        float fade = 1.0F - smooth(t, shape.flashEnd() + shape.aftermath * 0.55F, shape.lifetime());
        float glow = smooth(t, shape.burnEnd() + shape.flash * 0.3F, shape.flashEnd()) * fade;

        // cool drops to 0.45 over the first 60% of the aftermath, dimming the seams while the ash
        // stays.
        float cool = 1.0F - 0.55F * smooth(t, shape.flashEnd(), shape.flashEnd() + shape.aftermath * 0.6F);
        // The two-sine factor wanders between 0.44 and 1.00, giving the cracks an irregular
        // flicker.
        float cracks = fade * smooth(t, shape.burnEnd() + shape.flash * 0.3F, shape.flashEnd()) * cool
                * (0.72F + 0.28F * Mth.sin(t * 0.37F + 1.3F) * Mth.sin(t * 0.11F));
        // Both layers map one texture across a square 2 * extent wide, centred on the entity.
        float extent = shape.radius * 1.05F;
        PoseStack.Pose transform = pose.last();

        if (glow > 0.01F) {
            VertexConsumer ash = buffers.getBuffer(RenderType.entityTranslucent(SCORCH));
            for (Crater.Column column : crater.columns) {
                // Texture coordinate of the column's corner in that square; with extent 10.5, s is
                // 1/21 (about 0.048) per block and a column 5 blocks east starts at u 5/21 + 0.5,
                // about 0.74.
                float u = (float) ((column.x() - ox) / (2.0F * extent) + 0.5);
                float v = (float) ((column.z() - oz) / (2.0F * extent) + 0.5);
                float s = 1.0F / (2.0F * extent);
                // Columns whose one-block span lies entirely outside 0..1 would only repeat the
                // texture edge, so they are skipped.
                if (u > 1.0F || v > 1.0F || u + s < 0.0F || v + s < 0.0F)
                    continue;
                // Lifted 0.015 above the column top; the seams sit at 0.025 so they stay above the
                // ash.
                groundQuad(ash, transform, (float) (column.x() - ox), (float) (column.top() - oy) + 0.015F,
                        (float) (column.z() - oz), u, v, s, 1.0F, 1.0F, 1.0F, glow, column.light());
            }
        }

        if (cracks > 0.02F) {
            // The seam colour goes through the same boost, gain and tint steps as other non-solid
            // layers, then is clamped to 1.
            float crack = Math.min(1.0F, GlowLayers.boost(cracks) * gain());
            VertexConsumer seams = buffers.getBuffer(GlowLayers.glow(SCORCH_GLOW));
            for (Crater.Column column : crater.columns) {
                float u = (float) ((column.x() - ox) / (2.0F * extent) + 0.5);
                float v = (float) ((column.z() - oz) / (2.0F * extent) + 0.5);
                float s = 1.0F / (2.0F * extent);
                if (u > 1.0F || v > 1.0F || u + s < 0.0F || v + s < 0.0F)
                    continue;
                groundQuad(seams, transform, (float) (column.x() - ox), (float) (column.top() - oy) + 0.025F,
                        (float) (column.z() - oz), u, v, s,
                        VIOLET[0] * tint(false, crack), VIOLET[1] * tint(false, crack),
                        VIOLET[2] * tint(false, crack), alphaOf(false, crack), FULL_BRIGHT);
            }
        }

        // Rocks grow from nothing over the 14 ticks around flashEnd and, in the last 40 ticks,
        // sink below ground by 1.3 times their size.
        float rise = smooth(t, shape.flashEnd() - 8, shape.flashEnd() + 6);
        float vanish = smooth(t, shape.lifetime() - 40, shape.lifetime());
        VertexConsumer clinker = buffers.getBuffer(RenderType.entityCutoutNoCull(CHARCOAL));
        for (Crater.Rock rock : crater.rocks) {
            pose.pushPose();
            // Each rock gets its own translate, three rotations and a squashed scale, pushed and
            // popped so none of it carries to the next rock.
            pose.translate(rock.x() - ox, rock.y() - oy - vanish * rock.size() * 1.3F, rock.z() - oz);
            pose.mulPose(Axis.YP.rotationDegrees(rock.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees(rock.pitch()));
            pose.mulPose(Axis.ZP.rotationDegrees(rock.roll()));
            float bigness = rock.size() * rise;
            pose.scale(bigness, bigness * 0.7F, bigness);
            Cubes.cube(clinker, pose.last(), rock.light());
            pose.popPose();
        }

        // Ring fades in over 8 ticks after landing and out across the first 60% of the aftermath.
        float touch = smooth(t, shape.landing(), shape.landing() + 8)
                * (1.0F - smooth(t, shape.flashEnd(), shape.flashEnd() + shape.aftermath * 0.6F));
        if (touch > 0.01F) {
            float restPulse = 0.85F + 0.15F * Mth.sin(t * 0.25F);
            disc(buffers.getBuffer(GlowLayers.glow(RING)), pose, shape.radius * 1.08F, 0.05F, LILAC, touch * restPulse * 0.85F);
        }
    }

    /**
     * Shorthand for the full shell with every patch kept.
     */
    private static void shell(VertexConsumer sink, PoseStack pose, float cy, float radius, float u, float v,
                              float uTiles, float vTiles, float[] eye, float[] tint, float alpha, boolean solid,
                              int rings, int sectors, int shade, float march) {
        shell(sink, pose, cy, radius, u, v, uTiles, vTiles, eye, tint, alpha, solid, rings, sectors, shade, march, false);
    }

    /**
     * Emits a sphere of the given radius centred cy above the local origin, cut at y 0, as rings
     * by sectors quads with each quad drawn in both windings; non-solid layers get boost and gain
     * first.
     */
    private static void shell(VertexConsumer sink, PoseStack pose, float cy, float radius, float u, float v,
                              float uTiles, float vTiles, float[] eye, float[] tint, float alpha, boolean solid,
                              int rings, int sectors, int shade, float march, boolean hollowNearSide) {
        alpha = solid ? alpha : Math.min(1.0F, GlowLayers.boost(alpha) * gain());
        // Skips layers too faint or too small to see; most callers already scale alpha down to 0
        // as an effect fades.
        if (alpha <= 0.001F || radius <= 0.02F)
            return;
        float bright = tint(solid, alpha);
        float opacity = alphaOf(solid, alpha);
        PoseStack.Pose last = pose.last();

        // Latitude where the sphere crosses y 0; with cy 6 and radius 10 it is asin(-0.6), about
        // -0.64 rad, and for cy >= radius the clamp gives -pi/2, a full sphere.
        float bottom = (float) Math.asin(Mth.clamp(-cy / radius, -1.0F, 1.0F));
        // Highest point of the sphere, used in FLOOD shading to turn height into a 0..1 fraction.
        float top = cy + radius;
        // v spans 0.5 * uTiles * vTiles from bottom to pole, while u spans uTiles around the full
        // circle.
        float tile = 0.5F * uTiles * vTiles;
        for (int ring = 0; ring < rings; ring++) {
            float p0 = Mth.lerp((float) ring / rings, bottom, Mth.HALF_PI);
            float p1 = Mth.lerp((float) (ring + 1) / rings, bottom, Mth.HALF_PI);
            float v0 = (float) ring / rings * tile + v;
            float v1 = (float) (ring + 1) / rings * tile + v;
            for (int sector = 0; sector < sectors; sector++) {
                float t0 = Mth.TWO_PI * sector / sectors;
                float t1 = Mth.TWO_PI * (sector + 1) / sectors;
                float u0 = uTiles * sector / sectors + u;
                float u1 = uTiles * (sector + 1) / sectors + u;
                // Corner order matches the first loop below; the second loop walks it backwards
                // for the reverse winding.
                float[][] corners = {{p0, t0, u0, v0}, {p1, t0, u0, v1}, {p1, t1, u1, v1}, {p0, t1, u1, v0}};
                if (hollowNearSide) {
                    // Skip patches whose outward normal faces away from the eye.
                    float midPhi = (p0 + p1) * 0.5F;
                    float midTheta = (t0 + t1) * 0.5F;
                    float cx = Mth.cos(midTheta) * Mth.cos(midPhi);
                    float cny = Mth.sin(midPhi);
                    float cz = Mth.sin(midTheta) * Mth.cos(midPhi);
                    float px = cx * radius;
                    float py = cy + cny * radius;
                    float pz = cz * radius;
                    if (cx * (eye[0] - px) + cny * (eye[1] - py) + cz * (eye[2] - pz) < 0.0F)
                        continue;
                }
                // Emit each quad in both windings so it shows from inside and outside.
                for (int k = 0; k < 4; k++) {
                    float[] c = corners[k];
                    shellVertex(sink, last, radius, cy, top, c[0], c[1], c[2], c[3], eye, tint, bright, opacity, solid, shade, march);
                }
                for (int k = 3; k >= 0; k--) {
                    float[] c = corners[k];
                    shellVertex(sink, last, radius, cy, top, c[0], c[1], c[2], c[3], eye, tint, bright, opacity, solid, shade, march);
                }
            }
        }
    }

    /**
     * Turns one latitude/longitude pair into a vertex; the unit normal doubles as the direction
     * from centre, giving the position and the view-angle term.
     */
    private static void shellVertex(VertexConsumer sink, PoseStack.Pose last, float radius, float cy, float top,
                                    float phi, float theta, float u, float v, float[] eye, float[] tint,
                                    float bright, float opacity, boolean solid, int shade, float march) {
        float cosP = Mth.cos(phi);
        float nx = cosP * Mth.cos(theta);
        float ny = Mth.sin(phi);
        float nz = cosP * Mth.sin(theta);
        float x = nx * radius;
        // Vertices that would fall below the local ground are clamped onto it, flattening any part
        // of the sphere beneath y 0.
        float y = Math.max(0.0F, cy + ny * radius);
        float z = nz * radius;
        float vx = eye[0] - x;
        float vy = eye[1] - y;
        float vz = eye[2] - z;
        float distance = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        // Absolute cosine between the normal and the view direction, absolute because each quad is
        // drawn from both sides; at the sphere centre's distance zero it counts as facing.
        float facing = distance < 1.0E-4F ? 1.0F : Math.abs(nx * vx + ny * vy + nz * vz) / distance;
        float shading = switch (shade) {
            // Edges glow and the centre fades: facing 0 gives 1, facing 0.5 gives about 0.31,
            // facing 1 gives 0.
            case RIM_SHADE -> (float) Math.pow(1.0F - facing, 1.7);
            case FLOOD_SHADE -> smooth(march - y / top, -0.02F, 0.12F);
            default -> 1.0F;
        };
        // Solid shells keep full colour and only their opacity follows shading; other layers
        // darken with it too.
        float fill = solid ? 1.0F : shading;
        VertexHelper.vertex(sink, last, x, y, z, u, v,
                tint[0] * bright * fill, tint[1] * bright * fill, tint[2] * bright * fill, opacity * shading, FULL_BRIGHT,
                0.0F, 1.0F, 0.0F);
    }

    /**
     * Vertical ribbon around the dome's base; bottom vertices carry the tint and top vertices are
     * black with zero alpha, so it fades upward.
     */
    private static void band(VertexConsumer sink, PoseStack pose, float radius, float height,
                             float[] tint, float alpha) {
        alpha = Math.min(1.0F, GlowLayers.boost(alpha) * gain());
        if (alpha <= 0.001F || radius <= 0.05F)
            return;
        float bright = tint(false, alpha);
        float opacity = alphaOf(false, alpha);
        float r = tint[0] * bright;
        float g = tint[1] * bright;
        float b = tint[2] * bright;
        PoseStack.Pose last = pose.last();
        // 64 sectors with u 0..4 around, so the texture repeats four times around the ring.
        int sectors = 64;
        for (int sector = 0; sector < sectors; sector++) {
            float a0 = Mth.TWO_PI * sector / sectors;
            float a1 = Mth.TWO_PI * (sector + 1) / sectors;
            float x0 = Mth.cos(a0) * radius;
            float z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius;
            float z1 = Mth.sin(a1) * radius;
            float u0 = 4.0F * sector / sectors;
            float u1 = 4.0F * (sector + 1) / sectors;
            // Bottom edge sits just above y 0 rather than on it.
            float yRing = 0.02F;
            VertexHelper.vertex(sink, last, x0, yRing, z0, u0, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x0, height, z0, u0, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x1, height, z1, u1, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x1, yRing, z1, u1, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            // Same sector again in reverse order so the ribbon shows from inside and outside.
            VertexHelper.vertex(sink, last, x1, yRing, z1, u1, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x1, height, z1, u1, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x0, height, z0, u0, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x0, yRing, z0, u0, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Flat disc made of 24 triangles, each written as a quad that repeats the centre vertex; u
     * tiles three times around and the caller's scroll value slides v from 0.5 at the centre to
     * 0.25 at the rim.
     */
    private static void floor(VertexConsumer sink, PoseStack pose, float radius, float y, float u,
                              float[] tint, float alpha, boolean solid) {
        // Opacity is taken before the early return, but it is only used on the drawing path.
        alpha = solid ? alpha : Math.min(1.0F, GlowLayers.boost(alpha) * gain());
        float opacity = alphaOf(solid, alpha);
        if (alpha <= 0.001F)
            return;
        PoseStack.Pose last = pose.last();
        float r = tint[0] * tint(solid, alpha);
        float g = tint[1] * tint(solid, alpha);
        float b = tint[2] * tint(solid, alpha);
        int sectors = 24;
        for (int sector = 0; sector < sectors; sector++) {
            float a0 = Mth.TWO_PI * sector / sectors;
            float a1 = Mth.TWO_PI * (sector + 1) / sectors;
            float u0 = 3.0F * sector / sectors;
            float u1 = 3.0F * (sector + 1) / sectors;
            VertexHelper.vertex(sink, last, 0.0F, y, 0.0F, u0, 0.5F + u, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, Mth.cos(a0) * radius, y, Mth.sin(a0) * radius, u0, 0.25F + u, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, Mth.cos(a1) * radius, y, Mth.sin(a1) * radius, u1, 0.25F + u, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, 0.0F, y, 0.0F, u1, 0.5F + u, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Flat scorch plate whose alpha is used as given, with no boost or gain.
     */
    private static void plate(VertexConsumer sink, PoseStack pose, float radius, float y, float alpha) {
        if (alpha <= 0.001F)
            return;
        PoseStack.Pose last = pose.last();
        // Without shaders a single square quad covers the disc area.
        if (!ShaderCompat.shadersOn()) {
            VertexHelper.vertex(sink, last, -radius, y, -radius, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, -radius, y, radius, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, radius, y, radius, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, radius, y, -radius, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            return;
        }
        // With shaders on, a 32-sector fan with UVs mapped radially, so only the circle inside the
        // texture square is drawn.
        int sectors = 32;
        for (int sector = 0; sector < sectors; sector++) {
            float a0 = Mth.TWO_PI * sector / sectors;
            float a1 = Mth.TWO_PI * (sector + 1) / sectors;
            float x0 = Mth.cos(a0);
            float z0 = Mth.sin(a0);
            float x1 = Mth.cos(a1);
            float z1 = Mth.sin(a1);
            VertexHelper.vertex(sink, last, 0.0F, y, 0.0F, 0.5F, 0.5F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x0 * radius, y, z0 * radius, 0.5F + x0 * 0.5F, 0.5F + z0 * 0.5F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, x1 * radius, y, z1 * radius, 0.5F + x1 * 0.5F, 0.5F + z1 * 0.5F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            VertexHelper.vertex(sink, last, 0.0F, y, 0.0F, 0.5F, 0.5F, 1.0F, 1.0F, 1.0F, alpha, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Flat square of side 2 * radius at height y, written twice with opposite windings and up or
     * down normals so it shows from above and below; alpha gets boost but not gain and is not
     * clamped.
     */
    private static void disc(VertexConsumer sink, PoseStack pose, float radius, float y,
                             float[] tint, float alpha) {
        alpha = GlowLayers.boost(alpha);
        if (alpha <= 0.001F)
            return;
        float opacity = alphaOf(false, alpha);
        PoseStack.Pose last = pose.last();
        float bright = tint(false, alpha);
        float r = tint[0] * bright;
        float g = tint[1] * bright;
        float b = tint[2] * bright;
        VertexHelper.vertex(sink, last, -radius, y, -radius, 0.0F, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, -radius, y, radius, 0.0F, 1.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, radius, y, radius, 1.0F, 1.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, radius, y, -radius, 1.0F, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, radius, y, -radius, 1.0F, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, -1.0F, 0.0F);
        VertexHelper.vertex(sink, last, radius, y, radius, 1.0F, 1.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, -1.0F, 0.0F);
        VertexHelper.vertex(sink, last, -radius, y, radius, 0.0F, 1.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, -1.0F, 0.0F);
        VertexHelper.vertex(sink, last, -radius, y, -radius, 0.0F, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Camera-facing square of the given size raised y above the origin; sizes of 0.01 or less are
     * skipped, which also hides a billboard that has shrunk away.
     */
    private void billboard(VertexConsumer sink, PoseStack pose, float y, float size, float[] tint,
                           float alpha, boolean solid) {
        if (size <= 0.01F)
            return;
        pose.pushPose();
        pose.translate(0.0F, y, 0.0F);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // The extra half turn about Y flips the quad to face the camera after applying the camera
        // orientation.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        quad(sink, pose, size, tint, alpha, solid);
        pose.popPose();
    }

    /**
     * Square centred on the origin in the XY plane; top vertices take v 0 so the texture is not
     * upside down once billboarded.
     */
    private static void quad(VertexConsumer sink, PoseStack pose, float size, float[] tint,
                             float alpha, boolean solid) {
        alpha = solid ? alpha : Math.min(1.0F, GlowLayers.boost(alpha) * gain());
        float opacity = alphaOf(solid, alpha);
        if (alpha <= 0.001F)
            return;
        PoseStack.Pose last = pose.last();
        float h = size * 0.5F;
        float r = tint[0] * tint(solid, alpha);
        float g = tint[1] * tint(solid, alpha);
        float b = tint[2] * tint(solid, alpha);
        VertexHelper.vertex(sink, last, -h, -h, 0.0F, 0.0F, 1.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, h, -h, 0.0F, 1.0F, 1.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, h, h, 0.0F, 1.0F, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, -h, h, 0.0F, 0.0F, 0.0F, r, g, b, opacity, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /**
     * One-block square on a column's top face starting at its corner, with the texture stepping s
     * per block so neighbouring columns tile one continuous image.
     */
    private static void groundQuad(VertexConsumer sink, PoseStack.Pose last, float x, float y, float z,
                                   float u, float v, float s, float r, float g, float b, float a, int light) {
        VertexHelper.vertex(sink, last, x, y, z, u, v, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, x, y, z + 1.0F, u, v + s, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, x + 1.0F, y, z + 1.0F, u + s, v + s, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
        VertexHelper.vertex(sink, last, x + 1.0F, y, z, u + s, v, r, g, b, a, light, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Colour multiplier. Non-solid layers use alpha as brightness unless shaders are on without
     * the bliss name, when they stay at 1; solid layers drop to 0.25 or 0.4 for certain pack
     * names.
     */
    private static float tint(boolean solid, float alpha) {
        if (!solid)
            return ShaderCompat.shadersOn() && !bliss() ? 1.0F : alpha;
        if (ShaderCompat.packNameHas("bsl") || ShaderCompat.packNameHas("makeup"))
            return 0.25F;
        return shine() ? 0.4F : 1.0F;
    }

    /**
     * True only with shaders on and one of three pack names present; note packGain checks two of
     * those names first.
     */
    private static boolean shine() {
        return ShaderCompat.shadersOn() && (ShaderCompat.packNameHas("bsl")
                || ShaderCompat.packNameHas("makeup") || ShaderCompat.packNameHas("solas"));
    }

    /**
     * Under the bliss name, non-solid layers keep opacity 1 and rely on tint scaling the colour by
     * alpha instead.
     */
    private static float alphaOf(boolean solid, float alpha) {
        return bliss() && !solid ? 1.0F : alpha;
    }

    /**
     * Overall glow multiplier: 1 without shaders or during the GlowLayers depth pass, otherwise
     * the pack factor times the configured shader glow.
     */
    private static float gain() {
        if (!ShaderCompat.shadersOn() || GlowLayers.depthPass())
            return 1.0F;
        return packGain() * (float) ClientConfig.shaderGlow();
    }

    /**
     * Order matters: a name matching both an earlier check and shine gets the earlier value, so
     * the 0.80 branch is reached only by the third shine name.
     */
    private static float packGain() {
        if (ShaderCompat.packNameHas("bsl"))
            return 0.10F;
        if (ShaderCompat.packNameHas("makeup"))
            return 0.30F;
        if (shine())
            return 0.80F;
        if (ShaderCompat.packNameHas("complementary") || ShaderCompat.packNameHas("rethinking"))
            return 1.70F;
        return 1.0F;
    }

    private static boolean bliss() {
        return ShaderCompat.packNameHas("bliss");
    }

    /**
     * Clamped smoothstep of value between from and to; for example smooth(5, 0, 10) is 0.5 and
     * smooth(7.5, 0, 10) is about 0.84.
     */
    private static float smooth(float value, float from, float to) {
        float x = Mth.clamp((value - from) / (to - from), 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Ease-out with overshoot, 0 at 0 and 1 at 1; at 0.8 it gives 1 + 2.4 * (-0.008) + 1.4 * 0.04,
     * about 1.037, which is why the dome briefly exceeds its full radius.
     */
    private static float easeOutBack(float x) {
        final float s = 1.40F;
        float f = x - 1.0F;
        return 1.0F + (s + 1.0F) * f * f * f + s * f * f;
    }
}
