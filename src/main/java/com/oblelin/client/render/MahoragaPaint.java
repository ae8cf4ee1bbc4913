/*
 * Draws two extras after the boss model each frame: the carried block at the hand marker, and a
 * glowing ribbon behind the blade. Both take their positions from the move's tracks at the time
 * elapsed since the move began, turned by the interpolated body yaw, so they follow the move's
 * timing rather than the drawn bones. The renderer calls after once its own scaled pose has been
 * popped, so neither extra picks up that scale. Marker 0 serves as the hilt, 1 as the blade tip
 * and 2 as the hand.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.boss.MahoragaMove;
import com.oblelin.boss.MahoragaTracks;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.MahoragaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Paints what the model cannot: the blade's wake and the block being carried.
 *
 * <p>Both read their position straight off the {@link MahoragaTracks track}, so they follow the
 * move's timing rather than the bones.
 */
public final class MahoragaPaint {


    /**
     * Texture for the wake, drawn through the glow render type.
     */
    private static final ResourceLocation TRAIL = ObleLinCommon.id(
            "textures/entity/blade_trail.png");

    /** How far back the wake reaches, in ticks. */
    private static final float SPAN = 1.7F;

    /**
     * Number of ribbon segments across SPAN, so each step goes back 1.7 / 12 ≈ 0.142 ticks.
     */
    private static final int PIECES = 12;

    /** The slowest tip movement per tick that still leaves a wake. */
    private static final float SLOWEST = 1.0F;

    /** Where, along the blade from hilt to tip, the inner edge of the wake sits. */
    private static final float INNER = 0.55F;

    /** The wake's brightest. */
    private static final float MOST = 0.5F;

    private MahoragaPaint() {
    }

    /**
     * Called after the model has been drawn. Nothing is painted for display poses or while a
     * shader pack draws its shadow map.
     */
    public static void after(MahoragaEntity boss, float partial, PoseStack pose,
                             MultiBufferSource buffers, int light) {
        if (boss.view.display || ShaderCompat.isShadowPass()) {
            return;
        }

        // Yaw interpolated across the angle wrap, between last tick's and this tick's body
        // rotation.
        float yaw = Mth.rotLerp(partial, boss.yBodyRotO, boss.yBodyRot);
        // Ticks since the current move began, plus the partial tick so motion stays smooth between
        // ticks.
        float time = (boss.level().getGameTime() - boss.moveAt()) + partial;
        MahoragaMove move = boss.move();

        // Zero means nothing is carried; any other value is read as a block state id.
        if (boss.carried() != 0) {
            rock(boss, move, time, yaw, pose, buffers, light);
        }
        trail(move, time, yaw, pose, buffers);
    }

    /** A marker's place on the track at the given time, turned by the body yaw. */
    private static Vec3 at(MahoragaMove move, int marker, float time, float yaw) {
        // The smoothed track offset is placed against the zero vector, so the result is an offset
        // from the entity origin in the current pose.
        return MahoragaTracks.place(MahoragaTracks.smooth(move, marker, time), Vec3.ZERO, yaw);
    }

