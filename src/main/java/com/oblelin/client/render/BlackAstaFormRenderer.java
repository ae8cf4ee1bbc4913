/*
 * Builds the whole aura for one form entity every frame from only the caster, the entity's tick
 * count and the client settings. render works out a caster-relative Frame (camera position plus
 * the caster's side and forward axes on the ground), scales the element counts by the settings,
 * and then calls the per-element draw methods in a fixed order under a translate to the caster.
 * Each draw method turns calculateRandom values for its element and current life cycle into a
 * chain of points or a billboard, and passes it to drawRibbon or drawQuadBothSides, which emit
 * vertices through VertexHelper. Nothing is stored between frames.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.BlackAstaFormEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Black Asta form's aura around its caster: curling cloak tendrils, lashing whips,
 * lightning bolts with a halo, rising embers and a haze behind the body.
 *
 * <p>Most layers are ribbons: chains of points that {@link #drawRibbon} turns into flat bands
 * facing the camera. Each is drawn once dark through {@link GlowLayers#dark} and, where glow is
 * enabled, again through {@link GlowLayers#glow}. Every shape is computed from seeded hashes of
 * the caster id, the element index and its life cycle, so the animation depends only on time.</p>
 */
public class BlackAstaFormRenderer extends EntityRenderer<BlackAstaFormEntity> {
    private static final ResourceLocation STRIP =
            ObleLinCommon.id("textures/entity/black_asta/aura_strip.png");
    private static final ResourceLocation STRIP_GLOW =
            ObleLinCommon.id("textures/entity/black_asta/aura_strip_glow.png");
    private static final ResourceLocation EMBER =
            ObleLinCommon.id("textures/entity/black_asta/ember.png");
    private static final ResourceLocation BOLT =
            ObleLinCommon.id("textures/entity/black_asta/bolt.png");
    private static final ResourceLocation BOLT_GLOW =
            ObleLinCommon.id("textures/entity/black_asta/bolt_glow.png");
    private static final ResourceLocation SOFT_GLOW =
            ObleLinCommon.id("textures/entity/black_asta/soft_glow.png");
    private static final ResourceLocation HAZE =
            ObleLinCommon.id("textures/entity/black_asta/haze.png");

    // --- The cloak tendrils around the body. Each one grows, lives for a while and fades, then
    //     comes back somewhere else.
    /** The full count, scaled by the aura setting. */
    private static final int TENDRIL_COUNT = 8;
    /** Shortest life of a tendril, in ticks. */
    private static final float TENDRIL_SHORTEST_LIFE_TICKS = 14.0F;
    /**
     * Added to the shortest life after scaling by a hash in [0, 1), so a tendril lives between 14
     * and 26 ticks.
     */
    private static final float TENDRIL_LIFE_TICKS_SPREAD = 12.0F;
    /** Shortest length of a tendril when fully grown. */
    private static final float TENDRIL_SHORTEST_LENGTH = 0.6F;
    /**
     * Full-grown length falls in [0.6, 1.4) before the growth factor is applied.
     */
    private static final float TENDRIL_LENGTH_SPREAD = 0.8F;
    /** How thick each tendril is. */
    private static final float TENDRIL_HALF_WIDTH = 0.07F;
    /** Where on the body a tendril can start, and how far above that. */
    private static final float TENDRIL_LOWEST_START = 0.25F;
    /**
     * Root heights fall in [0.25, 1.6) above the caster's feet.
     */
    private static final float TENDRIL_START_HEIGHT_SPREAD = 1.35F;
    /** The share of tendrils that rise on the black-armed side. */
    private static final float TENDRIL_SHARE_ON_BLACK_SIDE = 0.7F;
    /** How far out from the body a tendril leans as it extends. */
    private static final float TENDRIL_OUTWARD_LEAN = 0.55F;
    /** The curl along a tendril and how many half turns it makes over its length. */
    private static final float TENDRIL_CURL_REACH = 0.28F;
    /**
     * Over a tendril's length the curl angle advances by 1.6 times pi, so it winds through a
     * little under one full turn from root to tip.
     */
    private static final float TENDRIL_CURL_TURNS = 1.6F;
    /** A tendril grows over the first quarter of its life and fades over the last part, so it
     *  appears and disappears instead of popping in at full size. */
    private static final float TENDRIL_GROW_SHARE = 0.25F;
    /**
     * A tendril is at full strength from 25% to 65% of its life. After that its strength falls
     * linearly to zero at 100%.
     */
    private static final float TENDRIL_FADE_SHARE = 0.35F;
    /**
     * Segments, not points: the tendril arrays hold one more point than this, 11 in all.
     */
    private static final int TENDRIL_SEGMENT_COUNT = 10;

