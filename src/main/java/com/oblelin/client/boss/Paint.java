/*
 * Paint draws the boss page with flat blended textured quads, built up into sprites cut from one
 * sheet, lettering cut from a painted alphabet sheet, strips along a path, and pixel-snapped font
 * text. Sprite and letter layouts are loaded lazily from two JSON resources by load() on the first
 * call that needs them, into static maps and sizes shared by every later call. Every textured draw
 * ends in quad(), which writes four vertices into the buffer for FlatLayers.blended(texture) under
 * the current pose. Text falls back to the game font at size / 7 whenever the alphabet lacks a
 * letter, so widths and drawing stay consistent.
 */
package com.oblelin.client.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.render.FlatLayers;
import com.oblelin.client.render.VertexHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** The page's painterly vocabulary: flat quads, textured ribbons, sprites and lettering. */
public final class Paint {
    public static final ResourceLocation PAGE =
            ObleLinCommon.id("textures/gui/mahoraga/page.png");
    public static final ResourceLocation PANEL =
            ObleLinCommon.id("textures/gui/mahoraga/panel.png");
    public static final ResourceLocation ROPE =
            ObleLinCommon.id("textures/gui/mahoraga/rope.png");
    private static final ResourceLocation SPRITES =
            ObleLinCommon.id("textures/gui/mahoraga/sprites.png");
    /** The painted alphabet sheet the brushed lettering is drawn from. */
    private static final ResourceLocation LETTERS =
            ObleLinCommon.id("textures/gui/mahoraga/letters.png");

    /**
     * Colours are 24-bit RGB with no alpha byte, because the draw methods OR in or split off their
     * own alpha.
     */
    public static final int INK = 0x1B1616;
    public static final int RED = 0xB3261E;
    public static final int PAPER = 0xE9DFC3;
    public static final int PALE = 0xF4EEDC;
    public static final int GOLD = 0xF2D24B;

    /**
     * Sprite name to {x, y, width, height} in sheet pixels; null until load() runs, which also
     * marks loading as done.
     */
    private static Map<String, int[]> sprites;
    /**
     * Sheet size in pixels, used to turn pixel boxes into 0-1 UVs; it stays 1 if the sheet JSON
     * cannot be read.
     */
    private static float sheetWidth = 1;
    private static float sheetHeight = 1;

    /** Each letter's position on the sheet plus how far the pen moves past it. */
    private static Map<Character, float[]> letters;
    private static float lettersWidth = 1;
    private static float lettersHeight = 1;
    /**
     * Size of one letter cell on the alphabet sheet, in sheet pixels; every letter is cut as a
     * cell of this size.
     */
    private static float cellWidth;
    private static float cellHeight;
    /**
     * Cap height in sheet pixels, so a letter drawn at size s is scaled by s / cap; the capTop and
     * capLeft offsets place the cap's top-left corner at the pen position.
     */
    private static float cap = 1;
    private static float capTop;
    private static float capLeft;
    /**
     * Pen advance for a space, per unit of size.
     */
    private static float space;

    private Paint() {
    }

