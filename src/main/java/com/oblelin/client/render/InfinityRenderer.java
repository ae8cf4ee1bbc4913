/*
 * Draws an effect for a field entity, anchored to the entity's caster rather than to the field
 * itself. render drops out early for a missing or invisible caster, a shadow pass or near-zero
 * strength, then moves the pose to the caster's interpolated position. From there it may draw a
 * spinning floor ring and a camera-facing aura. aura and ring build quads, and every vertex goes
 * through vertex, which picks colour and alpha by whether shaders are on and by the static depth
 * flag. render turns that flag on and off around exactly one aura draw, and under shaders packGain
 * picks a colour gain from the shader pack's name.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.InfinityVisuals;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.InfinityEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Draws the infinity field around its caster: a camera-facing animated aura and, while
 * charging or flaring, a spinning ring on the floor.
 */
public class InfinityRenderer extends EntityRenderer<InfinityEntity> {
    /**
     * Both textures resolve through textureLocation to textures/entity/infinity/<name>.png in this
     * mod's namespace.
     */
    private static final ResourceLocation AURA = textureLocation("aura");
    private static final ResourceLocation RING = textureLocation("ring");

    /** Animation frames in the aura texture: a 4x2 grid. */
    private static final int FRAMES = 8;

    /** The aura width/height, scaled by the caster's height. */
    private static final float WIDE = 2.4F;
    private static final float TALL = 3.6F;
    /** How far below the caster's origin the aura starts. */
    private static final float FEET = 0.45F;

    private static final float PACK_FLOOR = 0.3F;

    /** Set while the depth-only aura pass is being written, so {@link #vertex} can tell. */
    private static boolean depth;

    public InfinityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(InfinityEntity field, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        LivingEntity caster = field.getCaster();
        // Nothing is drawn at all, ring included, while ShaderCompat reports a shadow pass.
        if (caster == null || caster.isInvisible() || ShaderCompat.isShadowPass()) {
            return;
        }
        // The visual strength is multiplied by the aura config setting, so 0.8 at a setting of 0.5
        // gives 0.4. At or below 0.01 the ring is skipped as well.
        float strength = InfinityVisuals.strength(field, partial) * (float) ClientConfig.infinityAura();
        if (strength <= 0.01F) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // In the caster's own first-person view the aura is skipped; the ring is still drawn.
        boolean ownEyes = caster == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson();

        // Age counts ticks including the partial tick, so the flipbook and the ring spin advance
        // smoothly between ticks.
        float age = field.tickCount + partial;
        // Scale is relative to a 1.8-tall caster: a caster 0.9 tall gives 0.5 and halves both the
        // aura and the ring.
        float scale = caster.getBbHeight() / 1.8F;

        // Every translation below is undone by the matching popPose at the end of render.
        pose.pushPose();
        // Draw at the caster's interpolated position rather than the field's own.
        pose.translate(
                Mth.lerp(partial, caster.xo, caster.getX()) - Mth.lerp(partial, field.xo, field.getX()),
                Mth.lerp(partial, caster.yo, caster.getY()) - Mth.lerp(partial, field.yo, field.getY()),
                Mth.lerp(partial, caster.zo, caster.getZ()) - Mth.lerp(partial, field.zo, field.getZ()));

        // Flare is interpolated between the previous and the current tick value.
        float flare = Mth.lerp(partial, field.lastFlare, field.flare);

        // The ring grows with the charge, or appears as a halo during a flare.
        float ring = field.isCharging() ? Mth.clamp(age / field.getChargeTicks(), 0.0F, 1.0F) : 0.0F;
        // While charging, ring is the charge progress; with 40 charge ticks at age 10 it is 0.25.
        // Outside charging, only a flare above 0.05 shows the ring.
        if (ring > 0.02F || flare > 0.05F) {
            // Charging grows the ring from 0.5 to 1.6 times scale, and ring 0.25 gives 0.775. A
            // flare shrinks it instead, from 2.1 times scale at flare 0 down to 1.6 at flare 1.
            float size = field.isCharging()
                    ? scale * (0.5F + ring * 1.1F)
                    : scale * (1.6F + (1.0F - flare) * 0.5F);
            // Charging brightness runs from 0.3 to 1.0 with progress, while flare brightness is
            // 0.8 times the flare.
            float bright = field.isCharging() ? 0.3F + 0.7F * ring : flare * 0.8F;
            // The ring spins 0.09 radians per tick. Its intensity takes the config setting capped
            // at 1, so settings above 1 brighten the aura but not the ring.
            ring(buffers.getBuffer(GlowLayers.glow(RING)), pose, size, age * 0.09F, bright * Math.min(1.0F, (float) ClientConfig.infinityAura()));
        }

        if (!ownEyes) {
            // The threshold matches the one in aura's shader branch: below 0.3 strength no frame
            // is drawn there, so a depth copy would be empty.
            if (ShaderCompat.shadersOn() && strength >= PACK_FLOOR) {
                // With shaders, write a depth-only copy of the aura, nudged slightly away from the camera.
                Vector3f away = entityRenderDispatcher.camera.getLookVector();
                // The flag must be on only during this one aura call, because vertex reads it per
                // vertex and the glow pass below needs it off.
                depth = true;
                pose.pushPose();
                // Only the horizontal look components are used, so the copy keeps its height.
                pose.translate(away.x() * 0.06F, 0.0F, away.z() * 0.06F);
                // Both aura passes use the same flare-based scale, up to 12% larger at full flare,
                // so the depth copy covers the glowing one.
                aura(buffers.getBuffer(DepthOnly.of(GlowLayers.straight(AURA))), pose, age, scale * (1.0F + flare * 0.12F), strength);
                pose.popPose();
                depth = false;
            }
            aura(buffers.getBuffer(GlowLayers.glow(AURA)), pose, age, scale * (1.0F + flare * 0.12F), strength);
        }
        pose.popPose();
    }

