/*
 * Draws a disintegration strike entity in stages keyed to its age in ticks: a forming magic circle
 * with swinging arrays and converging rays, a pillar of light with climbing rings, a ground flash
 * and shockwaves at release, closing rings as it dissolves, and a scorched crater with rocks.
 * render computes the age from tickCount plus partial ticks and hands it to drawGround,
 * drawFormation and drawPillar. Those three read timing thresholds from the entity's
 * DisintegrationShape and turn them into 0..1 weights through smooth and bell. The weights feed
 * the disc, cylinder, ray, billboard and groundQuad primitives, which premultiply colour by alpha
 * and emit full-bright vertices. All layers share one PoseStack, and every step pushes and pops
 * around its own transforms.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.Crater;
import com.oblelin.entity.DisintegrationEntity;
import com.oblelin.entity.DisintegrationShape;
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
import net.minecraft.util.RandomSource;

/**
 * Every frame rebuilds the whole effect from the entity's age and shape, and the only fields are
 * static constants, so nothing carries over between frames.
 */
public class DisintegrationRenderer extends EntityRenderer<DisintegrationEntity> {

    /**
     * Each name is resolved by tex under textures/entity/disintegration with a .png suffix, so it
     * must match an image file in that folder.
     */
    private static final ResourceLocation CIRCLE_MAIN = tex("circle_main");
    private static final ResourceLocation BAND = tex("circle_band");
    private static final ResourceLocation BAND_ALT = tex("circle_band_alt");
    private static final ResourceLocation OCTAGON = tex("circle_octagon");
    private static final ResourceLocation RING = tex("ring");
    private static final ResourceLocation SEAL = tex("seal");
    private static final ResourceLocation BEAM = tex("beam");
    private static final ResourceLocation BEAM_CORE = tex("beam_core");
    private static final ResourceLocation RAY = tex("ray");
    private static final ResourceLocation GLOW = tex("glow");
    private static final ResourceLocation CRATER = tex("crater");
    private static final ResourceLocation CRATER_GLOW = tex("crater_glow");
    private static final ResourceLocation RUBBLE = tex("rubble");

    /**
     * RGB components in 0..1; the primitives multiply them by the boosted alpha, so a colour dims
     * as its alpha falls.
     */
    private static final float[] GOLD = {1f, 0.78f, 0.3f};
    private static final float[] PALE = {1f, 0.94f, 0.7f};
    private static final float[] WHITE = {1f, 1f, 0.95f};
    private static final float[] EMBER = {1f, 0.5f, 0.32f};

    /**
     * Packed light value passed with every glow vertex so that the effect does not darken with
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public DisintegrationRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius turns off the round entity shadow under the effect.
        this.shadowRadius = 0f;
    }

    /**
     * Builds the namespaced location through ObleLinCommon.id, adding the folder prefix and
     * the .png suffix.
     */
    private static ResourceLocation tex(String name) {
        return ObleLinCommon.id("textures/entity/disintegration/" + name + ".png");
    }

    @Override
    public boolean shouldRender(DisintegrationEntity entity, Frustum frustum, double x, double y, double z) {
        // The effect reaches far beyond the entity's bounding box, so it is never culled.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(DisintegrationEntity entity) {
        return CIRCLE_MAIN;
    }

    @Override
    public void render(DisintegrationEntity entity, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Later may take over this draw and replay it afterwards with its own pose and buffers.
        if (Later.take(entity, pose,
                (p, b) -> this.render(entity, yaw, partialTicks, p, b, light))) {
            return;
        }

        DisintegrationShape shape = entity.getShape();
        // Age in ticks including partialTicks, so the animation moves smoothly between ticks; for
        // example, tickCount 40 at partialTicks 0.25 gives 40.25.
        float age = entity.tickCount + partialTicks;
        if (age > shape.lifetime()) {
            return;
        }
        // During a shadow pass only drawGround runs, and it also leaves out the scorch layers, so
        // only the rocks are drawn there.
        boolean shadowed = ShaderCompat.isShadowPass();
        // One push/pop wraps all layers; every helper nests its own pushes and must pop them
        // before returning so the stack stays balanced.
        pose.pushPose();

        // The crater and rocks appear from the moment of release.
        if (age >= shape.release()) {
            drawGround(entity, shape, age, partialTicks, pose, buffers, shadowed);
        }

        // The extra 10 ticks past fadeEnd let drawPillar's closing rings finish sinking, since
        // they are drawn only while age is below fadeEnd + 10.
        if (!shadowed && age < shape.fadeEnd() + 10) {
            drawFormation(entity, shape, age, pose, buffers);
            drawPillar(entity, shape, age, pose, buffers);
        }

        pose.popPose();
    }