    /**
     * Runs once: the maps are created before reading, so a missing or unreadable JSON leaves them
     * empty and is not retried. Letter keys use only their first character, so a later key with
     * the same first character replaces the earlier one.
     */
    private static void load() {
        if (sprites != null) return;
        sprites = new HashMap<>();
        letters = new HashMap<>();

        JsonObject sheet = read("textures/gui/mahoraga/sprites.json");
        if (sheet != null) {
            final JsonArray size = sheet.getAsJsonArray("size");
            sheetWidth = size.get(0).getAsFloat();
            sheetHeight = size.get(1).getAsFloat();
            for (Map.Entry<String, JsonElement> entry
                    : sheet.getAsJsonObject("sprites").entrySet()) {
                final JsonArray box = entry.getValue().getAsJsonArray();
                sprites.put(entry.getKey(), new int[]{box.get(0).getAsInt(),
                        box.get(1).getAsInt(), box.get(2).getAsInt(), box.get(3).getAsInt()});
            }
        }

        JsonObject alphabet = read("textures/gui/mahoraga/letters.json");
        if (alphabet != null) {
            final JsonArray cell = alphabet.getAsJsonArray("cell");
            cellWidth = cell.get(0).getAsFloat();
            cellHeight = cell.get(1).getAsFloat();
            cap = alphabet.get("cap").getAsFloat();
            capTop = alphabet.get("top").getAsFloat();
            capLeft = alphabet.get("left").getAsFloat();
            space = alphabet.get("space").getAsFloat();
            float width = 0;
            float height = 0;
            for (Map.Entry<String, JsonElement> entry
                    : alphabet.getAsJsonObject("letters").entrySet()) {
                final JsonArray at = entry.getValue().getAsJsonArray();
                letters.put(entry.getKey().charAt(0), new float[]{at.get(0).getAsFloat(),
                        at.get(1).getAsFloat(), at.get(2).getAsFloat()});
                // The letter sheet's size is not given, so it is taken as the furthest cell edge;
                // with cells 16 wide and the last one at x 240, the width is 256.
                width = Math.max(width, at.get(0).getAsFloat() + cellWidth);
                height = Math.max(height, at.get(1).getAsFloat() + cellHeight);
            }
            lettersWidth = width;
            lettersHeight = height;
        }
    }

    /**
     * Any failure, whether a missing resource, bad JSON or a non-object root, is logged and
     * reported as null, and load() then skips that sheet.
     */
    private static JsonObject read(String path) {
        try (Reader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(ObleLinCommon.id(path)).openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            ObleLinCommon.LOGGER.error("could not read {}: {}", path, e.toString());
            return null;
        }
    }

    /**
     * Draws a flat textured quad tinted by {@code rgb}, faded by {@code alpha}. UVs are in 0-1.
     */
    public static void quad(GuiGraphics g, ResourceLocation texture, float x, float y,
            float w, float h, float u0, float v0, float u1, float v1, int rgb, float alpha) {
        // Alpha 0.5 becomes 127; a fully faded or zero-sized quad writes no vertices.
        final int a = (int) (Mth.clamp(alpha, 0, 1) * 255);
        if (a <= 0 || w == 0 || h == 0) return;
        final int red = rgb >> 16 & 0xFF;
        final int green = rgb >> 8 & 0xFF;
        final int blue = rgb & 0xFF;

        final PoseStack.Pose pose = g.pose().last();
        final VertexConsumer out = g.bufferSource().getBuffer(FlatLayers.blended(texture));
        // Vertices go top-left, bottom-left, bottom-right, top-right, matching the corner order
        // ribbon() uses for each segment.
        VertexHelper.flat(out, pose, x, y, 0, u0, v0, red, green, blue, a);
        VertexHelper.flat(out, pose, x, y + h, 0, u0, v1, red, green, blue, a);
        VertexHelper.flat(out, pose, x + w, y + h, 0, u1, v1, red, green, blue, a);
        VertexHelper.flat(out, pose, x + w, y, 0, u1, v0, red, green, blue, a);
    }