    /**
     * The wake: a ribbon laid along where the blade went, spanning from near the hilt out to the
     * tip, brighter the faster the tip moves.
     */
    private static void trail(MahoragaMove move, float time, float yaw, PoseStack pose,
                              MultiBufferSource buffers) {
        if (time < 1.5F) {
            return; // too early in the move for a wake
        }

        // How far the tip moved over the last tick.
        float tipSpeed = (float) MahoragaTracks.smooth(move, MahoragaTracks.BLADE_TIP, time).distanceTo(
                MahoragaTracks.smooth(move, MahoragaTracks.BLADE_TIP, time - 1.0F));
        // A tip that travels less than one unit over the last tick leaves no wake.
        if (tipSpeed < SLOWEST) {
            return;
        }
        // The speed above SLOWEST is divided by 1.4 and capped at 1, then scaled by MOST before
        // boosting: a tip moving 2.4 per tick gives (2.4 − 1) / 1.4 = 1, times 0.5 = 0.5.
        float strength = GlowLayers.boost(Mth.clamp((tipSpeed - SLOWEST) / 1.4F, 0.0F, 1.0F) * MOST);
        int alpha = (int) (strength * 255.0F);
        // A wake fainter than alpha 6 is skipped outright.
        if (alpha < 6) {
            return;
        }

        Vec3[] inner = new Vec3[PIECES + 1];
        Vec3[] edge = new Vec3[PIECES + 1];
        int count = 0;
        // Samples walk backwards in time from now, and the loop stops at the first one that falls
        // before the move began; count ends as the index of the last filled sample. At time 1.5
        // the samples reach i = 10 (age about 0.083), so count is 10 and ten segments are drawn.
        for (int i = 0; i <= PIECES; i++) {
            float age = time - (i * SPAN / PIECES);
            if (age < 0) {
                break;
            }
            edge[i] = at(move, MahoragaTracks.BLADE_TIP, age, yaw);
            // The inner edge sits 55% of the way from the hilt marker to the tip at the same
            // instant.
            inner[i] = at(move, MahoragaTracks.BLADE_BASE, age, yaw).lerp(edge[i], INNER);
            count = i;
        }
        // With count below 2 there would be at most one segment, so nothing is drawn.
        if (count < 2) {
            return;
        }

        VertexConsumer buffer = buffers.getBuffer(GlowLayers.glow(TRAIL));
        PoseStack.Pose last = pose.last();

        // With shaders the fade goes into alpha, otherwise into the colour.
        boolean shaders = ShaderCompat.shadersOn();
        // Without shaders the colour is scaled by alpha and alpha stays full; with shaders the
        // colour stays white and alpha carries the fade.
        int rgb = shaders ? 0xFF : alpha;
        int vertexAlpha = shaders ? alpha : 0xFF;

        // u runs along the ribbon from the newest sample at 0 toward older ones; v runs across it,
        // from the inner edge at 0 to the tip edge at 1.
        for (int i = 0; i < count; i++) {
            float u0 = i / (float) PIECES;
            float u1 = (i + 1) / (float) PIECES;

            // Two-sided, so it survives the camera crossing the swing's plane.
            put(buffer, last, inner[i], u0, 0, rgb, vertexAlpha);
            put(buffer, last, edge[i], u0, 1, rgb, vertexAlpha);
            put(buffer, last, edge[i + 1], u1, 1, rgb, vertexAlpha);
            put(buffer, last, inner[i + 1], u1, 0, rgb, vertexAlpha);

            put(buffer, last, inner[i + 1], u1, 0, rgb, vertexAlpha);
            put(buffer, last, edge[i + 1], u1, 1, rgb, vertexAlpha);
            put(buffer, last, edge[i], u0, 1, rgb, vertexAlpha);
            put(buffer, last, inner[i], u0, 0, rgb, vertexAlpha);
        }
    }


    /**
     * Writes one vertex with the same level on all three colour channels and the given alpha, at
     * full-bright packed light and an upward normal.
     */
    private static void put(VertexConsumer buffer, PoseStack.Pose last, Vec3 point,
                            float u, float v, int color, int alpha) {
        VertexHelper.vertex(buffer, last, (float) point.x, (float) point.y, (float) point.z,
                u, v, color / 255.0F, color / 255.0F, color / 255.0F, alpha / 255.0F,
                LightTexture.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /** The carried block, drawn at the hand marker with a tilt of its own. */
    private static void rock(MahoragaEntity boss, MahoragaMove move, float time, float yaw,
                             PoseStack pose, MultiBufferSource buffers, int light) {
        // The carried value is decoded as a block state id; an air state draws nothing.
        BlockState state = Block.stateById(boss.carried());
        if (state.isAir()) {
            return;
        }

        // The hand marker is read at the same move time as the wake.
        Vec3 hand = at(move, MahoragaTracks.LEFT_PALM, time, yaw);
        // Read the steps inside out. The block's unit cube is first centred on its own origin,
        // scaled 1.7 times, tilted 24 degrees about X, turned against the body yaw with a
        // 20-degree offset, and then moved to the hand. Popping afterwards keeps these transforms
        // off the wake drawn next.
        pose.pushPose();
        pose.translate(hand.x, hand.y, hand.z);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw + 20));
        pose.mulPose(Axis.XP.rotationDegrees(24));
        pose.scale(1.7F, 1.7F, 1.7F);
        pose.translate(-0.5F, -0.5F, -0.5F);

        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, buffers, light,
                OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

}
