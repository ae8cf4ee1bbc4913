/*
 * Draws the geppo card HUD from GeppoClient's static state: a seal picture, a ring of jump
 * segments, a time ring, a banner with the seconds left, and a big jump count in the middle.
 * render works out the slide-in, hold and slide-out from the charge's start and finish ticks, and
 * the pop after an own kick from its use tick. It then moves and scales the pose stack once, so
 * every draw helper works in the card's own 120 by 80 pixel space. The ring pixel lists are built
 * once and cached, the segments once per jump total. Text comes from a small glyph sheet tinted
 * through the shader colour, which each helper resets to white afterwards.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Geppo seal-card HUD.
 */
public final class GeppoHud {

    /**
     * All card pictures and the glyph sheet are resolved under the mod's own texture folder.
     */
    private static final ResourceLocation SEAL = texture("seal");
    private static final ResourceLocation SEAL_SPENT = texture("seal_spent");
    private static final ResourceLocation BANNER = texture("banner");
    private static final ResourceLocation BANNER_SPENT = texture("banner_spent");
    private static final ResourceLocation GLYPHS = texture("glyphs");

    private static ResourceLocation texture(String name) {
        return ObleLinCommon.id("textures/gui/geppo/" + name + ".png");
    }

    private GeppoHud() {}

    // ===== Layout =====

    private static final int WIDTH = 120;

    private static final int HEIGHT = 80;

    /**
     * The centre of both rings and of the big number, in card pixels.
     */
    private static final int CENTRE_X = 60;

    private static final int CENTRE_Y = 35;

    /** The card's size with scale 1.0; the option multiplies from here. */
    private static final float BASE_SCALE = 0.70f;

    // ===== Animation timing =====

    private static final int HOLD = 26;
    /**
     * All timings are in game ticks: the card slides in or out over SLIDE, waits HOLD after the
     * charge ends, and the kick pop lasts POP. A show share at or below SHOWN_ABOVE_SHARE skips
     * drawing.
     */
    private static final int SLIDE = 7;
    private static final float POP = 8f;
    private static final float SHOWN_ABOVE_SHARE = 0.001f;

    // ===== Jump segments =====

    private static final float SEGMENT_RING_INNER = 17f;

    /**
     * Segment pixels lie between radii 17 and 21.2. Pixels within SEGMENT_LIGHT_BAND of the inner
     * edge get the light shade, and those within SEGMENT_SHADE_BAND of the outer edge get the dark
     * one.
     */
    private static final float SEGMENT_RING_OUTER = 21.2f;

    private static final float SEGMENT_GAP_DEGREES = 14f;
    private static final float SEGMENT_LIGHT_BAND = 1.2f;
    private static final float SEGMENT_SHADE_BAND = 1.0f;

    // ===== Time ring =====

    private static final float TIME_RING_INNER = 26.6f;

    private static final float TIME_RING_OUTER = 28.4f;

    /**
     * Only has to reach past the outer radius 28.4 so the scan covers the whole time ring.
     */
    private static final int RING_SEARCH_RADIUS = 30;

    /**
     * Below a fifth of the window left, the time ring turns to the warning colour.
     */
    private static final float LOW_TIME_SHARE = 0.20f;

    // ===== Banner =====

    private static final int BANNER_LEFT = 24;

    /**
     * The seconds are right-aligned against the banner's right end, less the inset.
     */
    private static final int BANNER_TOP = 66;

    private static final int BANNER_WIDTH = 72;

    private static final int BANNER_TEXT_INSET = 7;

    private static final int BANNER_SECONDS_INSET = 6;

    // ===== Glyph sheet =====

    /** Characters the HUD draws, in sheet order: digits, then "GEPO". */
    private static final String GLYPH_ORDER = "0123456789GEPO";

    /**
     * Glyphs sit in 6-pixel cells on the sheet and in text, each 5 by 7 pixels, which leaves a
     * 1-pixel gap.
     */
    private static final int GLYPH_CELL_WIDTH = 6;
    private static final int GLYPH_WIDTH = 5;
    private static final int GLYPH_HEIGHT = 7;

