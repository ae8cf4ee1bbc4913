/*
 * Holds client display state for the world cut, fed by chant, cut, dim and flash calls and drawn
 * each frame by renderUnder and render. All state is static and timed in wall-clock milliseconds,
 * so each visual lapses once its calls stop. Dimming lapses after 250 ms, the chant after 700 ms
 * without a chant call, and the flash after its own duration. renderUnder draws the darkening
 * veil; render draws the flash and then the chant line. Each chant line is written letter by
 * letter, after a fading echo of the previous line. Config values and the Comfort settings scale
 * or hide each layer.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

/**
 * Client HUD for the world cut: the chant text, the screen darkening and the coloured flash.
 */
public final class WorldCutHud {

    /** The chant, one line per stage. */
    private static final String[] LINES = {"Dragon Scales.", "Repulsion.", "Paired Falling Stars."};
    /** Time in ms each line takes to write out. */
    private static final long[] WRITE_MS = {800, 650, 1000};

    /** Current chant stage; 100 is added once the chant ends without a cut. */
    private static int stage = -1;
    /**
     * Wall-clock time the current stage began or began fading; render times the write-out and the
     * fade from it.
     */
    private static long stageAt;
    /**
     * Time of the last chant call; a gap over 700 ms restarts the chant, and render fades the line
     * out after 500 ms.
     */
    private static long lastTouch;
    /**
     * Nonzero after a cut until the chant goes stale; render only uses it to skip its 1400 ms
     * staleness check.
     */
    private static long cutAt;

    /** Screen darkening, held for 250 ms after each dim call. */
    private static float dimming;
    private static long dimAt;

    /** Flash strength, decaying over flashMillis. */
    private static float flash;
    private static long flashAt;
    /**
     * Starts at 1 so drawFlash never divides by zero; flash() keeps it at 60 or more.
     */
    private static long flashMillis = 1;
    private static int flashColour = 0xFFFFFF;

    private WorldCutHud() {}

    /** Reports the current chant stage; a negative stage means the chant ended. */
    public static void chant(int reported) {
        long time = System.currentTimeMillis();
        // Example: calls every 50 ms keep the stage; after a pause over 700 ms the next call
        // starts a fresh chant and forgets the old cut.
        if (time - lastTouch > 700) {
            stage = -1;
            cutAt = 0;
        }
        lastTouch = time;
        // Repeated reports of the same stage leave stageAt alone, so the write-out keeps its
        // timing.
        if (reported != stage && reported >= 0) {
            stage = reported;
            stageAt = time;
        }
        // Chant ended without a cut: mark the current line as fading out.
        if (reported < 0 && stage >= 0 && stage < 100) {
            // Adding 100 keeps the line index readable as stage % 100; the stage < 100 test stops
            // a second addition on later negative reports.
            stage += 100;
            stageAt = time;
        }
    }

    /** The cut clears the chant stage. */
    public static void cut() {
        cutAt = System.currentTimeMillis();
        // With stage at -1, render stops drawing the chant at once.
        stage = -1;
    }

    public static void dim(float strength) {
        dimming = strength;
        // dim must be called again within each 250 ms, or renderUnder treats the darkening as
        // over.
        dimAt = System.currentTimeMillis();
    }

    public static void flash(float strength, int ticks, int colour) {
        // The player's flash setting scales the strength; too faint a flash is skipped.
        float scaled = Math.min(1.0F, strength * (float) ClientConfig.worldCutFlash());
        if (scaled <= 0.01F) {
            return;
        }
        flash = scaled;
        flashAt = System.currentTimeMillis();
        // Ticks become milliseconds at 50 ms each, with 60 ms as the floor; for example, 10 ticks
        // give 500 ms.
        flashMillis = Math.max(60, ticks * 50L);
        flashColour = colour;
    }

    /**
     * Base colour, without alpha, of the edge gradients and side strips.
     */
    private static final int DARK = 0x03000A;

    /** Darkens the screen with a faint veil and heavier edges. */
    public static void renderUnder(GuiGraphics graphics, float partial) {
        long now = System.currentTimeMillis();
        float amount = now - dimAt > 250 ? 0 : dimming * (float) ClientConfig.worldCutDarken()
                * Comfort.darkness(); // Scaled by the comfort setting.
        if (amount <= 0.01F || Minecraft.getInstance().options.hideGui) {
            return;
        }
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // Example: amount 1 gives a veil alpha of 70, a rim alpha of 150 and bands 40% of the
        // shorter side; amount 0.5 gives 35, 75 and 29%.
        int centre = (int) (amount * 70);
        graphics.fill(0, 0, w, h, centre << 24 | 0x06000C);
        int rim = (int) (amount * 150);
        int band = (int) (Math.min(w, h) * (0.18F + 0.22F * amount));
        graphics.fillGradient(0, 0, w, band, rim << 24 | DARK, 0);
        graphics.fillGradient(0, h - band, w, h, 0, rim << 24 | DARK);
        // fillGradient only runs vertically, so the sides are drawn as eased strips.
        horizontal(graphics, 0, band * 1.4F, 0, h, rim);
        // Side strips are 1.4 times the band width, so the sides reach further in than the top and
        // bottom.
        horizontal(graphics, w - band * 1.4F, w, 0, h, rim);
    }

