/*
 * Draws a world-cutting slash entity from hand-built camera-facing quads and ribbons, all placed
 * relative to the entity's interpolated position. render picks one of two phases from the launch
 * tick. Before launch, drawChant builds aura, repulsion, stars and a hush line around a chest
 * point. After launch, drawCut builds flight, burst, fracture, filaments and tip, and optionally a
 * tear band on block faces, shifted lip blocks and flung torn blocks. render sets the fields here,
 * eye and eyeWorld before any helper runs, and every helper reads them. depthPass sets depthOnly,
 * which swaps every layer lookup to a depth-only variant while the same geometry is drawn again.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.client.WorldCutPose;
import com.oblelin.client.WorldCutVisuals;
import com.oblelin.entity.CutPlane;
import com.oblelin.entity.WorldCutEntity;
import com.oblelin.entity.WorldCutShape;
import com.oblelin.entity.WorldCutView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class WorldCutRenderer extends EntityRenderer<WorldCutEntity> {

    /**
     * Texture locations for every layer, built once when the class loads. glow and dark wrap them
     * in a layer, so one texture can feed the colour layer or the depth-only layer.
     */
    private static final ResourceLocation GLOW = textureLocation("glow");
    private static final ResourceLocation FLARE = textureLocation("flare");
    private static final ResourceLocation RING = textureLocation("ring");
    private static final ResourceLocation WAVE = textureLocation("wave");
    private static final ResourceLocation STREAK = textureLocation("streak");
    private static final ResourceLocation EDGE = textureLocation("edge");
    private static final ResourceLocation RIBBON_CORE = textureLocation("ribbon_core");
    private static final ResourceLocation RIBBON_GLOW = textureLocation("ribbon_glow");
    private static final ResourceLocation CORE_DARK = textureLocation("core_dark");
    private static final ResourceLocation BAND = textureLocation("band");

    /**
     * RGB triples in the 0..1 range, handed straight to the vertex colour. WHITE tints glows, BODY
     * tints the solid dark cores, and VOID tints the tear band and wake quads.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BODY = {0.2f, 0.03f, 0.08f};
    private static final float[] VOID = {1f, 1f, 1f};

    /**
     * Packed light written with every hand-built vertex in place of the light value render
     * receives. Only lip blocks use world light; torn blocks use their own stored light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Camera position minus here, in the same entity-relative frame as the points strip,
     * bladeLine, drawFracture and fringeLine build, so ribbon widths can be turned to face the
     * viewer.
     */
    private Vec3 eye = Vec3.ZERO;

    /**
     * Interpolated world position of the entity for this frame. rel subtracts it, so vertices land
     * in the pose stack's entity-local frame.
     */
    private Vec3 here = Vec3.ZERO;

    /**
     * Camera position in world space, for sizing by distance, cameraAxes, nearer and the
     * render-distance culls.
     */
    private Vec3 eyeWorld = Vec3.ZERO;

    /**
     * True only between the two assignments in depthPass. While set, glow and dark return
     * depth-only layers, glare drops quads that close() has shrunk, and drawCut skips the tear,
     * lips and torn blocks.
     */
    private boolean depthOnly;

    public WorldCutRenderer(EntityRendererProvider.Context context) {
        // A zero shadow radius means no ground shadow is drawn under the entity.
        super(context);
        shadowRadius = 0f;
    }

    /**
     * Maps a short texture name to a png in the mod's world_cutting_slash entity texture folder.
     */
    private static ResourceLocation textureLocation(String name) {
        return ObleLinCommon.id("textures/entity/world_cutting_slash/" + name + ".png");
    }

    /**
     * Picks the layer for additive pieces. In the depth pass it is a depth-only wrapper of the
     * straight layer. With shaders on it is the SunLayers additive wrapper. Otherwise it is
     * GlowLayers.glow. Every draw method fetches its buffer after depthOnly is already set, so the
     * lookup always matches the current pass.
     */
    private RenderType glow(ResourceLocation texture) {
        return depthOnly ? DepthOnly.of(GlowLayers.straight(texture))
                : (ShaderCompat.shadersOn() ? SunLayers.additive(GlowLayers.straight(texture))
                        : GlowLayers.glow(texture));
    }

    /**
     * Solid dark pieces get the same depth-only swap, but there is no shader-specific branch.
     */
    private RenderType dark(ResourceLocation texture) {
        return depthOnly ? DepthOnly.of(texture) : GlowLayers.dark(texture);
    }

    @Override
    public boolean shouldRender(WorldCutEntity entity, Frustum camera, double x, double y, double z) {
        // Always true, so the frustum never culls the effect by the entity's own box. Rings,
        // corridors and bands reach many blocks from the entity position.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(WorldCutEntity entity) {
        // Only returned to satisfy the base class. Each layer here picks its own texture through
        // glow or dark.
        return CORE_DARK;
    }

    @Override
    public void render(WorldCutEntity cut, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // When Later.take returns true, nothing is drawn now. The lambda it is given calls render
        // again with a pose and buffer source that Later.take supplies, so the rest of this method
        // then runs on that later call.
        if (Later.take(cut, pose, (posed, source) -> render(cut, yaw, partial, posed, source, light))) {
            return;
        }
        WorldCutShape shape = cut.getShape();
        // Fractional tick age, so motion stays smooth between game ticks.
        float tick = cut.tickCount + partial;
        // A negative launch means the slash has not launched, and the chant is drawn. Otherwise
        // tick minus launch is the age of the cut.
        int launch = cut.getLaunch();

        // Nothing is drawn when effects are off in config or during a shadow-map pass. This runs
        // after the Later.take check.
        if (!ClientConfig.worldCutEffects() || ShaderCompat.isShadowPass()) return;

        // Once launched, the entity stops drawing after the lifetime that WorldCutShape works out
        // from the launch tick and the travel time.
        if (launch >= 0 && tick > shape.lifetime(launch, cut.travelTicks())) return;

        // Interpolates between the previous and current tick positions, the same way the base
        // renderer places the pose origin, so rel() lines up with the pose stack.
        here = new Vec3(Mth.lerp(partial, cut.xOld, cut.getX()),
                Mth.lerp(partial, cut.yOld, cut.getY()),
                Mth.lerp(partial, cut.zOld, cut.getZ()));
        eyeWorld = entityRenderDispatcher.camera.getPosition();
        // The camera offset from the entity. strip and fringeLine cross each segment with eye
        // minus the segment midpoint.
        eye = eyeWorld.subtract(here);

        // rotLerp takes the short way round the yaw wrap at 360 degrees; pitch never wraps, so a
        // plain lerp is enough.
        float yawAt = Mth.rotLerp(partial, cut.yRotO, cut.getYRot());
        float pitchAt = Mth.lerp(partial, cut.xRotO, cut.getXRot());

        boolean shaders = ShaderCompat.shadersOn();
        // With shaders on, the depth-only copy is drawn before the colour pass.
        if (shaders) depthPass(cut, shape, tick, launch, yawAt, pitchAt, pose, buffers);
        // The push and pop leave the caller's pose as it was, even though helpers push and pop
        // their own.
        pose.pushPose();
        if (launch < 0) {
            drawChant(cut, shape, tick, yawAt, pitchAt, pose, buffers);
        } else {
            // The first argument is the age since launch, and the second is the absolute tick used
            // for animation phases.
            drawCut(cut, shape, tick - launch, tick, pose, buffers);
        }
        pose.popPose();
        // Without shaders, the depth copy comes after the colour pass, and only while
        // Later.running() is true or Translucent.near finds nothing within 12 blocks of here.
        if (!shaders && (Later.running() || !Translucent.near(cut.level(), here, 12f))) {
            depthPass(cut, shape, tick, launch, yawAt, pitchAt, pose, buffers);
        }
    }

    private void depthPass(WorldCutEntity cut, WorldCutShape shape, float tick, int launch,
            float yawAt, float pitchAt, PoseStack pose, MultiBufferSource buffers) {
        // depthOnly and GlowLayers.depthLayer are switched on together before drawing and off
        // together afterwards. Any buffer fetched in between gets the depth-only variant, and
        // gain() returns 1 through GlowLayers.depthPass.
        depthOnly = true;
        GlowLayers.depthLayer(true);
        pose.pushPose();
        // This repeats the same phase choice as render, so depth geometry matches the colour
        // geometry exactly.
        if (launch < 0)
            drawChant(cut, shape, tick, yawAt, pitchAt, pose, buffers);
        else
            drawCut(cut, shape, tick - launch, tick, pose, buffers);
        pose.popPose();
        depthOnly = false;
        GlowLayers.depthLayer(false);
    }


    private void drawChant(WorldCutEntity cut, WorldCutShape shape, float tick, float yaw, float pitch,
            PoseStack pose, MultiBufferSource buffers) {
        // The chest point comes from the interpolated position and facing, and the meeting point
        // comes from the chest and yaw. All four chant layers take these shared anchors and check
        // their own start times.
        Vec3 chest = WorldCutPose.chest(here, yaw, pitch);
        Vec3 meet = WorldCutPose.meeting(chest, yaw);

        drawAura(shape, tick, chest, yaw, pose, buffers);
        drawRepulsion(shape, tick, chest, meet, yaw, pitch, pose, buffers);
        drawStars(shape, tick, chest, meet, yaw, pose, buffers);
        drawHush(cut, shape, tick, chest, meet, yaw, pitch, pose, buffers);
    }

    private void drawAura(WorldCutShape shape, float tick, Vec3 chest, float yaw, PoseStack pose,
            MultiBufferSource buffers) {
        // The whole aura is skipped while its level is at or below 0.02, even if the peak term is
        // still high.
        float level = WorldCutPose.auraLevel(shape, tick);
        if (level <= 0.02f) return;
        float peak = WorldCutPose.auraPeak(shape, tick);

        // The floor disc sits 1.24 blocks below the chest point.
        Vec3 floor = new Vec3(chest.x, chest.y - 1.24, chest.z);
        // A slow ±6% swell. For example, with level 1 and peak 0 the radius swings around 3.5,
        // between about 3.29 and 3.71.
        float breathe = 1f + 0.06f * Mth.sin(tick * 0.25f);
        float radius = (2.6f + 0.9f * level + 2.2f * peak) * breathe;

        VertexConsumer wave = buffers.getBuffer(glow(WAVE));
        // Both axes are horizontal, so the wave panel lies flat as a disc of the given radius.
        panel(wave, pose, floor, new Vec3(radius, 0, 0), new Vec3(0, 0, radius),
                mix(WorldCutVisuals.CRIMSON, WorldCutPose.spectrum(tick * 0.004f), 0.12f),
                0.75f * level + 0.4f * peak, true);

        float spin = tick * 0.02f;
        float innerRadius = radius * 0.62f;
        VertexConsumer thin = buffers.getBuffer(glow(RING));
        // The inner ring turns at 0.02 rad per tick, and it is raised 0.01 so it does not share
        // the plane of the wave disc.
        panel(thin, pose, floor.add(0, 0.01, 0), new Vec3(Mth.cos(spin) * innerRadius, 0, Mth.sin(spin) * innerRadius),
                new Vec3(-Mth.sin(spin) * innerRadius, 0, Mth.cos(spin) * innerRadius), WorldCutVisuals.CRIMSON, 0.8f * level, true);

        // Up to ten marks are collected first, so the dark pass and the glowing edge pass below
        // walk the same list, each with one buffer.
        List<WorldCutPose.Mark> marks = new ArrayList<>();
        for (int i = 0; i < WorldCutPose.MARKS; i++) {
            WorldCutPose.Mark mark = WorldCutPose.mark(shape, i, tick, chest, yaw);
            // Null marks and nearly transparent ones are dropped here; if none are left, both
            // passes are skipped.
            if (mark != null && mark.alpha() > 0.02f) marks.add(mark);
        }
        if (marks.isEmpty()) return;

        VertexConsumer dark = buffers.getBuffer(dark(RIBBON_CORE));
        for (WorldCutPose.Mark mark : marks) {
            Vec3 half = mark.along().scale(mark.length() * 0.5);
            // Each mark is a three-point ribbon centred on mark.at and spanning mark.length along
            // mark.along.
            Vec3[] ribbon = {rel(mark.at().subtract(half)), rel(mark.at()), rel(mark.at().add(half))};
            // The widths {0, 0.1·alpha, 0} pinch both ends to a point, so fainter marks are also
            // thinner. solid=true keeps the colour unscaled and alpha clamped.
            strip(dark, pose, ribbon, new float[]{0f, 0.1f * mark.alpha(), 0f},
                    new float[][]{{0.02f, 0f, 0.03f}}, new float[]{mark.alpha(), mark.alpha(), mark.alpha()}, 1f, true);
        }

        VertexConsumer edge = buffers.getBuffer(glow(EDGE));
        for (WorldCutPose.Mark mark : marks) {
            Vec3 half = mark.along().scale(mark.length() * 0.5);
            Vec3[] ribbon = {rel(mark.at().subtract(half)), rel(mark.at()), rel(mark.at().add(half))};
            // Each mark's hue drifts at 0.02 per tick from its own offset, mixed 40% into white.
            float[] hue = mix(WHITE, WorldCutPose.spectrum(mark.hue() + tick * 0.02f), 0.4f);
            strip(edge, pose, ribbon, new float[]{0f, 0.07f, 0f}, new float[][]{hue},
                    new float[]{mark.alpha() * 0.9f, mark.alpha(), mark.alpha() * 0.9f}, 1f);
        }
    }

    /**
     * This has two phases. While blastSpan is still zero, rings and a dark heart shrink in as
     * compress grows. After that, flat waves, streaks and a flare spread out along the look
     * direction.
     */
    private void drawRepulsion(WorldCutShape shape, float tick, Vec3 chest, Vec3 meet, float yaw, float pitch,
            PoseStack pose, MultiBufferSource buffers) {
        if (tick < shape.repulsionStart()) return;

        Vec3 look = Vec3.directionFromRotation(pitch, yaw);
        float compress = WorldCutPose.compress(shape, tick);
        float after = WorldCutPose.blastSpan(shape, tick);


        // sideAxis and upAxis with look form a frame for rings that face along the look. When the
        // look is straight up or down the cross product vanishes, and world X is used instead.
        Vec3 sideAxis = look.cross(new Vec3(0, 1, 0));
        sideAxis = sideAxis.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : sideAxis.normalize();
        Vec3 upAxis = sideAxis.cross(look).normalize();
        if (after <= 0f) {
            // The fade ramps in over the 6 ticks after repulsionStart. For example, 3 ticks in it
            // is 0.5.
            float fade = Math.min(1f, (tick - shape.repulsionStart()) / 6f);
            // The heart grows with compress squared: 0.14 at compress 0 and 0.64 at compress 1.
            float heart = 0.14f + 0.50f * compress * compress;
            Vec3[] camera = cameraAxes(meet);
            // The dark core is left out when shaders are on and the point is within 7 blocks of
            // the camera (packClose).
            if (!packClose(meet)) {
                panel(buffers.getBuffer(dark(CORE_DARK)), pose, meet, camera[0].scale(heart * 1.9f),
                        camera[1].scale(heart * 1.9f), BODY, 0.9f * fade * Math.min(1f, compress * 3f + 0.2f), false);
            }

            VertexConsumer ring = buffers.getBuffer(glow(RING));
            for (int i = 0; i < 4; i++) {
                // Ring i starts 0.1 compress later and shrinks by a smoothstep from 5.6 − 0.5i
                // down to 0.35. For example, ring 0 at compress 0.35 has local 0.5, smoothstep
                // 0.5, and a radius of about 2.98.
                float local = Mth.clamp((compress - i * 0.1f) / 0.7f, 0f, 1f);
                float radius = Mth.lerp(local * local * (3f - 2f * local), 5.6f - 0.5f * i, 0.35f);
                float a = fade * (0.18f + 0.62f * local) * (1f - 0.15f * i);
                if (a <= 0.01f) continue;
                // Even rings spin one way and odd rings the other, with faster spin for higher i.
                float spin = tick * (0.06f + 0.02f * i) * (i % 2 == 0 ? 1 : -1);
                Vec3 ringUp = sideAxis.scale(Mth.cos(spin)).add(upAxis.scale(Mth.sin(spin)));
                Vec3 ringSide = sideAxis.scale(-Mth.sin(spin)).add(upAxis.scale(Mth.cos(spin)));
                // Three copies at 0.965, 1 and 1.035 of the radius, tinted red, green and blue,
                // give each ring a coloured fringe.
                panel(ring, pose, meet, ringUp.scale(radius * 0.965f), ringSide.scale(radius * 0.965f),
                        new float[]{1f, 0.18f, 0.2f}, a, true);
                panel(ring, pose, meet, ringUp.scale(radius), ringSide.scale(radius),
                        new float[]{0.35f, 1f, 0.55f}, a * 0.8f, true);
                panel(ring, pose, meet, ringUp.scale(radius * 1.035f), ringSide.scale(radius * 1.035f),
                        new float[]{0.3f, 0.45f, 1f}, a, true);
            }

            Vec3 floor = new Vec3(chest.x, chest.y - 1.24, chest.z);
            // The ground ring shrinks from 7 to 0.8 as compress squared reaches 1.
            float ground = Mth.lerp(compress * compress, 7f, 0.8f);
            panel(buffers.getBuffer(glow(WAVE)), pose, floor, new Vec3(ground, 0, 0), new Vec3(0, 0, ground),
                    WorldCutVisuals.CRIMSON, fade * (0.15f + 0.45f * compress), true);

            VertexConsumer halo = buffers.getBuffer(glow(GLOW));
            // The glare is pulled 0.3 blocks toward the camera so it sits in front of the rings at
            // the meeting point.
            Vec3 at = nearer(meet, 0.3);
            camera = cameraAxes(at);
            glare(halo, pose, at, camera[0].scale(0.5 + 1.8 * compress * compress),
                    camera[1].scale(0.5 + 1.8 * compress * compress), WHITE, fade * compress * compress * 0.9f, true);
            return;
        }

        // eased is an ease-out of after, and fade falls as (1−after)². For example, at after 0.5,
        // eased is 0.75, fade is 0.25 and the radius is 10.35.
        float eased = 1f - (1f - after) * (1f - after);
        float fade = (1f - after) * (1f - after);
        float radius = 0.6f + 13f * eased;

        VertexConsumer wave = buffers.getBuffer(glow(WAVE));
        panel(wave, pose, meet, sideAxis.scale(radius), upAxis.scale(radius),
                new float[]{1f, 0.85f, 0.9f}, fade * 0.9f, true);
        // A second, smaller crimson disc is pushed up to 1.2 blocks along the look as the blast
        // eases out.
        panel(wave, pose, meet.add(look.scale(1.2f * eased)), sideAxis.scale(radius * 0.7f), upAxis.scale(radius * 0.7f),
                WorldCutVisuals.CRIMSON, fade * 0.7f, true);

        Vec3 floor = new Vec3(chest.x, chest.y - 1.24, chest.z);
        float ground = 1f + 15f * eased;
        panel(wave, pose, floor, new Vec3(ground, 0, 0), new Vec3(0, 0, ground),
                WorldCutVisuals.PALE, fade * 0.8f, true);

        // Streaks exist only during the first 45% of the blast. amount falls linearly from 1 to 0
        // over that span.
        if (after < 0.45f) {
            VertexConsumer streaks = buffers.getBuffer(glow(STREAK));
            float amount = 1f - after / 0.45f;
            for (int i = 0; i < 9; i++) {
                // Nine streaks spread over half a turn, since each panel reaches both ways from
                // the centre. They cover the full circle and turn slowly with tick.
                float roll = (Mth.PI * i) / 9f + tick * 0.02f;
                Vec3 u = sideAxis.scale(Mth.cos(roll)).add(upAxis.scale(Mth.sin(roll)));
                Vec3 v = sideAxis.scale(-Mth.sin(roll)).add(upAxis.scale(Mth.cos(roll)));
                panel(streaks, pose, meet, u.scale(5.5f * (0.4f + 0.6f * eased)),
                        v.scale(0.22f), WHITE, amount * 0.8f, true);
            }
        }

        // The flare is fully gone once after reaches 1/3.
        float flare = Math.max(0f, 1f - after * 3f);
        if (flare > 0.01f) {
            Vec3 at = nearer(meet, 0.3);
            Vec3[] camera = cameraAxes(at);
            VertexConsumer flareBuffer = buffers.getBuffer(glow(FLARE));
            glare(flareBuffer, pose, at, camera[0].scale(2.8f), camera[1].scale(2.8f), WHITE, flare, true);
        }
    }

    private void drawStars(WorldCutShape shape, float tick, Vec3 chest, Vec3 meet, float yaw, PoseStack pose,
            MultiBufferSource buffers) {
        if (tick < shape.starsStart()) return;

        float hush = WorldCutPose.hush(shape, tick);
        // Gaussian pulse, 1 at one tick before hushStart and about 0.37 three ticks away from it.
        // It swells every star layer toward the hush.
        float sync = (float) Math.exp(-Math.pow((tick - (shape.hushStart() - 1)) / 3.0, 2.0));
        Vec3[] where = new Vec3[2];
        float[] grown = new float[2];
        float[] sunk = new float[2];
        for (int i = 0; i < 2; i++) {
            // Star positions are found before the hush check. A full hush still returns before
            // anything is drawn.
            grown[i] = WorldCutPose.starBirth(shape, i, tick);
            sunk[i] = WorldCutPose.starFall(shape, i, tick);
            where[i] = WorldCutPose.star(shape, i, sunk[i], meet, yaw, tick);
        }

        if (hush >= 0.999f) return;

        VertexConsumer dark = buffers.getBuffer(dark(CORE_DARK));
        for (int i = 0; i < 2; i++) {
            if (grown[i] <= 0.01f) continue;
            // Each star gets a dark backing quad, again left out when packClose holds.
            float size = (1.5f + 0.9f * sync) * grown[i];
            Vec3 a = where[i];
            Vec3[] camera = cameraAxes(a);
            if (!packClose(a))
                panel(dark, pose, a, camera[0].scale(size), camera[1].scale(size), BODY,
                        0.42f * grown[i] * (1f - hush), false);
        }
        VertexConsumer streaks = buffers.getBuffer(glow(STREAK));
        for (int i = 0; i < 2; i++) {
            if (grown[i] <= 0.01f) continue;
            // Each sample of the 14-point trail looks back in time. Its fall stamp drops by up to
            // 0.22 (never below 0), and its tick drops by up to 8, so the strip follows the star's
            // recent path.
            int segments = 14;
            Vec3[] path = new Vec3[segments];
            float[] width = new float[segments];
            float[][] rgb = new float[segments][];
            float[] alpha = new float[segments];
            for (int s = 0; s < segments; s++) {
                float u = s / (float) (segments - 1);
                float stamp = Math.max(0f, sunk[i] - u * 0.22f);
                path[s] = rel(WorldCutPose.star(shape, i, stamp, meet, yaw, tick - u * 8f));
                // The width tapers from 0.52 at the head to 0.02 at the tail, scaled by how far
                // the star has grown.
                width[s] = (0.5f * (1f - u) + 0.02f) * grown[i];
                // The colour runs from pale at the head to crimson for star 0 or violet for star 1
                // at the tail.
                rgb[s] = mix(WorldCutVisuals.PALE, i == 0 ? WorldCutVisuals.CRIMSON : WorldCutVisuals.VIOLET, u);
                alpha[s] = (1f - u) * 0.85f * grown[i] * (1f - hush);
            }
            strip(streaks, pose, path, width, rgb, alpha, 1f);
        }

        VertexConsumer dotBuf = buffers.getBuffer(glow(GLOW));
        for (int i = 0; i < 2; i++) {
            if (grown[i] <= 0.01f) continue;
            Vec3[] axes = cameraAxes(where[i]);
            float d = (float) where[i].distanceTo(eyeWorld);
            // Up close the glow shrinks: the factor is d/9 clamped to 0.35..1. For example, at 4.5
            // blocks it is 0.5, and from 9 blocks on it is full size.
            float size = (1.7f + 1.4f * sync) * grown[i] * Mth.clamp(d / 9f, 0.35f, 1f);
            glare(dotBuf, pose, where[i], axes[0].scale(size), axes[1].scale(size),
                    i == 0 ? WorldCutVisuals.PALE : mix(WorldCutVisuals.CRIMSON, WHITE, 0.4f), 0.6f * grown[i] * (1f - hush), true);
        }

        VertexConsumer ringBuf = buffers.getBuffer(glow(RING));
        for (int i = 0; i < 2; i++) {
            if (grown[i] <= 0.01f) continue;
            float a = 0.8f * grown[i] * (1f - hush);
            float size = (0.9f + 0.6f * sync) * grown[i];
            // Two rings per star. The second is tilted by a 0.18 vertical component and a skewed
            // up vector, is 30% larger, and spins faster.
            for (int turn = 0; turn < 2; turn++) {
                float spin = tick * (0.09f + 0.03f * turn) + i * 1.3f + turn * 1.5f;
                Vec3 out = new Vec3(Mth.cos(spin), 0.18f * turn, Mth.sin(spin)).normalize();
                // The ring's second axis is perpendicular to its outward direction and to a tilted
                // up vector, so the ring plane turns as spin changes.
                Vec3 across = out.cross(new Vec3(0, 1, 0).add(0.4 * turn, 0, 0)).normalize();
                panel(ringBuf, pose, where[i], out.scale(size * (1f + 0.3f * turn)), across.scale(size * (1f + 0.3f * turn)),
                        WHITE, a, true);
            }

            float turn = tick * 0.07f + i;
            Vec3 out = new Vec3(Mth.cos(turn), 0.3f, Mth.sin(turn)).normalize();
            Vec3 across = out.cross(new Vec3(0, 1, 0)).normalize();
            // Three rings at 1.45, 1.55 and 1.65 times size, tinted red, green and blue, give a
            // coloured vortex edge.
            float[][] vortexColours = {{1f, 0.2f, 0.25f}, {0.3f, 1f, 0.5f}, {0.3f, 0.45f, 1f}};
            for (int k = 0; k < 3; k++) {
                float size2 = size * (1.55f + 0.1f * (k - 1));
                panel(ringBuf, pose, where[i], out.scale(size2), across.scale(size2), vortexColours[k], a * 0.6f, true);
            }
        }

        VertexConsumer flareBuf = buffers.getBuffer(glow(FLARE));
        for (int i = 0; i < 2; i++) {
            if (grown[i] <= 0.01f) continue;
            Vec3[] axes = cameraAxes(where[i]);
            float d = (float) where[i].distanceTo(eyeWorld);
            float size = (1.5f + 2.6f * sync) * grown[i] * Mth.clamp(d / 9f, 0.35f, 1f);
            float roll = tick * 0.05f + i;
            // The camera axes are rotated by roll so the flare turns on screen at 0.05 rad per
            // tick.
            Vec3 u = axes[0].scale(Mth.cos(roll)).add(axes[1].scale(Mth.sin(roll)));
            Vec3 v = axes[0].scale(-Mth.sin(roll)).add(axes[1].scale(Mth.cos(roll)));
            glare(flareBuf, pose, where[i], u.scale(size), v.scale(size),
                    WHITE, 0.95f * grown[i] * (1f - hush), true);
        }
    }

    private void drawHush(WorldCutEntity cut, WorldCutShape shape, float tick, Vec3 chest, Vec3 meet,
            float yaw, float pitch, PoseStack pose, MultiBufferSource buffers) {
        // Before hushStart nothing is drawn. After it, the flickering point always shows, and the
        // line needs view.aim.
        if (tick < shape.hushStart()) return;
        WorldCutView view = cut.view();

        float amount = WorldCutPose.hush(shape, tick);
        // The flicker swings between 0.5 and 1.0 at 2.1 rad per tick.
        float flicker = 0.75f + 0.25f * Mth.sin(tick * 2.1f);

        Vec3[] camera = cameraAxes(meet);
        VertexConsumer pointBuf = buffers.getBuffer(glow(FLARE));
        float size = 0.55f + 0.5f * amount;
        glare(pointBuf, pose, meet, camera[0].scale(size), camera[1].scale(size), WHITE, flicker, true);

        if (view.aim == null) return;

        Vec3 aim = view.aim;
        Vec3 across = view.across;
        // The half-length grows with amount squared, from 1.5 blocks to 41.5 at a full hush.
        float half = 1.5f + 40f * amount * amount;
        int segments = 25;
        Vec3[] path = new Vec3[segments];
        float[] ribbonWidth = new float[segments];
        float[][] ribbonRgb = new float[segments][];
        float[] ribbonAlpha = new float[segments];
        float[] darkWidth = new float[segments];

        for (int s = 0; s < segments; s++) {
            // t runs from −1 to 1 across the 25 samples. body = 1 − t² is 1 at the centre and 0 at
            // both ends.
            float t = (float) s / (segments - 1) * 2f - 1f;
            float body = 1f - t * t;
            path[s] = rel(aim.add(across.scale(half * t)));
            ribbonWidth[s] = 0.02f + 0.03f * body;
            ribbonRgb[s] = WHITE;
            ribbonAlpha[s] = (0.3f + 0.7f * amount) * body * flicker;
            darkWidth[s] = 0.08f * (0.4f + 0.6f * body);
        }
        // The solid dark core goes down first. fill gives every sample the same alpha, 0.9·amount,
        // since only the length of ribbonAlpha is used.
        strip(buffers.getBuffer(dark(RIBBON_CORE)), pose, path, darkWidth,
                new float[][]{BODY}, fill(ribbonAlpha, 0.9f * amount), 1f, true);

        strip(buffers.getBuffer(glow(EDGE)), pose, path, ribbonWidth, ribbonRgb, ribbonAlpha, 1f);

        // a short bright pulse running along the line
        float run = tick * 0.13f % 1f;
        // run, from the line above, sweeps 0..1 and repeats about every 7.7 ticks. The six pulse
        // points follow it.
        int pulse = 6;
        Vec3[] pulsePoints = new Vec3[pulse];
        float[] pulseWidths = new float[pulse];
        float[][] pulseColours = new float[pulse][];
        float[] pulseAlphas = new float[pulse];
        for (int i = 0; i < pulse; i++) {
            float u = (float) i / (pulse - 1);
            // The pulse centre goes from −0.9 to 0.9 of half, and its points span 0.3 around it.
            // For example, at run 0.75 the centre is 0.45 and the points cover 0.3..0.6.
            float t = Mth.clamp((run * 2f - 1f) * 0.9f + (u - 0.5f) * 0.3f, -1f, 1f);
            pulsePoints[i] = rel(aim.add(across.scale(half * t)));
            // sin(u·π) is zero at both ends, so the pulse tapers to points.
            pulseWidths[i] = 0.06f * Mth.sin(u * Mth.PI);
            pulseColours[i] = WorldCutPose.spectrum(t * 0.7f + tick * 0.03f);
            pulseAlphas[i] = amount * Mth.sin(u * Mth.PI);
        }
        strip(buffers.getBuffer(glow(EDGE)), pose, pulsePoints, pulseWidths, pulseColours, pulseAlphas, 1f);

        Vec3[] axes = cameraAxes(aim);
        glare(buffers.getBuffer(glow(FLARE)), pose, aim, axes[0].scale(0.9f + 1.6f * amount),
                axes[1].scale(0.9f + 1.6f * amount), WHITE, 0.35f + 0.6f * amount, true);
    }


    /**
     * Opening envelope. It is 0 before the cut opens and eases out to an overshoot of 1.2 at 3
     * ticks. It then settles linearly to 1 by 9 ticks and after that wobbles by ±0.04. For
     * example, since 1.5 gives t 0.5 and 1.2·0.75 = 0.9.
     */
    private float open(float since) {
        if (since < 0f) return 0f;
        if (since < 3f) {
            float t = since / 3f;
            return 1.2f * (1f - (1f - t) * (1f - t));
        }
        if (since < 9f) return Mth.lerp((since - 3f) / 6f, 1.2f, 1f);
        return 1f + 0.04f * Mth.sin(since * 0.4f);
    }

    private float width(WorldCutShape shape, float since, float along) {
        // zip is 7 at along 0 and 0 at the far end of shape.range. The far end therefore starts
        // closing first, and the start closes up to 7 ticks later.
        float zip = (1f - Mth.clamp(along / shape.range, 0f, 1f)) * 7f;
        // The closing factor is WorldCutShape.smooth over a 7-tick window that begins at tear −
        // closing + zip.
        float closing = WorldCutShape.smooth(since, shape.tear - shape.closing + zip, shape.tear - shape.closing + zip + 7f);
        // The tear width scaled by the opening envelope, reaching zero once closing reaches 1.
        return shape.tearWidth * open(since) * (1f - closing);
    }

    private void drawCut(WorldCutEntity cut, WorldCutShape shape, float since, float tick,
            PoseStack pose, MultiBufferSource buffers) {
        CutPlane plane = cut.getPlane();
        WorldCutView view = cut.view();
        float travel = cut.travelTicks();
        float flight = cut.flightDistance();

        // Once since passes travel, the front stays where it was at the end of travel.
        float front = WorldCutVisuals.front(cut, shape, Math.min(since, travel));
        // A negative open means the blade is still flying. From zero on, the corridor is open.
        float open = since - travel;

        if (open < 0f) {
            drawFlight(cut, plane, shape, since, front, flight, tick, pose, buffers);
            // During flight the tear follows the front. It is left out of the depth pass.
            if (ClientConfig.worldCutTear() && !depthOnly) {
                drawTear(cut, plane, shape, view, open, front, flight, tick, pose, buffers);
            }
            return;
        }

        float corridor = (float) plane.range;
        // held falls from 1 to 0 across the closing window before tear, and it fades the fracture
        // and filaments.
        float life = WorldCutShape.span(open, shape.tear - shape.closing, shape.tear);
        float held = Mth.clamp(1f - life, 0f, 1f);
        // intensity decays as e^(−0.42·open). For example, open 5 gives about 0.12.
        float intensity = (float) Math.exp(-open * 0.42f);

        drawBurst(plane, shape, open, tick, pose, buffers);
        if (ClientConfig.worldCutTear() && !depthOnly) {
            // Once open, the whole flight distance counts as passed, so every facet can land.
            drawTear(cut, plane, shape, view, open, flight, flight, tick, pose, buffers);
        }

        drawFracture(plane, shape, open, corridor, held, intensity, tick, pose, buffers);
        drawFilaments(plane, shape, open, corridor, held, tick, pose, buffers);

        drawTip(plane, open, corridor, pose, buffers);

        // Lips and torn blocks need both tear options and are never drawn in the depth pass.
        if (ClientConfig.worldCutTear() && ClientConfig.worldCutTearBlocks() && !depthOnly) {
            drawLips(cut, plane, shape, view, open, corridor, pose, buffers);
            drawTorn(cut, plane, shape, view, open, pose, buffers);
        }
    }

    private void drawFlight(WorldCutEntity cut, CutPlane plane, WorldCutShape shape, float since,
            float front, float flight, float tick, PoseStack pose, MultiBufferSource buffers) {
        // Half the plane range is the corridor here. It sets the blade's half-width through
        // halfWidth.
        float corridor = (float) plane.range * 0.5f;

        int trail = 6;
        Vec3[] point = new Vec3[trail];
        float[] reach = new float[trail];
        float[] lean = new float[trail];
        float[] strength = new float[trail];
        for (int i = 0; i < trail; i++) {
            // Six ghost copies sit behind the front, spaced by 0.4·speed, with strength 0.62^i.
            // For example, copy 2 has 0.384. A copy whose position falls below 0.5 gets zero
            // strength, and its position is clamped to 0.5.
            float ahead = front - i * shape.speed * 0.4f;
            strength[i] = ahead < 0.5f ? 0f : (float) Math.pow(0.62, i);
            ahead = Math.max(0.5f, ahead);
            point[i] = WorldCutVisuals.line(cut, plane, ahead);
            reach[i] = shape.halfWidth(ahead / flight, corridor);
            lean[i] = shape.bow(ahead / flight);
        }

        // The oldest copy is drawn first and the head last, at weight 1.5, so the head ends up on
        // top.
        for (int i = trail - 1; i >= 0; i--) {
            if (strength[i] <= 0.01f) continue;
            bladeLine(plane, point[i], reach[i], lean[i],
                    strength[i], i == 0 ? 1.5f : 1f, tick + i * 3f, pose, buffers);
        }

        VertexConsumer nose = buffers.getBuffer(glow(FLARE));
        // A flare sits at each end of the head blade, side −1 and +1.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 tip = bladePoint(plane, point[0], reach[0], lean[0], side * reach[0]);
            Vec3[] axes = cameraAxes(tip);
            // The size grows with distance, so the flare stays readable far away.
            float size = 2.2f + 0.06f * (float) eyeWorld.distanceTo(tip);
            panel(nose, pose, tip, axes[0].scale(size), axes[1].scale(size), WHITE, 1f, true);
        }

        VertexConsumer ray = buffers.getBuffer(glow(STREAK));
        for (int side = -1; side <= 1; side += 2) {
            Vec3 tip = bladePoint(plane, point[0], reach[0], lean[0], side * reach[0]);
            Vec3[] axes = cameraAxes(tip);
            float far = 1f + 0.05f * (float) eyeWorld.distanceTo(tip);
            for (int n = 0; n < 6; n++) {
                // Six streaks over half a turn make a star burst. The two ends spin in opposite
                // directions.
                float a = n * Mth.PI / 6f + tick * 0.03f * side;
                Vec3 u = axes[0].scale(Mth.cos(a)).add(axes[1].scale(Mth.sin(a)));
                Vec3 v = axes[0].scale(-Mth.sin(a)).add(axes[1].scale(Mth.cos(a)));
                panel(ray, pose, tip, u.scale(3.5f * far), v.scale(0.12f * far),
                        mix(WHITE, WorldCutPose.spectrum(n * 0.17f + tick * 0.05f), 0.6f), 0.8f, true);
            }
        }
    }

    private static Vec3 bladePoint(CutPlane plane, Vec3 anchor, float half, float lean, float along) {
        // This gives a point on the blade at offset along, bowed back along forward by lean·u², so
        // the ends trail the centre. For example, with half 10, along 5 and lean 2, the point
        // moves back by 0.5. A near-zero half gives u 0 and no bow.
        float u = half <= 0.01f ? 0f : Mth.clamp(along / half, -1f, 1f);
        return anchor.add(plane.direction.scale(along)).subtract(plane.forward.scale(lean * u * u));
    }

    private void bladeLine(CutPlane plane, Vec3 anchor, float half, float lean,
            float fade, float weight, float tick, PoseStack pose, MultiBufferSource buffers) {
        // Roughly one segment per block of blade length, clamped to 16..96.
        int segments = Mth.clamp((int) (half * 2f / 1f), 16, 96);
        Vec3[] path = new Vec3[segments + 1];
        float[] inner = new float[segments + 1];
        float[] bloom = new float[segments + 1];
        float[] edge = new float[segments + 1];
        float[][] hue = new float[segments + 1][];
        float[] alpha = new float[segments + 1];
        float[] razor = new float[segments + 1];

        // Widths grow by 5.5% per block of distance, which offsets perspective shrink.
        float proximity = 1f + 0.055f * (float) eyeWorld.distanceTo(anchor);
        for (int i = 0; i <= segments; i++) {
            float u = (float) i / segments * 2f - 1f;
            Vec3 point = bladePoint(plane, anchor, half, lean, half * u);
            // Vertical jitter of up to ±0.125 blocks, keyed only on the sample index, so it stays
            // the same from frame to frame.
            path[i] = rel(point.add(0, (noise(i, 31) - 0.5f) * 0.25f, 0));

            // taper is 1 at the centre and falls to 0 at both tips, cubically in |u|.
            float taper = 1f - (float) Math.pow(Math.abs(u), 3.0);
            inner[i] = (0.28f + 0.14f * taper) * proximity * weight * (0.25f + 0.75f * taper);
            bloom[i] = inner[i] * 3.4f;
            edge[i] = 0.16f * proximity * weight * taper;
            razor[i] = 0.10f * proximity * weight * taper;
            hue[i] = mix(WHITE, WorldCutPose.spectrum(u * 0.9f + tick * 0.05f), 0.75f);
            alpha[i] = fade * (0.25f + 0.75f * taper);
        }

        // Draw order is a wide glow bloom, then the solid dark core, then two offset edges and a
        // white razor line on top.
        strip(buffers.getBuffer(glow(RIBBON_GLOW)), pose, path, bloom,
                new float[][]{{0.62f, 0.03f, 0.2f}}, scaled(alpha, 0.45f), 0.5f);

        strip(buffers.getBuffer(dark(RIBBON_CORE)), pose, path, inner,
                new float[][]{{0.01f, 0f, 0.02f}}, alpha, 0.5f, true);

        Vec3[] cut1 = new Vec3[segments + 1];
        Vec3[] cut2 = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            // The tangent is a central difference, one-sided at the ends since the indices are
            // clamped.
            Vec3 tangent = path[Math.min(segments, i + 1)].subtract(path[Math.max(0, i - 1)]);
            // The edge offset is perpendicular to both the tangent and the line of sight, so the
            // two edges sit on either side of the core as seen from the camera. If that cross
            // product is near zero, plane.up is used.
            Vec3 widthAxis = tangent.cross(eye.subtract(path[i]));
            widthAxis = widthAxis.lengthSqr() < 1e-8 ? plane.up : widthAxis.normalize();
            cut1[i] = path[i].add(widthAxis.scale(inner[i] * 0.55f + edge[i] * 0.5f));
            cut2[i] = path[i].subtract(widthAxis.scale(inner[i] * 0.55f + edge[i] * 0.5f));
        }
        VertexConsumer edges = buffers.getBuffer(glow(EDGE));
        strip(edges, pose, cut1, edge, hue, scaled(alpha, 0.95f), 1f);
        // The lower edge uses shift(hue), so the two rims differ in colour.
        strip(edges, pose, cut2, edge, shift(hue, 0.5f), scaled(alpha, 0.95f), 1f);
        strip(edges, pose, path, razor, new float[][]{WHITE}, alpha, 1f);
    }

    private void drawBurst(CutPlane plane, WorldCutShape shape, float open, float tick, PoseStack pose,
            MultiBufferSource buffers) {
        // The burst has four time-limited layers: spark lines before 16, flames before 24, black
        // bolts for a while, and flashes before 10.
        if (open < 0f) return;
        float corridor = (float) plane.range;

        if (open < 16f) {
            for (int burst = 0; burst < 3; burst++) {
                // Three bursts start 2.4 ticks apart, and each lives 12 ticks.
                float t = open - burst * 2.4f;
                if (t < 0f || t > 12f) continue;
                // For example, at t 6 the fade is 0.5^1.4·0.9 ≈ 0.34, and the spark lines have
                // moved 17.4 blocks out.
                float life = (float) Math.pow(1f - t / 12f, 1.4) * 0.9f;
                float reach = 0.6f + t * 2.8f;

                for (int side = -1; side <= 1; side += 2) {
                    // About one spark point per 1.2 blocks of corridor, clamped to 24..110.
                    int sparks = Mth.clamp((int) (corridor / 1.2f), 24, 110);
                    Vec3[] spray = new Vec3[sparks + 1];
                    float[] bright = new float[sparks + 1];
                    float[][] hue = new float[sparks + 1][];
                    float[] alpha = new float[sparks + 1];
                    float prox = 1f + 0.03f * (float) eyeWorld.distanceTo(plane.at(corridor * 0.5, 0, 0));
                    for (int s = 0; s <= sparks; s++) {
                        float u = (float) s / sparks;
                        // Each line runs the corridor's length, pushed forward and backward by
                        // reach, so the two lines spread apart as t grows.
                        spray[s] = rel(plane.at(corridor * u, 0, 0).add(plane.forward.scale(reach * side)));
                        bright[s] = (0.09f + 0.1f * (1f - t / 12f)) * prox;
                        hue[s] = mix(WHITE, WorldCutPose.spectrum(u * 1.6f + burst * 0.3f + tick * 0.04f), 0.7f);
                        // Alpha peaks at the middle of the corridor through sin(u·π) and keeps 35%
                        // at the ends.
                        alpha[s] = life * (0.35f + 0.65f * (float) Math.sin(u * Math.PI));
                    }
                    strip(buffers.getBuffer(glow(EDGE)), pose, spray, bright, hue, alpha, 1f);
                }
            }
        }

        if (open < 24f) {
            // About one flame per 3 blocks, clamped to 10..44. Each flame's position, height and
            // width come from noise with a fixed salt, so they stay put.
            int flames = Mth.clamp((int) (corridor / 3f), 10, 44);
            float birth = WorldCutShape.smooth(open, 0f, 3f);
            float death = 1f - WorldCutShape.smooth(open, 8f, 24f);
            VertexConsumer fire = buffers.getBuffer(glow(STREAK));
            for (int f = 0; f < flames; f++) {
                float u = (f + noise(f, 51)) / flames;
                float sx = u * corridor;
                float height = (3.5f + 13f * noise(f, 52)) * birth;
                float flip = 0.6f + 0.4f * Mth.sin(open * 1.3f + f * 2.1f);
                Vec3 root = plane.at(sx, 0, 0);
                Vec3 toEye = eyeWorld.subtract(root);
                // A horizontal axis perpendicular to the camera direction makes each flame a
                // vertical billboard that turns only around Y.
                Vec3 side = new Vec3(0, 1, 0).cross(toEye);
                side = side.lengthSqr() < 1e-8 ? plane.direction : side.normalize();
                float prox = 1f + 0.03f * (float) toEye.length();
                float width = (0.16f + 0.2f * noise(f, 53)) * prox;
                panel(fire, pose, root, new Vec3(0, height, 0), side.scale(width),
                        mix(WHITE, WorldCutPose.spectrum(f * 0.11f + tick * 0.05f), 0.55f),
                        0.95f * death * flip, true);
            }
        }

        // 18 bolts before open 20, 6 until the closing window starts, then none.
        int bolts = open < 20f ? 18 : open < shape.tear - shape.closing ? 6 : 0;
        if (bolts > 0) {
            VertexConsumer dark = buffers.getBuffer(dark(RIBBON_CORE));
            List<Vec3[]> black = new ArrayList<>();
            List<float[]> alphas = new ArrayList<>();
            for (int b = 0; b < bolts; b++) {
                // Each bolt blinks on a cycle of about 3.3 ticks, and is visible while its phase
                // is at most 1.9 of 3.
                float live = (open * 0.9f + noise(b, 44) * 6f) % 3f;
                if (live > 1.9f) continue;

                // The root position and the jag pattern are reseeded every 3 ticks of open, so the
                // bolts jump to new places.
                float sx = noise(b * 7 + (int) (open / 3f), 40) * corridor;
                float s = noise(b, 41) < 0.5f ? 1f : -1f;
                float length = 3f + 10f * noise(b, 42);
                Vec3 root = plane.at(sx, 0, 0);

                int segs = 8;
                Vec3[] arc = new Vec3[segs + 1];
                float[] fade = new float[segs + 1];
                for (int k = 0; k <= segs; k++) {
                    float f = k / (float) segs;
                    // The first point stays at the root. Later points zigzag along the direction
                    // and bulge along forward.
                    float jag = k == 0 ? 0f : (noise(b * 13 + k + (int) (open / 3f), 43) - 0.5f) * 2.2f;
                    float bulge = k == 0 ? 0f : (noise(b * 11 + k, 45) - 0.5f) * 0.8f;
                    arc[k] = rel(root.add(plane.up.scale(s * length * f)).add(plane.direction.scale(jag)).add(plane.forward.scale(bulge)));
                    fade[k] = 1f - f * 0.8f;
                }
                black.add(arc);
                alphas.add(fade);
            }
            // Every dark core is drawn first, then every glowing bolt over the same paths, so each
            // pass uses one buffer.
            for (int i = 0; i < black.size(); i++) {
                float[] core = new float[black.get(i).length];
                Arrays.fill(core, 0.12f);
                strip(dark, pose, black.get(i), core, new float[][]{{0.02f, 0f, 0.03f}}, alphas.get(i), 1f, true);
            }
            VertexConsumer bolt = buffers.getBuffer(glow(EDGE));
            for (int i = 0; i < black.size(); i++) {
                float[] width = new float[black.get(i).length];
                Arrays.fill(width, 0.09f);
                strip(bolt, pose, black.get(i), width,
                        new float[][]{mix(WHITE, WorldCutPose.spectrum(i * 0.19f + tick * 0.06f), 0.7f)},
                        scaled(alphas.get(i), 0.95f), 1f);
            }
        }

        if (open < 10f) {
            float amount = 1f - open / 10f;
            VertexConsumer flash = buffers.getBuffer(glow(FLARE));
            for (int i = 0; i < 3; i++) {
                // Flashes sit at 4%, 50% and 96% of the corridor and shrink linearly to nothing by
                // open 10.
                Vec3 at = plane.at(corridor * (0.04 + 0.46 * i), 0, 0);
                Vec3[] axes = cameraAxes(at);
                float size = (4f + 0.08f * (float) eyeWorld.distanceTo(at)) * amount;
                panel(flash, pose, at, axes[0].scale(size), axes[1].scale(size), WHITE, amount, true);
            }
        }
    }

    private void drawFracture(CutPlane plane, WorldCutShape shape, float open, float corridor,
            float held, float intensity, float tick, PoseStack pose, MultiBufferSource buffers) {
        // Nothing is drawn for a corridor under half a block or once held has faded.
        if (corridor <= 0.5f || held <= 0.01f) return;

        // About one sample per 0.8 blocks, clamped to 8..160.
        int samples = Mth.clamp((int) (corridor / 0.8f), 8, 160);
        Vec3[] path = new Vec3[samples + 1];
        float[] inner = new float[samples + 1];
        float[] bloom = new float[samples + 1];
        float[] edge = new float[samples + 1];
        float[][] hue = new float[samples + 1][];
        float[] alpha = new float[samples + 1];
        float[] core = new float[samples + 1];

        // The jag amplitude decays from 0.98 toward 0.08 as the corridor stays open.
        float jag = 0.9f * (float) Math.exp(-open * 0.12f) + 0.08f;

        for (int i = 0; i <= samples; i++) {
            float u = i / (float) samples;
            double sx = corridor * u;
            float up = (noise(i, 1) - 0.5f) * jag;
            float across = (noise(i, 2) - 0.5f) * jag * 0.6f;
            path[i] = rel(plane.at(sx, up, across));

            float w = width(shape, open, (float) sx);
            // The tear width normalised by tearWidth, with the divisor kept at least 0.2.
            float open01 = w / Math.max(0.2f, shape.tearWidth);
            float close = (float) eyeWorld.distanceTo(plane.at(sx, 0, 0));
            float prox = 1f + 0.07f * close;

            core[i] = (0.12f + 0.5f * open01) * prox;
            bloom[i] = core[i] * 3.4f + 0.16f * intensity * prox;
            edge[i] = 0.14f * (0.6f + 0.6f * open01) * prox;

            hue[i] = mix(WHITE, WorldCutPose.spectrum(u * 2.2f - open * 0.05f + noise(i, 3) * 0.2f), 0.75f);

            // jaw ramps to 0 over the last 6 blocks before the far end while open is at most 1.
            // After that, the +1 makes it 1 everywhere. For example, 3 blocks from the end gives
            // 0.5 early and 1 later.
            float tip = (corridor - (float) sx) / 6f;
            float jaw = Mth.clamp(tip + (open > 1f ? 1f : 0f), 0f, 1f);
            alpha[i] = held * jaw;
            inner[i] = Math.min(1f, w * 4f) * jaw;
        }

        VertexConsumer hot = buffers.getBuffer(glow(RIBBON_GLOW));
        float[] flicker = new float[samples + 1];
        // The bloom alpha ripples along the corridor and over time between 0.24 and 0.44 of alpha.
        for (int i = 0; i <= samples; i++)
            flicker[i] = alpha[i] * (0.34f + 0.1f * Mth.sin(tick * 0.3f + i * 0.4f));
        strip(hot, pose, path, bloom, new float[][]{{0.62f, 0.03f, 0.2f}}, flicker, 0.5f);
        strip(buffers.getBuffer(dark(RIBBON_CORE)), pose, path, core, new float[][]{{0.01f, 0f, 0.02f}}, inner, 0.5f, true);

        Vec3[] upper = new Vec3[samples + 1];
        Vec3[] lower = new Vec3[samples + 1];
        for (int i = 0; i <= samples; i++) {
            Vec3 p = path[i];
            Vec3 along = plane.direction;
            // As in bladeLine, the rims sit on either side of the core as seen from the camera,
            // here using the plane direction as the tangent.
            Vec3 across = along.cross(eye.subtract(p));
            across = across.lengthSqr() < 1e-8 ? plane.up : across.normalize();
            upper[i] = p.add(across.scale(core[i] * 0.55f + edge[i] * 0.5f));
            lower[i] = p.subtract(across.scale(core[i] * 0.55f + edge[i] * 0.5f));
        }
        VertexConsumer rim = buffers.getBuffer(glow(EDGE));
        strip(rim, pose, upper, edge, hue, scaled(alpha, 0.95f), 1f);
        strip(rim, pose, lower, edge, shift(hue, 0.5f), scaled(alpha, 0.95f), 1f);
        // The thin white centre line lasts while intensity exceeds 0.03, which is until open
        // reaches about 8.3.
        if (intensity > 0.03f) {
            float[] thin = new float[samples + 1];
            for (int i = 0; i <= samples; i++) thin[i] = 0.1f * intensity + 0.01f;
            strip(rim, pose, path, thin, new float[][]{WHITE}, scaled(alpha, intensity), 1f);
        }
    }

    private void drawFilaments(CutPlane plane, WorldCutShape shape, float open, float corridor,
            float held, float tick, PoseStack pose, MultiBufferSource buffers) {
        if (open < 1f || held <= 0.02f) return;
        VertexConsumer bolt = buffers.getBuffer(glow(EDGE));

        // There are 18 emitters. The first 7 hug the centre line within ±0.45, and the rest spread
        // over ±55% of halfHeight and are longer and slower.
        int emitters = 18;
        for (int f = 0; f < emitters; f++) {
            boolean nearCentre = f < 7;

            float y = nearCentre
                ? (noise(f, 11) - 0.5f) * 0.9f
                : (noise(f, 12) - 0.5f) * 2f * (float) plane.halfHeight * 0.55f;
            float length = (nearCentre ? 3f : 5f) + noise(f, 13) * (nearCentre ? 8f : 18f);
            float speed = (0.5f + noise(f, 14) * (nearCentre ? 3.2f : 1.4f)) * (noise(f, 15) < 0.5f ? 1f : -1f);
            float range = (float) plane.range + length;
            // The head wraps around range plus length. The second modulo is needed because Java's
            // % keeps the sign, so a negative speed would otherwise give a negative head.
            float head = (noise(f, 16) * range + speed * open) % range;
            head = (head + range) % range;
            head -= length * 0.5f;

            float frame = open * 0.23f + noise(f, 17) * 7f;
            // Each filament blinks on a 3-unit cycle of frame, and the centre-line ones stay
            // visible less of the time.
            if (frame % 3f > (nearCentre ? 1.1f : 1.7f)) continue;

            int pointCount = 8;
            Vec3[] path = new Vec3[pointCount];
            float[] width = new float[pointCount];
            float[][] hue = new float[pointCount][];
            float[] alpha = new float[pointCount];
            float thrown = (noise(f, 18) - 0.5f) * 0.5f;
            for (int d = 0; d < pointCount; d++) {
                float u = d / (float) (pointCount - 1);
                float at = head - length * (1f - u);
                // Positions are clamped into the corridor. Samples whose real position is outside
                // it get alpha 0 through over.
                float along = Mth.clamp(at, 0f, Math.min(corridor, (float) plane.range));
                path[d] = rel(plane.at(along, y, thrown));
                float swell = Mth.sin(u * Mth.PI);
                width[d] = (nearCentre ? 0.07f : 0.05f) * swell + 0.004f;
                hue[d] = mix(WHITE, WorldCutPose.spectrum(f * 0.13f + u * 0.9f + open * 0.05f), 0.8f);
                boolean over = at >= 0f && at <= corridor;
                alpha[d] = over ? swell * held * (nearCentre ? 1f : 0.8f) : 0f;
            }
            strip(bolt, pose, path, width, hue, alpha, 1f);
        }
    }

    private void drawTip(CutPlane plane, float open, float corridor, PoseStack pose, MultiBufferSource buffers) {
        // The tip flare at the far end fades linearly to nothing over the first 8 ticks after
        // opening.
        if (open > 8f) return;
        float t = 1f - open / 8f;
        Vec3 at = plane.at(corridor, 0, 0);
        Vec3[] axes = cameraAxes(at);
        float size = 2.2f + corridor * 0.03f;
        panel(buffers.getBuffer(glow(FLARE)), pose, at, axes[0].scale(size), axes[1].scale(size), WHITE, t, true);
    }

    private void drawTear(WorldCutEntity cut, CutPlane plane, WorldCutShape shape, WorldCutView view, float open,
            float frontAhead, float distance, float tick, PoseStack pose, MultiBufferSource buffers) {
        if (view.facets.isEmpty()) return;

        // Room for six vertices of five values each, the most a quad can have after clipping
        // against two parallel lines.
        double[] polygon = new double[30];
        List<float[]> edges = new ArrayList<>();
        double reach = ClientConfig.worldCutRenderDistance();
        double reach2 = reach * reach;
        // Facets that overlap 1.25 times the half tear width count as landing on the cut. All
        // others get a wake quad.
        double landHalf = shape.tearWidth * 0.5 * 1.25;
        float wakeFade = open < 0f ? 1f : 1f - WorldCutShape.smooth(open, 0f, 8f);
        VertexConsumer band = buffers.getBuffer(dark(BAND));

        for (WorldCutView.Facet facet : view.facets) {
            float ahead = facet.ahead();
            // Facets more than half a block beyond the front are not reached yet.
            if (ahead > frontAhead + 0.5f) continue;

            float[] corners = facet.corners();
            // Corner 0 and corner 2 are opposite corners of the quad, so their midpoint is the
            // facet centre used for the distance cull.
            double midX = (corners[0] + corners[6]) * 0.5;
            double midY = (corners[1] + corners[7]) * 0.5;
            double midZ = (corners[2] + corners[8]) * 0.5;
            double away2 = eyeWorld.distanceToSqr(midX, midY, midZ);
            if (away2 > reach2) continue;

            // lift the band off the block face a little more the farther it is, against z-fighting
            float offset = (float) Math.min(0.12, 0.012 + 0.0007 * Math.sqrt(away2));
            boolean landing = facet.sideMax() >= -landHalf && facet.sideMin() <= landHalf;
            // lateral runs from −1 to 1 across the corridor from its middle. lag grows with its
            // square, so the middle is reached first and the ends trail. For example, lateral 0.5
            // delays by a quarter of curve or bow.
            float lateral = Mth.clamp((facet.along() - (float) plane.range * 0.5f)
                    / Math.max(1f, (float) plane.range * 0.5f), -1f, 1f);
            float lag = (landing ? shape.curve : shape.bow(frontAhead / Math.max(1f, distance))) * lateral * lateral;
            float passed = frontAhead - lag - ahead;

            if (landing) {
                // While the front passes, the band grows to 0.9 over 1.5 blocks. After opening it
                // follows width(), and the larger of the two wins.
                float ramp = 0.9f * WorldCutShape.smooth(passed, 0f, 1.5f);
                float after = open >= 0f ? width(shape, open, facet.along()) / Math.max(0.2f, shape.tearWidth) : 0f;
                float halfWidth = Math.max(ramp, after) * shape.tearWidth * 0.5f;
                // The band is skipped once it is thinner than 0.03 or the facet lies wholly
                // outside it. clip returns fewer than 3 vertices when nothing is left.
                if (halfWidth < 0.03f || facet.sideMax() < -halfWidth || facet.sideMin() > halfWidth) continue;
                int vertexCount = clip(plane, corners, halfWidth, polygon, edges);
                if (vertexCount >= 3) {
                    emitPolygon(band, pose, polygon, vertexCount, facet, halfWidth, offset, Math.max(open, 0f));
                }
                continue;
            }

            // The wake fades in over 2 blocks behind the front and out between wake and wake+6
            // blocks. It also fades over the first 8 ticks after opening.
            float amount = WorldCutShape.smooth(passed, 0f, 2f)
                    * (1f - WorldCutShape.smooth(passed, shape.wake, shape.wake + 6f)) * wakeFade;
            if (amount < 0.03f) continue;
            emitWake(band, pose, plane, corners, facet, offset, amount, frontAhead, distance, shape.wake);
        }

        // Fringes are drawn after every band, from the border edges that clip gathered.
        VertexConsumer fringe = buffers.getBuffer(glow(EDGE));
        for (float[] edge : edges) {
            fringeLine(fringe, pose, edge, Math.max(open, 0f));
        }
    }

    private void emitWake(VertexConsumer buffer, PoseStack pose, CutPlane plane, float[] corners,
            WorldCutView.Facet facet, float offset, float amount, float frontAhead, float distance, float wake) {
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < 4; i++) {
            Vec3 corner = new Vec3(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2]);
            // The corner's depth behind the flight distance sets how far the front has passed it.
            // u slides from 0.95 right at the front to 0.64 once it is wake blocks behind.
            float depth = (float) (distance - plane.side(corner));
            float x = 0.9f - 0.62f * Mth.clamp((frontAhead - depth) / wake, 0f, 1f);
            float u = 0.5f + x * 0.5f;
            float v = (float) plane.along(corner) * 0.12f;
            // bliss() dims the wake colour to 45%.
            float lit = bliss() ? 0.45f : 1f;
            VertexHelper.vertex(buffer, last, (float) (corners[i * 3] + facet.normalX() * offset - here.x),
                    (float) (corners[i * 3 + 1] + facet.normalY() * offset - here.y),
                    (float) (corners[i * 3 + 2] + facet.normalZ() * offset - here.z), u, v,
                    VOID[0] * lit, VOID[1] * lit, VOID[2] * lit, 0.95f * amount, FULL_BRIGHT,
                    facet.normalX(), facet.normalY(), facet.normalZ());
        }
    }

    // Clips a facet quad to the band |side| <= halfWidth; each vertex is x, y, z, side, along.
    // Edges lying on the band border are collected for the fringe.
    private int clip(CutPlane plane, float[] corners, float halfWidth, double[] out, List<float[]> edges) {
        // Each corner keeps its world position and gets its side and along coordinates from the
        // plane, so clipping can interpolate all five together.
        double[][] in = new double[4][5];
        for (int i = 0; i < 4; i++) {
            in[i][0] = corners[i * 3];
            in[i][1] = corners[i * 3 + 1];
            in[i][2] = corners[i * 3 + 2];
            Vec3 corner = new Vec3(in[i][0], in[i][1], in[i][2]);
            in[i][3] = plane.side(corner);
            in[i][4] = plane.along(corner);
        }
        // The polygon is clipped against side ≤ halfWidth and then against side ≥ −halfWidth. A
        // null or short result means nothing of the facet lies in the band.
        double[][] first = clipSide(in, 4, halfWidth, 1);
        if (first == null) return 0;
        double[][] second = clipSide(first, first.length, halfWidth, -1);
        if (second == null || second.length < 3) return 0;

        for (int i = 0; i < second.length; i++) {
            System.arraycopy(second[i], 0, out, i * 5, 5);
        }
        // An edge whose two ends both lie on the same border, within 1e-4, is stored for the
        // fringe. Its seventh value is the side sign.
        for (int i = 0; i < second.length; i++) {
            double[] current = second[i];
            double[] next = second[(i + 1) % second.length];
            if (Math.abs(Math.abs(current[3]) - halfWidth) < 1e-4
                    && Math.abs(Math.abs(next[3]) - halfWidth) < 1e-4
                    && Math.signum(current[3]) == Math.signum(next[3])) {
                edges.add(new float[]{(float) current[0], (float) current[1], (float) current[2],
                        (float) next[0], (float) next[1], (float) next[2], (float) Math.signum(current[3])});
            }
        }
        return second.length;
    }

    /**
     * Clips the polygon against one border line by walking its edges, keeping inside vertices and
     * adding a crossing point wherever an edge changes sides.
     */
    private static double[][] clipSide(double[][] poly, int count, double halfWidth, int sign) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double[] current = poly[i];
            double[] next = poly[(i + 1) % count];
            double currentInside = halfWidth - sign * current[3];
            double nextInside = halfWidth - sign * next[3];
            boolean currentIn = currentInside >= 0.0;
            boolean nextIn = nextInside >= 0.0;
            if (currentIn) out.add(current);
            if (currentIn != nextIn) {
                // All five values are interpolated at the crossing. For example, side 0.2 to 1.0
                // with halfWidth 0.5 gives t 0.375 and a side of 0.5.
                double t = currentInside / (currentInside - nextInside);
                double[] cross = new double[5];
                for (int k = 0; k < 5; k++) {
                    cross[k] = current[k] + (next[k] - current[k]) * t;
                }
                // The crossing's side is set exactly to the border, so the 1e-4 border test in
                // clip matches it.
                cross[3] = sign * halfWidth;
                out.add(cross);
            }
        }
        return out.size() < 3 ? null : out.toArray(new double[0][]);
    }

    private void emitPolygon(VertexConsumer buffer, PoseStack pose, double[] poly, int count,
            WorldCutView.Facet facet, float halfWidth, float offset, float since) {
        PoseStack.Pose last = pose.last();
        // The polygon goes out as a fan from vertex 0, in groups of four vertices. Each group
        // covers two fan triangles. With an odd count the last group repeats its final vertex. For
        // example, 5 vertices give 0,1,2,3 and then 0,3,4,4.
        for (int i = 1; i + 1 < count; i += 2) {
            int second = i + 1;
            int third = Math.min(i + 2, count - 1);
            polyVertex(buffer, last, poly, 0, facet, halfWidth, offset, since);
            polyVertex(buffer, last, poly, i, facet, halfWidth, offset, since);
            polyVertex(buffer, last, poly, second, facet, halfWidth, offset, since);
            polyVertex(buffer, last, poly, third, facet, halfWidth, offset, since);
        }
    }

    private void polyVertex(VertexConsumer buffer, PoseStack.Pose last, double[] poly, int i,
            WorldCutView.Facet facet, float halfWidth, float offset, float since) {
        double x = poly[i * 5] + facet.normalX() * offset - here.x;
        double y = poly[i * 5 + 1] + facet.normalY() * offset - here.y;
        double z = poly[i * 5 + 2] + facet.normalZ() * offset - here.z;
        float side = (float) poly[i * 5 + 3];
        // u maps side −halfWidth..halfWidth onto 0..1 across the band. v follows along and scrolls
        // slowly with time.
        float u = Mth.clamp(side / Math.max(0.05f, halfWidth) * 0.5f + 0.5f, 0f, 1f);
        float v = (float) poly[i * 5 + 4] * 0.12f - since * 0.01f;
        VertexHelper.vertex(buffer, last, (float) x, (float) y, (float) z, u, v, VOID[0], VOID[1], VOID[2], 1f,
                FULL_BRIGHT, facet.normalX(), facet.normalY(), facet.normalZ());
    }

    private void fringeLine(VertexConsumer buffer, PoseStack pose, float[] edge, float since) {
        Vec3 p = new Vec3(edge[0] - here.x, edge[1] - here.y, edge[2] - here.z);
        Vec3 q = new Vec3(edge[3] - here.x, edge[4] - here.y, edge[5] - here.z);
        Vec3 along = q.subtract(p);
        // Very short edges, and edges seen exactly end-on, are skipped.
        if (along.lengthSqr() < 1e-6) return;
        Vec3 across = along.cross(eye.subtract(p.add(q).scale(0.5)));
        if (across.lengthSqr() < 1e-9) return;
        across = across.normalize();

        float[][] colours = {{1f, 0.18f, 0.22f}, {0.4f, 1f, 0.5f}, {0.3f, 0.45f, 1f}};
        PoseStack.Pose last = pose.last();
        // The flicker phase depends on the edge's x position, so separate edges pulse out of step.
        float flick = 0.75f + 0.25f * Mth.sin(since * 0.5f + (float) (p.x * 3.0));
        for (int k = 0; k < 3; k++) {
            // Three thin lines, red, green and blue, spaced 0.034 apart across the edge. Each quad
            // is written in both windings, as in panel.
            float shift = (k - 1) * 0.034f;
            float width = 0.028f;
            Vec3 offset = across.scale(shift);
            float[] colour = colours[k];
            float intensity = amount(0.62f * flick);
            float tint = tintOf(intensity);
            float r = colour[0] * tint;
            float g = colour[1] * tint;
            float b = colour[2] * tint;
            float a = alphaOfGlow(intensity);
            Vec3 p1 = p.add(offset).add(across.scale(width));
            Vec3 p2 = p.add(offset).subtract(across.scale(width));
            Vec3 q1 = q.add(offset).add(across.scale(width));
            Vec3 q2 = q.add(offset).subtract(across.scale(width));
            vertex(buffer, last, p1, 0, 0, r, g, b, a);
            vertex(buffer, last, p2, 0, 1, r, g, b, a);
            vertex(buffer, last, q2, 1, 1, r, g, b, a);
            vertex(buffer, last, q1, 1, 0, r, g, b, a);
            vertex(buffer, last, q1, 1, 0, r, g, b, a);
            vertex(buffer, last, q2, 1, 1, r, g, b, a);
            vertex(buffer, last, p2, 0, 1, r, g, b, a);
            vertex(buffer, last, p1, 0, 0, r, g, b, a);
        }
    }

    private void drawLips(WorldCutEntity cut, CutPlane plane, WorldCutShape shape, WorldCutView view,
            float open, float front, PoseStack pose, MultiBufferSource buffers) {
        if (view.lips.isEmpty()) return;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        double reach = ClientConfig.worldCutRenderDistance();

        // Lips beyond front, or where the tear has closed below 3% of its width, are skipped.
        for (WorldCutView.Lip b : view.lips) {
            if (b.along() > front) continue;
            float w = width(shape, open, b.along()) / Math.max(0.2f, shape.tearWidth);
            if (w <= 0.03f) continue;
            Vec3 at = Vec3.atCenterOf(b.position());
            if (at.distanceToSqr(eyeWorld) > reach * reach) continue;

            float amount = Math.min(1f, w);
            float kick = (0.1f + 0.2f * b.phase()) * amount;
            // The block is pushed out along the plane normal on its side, by 0.1 to 0.3 depending
            // on phase, and lifted, both scaled by how open the tear is.
            Vec3 shove = plane.normal.scale(b.side() * kick).add(0, b.lift() * amount, 0);

            pose.pushPose();
            pose.translate(at.x - here.x + shove.x, at.y - here.y + shove.y, at.z - here.z + shove.z);
            // Tilt is about the plane direction through the block centre. The last translate moves
            // the unit block so its centre sits on that pivot.
            float angle = b.side() * b.tilt() * amount * Mth.DEG_TO_RAD;
            pose.mulPose(new Quaternionf().rotationAxis(angle, (float) plane.direction.x, (float) plane.direction.y, (float) plane.direction.z));
            pose.translate(-0.5, -0.5, -0.5);
            // Light is sampled at the block above, not at the lip's own position.
            int light = LevelRenderer.getLightColor(cut.level(), b.position().above());
            blocks.renderSingleBlock(b.state(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private void drawTorn(WorldCutEntity cut, CutPlane plane, WorldCutShape shape, WorldCutView view,
            float open, PoseStack pose, MultiBufferSource buffers) {
        // Torn blocks show only from opening until 2 ticks after the closing window starts.
        if (open < 0f || open > shape.tear - shape.closing + 2) return;
        if (view.torn.isEmpty()) return;

        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        double reach = ClientConfig.worldCutRenderDistance();
        double reach2 = reach * reach;
        float corridor = (float) plane.range;

        for (WorldCutView.Torn b : view.torn) {
            // A seed built from the block coordinates gives every block its own stable random
            // values through hash.
            int seed = b.position().getX() * 73856093 ^ b.position().getY() * 19349663 ^ b.position().getZ() * 83492791;
            // The start is delayed by up to 4 ticks along the corridor, plus up to 2 ticks at
            // random.
            float stagger = b.along() / corridor * 4f + hash(seed, 1) * 2f;
            float life = 24f + 22f * hash(seed, 2);
            float fall = open - stagger;
            if (fall < 0f) continue;
            if (fall > life) continue;

            Vec3 at = Vec3.atCenterOf(b.position());
            if (at.distanceToSqr(eyeWorld) > reach2) continue;

            // Full size until 65% of life, then linear shrink to 0. For example, with life 40 and
            // fall 33 the scale is 0.5.
            float shrink = fall < life * 0.65f ? 1f : 1f - (fall - life * 0.65f) / (life * 0.35f);

            // Ballistic rise with an upward rate of 0.3..0.75 per tick less 0.02·fall². For
            // example, rate 0.5 peaks near 3.1 blocks at fall 12.5 and passes −0.8 near fall 26.5,
            // where the block is dropped.
            double rise = (0.3f + 0.45f * hash(seed, 3)) * fall - 0.02 * fall * fall;
            if (rise < -0.8) continue;
            // A side of zero is treated as positive, so every block is kicked to one side.
            float kick = Math.signum(b.side() == 0f ? 1f : b.side()) * (0.05f + 0.18f * hash(seed, 4));
            Vec3 offset = plane.direction.scale((hash(seed, 5) - 0.5f) * 0.35f * fall);

            Vec3 drop = at.add(0, rise + 0.02, 0).add(plane.normal.scale(kick * fall)).add(offset);
            Vec3 axis = new Vec3(hash(seed, 6) - 0.5, hash(seed, 7) - 0.5, hash(seed, 8) - 0.5);
            // A near-zero random axis falls back to world Y.
            axis = axis.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : axis.normalize();
            float roll = fall * (4f + 12f * hash(seed, 9)) * Mth.DEG_TO_RAD;

            pose.pushPose();
            pose.translate(drop.x - here.x, drop.y - here.y, drop.z - here.z);
            pose.mulPose(new Quaternionf().rotationAxis(roll, (float) axis.x, (float) axis.y, (float) axis.z));
            pose.scale(shrink, shrink, shrink);
            pose.translate(-0.5, -0.5, -0.5);
            blocks.renderSingleBlock(b.state(), pose, buffers, b.light(), OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private static float hash(int seed, int channel) {
        // A value in [0,1) from the fractional part of a scaled sine. The modulo keeps the sine
        // argument bounded for large seeds.
        return Mth.frac(Mth.sin(seed % 100003 * 0.0173f + channel * 78.233f) * 43758.5453f);
    }


    private Vec3 rel(Vec3 world) {
        // World position to entity-relative, matching the pose stack origin set up for this
        // entity.
        return world.subtract(here);
    }

    /**
     * Right and up axes perpendicular to the direction toward the camera, for billboards. Fixed
     * axes are returned when the point is at the camera or directly above or below it.
     */
    private Vec3[] cameraAxes(Vec3 toward) {
        Vec3 out = eyeWorld.subtract(toward);
        if (out.lengthSqr() < 1e-8) return new Vec3[]{new Vec3(1, 0, 0), new Vec3(0, 1, 0)};
        Vec3 front = out.normalize();
        Vec3 right = front.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(front).normalize();
        return new Vec3[]{right, up};
    }

    private Vec3 nearer(Vec3 at, double blocks) {
        // The point moved the given distance toward the camera, or left in place if it is already
        // at the camera.
        Vec3 toward = eyeWorld.subtract(at);
        if (toward.lengthSqr() < 1e-6) return at;
        return at.add(toward.normalize().scale(blocks));
    }

    private float close(Vec3 at) {
        if (!ShaderCompat.shadersOn()) return 1f;
        // Only with shaders on: the scale is 0.12 within about 1.68 blocks and 1 from 5.2 blocks
        // on. For example, at 3.2 blocks it is 0.5.
        return Mth.clamp((float) (at.distanceTo(eyeWorld) - 1.2) / 4f, 0.12f, 1f);
    }

    private boolean packClose(Vec3 at) {
        // True only with shaders on and the point within 7 blocks of the camera.
        return ShaderCompat.shadersOn() && at.distanceTo(eyeWorld) < 7.0;
    }

    private void glare(VertexConsumer buffer, PoseStack pose, Vec3 centre, Vec3 u, Vec3 v, float[] rgb, float level, boolean additive) {
        float size = close(centre);
        // Both size and level are scaled by close(). In the depth pass any glare shrunk this way
        // is dropped rather than written smaller.
        if (depthOnly && size < 0.999f) return;
        panel(buffer, pose, centre, u.scale(size), v.scale(size), rgb, level * size, additive);
    }

    /**
     * A quad spanning centre ± u ± v. Additive quads go through amount, tintOf and alphaOfGlow.
     * Solid quads keep their colour and clamp alpha to 1. Both are skipped when nearly invisible.
     */
    private void panel(VertexConsumer buffer, PoseStack pose, Vec3 centre, Vec3 u, Vec3 v, float[] rgb, float level, boolean additive) {
        float r, g, b, a;
        if (additive) {
            float intensity = amount(level);
            if (intensity <= 0.001f) return;
            float tint = tintOf(intensity);
            r = rgb[0] * tint;
            g = rgb[1] * tint;
            b = rgb[2] * tint;
            a = alphaOfGlow(intensity);
        } else {
            if (level <= 0.003f) return;
            r = rgb[0];
            g = rgb[1];
            b = rgb[2];
            a = Math.min(1f, level);
        }

        centre = rel(centre);
        Vec3 n1 = centre.subtract(u).subtract(v);
        Vec3 n2 = centre.add(u).subtract(v);
        Vec3 n3 = centre.add(u).add(v);
        Vec3 n4 = centre.subtract(u).add(v);
        PoseStack.Pose last = pose.last();
        // The second set of four vertices repeats the quad in reverse order, so it has a face in
        // both windings.
        vertex(buffer, last, n1, 0, 1, r, g, b, a);
        vertex(buffer, last, n2, 1, 1, r, g, b, a);
        vertex(buffer, last, n3, 1, 0, r, g, b, a);
        vertex(buffer, last, n4, 0, 0, r, g, b, a);
        vertex(buffer, last, n4, 0, 0, r, g, b, a);
        vertex(buffer, last, n3, 1, 0, r, g, b, a);
        vertex(buffer, last, n2, 1, 1, r, g, b, a);
        vertex(buffer, last, n1, 0, 1, r, g, b, a);
    }

    private void strip(VertexConsumer buffer, PoseStack pose, Vec3[] at, float[] width, float[][] rgb, float[] alpha, float uPerSegment) {
        // Defaults to additive colouring.
        strip(buffer, pose, at, width, rgb, alpha, uPerSegment, false);
    }

    /**
     * One quad per pair of adjacent points, each end as wide as its width entry and turned toward
     * the camera. Zero-length and end-on segments are skipped.
     */
    private void strip(VertexConsumer buffer, PoseStack pose, Vec3[] at, float[] width, float[][] rgb, float[] alpha, float uPerSegment, boolean solid) {
        PoseStack.Pose last = pose.last();
        int segments = at.length - 1;
        for (int s = 0; s < segments; s++) {
            Vec3 p = at[s];
            Vec3 q = at[s + 1];
            Vec3 along = q.subtract(p);
            if (along.lengthSqr() < 1e-8) continue;

            Vec3 across = along.cross(eye.subtract(p.add(q).scale(0.5)));
            if (across.lengthSqr() < 1e-10) continue;
            across = across.normalize();

            // The colour index is clamped, so a one-entry rgb array colours the whole strip. alpha
            // and width need an entry per point.
            float[] rgbP = rgb[Math.min(s, rgb.length - 1)];
            float[] rgbQ = rgb[Math.min(s + 1, rgb.length - 1)];
            float[] colourP = paintOf(rgbP, alpha[s], solid);
            float[] colourQ = paintOf(rgbQ, alpha[s + 1], solid);
            // Segments whose ends are both almost transparent write nothing.
            if (colourP[3] <= 0.002f && colourQ[3] <= 0.002f) continue;
            float wP = width[s] * 0.5f;
            float wQ = width[s + 1] * 0.5f;

            Vec3 p1 = p.add(across.scale(wP));
            Vec3 p2 = p.subtract(across.scale(wP));
            Vec3 q1 = q.add(across.scale(wQ));
            Vec3 q2 = q.subtract(across.scale(wQ));
            // u advances uPerSegment per segment index, not by the segment's actual length.
            float tp = s * uPerSegment;
            float tq = (s + 1) * uPerSegment;

            vertex(buffer, last, p1, tp, 0, colourP[0], colourP[1], colourP[2], colourP[3]);
            vertex(buffer, last, p2, tp, 1, colourP[0], colourP[1], colourP[2], colourP[3]);
            vertex(buffer, last, q2, tq, 1, colourQ[0], colourQ[1], colourQ[2], colourQ[3]);
            vertex(buffer, last, q1, tq, 0, colourQ[0], colourQ[1], colourQ[2], colourQ[3]);
            vertex(buffer, last, q1, tq, 0, colourQ[0], colourQ[1], colourQ[2], colourQ[3]);
            vertex(buffer, last, q2, tq, 1, colourQ[0], colourQ[1], colourQ[2], colourQ[3]);
            vertex(buffer, last, p2, tp, 1, colourP[0], colourP[1], colourP[2], colourP[3]);
            vertex(buffer, last, p1, tp, 0, colourP[0], colourP[1], colourP[2], colourP[3]);
        }
    }

    private static float[] paintOf(float[] colour, float level, boolean solid) {
        // Solid paint keeps the colour and clamps alpha. Glow paint routes the level through
        // amount, tintOf and alphaOfGlow, as panel does.
        if (solid) return new float[]{colour[0], colour[1], colour[2], Mth.clamp(level, 0f, 1f)};
        float intensity = amount(level);
        float tint = tintOf(intensity);
        return new float[]{colour[0] * tint, colour[1] * tint, colour[2] * tint, alphaOfGlow(intensity)};
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose last,
                               Vec3 place, float u, float v, float r, float g, float b, float a) {
        // Every hand-built vertex gets full-bright light and an up-facing normal.
        VertexHelper.vertex(buffer, last, (float) place.x, (float) place.y, (float) place.z,
                u, v, r, g, b, a, FULL_BRIGHT, 0f, 1f, 0f);
    }

    private static float[] mix(float[] a, float[] b, float t) {
        // Component-wise lerp, 0 giving a and 1 giving b, returned as a new array.
        return new float[]{Mth.lerp(t, a[0], b[0]), Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2])};
    }

    private static float[] fill(float[] like, float value) {
        // Only the length of like is used.
        float[] out = new float[like.length];
        Arrays.fill(out, value);
        return out;
    }

    private static float[] scaled(float[] values, float factor) {
        // Returns a scaled copy and leaves values unchanged.
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i] * factor;
        return out;
    }

    // rotates the channels of each colour and dims the new green
    private static float[][] shift(float[][] hues, float amount) {
        // For example, with amount 0.5 the colour (1, 0.2, 0.4) becomes (0.4, 0.75, 0.2).
        float[][] out = new float[hues.length][];
        for (int i = 0; i < hues.length; i++) {
            out[i] = new float[]{hues[i][2], hues[i][0] * (1f - amount * 0.5f), hues[i][1]};
        }
        return out;
    }

    private static float noise(int index, int salt) {
        // A value in [0,1) from a scaled sine of index and salt. It is the same for the same pair
        // every frame, which keeps noisy layouts stable. Each salt gives an independent stream.
        return Mth.frac(Mth.sin(index * 12.9898f + salt * 78.233f) * 43758.5453f);
    }

    private static float amount(float level) {
        // The level is boosted by GlowLayers, scaled by gain() and capped at 1.
        return Math.min(1.0f, GlowLayers.boost(level) * gain());
    }

    private static float tintOf(float level) {
        // Without shaders, or when bliss() holds, the colour is darkened by intensity. Under other
        // shader packs the colour stays at full strength, and only alpha carries intensity.
        if (!ShaderCompat.shadersOn() || bliss()) return level;
        return 1f;
    }

    private static float alphaOfGlow(float level) {
        // bliss() makes every glow fully opaque, so intensity shows only through tintOf.
        return bliss() ? 1f : level;
    }

    private static float gain() {
        // The depth pass always uses 1. Without shaders the config glow value applies; with
        // shaders, the per-pack factor times the shader glow setting applies.
        if (GlowLayers.depthPass()) return 1f;
        if (!ShaderCompat.shadersOn()) return (float) ClientConfig.worldCutGlow();
        return packGain() * (float) ClientConfig.shaderGlow();
    }

    private static float packGain() {
        // The first matching pack name substring wins, checked in this fixed order. If none
        // matches, the factor is 1.
        if (ShaderCompat.packNameHas("bsl")) return 0.22f;
        if (ShaderCompat.packNameHas("makeup")) return 0.30f;
        if (ShaderCompat.packNameHas("solas")) return 0.80f;
        if (ShaderCompat.packNameHas("rethinking")) return 0.50f;
        if (ShaderCompat.packNameHas("complementary")) return 0.85f;
        return 1f;
    }

    private static boolean bliss() {
        return ShaderCompat.packNameHas("bliss");
    }

}
