/*
 * Draws a RasenganEntity every frame, choosing what to draw from its phase number (0 to 4) and its
 * phase age plus the partial tick. render first lets Later take the call and skips shadow passes.
 * It then moves the pose to the sphere centre, which follows the caster's hand through
 * RasenganLogic in phases 0 and 1, and hands off to one phase method. Every phase is built from
 * shared primitives (billboard, flat, upright, strip, sphere and smoke cards) that end in put or
 * VertexHelper.vertex, shaped by easeOut curves and the stable hash noise. State kept between
 * calls is the camera offset in cameraFromSphere, read by the smoke occlusion test, and
 * PUFF_OUT_ANCHORS, which pins each entity's outgoing smoke puff.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.RasenganClone;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.RasenganEntity;
import com.oblelin.entity.RasenganLogic;
import com.oblelin.entity.RasenganShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Renders the Rasengan through its phases: charging (with the clone and its smoke
 * puffs), held, grinding into a target, bursting and fading. Everything is built
 * from textured billboards, cards, streaks and spheres.
 *
 * @see RasenganEntity
 * @see GlowLayers
 * @see ShaderCompat
 * @see Later
 * @see ExcaliburPaint
 */
public class RasenganRenderer extends EntityRenderer<RasenganEntity> {

    /**
     * Each texture resolves under textures/entity/rasengan/ in the mod's namespace through
     * ObleLinCommon.id. BODY is also the value getTextureLocation reports.
     */
    private static final ResourceLocation BODY = texture("body");
    private static final ResourceLocation THREADS = texture("threads");
    private static final ResourceLocation WIND_RING = texture("wind_ring");
    private static final ResourceLocation GLOW = texture("glow");
    private static final ResourceLocation HEART = texture("heart");
    private static final ResourceLocation STREAK = texture("streak");
    private static final ResourceLocation SPIRAL = texture("spiral");
    private static final ResourceLocation SHOCKWAVE = texture("shockwave");
    private static final ResourceLocation SPARK = texture("spark");
    /**
     * Smoke specks pick a variant by index modulo the array length, so the three textures repeat
     * in order across a puff's 35 specks.
     */
    private static final ResourceLocation[] SMOKE_VARIANTS = {
            texture("smoke_0"), texture("smoke_1"), texture("smoke_2")};
    private static final ResourceLocation DUST = texture("dust");

    /**
     * Colour triples in the 0 to 1 range, passed straight into put and the smoke vertices. They
     * are shared static arrays, so no caller may write into them.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    /**
     * Default sphere colour handed to ClientConfig.rasenganColour, which returns the colour
     * sphereColour actually uses.
     */
    private static final float[] SKIN = {0.22f, 0.62f, 1f};
    private static final float[] WIND = {0.86f, 0.93f, 1f};
    /**
     * Packed light with full block and sky light. It is written on every put vertex, and on smoke
     * drawn without shaders.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    // Proportions for the additive sphere elements, expressed as multiples of the
    // core radius rather than as absolute sizes.
    private static final float WIND_RING_RADIUS_FACTOR = 1.4f;
    /**
     * At the base radius 0.34 the halo without shaders is 0.34 × 5.2 ≈ 1.77 wide. The kept pack
     * halo uses 2.6, which is half as wide.
     */
    private static final float HALO_RADIUS_FACTOR = 5.2f;
    private static final float HEART_RADIUS_FACTOR = 1.1f;

    // Sizes, strengths and layer counts used while a shader pack is on.
    private static final float PACK_HALO_RADIUS_FACTOR = 2.6f;
    private static final float PACK_HALO_STRENGTH = 0.45f;
    /**
     * The extra coloured heart under a glow-flattening pack is 1.1 × 1.6 = 1.76 times the radius,
     * against 1.1 for the white heart.
     */
    private static final float PACK_SECOND_HEART_FACTOR = 1.6f;
    /**
     * Multiplies THREAD_SHELL_COUNT. Under a glow-flattening pack the shell loop runs 2 × 2 = 4
     * times, so each shell is drawn twice.
     */
    private static final int PACK_FAINT_THREAD_LAYERS = 2;
    /**
     * Read by calculateFaintLayerCount, so the impact spiral card is stacked three times under a
     * glow-flattening pack.
     */
    private static final int PACK_FAINT_BURST_LAYERS = 3;
    private static final int PACK_SMOKE_BLOCK_LIGHT = 7;
    // Dims the smoke under Bliss.
    private static final float BLISS_SMOKE_BRIGHTNESS = 0.62f;
    // Opacity kept by smoke that covers the sphere from the camera while shaders are on.
    private static final float PACK_SMOKE_IN_FRONT_SHARE = 0.25f;
    // Dims the sphere when the caster sees it in first person without shaders...
    private static final float FIRST_PERSON_VEIL = 0.45f;
    // ...and with shaders.
    private static final float PACK_FIRST_PERSON_VEIL = 0.8f;
    // Block light 7 with full sky light, for smoke drawn under a pack.
    private static final int PACK_SMOKE_LIGHT = LightTexture.pack(PACK_SMOKE_BLOCK_LIGHT, 15);

    // How far the sphere swells while grinding, how much it grows as it bursts, and
    // the sizes of the impact spiral and shockwave.
    private static final float SWELL_FACTOR = 1.1f;
    private static final float BURST_GROWTH_FACTOR = 2.2f;
    /**
     * Radius in blocks. drawSpiral passes twice this, times its eased growth, as the card's full
     * width, so the spiral reaches 5.8 across.
     */
    private static final float SPIRAL_RADIUS = 2.9f;
    /**
     * Base ring radius. drawShockwave scales it by its last argument and by easeOut; the ground
     * ring is drawn 2.4 times that size across.
     */
    private static final float SHOCKWAVE_RADIUS = 3.75f;
    // Half-angle, in radians, of the impact streak cone.
    private static final float STREAK_CONE_HALF_ANGLE = 0.75f;

    /**
     * These counts are also the index ranges fed to hash. Raising one adds particles without
     * moving the ones already there.
     */
    private static final int STREAK_CONE_COUNT = 18;
    private static final int SPARK_COUNT = 40;
    private static final int DUST_CLOUD_COUNT = 22;
    // The wind streaks drawn in while charging, and the two thread shells.
    private static final int DRAWN_IN_STREAK_COUNT = 10;
    private static final int THREAD_SHELL_COUNT = 2;

    // The dust ring spreads out, then thins away.
    private static final float PUFF_EXPAND_TICKS = 3.2f;
    /**
     * Together these bound the dust ring: it is drawn only while its age lies within 3.2 + 11 =
     * 14.2 ticks.
     */
    private static final float PUFF_THIN_TICKS = 11f;

    // How many specks of the smoke puff make up its heart, its billow and its wisps.
    private static final int PUFF_HEART_COUNT = 8;
    /**
     * 8 + 18 + 9 = 35, matching the count drawSmokePuff loops over. Indices 0 to 7 are the heart,
     * 26 to 34 the wisps, and the rest billow.
     */
    private static final int PUFF_BILLOW_COUNT = 18;
    private static final int PUFF_WISP_COUNT = 9;
    // How far each kind of speck roams from the puff's centre.
    private static final float PUFF_HEART_SPREAD = 0.35f;
    private static final float PUFF_BILLOW_SPREAD = 1.15f;
    private static final float PUFF_WISP_SPREAD = 1.75f;
    // The puff rolls out, holds, then fades.
    private static final float PUFF_ROLL_OUT_TICKS = 6f;
    /**
     * With the start delay these set the puff's span to 6 + 4 + 18 + 1.5 = 29.5 ticks. Past that,
     * nothing of the puff is drawn.
     */
    private static final float PUFF_HOLD_TICKS = 4f;
    private static final float PUFF_FADE_TICKS = 18f;
    // The latest a speck starts after the puff begins.
    private static final float PUFF_LONGEST_START_DELAY_TICKS = 1.5f;
    // How far the puff rises over its life.
    private static final float PUFF_RISE_BLOCKS = 0.7f;
    // Shade of the specks below the puff's centre.
    private static final float PUFF_UNDERSIDE_SHADE = 0.82f;

