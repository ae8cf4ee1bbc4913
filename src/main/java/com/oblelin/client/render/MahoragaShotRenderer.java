/*
 * Renders the boss's shot entity without a model: kind 1 is drawn as a tumbling block, and any
 * other kind as a bowed, glowing wave sheet. Rendering may first be handed to Later, which is
 * given a callback that runs render again with another pose stack and buffer source. The wave is
 * built in entity-local space from the shot's direction, tilt and age, and it is left out of
 * shader shadow passes while the rock is not. Culling is turned off because the wave reaches
 * beyond the entity box.
 */
package com.oblelin.client.render;

import com.oblelin.ObleLinCommon;
import com.oblelin.boss.Shots;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.MahoragaShotEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The boss's shots have no model: a wave is a textured ribbon and a rock is a real block,
 * tumbling as it flies.
 */
public class MahoragaShotRenderer extends EntityRenderer<MahoragaShotEntity> {

    /**
     * Wave texture, shared by the sheet and the upright band.
     */
    private static final ResourceLocation WAVE = ObleLinCommon.id("textures/entity/severing_wave.png");

    /** Segments across the width of the wave. */
    private static final int PIECES = 16;

    public MahoragaShotRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(MahoragaShotEntity shot, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // When Later.take returns true, nothing is drawn now; the callback reruns this method with
        // the stack and buffers it is given.
        if (Later.take(shot, pose, (stack, late) ->
                render(shot, yaw, partial, stack, late, light))) {
            return;
        }

        // Rock shots are drawn even in shadow passes, so they cast shadows.
        if (shot.kind() == Shots.ROCK) {
            rock(shot, partial, pose, buffers, light);
            return;
        }
        // The wave is not drawn into shadow maps.
        if (ShaderCompat.isShadowPass()) {
            return;
        }
        wave(shot, partial, pose, buffers);
    }

    /** A beacon-beam layer under shader packs, the translucent emissive layer otherwise. */
    private static RenderType waveType() {
        // The boolean asks the beacon layer for its translucent form.
        return ShaderCompat.shadersOn()
                ? RenderType.beaconBeam(WAVE, true)
                : RenderType.entityTranslucentEmissive(WAVE);
    }

    /**
     * The wave: a bowed sheet across its direction of travel, with a thinner band standing
     * upright at its front edge that shrinks as the wave runs out.
     */
    private void wave(MahoragaShotEntity shot, float partial, PoseStack pose,
                      MultiBufferSource buffers) {
        // Age, including the partial tick, drives the width, the bow and the fade of the standing
        // band.
        float age = shot.tickCount + partial;
        Vec3 way = shot.way();
        // across lies across the path, turned by the shot's tilt; up is perpendicular to both the
        // path and across.
        Vec3 across = Shots.across(way, shot.tilt());
        Vec3 up = way.cross(across).normalize();

        float half = (float) Shots.halfWidth(age);
        // How far the ends trail behind the middle.
        float arc = half * 0.42F;

        // Goes from 1 to 0 over the last five ticks before age 42.
        float standing = Mth.clamp((Shots.WAVE_LIFE - age) / 5.0F, 0.0F, 1.0F);
        // Sheet depth shrinks from 2 while the band stands down to 0.8 once it has fallen. At age
        // 39.5, standing is 0.5, deep is 2 × (0.4 + 0.3) = 1.4, and the band rises 0.21 each way.
        float deep = 2.0F * (0.4F + 0.6F * standing);
        float rise = 0.42F * standing;

        Vec3[] front = new Vec3[PIECES + 1];
        Vec3[] tail = new Vec3[PIECES + 1];
        // t runs from −1 at one end to 1 at the other. The front edge bends back by arc × t², so
        // the middle leads and both ends sit arc behind it. The tail lies deep behind the front at
        // the middle but only 0.2 × deep at the ends, through the factor 1 − 0.8t².
        for (int i = 0; i <= PIECES; i++) {
            float t = -1.0F + (2.0F * i / PIECES);
            Vec3 foot = across.scale(half * t).subtract(way.scale(arc * t * t));
            front[i] = foot;
            tail[i] = foot.subtract(way.scale(deep * (1.0F - 0.8F * t * t)));
        }

        // One buffer serves both the sheet and the band, since both use the wave texture.
        VertexConsumer buffer = buffers.getBuffer(waveType());
        PoseStack.Pose last = pose.last();

        // u follows the width. The sheet takes v from 0.16 to 1 of the texture and the band from
        // 0.2 to 0.52.
        for (int i = 0; i < PIECES; i++) {
            float u0 = i / (float) PIECES;
            float u1 = (i + 1) / (float) PIECES;

            // The sheet, then the upright band at its front edge.
            quad(buffer, last, front[i], front[i + 1], tail[i + 1], tail[i],
                    u0, u1, 0.16F, 1.0F);

            // The band spans rise above and rise below the front edge, so its height is 2 × rise,
            // and it vanishes when standing reaches 0.
            Vec3 f0 = front[i].add(up.scale(rise));
            Vec3 f1 = front[i + 1].add(up.scale(rise));
            Vec3 t0 = front[i + 1].subtract(up.scale(rise));
            Vec3 b0 = front[i].subtract(up.scale(rise));
            quad(buffer, last, f0, f1, t0, b0, u0, u1, 0.2F, 0.52F);
        }
    }

