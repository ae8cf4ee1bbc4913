/*
 * Builds tooltip sections and, when details are shown, trims them to a window that fits the
 * GUI-scaled screen height. The pinned leading lines are kept, and the rest is shown as a
 * scrollable slice bracketed by count markers. State is static and shared: fit records when it
 * last ran, whether it had to cut lines and the current offset. scroll reads that state to decide
 * whether a shift+wheel event belongs to the tooltip. fit must run on each build of the tooltip,
 * since a gap longer than FORGET_MILLIS resets the offset and makes scroll decline input.
 */
package com.oblelin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Keeps tooltips that outgrow the screen scrollable. The pinned lines at the top always stay in
 * place; only the lines after them scroll.
 */
public final class TooltipScroll {

    /** Lines at the start of a tooltip section that are never scrolled away. */
    public static final int TITLE_LINES = 2;

    /**
     * Pixel height per tooltip line, used to turn the scaled screen height into a line count.
     */
    private static final int LINE_HEIGHT = 9;
    /** Lines of screen height kept free around the tooltip. */
    private static final int RESERVED_LINES = 10;
    /** Never show fewer lines than this, whatever the screen size. */
    private static final int SMALLEST_WINDOW = 5;
    /** The two "more lines" markers that bracket a scrolled list. */
    private static final int INDICATOR_LINES = 2;
    /** Lines one shift+wheel click moves. */
    private static final int LINES_PER_WHEEL_STEP = 3;
    /** A tooltip untouched this long counts as newly shown, so it starts at the top again. */
    private static final long FORGET_MILLIS = 300;
    private static final int INDICATOR_COLOUR = 0x7E8496;

    /**
     * First body line shown; fit clamps it into 0..largestOffset, so scroll may push it past the
     * end and the next build pulls it back.
     */
    private static int offset;
    /**
     * Time of the last fit, shared with scroll so wheel input is only taken while a tooltip was
     * built within FORGET_MILLIS.
     */
    private static long lastBuiltMillis;
    /**
     * Whether the last fit had to cut lines; scroll ignores the wheel when this is false.
     */
    private static boolean overflowing;

    private TooltipScroll() {}

    /** Appends a tooltip section built by {@code builder}: when details are shown, cut down to fit. */
    public static void append(List<Component> lines, boolean details, int pinnedLines,
            Consumer<List<Component>> builder) {
        List<Component> built = new ArrayList<>();
        builder.accept(built);
        // Without details the section is added whole and the scroll state is not touched at all.
        lines.addAll(details ? fit(built, pinnedLines) : built);
    }

    private static List<Component> fit(List<Component> full, int pinnedLines) {
        long now = Util.getMillis();
        if (now - lastBuiltMillis > FORGET_MILLIS) {
            offset = 0;
        }
        lastBuiltMillis = now;

        // Example: a scaled height of 270 gives 30 screen lines, so 20 visible after the reserve;
        // a height of 100 gives 11, so 1 after the reserve, raised to SMALLEST_WINDOW.
        int screenLines = Minecraft.getInstance().getWindow().getGuiScaledHeight() / LINE_HEIGHT;
        int visibleLines = Math.max(SMALLEST_WINDOW, screenLines - RESERVED_LINES);

        // Clamped so a section shorter than pinnedLines is all pinned and its body is empty.
        int pinned = Math.min(pinnedLines, full.size());
        List<Component> body = full.subList(pinned, full.size());
        if (pinned + body.size() <= visibleLines) {
            overflowing = false;
            return full; // It fits: show the whole thing and leave the wheel alone.
        }
        overflowing = true;

        // The body gets what is left after the pinned lines and both markers, at least 1; both
        // markers are reserved even when only one is drawn. Example: 20 visible and 2 pinned leave
        // 16 body lines, so a 40-line body has largestOffset 24.
        int windowLines = Math.max(1, visibleLines - pinned - INDICATOR_LINES);
        int largestOffset = Math.max(0, body.size() - windowLines);
        // This clamp is the only upper bound on offset, since scroll floors it at 0 only; an
        // offset left from a longer tooltip is pulled back here too.
        offset = Math.max(0, Math.min(offset, largestOffset));

        // A new list is built because marker lines are mixed in; full itself is left as it was.
        List<Component> shown = new ArrayList<>(full.subList(0, pinned));
        if (offset > 0) {
            shown.add(indicator("tooltip.hyper_n_hieis_shenanigans.scroll.above", offset));
        }
        shown.addAll(body.subList(offset, offset + windowLines));
        // Example: 40 body lines, a window of 16 and offset 10 show an above marker with 10 and a
        // below marker with 14.
        int below = body.size() - offset - windowLines;
        if (below > 0) {
            shown.add(indicator("tooltip.hyper_n_hieis_shenanigans.scroll.below", below));
        }
        return shown;
    }

    private static Component indicator(String key, int count) {
        return Component.translatable(key, count)
                .withStyle((UnaryOperator<Style>) style -> style.withColor(TextColor.fromRgb(INDICATOR_COLOUR)).withItalic(true));
    }

    /** Scrolls the tooltip. Shift plus the wheel, and only while the tooltip is actually cut off. */
    public static boolean scroll(double wheelDelta) {
        // Same freshness test fit uses to reset the offset, so the wheel only acts on a tooltip
        // built within the last FORGET_MILLIS.
        boolean shown = Util.getMillis() - lastBuiltMillis <= FORGET_MILLIS;
        if (!shown || !overflowing || !Screen.hasShiftDown() || wheelDelta == 0.0) {
            return false;
        }
        // A positive delta lowers the offset by three lines and a negative one raises it; only the
        // lower bound is applied here, the upper one waits for the next fit. True reports that the
        // tooltip took the event.
        offset = Math.max(0, offset - (int) Math.signum(wheelDelta) * LINES_PER_WHEEL_STEP);
        return true;
    }
}
