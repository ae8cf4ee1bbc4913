/*
 * Shows the boss's leaving countdown from two inputs. heard() records each count from the server
 * and the local tick it arrived on. tick() advances that private clock and eases a fade value.
 * render() reads this state: a positive count draws the leaving title, a line and a large number,
 * and a negative count draws the left title and line. A zero count leaves the last number up while
 * the fade runs down.
 */
package com.oblelin.client.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/** The on-screen warning while the boss is leaving, with its countdown, and
 *  the notice once it has left. */
public final class BossWarning {

    private static final int ALARM = 0xFF4E32;
    /**
     * ticks is advanced only by tick(). heardAt and changedAt start far in the past, so nothing
     * shows or swells before the first message.
     */
    private static int seconds, ticks, heardAt = -1000, changedAt = -1000;
    private static float fade, fadeBefore;
    /** The last non-zero count, kept so it can fade out with the rest. */
    private static int showing;

    private BossWarning() {}

    public static void heard(int left) {
        // A repeated count and zero change no timing and ring no bell.
        if (left != 0 && left != seconds) {
            changedAt = ticks;
            // A bell each time the count changes, quieter once it has run out.
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.BELL_BLOCK, left > 0 ? 0.8f : 0.5f, 0.7f));
        }
        seconds = left;
        heardAt = ticks;
        if (left != 0) showing = left;
    }

    /** What is actually on screen, and how much. */
    public static String report() {
        return seconds + " (on screen " + showing + ", " + String.format("%.1f", fade) + ")";
    }

    public static void tick() {
        ticks++;
        fadeBefore = fade;
        // A counting-down number stays up 32 ticks after its last message;
        // one below zero stays up 80.
        boolean here = seconds > 0 ? ticks - heardAt < 32
                : seconds < 0 && ticks - heardAt < 80;
        // The fade rises 0.2 per tick and falls 0.1, so it takes 5 ticks to appear fully and 10 to
        // vanish.
        fade = Mth.clamp(fade + (here ? 0.2f : -0.1f), 0, 1);
    }

    public static void render(GuiGraphics graphics, float partial) {
        var mc = Minecraft.getInstance();
        float show = Mth.lerp(partial, fadeBefore, fade);
        if (show <= 0.01f || showing == 0 || mc.options.hideGui) return;
        // Layout uses a virtual screen 1080 units tall; k maps it to the real GUI height, and cx
        // is the centre in those units.
        float k = graphics.guiHeight() / 1080f;
        float time = ticks + partial;
        float cx = graphics.guiWidth() / k / 2;

        boolean closing = showing > 0;
        var pose = graphics.pose();
        pose.pushPose();
        pose.scale(k, k, 1);
        pose.translate(0, 0, 400);

        String word = I18n.get(closing
                ? "boss.hyper_n_hieis_shenanigans.mahoraga.leaving.title"
                : "boss.hyper_n_hieis_shenanigans.mahoraga.left.title").toUpperCase(Locale.ROOT);
        float size = closing ? 56 : 44;
        float y = 262 - (1 - show) * 24;
        // Each text is drawn twice: first a dark copy offset down and right as a shadow, then the
        // coloured text.
        Paint.brushCentered(graphics, word, cx + 4, y + 4, size, Paint.INK, show * 0.85f, 1);
        Paint.brushCentered(graphics, word, cx, y, size, closing ? Paint.PALE : ALARM, show, 1);

        Component under = Component.translatable(
                closing ? "boss.hyper_n_hieis_shenanigans.mahoraga.leaving.line"
                        : "boss.hyper_n_hieis_shenanigans.mahoraga.left.line");
        float w = Paint.typeWidth(under, k);
        float uy = y + size + 26;
        Paint.type(graphics, under, cx - w / 2 + 3, uy + 3, k, Paint.INK, show * 0.85f);
        Paint.type(graphics, under, cx - w / 2, uy, k, Paint.PALE, show);

        // The number swells briefly as it changes, then settles.
        if (closing) {
            // pop falls from 1 at the change to 0 six ticks later. Squared, it gives a quick swell
            // that eases off; three ticks in, pop is 0.5 and the scale is 150 × 1.0875 ≈ 163.
            float pop = Math.max(0, 1 - (time - changedAt) / 6f);
            float scale = 150 * (1 + 0.35f * pop * pop);
            String digit = String.valueOf(showing);
            Paint.brushCentered(graphics, digit, cx + 6, uy + 64 - (scale - 150) * 0.5f + 6,
                    scale, Paint.INK, show * 0.9f, 1);
            Paint.brushCentered(graphics, digit, cx, uy + 64 - (scale - 150) * 0.5f,
                    scale, ALARM, show, 1);
        }

        pose.popPose();
        graphics.flush();
    }
}