    /** Pixel size of the glyph sheet. */
    private static final int GLYPH_SHEET_WIDTH = 96;
    private static final int GLYPH_SHEET_HEIGHT = 16;

    /**
     * The small s is a separate 4 by 5 picture at the sheet's left edge, 8 pixels down.
     */
    private static final int SMALL_S_V = 8;
    private static final int SMALL_S_WIDTH = 4;
    private static final int SMALL_S_HEIGHT = 5;

    private static final int BIG_NUMBER_SIZE = 3;
    private static final int BIG_NUMBER_TOP = 25;

    /**
     * Colours are plain RGB; color adds the alpha at draw time.
     */
    private static final int OUTLINE = 0x00030714;

    // ===== Colour =====

    private static final int LIME_LIGHT = 0x00E8FF46;
    private static final int LIME = 0x00BEDE00;
    private static final int LIME_SHADE = 0x00709600;
    private static final int GHOST = 0x00162C5A;
    private static final int GHOST_EDGE = 0x0024427E;
    private static final int TIME_LIT = 0x00C8E0FA;
    private static final int TIME_LOW = 0x00FF9A8A;
    private static final int SPENT_RED = 0x00E64646;
    private static final int WHITE = 0x00FFFFFF;
    private static final int SECONDS_COLOUR = 0x00FFE8A0;

    private static final int SECONDS_SPENT_COLOUR = 0x00FFC8C8;

    /** The banner word is pure white. */
    private static final int BANNER_WORD_COLOUR = WHITE;

    /**
     * band is 0 for the inner light edge, 1 for the middle and 2 for the outer shade.
     */
    private record SegmentPixel(int x, int y, int segmentIndex, int band) {}

    /**
     * share is the pixel's angle clockwise from the top as a fraction of a full turn, from 0 to
     * under 1.
     */
    private record RingPixel(int x, int y, float share) {}

    /**
     * Segment layouts are keyed by jump total, since the slice size depends on it.
     */
    private static final Map<Integer, List<SegmentPixel>> SEGMENTS_BY_TOTAL = new HashMap<>();
    private static List<RingPixel> timeRing;

    /** Draws the card for this frame: slides in on cast, holds after the charge ends, then slides out. */
    public static void render(GuiGraphics graphics, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.options.hideGui) return;
        // Nothing shows until a first charge has started.
        if (!ClientConfig.geppoHud() || GeppoClient.startedAt == Long.MIN_VALUE) return;

        long now = minecraft.level.getGameTime();
        float time = (now - GeppoClient.startedAt) + partial;

        // show rises from 0 to 1 over SLIDE ticks after the start; 3.5 ticks in gives 0.5.
        float show = Mth.clamp(time / SLIDE, 0f, 1f);
        if (!GeppoClient.active() || GeppoClient.jumps() <= 0) {
            // With no finish time from this charge the card is hidden outright. Otherwise it stays
            // full for HOLD ticks after the finish, then shrinks over SLIDE ticks: finished at
            // 100, it is halved at 129.5.
            if (GeppoClient.finishedAt == Long.MIN_VALUE || GeppoClient.finishedAt < GeppoClient.startedAt) return;
            show *= 1f - Mth.clamp((time - (GeppoClient.finishedAt - GeppoClient.startedAt) - HOLD) / SLIDE, 0f, 1f);
        }
        if (show <= SHOWN_ABOVE_SHARE) return;
        // Quadratic ease-out: show 0.5 gives 0.75, so the slide moves fast at first and settles.
        float ease = 1f - (1f - show) * (1f - show);

        boolean left = ClientConfig.geppoHudLeft();
        float scale = (float) ClientConfig.geppoHudScale() * BASE_SCALE;
        int jumps = GeppoClient.jumps();