    /** Circle formation, arrays, charging flash and the convergence of light. */
    private void drawFormation(DisintegrationEntity entity, DisintegrationShape shape,
                               float age, PoseStack pose, MultiBufferSource buffers) {
        // f is progress through the formation phase and keeps growing past 1 afterwards, which
        // later steps such as the min(f, 1.6) spin cap depend on.
        float f = age / shape.formation;
        float high = shape.circleHeight;
        float wide = shape.impactRadius * 1.2f;

        // Gathering point — a bright flash that marks where the circle is born.
        float flash = bell(f, 0f, 0.05f, 0.2f);
        // bell peaks at f = 0.05 and is zero from f = 0.2 on; at f = 0.125 it gives 1 minus smooth
        // at the midpoint of 0.05..0.2, so the flash is half size and half bright.
        if (flash > 0f) {
            GlowLayers.flash(buffers, GLOW, b -> billboard(b, pose, high,
                    1.5f + wide * 1.7f * flash, WHITE, flash));
        }

        // Tilted arrays that swing in and settle flat onto the circle.
        float arrays = smooth(f, 0.03f, 0.17f) * (1f - smooth(f, 0.42f, 0.6f));
        // arrays fades in over f 0.03..0.17 and out over 0.42..0.6, so the three arrays exist only
        // inside that window.
        if (arrays > 0f) {
            // At snap = 1 both the vertical spread and the X tilt reach zero, which leaves all
            // three arrays lying flat at the circle height.
            float snap = smooth(f, 0.34f, 0.58f);
            // Each row is {yaw offset, tilt}; yaws 120 degrees apart spread the arrays evenly
            // around the circle.
            float[][] tilts = {{0f, 72f}, {120f, -64f}, {240f, 58f}};
            for (int i = 0; i < 3; i++) {
                pose.pushPose();
                // Array i starts at offsets -0.6, 0 and +0.6 from the circle height, and snap
                // closes the gap to zero.
                pose.translate(0, high + (i - 1) * 0.6f * (1f - snap), 0);
                pose.mulPose(Axis.YP.rotationDegrees(tilts[i][0] + age * 1.5f));
                pose.mulPose(Axis.XP.rotationDegrees(tilts[i][1] * (1f - snap)));
                // Each array spins faster with i, at 8, 11 and 14 degrees per tick, and the middle
                // one turns the other way.
                pose.mulPose(Axis.YP.rotationDegrees(age * (8 + i * 3) * (i == 1 ? -1 : 1)));
                // The radius grows from 25% to full size along with the fade-in; for example, i =
                // 2 at full size gives wide * 1.29.
                float r = wide * (1.05f + 0.12f * i) * (0.25f + 0.75f * smooth(f, 0.03f, 0.17f));
                // GlowLayers.sky hands the lambda a buffer to draw into; the middle array uses the
                // alternate band texture.
                GlowLayers.sky(buffers, i == 1 ? BAND_ALT : BAND,
                        b -> disc(b, pose, r, 0f, GOLD, arrays * 0.95f));
                pose.popPose();
            }
        }

        // The main circle taking shape.
        float drawn = smooth(f, 0.34f, 0.52f);
        // fade ramps out from 2 ticks before fadeStart to 10 ticks after it, so the circle dims as
        // the pillar starts to linger.
        float fade = 1f - smooth(age, shape.fadeStart() - 2, shape.fadeStart() + 10);
        float glow = drawn * fade;
        if (glow > 0f) {
            // heat brightens the circle from 55% to full strength over f 0.6..1.
            float heat = 0.55f + 0.45f * smooth(f, 0.6f, 1f);
            // The angle is age times a rate of 1.5 + 3f degrees, with f capped at 1.6; at f = 1
            // the angle is age * 4.5.
            float spin = age * (1.5f + 3f * Math.min(f, 1.6f));
            pose.pushPose();
            pose.translate(0, high, 0);
            pose.mulPose(Axis.YP.rotationDegrees(spin));
            GlowLayers.sky(buffers, CIRCLE_MAIN,
                    b -> disc(b, pose, wide * (0.8f + 0.2f * drawn), 0f, PALE, glow * heat));
            // Applied on top of +spin, this leaves the inner band at -1.4 * spin, so it turns
            // against the main circle.
            pose.mulPose(Axis.YP.rotationDegrees(-spin * 2.4f));
            // The inner band sits 0.06 below the main disc so that the two layers never share a
            // plane.
            GlowLayers.sky(buffers, BAND_ALT,
                    b -> disc(b, pose, wide * 0.6f, -0.06f, GOLD, glow * heat * 0.9f));
            pose.popPose();

            // A camera-facing glow at the circle centre that widens as heat rises.
            GlowLayers.flash(buffers, GLOW, b -> billboard(b, pose, high,
                    wide * (0.45f + 0.35f * heat), WHITE, glow * 0.8f));
        }

        // Beams of light closing in on the circle.
        float beams = smooth(f, 0.4f, 0.47f) * (1f - smooth(f, 0.82f, 0.95f));
        // Beams exist only between f 0.4 and 0.95 and snap in quickly over 0.4..0.47.
        if (beams > 0f) {
            // More rays at higher levels: level 0 gives 22 rays and level 2 gives 38.
            int count = 22 + 8 * shape.level;
            // pull slides every ray inward from near the circle rim to within the beam radius over
            // f 0.62..0.86.
            float pull = smooth(f, 0.62f, 0.86f);
            GlowLayers.sky(buffers, RAY, b -> {
                // Seeding by entity id replays the same sequence every frame, so rays keep their
                // places and delays; all four draws happen before the continue, so skipping a ray
                // never shifts the ones after it.
                RandomSource r = RandomSource.create(entity.getId() * 17L);
                for (int i = 0; i < count; i++) {
                    float delay = 0.4f + r.nextFloat() * 0.14f;
                    float angle = r.nextFloat() * Mth.TWO_PI;
                    // The square root of a uniform value spreads the rays evenly over the disc's
                    // area instead of crowding them at the centre.
                    float distance = (float) Math.sqrt(r.nextFloat());
                    float length = 0.18f + r.nextFloat() * 0.3f;
                    // Each ray grows over 0.06 of formation after its own delay, which falls
                    // between 0.4 and 0.54.
                    float alive = Mth.clamp((f - delay) / 0.06f, 0f, 1f);
                    if (alive <= 0f) continue;
                    float reach = Mth.lerp(pull, wide * 0.82f * distance, shape.beamRadius * 0.95f * distance);
                    float twinkle = 0.6f + 0.4f * Mth.sin(age * 1.7f + i * 2.3f);
                    // The streak hangs from the circle height and extends downward as alive rises,
                    // reaching the ground at alive = 1; ray drops it while it is shorter than
                    // 0.05.
                    ray(b, pose, Mth.cos(angle) * reach, Mth.sin(angle) * reach,
                            high * (1f - alive), high, length, GOLD, beams * twinkle);
                }
            });
        }
    }