    /**
     * Draws a textured strip of the given width along the points. Each point's side offset
     * follows the direction between its neighbours, and the texture repeats every
     * {@code tile} units along the path.
     */
    public static void ribbon(GuiGraphics g, ResourceLocation texture, float[] xs, float[] ys,
            float width, float tile, int rgb, float alpha) {
        // Only xs.length is read, so ys must be at least as long; paths shorter than two points
        // draw nothing.
        final int a = (int) (Mth.clamp(alpha, 0, 1) * 255);
        final int count = xs.length;
        if (a <= 0 || count < 2) return;

        final int red = rgb >> 16 & 0xFF;
        final int green = rgb >> 8 & 0xFF;
        final int blue = rgb & 0xFF;
        final float[] normalX = new float[count];
        final float[] normalY = new float[count];
        final float[] along = new float[count];

        for (int i = 0; i < count; i++) {
            // Ends use a one-sided difference and inner points a central one, so each point's
            // offset follows the direction through both of its neighbours.
            final int before = Math.max(0, i - 1);
            final int after = Math.min(count - 1, i + 1);
            final float dx = xs[after] - xs[before];
            final float dy = ys[after] - ys[before];
            // The floor stops a division by zero when the neighbours coincide; the offset then
            // shrinks to nearly nothing and the strip pinches at that point.
            final float length = Math.max(1.0e-4F, Mth.sqrt(dx * dx + dy * dy));
            // The offset is the direction turned a quarter and scaled to half the width; from
            // (0,0) to (10,0) with width 4 it is (0, 2).
            normalX[i] = -dy / length * width / 2;
            normalY[i] = dx / length * width / 2;
            if (i > 0) {
                final float gap = xs[i] - xs[i - 1];
                final float rise = ys[i] - ys[i - 1];
                // V grows by distance over tile; a 10-unit segment with tile 5 adds 2, so the
                // texture runs twice along it.
                along[i] = along[i - 1] + Mth.sqrt(gap * gap + rise * rise) / tile;
            }
        }

        final PoseStack.Pose pose = g.pose().last();
        final VertexConsumer out = g.bufferSource().getBuffer(FlatLayers.blended(texture));
        for (int i = 0; i < count - 1; i++) {
            // U is 0 on the +offset side and 1 on the other side, so the texture runs across the
            // strip and V runs along it.
            VertexHelper.flat(out, pose, xs[i] + normalX[i], ys[i] + normalY[i],
                    0, 0, along[i], red, green, blue, a);
            VertexHelper.flat(out, pose, xs[i] - normalX[i], ys[i] - normalY[i],
                    0, 1, along[i], red, green, blue, a);
            VertexHelper.flat(out, pose, xs[i + 1] - normalX[i + 1], ys[i + 1] - normalY[i + 1],
                    0, 1, along[i + 1], red, green, blue, a);
            VertexHelper.flat(out, pose, xs[i + 1] + normalX[i + 1], ys[i + 1] + normalY[i + 1],
                    0, 0, along[i + 1], red, green, blue, a);
        }
    }

    /** A flat coloured rectangle in GUI units, allowing fractional position and size. */
    public static void fill(GuiGraphics g, float x, float y, float w, float h, int rgb, float alpha) {
        final int a = (int) (Mth.clamp(alpha, 0, 1) * 255);
        if (a <= 0) return;
        g.pose().pushPose();
        // GuiGraphics.fill takes whole numbers, so a unit square is filled under a translate and
        // scale to allow fractional position and size.
        g.pose().translate(x, y, 0);
        g.pose().scale(w, h, 1);
        g.fill(0, 0, 1, 1, a << 24 | rgb);
        g.pose().popPose();
    }

    /** A whole texture drawn over its box in its own colours. */
    public static void picture(GuiGraphics g, ResourceLocation texture, float x, float y,
            float w, float h, float alpha) {
        quad(g, texture, x, y, w, h, 0, 0, 1, 1, 0xFFFFFF, alpha);
    }

    public static float width(String name) {
        load();
        final int[] box = sprites.get(name);
        // Unknown names measure 0, the same as an empty box.
        return box == null ? 0 : box[2];
    }

    public static float height(String name) {
        load();
        final int[] box = sprites.get(name);
        return box == null ? 0 : box[3];
    }

    public static void sprite(GuiGraphics g, String name, float x, float y, float scale,
            int rgb, float alpha) {
        part(g, name, x, y, scale, scale, 0, 1, rgb, alpha);
    }