    /**
     * Height in blocks above the clone's position at which both smoke puffs are centred.
     */
    private static final float CLONE_CHEST_HEIGHT = 1.0f;

    // The held sphere grows from this share of its size to full over GROW_TO_FULL_TICKS.
    private static final float FORMING_SIZE_SHARE = 0.55f;
    /**
     * easeOut puts most of the growth early. At 3 ticks, grown is easeOut(0.5) = 0.875, so the
     * radius is already 0.34 × lerp(0.875, 0.55, 1) ≈ 0.32.
     */
    private static final float GROW_TO_FULL_TICKS = 6f;

    // Where each entity's outgoing smoke puff is drawn, fixed at the clone's chest
    // once the puff starts. Weakly keyed so an entity's entry drops when it unloads.
    private static final Map<RasenganEntity, Vec3> PUFF_OUT_ANCHORS = new WeakHashMap<>();

    /**
     * Camera position minus the sphere's world centre. render writes it before any phase method
     * runs, and calculateInFrontOfSphereShare reads it. One renderer draws every entity of this
     * type, so it holds only the value from the latest call.
     */
    private Vec3 cameraFromSphere = Vec3.ZERO;

    public RasenganRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    private static ResourceLocation texture(String name) {
        // Builds the full texture path from a short name, used only by the static texture fields
        // above.
        return ObleLinCommon.id("textures/entity/rasengan/" + name + ".png");
    }

