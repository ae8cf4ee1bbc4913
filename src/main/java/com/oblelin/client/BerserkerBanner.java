/*
 * Shows one translated word as a short animated callout above the bottom centre of the screen.
 * show stores the language key, the colour and the current BerserkerClient clock tick. render runs
 * each frame and measures the word's age from that tick; it draws nothing once the key is cleared
 * or the age leaves 0 to 64 ticks. Within that life the word scales and shakes in, and gains side
 * streaks, an eight-way outline, a glint and per-letter drips. The drip sizes come from a fixed
 * hash, so they stay steady from frame to frame. All state is static, so a new show replaces
 * whatever callout is running.
 */
package com.oblelin.client;

import com.oblelin.client.boss.Paint;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

/** The event callout: one word, painted in berserker ink, slammed onto the screen above the hotbar. */
public final class BerserkerBanner {

    /** Banner colours for the set's events. */
    public static final int BLOOD    = 0xC0141C;
    public static final int IRON     = 0xD6D2CC;
    public static final int DARK     = 0x9A0E16;

    /**
     * Lifetime of a callout, counted in BerserkerClient clock ticks.
     */
    private static final int LIFE = 64;

    private static String key;
    private static int colour = BLOOD;
    private static float at;

    private BerserkerBanner() {
    }

    public static void show(String langKey, int rgb) {
        key = langKey;
        colour = rgb;
        // The start tick is stored rather than a countdown, so render can add partialTick and
        // animate smoothly between ticks.
        at = BerserkerClient.clock;
    }

    public static void clear() {
        key = null;
    }