    /** Only the horizontal slice of a sprite between the fractions {@code from} and {@code to}. */
    public static void part(GuiGraphics g, String name, float x, float y, float scaleX,
            float scaleY, float from, float to, int rgb, float alpha) {
        load();
        final int[] box = sprites.get(name);
        // An unknown name or an empty or reversed range draws nothing.
        if (box == null || to <= from) return;
        // Example: box {16, 0, 32, 8} on a 128-wide sheet with from 0.25 and to 0.75 gives u0
        // 24/128 and u1 40/128, drawn 8*scaleX right of x and 16*scaleX wide; the full height is
        // always used.
        final float u0 = (box[0] + box[2] * from) / sheetWidth;
        final float u1 = (box[0] + box[2] * to) / sheetWidth;
        quad(g, SPRITES, x + box[2] * from * scaleX, y, box[2] * (to - from) * scaleX,
                box[3] * scaleY, u0, box[1] / sheetHeight, u1, (box[1] + box[3]) / sheetHeight,
                rgb, alpha);
    }

    /** A sprite centred on {@code x,y} and turned about its centre. */
    public static void turned(GuiGraphics g, String name, float x, float y, float scale,
            float degrees, int rgb, float alpha) {
        load();
        final int[] box = sprites.get(name);
        if (box == null) return;
        final PoseStack pose = g.pose();
        pose.pushPose();
        // The rotation is applied after the translate, so it turns about x,y, and the sprite is
        // then offset by half its scaled size to centre it there.
        pose.translate(x, y, 0);
        if (degrees != 0) pose.mulPose(Axis.ZP.rotationDegrees(degrees));
        sprite(g, name, -box[2] * scale / 2, -box[3] * scale / 2, scale, rgb, alpha);
        pose.popPose();
    }