    // --- The lightning around the body.
    /** The number of bolts, scaled by the lightning setting. */
    private static final int BOLT_COUNT = 12;
    /** How many ticks a bolt holds its shape before it re-forks. */
    private static final float BOLT_RESHAPE_TICKS = 3.0F;
    /**
     * With 15 points the trunk runs from index 0 to 14, and the branch leaves from index 7, the
     * exact middle.
     */
    private static final int BOLT_POINT_COUNT = 15;
    /** How thick the bolt core is. */
    private static final float BOLT_HALF_WIDTH = 0.06F;
    /** The wide, dimmer halo drawn under the bolt core. */
    private static final float BOLT_HALO_HALF_WIDTH = 0.26F;
    /**
     * Multiplies the glow setting's boost, so the halo is drawn at 35% of the core glow's
     * brightness.
     */
    private static final float BOLT_HALO_BRIGHTNESS = 0.35F;
    /** Where a bolt starts on the body and how far out it reaches. */
    private static final float BOLT_LOWEST_START = 0.15F;
    private static final float BOLT_START_HEIGHT_SPREAD = 1.6F;
    /**
     * The radius of the first trunk point. The last point's radius is this plus up to
     * BOLT_END_RADIUS_SPREAD, so it falls in [0.32, 1.02).
     */
    private static final float BOLT_START_RADIUS = 0.32F;
    private static final float BOLT_END_RADIUS_SPREAD = 0.7F;
    /** How far round the body a bolt wraps, in half turns. */
    private static final float BOLT_SHORTEST_WRAP = 0.35F;
    private static final float BOLT_WRAP_SPREAD = 0.6F;
    /**
     * Total height change from the first trunk point to the last, anywhere in [-0.9, 0.9).
     */
    private static final float BOLT_CLIMB_SPREAD = 0.9F;
    /** Random steps off the smooth path between the ends. */
    private static final float BOLT_JITTER = 0.07F;
    /** Each bolt carries one branch leaving from its middle point. */
    private static final int BOLT_BRANCH_POINT_COUNT = 6;
    /**
     * Bounds both how far the branch runs outward and how far its end may drop or rise.
     */
    private static final float BOLT_BRANCH_REACH = 0.55F;

    // --- The whips that lash out from the body.
    /** Each one extends out, waves and pulls back in. */
    private static final int WHIP_COUNT = 7;
    /**
     * Whip lives fall in [40, 70) ticks.
     */
    private static final float WHIP_SHORTEST_LIFE_TICKS = 40.0F;
    private static final float WHIP_LIFE_TICKS_SPREAD = 30.0F;
    /**
     * Full whip length falls in [2.2, 4.4), measured beyond the 0.3 offset at its root.
     */
    private static final float WHIP_SHORTEST_LENGTH = 2.2F;
    private static final float WHIP_LENGTH_SPREAD = 2.2F;
    /** How thick the dark whip is, and the width of the glow band drawn for it. */
    private static final float WHIP_HALF_WIDTH = 0.03F;
    /**
     * Used only when drawWhip is called with glow true. It is more than twice the dark half width.
     */
    private static final float WHIP_GLOW_HALF_WIDTH = 0.07F;
    /** How far it waves side to side, growing towards the tip. */
    private static final float WHIP_WAVE_REACH = 0.35F;
    /**
     * Segments, so each whip is a chain of 15 points.
     */
    private static final int WHIP_SEGMENT_COUNT = 14;

    // --- The haze behind him.
    private static final float HAZE_RADIUS = 1.9F;
    /** The height the haze is centred at. */
    private static final float HAZE_CENTRE_HEIGHT = 1.0F;
    /** How far behind the body, away from the camera, the haze sits. */
    private static final float HAZE_BEHIND = 0.7F;
    /**
     * Scales the haze's brightness together with the glow boost and the haze setting.
     */
    private static final float HAZE_BRIGHTNESS = 0.42F;

    // --- The embers that rise from the body.
    private static final int EMBER_COUNT = 18;
    /**
     * Ember lives fall in [30, 54) ticks.
     */
    private static final float EMBER_SHORTEST_LIFE_TICKS = 30.0F;
    private static final float EMBER_LIFE_TICKS_SPREAD = 24.0F;
    /** How far one climbs over its life. */
    private static final float EMBER_RISE = 1.6F;
    /**
     * Added to BODY_RADIUS, so embers start between 0.3 and 1.05 from the caster's vertical axis.
     */
    private static final float EMBER_SPREAD_RADIUS = 0.75F;
    /**
     * Each ember quad is 0.1 across.
     */
    private static final float EMBER_HALF_SIZE = 0.05F;
    /** The radius of the body, where embers start at their nearest. */
    private static final float BODY_RADIUS = 0.3F;

    /** V at the far end of a ribbon. */
    private static final float TEXTURE_TIP_V = 1.0F;

    /**
     * Only forwards the context. All drawing state is worked out again on every render call.
     */
    public BlackAstaFormRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * With no caster, nothing is drawn and render is never reached for this frame. A caster that
     * has since turned invisible is still filtered out inside render.
     */
    @Override
    public boolean shouldRender(BlackAstaFormEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Not frustum-culled: the aura is drawn for as long as there is a caster.
        LivingEntity caster = entity.getCaster();
        return caster != null;
    }

    @Override
    public ResourceLocation getTextureLocation(BlackAstaFormEntity entity) {
        // Only the default texture. Each layer in render picks its own texture through the
        // GlowLayers render types.
        return STRIP;
    }

