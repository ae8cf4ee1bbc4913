/*
 * Creates and caches a colour-less, depth-writing render type for each texture. of() is the only
 * entry point, and equal textures return the same instance from the memoized function. The private
 * constructor is never called; extending RenderType only gives access to its protected create
 * method and state shards.
 */
package com.oblelin.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * A {@link RenderType} that writes depth but no colour, one per texture. It uses the entity
 * cutout (no cull) shader with {@code NEW_ENTITY} vertices, so the texture's cutout decides which
 * pixels write depth.
 */
public final class DepthOnly extends RenderType
{
    /**
     * Util.memoize keys on the texture, so each texture's render type is built once; every cached
     * type carries the same name.
     */
    private static final Function<ResourceLocation, RenderType> TYPES = Util.memoize(texture -> create(
            "hyper_n_hieis_shenanigans_depth_only",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            256,
            false, false,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                    .setTransparencyState(NO_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(DEPTH_WRITE) // depth on, colour off
                    .createCompositeState(false)));

    private DepthOnly(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload,
                      Runnable setupState, Runnable clearState)
    {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    public static RenderType of(ResourceLocation texture)
    {
        return TYPES.apply(texture);
    }
}
