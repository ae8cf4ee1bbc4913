/*
 * Draws an extra tooltip when the pointer is over the Hope entry in the effect column beside the
 * inventory panel. It rebuilds that column's layout from the player's icon-showing effects and
 * finds which row the pointer is in. For a Hope row it shows the effect's name, its level and the
 * stat lines from HopeEffect.
 */
package com.oblelin.client;

import com.oblelin.effect.HopeEffect;
import com.oblelin.registry.ModEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;

public class HopeTooltip {
    public static void draw(GuiGraphics g, Screen s, int mouseX, int mouseY) {
        if (!(s instanceof InventoryScreen invScreen)) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        List<MobEffectInstance> list = new ArrayList<>();
        for (MobEffectInstance p : player.getActiveEffects()) {
            if (p.showIcon()) list.add(p);
        }

        int startX = invScreen.getGuiLeft() + invScreen.getXSize() + 2;
        // Nothing is drawn when no effect shows an icon, when fewer than 120 pixels remain right
        // of the panel, or when the pointer is outside that 120-pixel column.
        if (list.isEmpty() || s.width - startX < 120 ||
                mouseX < startX || mouseX > startX + 120) {
            return;
        }

        list.sort(Comparator.reverseOrder());
        int size = list.size();
        // Rows are 33 pixels apart for up to five effects; beyond that they squeeze into 132
        // pixels, so seven effects give 132 / 6 = 22.
        int spacing = size > 5 ? 132 / (size - 1) : 33;
        int y0 = invScreen.getGuiTop();

        for (MobEffectInstance eff : list) {
            int y1 = y0 + spacing;
            // The hit band is at most 32 pixels tall and ends at least one pixel before the next
            // row.
            if (mouseY >= y0 && mouseY < y0 + Math.min(32, spacing - 1)) {
                if (ModEffects.isHope(eff)) {
                    List<Component> lines = HopeEffect.statLines(player);
                    if (!lines.isEmpty()) {
                        List<Component> tip = new ArrayList<>();
                        tip.add(Component.translatable("effect.hyper_n_hieis_shenanigans.hope")
                                .append(" ").append(Component.translatable(
                                        "enchantment.level." + (eff.getAmplifier() + 1))));
                        tip.addAll(lines);
                        g.renderComponentTooltip(Minecraft.getInstance().font, tip, mouseX, mouseY);
                    }
                }
                // Returns on the first row the pointer is in, whatever effect that row holds.
                return;
            }
            y0 = y1;
        }
    }
}