    // The effect reaches well outside the entity's box, so it is never culled.
    @Override
    public boolean shouldRender(RasenganEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(RasenganEntity entity) {
        // Reports the body texture. render never reads this, because each layer names its own
        // texture directly.
        return BODY;
    }

    @Override
    public void render(RasenganEntity entity, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // The clone is skipped whenever Later.running() reports true. A replay that Later makes
        // while it is running therefore does not draw the clone a second time.
        if (!Later.running()) renderCloneWithTheWorld(entity, partialTicks, pose, buffers, light);
        // When Later.take returns true, render returns without drawing. The lambda lets Later
        // re-enter render later with its own pose and buffers while keeping every other argument
        // of this call.
        if (Later.take(entity, pose, (p, b) -> render(entity, entityYaw, partialTicks, p, b, light))) return;
        // Nothing of the effect goes into the shadow pass, although the clone above may already
        // have been drawn into it.
        if (ShaderCompat.isShadowPass()) return;

        RasenganShape shape = entity.getShape();
        int phase = entity.getPhase();
        // age is the phase-local clock that drives each phase's curves. global follows the
        // entity's tickCount and drives spins and flicker, so those do not restart when the phase
        // changes.
        float age = entity.getPhaseAge() + partialTicks;
        float global = entity.tickCount + partialTicks;
        // Body yaw, not head yaw.
        LivingEntity caster = entity.getCaster();
        // Without a caster the entity's own rotation stands in, so the impact effects still get a
        // facing.
        float yaw = caster == null
                ? entity.getYRot()
                : Mth.rotLerp(partialTicks, caster.yBodyRotO, caster.yBodyRot);

        Minecraft mc = Minecraft.getInstance();
        // True only when this entity's caster is the camera entity and the view is first person.
        // drawSphere then dims the sphere by one of the veil factors.
        boolean firstPerson = caster != null
                && caster == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();

        // Matched by the popPose at the end. The early returns above all happen before this push.
        pose.pushPose();

        // Move to the sphere's centre: at the caster's hand while charging or held,
        // just above the entity afterwards. The camera offset from it is kept for
        // the smoke.
        Vec3 anchor = calculateSphereFromEntity(entity, caster, phase, age, partialTicks);
        pose.translate(anchor.x, anchor.y, anchor.z);
        // Entity position plus the anchor offset. With a caster in phase 0 or 1 this gives the
        // hand-side centre back; otherwise it is a point 0.34 above the entity.
        Vec3 sphereWorld = entity.getPosition(partialTicks).add(anchor);
        this.cameraFromSphere = this.entityRenderDispatcher.camera.getPosition().subtract(sphereWorld);

        if (phase == RasenganLogic.PHASE_CHARGING) {
            renderCharging(entity, shape, caster, age, global, partialTicks, yaw, pose, buffers, light, firstPerson);
        } else if (phase == RasenganLogic.PHASE_HELD) {
            renderHeld(entity, caster, age, global, partialTicks, yaw, pose, buffers, light, firstPerson);
        } else if (phase == RasenganLogic.PHASE_GRINDING) {
            // Phase 2, grinding. grow goes from 0 to 1 over grindTicks, and the max with 1 keeps a
            // zero length from dividing by zero.
            float grow = Mth.clamp(age / Math.max(1, shape.grindTicks()), 0f, 1f);
            // At full grow the size is 0.34 × (1 + 1.1) = 0.714, give or take an 8% wobble. The
            // burst phase starts from that same 0.714.
            float sphereSize = RasenganShape.SPHERE_RADIUS * (1f + SWELL_FACTOR * easeOut(grow) + 0.08f * Mth.sin(global * 3.5f));
            // Intensity rises to 1.6 here, but drawSphere caps strength at 1, so anything above 1
            // draws the same as 1.
            drawSphere(pose, buffers, sphereSize, global, 1f + 0.6f * grow, firstPerson);
            renderImpact(age, global, yaw, pose, buffers, light, 1f);
        } else if (phase == RasenganLogic.PHASE_BURSTING) {
            // Phase 3, the burst, runs its curves over 8 ticks of t.
            float t = Mth.clamp(age / RasenganShape.BURST_TICKS, 0f, 1f);
            // Starting from 0.714 continues the grinding size without a jump. At t = 1 the size
            // reaches 0.714 × (1 + 2.2) ≈ 2.28.
            float sphereSize = 0.714f * (1f + BURST_GROWTH_FACTOR * easeOut(t));
            // Visibility follows (1 − t)^1.5, which is about 0.35 halfway through.
            drawSphereBurst(pose, buffers, sphereSize, global, (float) Math.pow(1f - t, 1.5));
            // Adding grindTicks carries the impact clock on from where phase 2 left it, so the
            // spiral, streaks, sparks and dust do not restart.
            renderImpact(age + shape.grindTicks(), global, yaw, pose, buffers, light, 1f - t);
            // This burst shockwave uses a full-size scale of 1, while the one inside renderImpact
            // uses 0.7.
            drawShockwave(pose, buffers, yaw, t, 1f);
        } else if (phase == RasenganLogic.PHASE_FADING) {
            // Phase 4 fades over 12 ticks. The sphere shrinks to 40% of the base radius while the
            // wind streaks turn outward, and both fade together.
            float t = Mth.clamp(age / RasenganShape.FADE_TICKS, 0f, 1f);
            drawSphere(pose, buffers, RasenganShape.SPHERE_RADIUS * (1f - 0.6f * t), global, 1f - t, firstPerson);
            drawWindDrawnIn(pose, buffers, global, 1f - t, true);
        }

        pose.popPose();
    }

    /**
     * Where the sphere is drawn, relative to the entity. While charging or held it
     * follows the caster's hand; afterwards it sits just above the entity.
     */
    private static Vec3 calculateSphereFromEntity(RasenganEntity entity, LivingEntity caster,
                                       int phase, float age, float partialTicks) {
        Vec3 origin = entity.getPosition(partialTicks);
        // With no caster, or from phase 2 onward, the offset is fixed at 0.34 above the entity,
        // the same as the base radius.
        if (caster == null || phase > RasenganLogic.PHASE_HELD) {
            return new Vec3(0.0, RasenganShape.SPHERE_RADIUS, 0.0);
        }
        // The world centre is turned back into an offset from the entity, because the pose handed
        // to render starts at the entity.
        return calculateSphereCentreAtFrame(caster, phase, age, partialTicks).subtract(origin);
    }

    /**
     * The sphere's world position this frame, from the caster's interpolated
     * position, body yaw and hand side.
     */
    private static Vec3 calculateSphereCentreAtFrame(LivingEntity caster, int phase, float age, float partialTicks) {
        float bodyYaw = Mth.rotLerp(partialTicks, caster.yBodyRotO, caster.yBodyRot);
        // calculateHandSide picks which hand the sphere sits at. The same body-yaw lerp as render
        // keeps the sphere and the caster in step.
        return RasenganLogic.calculateSphereCentre(caster.getPosition(partialTicks), bodyYaw,
                RasenganLogic.calculateHandSide(caster), phase, age);
    }

    private void renderCloneWithTheWorld(
            RasenganEntity entity, float partialTicks,
            PoseStack pose, MultiBufferSource buffers, int light) {
        LivingEntity caster = entity.getCaster();
        float age = entity.getPhaseAge() + partialTicks;
        // The clone is drawn only in phase 0, only with a caster, and only while
        // RasenganClone.isShown allows it for this age and charge length.
        if (caster == null
                || entity.getPhase() != RasenganLogic.PHASE_CHARGING
                || !RasenganClone.isShown(age, entity.getShape().chargeTicks())) {
            return;
        }

        float bodyYaw = Mth.rotLerp(partialTicks, caster.yBodyRotO, caster.yBodyRot);
        Vec3 cloneWorld = RasenganClone.calculateClonePosition(caster, partialTicks);
        // The clone's world position becomes an offset from the entity, since the pose starts at
        // the entity and not at the sphere.
        Vec3 offset = cloneWorld.subtract(entity.getPosition(partialTicks));
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        // The extra 180° turns the clone to face the caster's body.
        RasenganClone.render(caster, bodyYaw + 180f, age, partialTicks, pose, buffers, light);
        pose.popPose();
    }

    // ---- phase bodies ------------------------------------------------------------

    private void renderCharging(RasenganEntity entity, RasenganShape shape, LivingEntity caster,
                                float age, float global, float partialTicks, float yaw,
                                PoseStack pose, MultiBufferSource buffers, int light, boolean firstPerson) {
        // The sphere grows from nothing over the charge.
        float emerge = Mth.clamp(age / Math.max(1, shape.chargeTicks()), 0f, 1f);
        // The charge radius peaks at 0.34 × 0.55 ≈ 0.19 with a ±4% pulse. The held phase starts
        // from the same 0.55 share, so the hand-over does not jump.
        float radius = RasenganShape.SPHERE_RADIUS * FORMING_SIZE_SHARE * easeOut(emerge) * (1f + 0.04f * Mth.sin(global * 2f));

        // Two puffs at the clone's chest: one as the clone appears, and one once the
        // charge is over.
        if (caster != null) {
            // Both puff centres are taken relative to this point, which is the pose origin after
            // render's translate.
            Vec3 sphereWorld = calculateSphereCentreAtFrame(caster, RasenganLogic.PHASE_CHARGING, age, partialTicks);
            Vec3 puffOrigin = RasenganClone.calculateClonePosition(caster, partialTicks).add(0.0, CLONE_CHEST_HEIGHT, 0.0);
            // The incoming puff starts at age 0 and the outgoing one at chargeTicks. drawSmokePuff
            // skips negative ages, so the outgoing puff stays hidden until then.
            float puffIn = age;
            float puffOut = age - shape.chargeTicks();

            // Salts 21 and 22 give the two puffs different speck layouts at the same index.
            drawSmokePuff(pose, buffers, puffOrigin.subtract(sphereWorld), puffIn, 21);

            if (puffOut >= 0f) {
                // Fixed where the clone stood when the puff started.
                Vec3 puffAt = PUFF_OUT_ANCHORS.computeIfAbsent(entity, unused -> puffOrigin);
                // computeIfAbsent keeps the first value, so later frames reuse it even if the
                // caster moves. The Vec3 value does not refer back to the entity, so the weak key
                // can still be cleared.
                drawSmokePuff(pose, buffers, puffAt.subtract(sphereWorld), puffOut, 22);
            }
        }
        drawWindDrawnIn(pose, buffers, global, emerge, false);
        // The sphere's intensity follows emerge, so it fades in as it grows.
        drawSphere(pose, buffers, radius, global, emerge, firstPerson);
    }

    /**
     * The held sphere, growing to full size, with the outgoing smoke puff and a
     * wake that strengthens as the caster moves.
     */
    private void renderHeld(RasenganEntity entity, LivingEntity caster,
                            float age, float global, float partialTicks, float yaw,
                            PoseStack pose, MultiBufferSource buffers, int light, boolean firstPerson) {
        float grown = easeOut(Math.min(1f, age / GROW_TO_FULL_TICKS));
        float radius = RasenganShape.SPHERE_RADIUS * Mth.lerp(grown, FORMING_SIZE_SHARE, 1f) * (1f + 0.04f * Mth.sin(global * 2f));

        if (caster == null) {
            // Without a caster there is no clone to anchor a puff and no speed to measure, so only
            // the sphere is drawn.
            drawSphere(pose, buffers, radius, global, 1f, firstPerson);
            return;
        }

        // The outgoing puff stays at the anchor latched when it started, or at the
        // clone's chest if none was latched yet.
        Vec3 sphereWorld = calculateSphereCentreAtFrame(caster, RasenganLogic.PHASE_HELD, age, partialTicks);
        // Uses the anchor latched in phase 0 if there is one. Otherwise it latches the clone's
        // chest now, and later frames reuse that.
        Vec3 puffOrigin = PUFF_OUT_ANCHORS.computeIfAbsent(entity,
                unused -> RasenganClone.calculateClonePosition(caster, partialTicks).add(0.0, CLONE_CHEST_HEIGHT, 0.0));
        // In this phase the puff's age is the held phase's own age.
        drawSmokePuff(pose, buffers, puffOrigin.subtract(sphereWorld), age, 22);
        drawSphere(pose, buffers, radius, global, 1f, firstPerson);

        // The wake behind the sphere, by the caster's horizontal speed.
        float speed = (float) caster.getDeltaMovement().horizontalDistance();
        // A horizontal speed of 0.25 blocks per tick or more gives full turbulence; 0.1 gives 0.4.
        float turbulence = Mth.clamp(speed / 0.25f, 0f, 1f);
        drawWake(pose, buffers, yaw, global, turbulence);
    }

    private void renderImpact(float age, float global, float yaw,
                              PoseStack pose, MultiBufferSource buffers, int light, float intensity) {
        // The flash on impact, falling off over a few ticks.
        float flash = Mth.clamp(1f - age / 2.4f, 0f, 1f);
        VertexConsumer hearts = buffers.getBuffer(GlowLayers.glow(HEART));
        billboard(hearts, pose, 0, 0, 0, 3.4f * flash, 0f, WHITE, flash * 0.9f);

        drawSpiral(pose, buffers, yaw, age, intensity);
        drawStreakCone(pose, buffers, yaw, age, intensity);
        // The impact's own shockwave has its size scaled by 0.7 and runs over 8 ticks of impact
        // age.
        drawShockwave(pose, buffers, yaw, Mth.clamp(age / 8f, 0f, 1f), 0.7f);
        drawSparks(pose, buffers, age);
        // The dust clock runs at 0.55 speed, so its 14.2-tick span covers about 25.8 ticks of
        // impact. Its centre sits 1.2 below the sphere, the same height as the shockwave's ground
        // ring.
        drawDustRing(pose, buffers, new Vec3(0, -1.2, 0), age * 0.55f, 31, 2.4f, light);
    }

    // ---- sphere ------------------------------------------------------------------

    private void drawSphere(PoseStack pose, MultiBufferSource buffers, float radius,
                            float global, float intensity, boolean firstPerson) {
        // Either a tiny radius or a faint intensity skips the whole sphere, rings and heart
        // included.
        if (radius <= 0.01f || intensity <= 0.01f) return;

        float strength = Math.min(1f, intensity);
        // Under shaders with no kept halo the sphere has no halo at all. The larger coloured heart
        // below stands in only when ExcaliburPaint.flattensFaintGlow is true.
        boolean shaders = ShaderCompat.shadersOn();
        // Dimmed when the caster sees it in first person.
        float veil = firstPerson ? (shaders ? PACK_FIRST_PERSON_VEIL : FIRST_PERSON_VEIL) : 1f;
        float[] colour = sphereColour();

        // The halo: broad and faint without shaders, smaller under packs that keep it.
        if (!shaders) {
            VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(GLOW));
            // In first person without shaders the halo opacity is 0.35 × 0.45 ≈ 0.16 at full
            // strength.
            billboard(glow, pose, 0, 0, 0, radius * HALO_RADIUS_FACTOR, 0f, colour, 0.35f * strength * veil);
        } else if (packKeepsSoftHalo()) {
            VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(GLOW));
            billboard(glow, pose, 0, 0, 0, radius * PACK_HALO_RADIUS_FACTOR, 0f, colour, PACK_HALO_STRENGTH * strength * veil);
        }

