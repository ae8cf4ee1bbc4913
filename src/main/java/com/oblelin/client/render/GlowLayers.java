/*
 * Chooses render types and texture variants for glowing effects depending on whether a shader pack
 * is active. Callers ask glow, core or dark for a type, or hand a Draw callback to sky or flash,
 * which may run it twice. The static depthLayer and handLayer flags, set by callers around their
 * draws, change what straight, glow and boost return.
 */
package com.oblelin.client.render;

import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Render types for glowing textures, with and without shader packs. */
public final class GlowLayers {
    /**
     * Caches the derived variant per source texture so each path string is built once.
     */
    private static final Map<ResourceLocation, ResourceLocation> STRAIGHT = new HashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> LAYERED = new HashMap<>();
    /**
     * True only while a depth-only pass is drawn; sky sets and clears it around its first draw.
     */
    private static boolean depthLayer;
    private static boolean handLayer;

    private GlowLayers() {
    }

    /** Beacon-beam layer with shaders, eyes layer without. */
    public static RenderType glow(ResourceLocation texture) {
        // Photon's hand pass gets the non-translucent beacon beam.
        if (handLayer && ShaderCompat.shadersOn() && ShaderCompat.packNameHas("photon")) {
            return RenderType.beaconBeam(straight(texture), false);
        }
        return ShaderCompat.shadersOn() ? RenderType.beaconBeam(straight(texture), true) : RenderType.eyes(texture);
    }

    public static void handLayer(boolean on) {
        handLayer = on;
    }

    /** Bright translucent core. */
    public static RenderType core(ResourceLocation texture) {
        return ShaderCompat.shadersOn() ? RenderType.beaconBeam(texture, false) : RenderType.entityTranslucentEmissive(texture);
    }

    public static RenderType dark(ResourceLocation texture) {
        return ShaderCompat.shadersOn() ? RenderType.entityTranslucent(texture) : RenderType.entityTranslucentEmissive(texture);
    }

    /** The texture's _a variant, or its _b variant where a layered glow is wanted and the file exists. */
    public static ResourceLocation straight(ResourceLocation texture) {
        // Every ".png" in the path becomes "_a.png", so textures/glow.png maps to
        // textures/glow_a.png.
        ResourceLocation plain = STRAIGHT.computeIfAbsent(texture, glow -> ResourceLocation.fromNamespaceAndPath(glow.getNamespace(),
                glow.getPath().replace(".png", "_a.png")));
        boolean photonHand = handLayer && ShaderCompat.shadersOn() && ShaderCompat.packNameHas("photon");
        // The layered lookup is used only when ExcaliburPaint.flattensFaintGlow() is true or the
        // named pack's hand pass is active.
        if (!ExcaliburPaint.flattensFaintGlow() && !photonHand) {
            return plain;
        }
        // The existence check runs once per texture; a missing _b file caches the _a path, which
        // is then returned on every later call.
        return LAYERED.computeIfAbsent(texture, source -> {
            ResourceLocation layered = ResourceLocation.fromNamespaceAndPath(source.getNamespace(),
                    plain.getPath().replace("_a.png", "_b.png"));
            boolean exists = Minecraft.getInstance().getResourceManager().getResource(layered).isPresent();
            return exists ? layered : plain;
        });
    }

    /** With shaders, draws a depth-only pass and then the glow pass; otherwise the eyes layer. */
    public static void sky(MultiBufferSource buffers, ResourceLocation texture, Draw draw) {
        if (ShaderCompat.shadersOn()) {
            depthLayer = true;
            // The same Draw runs twice, first into the depth-only buffer while depthPass() reports
            // true, then into the beacon-beam glow.
            draw.into(buffers.getBuffer(DepthOnly.of(texture)));
            depthLayer = false;
            draw.into(buffers.getBuffer(RenderType.beaconBeam(straight(texture), true)));
        } else {
            draw.into(buffers.getBuffer(RenderType.eyes(texture)));
        }
    }

    public static void flash(MultiBufferSource buffers, ResourceLocation texture, Draw draw) {
        if (ShaderCompat.shadersOn()) {
            // With shaders a flash is drawn exactly like sky; without, both use the eyes layer.
            sky(buffers, texture, draw);
        } else {
            draw.into(buffers.getBuffer(RenderType.eyes(texture)));
        }
    }

    /** Whether the depth-only pass is being drawn. */
    public static boolean depthPass() {
        return depthLayer;
    }

    /** Marks the depth-only pass for code that draws it itself. */
    public static void depthLayer(boolean on) {
        depthLayer = on;
    }

    /** In the depth pass, all or nothing; with shaders, a brighter glow. */
    public static float boost(float intensity) {
        if (depthLayer) {
            // Any intensity above 0.05 counts as fully covered, so 0.05 gives 0 and 0.06 gives 1.
            return intensity > 0.05f ? 1f : 0f;
        }
        // 0.5 becomes 0.675, while 0.8 would be 1.08 and is capped at 1.
        return ShaderCompat.shadersOn() ? Math.min(1f, intensity * 1.35f) : intensity;
    }

    @FunctionalInterface
    public interface Draw {
        void into(VertexConsumer vertices);
    }
}