    /** The standing light, the strike at ground zero, and the final dissolve. */
    private void drawPillar(DisintegrationEntity entity, DisintegrationShape shape,
                            float age, PoseStack pose, MultiBufferSource buffers) {
        // This is the same normalised progress as in drawFormation; the pillar builds over f
        // 0.6..1.
        float f = age / shape.formation;
        float build = smooth(f, 0.6f, 1f);
        boolean struck = age >= shape.release();
        // From fadeStart the column fades and narrows over 25 ticks.
        float linger = Mth.clamp((age - shape.fadeStart()) / 25f, 0f, 1f);
        float fade = 1f - linger;
        // narrow = 1 - linger² keeps the width early and collapses it late: at linger 0.5 the fade
        // is already 0.5, but narrow is still 0.75.
        float narrow = 1f - linger * linger;
        float height = shape.pillarTop();
        // The negative offset shifts the beam textures' v coordinate every tick so the streaks
        // move along the shaft; each layer scales it for a different speed.
        float scroll = -age * 0.06f;
        float radius = shape.beamRadius;

        // The pillar itself.
        if (build > 0f && fade > 0f) {
            // Before the strike the column is drawn dimmer.
            float body = build * (struck ? 1f : 0.6f) * fade;
            // 22 sides, with the texture repeated 3 times around and once every 12 blocks of
            // height.
            cylinder(buffers.getBuffer(GlowLayers.glow(BEAM)), pose, radius * 1.02f * narrow,
                    0f, height, 22, 3f, scroll, 12f, GOLD, body);
        }
        if (struck && fade > 0f) {
            // Full strength for the first 3 ticks after release, then a flicker between 0.92 and
            // 1.0.
            float flare = age < shape.release() + 3 ? 1f : 0.92f + 0.08f * Mth.sin(age * 1.3f);
            // Wide golden corona, bright core, and a pale inner column.
            cylinder(buffers.getBuffer(GlowLayers.glow(BEAM)), pose, radius * 1.35f * narrow,
                    0f, height, 22, 2f, scroll * 0.5f, 20f, GOLD, 0.45f * fade);
            cylinder(buffers.getBuffer(GlowLayers.core(BEAM_CORE)), pose, radius * 0.85f * narrow,
                    0f, height, 22, 2f, scroll * 1.6f, 10f, WHITE, fade * flare);
            cylinder(buffers.getBuffer(GlowLayers.glow(BEAM)), pose, radius * 0.55f * narrow,
                    0f, height, 16, 2f, scroll * 2.2f, 8f, WHITE, 0.8f * fade);
        }

        // Rings of light climbing the shaft.
        if (fade > 0f) {
            GlowLayers.sky(buffers, RING, b -> {
                // Four rings start at f 0.62, 0.69, 0.76 and 0.83, each fading in over 0.08 of
                // formation.
                for (int i = 0; i < 4; i++) {
                    float start = 0.62f + i * 0.07f;
                    float alive = smooth(f, start, start + 0.08f);
                    if (alive <= 0f) continue;
                    // Ring heights are 12%, 36%, 60% and 84% of the circle height, each bobbing by
                    // up to 0.3 blocks.
                    float y = shape.circleHeight * (0.12f + 0.24f * i) + Mth.sin(age * 0.08f + i) * 0.3f;
                    pose.pushPose();
                    pose.translate(0, y, 0);
                    pose.mulPose(Axis.YP.rotationDegrees(age * (i % 2 == 0 ? 3 : -3)));
                    // The radius grows from 60% to full as the ring fades in, and drops to 70% as
                    // narrow falls to zero.
                    disc(b, pose, radius * (1.45f - 0.05f * i) * (0.6f + 0.4f * alive) * (0.7f + 0.3f * narrow),
                            0f, PALE, alive * fade * (struck ? 1f : 0.8f));
                    pose.popPose();
                }
            });
        }

        // since is the number of ticks past release; it is negative before the strike, so both
        // ground bursts below stay off until then.
        float since = age - shape.release();
        if (since >= 0f && since < 12f) {
            // f2 falls from 1 to 0 over 12 ticks, and the flash billboard shrinks to 60% of its
            // starting size of impactRadius * 3.2.
            float f2 = 1f - since / 12f;
            // Flash at the ground, shrinking as it fades.
            GlowLayers.flash(buffers, GLOW, b -> billboard(b, pose, 1.2f,
                    shape.impactRadius * 3.2f * (0.6f + 0.4f * f2), WHITE, f2));
            // A flat glow that tints the ground itself.
            disc(buffers.getBuffer(GlowLayers.glow(GLOW)), pose, shape.impactRadius * 1.7f,
                    0.06f, WHITE, f2);
        }

        // Shockwaves racing out across the ground.
        if (since >= 0f && since < 26f) {
            // Both waves share one buffer that carries the ring texture.
            VertexConsumer waves = buffers.getBuffer(GlowLayers.glow(RING));
            for (int w = 0; w < 2; w++) {
                // The second wave trails the first by 5 ticks and each lives 18 ticks, so the
                // 26-tick window covers the last wave, which ends at since = 23.
                float t = since - w * 5;
                if (t < 0 || t >= 18f) continue;
                float q = t / 18f;
                // Ease-out curve: q = 0.5 gives 0.75, so waves start fast and slow down as they
                // near impactRadius * 1.75.
                float eased = 1f - (1f - q) * (1f - q);
                float r = Mth.lerp(eased, radius, shape.impactRadius * 1.75f);
                // Alpha falls as (1 - q)^1.4, which drops a little faster than a straight line at
                // first.
                float a = (float) Math.pow(1f - q, 1.4);
                // The second wave sits 0.03 higher, so overlapping waves never share a plane.
                disc(waves, pose, r, 0.08f + w * 0.03f, PALE, a);
            }
        }

        // The closing rings sink towards the ground and shrink as the pillar dissolves.
        if (age >= shape.fadeStart() && age < shape.fadeEnd() + 10) {
            // f2 counts the 35 ticks after fadeStart; rise = f2² holds the rings high at first and
            // then drops them to the ground at f2 = 1, where bell also reaches zero.
            float f2 = (age - shape.fadeStart()) / 35f;
            float rise = f2 * f2;
            // Alpha peaks at f2 = 0.15, about 5 ticks in, and fades to zero by f2 = 1.
            float alpha = bell(f2, 0f, 0.15f, 1f);
            // bands and colors are parallel arrays indexed by i, so both must keep five entries to
            // match the loop.
            ResourceLocation[] bands = {OCTAGON, BAND, BAND_ALT, BAND, RING};
            float[][] colors = {PALE, EMBER, GOLD, PALE, GOLD};
            for (int i = 0; i < 5; i++) {
                // The rings stack downward from 85% to 17% of the circle height, 17% apart.
                float y = shape.circleHeight * (0.85f - 0.17f * i) * (1f - rise);
                // Each ring is 12% of the beam radius narrower than the one before, and all lose
                // another 30% as f2 reaches 1.
                float r = radius * (1.6f - 0.12f * i) * (1f - 0.3f * f2);
                pose.pushPose();
                pose.translate(0, y, 0);
                pose.mulPose(Axis.YP.rotationDegrees(age * (i % 2 == 0 ? 4 : -5)));
                // These per-iteration locals give the lambda effectively final values to capture,
                // which the loop counter i could not provide.
                float[] color = colors[i];
                ResourceLocation tex = bands[i];
                GlowLayers.sky(buffers, tex, b -> disc(b, pose, r, 0f, color, alpha));
                pose.popPose();
            }
        }

    }