    @Override
    public void render(BlackAstaFormEntity entity, float yRot, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // When Later.take returns true, this call draws nothing itself. The lambda it receives
        // re-enters render with the PoseStack and buffer source that Later supplies, so the checks
        // below still run on that call.
        if (Later.take(entity, pose,
                (inner, source) -> render(entity, yRot, partialTicks, inner, source, light))) {
            return;
        }
        LivingEntity caster = entity.getCaster();
        // Nothing is drawn for an invisible caster, in the shader shadow pass, or in the caster's
        // own first-person view.
        if (caster == null || caster.isInvisible() || ShaderCompat.isShadowPass()
                || seenFromInside(caster)) {
            return;
        }

        // Everything below is computed relative to the caster and drawn under a translate to him.
        Vec3 casterPos = caster.getPosition(partialTicks).subtract(entity.getPosition(partialTicks));
        // The camera is made relative to the caster, not to this entity, because every point below
        // is built in caster space after the translate.
        Vec3 camPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(caster.getPosition(partialTicks));

        // Interpolated body yaw, converted to radians. Head turns do not rotate the aura.
        float bodyYaw = Mth.rotLerp(partialTicks, caster.yBodyRotO, caster.yBodyRot)
                * Mth.DEG_TO_RAD;
        // The side axis is flipped for a left-handed caster so it always points to the black side.
        float side = caster.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F;
        // Worked example: at yaw 0 with the right arm as main arm, side becomes (-1, 0) and
        // forward becomes (0, 1). A left main arm flips side to (1, 0) and leaves forward
        // unchanged.
        Frame frame = new Frame(
                (float) camPos.x, (float) camPos.y, (float) camPos.z,
                -Mth.cos(bodyYaw) * side, -Mth.sin(bodyYaw) * side,
                -Mth.sin(bodyYaw), Mth.cos(bodyYaw));

        // Time in ticks, including the fraction within the current tick. Every element's life and
        // motion comes from this value.
        float ticks = entity.tickCount + partialTicks;
        // Seeds all hashes with the caster's id, so two casters on screen get different patterns.
        int salt = caster.getId();
        // Every density setting below is multiplied by this strength. The glow boost is not, so
        // glow brightness does not follow it.
        float auraStrength = BlackAstaMoveEffects.auraStrength(entity, partialTicks);
        float cloak = (float) ClientConfig.blackAstaAura() * auraStrength;
        float glow = GlowLayers.boost((float) ClientConfig.blackAstaGlow());
        float storm = (float) ClientConfig.blackAstaLightning() * auraStrength;
        float embers = (float) ClientConfig.blackAstaEmbers() * auraStrength;
        float haze = (float) ClientConfig.blackAstaHaze() * auraStrength;
        // Counts scale with the settings and are rounded rather than floored.
        int tendrils = Math.round(TENDRIL_COUNT * cloak);
        int whips = Math.round(WHIP_COUNT * cloak);
        int bolts = Math.round(BOLT_COUNT * storm);
        int emberCount = Math.round(EMBER_COUNT * embers);

        // Matched by the popPose at the end of this method. The move effects are drawn inside it,
        // so they share the caster-relative origin.
        pose.pushPose();
        pose.translate(casterPos.x, casterPos.y, casterPos.z);
        // One pose is taken for every layer, so all geometry uses the same transform.
        PoseStack.Pose last = pose.last();
        // The haze first, behind everything else.
        if (glow > 0.0F && haze > 0.0F) {
            // The haze is only drawn when glow is on. A haze setting above zero with glow at zero
            // draws nothing.
            drawHaze(buffers.getBuffer(GlowLayers.glow(HAZE)), last, frame,
                    glow * haze * HAZE_BRIGHTNESS);
        }

        // Pass 1: the dark geometry.
        VertexConsumer body = buffers.getBuffer(GlowLayers.dark(STRIP));
        // Element indices run from 0, so raising a setting keeps the existing elements and adds
        // new ones after them.
        for (int i = 0; i < tendrils; ++i) {
            drawTendril(body, last, frame, ticks, salt, i, light, false, 1.0F);
        }
        for (int i = 0; i < whips; ++i) {
            drawWhip(body, last, frame, ticks, salt, i, light, false, 1.0F);
        }
        // The bolt halo is drawn before the dark bolt core.
        if (glow > 0.0F && bolts > 0) {
            // The halo, the dark core and the glow core all call drawBolt with the same ticks,
            // salt and index. They therefore trace identical shapes and differ only in width,
            // light and brightness.
            VertexConsumer bloom = buffers.getBuffer(GlowLayers.glow(SOFT_GLOW));
            for (int i = 0; i < bolts; ++i) {
                // Drawn at the fixed light value shared by every glow layer here, not at the world
                // light.
                drawBolt(bloom, last, frame, ticks, salt, i, BOLT_HALO_HALF_WIDTH, LightTexture.FULL_BRIGHT,
                        glow * BOLT_HALO_BRIGHTNESS, 1.0F);
            }
        }
        if (bolts > 0) {
            VertexConsumer bolt = buffers.getBuffer(GlowLayers.dark(BOLT));
            for (int i = 0; i < bolts; ++i) {
                // Passes the world light and a brightness of 1, so the dark core is lit like the
                // scene.
                drawBolt(bolt, last, frame, ticks, salt, i, BOLT_HALF_WIDTH, light, 1.0F, 1.0F);
            }
        }

        // Pass 2: the glow over the top, at full brightness.
        if (glow > 0.0F) {
            if (bolts > 0) {
                VertexConsumer bolt = buffers.getBuffer(GlowLayers.glow(BOLT_GLOW));
                for (int i = 0; i < bolts; ++i) {
                    drawBolt(bolt, last, frame, ticks, salt, i, BOLT_HALF_WIDTH, LightTexture.FULL_BRIGHT,
                            glow, 1.0F);
                }
            }
            VertexConsumer stripGlow = buffers.getBuffer(GlowLayers.glow(STRIP_GLOW));
            for (int i = 0; i < tendrils; ++i) {
                // Same shape as the dark tendril with the same index. Here the fade is carried by
                // brightness rather than alpha.
                drawTendril(stripGlow, last, frame, ticks, salt, i, LightTexture.FULL_BRIGHT, true, glow);
            }
            VertexConsumer tipGlow = buffers.getBuffer(GlowLayers.glow(SOFT_GLOW));
            for (int i = 0; i < whips; ++i) {
                drawWhip(tipGlow, last, frame, ticks, salt, i, LightTexture.FULL_BRIGHT, true, glow);
            }
            // Embers exist only in the glow pass, so they vanish completely when glow is zero.
            if (emberCount > 0) {
                VertexConsumer emberBuffer = buffers.getBuffer(GlowLayers.glow(EMBER));
                for (int i = 0; i < emberCount; ++i) {
                    drawEmber(emberBuffer, last, frame, ticks, salt, i, glow);
                }
            }
        }
        // The effects of the form's moves, drawn last.
        BlackAstaMoveEffects.draw(entity, caster, pose, buffers,
                new BlackAstaMoveEffects.Frame(frame.camX(), frame.camY(), frame.camZ(), frame.sideX(),
                        frame.sideZ(), frame.forwardX(), frame.forwardZ()),
                partialTicks, light);
        pose.popPose();
    }

