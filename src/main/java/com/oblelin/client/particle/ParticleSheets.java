/*
 * Particle sheets the mod's particles share: ADDITIVE blends each particle's colour onto what is
 * behind it, so overlapping glows brighten, and vertex writes one particle-format vertex from
 * camera-relative coordinates.
 */
package com.oblelin.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

public final class ParticleSheets {

    public static final ParticleRenderType ADDITIVE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return "ADDITIVE";
        }
    };

    private ParticleSheets() {
    }

    /** One particle vertex; the position is relative to the camera, colour from 0 to 1. */
    public static void vertex(VertexConsumer consumer, float x, float y, float z, float u, float v,
            float r, float g, float b, float a, int light) {
        consumer.addVertex(x, y, z).setUv(u, v).setColor(r, g, b, a).setLight(light);
    }
}
