/*
 * While the local player's own Infinity is up, tints the edge of the screen pale blue: gradients
 * along the top and bottom and stepped strips down both sides, breathing slowly. The strength is
 * the field's visual strength times the infinityAura setting, which at 0 hides it.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.InfinityEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class InfinityEdge {
    private static final int TINT = 0x9FD8FF;
    /** Strips per side; each is a step fainter than the one outside it. */
    private static final int STEPS = 8;

    private InfinityEdge() {}

    public static void render(GuiGraphics graphics, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        InfinityEntity field = InfinityVisuals.fieldOf(mc.player);
        if (field == null) return;
        float breath = 0.85F + 0.15F * Mth.sin((mc.player.tickCount + partial) * 0.1F);
        float strength = Math.min(1.0F, InfinityVisuals.strength(field, partial) * (float) ClientConfig.infinityAura()) * breath;
        if (strength <= 0.01F) return;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        int edge = (int) (alpha(strength * 0.45F)) << 24 | TINT;
        int band = Math.max(STEPS, Math.min(w, h) / 7);
        graphics.fillGradient(0, 0, w, band, edge, TINT);
        graphics.fillGradient(0, h - band, w, h, TINT, edge);
        int step = band / STEPS;
        for (int i = 0; i < STEPS; i++) {
            int colour = (int) alpha(strength * 0.45F * (1.0F - (float) i / STEPS)) << 24 | TINT;
            graphics.fill(i * step, 0, (i + 1) * step, h, colour);
            graphics.fill(w - (i + 1) * step, 0, w - i * step, h, colour);
        }
    }

    private static float alpha(float a) {
        return Mth.clamp(a * 255.0F, 0.0F, 255.0F);
    }
}