    /** The camera position relative to the caster and the caster's side and forward axes on the
     *  ground plane. Computed once per frame. */
    private record Frame(
            float camX, float camY, float camZ,
            float sideX, float sideZ,
            float forwardX, float forwardZ) {
    }

    /** One cloak tendril. The dark pass fades it with alpha, the glow pass with brightness, and
     *  both use the same shape. */
    private static void drawTendril(VertexConsumer buffer, PoseStack.Pose pose, Frame f,
                                    float t, int salt, int index, int light, boolean glow, float glowBoost) {
        // A lifetime that stays fixed for each index. It uses cycle 0, so it does not change
        // between cycles.
        float life = TENDRIL_SHORTEST_LIFE_TICKS + TENDRIL_LIFE_TICKS_SPREAD
                * calculateRandom(salt, index, 0, 1);
        // The hash shifts each tendril's start by up to one whole life, so tendrils are not all
        // born on the same tick.
        float age = t + calculateRandom(salt, index, 0, 2) * life;
        float phase = age / life;
        // Counts completed lives. It feeds the hashes below, so each new life rolls a new
        // direction, height and shape.
        int cycle = Mth.floor(phase);
        float progress = phase - cycle;
        // Grown from nothing and faded back away.
        float grown = Mth.clamp(progress / TENDRIL_GROW_SHARE, 0.0F, 1.0F);
        // Example: progress 0.1 gives grown 0.4. Progress 0.9 gives faded 0.1 / 0.35, about 0.29.
        // Anywhere between 0.25 and 0.65 both values are 1.
        float faded = Mth.clamp((1.0F - progress) / TENDRIL_FADE_SHARE, 0.0F, 1.0F);
        float strength = grown * faded;
        // Skips near-invisible tendrils, for example at the very start of a cycle where grown is
        // 0.
        if (strength <= 0.01F) {
            return;
        }

        // A direction around the body relative to the facing; most tendrils stay within a half
        // turn centred on the black side, the rest go anywhere.
        boolean onBlackArm = calculateRandom(salt, index, cycle, 3) < TENDRIL_SHARE_ON_BLACK_SIDE;
        // For the black-side share the angle lies in [-pi/2, pi/2), so its cosine is never
        // negative and the tendril never leans towards the other side.
        float aroundFacing = onBlackArm
                ? (calculateRandom(salt, index, cycle, 4) - 0.5F) * Mth.PI
                : calculateRandom(salt, index, cycle, 4) * 2.0F * Mth.PI;
        float lateral = Mth.cos(aroundFacing);
        float ahead = Mth.sin(aroundFacing);
        // Turns the angle into a direction on the ground plane using the caster's side and forward
        // axes, so the tendrils turn with the body.
        float dirX = f.sideX * lateral + f.forwardX * ahead;
        float dirZ = f.sideZ * lateral + f.forwardZ * ahead;

        float start = TENDRIL_LOWEST_START
                + TENDRIL_START_HEIGHT_SPREAD * calculateRandom(salt, index, cycle, 5);
        float length = (TENDRIL_SHORTEST_LENGTH
                + TENDRIL_LENGTH_SPREAD * calculateRandom(salt, index, cycle, 6)) * grown;
        float twist = calculateRandom(salt, index, cycle, 7) * Mth.TWO_PI;
        // A random sign that picks which way the curl rotates over time.
        float curl = calculateRandom(salt, index, cycle, 8) < 0.5F ? -1.0F : 1.0F;

        float[] px = new float[TENDRIL_SEGMENT_COUNT + 1];
        float[] py = new float[TENDRIL_SEGMENT_COUNT + 1];
        float[] pz = new float[TENDRIL_SEGMENT_COUNT + 1];
        for (int i = 0; i <= TENDRIL_SEGMENT_COUNT; ++i) {
            float u = i / (float) TENDRIL_SEGMENT_COUNT;
            float reach = u * length;
            // The t * 0.25 * curl term makes the curl keep rotating even at a fixed point in the
            // tendril's life.
            float spin = u * TENDRIL_CURL_TURNS * Mth.PI + twist + t * 0.25F * curl;
            // The curl is sideways of the outward line and grows towards the tip.
            float wind = Mth.sin(spin) * (TENDRIL_CURL_REACH * u);
            // At u = 0 the wind term is zero, so the root always sits 0.3 out from the axis, at
            // height start.
            px[i] = dirX * (0.3F + reach * TENDRIL_OUTWARD_LEAN) - dirZ * wind;
            // The vertical wobble is half the size of the sideways curl.
            py[i] = start + reach + Mth.cos(spin) * (TENDRIL_CURL_REACH * u) * 0.5F;
            pz[i] = dirZ * (0.3F + reach * TENDRIL_OUTWARD_LEAN) + dirX * wind;
        }
        float drawAlpha = glow ? 1.0F : strength;
        // Dark pass: fades with alpha at full brightness. Glow pass: fully opaque, with brightness
        // scaled by glowBoost times strength.
        float drawBoost = glow ? glowBoost * strength : 1.0F;
        drawRibbon(buffer, pose, f, px, py, pz, TENDRIL_HALF_WIDTH, drawBoost, drawAlpha, light);
    }