    /** A pure hash: the same letter gets the same drip every frame, no RNG. */
    private static float hash(int i, int salt) {
        // Multiplies and xor-shifts the letter index with a salt, then maps the low 16 bits to
        // 0..1; each salt gives an independent value for the same letter.
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (key == null || mc.options.hideGui) {
            return;
        }
        float age = BerserkerClient.clock + partialTick - at;
        // Any age outside 0 to LIFE clears the key, so later frames return at the first check.
        if (age >= LIFE || age < 0) {
            key = null;
            return;
        }

        // Fades in over the first 2 ticks and out over the last 14; at age 1 the envelope is 0.5,
        // and at age 57 it is (64 - 57) / 14 = 0.5.
        float envelope = Mth.clamp((LIFE - age) / 14.0F, 0.0F, 1.0F) * Math.min(1.0F, age / 2.0F);
        String word = I18n.get(key).toUpperCase();
        float w = Paint.brushWidth(word, 11);
        float k = 11.0F;

        // The slam: the word starts half again as large and settles, and the whole thing
        // shakes harder right at the hit and quiets as it fades.
        float slam = Math.max(0.0F, 1.0F - age / 6.0F);
        // At age 0 slam is 1 and scale 1.5; at age 3 slam is 0.5 and scale 1.125; from age 6 the
        // scale stays at 1.
        float scale = 1.0F + 0.5F * slam * slam;
        // Shake amplitude starts at 1.6 pixels and falls linearly to zero at age 12.
        float shake = 1.6F * Math.max(0.0F, 1.0F - age / 12.0F);
        float cx = graphics.guiWidth() / 2.0F + Mth.sin(age * 5.3F) * shake;
        // Sits 104 pixels above the bottom of the screen, clear of the hotbar.
        float baseY = graphics.guiHeight() - 104.0F + Mth.sin(age * 7.1F + 1.0F) * shake * 0.7F;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(cx, baseY, 0);
        pose.scale(scale, scale, 1);
        // The word is drawn centred on the translated origin, so the scale grows and shrinks it
        // about its own centre.
        float x = -w / 2.0F;
        float y = -k * 0.5F;
        // wet ramps from 0 to 1 over 6 ticks and drip over 8; wet is passed to every brush call,
        // and drip stretches the streaks.
        float wet = Mth.clamp(age / 6.0F, 0.0F, 1.0F);
        float drip = Math.min(1.0F, age / 8.0F);

        // Streaks sweep out on either side of the word.
        for (int side = -1; side <= 1; side += 2) {
            // Each side starts 6 pixels beyond the word; on the left the streak begins at edge -
            // len, so both streaks grow outward.
            float edge = side * (w / 2.0F + 6.0F);
            for (int i = 0; i < 4; i++) {
                // Four stacked streaks shrink in turn: lengths 20, 16, 12 and 8 times drip,
                // thickness 1.2 down to 0.6, alpha 0.85 down to 0.40.
                float len = (20.0F - i * 4.0F) * drip;
                float ox = side < 0 ? edge - len : edge;
                Paint.fill(graphics, ox, k * 0.18F + i * 0.9F - 1.4F, len, 1.2F - i * 0.2F,
                        0x7E0A12, (0.85F - i * 0.15F) * envelope);
            }
        }

        // A dark outline around every letter, then the letters, then a brighter glint
        // offset up and to the left.
        float seep = 0.9F;
        for (int i = 0; i < 8; i++) {
            // Eight offsets at 45-degree steps, each 0.9 pixels out, surround every letter with
            // the dark outline.
            float a = i * (float) Math.PI / 4.0F;
            Paint.brush(graphics, word, x + Mth.cos(a) * seep, y + Mth.sin(a) * seep, k, 0x060203, 0.92F * envelope, wet);
        }
        Paint.brush(graphics, word, x, y, k, colour, envelope, wet);
        Paint.brush(graphics, word, x - 0.4F, y - 0.5F, k, brighter(colour), 0.30F * envelope, wet);

        // Blood drips run down from most letters, each ending in a darker drop.
        int n = word.length();
        // Drips only start growing after age 6, once the slam has settled.
        float spread = Math.max(0.0F, age - 6.0F);
        for (int i = 0; i < n; i++) {
            char c = word.charAt(i);
            // Spaces and about one letter in five, chosen by the hash, get no drip.
            if (c == ' ' || hash(i, 3) < 0.2F) {
                continue;
            }
            // Assumes equal-width letter slots and centres the drip in slot i, jittered by up to
            // ±1.375 pixels at k = 11.
            float cxl = x + w * (i + 0.5F) / n + (hash(i, 4) - 0.5F) * k * 0.25F;
            // Grows at 0.28 to 0.58 px per tick up to a cap of k times 0.55 to 1.85; with both
            // hashes at 0.5 and age 16, spread 10 gives 4.3, under the 13.2 cap.
            float grow = Math.min(spread * (0.28F + 0.30F * hash(i, 5)), k * (0.55F + 1.3F * hash(i, 6)));
            // Drips shorter than a pixel are not drawn yet.
            if (grow < 1.0F) {
                continue;
            }
            float tw = Math.max(1.0F, k * 0.075F * (0.7F + 0.6F * hash(i, 7)));
            float ty = y + k * 0.9F;
            // The run is three thirds of grow, narrowing from 1.8 to 1.3 to 0.8 times tw, and ends
            // in a 2·tw wide drop overlapping its tip.
            Paint.fill(graphics, cxl - tw * 0.9F, ty, tw * 1.8F, grow / 3, 0x7E0A12, 0.92F * envelope);
            Paint.fill(graphics, cxl - tw * 0.65F, ty + grow / 3, tw * 1.3F, grow / 3, 0x7E0A12, 0.92F * envelope);
            Paint.fill(graphics, cxl - tw * 0.4F, ty + grow * 2 / 3, tw * 0.8F, grow / 3, 0x7E0A12, 0.92F * envelope);
            Paint.fill(graphics, cxl - tw * 1.0F, ty + grow - tw * 0.4F, tw * 2.0F, tw * 1.9F, 0x8E0C14, 0.95F * envelope);
        }

        // Pose and blend are restored so later HUD drawing is not shifted, scaled or left
        // blending.
        pose.popPose();
        RenderSystem.disableBlend();
    }

    private static int brighter(int rgb) {
        // Adds 60 to red and 40 to green and blue, each capped at 255; BLOOD 0xC0141C becomes
        // 0xFC3C44.
        int r = Math.min(255, ((rgb >> 16) & 255) + 60);
        int g = Math.min(255, ((rgb >> 8) & 255) + 40);
        int b = Math.min(255, (rgb & 255) + 40);
        return (r << 16) | (g << 8) | b;
    }
}