    /** True when every letter of {@code text} has a painted letter to use. */
    public static boolean brushed(String text) {
        load();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Spaces never need a letter because brush() advances them by space instead.
            if (c == ' ') continue;
            if (!letters.containsKey(Character.toUpperCase(c))
                    && !letters.containsKey(c)) return false;
        }
        // An empty alphabet fails every text, including empty or all-space text, so callers fall
        // back to the font.
        return !letters.isEmpty();
    }

    /**
     * The exact character is tried first and then its upper case, the same two lookups brushed()
     * accepts, so this is non-null for every non-space character once brushed() has passed.
     */
    private static float[] letter(char c) {
        final float[] cell = letters.get(c);
        return cell != null ? cell : letters.get(Character.toUpperCase(c));
    }

    /** {@link #brush} drawn centred on {@code centre}. Returns the width painted. */
    public static float brushCentered(GuiGraphics g, String text, float centre, float y,
            float size, int rgb, float alpha, float shown) {
        final float width = brushWidth(text, size);
        brush(g, text, centre - width / 2, y, size, rgb, alpha, shown);
        return width;
    }

    /** The painted width of {@code text}, one letter advancing the pen after another. */
    public static float brushWidth(String text, float size) {
        load();
        // The fallback uses the same size / 7 font scale as brush(), so the measured width matches
        // what brush() draws.
        if (!brushed(text)) return Minecraft.getInstance().font.width(text) * size / 7;
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            width += c == ' ' ? space * size : letter(c)[2] * size;
        }
        return width;
    }

    /**
     * Painted lettering, each letter fading in as {@code shown} goes from 0 to 1. Falls back to
     * the font when a letter has no painting. Returns the width painted.
     */
    public static float brush(GuiGraphics g, String text, float x, float y, float size,
            int rgb, float alpha, float shown) {
        load();
        if (!brushed(text)) {
            final PoseStack pose = g.pose();
            // In the fallback the whole string is drawn at once and shown has no effect.
            final float scale = size / 7;
            pose.pushPose();
            pose.translate(x, y, 0);
            pose.scale(scale, scale, 1);
            g.drawString(Minecraft.getInstance().font, text, 0, 0, colour(rgb, alpha), false);
            pose.popPose();
            return Minecraft.getInstance().font.width(text) * scale;
        }
        // Letters start one after another and overlap, each fading in over a little more than
        // two letters' share of the reveal.
        final float amount = size / cap;
        final float start = x;
        // Spaces count toward each letter's position in the reveal even though they draw nothing.
        final float each = 1 / (float) Math.max(1, text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == ' ') {
                x += space * size;
                continue;
            }
            final float[] cell = letter(c);
            // Letter i starts at shown = 0.8 * i * each and is fully shown 2.2 * each later; with
            // 5 characters each is 0.2, so letter 2 starts at 0.32 and is full at 0.76. The small
            // epsilon keeps the divisor non-zero.
            final float in = Mth.clamp((shown - i * each * 0.8F) / (each * 2.2F + 1.0e-4F),
                    0, 1);
            if (in > 0) {
                quad(g, LETTERS, x - capLeft * amount, y - capTop * amount,
                        cellWidth * amount, cellHeight * amount,
                        cell[0] / lettersWidth, cell[1] / lettersHeight,
                        (cell[0] + cellWidth) / lettersWidth,
                        (cell[1] + cellHeight) / lettersHeight,
                        rgb, alpha * in);
            }
            // The pen advances even while a letter is still hidden, so the letters keep their
            // final positions throughout the reveal.
            x += cell[2] * size;
        }
        return x - start;
    }

    /**
     * The scale type is drawn at, chosen so one font pixel covers a whole number of screen
     * pixels, about 2.6 units of {@code unit} screen pixels each.
     */
    public static float typeScale(float unit) {
        // Font pixels per screen pixel are rounded to a whole number of at least 1: unit 3 gives
        // 7.8, rounded to 8, so the scale is 8 / 3; unit 0.2 gives 1, so the scale is 5.
        final float pixels = Math.max(1, Math.round(unit * 2.6F));
        return pixels / unit;
    }

    /** Draws one line of page type with its position snapped to a whole screen pixel. */
    public static void type(GuiGraphics g, FormattedCharSequence line, float x, float y,
            float unit, int rgb, float alpha) {
        final float scale = typeScale(unit);
        final PoseStack pose = g.pose();
        pose.pushPose();
        // The position is snapped on the screen-pixel grid of size 1 / unit; x 10.1 at unit 3
        // becomes 30.3, rounded to 30, giving 10.
        pose.translate(Math.round(x * unit) / unit, Math.round(y * unit) / unit, 0);
        pose.scale(scale, scale, 1);
        g.drawString(Minecraft.getInstance().font, line, 0, 0, colour(rgb, alpha), false);
        pose.popPose();
    }

    public static void type(GuiGraphics g, Component text, float x, float y, float unit,
                            int rgb, float alpha) {
        type(g, text.getVisualOrderText(), x, y, unit, rgb, alpha);
    }

    /** Wraps {@code text} to {@code width} and draws it line by line. Returns the height used. */
    public static float paragraph(GuiGraphics g, Component text, float x, float y,
            float width, float unit, int rgb, float alpha) {
        final Font font = Minecraft.getInstance().font;
        final float scale = typeScale(unit);
        final List<FormattedCharSequence> lines =
                font.split(text, Math.max(20, (int) (width / scale)));
        // The line pitch is 10.5 font pixels scaled, and the returned height is that pitch times
        // the number of lines.
        final float line = 10.5F * scale;
        for (int i = 0; i < lines.size(); i++) {
            type(g, lines.get(i), x, y + i * line, unit, rgb, alpha);
        }
        return lines.size() * line;
    }

    public static float typeWidth(Component text, float unit) {
        return Minecraft.getInstance().font.width(text) * typeScale(unit);
    }

    /** Folds a 0-1 alpha into a colour, never letting the alpha drop below 6. */
    public static int colour(int rgb, float alpha) {
        // Alpha 0.01 gives 2, which is raised to 6, so the colour keeps a non-zero alpha byte
        // however faint it is.
        final int a = (int) (Mth.clamp(alpha, 0, 1) * 255);
        return a < 6 ? 0x06000000 | rgb : a << 24 | rgb;
    }
}
