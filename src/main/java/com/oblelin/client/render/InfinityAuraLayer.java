/*
 * Draws an inflated humanoid shell over players who own an active Infinity field. Each frame it
 * scales the field's strength by the client setting, copies the player model's pose onto the shell
 * and adds a slow pulse. It then takes one of three draw paths: an emissive texture without shader
 * packs, an emissive even-toned texture for two matched pack names, or an additive texture with a
 * per-pack alpha for the rest.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.InfinityVisuals;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.InfinityEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Infinity aura: an inflated humanoid shell drawn around a player who owns an active
 * Infinity field, with separate looks for vanilla rendering and for shader packs.
 */
public class InfinityAuraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation SKIN = ObleLinCommon.id("textures/entity/infinity/skin.png");
    private static final ResourceLocation SKIN_EVEN = ObleLinCommon.id("textures/entity/infinity/skin_even.png");

    /** Additive skin used under shader packs without their own handling. */
    private static final ResourceLocation SKIN_A = ObleLinCommon.id("textures/entity/infinity/skin_a.png");
    /** How far the shell is inflated past the skin. */
    private static final float OFF_SKIN = 0.38F;

    /**
     * Built once per layer; its pose is overwritten from the parent model every frame before
     * drawing.
     */
    private final HumanoidModel<AbstractClientPlayer> shell;

    public InfinityAuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
        LayerDefinition def = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(OFF_SKIN), 0), 64, 32);
        this.shell = new HumanoidModel<>(def.bakeRoot());
    }

    /** Per-pack alpha share for the additive shell. */
    private static float packShare() {
        // Packs matching these first two names get a lower share than the 0.35 default.
        if (ShaderCompat.packNameHas("bliss")) return 0.12F;
        if (ShaderCompat.packNameHas("bsl")) return 0.13F;
        return 0.35F;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        InfinityEntity field = InfinityVisuals.fieldOf(player);
        // Shadow passes are skipped so the shell casts no shadow.
        if (field == null || player.isInvisible() || ShaderCompat.isShadowPass()) return;
        float strength = InfinityVisuals.strength(field, partialTick) * (float) ClientConfig.infinityAura();
        // Near-zero strength, including a setting of zero, draws nothing.
        if (strength <= 0.01F) return;

        PlayerModel<AbstractClientPlayer> source = getParentModel();
        // Copies the animated part angles and visibility so the shell follows the player's limbs.
        source.copyPropertiesTo(shell);

        // Slow breathing pulse on top of the field strength.
        float pulse = 0.9F + 0.1F * Mth.sin((player.tickCount + partialTick) * 0.08F);
        // pulse swings between 0.8 and 1.0; strength 0.5 at pulse 1.0 gives 0.2 + 0.4 = 0.6, and any
        // strength keeps a 0.2 floor before the pulse.
        float intensity = Math.min(1.0F, (0.2F + 0.8F * strength) * pulse);

        if (ShaderCompat.shadersOn()) {
            if (ShaderCompat.packNameHas("complementary") || ShaderCompat.packNameHas("rethinking")) {
                // Doubling saturates early: intensity 0.6 already gives step 1.0 and color 0.45,
                // 0.9, 1.0.
                float step = Math.min(1.0F, intensity * 2.0F);
                VertexHelper.model(shell, poseStack, buffer.getBuffer(RenderType.eyes(SKIN_EVEN)),
                        0.45F * step, 0.9F * step, step, 1.0F);
            } else {
                // Intensity 0.6 with the default share gives alpha 0.6 * 0.35 = 0.21.
                float tone = intensity * packShare();
                if (ShaderCompat.packNameHas("photon")) {
                    // Photon only shows the shell when it is bright enough, at a fixed share.
                    if (intensity < 0.4F) return;
                    tone = 0.35F;
                }
                // The color follows SunLayers.gain while the alpha carries the tone.
                float lit = SunLayers.gain(false);
                VertexHelper.model(shell, poseStack, buffer.getBuffer(SunLayers.additive(SKIN_A)),
                        0.45F * lit, 0.9F * lit, lit, Math.min(1.0F, tone));
            }
        } else {
            // Without shader packs the pulse shows as brightness: intensity scales the tint, alpha
            // stays 1.
            VertexHelper.model(shell, poseStack, buffer.getBuffer(RenderType.eyes(SKIN)),
                    0.55F * intensity, intensity, intensity, 1.0F);
        }
    }
}