        // The spinning body, drawn straight under a pack that flattens faint glow.
        pose.pushPose();
        // The body turns 9° per global tick.
        pose.mulPose(Axis.YP.rotationDegrees(global * 9f));
        // Under a glow-flattening pack the body texture goes through GlowLayers.straight before
        // GlowLayers.core.
        VertexConsumer body = buffers.getBuffer(
                GlowLayers.core(ExcaliburPaint.flattensFaintGlow() ? GlowLayers.straight(BODY) : BODY));
        // The body passes false as the last argument, so put ignores the glow setting and the pack
        // gain for it.
        sphere(body, pose, radius, 0f, WHITE, 0.9f * strength * veil, false);
        pose.popPose();

        // Counter-rotating thread shells, drawn twice under a pack that flattens
        // faint glow.
        int shells = ExcaliburPaint.flattensFaintGlow()
                ? PACK_FAINT_THREAD_LAYERS : 1;
        // layer alternates between 0 and 1, so the second pass under a glow-flattening pack
        // repeats the same two shells.
        for (int i = 0; i < THREAD_SHELL_COUNT * shells; i++) {
            int layer = i % THREAD_SHELL_COUNT;
            float spin = layer == 0 ? 1f : -1f;
            pose.pushPose();
            // Shell 0 spins at +26° per tick and shell 1 at −36°. Shell 1 is also tilted 40°, plus
            // a slow ±14° wobble.
            pose.mulPose(Axis.YP.rotationDegrees(global * (26f + 10f * layer) * spin));
            pose.mulPose(Axis.XP.rotationDegrees(40f * layer + 14f * Mth.sin(global * 0.3f + layer)));
            VertexConsumer threads = buffers.getBuffer(GlowLayers.glow(THREADS));
            // Shell 1 sits at 0.89 of the radius, inside shell 0 at 1.01. The two scroll their
            // textures in opposite directions.
            sphere(threads, pose, radius * (1.01f - 0.12f * layer), global * 0.02f * spin, WHITE, strength * veil, true);
            pose.popPose();
        }

        // The bright white heart.
        VertexConsumer hearts = buffers.getBuffer(GlowLayers.glow(HEART));
        billboard(hearts, pose, 0, 0, 0, radius * HEART_RADIUS_FACTOR, 0f, WHITE, strength * veil);
        // Under a glow-flattening pack the second heart is fetched from a fresh buffer and uses
        // the configured colour instead of white.
        if (ExcaliburPaint.flattensFaintGlow()) {
            // ...and a larger coloured one in place of the halo.
            billboard(buffers.getBuffer(GlowLayers.glow(HEART)), pose, 0, 0, 0,
                    radius * HEART_RADIUS_FACTOR * PACK_SECOND_HEART_FACTOR, 0f, colour, strength * veil);
        }

