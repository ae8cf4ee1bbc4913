/*
 * Shows a spell's name above the hotbar as it is cast. show records the translation key and the
 * wall-clock time; render draws the name, scaled up and centred, fading in and out over SHOW_MS.
 * The spellNames setting turns it off.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class CalloutHud {
    /** How long a callout stays, in ms; the first 200 fade in and the last 700 fade out. */
    private static final long SHOW_MS = 2600;
    private static final float SCALE = 2.0F;

    private static Component text;
    private static long shownAt;

    private CalloutHud() {}

    /** Shows the name under this translation key. */
    public static void show(String key) {
        if (!ClientConfig.spellNames()) return;
        text = Component.translatable(key);
        shownAt = System.currentTimeMillis();
    }

    public static void render(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (text == null || mc.options.hideGui) return;
        long age = System.currentTimeMillis() - shownAt;
        if (age > SHOW_MS) {
            text = null;
            return;
        }
        float alpha = Math.min(Mth.clamp(age / 200.0F, 0.0F, 1.0F), Mth.clamp((SHOW_MS - age) / 700.0F, 0.0F, 1.0F));
        if (alpha < 0.04F) return;
        Font font = mc.font;
        graphics.pose().pushPose();
        // Above the hotbar and the action bar line.
        graphics.pose().translate(graphics.guiWidth() / 2.0F, graphics.guiHeight() - 92.0F, 0.0F);
        graphics.pose().scale(SCALE, SCALE, 1.0F);
        int a = (int) (alpha * 255) << 24;
        int x = -font.width(text) / 2;
        graphics.drawString(font, text, x, -font.lineHeight, a | 0xFFB347, true);
        graphics.pose().popPose();
    }
}