    /** The crater and the rocks thrown from it. */
    private void drawGround(DisintegrationEntity entity, DisintegrationShape shape,
                            float age, float partialTicks, PoseStack pose,
                            MultiBufferSource buffers, boolean shadowed) {
        Crater crater = entity.crater;
        // Without a crater there is nothing drawn at ground level, rocks included.
        if (crater == null) return;

        // The entity position is interpolated for this frame; crater data is in world coordinates
        // and is offset by it to land in the entity-relative pose.
        double oriX = Mth.lerp(partialTicks, entity.xOld, entity.getX());
        double oriY = Mth.lerp(partialTicks, entity.yOld, entity.getY());
        double oriZ = Mth.lerp(partialTicks, entity.zOld, entity.getZ());

        // The scorch layers are left out of the shadow pass, but the rocks below are still drawn
        // there.
        if (!shadowed) drawScorch(crater, shape, age, oriX, oriY, oriZ, pose, buffers);

        // The rocks pop into being after release and sink back into the ground at the end.
        float settle = 1f - smooth(age, shape.release(), shape.release() + 6);
        // vanish rises from 0 to 1 over the last 30 ticks of lifetime and sinks each rock by 1.3
        // times its size.
        float vanish = smooth(age, shape.lifetime() - 30, shape.lifetime());

        // Rocks are opaque cutout geometry, lit by each rock's own light value instead of full
        // bright.
        VertexConsumer rock = buffers.getBuffer(RenderType.entityCutoutNoCull(RUBBLE));
        for (Crater.Rock r : crater.rocks) {
            pose.pushPose();
            pose.translate(r.x() - oriX, r.y() - oriY - vanish * r.size() * 1.3f, r.z() - oriZ);
            pose.mulPose(Axis.YP.rotationDegrees(r.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees(r.pitch()));
            pose.mulPose(Axis.ZP.rotationDegrees(r.roll()));
            // settle falls from 1 to 0 over the 6 ticks after release, so rocks grow from nothing
            // to full size; the y scale of 0.7 flattens them.
            float s = r.size() * (1f - settle);
            pose.scale(s, s * 0.7f, s);
            Cubes.cube(rock, pose.last(), r.light());
            pose.popPose();
        }
    }

    /** The burned ground under the crater, and the molten light deep in the cracks. */
    private void drawScorch(Crater crater, DisintegrationShape shape, float age,
                            double oriX, double oriY, double oriZ,
                            PoseStack pose, MultiBufferSource buffers) {
        float burn = age - shape.release();
        // The scar stays through most of the aftermath before fading out.
        float stay = 1f - smooth(age, shape.fadeEnd() + shape.aftermath * 0.55f,
                shape.lifetime());
        // Opacity reaches full 6 ticks after release and is then carried by stay, which fades from
        // fadeEnd plus 55% of the aftermath until lifetime.
        float opacity = Mth.clamp(burn / 6f, 0f, 1f) * stay;
        // The molten glow starts at full strength at fadeStart and cools to 30% by fadeEnd plus
        // 35% of the aftermath, then fades out with the scar through stay.
        float molten = stay * (0.3f + 0.7f * (1f - smooth(age, shape.fadeStart(),
                shape.fadeEnd() + shape.aftermath * 0.35f)));
        // The crater texture spans a square of side 2 * reach centred on the entity.
        float reach = shape.impactRadius * 1.05f;

        PoseStack.Pose last = pose.last();

        VertexConsumer scorch = buffers.getBuffer(RenderType.entityTranslucent(CRATER));
        for (Crater.Column c : crater.columns) {
            // Maps the column's offset into that square: with reach 5, a column 5 blocks to the
            // negative x side gets u = 0, and each one-block quad covers w = 0.1 of the texture.
            float u = (float) ((c.x() - oriX) / (reach * 2) + 0.5);
            float v = (float) ((c.z() - oriZ) / (reach * 2) + 0.5);
            float w = 1f / (reach * 2);
            // Columns whose quad falls entirely outside the texture square are skipped.
            if (u > 1 || v > 1 || u + w < 0 || v + w < 0) continue;
            // Lifted 0.015 above the column top so the scar sits just over the block surface; the
            // glow pass below sits at 0.025, above the scar.
            groundQuad(scorch, last, (float) (c.x() - oriX), (float) (c.top() - oriY) + 0.015f,
                    (float) (c.z() - oriZ), u, v, w, 1f, 1f, 1f, opacity, c.light());
        }

        // This pass uses the same mapping, with gold premultiplied by molten and full-bright
        // light, so the cracks shine regardless of world light.
        if (molten > 0f) {
            VertexConsumer glowLayer = buffers.getBuffer(GlowLayers.glow(CRATER_GLOW));
            for (Crater.Column c : crater.columns) {
                float u = (float) ((c.x() - oriX) / (reach * 2) + 0.5);
                float v = (float) ((c.z() - oriZ) / (reach * 2) + 0.5);
                float w = 1f / (reach * 2);
                if (u > 1 || v > 1 || u + w < 0 || v + w < 0) continue;
                groundQuad(glowLayer, last, (float) (c.x() - oriX), (float) (c.top() - oriY) + 0.025f,
                        (float) (c.z() - oriZ), u, v, w,
                        GOLD[0] * molten, GOLD[1] * molten, GOLD[2] * molten, molten, FULL_BRIGHT);
            }
        }

        // A slowly spinning seal over ground zero that lingers into the aftermath.
        float seal = smooth(age, shape.release(), shape.release() + 8)
                * (1f - smooth(age, shape.fadeEnd(), shape.fadeEnd() + shape.aftermath * 0.6f));
        // seal fades in over 8 ticks after release and out over 60% of the aftermath past
        // fadeEnd; pulse swings between 0.7 and 1.
        if (seal > 0f) {
            float pulse = 0.85f + 0.15f * Mth.sin(age * 0.25f);
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(age * 0.8f));
            disc(buffers.getBuffer(GlowLayers.glow(SEAL)), pose, shape.beamRadius * 1.2f, 0.04f,
                    GOLD, seal * pulse);
            pose.popPose();
        }
    }

