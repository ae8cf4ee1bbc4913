/*
 * Draws a Cruel Sun by its phase: while charging, the orb over the caster's hand with its heat edge
 * and, when scorchSurroundings is on, flames over the plants and leaves within that edge; in
 * flight, the orb and its tapering heat trail; in the blast, the shock front and the lingering heat
 * that swells and fades. Every sheet is plain white geometry coloured per vertex and written
 * through SunBuffer into SunLayers. Suns are drawn only once CruelSunVisuals lists them, because the
 * client phase clock starts there.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.client.CruelSunVisuals;
import com.oblelin.client.GroundVisuals;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.CruelSunShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class CruelSunRenderer extends EntityRenderer<CruelSunEntity> {
    /** Sides of every ring, sphere and trail. */
    private static final int SIDES = 16;
    /** The widest scorch scan around the caster, in blocks. */
    private static final int SCORCH_REACH = 8;

    public CruelSunRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    /** The sun reaches far beyond its box, so it is never culled. */
    @Override
    public boolean shouldRender(CruelSunEntity sun, Frustum frustum, double x, double y, double z) {
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(CruelSunEntity sun) {
        return SunLayers.WHITE;
    }

    @Override
    public void render(CruelSunEntity sun, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        if (Later.take(sun, pose, (p, b) -> this.render(sun, yaw, partial, p, b, light))) return;
        if (!CruelSunVisuals.ACTIVE.contains(sun) || ShaderCompat.isShadowPass()) return;
        float orb = sun.getOrbRadius(partial);
        float t = sun.tickCount + partial;
        pose.pushPose();
        switch (sun.getPhase()) {
            case CruelSunShape.PHASE_CHARGE -> {
                LivingEntity owner = sun.getOwner();
                if (owner != null) {
                    Vec3 at = sun.getPosition(partial);
                    float prog = sun.getPhaseProgress(partial);
                    if (ClientConfig.scorchSurroundings()) scorch(sun.level(), owner, at, orb, prog, t, pose, buffers);
                    Vec3 c = CruelSunShape.chargeCenter(owner, partial, orb).subtract(at);
                    pose.translate(c.x, c.y, c.z);
                    orb(pose, buffers, orb, t);
                    // The heat edge: a faint flat band at HEAT_EDGE orb radii.
                    pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                    ring(SunBuffer.of(buffers, SunLayers.additive(SunLayers.WHITE)), pose.last(),
                            orb * (CruelSunShape.HEAT_EDGE - 0.3F), orb * CruelSunShape.HEAT_EDGE, 0xFF7A20, 0.25F * prog, 0.0F);
                }
            }
            case CruelSunShape.PHASE_FLIGHT -> {
                trail(SunBuffer.of(buffers, SunLayers.additive(SunLayers.WHITE)), pose.last(), sun.getHeading(), orb);
                orb(pose, buffers, orb, t);
            }
            case CruelSunShape.PHASE_BLAST -> blast(sun, orb, partial, pose, buffers);
            default -> { }
        }
        pose.popPose();
    }

    /** The body, a hot halo and a wide faint glow, all centred on the pose. */
    private void orb(PoseStack pose, MultiBufferSource buffers, float r, float t) {
        sphere(SunBuffer.of(buffers, SunLayers.solid(SunLayers.WHITE)), pose.last(), r, 0xFFE6A0, 1.0F);
        pose.pushPose();
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        float pulse = 1.0F + 0.04F * Mth.sin(t * 0.7F);
        SunBuffer glow = SunBuffer.of(buffers, SunLayers.additive(SunLayers.WHITE));
        ring(glow, pose.last(), r * 0.9F, r * 1.6F * pulse, 0xFFB040, 0.8F, 0.0F);
        ring(glow, pose.last(), r * 1.4F, r * 3.0F * pulse, 0xFF5A10, 0.3F, 0.0F);
        pose.popPose();
    }

    /** Blast: the shock front runs out on the ground plane while the heat swells and fades. */
    private void blast(CruelSunEntity sun, float orb, float partial, PoseStack pose, MultiBufferSource buffers) {
        float bt = sun.getPhaseTicks(partial);
        float fade = CruelSunShape.blastFade(bt);
        if (fade >= 1.0F) return;
        float front = CruelSunShape.blastFront(sun.getBlastRadius(), bt);
        float heat = front * (1.0F + CruelSunShape.FADE_SWELL * fade);
        sphere(SunBuffer.of(buffers, SunLayers.additive(SunLayers.WHITE)), pose.last(), heat, 0xFF8C30, 0.45F * (1.0F - fade));
        if (fade < CruelSunShape.LINGER_CUTOFF) sphere(SunBuffer.of(buffers, SunLayers.solid(SunLayers.WHITE)),
                pose.last(), orb * (1.0F - fade / CruelSunShape.LINGER_CUTOFF), 0xFFF0C0, 1.0F);
        float shock = 1.0F - Mth.clamp(bt / CruelSunShape.BLAST_GROW, 0.0F, 1.0F);
        if (shock > 0.0F) {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            // Fetched again: asking for the solid layer above may have ended the additive batch.
            ring(SunBuffer.of(buffers, SunLayers.additive(SunLayers.WHITE)), pose.last(), front * 0.85F, front, 0xFFFFFF, 0.9F * shock, 0.0F);
            pose.popPose();
        }
    }

    /** A cone behind the flying orb, from TRAIL_WIDTH of the body down to TRAIL_TIP. */
    private static void trail(SunBuffer buf, PoseStack.Pose pose, Vec3 heading, float orb) {
        Vec3 back = heading.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, -1) : heading.normalize().scale(-1);
        Vec3 seed = Math.abs(back.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = back.cross(seed).normalize();
        Vec3 v = back.cross(u);
        float len = orb * CruelSunShape.TRAIL_LENGTH;
        float r0 = orb * CruelSunShape.TRAIL_WIDTH, r1 = orb * CruelSunShape.TRAIL_TIP;
        for (int i = 0; i < SIDES; i++) {
            float a0 = i * Mth.TWO_PI / SIDES, a1 = (i + 1) * Mth.TWO_PI / SIDES;
            Vec3 d0 = u.scale(Mth.cos(a0)).add(v.scale(Mth.sin(a0)));
            Vec3 d1 = u.scale(Mth.cos(a1)).add(v.scale(Mth.sin(a1)));
            put(buf, pose, d0.scale(r0), 0xFF7020, 0.6F);
            put(buf, pose, d1.scale(r0), 0xFF7020, 0.6F);
            put(buf, pose, d1.scale(r1).add(back.scale(len)), 0xFF3000, 0.0F);
            put(buf, pose, d0.scale(r1).add(back.scale(len)), 0xFF3000, 0.0F);
        }
    }

    /** Flames over the plants and leaves inside the heat edge, taller as the charge builds. */
    private static void scorch(Level level, LivingEntity owner, Vec3 at, float orb, float prog, float t,
                               PoseStack pose, MultiBufferSource buffers) {
        float reach = Math.min(SCORCH_REACH, orb * CruelSunShape.HEAT_EDGE);
        if (prog <= 0.0F || reach < 1.0F) return;
        SunBuffer buf = SunBuffer.of(buffers, SunLayers.additive(SunLayers.WHITE));
        BlockPos feet = owner.blockPosition();
        int n = Mth.ceil(reach);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -n; dx <= n; dx++) {
            for (int dz = -n; dz <= n; dz++) {
                float near = 1.0F - Mth.sqrt(dx * dx + dz * dz) / reach;
                if (near <= 0.0F) continue;
                for (int dy = -2; dy <= 4; dy++) {
                    pos.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || !(state.is(BlockTags.LEAVES) || GroundVisuals.isPlantLike(level, pos, state))) continue;
                    float flick = 0.75F + 0.25F * Mth.sin(t * 0.9F + dx * 1.7F + dz * 2.3F + dy);
                    float h = 0.3F + 0.9F * prog * near * flick;
                    float x = (float) (pos.getX() + 0.5 - at.x), y = (float) (pos.getY() + 0.6 - at.y), z = (float) (pos.getZ() + 0.5 - at.z);
                    float alpha = 0.7F * prog * near;
                    for (int k = 0; k < 2; k++) {
                        float sx = k == 0 ? 0.5F : 0.0F, sz = k == 0 ? 0.0F : 0.5F;
                        buf.vertex(pose.last(), x - sx, y, z - sz, 255, 120, 30, (int) (255 * alpha), 0, 1);
                        buf.vertex(pose.last(), x + sx, y, z + sz, 255, 120, 30, (int) (255 * alpha), 1, 1);
                        buf.vertex(pose.last(), x + sx, y + h, z + sz, 255, 210, 80, 0, 1, 0);
                        buf.vertex(pose.last(), x - sx, y + h, z - sz, 255, 210, 80, 0, 0, 0);
                    }
                }
            }
        }
    }

    /** A flat band in the local XY plane, its alpha running from the inner to the outer edge. */
    private static void ring(SunBuffer buf, PoseStack.Pose pose, float inner, float outer, int rgb, float aIn, float aOut) {
        if (aIn <= 0.004F && aOut <= 0.004F) return;
        for (int i = 0; i < SIDES * 2; i++) {
            float a0 = i * Mth.PI / SIDES, a1 = (i + 1) * Mth.PI / SIDES;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            put(buf, pose, new Vec3(c0 * inner, s0 * inner, 0), rgb, aIn);
            put(buf, pose, new Vec3(c0 * outer, s0 * outer, 0), rgb, aOut);
            put(buf, pose, new Vec3(c1 * outer, s1 * outer, 0), rgb, aOut);
            put(buf, pose, new Vec3(c1 * inner, s1 * inner, 0), rgb, aIn);
        }
    }

    /** A latitude and longitude sphere around the pose's origin. */
    private static void sphere(SunBuffer buf, PoseStack.Pose pose, float r, int rgb, float alpha) {
        if (r <= 0.0F || alpha <= 0.004F) return;
        int rows = SIDES / 2;
        for (int i = 0; i < rows; i++) {
            float p0 = -Mth.HALF_PI + i * Mth.PI / rows, p1 = p0 + Mth.PI / rows;
            for (int j = 0; j < SIDES; j++) {
                float a0 = j * Mth.TWO_PI / SIDES, a1 = (j + 1) * Mth.TWO_PI / SIDES;
                put(buf, pose, onSphere(r, p0, a0), rgb, alpha);
                put(buf, pose, onSphere(r, p0, a1), rgb, alpha);
                put(buf, pose, onSphere(r, p1, a1), rgb, alpha);
                put(buf, pose, onSphere(r, p1, a0), rgb, alpha);
            }
        }
    }

    private static Vec3 onSphere(float r, float pitch, float yaw) {
        return new Vec3(Mth.cos(pitch) * Mth.cos(yaw) * r, Mth.sin(pitch) * r, Mth.cos(pitch) * Mth.sin(yaw) * r);
    }

    private static void put(SunBuffer buf, PoseStack.Pose pose, Vec3 p, int rgb, float alpha) {
        buf.vertex(pose, (float) p.x, (float) p.y, (float) p.z, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                Mth.clamp((int) (alpha * 255), 0, 255), 0.5F, 0.5F);
    }
}