    /** Fills a vertical band in 14 strips whose alpha rises towards the screen edge. */
    private static void horizontal(GuiGraphics graphics, float x0, float x1, int y0, int y1, int rim) {
        int strips = 14;
        // A strip starting at the left edge runs alpha from high to low, and the right strip from
        // low to high, so both are darkest at the screen edge.
        boolean reverse = x0 <= 0;
        float width = (x1 - x0) / strips;
        for (int i = 0; i < strips; i++) {
            float t = reverse ? 1 - (float) i / strips : (float) (i + 1) / strips;
            // Quadratic ease at 80% of rim: rim 150 gives 120 at the edge, and below 1 for the
            // innermost strip, which is skipped.
            int a = (int) (rim * t * t * 0.8F);
            if (a > 1) {
                // The +1 covers the gap left by truncating fractional strip bounds.
                graphics.fill((int) (x0 + i * width), y0, (int) (x0 + (i + 1) * width) + 1, y1,
                        a << 24 | DARK);
            }
        }
    }

    public static void render(GuiGraphics graphics, float partial) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // The flash is drawn first, whatever hideGui or the chant setting say.
        drawFlash(graphics, now);
        if (mc.options.hideGui || !ClientConfig.worldCutChantText()) {
            return;
        }
        // Unless a cut has happened, 1400 ms without a chant call hides the line.
        if (stage < 0 || now - lastTouch > 1400 && cutAt == 0) {
            return;
        }
        int line = stage % 100;
        boolean hush = stage >= 100;
        float since = (now - stageAt) / 1000F;
        float alpha = 1F;
        if (hush) {
            // Chant ended without a cut: the line fades out.
            alpha = 1F - Mth.clamp(since / 0.55F, 0, 1);
        } else if (now - lastTouch > 500) {
            // Between 500 and 900 ms without a chant call, alpha falls linearly from 1 to 0.
            alpha = 1F - Mth.clamp((now - lastTouch - 500) / 400F, 0, 1);
        }
        if (alpha <= 0.01F) {
            return;
        }
        // For the first 0.3 s of a new stage, the previous line is redrawn fully written and
        // fading from alpha 1 to 0.
        if (!hush && line > 0 && since < 0.3F) {
            word(graphics, LINES[line - 1], graphics.guiWidth() / 2F, graphics.guiHeight() - 104,
                    1, 1 - since / 0.3F, 0.4F, true, now);
        }
        float write = hush ? 1 : Mth.clamp((since - 0.3F) * 1000 / WRITE_MS[line], 0, 1);
        if (line > 0 && write <= 0) {
            return;
        }
        // While fading out, the colour split widens over time.
        word(graphics, LINES[line], graphics.guiWidth() / 2F, graphics.guiHeight() - 104,
                write, alpha, hush ? 1 + since * 2 : 0.3F, false, now);
    }

    /** Bold italic style of the chant letters. */
    private static final Style STYLE = Style.EMPTY.withBold(true).withItalic(true);

    /** Draws one chant line: side strokes, drifting specks and letters written out one by one. */
    private static void word(GuiGraphics graphics, String text, float cx, float cy, float write,
            float alpha, float tear, boolean severing, long now) {
        Font font = Minecraft.getInstance().font;
        // Upper-cased before measuring, so the width and glyph count match what is drawn.
        String glyphs = text.toUpperCase();
        // A newly written line starts a little larger and settles to its size.
        float swell = severing ? 0 : 1 - Math.min(1, write * 6);
        // Example: write 0 gives scale 1.6, and write 1/12 gives swell 0.5 and scale about 1.26.
        // From write 1/6 on, and always for the severing echo, the scale is 1.15.
        float scale = 1.15F + 0.45F * swell * swell;
        // Example: write 0.5 on a 10-letter line shows 5 glyphs.
        int shown = Mth.ceil(write * glyphs.length());
        // Seconds within a repeating 100-second cycle keep the float time small for the sine
        // animations.
        float t = (now % 100000) / 1000F;
        // Width of the whole line plus the 1-unit gap the glyph loop adds between letters.
        int width = font.width(Component.literal(glyphs).setStyle(STYLE)) + (glyphs.length() - 1);

        PoseStack pose = graphics.pose();
        RenderSystem.enableBlend();
        // Everything until popPose is drawn relative to the line centre, in scaled units.
        pose.pushPose();
        pose.translate(cx, cy + 8, 0);
        pose.scale(scale, scale, 1);
        int sweep = width / 2 + 5;
        for (int i = 0; i < 22; i++) { // Fading one-pixel strokes to the right, mirrored to the left.
            float along = 1 - i / 22F;
            int stroke = argb(alpha * along * 0.85F * Mth.clamp(write * 3, 0, 1),
                    mixRgb(0x5A0A2A, 0xFF2A4A, along));
            graphics.fill(sweep + i, 0, sweep + i + 1, 1, stroke);
            graphics.fill(-sweep - i - 1, 0, -sweep - i, 1, stroke);
        }
        for (int i = 0; i < 12; i++) { // Rising single-pixel specks in slowly shifting hues.
            // Each speck loops rise from 0 to 1 from its own hashed start, rising 15 units and
            // fading as it goes.
            float rise = Mth.frac(t * 0.9F + hash(i, 1));
            float dx = (hash(i, 2) - 0.5F) * (width + 10) + Mth.sin(t * 3 + i) * 1.5F;
            float dy = 3 - rise * 15;
            float[] hue = WorldCutPose.spectrum(hash(i, 3) + t * 0.1F);
            int fleck = (int) (hue[0] * 255) << 16 | (int) (hue[1] * 255) << 8 | (int) (hue[2] * 255);
            graphics.fill((int) dx, (int) dy, (int) dx + 1, (int) dy + 1,
                    argb(alpha * (1 - rise) * 0.8F * write, fleck));
        }
        float x = -width / 2F;
        for (int i = 0; i < glyphs.length() && i < shown; i++) {
            Component glyph = Component.literal(String.valueOf(glyphs.charAt(i))).setStyle(STYLE);
            float written = Mth.clamp(write * glyphs.length() - i, 0, 1); // how far this glyph is written
            float a = alpha * Mth.clamp(written * 1.6F, 0, 1);
            // Glyphs still being written sit up to 4 units lower and slide up into place; the
            // severing echo jitters ten times faster.
            float y = -4 - (1 - written) * 4
                    + (severing ? Mth.sin(t * 40 + i) * 0.6F : Mth.sin(t * 4 + i * 0.9F) * 0.6F);
            float wave = 0.5F + 0.5F * Mth.sin(t * 3.2F - i * 0.7F);
            int body = mixRgb(0xFFB8C4, 0xFFFFFF, wave);
            // The red and cyan copies sit spread units either side: tear 0.3 gives 0.75, and a
            // fading line's growing tear pushes them further apart.
            float spread = 0.6F + tear * 0.5F;
            draw(graphics, font, glyph, x - spread, y, argb(a * 0.45F, 0xFF2040));
            draw(graphics, font, glyph, x + spread, y, argb(a * 0.45F, 0x38D0FF));
            // A dark copy one unit lower acts as a shadow and is drawn before the main glyph, so
            // the glyph stays on top.
            draw(graphics, font, glyph, x, y + 1, argb(a * 0.9F, 0x2A0010));
            draw(graphics, font, glyph, x, y, argb(a, body));
            x += font.width(glyph) + 1;
        }
        pose.popPose();
        // Each push is matched by a pop, so transforms set outside this method are left as they
        // were.
        RenderSystem.disableBlend();
    }

    /** Draws one glyph at a fractional position via a pose translate. */
    private static void draw(GuiGraphics graphics, Font font, Component text, float x, float y, int color) {
        // Alpha under 8 out of 255 counts as invisible.
        if (color >>> 24 < 8) {
            return; // Nearly invisible copies are skipped.
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private static int mixRgb(int a, int b, float t) {
        // Each 8-bit channel is interpolated separately, with t clamped so results stay within the
        // two colours.
        t = Mth.clamp(t, 0, 1);
        int r = (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255);
        int g = (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255);
        int c = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | g << 8 | c;
    }

    /** Deterministic noise in [0, 1): the same value every frame for the same index and salt. */
    private static float hash(int index, int salt) {
        // The large multiplier makes the fractional part change sharply between neighbouring
        // inputs.
        return Mth.frac(Mth.sin(index * 12.9898F + salt * 78.233F) * 43758.5453F);
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..255 and placed in the top byte over rgb, which carries no alpha
        // bits of its own.
        return Mth.clamp((int) (a * 255), 0, 255) << 24 | rgb;
    }

    private static void drawFlash(GuiGraphics graphics, long now) {
        if (flash <= 0.01F) {
            return;
        }
        // Example: a 500 ms flash at 250 ms has t 0.5, giving alpha of flash times 0.125.
        float t = (float) (now - flashAt) / flashMillis;
        if (t >= 1) {
            // Zeroing the strength spares later frames the timing maths until the next flash call.
            flash = 0;
            return;
        }
        float alpha = flash * (1 - t) * (1 - t) * (1 - t); // Cubic fade-out.
        if (Comfort.flashesHidden()) {
            return; // Still counts down above; only the drawing is skipped.
        }
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                argb(alpha, flashColour));
    }
}