        int total = Math.max(1, GeppoClient.total());
        // used goes from 0 at the kick to 1 POP ticks later; usedNow also needs the kick to belong
        // to this charge.
        float used = Mth.clamp((time - (GeppoClient.usedAt - GeppoClient.startedAt)) / POP, 0f, 1f);
        boolean usedNow = GeppoClient.usedAt != Long.MIN_VALUE && used < 1f
                && GeppoClient.usedAt >= GeppoClient.startedAt;
        boolean spent = jumps <= 0;

        float width = WIDTH * scale;
        float x = left ? 5f : graphics.guiWidth() - 5 - width;
        // The card is centred vertically on 40% of the screen height.
        float y = graphics.guiHeight() * 0.40f - HEIGHT * scale / 2f;

        // While hidden, the card is pushed off its own side of the screen by its width plus 12.
        float slide = (1f - ease) * (width + 12f) * (left ? -1 : 1);
        // The shake runs only during the first half of the pop, and its amplitude falls linearly
        // to 0 at used 0.5.
        float shakeX = usedNow && used < 0.5f ? Mth.sin(time * 3.1f) * (1f - used * 2f) * 1.6f * scale : 0f;
        float shakeY = usedNow && used < 0.5f ? Mth.sin(time * 4.7f + 1f) * (1f - used * 2f) * 1.2f * scale : 0f;
        // Opacity reaches 1 at show 0.625, before the slide finishes.
        float alpha = Math.min(1f, show * 1.6f);

        float timeShare = Mth.clamp(
                (float) GeppoClient.ticksLeft(minecraft.level) / Math.max(1, GeppoClient.window()), 0f, 1f);
        // Rounds up to whole seconds: 21 ticks give 2, 20 give 1, 0 give 0.
        int secondsLeft = (GeppoClient.ticksLeft(minecraft.level) + 19) / 20;

        RenderSystem.enableBlend();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Translating and then scaling lets all helpers below draw in unscaled card pixels.
        pose.translate(x + slide + shakeX, y + shakeY, 0f);
        pose.scale(scale, scale, 1f);

        // Draws back to front: the seal, the segments and time ring, the banner over them, then
        // the number and banner text.
        drawPicture(graphics, spent ? SEAL_SPENT : SEAL, alpha);
        drawSegments(graphics, alpha, jumps, total, used, usedNow);
        drawTimeRing(graphics, alpha, timeShare, spent);
        drawPicture(graphics, spent ? BANNER_SPENT : BANNER, alpha);
        drawNumber(graphics, alpha, jumps, used, usedNow, spent, time);
        drawBannerText(graphics, alpha, secondsLeft, spent);

        pose.popPose();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    // ===== Pictures =====

    /**
     * Draws a whole 120×80 card picture. The blit gives the sheet's pixel size outright,
     * so the picture is not read as a 256×256 texture.
     */
    private static void drawPicture(GuiGraphics graphics, ResourceLocation picture, float alpha) {
        // The picture is tinted only by alpha, and the reset afterwards leaves the next draw
        // starting from plain white.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.blit(picture, 0, 0, WIDTH, HEIGHT,
                0f, 0f, WIDTH, HEIGHT, WIDTH, HEIGHT);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    // ===== Segments and time =====

    /**
     * Lit segments for the jumps left; right after a kick they flash toward white,
     * and the segment just used fades from white to its empty colour.
     */
    private static void drawSegments(GuiGraphics graphics, float alpha,
                                     int jumps, int total, float used, boolean usedNow) {
        float flash = usedNow ? 1f - used : 0f;
        for (SegmentPixel pixel : segmentsFor(total)) {
            int rgb;
            // Segments below the jump count are lit; the rest, including the one just used, are
            // dim.
            if (pixel.segmentIndex < jumps) {
                int lime = pixel.band == 0 ? LIME_LIGHT
                         : pixel.band == 2 ? LIME_SHADE : LIME;
                // Right after a kick, lit segments lean up to 45% toward white.
                rgb = mix(lime, WHITE, flash * 0.45f);
            } else {
                rgb = pixel.band == 2 ? GHOST_EDGE : GHOST;
                // Only the just-used slot flashes, fading from white back to its dim colour as
                // flash falls to 0.
                if (usedNow && pixel.segmentIndex == GeppoClient.usedSlot)
                    rgb = mix(rgb, WHITE, flash);
            }
            graphics.fill(pixel.x, pixel.y, pixel.x + 1, pixel.y + 1, color(rgb, alpha));
        }
    }