    /**
     * The aura texture is a 4x2 frame flipbook. Without shaders two neighbouring frames are
     * cross-faded; with shaders a single solid frame is drawn, sized by the strength.
     */
    private void aura(VertexConsumer vertexBuffer, PoseStack pose, float age, float scale, float strength) {
        // The quad spans along the camera's left vector flattened to the horizontal plane, so it
        // turns to face the camera about the vertical axis only and stays upright.
        Vector3f left = entityRenderDispatcher.camera.getLeftVector();
        float leftX = left.x();
        float leftZ = left.z();
        float flat = Mth.sqrt(leftX * leftX + leftZ * leftZ);
        if (flat < 1.0e-3F) {
            // The camera looks straight up or down: no horizontal direction to face.
            return;
        }
        // After normalising, each half-width is half of WIDE times scale: at scale 1 the quad
        // reaches 1.2 to each side.
        leftX = leftX / flat * WIDE * 0.5F * scale;
        leftZ = leftZ / flat * WIDE * 0.5F * scale;
        // At scale 1 the quad runs from 0.45 below the origin to 3.15 above it.
        float bottom = -FEET * scale;
        float top = bottom + TALL * scale;
        // The flipbook advances 0.22 frames per tick.
        float time = age * 0.22F;

        if (ShaderCompat.shadersOn()) {
            // One solid frame that grows with strength instead of two fading ones.
            if (strength >= PACK_FLOOR) {
                // Grown maps strength 0.3 to 0.6 and strength 0.8 or more to 1.0; for example 0.55
                // gives 0.8. Width and height shrink together from the bottom edge, the frame
                // steps 1.6 times faster, and intensity stays at a full 1.0.
                float grown = 0.6F + 0.4F * Mth.clamp((strength - PACK_FLOOR) / 0.5F, 0.0F, 1.0F);
                frame(vertexBuffer, pose, leftX * grown, leftZ * grown,
                        bottom, bottom + (top - bottom) * grown, (int) (time * 1.6F) % FRAMES, 1.0F);
            }
            return;
        }
        // The integer part of time picks the frame and the fraction fades to the next one. At time
        // 9.3, frame 1 gets 0.7 of the strength and frame 2 gets 0.3; frame 7 wraps to frame 0.
        int first = (int) time % FRAMES;
        float blend = time - (int) time;
        frame(vertexBuffer, pose, leftX, leftZ, bottom, top, first, strength * (1.0F - blend));
        frame(vertexBuffer, pose, leftX, leftZ, bottom, top, (first + 1) % FRAMES, strength * blend);
    }

    /** One flipbook frame as a two-sided quad. */
    private static void frame(VertexConsumer vertexBuffer, PoseStack pose,
                              float localX, float localZ, float bottom, float top, int index, float intensity) {
        // Frames this faint are not emitted at all.
        if (intensity <= 0.004F) {
            return;
        }
        // Index mod 4 picks a column in steps of 0.25, and index/4 picks row 0 or 1 in steps of
        // 0.5. Index 6 maps to u 0.5–0.75 and v 0.5–1.0, and indices outside 0–7 would leave the
        // texture.
        float startU = index % 4 / 4.0F;
        float endU = startU + 0.25F;
        float startV = index / 4 / 2.0F;
        float endV = startV + 0.5F;
        PoseStack.Pose last = pose.last();
        // The edges at (localX, localZ) and its negation centre the quad on the origin. The second
        // four vertices repeat the first in reverse winding, so the quad shows from both sides.
        vertex(vertexBuffer, last, localX, bottom, localZ, startU, endV, intensity);
        vertex(vertexBuffer, last, -localX, bottom, -localZ, endU, endV, intensity);
        vertex(vertexBuffer, last, -localX, top, -localZ, endU, startV, intensity);
        vertex(vertexBuffer, last, localX, top, localZ, startU, startV, intensity);
        vertex(vertexBuffer, last, localX, top, localZ, startU, startV, intensity);
        vertex(vertexBuffer, last, -localX, top, -localZ, endU, startV, intensity);
        vertex(vertexBuffer, last, -localX, bottom, -localZ, endU, endV, intensity);
        vertex(vertexBuffer, last, localX, bottom, localZ, startU, endV, intensity);
    }

