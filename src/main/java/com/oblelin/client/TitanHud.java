/*
 * Draws the ridden titan's health as hearts in the spot of the player's own health row. active
 * tells callers whether that row should be replaced, and render draws the hearts. Both read the
 * local player's vehicle on every call, so nothing is kept between frames.
 */
package com.oblelin.client;

import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanPhase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * While the player rides the titan, this row shows the titan's health as hearts in the place of the
 * player's own health row, using the same sprites and placement.
 */
public final class TitanHud {

    /** Hearts in one row, as in the vanilla row. */
    private static final int HEARTS_PER_ROW = 10;

    /** Distance between heart positions, the vanilla value. */
    private static final int SPACING = 8;

    private TitanHud() {
    }

    /** @return true while this row should replace the player's health row. */
    public static boolean active() {
        LocalPlayer player = Minecraft.getInstance().player;
        // The pattern also binds the vehicle as a titan for the phase check.
        if (player == null || !(player.getVehicle() instanceof RiddenTitan titan)) {
            return false;
        }
        // No titan row while the titan is biting.
        return titan.phase() != TitanPhase.BITING;
    }

    /** Draw the titan's hearts in the player-health position, or nothing. */
    public static void render(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.options.hideGui || minecraft.player == null
                || !(minecraft.player.getVehicle() instanceof RiddenTitan titan)) {
            return;
        }
        // At least one heart is drawn, which keeps the per-heart division below from dividing by
        // zero.
        int hearts = Math.max(1, titan.heartCount());
        // For example, a maximum of 200 spread over 20 hearts gives 10 health per heart.
        float perHeart = titan.titanMaxHealth() / hearts;
        // Half-heart units, so a sliver of health rounds up to a half heart rather than vanishing.
        int halves = titan.titanHealth() <= 0.0F ? 0
                : Mth.ceil(titan.titanHealth() / perHeart * 2.0F);

        // Vanilla's own placement for the player row.
        int rows = (hearts + HEARTS_PER_ROW - 1) / HEARTS_PER_ROW;
        // Rows stack 10 pixels apart for one or two rows, then one pixel tighter per extra row,
        // but never less than 3: four rows are 8 apart.
        int step = rows <= 2 ? SPACING + 2 : Math.max(SPACING + 2 - (rows - 2), 3);
        int left = graphics.guiWidth() / 2 - 91;
        int top = graphics.guiHeight() - 39;

        // With 10 health per heart and 15 health, halves is ceil(3) = 3, so heart 0 is full, heart
        // 1 is half and the rest are empty containers.
        for (int i = 0; i < hearts; i++) {
            int x = left + (i % HEARTS_PER_ROW) * SPACING;
            // Later rows stack upward from the bottom row.
            int y = top - (i / HEARTS_PER_ROW) * step;
            HeartSprites.container(graphics, x, y);
            if (halves >= (i + 1) * 2) {
                HeartSprites.full(graphics, x, y);
            } else if (halves == i * 2 + 1) {
                HeartSprites.half(graphics, x, y);
            }
        }
    }
}
