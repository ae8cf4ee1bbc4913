/*
 * Builds cached, per-texture render types for unlit, double-sided effect geometry in two blend
 * modes. Each factory is wrapped by Util.memoize, so a given texture always maps to one RenderType
 * instance, which lets the buffer source batch every draw that uses it. The class extends
 * RenderType to reach its protected create method and state shards.
 */
package com.oblelin.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class FlatLayers extends RenderType {

  private FlatLayers(String name, VertexFormat format, VertexFormat.Mode mode, int size,
      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
    super(name, format, mode, size, crumbling, sort, setup, clear);
  }

  /**
   * Position-texture-colour shader matching the POSITION_TEX_COLOR format, so vertices carry no
   * normal, light or overlay data.
   */
  private static final RenderStateShard.ShaderStateShard SHADER =
      new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader);

  /**
   * Lightning transparency adds colour over what is behind. COLOR_WRITE leaves depth untouched, so
   * overlapping quads do not hide each other. The texture is blurred and not mipmapped, and the
   * buffer sorts its quads before upload.
   */
  private static final Function<ResourceLocation, RenderType> ADDITIVE =
      Util.memoize(texture -> create(
          "hyper_n_hieis_shenanigans_flat_additive",
          DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
          262_144, false, true,
          RenderType.CompositeState.builder()
              .setShaderState(SHADER)
              .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
              .setTransparencyState(LIGHTNING_TRANSPARENCY)
              .setWriteMaskState(COLOR_WRITE)
              .setCullState(NO_CULL)
              .createCompositeState(false)));

  /**
   * Same setup as ADDITIVE, but with ordinary translucent blending, so dark texels darken the
   * scene instead of adding nothing.
   */
  private static final Function<ResourceLocation, RenderType> BLENDED =
      Util.memoize(texture -> create(
          "hyper_n_hieis_shenanigans_flat_blended",
          DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
          262_144, false, true,
          RenderType.CompositeState.builder()
              .setShaderState(SHADER)
              .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
              .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
              .setWriteMaskState(COLOR_WRITE)
              .setCullState(NO_CULL)
              .createCompositeState(false)));

  /** Unlit, double-sided, additively blended layer that writes colour only. */
  public static RenderType additive(ResourceLocation texture) {
    return ADDITIVE.apply(texture);
  }

  /** Unlit, double-sided, alpha-blended layer that writes colour only. */
  public static RenderType blended(ResourceLocation texture) {
    return BLENDED.apply(texture);
  }
}