        // Two wind rings turning slowly around the ball.
        pose.pushPose();
        // A fixed tilt, so the rings are never seen exactly edge-on from the side.
        pose.mulPose(Axis.ZP.rotationDegrees(12f));
        pose.mulPose(Axis.XP.rotationDegrees(10f));
        // global × 26 × RAD_TO_DEG / 20 turns 1.3 radians per tick, about 74.5°.
        pose.mulPose(Axis.YP.rotationDegrees(global * 26f * Mth.RAD_TO_DEG / 20f));
        VertexConsumer ring = buffers.getBuffer(GlowLayers.glow(WIND_RING));
        // flat takes the full width, so the rings are 2.8 and 3.36 times the radius across. The
        // outer ring is half as bright.
        flat(ring, pose.last(), radius * WIND_RING_RADIUS_FACTOR * 2f, WIND, 0.8f * strength * veil);
        flat(buffers.getBuffer(GlowLayers.glow(WIND_RING)), pose.last(), radius * WIND_RING_RADIUS_FACTOR * 2.36f,
                WIND, 0.4f * strength * veil);
        pose.popPose();
    }

    private void drawSphereBurst(PoseStack pose, MultiBufferSource buffers, float radius,
                                 float global, float visibility) {
        // The caller passes (1 − t)^1.5, so this stops drawing near the end of the 8 burst ticks.
        if (visibility <= 0.01f) return;

        // The threads, smashed outward.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(global * 30f));
        VertexConsumer threads = buffers.getBuffer(GlowLayers.glow(THREADS));
        // The threads scroll at 0.03 per global tick, faster than the held shells' 0.02.
        sphere(threads, pose, radius, global * 0.03f, WHITE, visibility, true);
        pose.popPose();

        // The glow, skipped under a pack that flattens faint glow.
        if (!ExcaliburPaint.flattensFaintGlow()) {
            VertexConsumer glow = buffers.getBuffer(GlowLayers.glow(GLOW));
            // The burst glow is three times the growing radius across, at half the visibility.
            billboard(glow, pose, 0, 0, 0, radius * 3f, 0f, sphereColour(), 0.5f * visibility);
        }
    }

    /**
     * Wind streaks spiralling in toward the sphere, or out of it when
     * {@code outward} is set.
     */
    private void drawWindDrawnIn(PoseStack pose, MultiBufferSource buffers, float global,
                                 float intensity, boolean outward) {
        // Phase 4 passes 1 − t and charging passes emerge, so the streaks vanish at the end of the
        // fade and before the charge starts.
        if (intensity <= 0.01f) return;

        VertexConsumer streaks = buffers.getBuffer(GlowLayers.glow(STREAK));
        for (int i = 0; i < DRAWN_IN_STREAK_COUNT; i++) {
            // Each streak has its own period of 7 to 12 ticks and its own phase offset, so the
            // streaks cycle out of step.
            float period = 7f + 5f * hash(i, 1);
            float t = Mth.frac((global + hash(i, 2) * 20f) / period);
            // Inward streaks start at the outer distance and close in on the sphere; outward
            // streaks run the other way.
            float ring = outward ? t : 1f - t;
            // Distance runs from 0.34 × 1.2 ≈ 0.41 to 0.34 × 4 = 1.36 blocks.
            float distance = RasenganShape.SPHERE_RADIUS * Mth.lerp(ring, 1.2f, 4.0f);
            float spin = hash(i, 3) * 360f + t * 280f * (outward ? -1 : 1);
            // sin(πt) is zero at both ends of a cycle, so the wrap of t back to 0 never shows as a
            // jump.
            float v = intensity * Mth.sin(t * (float) Math.PI) * 0.85f;

            pose.pushPose();
            // Each streak orbits in its own plane, tilted between −60° and −10° about X.
            pose.mulPose(Axis.XP.rotationDegrees(-60f + 50f * hash(i, 4)));
            pose.mulPose(Axis.YP.rotationDegrees(spin));
            pose.translate(distance, 0, 0);
            // After moving out along X, this 90° turn lays the strip along the orbit's tangent
            // rather than pointing it at the sphere.
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            // Longer strips farther out: 1.3 times the distance, from about 0.53 to 1.77 blocks.
            strip(streaks, pose.last(), distance * 1.3f, 0.05f, WIND, v);
            pose.popPose();
        }
    }

    /**
     * Streaks trailing behind the sphere while the caster moves, brighter the
     * faster they go.
     */
    private void drawWake(PoseStack pose, MultiBufferSource buffers, float yaw, float global, float turbulence) {
        if (turbulence <= 0.01f) return;

        VertexConsumer streaks = buffers.getBuffer(GlowLayers.glow(STREAK));
        pose.pushPose();
        // The streak cone uses the same −yaw + 90 turn, so both share one axis tied to body yaw.
        // The strips here lie on its negative side, from −0.2 to −(length + 0.2).
        pose.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        for (int i = 0; i < 8; i++) {
            // fan offsets each strip up to ±0.45 along Z, and side offsets it from −0.96 to 0.64
            // along Y.
            float fan = (hash(i, 5) - 0.5f) * 0.9f;
            float side = (hash(i, 6) - 0.6f) * 1.6f;
            // Strip lengths run from 1.2 to 2.8 blocks.
            float length = 1.2f + 1.6f * hash(i, 7);
            // Flicker swings between 0.2 and 1, each strip out of phase by 2.1 radians.
            float flicker = 0.6f + 0.4f * Mth.sin(global * 1.7f + i * 2.1f);
            pose.pushPose();
            pose.translate(-length - 0.2f, side, fan);
            // Even strips take the wind colour and odd ones the sphere colour. Opacity peaks at
            // 0.7 times turbulence.
            strip(streaks, pose.last(), length, 0.035f, i % 2 == 0 ? WIND : sphereColour(), turbulence * flicker * 0.7f);
            pose.popPose();
        }
        pose.popPose();
    }

    // ---- impact and spirals ------------------------------------------------------

    private void drawSpiral(PoseStack pose, MultiBufferSource buffers, float yaw, float age, float intensity) {
        // The spiral grows to full size over the first 5 ticks of impact age.
        float grow = easeOut(Mth.clamp(age / 5f, 0f, 1f));
        if (grow <= 0.01f || intensity <= 0.01f) return;

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        // Spins at 24 / 20 = 1.2 radians per tick.
        pose.mulPose(Axis.ZP.rotationDegrees(age * 24f * Mth.RAD_TO_DEG / 20f));
        // Drawn several times over under a pack that flattens faint glow.
        for (int i = 0; i < calculateFaintLayerCount(); i++) {
            // Each pass fetches the buffer again and adds an identical card, so the stacked layers
            // draw on top of each other.
            VertexConsumer spiral = buffers.getBuffer(GlowLayers.glow(SPIRAL));
            upright(spiral, pose.last(), SPIRAL_RADIUS * 2f * grow, WHITE, intensity);
        }
        pose.popPose();
    }

    private void drawStreakCone(PoseStack pose, MultiBufferSource buffers, float yaw, float age, float intensity) {
        if (intensity <= 0.01f) return;

        VertexConsumer streaks = buffers.getBuffer(GlowLayers.glow(STREAK));
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));

        // Every streak's cycle is 4.4 ticks long.
        float travel = 4.4f;
        for (int i = 0; i < STREAK_CONE_COUNT; i++) {
            // Each streak keeps its own bearing and its own clock, so the cone opens
            // and closes continuously rather than firing all at once.
            float t = Mth.frac((age + hash(i, 8) * travel) / travel);
            // ±0.75 radians converted to degrees is about ±43°, in both fan and lift.
            float fan = (hash(i, 9) - 0.5f) * 2f * STREAK_CONE_HALF_ANGLE * Mth.RAD_TO_DEG;
            float lift = (hash(i, 10) - 0.5f) * 2f * STREAK_CONE_HALF_ANGLE * Mth.RAD_TO_DEG;
            // Each streak flies from 0.51 out to 6.51 blocks over its cycle.
            float distance = 0.51f + t * 6f;
            float length = 0.8f + 1.0f * hash(i, 11);
            // Opacity falls as (1 − t)^1.2, so a streak is brightest as it leaves and gone when it
            // wraps back to the start.
            float v = intensity * (float) Math.pow(1f - t, 1.2);

            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(fan));
            pose.mulPose(Axis.ZP.rotationDegrees(lift));
            pose.translate(distance, 0, 0);
            strip(streaks, pose.last(), length, 0.06f, i % 2 == 0 ? WHITE : WIND, v);
            pose.popPose();
        }
        pose.popPose();
    }

    private void drawShockwave(PoseStack pose, MultiBufferSource buffers, float yaw, float t, float sizeScale) {
        // Both ends draw nothing, so callers may pass clamped values: t = 0 before the ring starts
        // and t = 1 after it ends.
        if (t <= 0f || t >= 1f) return;
        // Skipped under a pack that flattens faint glow.
        if (ExcaliburPaint.flattensFaintGlow()) return;

        float fade = (float) Math.pow(1f - t, 1.5);
        // The last argument scales the ring's size, not its opacity: 3.75 at full for the burst,
        // and 3.75 × 0.7 ≈ 2.63 for the impact's own ring.
        float size = SHOCKWAVE_RADIUS * sizeScale * easeOut(t);

        pose.pushPose();
        // The upright ring, turned with the caster's body yaw.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        VertexConsumer upright = buffers.getBuffer(GlowLayers.glow(SHOCKWAVE));
        // The upright card is twice the size across, so its texture spans the full ring diameter.
        upright(upright, pose.last(), size * 2f, WIND, fade);
        pose.popPose();

        // The ground ring, laid down under the impact.
        pose.pushPose();
        pose.translate(0f, -1.2f, 0f);
        VertexConsumer flat = buffers.getBuffer(GlowLayers.glow(SHOCKWAVE));
        // The ground ring is 2.4 times the size across and fades faster, as fade squared times
        // 0.8.
        flat(flat, pose.last(), size * 2.4f, WIND, fade * fade * 0.8f);
        pose.popPose();
    }

    private void drawSparks(PoseStack pose, MultiBufferSource buffers, float age) {
        VertexConsumer sparks = buffers.getBuffer(GlowLayers.glow(SPARK));
        for (int i = 0; i < SPARK_COUNT; i++) {
            // Each spark lives 5 to 11 ticks of impact age and is skipped after that.
            float life = 5f + 6f * hash(i, 12);
            if (age > life) continue;
            // t is in seconds, at 20 ticks per second.
            float t = age / 20f;
            // Flung outward, slowing, then falling.
            float speed = 3f + 4f * hash(i, 13);
            // reach approaches speed / 5, between 0.6 and 1.4 blocks. With speed 5 at t = 0.5 it
            // is 5 × (1 − e^−2.5) / 5 ≈ 0.92.
            float reach = speed * (1f - (float) Math.exp(-t * 5f)) / 5f;
            float azimuth = hash(i, 14) * Mth.TWO_PI;
            // Elevation spans −90° to +90°, so sparks leave in all directions.
            float elevation = (hash(i, 15) - 0.5f) * Mth.PI;
            float horizontal = Mth.cos(elevation) * (RasenganShape.SPHERE_RADIUS + reach);
            float x = Mth.cos(azimuth) * horizontal;
            // Sparks start 0.34 out, on the sphere's surface, and drop by 3.75·t², which is 0.94
            // blocks at t = 0.5.
            float y = Mth.sin(elevation) * (RasenganShape.SPHERE_RADIUS + reach) - 3.75f * t * t;
            float z = Mth.sin(azimuth) * horizontal;
            // Opacity falls as (1 − age/life)^1.3, reaching 0 at the end of each spark's own life.
            billboard(sparks, pose, x, y, z, 0.12f, 0f, i % 2 == 0 ? WHITE : sphereColour(),
                    (float) Math.pow(1f - age / life, 1.3));
        }
    }

    /**
     * A ring of dust clouds rolling outward from the impact, then thinning away.
     */
    private void drawDustRing(PoseStack pose, MultiBufferSource buffers, Vec3 centre,
                              float age, int salt, float reach, int light) {
        // Negative ages draw nothing as well, so a ring given a delayed age simply waits.
        if (age < 0f || age > PUFF_EXPAND_TICKS + PUFF_THIN_TICKS) return;

        float expand = easeOut(Math.min(1f, age / PUFF_EXPAND_TICKS));
        // Thinning begins only once expansion ends at 3.2 ticks.
        float thin = Mth.clamp((age - PUFF_EXPAND_TICKS) / PUFF_THIN_TICKS, 0f, 1f);
        // The smoke setting scales the ring's opacity; a setting of 0 leaves every cloud below the
        // cut-off in cloud.
        float cloud = (float) ClientConfig.rasenganSmoke();
        // At thin = 0.5 the opacity is 0.5^1.4 × 0.55 ≈ 0.21 times the smoke setting.
        float opacity = (float) Math.pow(1f - thin, 1.4) * 0.55f * cloud;

        VertexConsumer dust = buffers.getBuffer(dustRenderType());
        for (int i = 0; i < DUST_CLOUD_COUNT; i++) {
            float azimuth = hash(i, salt) * Mth.TWO_PI;
            // lift ranges from −0.06 to 0.09 per block of distance, so the ring tilts slightly and
            // unevenly.
            float lift = (hash(i, salt + 1) - 0.4f) * 0.15f;
            // Each cloud keeps its own bearing and its own distance, so the outer
            // edge is ragged.
            float far = reach * (0.15f + 0.85f * hash(i, salt + 2)) * expand;
            // Clouds start at 55% of their size and end 25% larger as they thin.
            float size = (0.45f + 0.45f * hash(i, salt + 3)) * 0.6f * (0.55f + 0.45f * expand) * (1f + 0.25f * thin);
            // The whole ring drifts slowly upward.
            float churn = age / 20f * 0.45f;
            float x = (float) centre.x + Mth.cos(azimuth) * far;
            float y = (float) centre.y + lift * far + churn;
            float z = (float) centre.z + Mth.sin(azimuth) * far;
            cloud(dust, pose, x, y, z, size, opacity, light);
        }
    }

    /**
     * A puff of smoke: a dense heart, a billow around it and thin wisps, rolling
     * out, rising and fading.
     */
    private void drawSmokePuff(PoseStack pose, MultiBufferSource buffers, Vec3 centre, float age, int salt) {
        // 6 + 4 + 18 + 1.5 = 29.5 ticks. The rise below is also measured against this span.
        float span = PUFF_ROLL_OUT_TICKS + PUFF_HOLD_TICKS + PUFF_FADE_TICKS + PUFF_LONGEST_START_DELAY_TICKS;
        if (age < 0f || age > span) return;

        int count = PUFF_HEART_COUNT + PUFF_BILLOW_COUNT + PUFF_WISP_COUNT;
        float cloud = (float) ClientConfig.rasenganSmoke();
        int light = calculateSmokeLight();

        for (int i = 0; i < count; i++) {
            boolean heart = i < PUFF_HEART_COUNT;
            // With count 35 the wisp test is i ≥ 26, so the middle 18 specks are billow.
            boolean wisp = i >= count - PUFF_WISP_COUNT;
            float spread = heart ? PUFF_HEART_SPREAD : wisp ? PUFF_WISP_SPREAD : PUFF_BILLOW_SPREAD;
            // Specks start at staggered times; the heart almost at once.
            float arrive = hash(i, salt + 4) * PUFF_LONGEST_START_DELAY_TICKS * (heart ? 0.3f : 1f);
            float t = age - arrive;
            if (t < 0f) continue;

            // Wisps roll out over 4.2 ticks instead of 6.
            float roll = easeOut(Math.min(1f, t / (PUFF_ROLL_OUT_TICKS * (wisp ? 0.7f : 1f))));
            // Fades after rolling out and holding; the wisps go first.
            float fadeStart = PUFF_ROLL_OUT_TICKS + 4f * (heart ? 1.4f : wisp ? 0.3f : 1f);
            // Billow fades from t = 10 over 18 ticks, wisps from 7.2 over 10.8, and the heart from
            // 11.6 over 18. The span check still ends the puff at age 29.5.
            float settle = Mth.clamp((t - fadeStart) / (PUFF_FADE_TICKS * (wisp ? 0.6f : 1f)), 0f, 1f);
            float baseAlpha = heart ? 0.95f : wisp ? 0.6f : 0.88f;
            float alpha = baseAlpha * cloud * (float) Math.pow(1f - settle, 1.6);
            // Fades in over its first ticks, so a speck never pops in.
            alpha *= Math.min(1f, t / 0.8f);
            // Specks this faint are skipped before any position or buffer work is done.
            if (alpha <= 0.01f) continue;

            float azimuth = hash(i, salt) * Mth.TWO_PI;
            // lift ranges from −0.385 to 0.715. Specks whose hash falls below 0.35 sit below
            // centre and take the underside shade.
            float lift = (hash(i, salt + 1) - 0.35f) * 1.1f;
            // Each speck lands between 35% and 100% of its kind's spread, scaled by its own
            // roll-out.
            float far = spread * (0.35f + 0.65f * hash(i, salt + 2)) * roll;
            // Rise is linear over the whole span: up to 0.7 blocks, or 0.98 for wisps.
            float rise = PUFF_RISE_BLOCKS * (t / span) * (wisp ? 1.4f : 1f);
            // The heart is larger than the billow and the wisps are thin.
            float size = (heart ? 1.15f : wisp ? 0.45f : 0.8f) * (0.75f + 0.5f * hash(i, salt + 3))
                    * (0.45f + 0.55f * roll) * (1f + 0.45f * settle);

            float x = (float) centre.x + Mth.cos(azimuth) * far;
            float y = (float) centre.y + lift * far * 0.8f + rise;
            float z = (float) centre.z + Mth.sin(azimuth) * far;
            // Each card keeps a random base roll and drifts by at most ±3° per tick.
            float spin = hash(i, salt + 5) * 360f + t * (hash(i, salt + 6) - 0.5f) * 6f;
            // Specks below the centre are shaded darker.
            float shade = (lift < 0f ? PUFF_UNDERSIDE_SHADE : 1f) * calculateSmokeBrightness();
            // Thinner where it covers the sphere.
            alpha *= calculateInFrontOfSphereShare(x, y, z, size);

            // The specks cycle through the smoke textures.
            ResourceLocation texture = SMOKE_VARIANTS[i % SMOKE_VARIANTS.length];
            // Each speck fetches its buffer for its texture and the current pack state. The light
            // value is computed once for the whole puff.
            drawPuffCloud(buffers.getBuffer(smokeRenderType(texture)), pose, x, y, z, size, spin, shade, alpha, light);
        }
    }

    private static RenderType smokeRenderType(ResourceLocation texture) {
        // Emissive without shaders and under Bliss; lit like other entities under
        // any other pack.
        boolean dark = ShaderCompat.shadersOn() && !ShaderCompat.packNameHas("bliss");
        // Without shaders dark is false, so the smoke is emissive.
        return dark ? RenderType.entityTranslucent(texture) : RenderType.entityTranslucentEmissive(texture);
    }

    private static RenderType dustRenderType() {
        // Emissive only under Bliss; lit like other entities otherwise.
        boolean bloom = ShaderCompat.shadersOn() && ShaderCompat.packNameHas("bliss");
        // The reverse of smokeRenderType's choice for the one pack both test by name: there, dust
        // is emissive and smoke is not.
        return bloom ? RenderType.entityTranslucentEmissive(DUST) : RenderType.entityTranslucent(DUST);
    }

    /**
     * The smoke's colour scale: dimmed under Bliss, full otherwise.
     */
    private static float calculateSmokeBrightness() {
        // Used for both smoke puffs and dust, as a colour scale only; alpha is untouched.
        return ShaderCompat.shadersOn() && ShaderCompat.packNameHas("bliss")
                ? BLISS_SMOKE_BRIGHTNESS : 1f;
    }

    /**
     * Opacity factor for a cloud: with shaders on, lowered when the cloud sits
     * between the camera and the sphere.
     */
    private float calculateInFrontOfSphereShare(float x, float y, float z, float size) {
        // Without shaders no cloud is thinned.
        if (!ShaderCompat.shadersOn()) return 1f;

        Vec3 cloud = new Vec3(x, y, z);
        // Cylindrical: how far sideways the cloud sits off the sight line and how
        // far along it lies, measured on the same axis the camera looks down.
        double cameraDistance = this.cameraFromSphere.length();
        // With the camera at the sphere centre there is no sight line, so nothing is thinned.
        if (cameraDistance < 1.0E-3) return 1f;
        Vec3 towardCamera = this.cameraFromSphere.scale(1.0 / cameraDistance);
        // along is the cloud's distance along the sight line, held between the sphere centre and
        // the camera. Clouds past either end are measured to that end point itself.
        double along = Mth.clamp(cloud.dot(towardCamera), 0.0, cameraDistance);
        // across is the straight distance from the cloud to that point on the line.
        double across = cloud.distanceTo(towardCamera.scale(along));
        // Covers the sphere when within half the cloud's size plus the sphere's radius.
        double core = size * 0.5 + RasenganShape.SPHERE_RADIUS;
        // For a cloud of size 0.8, core is 0.4 + 0.34 = 0.74. A cloud within 0.74 of the line
        // keeps a quarter of its opacity.
        return across < core ? PACK_SMOKE_IN_FRONT_SHARE : 1f;
    }

    private static Vector3f calculateSmokeNormal(PoseStack.Pose pose) {
        // Without shaders the normal faces the camera.
        if (!ShaderCompat.shadersOn()) return new Vector3f(0f, 0f, 1f);
        // With shaders it points up in world space.
        Vector3f straightUp = new Vector3f(0f, 1f, 0f);
        // The card's normal matrix times this result gives straight up, so the normal is up in the
        // space the pose started from, whatever way the card faces.
        return new Matrix3f(pose.normal()).invert().transform(straightUp);
    }

    private static int calculateSmokeLight() {
        // Under shaders smoke takes block light 7 with full sky light instead of full bright.
        return ShaderCompat.shadersOn() ? PACK_SMOKE_LIGHT : FULL_BRIGHT;
    }

    /**
     * A camera-facing smoke card with its own roll.
     */
    private void drawPuffCloud(VertexConsumer buffer, PoseStack pose, float x, float y, float z,
                               float size, float roll, float shade, float alpha, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        // The camera orientation plus a 180° turn about Y makes the card face the camera; the Z
        // roll then spins it within that plane.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        // The roll keeps the cards from all looking the same.
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        PoseStack.Pose entry = pose.last();
        // Computed after the roll, so the up normal accounts for the card's full orientation.
        Vector3f normal = calculateSmokeNormal(entry);
        float half = size * 0.5f;
        // The first four vertices are one face and the next four the same corners in reverse
        // order, so the card shows from both sides. Shade, alpha and light are the same on every
        // vertex.
        VertexHelper.vertex(buffer, entry, -half, -half, 0, 0, 1, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, -half, 0, 1, 1, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, half, 0, 1, 0, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, -half, half, 0, 0, 0, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, -half, half, 0, 0, 0, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, half, 0, 1, 0, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, -half, 0, 1, 1, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, -half, -half, 0, 0, 1, shade, shade, shade, alpha, light, normal.x(), normal.y(), normal.z());
        pose.popPose();
    }

    private void cloud(VertexConsumer buffer, PoseStack pose, float x, float y, float z,
                       float size, float alpha, int light) {
        // Faint clouds are skipped before any pose work.
        if (alpha <= 0.01f) return;
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        PoseStack.Pose entry = pose.last();
        Vector3f normal = calculateSmokeNormal(entry);
        float half = size * 0.5f;
        // Unlike drawPuffCloud, light and brightness are fetched here for each cloud, and the card
        // has no roll and no underside shade.
        int cloudLight = calculateSmokeLight();
        float brightness = calculateSmokeBrightness();
        // A front face and the reversed back face, the same layout as drawPuffCloud.
        VertexHelper.vertex(buffer, entry, -half, -half, 0, 0, 1, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, -half, 0, 1, 1, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, half, 0, 1, 0, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, -half, half, 0, 0, 0, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, -half, half, 0, 0, 0, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, half, 0, 1, 0, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, half, -half, 0, 1, 1, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        VertexHelper.vertex(buffer, entry, -half, -half, 0, 0, 1, brightness, brightness, brightness, alpha, cloudLight, normal.x(), normal.y(), normal.z());
        pose.popPose();
    }

    // ---- raw geometry ------------------------------------------------------------

    /**
     * A double-sided latitude/longitude sphere of quads. The UVs follow the
     * latitude and longitude, and {@code vOffset} scrolls the texture.
     */
    private static void sphere(VertexConsumer buffer, PoseStack pose, float radius,
                               float vOffset, float[] rgb, float alpha, boolean followsConfig) {
        // Checked once here, so none of the 1280 vertices are emitted for a sphere that would not
        // show.
        if (alpha <= 0.01f || radius <= 0.01f) return;

        // 10 rings by 16 segments, with two quads per cell, gives 1280 vertices per call.
        int rings = 10;
        int segs = 16;
        PoseStack.Pose entry = pose.last();

        for (int r = 0; r < rings; r++) {
            // phi runs from the south pole at −π/2 to the north pole at π/2.
            float phi0 = Mth.lerp(r / (float) rings, -Mth.HALF_PI, Mth.HALF_PI);
            float phi1 = Mth.lerp((r + 1) / (float) rings, -Mth.HALF_PI, Mth.HALF_PI);
            // v runs from 0 to 1 up the rings, shifted by vOffset, so a changing offset scrolls
            // the texture.
            float v0 = r / (float) rings + vOffset;
            float v1 = (r + 1) / (float) rings + vOffset;

            for (int s = 0; s < segs; s++) {
                float theta0 = Mth.TWO_PI * s / segs;
                float theta1 = Mth.TWO_PI * (s + 1) / segs;
                float u0 = s / (float) segs;
                float u1 = (s + 1) / (float) segs;

                // One quad for this cell.
                spherePoint(buffer, entry, radius, phi0, theta0, u0, v0, rgb, alpha, followsConfig);
                spherePoint(buffer, entry, radius, phi1, theta0, u0, v1, rgb, alpha, followsConfig);
                spherePoint(buffer, entry, radius, phi1, theta1, u1, v1, rgb, alpha, followsConfig);
                spherePoint(buffer, entry, radius, phi0, theta1, u1, v0, rgb, alpha, followsConfig);

                // The same four corners in reverse order, facing the other way, so the sphere
                // shows from inside and outside.
                spherePoint(buffer, entry, radius, phi0, theta1, u1, v0, rgb, alpha, followsConfig);
                spherePoint(buffer, entry, radius, phi1, theta1, u1, v1, rgb, alpha, followsConfig);
                spherePoint(buffer, entry, radius, phi1, theta0, u0, v1, rgb, alpha, followsConfig);
                spherePoint(buffer, entry, radius, phi0, theta0, u0, v0, rgb, alpha, followsConfig);
            }
        }
    }

    private static void spherePoint(VertexConsumer buffer, PoseStack.Pose entry, float radius,
                                    float phi, float theta, float u, float v, float[] rgb, float alpha, boolean followsConfig) {
        // Spherical coordinates: phi is latitude, giving y = sin(phi), and theta is longitude
        // around Y.
        float cp = Mth.cos(phi);
        // followsConfig is passed on to put, where it decides whether the glow setting and the
        // pack gain apply.
        put(buffer, entry,
                Mth.cos(theta) * cp * radius,
                Mth.sin(phi) * radius,
                Mth.sin(theta) * cp * radius,
                u, v, rgb, alpha, followsConfig);
    }

    /** A double-sided card lying in the XZ plane. */
    private static void flat(VertexConsumer buffer, PoseStack.Pose entry, float size, float[] rgb, float alpha) {
        if (alpha <= 0.01f) return;
        // h is half the full width, so size is edge to edge.
        float h = size / 2f;
        // Front face, then the same corners reversed for the back.
        put(buffer, entry, -h, 0, -h, 0, 0, rgb, alpha);
        put(buffer, entry, -h, 0, h, 0, 1, rgb, alpha);
        put(buffer, entry, h, 0, h, 1, 1, rgb, alpha);
        put(buffer, entry, h, 0, -h, 1, 0, rgb, alpha);

        put(buffer, entry, h, 0, -h, 1, 0, rgb, alpha);
        put(buffer, entry, h, 0, h, 1, 1, rgb, alpha);
        put(buffer, entry, -h, 0, h, 0, 1, rgb, alpha);
        put(buffer, entry, -h, 0, -h, 0, 0, rgb, alpha);
    }

    /** A double-sided card standing up in the YZ plane. */
    private static void upright(VertexConsumer buffer, PoseStack.Pose entry, float size, float[] rgb, float alpha) {
        if (alpha <= 0.01f) return;
        // As in flat, size is the full width, here in the YZ plane at x = 0.
        float h = size / 2f;
        // Front face, then the same corners reversed for the back.
        put(buffer, entry, 0, -h, -h, 0, 0, rgb, alpha);
        put(buffer, entry, 0, h, -h, 0, 1, rgb, alpha);
        put(buffer, entry, 0, h, h, 1, 1, rgb, alpha);
        put(buffer, entry, 0, -h, h, 1, 0, rgb, alpha);

        put(buffer, entry, 0, -h, h, 1, 0, rgb, alpha);
        put(buffer, entry, 0, h, h, 1, 1, rgb, alpha);
        put(buffer, entry, 0, h, -h, 0, 1, rgb, alpha);
        put(buffer, entry, 0, -h, -h, 0, 0, rgb, alpha);
    }

    /**
     * A thin streak running along +X from x=0 to {@code length}, in two crossed
     * planes so it has some thickness from any angle, each drawn from both sides.
     */
    private static void strip(VertexConsumer buffer, PoseStack.Pose entry, float length, float width,
                              float[] rgb, float alpha) {
        // Too faint or too short strips are skipped.
        if (alpha <= 0.01f || length <= 0.01f) return;
        float w = width / 2f;
        // The first plane lies in XY, drawn from both sides.
        put(buffer, entry, 0, -w, 0, 0, 1, rgb, alpha);
        put(buffer, entry, length, -w, 0, 1, 1, rgb, alpha);
        put(buffer, entry, length, w, 0, 1, 0, rgb, alpha);
        put(buffer, entry, 0, w, 0, 0, 0, rgb, alpha);

        put(buffer, entry, 0, w, 0, 0, 0, rgb, alpha);
        put(buffer, entry, length, w, 0, 1, 0, rgb, alpha);
        put(buffer, entry, length, -w, 0, 1, 1, rgb, alpha);
        put(buffer, entry, 0, -w, 0, 0, 1, rgb, alpha);

        // The second plane lies in XZ, crossing the first along the X axis.
        put(buffer, entry, 0, 0, -w, 0, 1, rgb, alpha);
        put(buffer, entry, length, 0, -w, 1, 1, rgb, alpha);
        put(buffer, entry, length, 0, w, 1, 0, rgb, alpha);
        put(buffer, entry, 0, 0, w, 0, 0, rgb, alpha);

        put(buffer, entry, 0, 0, w, 0, 0, rgb, alpha);
        put(buffer, entry, length, 0, w, 1, 0, rgb, alpha);
        put(buffer, entry, length, 0, -w, 1, 1, rgb, alpha);
        put(buffer, entry, 0, 0, -w, 0, 1, rgb, alpha);
    }

    // A double-sided camera-facing card, optionally rolled.
    private void billboard(VertexConsumer buffer, PoseStack pose, float x, float y, float z,
                           float size, float roll, float[] rgb, float alpha) {
        // A card too small or too faint is skipped before the pose is touched.
        if (size <= 0.01f || alpha <= 0.01f) return;
        pose.pushPose();
        pose.translate(x, y, z);
        // The camera orientation plus a 180° turn about Y makes the card face the camera.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        // A zero roll skips the extra rotation.
        if (roll != 0f) {
            pose.mulPose(Axis.ZP.rotationDegrees(roll));
        }
        PoseStack.Pose entry = pose.last();
        float h = size * 0.5f;
        // Front face, then the reversed back face.
        put(buffer, entry, -h, -h, 0, 0, 1, rgb, alpha);
        put(buffer, entry, h, -h, 0, 1, 1, rgb, alpha);
        put(buffer, entry, h, h, 0, 1, 0, rgb, alpha);
        put(buffer, entry, -h, h, 0, 0, 0, rgb, alpha);

        put(buffer, entry, -h, h, 0, 0, 0, rgb, alpha);
        put(buffer, entry, h, h, 0, 1, 0, rgb, alpha);
        put(buffer, entry, h, -h, 0, 1, 1, rgb, alpha);
        put(buffer, entry, -h, -h, 0, 0, 1, rgb, alpha);
        pose.popPose();
    }

    private static void put(VertexConsumer buffer, PoseStack.Pose entry, float x, float y, float z,
                            float u, float v, float[] rgb, float alpha) {
        // This overload always follows the glow setting and the pack gain.
        put(buffer, entry, x, y, z, u, v, rgb, alpha, true);
    }

    /**
     * One full-bright vertex. The intensity scales the colour, and the alpha too
     * unless Bliss is on.
     */
    private static void put(VertexConsumer buffer, PoseStack.Pose entry, float x, float y, float z,
                            float u, float v, float[] rgb, float alpha, boolean followsConfig) {
        // The glow setting applies only to layers that follow it.
        float factor = GlowLayers.boost(Mth.clamp(alpha * (float) (followsConfig ? ClientConfig.rasenganGlow() : 1f), 0f, 1f));
        // Under a pack, layers that follow the glow setting also take the pack's
        // gain, except in the depth pass.
        boolean shader = ShaderCompat.shadersOn();
        // boost receives a clamped value: alpha 0.5 with a glow setting of 3 gives 1.5, which is
        // held at 1. The pack gain is left out in the depth pass, so depth writes are not scaled
        // by it.
        float exposure = shader && followsConfig && !GlowLayers.depthPass()
                ? ExcaliburPaint.gain() : 1f;
        // Colour carries both factor and gain.
        float shade = factor * exposure;
        // Alpha carries only factor, except under the pack checked by name here, where alpha stays
        // at 1 and only colour fades.
        float visibility = shader && ShaderCompat.packNameHas("bliss") ? 1f : factor;
        // Every vertex here is full bright with an up normal, whatever the pose.
        VertexHelper.vertex(buffer, entry, x, y, z, u, v,
                rgb[0] * shade, rgb[1] * shade, rgb[2] * shade, visibility, FULL_BRIGHT, 0f, 1f, 0f);
    }

    private static int calculateFaintLayerCount() {
        // The number of stacked spiral cards: 3 under a glow-flattening pack, otherwise 1.
        return ExcaliburPaint.flattensFaintGlow() ? PACK_FAINT_BURST_LAYERS : 1;
    }

    private static float[] sphereColour() {
        // The configured colour, with SKIN as the default.
        return ClientConfig.rasenganColour(SKIN);
    }

    /**
     * Whether the pack keeps the smaller soft halo: not under a pack that flattens
     * faint glow, nor under Photon or Solas.
     */
    private static boolean packKeepsSoftHalo() {
        // False under a glow-flattening pack and under two packs matched by name. drawSphere then
        // draws no halo at all under shaders.
        return !ExcaliburPaint.flattensFaintGlow()
                && !ShaderCompat.packNameHas("photon")
                && !ShaderCompat.packNameHas("solas");
    }

    // ---- easing ------------------------------------------------------------------

    private static float easeOut(float t) {
        // Cubic ease-out with its input clamped: easeOut(0.5) = 1 − 0.5³ = 0.875, and inputs
        // outside 0 to 1 give 0 or 1.
        float f = 1f - Mth.clamp(t, 0f, 1f);
        return 1f - f * f * f;
    }

    // Deterministic per-particle noise, the same every frame, so nothing swims.
    private static float hash(int index, int salt) {
        // Mth.frac keeps the result in the range 0 up to 1. The same index and salt always give
        // the same value, and different salts give separate streams for one index.
        return Mth.frac(Mth.sin(index * 12.9898f + salt * 78.233f) * 43758.5453f);
    }
}
