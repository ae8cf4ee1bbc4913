/*
 * Draws the chant on the HUD. Four syllables appear one at a time as the charge passed to charging
 * crosses fixed thresholds, and fire then switches the display to a growing shout lasting 3.1
 * seconds. charging and fire write shared static state: each syllable's appearance time, the last
 * charge time, the fire time and the charge. render reads that state every frame, fades the
 * display, and clears it by zeroing shownAt[0]. Each letter is blitted as a cell from a sprite
 * sheet, with an additive glow sheet beneath it and an additive flash above.
 */
package com.oblelin.client;

import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The chant shown while the beam charges: {@code KA ME HA ME}, and, when the beam fires,
 * a growing {@code HAAAA!!} shout. The letters are painted cells from {@code chant.png},
 * not font glyphs.
 *
 * <p>Call {@link #charging} while the power fills and {@link #fire} on release. It runs
 * on wall-clock time, so it reads the same at any framerate.
 */
public final class ChantHud {

    private static final ResourceLocation LETTERS = ObleLinCommon.id("textures/gui/chant.png");
    private static final ResourceLocation GLOW = ObleLinCommon.id("textures/gui/chant_glow.png");
    /**
     * The cell order in both sheets: a character's index here picks its horizontal cell, and any
     * character not in this string draws nothing.
     */
    private static final String ORDER = "KAMEH!";
    /**
     * Cell size in texture pixels; the sheet is ORDER.length() cells wide and one cell tall.
     */
    private static final int CELL_W = 96;
    private static final int CELL_H = 128;
    @SuppressWarnings("unused")
    private static final int SHEET_W = CELL_W * 6;

    private static final String[] SYLLABLES = {"KA", "ME", "HA", "ME"};
    /** Charge fraction at which each syllable is spoken. */
    private static final float[] WHEN = {0.04F, 0.27F, 0.50F, 0.73F};

    /**
     * Length of the shout after fire in milliseconds; its last 600 ms fade out.
     */
    private static final long SHOUT_MS = 3100;
    /**
     * Wall-clock millisecond each syllable first appeared, with 0 meaning not yet; render treats
     * shownAt[0] == 0 as nothing on screen.
     */
    private static final long[] shownAt = new long[4];
    private static long lastCharge;
    /**
     * Zero while no shot is in progress; nonzero switches render from the idle timeout to the
     * shout timeline.
     */
    private static long firedAt;
    /**
     * Latest charge fraction; fire forces it to 1, which maximises the tremble.
     */
    private static float charge;

    private ChantHud() {}

    /** Call while the beam charges. A charge after a pause or after a shot starts over. */
    public static void charging(float power) {
        long now = System.currentTimeMillis();
        // Starts over when charge updates stopped for more than 700 ms, or when a shot fired more
        // than 400 ms ago; charging within 400 ms of a shot keeps the stamped syllables.
        if (now - lastCharge > 700 || (firedAt != 0 && now - firedAt > 400)) {
            for (int i = 0; i < 4; i++) shownAt[i] = 0;
            firedAt = 0;
        }
        lastCharge = now;
        charge = power;
        for (int i = 0; i < 4; i++) {
            // Each syllable is stamped once, by the first call whose power reaches its threshold;
            // a fresh charge at 0.5 stamps KA, ME and HA together at the same time.
            if (shownAt[i] == 0 && power >= WHEN[i]) shownAt[i] = now;
        }
    }

    /** Call on release: starts the shout. */
    public static void fire() {
        long now = System.currentTimeMillis();
        // Short charges never spoke a syllable. Fire still shows the lot.
        for (int i = 0; i < 4; i++) {
            if (shownAt[i] == 0) shownAt[i] = now;
        }
        // Setting firedAt also stops the idle timeout in render, so the shout plays its full
        // length without further calls.
        firedAt = now;
        charge = 1;
    }

    public static void render(GuiGraphics gg) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn before the first syllable is stamped.
        if (mc.options.hideGui || shownAt[0] == 0) return;
        long now = System.currentTimeMillis();

        // Without fresh charge updates the words fade out and clear themselves,
        // so they never stay on screen.
        float shoutT = firedAt == 0 ? -1f : (now - firedAt) / 1000f;
        // fade scales every alpha. While charging, it stays at 1 for 500 ms without updates, then
        // falls linearly and clears the chant at 900 ms; 700 ms idle gives 1 - 200/400 = 0.5.
        float fade = 1;
        if (firedAt == 0) {
            long idle = now - lastCharge;
            if (idle > 900) {
                shownAt[0] = 0;
                return;
            }
            fade = idle > 500 ? 1 - (idle - 500) / 400f : 1;
        } else if (now - firedAt > SHOUT_MS) {
            shownAt[0] = 0;
            return;
        } else if (now - firedAt > SHOUT_MS - 600) {
            // Linear fade over the shout's last 600 ms; at 2800 ms after firing, (3100 - 2800) /
            // 600 = 0.5.
            fade = (SHOUT_MS - (now - firedAt)) / 600f;
        }

        int sw = gg.guiWidth();
        int sh = gg.guiHeight();
        // Animation clock in seconds, wrapped every 100 s so the sine arguments stay small floats.
        float t = (now % 100000L) / 1000f;
        float cx = sw / 2f;
        // Baseline 106 GUI pixels above the bottom edge, shared by the chant line and the shout.
        float baseBy = sh - 106;
        // Blend and depth state are changed here and restored at the end of render.
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();

        // ---- the chant line: shrinks, rises and dims once the shout begins ----
        float gather = shoutT < 0 ? 0 : ease(shoutT / 0.18f);
        // gather eases from 0 to 1 over the first 0.18 s of the shout, so the glyph shrinks from
        // 15 to 11, the line rises 30 pixels and its alpha halves.
        float glyph = 15 - 4 * gather;
        float by = baseBy - glyph - 30 * gather;
        float lineA = fade * (1 - 0.5f * gather);
        float gxPad = glyph * 0.5f;
        // Lay it out by its real (condensed) advances so the line is centred,
        // measured the same way the shout is.
        float lineW = 0;
        for (String word : SYLLABLES) lineW += width(word, glyph);
        // Three gaps separate the four syllables; at glyph 15 each word is 2 × 0.56 × 15 = 16.8
        // wide, giving 67.2 + 3 × 7.5 = 89.7.
        lineW += gxPad * 3;
        float x = cx - lineW / 2f;
        // The more charge, the harder the syllables tremble.
        float jitter = 0.25f + 0.9f * charge;
        // x advances for every slot, shown or not, so the later syllables keep their places.
        for (int i = 0; i < 4; i++) {
            float w = width(SYLLABLES[i], glyph);
            if (shownAt[i] != 0) {
                float age = (now - shownAt[i]) / 1000f;
                // pulse is 1 when the syllable appears and about 0.27 after 0.1 s; it swells the
                // syllable to as much as 1.85 times its size and feeds both the glow and the
                // flash.
                float pulse = (float) Math.exp(-age * 13);
                float cell = glyph * (1 + 0.85f * pulse);
                // Each syllable judders on its own phase.
                float wx = x + w / 2f + Mth.sin(t * 43 + i * 2.1f) * jitter * 0.6f;
                float wy = by + glyph / 2f + Mth.sin(t * 37 + i * 1.3f) * jitter * 0.6f;
                // Glow strength grows with charge and shimmers per syllable, plus the appearance
                // pulse.
                float energy = (0.55f + 0.45f * charge) * (0.75f + 0.25f * Mth.sin(t * 9 + i)) + pulse;
                word(gg, SYLLABLES[i], wx, wy, cell, lineA, energy, pulse);
            }
            x += w + gxPad;
        }

        // ---- the shout ----
        if (shoutT >= 0) shout(gg, cx, baseBy, shoutT, fade, t);

        // Put the blend and colour state back for whatever draws after this HUD.
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        gg.setColor(1, 1, 1, 1);
    }

    /** The shout: streaks flying past, then the word. */
    private static void shout(GuiGraphics gg, float cx, float baseBy, float shoutT, float fade, float t) {
        // Adds one extra A every 0.085 s, up to five: HA at 0 s and HAAAAAA from 0.425 s, with the
        // two ! joining after 0.5 s and 0.6 s.
        int extra = Mth.clamp((int) (shoutT / 0.085f), 0, 5);
        StringBuilder shout = new StringBuilder("HA");
        for (int i = 0; i < extra; i++) shout.append('A');
        if (shoutT > 0.5f) shout.append('!');
        if (shoutT > 0.6f) shout.append('!');

        // It lands: scale punches in hard and settles, and the word shakes
        // with decay.
        float pulse = (float) Math.exp(-shoutT * 9);
        // Scale starts at 23 × 2.3 = 52.9 and settles toward 23 as pulse decays.
        float cell = 23 * (1 + 1.3f * pulse);
        // Shake amplitude decays from 3.15 toward a floor of 0.55 pixels.
        float shake = (float) Math.exp(-shoutT * 2.2f) * 2.6f + 0.55f;
        float sx = cx + Mth.sin(t * 71) * shake;
        float sy = baseBy - 9 + Mth.sin(t * 59 + 1) * shake * 0.7f;
        // Half the word's width at base size plus 26 pixels, which sets the streaks' travel span.
        float half = width(shout.toString(), 23) / 2f + 26;

        // Horizontal streaks across and behind the word, recycling for the
        // whole of the shout.
        for (int i = 0; i < 9; i++) {
            // Each streak's progress cycles from 0 to 1 about 2.4 times a second, with a per-index
            // phase. hash(i, 4) and hash(i, 5) fix its length and height, so each streak keeps its
            // traits between frames.
            float p = Mth.frac(shoutT * 2.4f + hash(i, 3));
            float len = 14 + hash(i, 4) * 34;
            float lx = cx - half - 30 + p * (half * 2 + 60);
            float ly = baseBy - 21 + hash(i, 5) * 24;
            // Alpha follows sin(πp), peaking at half opacity in mid-flight and scaled by fade;
            // streaks below 7 are skipped.
            int a = (int) (255 * fade * Mth.sin(p * Mth.PI) * 0.5f);
            if (a > 6) {
                // A one-pixel-tall bar with the alpha packed into the top byte of the ARGB colour.
                gg.fill((int) lx, (int) ly, (int) (lx + len), (int) ly + 1, (a << 24) | 0x9fe6ff);
            }
        }
        // Draws the batched streaks now, before the word changes the colour and blend state.
        gg.flush();
        RenderSystem.enableBlend();
        float flicker = 0.8f + 0.2f * Mth.sin(t * 14);
        // The flicker keeps the shout's glow moving after the landing pulse has died out.
        word(gg, shout.toString(), sx, sy, cell, fade, 1.25f * flicker + pulse * 1.5f, pulse);
    }

    /**
     * Draws a word centred on ({@code x},{@code y}): an additive blue glow, the
     * letters themselves, and an additive white flash on top.
     */
    private static void word(GuiGraphics gg, String s, float x, float y, float cell, float a, float glow, float halo) {
        // Skips words that are effectively invisible, which also skips the state changes below.
        if (a <= 0.01f) return;
        float w = width(s, cell);
        // Scales the 128-pixel cell to the requested height; x0 is the left edge of the centred
        // word.
        float scale = cell / CELL_H;
        float x0 = x - w / 2f;
        PoseStack pose = gg.pose();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // The glow pass is additive and tinted through the shader colour, with alpha a × glow ×
        // 0.75 clamped to 1.
        gg.setColor(0.20f, 0.66f, 1.0f, Mth.clamp(a * glow * 0.75f, 0, 1));
        float px = x0;
        for (int i = 0; i < s.length(); i++) {
            cell(gg, pose, GLOW, s.charAt(i), px, y - cell / 2f, scale);
            // Steps by the condensed advance instead of the cell width, so neighbouring cells
            // overlap.
            px += advance(s.charAt(i), cell);
        }
        // Normal blend for the letters themselves.
        RenderSystem.defaultBlendFunc();
        gg.setColor(1, 1, 1, a);
        px = x0;
        for (int i = 0; i < s.length(); i++) {
            cell(gg, pose, LETTERS, s.charAt(i), px, y - cell / 2f, scale);
            px += advance(s.charAt(i), cell);
        }
        // Additive white pass while the flash lasts.
        if (halo > 0.05f) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            gg.setColor(1, 1, 1, Mth.clamp(a * halo, 0, 1));
            px = x0;
            for (int i = 0; i < s.length(); i++) {
                cell(gg, pose, LETTERS, s.charAt(i), px, y - cell / 2f, scale);
                px += advance(s.charAt(i), cell);
            }
            RenderSystem.defaultBlendFunc();
        }
        // Restore the default colour for whatever draws next.
        gg.setColor(1, 1, 1, 1);
    }

    private static void cell(GuiGraphics gg, PoseStack pose, ResourceLocation sheet, char c, float x, float y, float scale) {
        // Unknown characters draw nothing here but still take an advance in word.
        int idx = ORDER.indexOf(c);
        if (idx < 0) return;
        pose.pushPose();
        // Shift left by the cell's side margin so the letters sit on their advances.
        pose.translate(x - 9 * scale, y, 0);
        pose.scale(scale, scale, 1);
        // Blits one cell out of a texture CELL_W × ORDER.length() wide.
        gg.blit(sheet, 0, 0, CELL_W, CELL_H,
                idx * CELL_W, 0, CELL_W, CELL_H, CELL_W * ORDER.length(), CELL_H);
        pose.popPose();
    }

    /** The condensed advance of one letter: the caps pack, so the word tightens. */
    private static float advance(char c, float cell) {
        // At cell 15, a letter advances 8.4 and an exclamation mark 5.4.
        return cell * (c == '!' ? 0.36f : 0.56f);
    }

    private static float width(String s, float cell) {
        float w = 0;
        for (int i = 0; i < s.length(); i++) w += advance(s.charAt(i), cell);
        return w;
    }

    private static float ease(float x) {
        x = Mth.clamp(x, 0, 1);
        // Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends.
        return x * x * (3 - 2 * x);
    }

    private static float hash(int i, int s) {
        // A repeatable pseudo-random fraction in [0, 1) for each pair of index and seed.
        return Mth.frac(Mth.sin(i * 12.9898f + s * 78.233f) * 43758.5453f);
    }
}