    /**
     * The time ring, drawn pixel by pixel clockwise from the top up to the share of the window left;
     * red when spent, warning colour when time runs low.
     */
    private static void drawTimeRing(GuiGraphics graphics, float alpha,
                                     float timeShare, boolean spent) {
        int rgb = spent ? SPENT_RED
                : timeShare < LOW_TIME_SHARE ? TIME_LOW : TIME_LIT;
        int colour = color(rgb, alpha);
        for (RingPixel pixel : timeRing()) {
            // Pixels from the top, clockwise, up to the share of time left stay lit, so the arc
            // shrinks back toward the top as time runs out.
            if (pixel.share <= timeShare)
                graphics.fill(pixel.x, pixel.y, pixel.x + 1, pixel.y + 1, colour);
        }
    }

    // ===== The number =====

    /**
     * The number in the middle. Right after a kick the old number sinks and fades out,
     * while the new one pops in enlarged and settles; when spent it bobs gently.
     */
    private static void drawNumber(GuiGraphics graphics, float alpha,
                                   int jumps, float used, boolean usedNow, boolean spent, float time) {
        int body = spent ? SPENT_RED : BANNER_WORD_COLOUR;

        if (usedNow) {
            // The old count, one more than now, sinks up to 14 pixels along a squared curve while
            // fading out.
            float fall = used * used;
            drawBigNumber(graphics, Integer.toString(jumps + 1),
                    BIG_NUMBER_TOP + fall * 14f, 1f, alpha * (1f - used), body);
            // The new count starts at 1.5 times the size and 8 pixels higher, then settles as used
            // reaches 1; its alpha reaches 1 by used 0.25.
            float pop = 1f + 0.5f * (1f - used) * (1f - used);
            drawBigNumber(graphics, Integer.toString(jumps),
                    BIG_NUMBER_TOP - (1f - used) * (1f - used) * 8f, pop,
                    alpha * Math.min(1f, used * 3f + 0.25f), body);
        } else {
            float bounce = spent ? Mth.sin(time * 1.3f) * 0.8f : 0f;
            drawBigNumber(graphics, Integer.toString(jumps), BIG_NUMBER_TOP + bounce, 1f, alpha, body);
        }
    }

    /** Draws a centred, outlined big number, scaled by {@code pop}. */
    private static void drawBigNumber(GuiGraphics graphics, String text, float top, float pop,
                                      float alpha, int rgb) {
        // Near-invisible numbers are skipped, which also saves nine text draws each.
        if (alpha <= 0.02f) return;
        float size = BIG_NUMBER_SIZE * pop;
        // Width is the cells times size, minus the trailing gap: one digit at size 3 is (6 - 1) ×
        // 3 = 15, so left is 60 - 7.5 = 52.5.
        float textWidth = (text.length() * GLYPH_CELL_WIDTH - 1) * size;
        float left = CENTRE_X - textWidth / 2f;
        // Moves up by half the height gained from pop, so the number grows about its middle: pop
        // 1.5 moves it 0.5 × 7 × 3 / 2 = 5.25 up.
        float topOfPopped = top - (pop - 1f) * GLYPH_HEIGHT * BIG_NUMBER_SIZE / 2f;

        // Dark outline drawn in eight directions so the number reads on the card.
        int[][] outlineSteps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1},
                {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int[] step : outlineSteps)
            drawText(graphics, text, left + step[0], topOfPopped + step[1], size, OUTLINE, alpha);