    /** One lightning bolt wrapping partly round the body, with a single branch. */
    private static void drawBolt(VertexConsumer buffer, PoseStack.Pose pose, Frame f,
                                 float t, int salt, int index, float halfWidth, int light,
                                 float brightness, float alpha) {
        // The shape is re-rolled every BOLT_RESHAPE_TICKS, offset per bolt.
        int shapeCycle = Mth.floor(t / BOLT_RESHAPE_TICKS + calculateRandom(salt, index, 0, 20));
        // shapeCycle replaces the cycle here. It is folded into the index argument, and the cycle
        // argument stays 0 for all shape hashes.
        int shape = shapeCycle * 37 + index;
        // The start angle covers one full turn, [-pi/2, 3pi/2), measured from the side axis.
        float angle = (calculateRandom(salt, shape, 0, 21) * 2.0F - 0.5F) * Mth.PI;
        // The wrap is between 0.35 and 0.95 half turns, with a random sign for the direction.
        float wrap = (BOLT_SHORTEST_WRAP + BOLT_WRAP_SPREAD * calculateRandom(salt, shape, 0, 22))
                * Mth.PI * (calculateRandom(salt, shape, 0, 23) < 0.5F ? -1.0F : 1.0F);
        float rise = BOLT_LOWEST_START + BOLT_START_HEIGHT_SPREAD * calculateRandom(salt, shape, 0, 24);
        float climb = (calculateRandom(salt, shape, 0, 25) * 2.0F - 1.0F) * BOLT_CLIMB_SPREAD;
        float reach = BOLT_START_RADIUS + BOLT_END_RADIUS_SPREAD
                * calculateRandom(salt, shape, 0, 26);

        float[] px = new float[BOLT_POINT_COUNT];
        float[] py = new float[BOLT_POINT_COUNT];
        float[] pz = new float[BOLT_POINT_COUNT];
        for (int i = 0; i < BOLT_POINT_COUNT; ++i) {
            float u = i / (float) (BOLT_POINT_COUNT - 1);
            // The first point is exact; every later one is jittered.
            float stepIn = i > 0 ? (calculateRandom(salt, shape, i, 27) * 2.0F - 1.0F) * BOLT_JITTER : 0.0F;
            float stepUp = i > 0 ? (calculateRandom(salt, shape, i, 28) * 2.0F - 1.0F)
                    * BOLT_JITTER * 1.6F : 0.0F;
            float spin = angle + wrap * u;
            // The radius goes linearly from BOLT_START_RADIUS at the first point to reach at the
            // last, plus the jitter.
            float out = BOLT_START_RADIUS + (reach - BOLT_START_RADIUS) * u + stepIn;
            float lateral = Mth.cos(spin);
            float ahead = Mth.sin(spin);
            px[i] = (f.sideX * lateral + f.forwardX * ahead) * out;
            // Vertical jitter is 1.6 times the radial jitter, up to 0.112.
            py[i] = rise + climb * u + stepUp;
            pz[i] = (f.sideZ * lateral + f.forwardZ * ahead) * out;
        }
        drawRibbon(buffer, pose, f, px, py, pz, halfWidth, brightness, alpha, light);

        // One branch from the middle point, heading outward from the body.
        int forkFrom = BOLT_POINT_COUNT / 2;
        // The branch direction is the middle point's horizontal offset from the caster's axis, so
        // the branch heads radially outward.
        float hx = px[forkFrom];
        float hz = pz[forkFrom];
        float alongLength = Mth.sqrt(hx * hx + hz * hz);
        // A middle point on the axis has no outward direction, so the branch is skipped.
        if (alongLength < 0.001F) {
            return;
        }
        float[] bx = new float[BOLT_BRANCH_POINT_COUNT];
        float[] by = new float[BOLT_BRANCH_POINT_COUNT];
        float[] bz = new float[BOLT_BRANCH_POINT_COUNT];
        // One vertical offset for the whole branch, reached at its end and scaled linearly along
        // it.
        float drop = (calculateRandom(salt, shape, 0, 29) * 2.0F - 1.0F) * BOLT_BRANCH_REACH;
        for (int i = 0; i < BOLT_BRANCH_POINT_COUNT; ++i) {
            float v = i / (float) (BOLT_BRANCH_POINT_COUNT - 1);
            // The start sits exactly on the trunk.
            float zig = i > 0 ? (calculateRandom(salt, shape, i, 30) * 2.0F - 1.0F) * BOLT_JITTER : 0.0F;
            float forward = v * BOLT_BRANCH_REACH;
            // The outward unit vector times forward, plus zig along the horizontal perpendicular
            // (-hz, hx) divided by the length.
            bx[i] = hx + hx / alongLength * forward - hz / alongLength * zig;
            by[i] = py[forkFrom] + drop * v;
            bz[i] = hz + hz / alongLength * forward + hx / alongLength * zig;
        }
        // Example: the core's 0.06 becomes 0.042 here, and the halo's 0.26 becomes 0.182.
        drawRibbon(buffer, pose, f, bx, by, bz, halfWidth * 0.7F, brightness, alpha, light);
    }