    /** The spinning ring laid on the floor under the caster's feet. */
    private static void ring(VertexConsumer vertexBuffer, PoseStack pose, float size, float spin, float intensity) {
        // Cosine and sine are premultiplied by size. The corners are the square of half-side size
        // rotated by spin; at spin 0 they are (±size, ±size).
        PoseStack.Pose last = pose.last();
        float cosine = Mth.cos(spin) * size;
        float sine = Mth.sin(spin) * size;
        // The ring sits slightly above the origin height, so it lies just over the floor instead
        // of exactly on it.
        float y = 0.03F;
        // Rotated quad corners and their uv corners.
        float[][] corner = {
                {-cosine + sine, -sine - cosine},
                {-cosine - sine, -sine + cosine},
                { cosine - sine,  sine + cosine},
                { cosine + sine,  sine - cosine}
        };
        // Each UV corner pairs with the corner at the same index.
        float[][] uvCorners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            vertex(vertexBuffer, last, corner[i][0], y, corner[i][1], uvCorners[i][0], uvCorners[i][1], intensity);
        }
        for (int i = 3; i >= 0; i--) { // reverse face so culling does not eat it from below
            vertex(vertexBuffer, last, corner[i][0], y, corner[i][1], uvCorners[i][0], uvCorners[i][1], intensity);
        }
    }

    private static void vertex(VertexConsumer vertexBuffer, PoseStack.Pose last,
                               float x, float y, float z, float u, float v, float intensity) {
        if (ShaderCompat.shadersOn()) {
            if (depth) {
                // Depth pass: plain white, full bright.
                VertexHelper.vertex(vertexBuffer, last, x, y, z, u, v, 1.0F, 1.0F, 1.0F, 1.0F, LightTexture.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
                return;
            }
            // Colour scaled by the pack's gain; alpha follows the intensity except on Bliss.
            float g = packGain();
            // Alpha is 1.25 times intensity capped at 1, so 0.6 gives 0.75. A pack name containing
            // "bliss" always gets 1.
            float a = ShaderCompat.packNameHas("bliss") ? 1.0F : Math.min(1.0F, intensity * 1.25F);
            // Under shaders, intensity affects only alpha; the blue-tinted colour depends on the
            // pack gain alone.
            VertexHelper.vertex(vertexBuffer, last, x, y, z, u, v, g * 0.45F, g * 0.9F, g, a, LightTexture.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
            return;
        }
        // Without shaders, the boosted intensity scales colour and alpha alike.
        float i = GlowLayers.boost(intensity);
        VertexHelper.vertex(vertexBuffer, last, x, y, z, u, v, i * 0.62F, i * 0.95F, i, i, LightTexture.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Per-pack brightness gain, chosen by the loaded shader pack's name.
     *
     * @return The pack gain multiplied by the shader glow setting.
     */
    private static float packGain() {
        // The first matching name wins in this order, so a name containing both "bsl" and "bliss"
        // gets 0.5. Unmatched packs keep 1.0, and the config multiplier applies in every case.
        float gain = 1.0F;
        if (ShaderCompat.packNameHas("bsl")) {
            gain = 0.5F;
        } else if (ShaderCompat.packNameHas("makeup")) {
            gain = 0.4F;
        } else if (ShaderCompat.packNameHas("solas")) {
            gain = 0.7F;
        } else if (ShaderCompat.packNameHas("bliss")) {
            gain = 0.6F;
        } else if (ShaderCompat.packNameHas("photon")) {
            gain = 0.55F;
        }
        return gain * (float) ClientConfig.shaderGlow();
    }

    /**
     * Returning true bypasses frustum culling entirely.
     */
    @Override
    public boolean shouldRender(InfinityEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // The aura is drawn around the caster, not the field's own box.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(InfinityEntity entity) {
        return AURA;
    }

    /**
     * ObleLinCommon.id supplies the namespace for the given path.
     */
    private static ResourceLocation textureLocation(String name) {
        return ObleLinCommon.id("textures/entity/infinity/" + name + ".png");
    }
}