        // The body goes last, over the eight outline copies.
        drawText(graphics, text, left, topOfPopped, size, rgb, alpha);
    }

    // ===== Banner =====

    /** The banner text: the word on the left, the seconds left with a small "s" on the right. */
    private static void drawBannerText(GuiGraphics graphics, float alpha,
                                       int secondsLeft, boolean spent) {
        float textTop = BANNER_TOP + 2f;

        drawText(graphics, "GEPPO", BANNER_LEFT + BANNER_TEXT_INSET, textTop, 1f,
                BANNER_WORD_COLOUR, alpha);

        String seconds = Integer.toString(Math.max(0, secondsLeft));
        int secondsColour = spent ? SECONDS_SPENT_COLOUR : SECONDS_COLOUR;
        // The small s ends BANNER_SECONDS_INSET before the banner's right end, at 24 + 72 - 6 - 4
        // = 86. The digits end one pixel to its left, so "12" starts at 86 - 1 - 11 = 74.
        float smallSLeft = BANNER_LEFT + BANNER_WIDTH - BANNER_SECONDS_INSET - SMALL_S_WIDTH;
        float secondsLeftEdge = smallSLeft - 1f - (seconds.length() * GLYPH_CELL_WIDTH - 1);
        drawText(graphics, seconds, secondsLeftEdge, textTop, 1f, secondsColour, alpha);
        // Lowered by the height difference of 2 so the small s sits on the digits' baseline.
        drawSmallS(graphics, smallSLeft, textTop + (GLYPH_HEIGHT - SMALL_S_HEIGHT), secondsColour, alpha);
    }

    /** Draws text from the glyph sheet; characters not on the sheet are skipped but keep their cell. */
    private static void drawText(GuiGraphics graphics, String text, float left, float top,
                                 float size, int rgb, float alpha) {
        PoseStack pose = graphics.pose();
        // The sheet is tinted through the shader colour, so one sheet serves every colour.
        RenderSystem.setShaderColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, alpha);
        pose.pushPose();
        pose.translate(left, top, 0f);
        pose.scale(size, size, 1f);
        for (int index = 0; index < text.length(); index++) {
            // The cell index still advances for a skipped character, which leaves a blank cell.
            int glyphIndex = GLYPH_ORDER.indexOf(text.charAt(index));
            if (glyphIndex < 0) continue;
            // The text index picks the place in the text and the glyph index picks the source
            // column. The sheet's real size is passed so texture coordinates are not worked out
            // for a 256 by 256 texture.
            graphics.blit(GLYPHS, index * GLYPH_CELL_WIDTH, 0, GLYPH_WIDTH, GLYPH_HEIGHT,
                    glyphIndex * GLYPH_CELL_WIDTH, 0f, GLYPH_WIDTH, GLYPH_HEIGHT,
                    GLYPH_SHEET_WIDTH, GLYPH_SHEET_HEIGHT);
        }
        pose.popPose();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static void drawSmallS(GuiGraphics graphics, float left, float top, int rgb, float alpha) {
        PoseStack pose = graphics.pose();
        RenderSystem.setShaderColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, alpha);
        pose.pushPose();
        pose.translate(left, top, 0f);
        graphics.blit(GLYPHS, 0, 0, SMALL_S_WIDTH, SMALL_S_HEIGHT,
                0f, SMALL_S_V, SMALL_S_WIDTH, SMALL_S_HEIGHT,
                GLYPH_SHEET_WIDTH, GLYPH_SHEET_HEIGHT);
        pose.popPose();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    // ===== Segment geometry =====

    private static List<SegmentPixel> segmentsFor(int total) {
        // Each total is built once on first use and reused on every later frame.
        return SEGMENTS_BY_TOTAL.computeIfAbsent(total, GeppoHud::buildSegments);
    }

    private static List<SegmentPixel> buildSegments(int total) {
        List<SegmentPixel> pixels = new ArrayList<>();
        // Each jump gets an equal slice of 360 degrees, for example 120 for 3 jumps.
        float share = 360f / total;
        int radius = Mth.ceil(SEGMENT_RING_OUTER);
        for (int pixelY = CENTRE_Y - radius; pixelY <= CENTRE_Y + radius; pixelY++) {
            for (int pixelX = CENTRE_X - radius; pixelX <= CENTRE_X + radius; pixelX++) {
                float distance = (float) Math.hypot(pixelX - CENTRE_X, pixelY - CENTRE_Y);
                if (distance < SEGMENT_RING_INNER || distance > SEGMENT_RING_OUTER) continue;
                // Screen y grows downward, so atan2 gives -90 at the top and rises clockwise.
                // Shifting values below -90 by a full turn gives one range from -90 to 270 that
                // starts at the top.
                float angle = (float) Math.toDegrees(Math.atan2(pixelY - CENTRE_Y, pixelX - CENTRE_X));
                if (angle < -90f) angle += 360f;
                for (int segmentIndex = 0; segmentIndex < total; segmentIndex++) {
                    // Half the gap is cut from each end of the slice; for 3 jumps, segment 0 spans
                    // -83 to 23 degrees. Pixels in a gap match no segment and are never drawn.
                    float start = -90f + segmentIndex * share + SEGMENT_GAP_DEGREES / 2f;
                    float end = -90f + (segmentIndex + 1) * share - SEGMENT_GAP_DEGREES / 2f;
                    if (angle >= start && angle <= end) {
                        // For example, a pixel at distance 17.5 is below 18.2 and gets band 0; one
                        // at 20.5 is above 20.2 and gets band 2.
                        int band = distance < SEGMENT_RING_INNER + SEGMENT_LIGHT_BAND ? 0
                                 : distance > SEGMENT_RING_OUTER - SEGMENT_SHADE_BAND ? 2 : 1;
                        pixels.add(new SegmentPixel(pixelX, pixelY, segmentIndex, band));
                        break;
                    }
                }
            }
        }
        return pixels;
    }

    private static List<RingPixel> timeRing() {
        if (timeRing == null) {
            List<RingPixel> pixels = new ArrayList<>();
            for (int pixelY = CENTRE_Y - RING_SEARCH_RADIUS; pixelY <= CENTRE_Y + RING_SEARCH_RADIUS; pixelY++) {
                for (int pixelX = CENTRE_X - RING_SEARCH_RADIUS; pixelX <= CENTRE_X + RING_SEARCH_RADIUS; pixelX++) {
                    float distance = (float) Math.hypot(pixelX - CENTRE_X, pixelY - CENTRE_Y);
                    if (distance < TIME_RING_INNER || distance > TIME_RING_OUTER) continue;
                    // Adding 90 puts 0 at the top, going clockwise; after wrapping negatives,
                    // share runs from 0 to under 1.
                    float angle = (float) Math.toDegrees(Math.atan2(pixelY - CENTRE_Y, pixelX - CENTRE_X)) + 90f;
                    if (angle < 0f) angle += 360f;
                    pixels.add(new RingPixel(pixelX, pixelY, angle / 360f));
                }
            }
            timeRing = pixels;
        }
        return timeRing;
    }

    // ===== Colour =====

    private static int mix(int first, int second, float towardSecond) {
        // Blends each channel linearly and rounds it: 0 and 255 at 0.5 give 128.
        float share = Mth.clamp(towardSecond, 0f, 1f);
        int red = Math.round(((first >> 16) & 0xFF) * (1f - share) + ((second >> 16) & 0xFF) * share);
        int green = Math.round(((first >> 8) & 0xFF) * (1f - share) + ((second >> 8) & 0xFF) * share);
        int blue = Math.round((first & 0xFF) * (1f - share) + (second & 0xFF) * share);
        return (red << 16) | (green << 8) | blue;
    }

    private static int color(int rgb, float alpha) {
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 0xFF);
        // Below alpha 6 out of 255 the pixel is drawn fully transparent; otherwise the alpha goes
        // in the top byte over the RGB.
        return a < 6 ? 0 : (a << 24) | rgb;
    }
}