    /** One whip: it extends out in a random direction, waves, and pulls back in. */
    private static void drawWhip(VertexConsumer buffer, PoseStack.Pose pose, Frame f,
                                 float t, int salt, int index, int light, boolean glow, float glowBoost) {
        float life = WHIP_SHORTEST_LIFE_TICKS + WHIP_LIFE_TICKS_SPREAD
                * calculateRandom(salt, index, 0, 50);
        // As with tendrils, a per-whip phase offset of up to one life.
        float age = t + calculateRandom(salt, index, 0, 51) * life;
        float phase = age / life;
        int cycle = Mth.floor(phase);
        float progress = phase - cycle;
        // Rises from 0 at the start of a cycle to 1 at mid-life and falls back to 0 at the end.
        // Both passes fade with it.
        float extension = Mth.sin(progress * Mth.PI);
        if (extension <= 0.02F) {
            return;
        }
        // A direction in world axes, not relative to the facing.
        float aroundFacing = calculateRandom(salt, index, cycle, 52) * Mth.TWO_PI;
        float lateral = Mth.cos(aroundFacing);
        float ahead = Mth.sin(aroundFacing);
        // Gives a slope between -0.8 and 1.2. The tip's height change is half of that times the
        // length.
        float rise = calculateRandom(salt, index, cycle, 53) * 2.0F - 0.8F;
        float start = 0.25F + 1.35F * calculateRandom(salt, index, cycle, 54);
        float length = WHIP_SHORTEST_LENGTH
                + WHIP_LENGTH_SPREAD * calculateRandom(salt, index, cycle, 55);
        // Reaches full length over the first quarter of its life.
        length *= Math.min(1.0F, progress * 4.0F);
        float waveOffset = calculateRandom(salt, index, cycle, 56) * Mth.TWO_PI;

        float[] px = new float[WHIP_SEGMENT_COUNT + 1];
        float[] py = new float[WHIP_SEGMENT_COUNT + 1];
        float[] pz = new float[WHIP_SEGMENT_COUNT + 1];
        for (int i = 0; i <= WHIP_SEGMENT_COUNT; ++i) {
            float u = i / (float) WHIP_SEGMENT_COUNT;
            // The root sits 0.3 out from the axis, and the wave term there is zero.
            float reach = 0.3F + u * length;
            // The wave grows towards the tip.
            float wave = Mth.sin(u * 3.0F * Mth.PI + waveOffset + t * 0.12F)
                    * WHIP_WAVE_REACH * u;
            // The wave pushes the whip sideways along the horizontal perpendicular (-ahead,
            // lateral).
            px[i] = lateral * reach - ahead * wave;
            py[i] = start + rise * u * length * 0.5F
                    + Mth.cos(u * Mth.TWO_PI + waveOffset) * WHIP_WAVE_REACH * u * 0.5F;
            pz[i] = ahead * reach + lateral * wave;
        }
        float drawAlpha = glow ? 1.0F : extension;
        float drawBoost = glow ? glowBoost * extension : 1.0F;
        // The glow pass draws a wider band than the dark whip.
        drawRibbon(buffer, pose, f, px, py, pz,
                glow ? WHIP_GLOW_HALF_WIDTH : WHIP_HALF_WIDTH, drawBoost, drawAlpha, light);
    }