    // --- primitives ---------------------------------------------------------------------------

    private static void disc(VertexConsumer buffer, PoseStack pose, float radius, float y,
                             float[] color, float alpha) {
        // boost is applied before the cutoff, so the cutoff tests the boosted alpha, and the
        // colour is premultiplied by that same value.
        alpha = GlowLayers.boost(alpha);
        if (alpha <= 0.001f) return;
        PoseStack.Pose last = pose.last();
        // The disc is a square of side 2r that carries the whole texture; any round outline comes
        // from the texture itself.
        float r = radius;
        float cr = color[0] * alpha, cg = color[1] * alpha, cb = color[2] * alpha;
        // Up
        VertexHelper.vertex(buffer, last, -r, y, -r, 0, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
        VertexHelper.vertex(buffer, last, -r, y, r, 0, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
        VertexHelper.vertex(buffer, last, r, y, r, 1, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
        VertexHelper.vertex(buffer, last, r, y, -r, 1, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
        // Down, so it survives backface culling from below as well.
        VertexHelper.vertex(buffer, last, r, y, -r, 1, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, -1f, 0f);
        VertexHelper.vertex(buffer, last, r, y, r, 1, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, -1f, 0f);
        VertexHelper.vertex(buffer, last, -r, y, r, 0, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, -1f, 0f);
        VertexHelper.vertex(buffer, last, -r, y, -r, 0, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, -1f, 0f);
    }

    /**
     * An open cylinder whose wall samples the beam texture by angle and height — this is what
     * carries the pillar of light. Scrolling {@code v} makes the straight shaft appear to move.
     */
    private static void cylinder(VertexConsumer buffer, PoseStack pose, float radius,
                                 float y0, float y1, int sides, float uStretch, float vScroll,
                                 float vHeight, float[] color, float alpha) {
        alpha = GlowLayers.boost(alpha);
        // The radius cutoff drops a layer once narrow has shrunk it to almost nothing.
        if (alpha <= 0.001f || radius <= 0.01f) return;
        PoseStack.Pose last = pose.last();
        float cr = color[0] * alpha, cg = color[1] * alpha, cb = color[2] * alpha;
        // v repeats once every vHeight blocks and is shifted by vScroll; for example, a height of
        // 60 with vHeight 12 repeats the texture 5 times.
        float v0 = y0 / vHeight + vScroll;
        float v1 = y1 / vHeight + vScroll;
        for (int i = 0; i < sides; i++) {
            // Each side spans 2π/sides, and u runs from 0 to uStretch around the ring, repeating
            // the texture uStretch times.
            float a0 = Mth.TWO_PI * i / sides, a1 = Mth.TWO_PI * (i + 1) / sides;
            float x0 = Mth.cos(a0) * radius, z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius, z1 = Mth.sin(a1) * radius;
            float u0 = uStretch * i / sides, u1 = uStretch * (i + 1) / sides;
            // Front face.
            VertexHelper.vertex(buffer, last, x0, y0, z0, u0, v0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            VertexHelper.vertex(buffer, last, x0, y1, z0, u0, v1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            VertexHelper.vertex(buffer, last, x1, y1, z1, u1, v1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            VertexHelper.vertex(buffer, last, x1, y0, z1, u1, v0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            // Back face, so the beam is visible from inside as well as outside.
            VertexHelper.vertex(buffer, last, x1, y0, z1, u1, v0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            VertexHelper.vertex(buffer, last, x1, y1, z1, u1, v1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            VertexHelper.vertex(buffer, last, x0, y1, z0, u0, v1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
            VertexHelper.vertex(buffer, last, x0, y0, z0, u0, v0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 1f, 0f);
        }
    }

    /** A vertical light streak standing above a point on the circle. */
    private static void ray(VertexConsumer buffer, PoseStack pose, float x, float z, float y0,
                            float y1, float width, float[] color, float alpha) {
        alpha = GlowLayers.boost(alpha);
        // Streaks shorter than 0.05 in height are skipped as well.
        if (alpha <= 0.001f || y1 - y0 < 0.05f) return;
        PoseStack.Pose last = pose.last();
        float cr = color[0] * alpha, cg = color[1] * alpha, cb = color[2] * alpha;
        float half = width * 0.5f;
        // Two crossing planes, one along X and one along Z, each emitted with both windings so the
        // streak shows from every side.
        for (int plane = 0; plane < 2; plane++) {
            float ox = plane == 0 ? half : 0, oz = plane == 0 ? 0 : half;
            VertexHelper.vertex(buffer, last, x - ox, y1, z - oz, 0, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, 1f);
            VertexHelper.vertex(buffer, last, x - ox, y0, z - oz, 0, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, 1f);
            VertexHelper.vertex(buffer, last, x + ox, y0, z + oz, 1, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, 1f);
            VertexHelper.vertex(buffer, last, x + ox, y1, z + oz, 1, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, 1f);
            VertexHelper.vertex(buffer, last, x + ox, y1, z + oz, 1, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, -1f);
            VertexHelper.vertex(buffer, last, x + ox, y0, z + oz, 1, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, -1f);
            VertexHelper.vertex(buffer, last, x - ox, y0, z - oz, 0, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, -1f);
            VertexHelper.vertex(buffer, last, x - ox, y1, z - oz, 0, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0f, 0f, -1f);
        }
    }

    /**
     * This is an instance method because it needs the dispatcher's camera orientation; the single
     * quad is turned to face the camera, with an extra 180-degree yaw.
     */
    private void billboard(VertexConsumer buffer, PoseStack pose, float y, float size,
                           float[] color, float alpha) {
        alpha = GlowLayers.boost(alpha);
        if (alpha <= 0.001f) return;
        pose.pushPose();
        pose.translate(0, y, 0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        PoseStack.Pose last = pose.last();
        float h = size * 0.5f;
        float cr = color[0] * alpha, cg = color[1] * alpha, cb = color[2] * alpha;
        VertexHelper.vertex(buffer, last, -h, -h, 0, 0, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(buffer, last, h, -h, 0, 1, 1, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(buffer, last, h, h, 0, 1, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        VertexHelper.vertex(buffer, last, -h, h, 0, 0, 0, cr, cg, cb, alpha, FULL_BRIGHT, 0, 1, 0);
        pose.popPose();
    }

    /**
     * Covers one block cell from (x, z) to (x + 1, z + 1), with texture coordinates from (u, v) to
     * (u + w, v + w).
     */
    private static void groundQuad(VertexConsumer buffer, PoseStack.Pose last, float x, float y,
                                   float z, float u, float v, float w, float cr, float cg,
                                   float cb, float alpha, int light) {
        VertexHelper.vertex(buffer, last, x, y, z, u, v, cr, cg, cb, alpha, light, 0, 1, 0);
        VertexHelper.vertex(buffer, last, x, y, z + 1, u, v + w, cr, cg, cb, alpha, light, 0, 1, 0);
        VertexHelper.vertex(buffer, last, x + 1, y, z + 1, u + w, v + w, cr, cg, cb, alpha, light, 0, 1, 0);
        VertexHelper.vertex(buffer, last, x + 1, y, z, u + w, v, cr, cg, cb, alpha, light, 0, 1, 0);
    }

    /**
     * Smoothstep: the value is clamped to 0..1 between from and to, then eased, so smooth(0.43,
     * 0.34, 0.52) gives t = 0.5 and a result of 0.5; inputs below from give 0 and inputs above to
     * give 1.
     */
    private static float smooth(float value, float from, float to) {
        float t = Mth.clamp((value - from) / (to - from), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Returns zero outside (a, c), rises to 1 at b and falls back to 0; values exactly at a or c
     * also give 0.
     */
    private static float bell(float value, float a, float b, float c) {
        if (value <= a || value >= c) return 0f;
        if (value < b) return smooth(value, a, b);
        return 1f - smooth(value, b, c);
    }
}