    /** One two-sided quad. */
    private static void quad(VertexConsumer buffer, PoseStack.Pose last,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float u0, float u1, float v0, float v1) {
        // The second four vertices repeat the corners in reverse order, so the quad shows from
        // both sides.
        put(buffer, last, a, u0, v0);
        put(buffer, last, b, u1, v0);
        put(buffer, last, c, u1, v1);
        put(buffer, last, d, u0, v1);

        put(buffer, last, d, u0, v1);
        put(buffer, last, c, u1, v1);
        put(buffer, last, b, u1, v0);
        put(buffer, last, a, u0, v0);
    }

    /** White, at full alpha and full brightness; the texture decides what shows. */
    private static void put(VertexConsumer buffer, PoseStack.Pose last, Vec3 point, float u, float v) {
        // Every vertex gets full-bright packed light and an upward normal.
        VertexHelper.vertex(buffer, last, (float) point.x, (float) point.y, (float) point.z,
                u, v, 1.0F, 1.0F, 1.0F, 1.0F, LightTexture.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /** The thrown rock: the real block, tumbling. */
    private void rock(MahoragaShotEntity shot, float partial, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        // The shot's block id is decoded to a state; air falls back to cobbled deepslate below.
        BlockState state = Block.stateById(shot.block());
        if (state.isAir()) {
            // Fall back to a stone block rather than drawing nothing.
            state = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }

        // Age, including the partial tick, sets the tumble angles.
        float age = shot.tickCount + partial;

        // Read the steps inside out. The unit cube is centred on its origin, scaled 1.7 times,
        // spun 17 degrees per tick about Z and 23 per tick about X, then lifted 0.45 blocks.
        // Centring first makes it tumble about its middle. At age 10 the angles are 170 and 230
        // degrees.
        pose.pushPose();
        pose.translate(0, 0.45F, 0);
        pose.mulPose(Axis.XP.rotationDegrees(age * 23.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(age * 17.0F));
        pose.scale(1.7F, 1.7F, 1.7F);
        pose.translate(-0.5F, -0.5F, -0.5F);

        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, buffers, light,
                OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public boolean shouldRender(MahoragaShotEntity shot, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The frustum test uses the entity's bounding box, which does not bound the wave's
        // swept quad, so culling is skipped.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(MahoragaShotEntity entity) {
        // Returns the block atlas, since the rock is drawn from block models; the wave binds its
        // own texture through its render type.
        return TextureAtlas.LOCATION_BLOCKS;
    }

}
