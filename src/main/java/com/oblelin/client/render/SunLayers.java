/*
 * Supplies the render layers that the sun sheets are drawn with, choosing on each call between the
 * flat layers and the shader-pack layers according to whether shaders are on. Pack layers are
 * built once per texture and kind by a memoized factory, so repeated calls return the same
 * RenderType instance. Solid ones are also remembered in a set that SunBuffer queries through
 * isSolid to pick the lower colour gain.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render layers for the sun sheets. Without shaders the flat layers from
 * {@link FlatLayers} are used; with a shader pack active, layers are picked
 * to suit the pack by name.
 */
public final class SunLayers extends RenderType {
    /** Plain white texture. */
    public static final ResourceLocation WHITE = ResourceLocation.tryParse("minecraft:textures/misc/white.png");

    /** Additive blend through the beacon beam shader. */
    private static final int ADD = 0;
    /** Translucent blend through the beacon beam shader. */
    private static final int BLEND = 1;
    /** Additive blend through the emissive entity shader with lightmap and overlay. */
    private static final int FORWARD_ADD = 2;
    /** Translucent blend through the emissive entity shader with lightmap and overlay. */
    private static final int FORWARD_BLEND = 3;
    /** Opaque, writes depth. */
    private static final int SOLID = 4;

    /**
     * Cache key for PACK: equal texture and kind pairs return the same memoized layer.
     */
    private record PackKey(ResourceLocation texture, int kind) {}

    /** Layers created as {@link #SOLID}. */
    private static final Set<RenderType> SOLIDS = new HashSet<>();

    private static final Function<PackKey, RenderType> PACK = Util.memoize(key -> {
        // The kind decides the shader and the blending. Kinds 2 and 3 use the emissive entity
        // shader, and kinds 0 and 2 blend additively. SOLID is in neither group, and below it is
        // the only kind that is opaque and writes depth.
        boolean forward = key.kind == FORWARD_ADD || key.kind == FORWARD_BLEND;
        boolean additive = key.kind == ADD || key.kind == FORWARD_ADD;
        var c = CompositeState.builder()
                .setShaderState(forward
                        ? RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER : RENDERTYPE_BEACON_BEAM_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(key.texture, true, false))
                .setTransparencyState(key.kind == SOLID ? NO_TRANSPARENCY
                        : additive ? LIGHTNING_TRANSPARENCY
                        : TRANSLUCENT_TRANSPARENCY)
                .setWriteMaskState(key.kind == SOLID ? COLOR_DEPTH_WRITE : COLOR_WRITE)
                .setCullState(NO_CULL);
        // Only the emissive entity shader path binds overlay and lightmap state; the beacon beam
        // path leaves them unset.
        if (forward) {
            c.setOverlayState(OVERLAY).setLightmapState(LIGHTMAP);
        }
        return create(
                "hyper_n_hieis_shenanigans_sun_pack_" + key.kind,
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                262144,
                false,
                key.kind != SOLID,  // translucent path sorts on upload
                c.createCompositeState(false));
    });

    /** Depth-only layer, keyed by texture. */
    private static final Function<ResourceLocation, RenderType> DEPTH = Util.memoize(texture ->
            create(
                    "hyper_n_hieis_shenanigans_sun_depth",
                    DefaultVertexFormat.NEW_ENTITY,
                    VertexFormat.Mode.QUADS,
                    262144,
                    false,
                    false,
                    CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(NO_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setWriteMaskState(DEPTH_WRITE)
                            .createCompositeState(false)));

    /**
     * Extending RenderType gives access to its protected shard constants and to create; this
     * constructor is not called here.
     */
    private SunLayers(String pName, VertexFormat pFormat, VertexFormat.Mode pMode, int pBufferSize, boolean pAffectsCrumbling, boolean pSortOnUpload, Runnable pSetupState, Runnable pClearState) {
        super(pName, pFormat, pMode, pBufferSize, pAffectsCrumbling, pSortOnUpload, pSetupState, pClearState);
    }

    /** Picks the layer kind that suits the active shader pack. */
    private static RenderType pack(ResourceLocation texture, boolean additive) {
        // The first name match wins. A name containing bliss turns additive into FORWARD_ADD and
        // blended into FORWARD_BLEND. A name containing photon forces BLEND, even for additive
        // requests. Any other pack keeps ADD or BLEND.
        int kind = additive ? ADD : BLEND;
        if (ShaderCompat.packNameHas("bliss")) {
            kind = additive ? FORWARD_ADD : FORWARD_BLEND;
        } else if (ShaderCompat.packNameHas("photon")) {
            kind = BLEND;
        }
        return PACK.apply(new PackKey(texture, kind));
    }

    /** Additive layer. */
    public static RenderType additive(ResourceLocation texture) {
        // The shader check runs on every call, so toggling shaders switches the layer on the next
        // call while the pack layers stay cached.
        return ShaderCompat.shadersOn() ? pack(texture, true) : FlatLayers.additive(texture);
    }

    /** Translucent layer. */
    public static RenderType blended(ResourceLocation texture) {
        return ShaderCompat.shadersOn() ? pack(texture, false) : FlatLayers.blended(texture);
    }

    /** Opaque layer under shaders; the translucent flat layer otherwise. */
    public static RenderType solid(ResourceLocation texture) {
        if (ShaderCompat.shadersOn()) {
            var layer = PACK.apply(new PackKey(texture, SOLID));
            // Recorded so that isSolid can recognise it; adding the same memoized instance again
            // leaves the set unchanged.
            SOLIDS.add(layer);
            return layer;
        }
        // With shaders off, this layer is not put in SOLIDS, so isSolid reports false for it.
        return FlatLayers.blended(texture);
    }

    /** {@code true} iff {@code type} was created by {@link #solid}. */
    public static boolean isSolid(RenderType type) {
        return SOLIDS.contains(type);
    }

    /** Depth-only layer for the texture. */
    public static RenderType depth(ResourceLocation texture) {
        return DEPTH.apply(texture);
    }

    /**
     * Colour gain for entity-format layers: a per-pack scale, chosen by the
     * active shader pack's name, times the configured shader glow.
     */
    public static float gain(boolean solid) {
        // The checks run in order and the first name match wins; a pack that matches none, or no
        // pack at all, keeps 1. Solid layers get the smaller factor. For example, a name
        // containing bsl on a solid layer with a shader glow of 1.0 gives 0.22, so SunBuffer turns
        // a red of 255 into 56.
        float g = 1f;
        if (ShaderCompat.packNameHas("bsl")) {
            g = solid ? .22f : .40f;
        } else if (ShaderCompat.packNameHas("makeup")) {
            g = solid ? .20f : .35f;
        } else if (ShaderCompat.packNameHas("solas")) {
            g = solid ? .30f : .55f;
        } else if (ShaderCompat.packNameHas("photon")) {
            g = solid ? .8f : 1f;
        }
        return g * (float) ClientConfig.shaderGlow();
    }

}