    /** The haze: one quad turned to face the camera, set behind the body. */
    private static void drawHaze(VertexConsumer buffer, PoseStack.Pose pose, Frame f, float brightness) {
        float toCamX = f.camX;
        // The view direction is taken from the point at HAZE_CENTRE_HEIGHT on the caster's axis,
        // not from the feet.
        float toCamY = f.camY - HAZE_CENTRE_HEIGHT;
        float toCamZ = f.camZ;
        float toLen = Mth.sqrt(toCamX * toCamX + toCamY * toCamY + toCamZ * toCamZ);
        // A camera sitting exactly at that point gives no direction, so nothing is drawn.
        if (toLen < 0.001F) {
            return;
        }
        toCamX /= toLen;
        toCamY /= toLen;
        toCamZ /= toLen;
        // Behind the body as seen from the camera, at its middle height.
        float anchorX = -toCamX * HAZE_BEHIND;
        float anchorY = HAZE_CENTRE_HEIGHT - toCamY * HAZE_BEHIND;
        float anchorZ = -toCamZ * HAZE_BEHIND;
        // A horizontal right axis perpendicular to the view direction.
        float rx = toCamZ;
        float rz = -toCamX;
        float rLen = Mth.sqrt(rx * rx + rz * rz);
        // When the camera is straight above or below, that cross product vanishes, so the world X
        // axis is used instead.
        if (rLen < 0.001F) {
            rx = 1.0F;
            rz = 0.0F;
            rLen = 1.0F;
        }
        rx /= rLen;
        rz /= rLen;
        // The quad's up axis, perpendicular to both the view direction and the right axis.
        float ux = toCamY * rz;
        float uy = toCamZ * rx - toCamX * rz;
        float uz = -toCamY * rx;
        float rxH = rx * HAZE_RADIUS;
        float rzH = rz * HAZE_RADIUS;
        float uxH = ux * HAZE_RADIUS;
        float uyH = uy * HAZE_RADIUS;
        float uzH = uz * HAZE_RADIUS;
        // A 3.8 by 3.8 square. V is 1 on the bottom edge and 0 on the top. Its normal is the view
        // direction, and it is drawn at the fixed glow light.
        drawQuadBothSides(buffer, pose,
                anchorX - rxH - uxH, anchorY - uyH, anchorZ - rzH - uzH, 0.0F, 1.0F,
                anchorX + rxH - uxH, anchorY - uyH, anchorZ + rzH - uzH, 1.0F, 1.0F,
                anchorX + rxH + uxH, anchorY + uyH, anchorZ + rzH + uzH, 1.0F, 0.0F,
                anchorX - rxH + uxH, anchorY + uyH, anchorZ - rzH + uzH, 0.0F, 0.0F,
                brightness, 1.0F, LightTexture.FULL_BRIGHT, toCamX, toCamY, toCamZ);
    }

    /** A single ember: a camera-facing quad that rises from around the body and fades in and out. */
    private static void drawEmber(VertexConsumer buffer, PoseStack.Pose pose, Frame f,
                                  float t, int salt, int index, float glowBoost) {
        float life = EMBER_SHORTEST_LIFE_TICKS + EMBER_LIFE_TICKS_SPREAD
                * calculateRandom(salt, index, 0, 40);
        float age = t + calculateRandom(salt, index, 0, 41) * life;
        float phase = age / life;
        int cycle = Mth.floor(phase);
        float progress = phase - cycle;
        // Like the whips, ember placement uses world axes, not the Frame axes.
        float angle = calculateRandom(salt, index, cycle, 42) * Mth.TWO_PI;
        float out = BODY_RADIUS + EMBER_SPREAD_RADIUS * calculateRandom(salt, index, cycle, 43);
        // The starting height range matches the tendril roots, [0.25, 1.6).
        float rise = 0.25F + 1.35F * calculateRandom(salt, index, cycle, 44);
        // A small radial drift, phase-shifted per ember.
        float drift = Mth.sin(progress * Mth.TWO_PI + index) * 0.1F;
        float x = Mth.cos(angle) * (out + drift);
        float y = rise + EMBER_RISE * progress;
        float z = Mth.sin(angle) * (out + drift);
        float size = EMBER_HALF_SIZE;
        // Brightness is zero at birth and at death and peaks at mid-life. Alpha stays 1, so fading
        // is carried only by brightness.
        float boost = glowBoost * Mth.sin(progress * Mth.PI);

        // The view direction is measured from the ember itself, so each quad faces the camera
        // squarely.
        float toCamX = f.camX - x;
        float toCamY = f.camY - y;
        float toCamZ = f.camZ - z;
        float toLen = Mth.sqrt(toCamX * toCamX + toCamY * toCamY + toCamZ * toCamZ);
        if (toLen < 0.001F) {
            return;
        }
        toCamX /= toLen;
        toCamY /= toLen;
        toCamZ /= toLen;
        // The same billboard axes as in drawHaze, with the same fallback for a camera straight
        // above or below.
        float rx = toCamZ;
        float rz = -toCamX;
        float rLen = Mth.sqrt(rx * rx + rz * rz);
        if (rLen < 0.001F) {
            rx = 1.0F;
            rz = 0.0F;
            rLen = 1.0F;
        }
        rx /= rLen;
        rz /= rLen;
        float ux = toCamY * rz;
        float uy = toCamZ * rx - toCamX * rz;
        float uz = -toCamY * rx;
        float rxS = rx * size;
        float rzS = rz * size;
        float uxS = ux * size;
        float uyS = uy * size;
        float uzS = uz * size;
        drawQuadBothSides(buffer, pose,
                x - rxS - uxS, y - uyS, z - rzS - uzS, 0.0F, 1.0F,
                x + rxS - uxS, y - uyS, z + rzS - uzS, 1.0F, 1.0F,
                x + rxS + uxS, y + uyS, z + rzS + uzS, 1.0F, 0.0F,
                x - rxS + uxS, y + uyS, z - rzS + uzS, 0.0F, 0.0F,
                boost, 1.0F, LightTexture.FULL_BRIGHT, toCamX, toCamY, toCamZ);
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Draws a chain of points as a camera-facing band, with U across it and V running along it
     *  from 0 to {@link #TEXTURE_TIP_V}. */
    private static void drawRibbon(VertexConsumer buffer, PoseStack.Pose pose, Frame f,
                                   float[] px, float[] py, float[] pz, float halfWidth,
                                   float brightness, float alpha, int light) {
        // All three point arrays must have the same length. Fewer than two points draws nothing,
        // because the quad loop never runs.
        int n = px.length;
        float[] ex = new float[n];
        float[] ey = new float[n];
        float[] ez = new float[n];
        for (int i = 0; i < n; ++i) {
            // Central difference of the neighbours. The first and last points fall back to a
            // one-sided difference.
            int ip = Math.min(i + 1, n - 1);
            int im = Math.max(i - 1, 0);
            float tx = px[ip] - px[im];
            float ty = py[ip] - py[im];
            float tz = pz[ip] - pz[im];
            float wx = f.camX - px[i];
            float wy = f.camY - py[i];
            float wz = f.camZ - pz[i];
            // The edge offset is perpendicular to both the tangent and the view direction.
            float sx = ty * wz - tz * wy;
            float sy = tz * wx - tx * wz;
            float sz = tx * wy - ty * wx;
            float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
            // When the tangent points at the camera or is zero, the width collapses to zero at
            // that point instead of dividing by zero.
            float scale = len < 1.0E-6F ? 0.0F : halfWidth / len;
            ex[i] = sx * scale;
            ey[i] = sy * scale;
            ez[i] = sz * scale;
        }
        for (int i = 0; i < n - 1; ++i) {
            int b = i + 1;
            // V advances evenly by point index. Example: with 11 points, the quad from point 3 to
            // 4 spans V 0.3 to 0.4.
            float vA = TEXTURE_TIP_V * (i / (float) (n - 1));
            float vB = TEXTURE_TIP_V * (b / (float) (n - 1));
            // U is 0 on the minus edge and 1 on the plus edge. The normal is always straight up,
            // whatever the band's orientation.
            drawQuadBothSides(buffer, pose,
                    px[i] - ex[i], py[i] - ey[i], pz[i] - ez[i], 0.0F, vA,
                    px[i] + ex[i], py[i] + ey[i], pz[i] + ez[i], 1.0F, vA,
                    px[b] + ex[b], py[b] + ey[b], pz[b] + ez[b], 1.0F, vB,
                    px[b] - ex[b], py[b] - ey[b], pz[b] - ez[b], 0.0F, vB,
                    brightness, alpha, light, 0.0F, 1.0F, 0.0F);
        }
    }

    /** One quad emitted with both windings, so it is visible from either side. */
    static void drawQuadBothSides(VertexConsumer buffer, PoseStack.Pose pose,
                                  float ax, float ay, float az, float au, float av,
                                  float bx, float by, float bz, float bu, float bv,
                                  float cx, float cy, float cz, float cu, float cv,
                                  float dx, float dy, float dz, float du, float dv,
                                  float mul, float alpha, int light,
                                  float nx, float ny, float nz) {
        // The first four vertices are a, b, c, d. The last four repeat them as d, c, b, a, which
        // reverses the winding, so one copy survives back-face culling from either side.
        VertexHelper.vertex(buffer, pose, ax, ay, az, au, av, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, bx, by, bz, bu, bv, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, cx, cy, cz, cu, cv, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, dx, dy, dz, du, dv, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, dx, dy, dz, du, dv, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, cx, cy, cz, cu, cv, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, bx, by, bz, bu, bv, mul, mul, mul, alpha, light, nx, ny, nz);
        VertexHelper.vertex(buffer, pose, ax, ay, az, au, av, mul, mul, mul, alpha, light, nx, ny, nz);
    }

    /** A hash of four integers turned into a float in {@code [0, 1)}. It is a pure function of its
     *  inputs, so the animation needs no stored state. */
    static float calculateRandom(int salt, int index, int cycle, int lane) {
        // Each input is multiplied by its own odd constant and the results are combined with XOR.
        // Overflow simply wraps, as int arithmetic does in Java.
        int h = salt * 0x27D4EB2D ^ index * 0x165667B1 ^ cycle * 0x61C88647 ^ lane * 0x7FEB352D;
        // Shift-XOR and multiply rounds spread every input bit across the whole word.
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // Keeps the top 24 bits and divides by 2^24, so every result is exactly representable in a
        // float and lies below 1. Example: a top part of 2^23 gives 0.5.
        return (h >>> 8) / (float) (1 << 24);
    }

    /**
     * Only player casters can be hidden by this test. Any other living caster is always drawn.
     */
    private static boolean seenFromInside(LivingEntity caster) {
        return caster instanceof AbstractClientPlayer player
                && HollowMaskLayer.ownFirstPerson(player);
    }
}
