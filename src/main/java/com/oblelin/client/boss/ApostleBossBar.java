/*
 * Draws a replacement boss bar for bosses whose name carries the Apostle key. The bar has a frame,
 * two wells that drain toward a centre disc, a lagging damage trail, a hurt flash and a pulsing
 * glow. Per-boss animation memory lives in one static map keyed by the boss event's id, and each
 * draw first prunes stale entries, then advances that boss's trail and hurt time before painting.
 * Every image comes from one 256 by 96 atlas, and shader colour is reset to opaque white after
 * each tinted pass so later GUI drawing is unaffected.
 */
package com.oblelin.client.boss;

import com.oblelin.ObleLinCommon;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Apostle's custom boss bar, drawn from {@code apostle_bar.png} in place of the vanilla one.
 */
public final class ApostleBossBar {
    private static final ResourceLocation TEXTURE = ObleLinCommon.id("textures/gui/apostle_bar.png");
    private static final int ATLAS_WIDTH = 256;
    private static final int ATLAS_HEIGHT = 96;

    private static final int BAR_WIDTH = 200;
    private static final int FRAME_HEIGHT = 8;
    private static final int WELL_TOP = 2;
    private static final int WELL_ROWS = 4;
    /**
     * The wells span these atlas columns inclusive, which are also their x offsets inside the bar:
     * 2 to 86 on the left and 113 to 197 on the right, 85 pixels each.
     */
    private static final int LEFT_WELL_OUTER = 2;
    private static final int LEFT_WELL_INNER = 86;
    private static final int RIGHT_WELL_INNER = 113;
    private static final int RIGHT_WELL_OUTER = 197;

    private static final int FILL_V = 10;
    private static final int TRAIL_V = 16;
    private static final int FLASH_V = 22;

    private static final int DISC_U = 0, DISC_V = 28, DISC_SIZE = 22;
    private static final int CORONA_U = 24, CORONA_V = 28, CORONA_SIZE = 40;
    private static final int FLARE_U = 64, FLARE_V = 28, FLARE_SIZE = 40;

    private static final int VANILLA_BAR_WIDTH = 182;
    private static final int FRAME_DROP = 13;
    private static final int NAME_DROP = 0;
    /** Vertical spacing of stacked bars. */
    private static final int ROW_HEIGHT = 42;

    private static final long FORGET_AFTER_MILLIS = 10_000L;

    private static final long TRAIL_WAIT_MILLIS = 600L;
    private static final float TRAIL_SPEED_SHARE = 2.4f;
    private static final float TRAIL_SLOWEST_PER_SECOND = 0.08f;
    private static final long FLASH_MILLIS = 220L;

    private static final float NEAR_DEATH_SHARE = 0.25f;
    private static final float CORONA_PULSE_PER_SECOND = 1.6f;
    private static final float FLARE_PULSE_PER_SECOND = 5f;

    private static final int NAME_COLOUR = 0xFFECCEB0;

    private ApostleBossBar() {
    }

    /** Per-boss animation memory, forgotten when the boss has not been drawn for a while. */
    private static final class State {
        float trail = 1f;
        float lastHealth = 1f;
        long hurtAt;
        long lastFrameAt;
    }

    /**
     * Private, so only draw and clearForNewSession touch it; an entry is created on a boss id's
     * first draw.
     */
    private static final Map<java.util.UUID, State> STATES = new HashMap<>();

    /** Total height of one stacked bar, for the restack shift. */
    public static int rowHeight() {
        return ROW_HEIGHT;
    }

    /** True if the bar's name is a translatable with the Apostle bar-name key. */
    public static boolean isApostleBar(LerpingBossEvent bossEvent) {
        return bossEvent.getName().getContents() instanceof TranslatableContents translatable
                && "bar.hyper_n_hieis_shenanigans.apostle".equals(translatable.getKey());
    }

    /** Draws one bar centred on the vanilla bar's position; {@code vanillaY} shifts it down when stacked. */
    public static void draw(GuiGraphics graphics, LerpingBossEvent bossEvent, int vanillaX, int vanillaY) {
        long now = Util.getMillis();
        float health = Mth.clamp(bossEvent.getProgress(), 0f, 1f);

        // Forget bosses that have not been drawn for a while.
        STATES.values().removeIf(old -> old.lastFrameAt != 0 && now - old.lastFrameAt > FORGET_AFTER_MILLIS);
        // Pruning runs before this lookup and skips entries whose lastFrameAt is still 0. The boss
        // being drawn refreshes its own time in updateTrail, so a bar drawn every frame keeps its
        // entry.
        State state = STATES.computeIfAbsent(bossEvent.getId(), id -> new State());
        updateTrail(state, health, now);

        // 91 is half the vanilla bar's 182 pixels, so the 200-wide bar shares the vanilla centre
        // and starts at vanillaX - 9.
        int left = vanillaX + 91 - BAR_WIDTH / 2;
        int frameTop = vanillaY + FRAME_DROP;

        int centreX = left + BAR_WIDTH / 2;
        int centreY = frameTop + FRAME_HEIGHT / 2;

        // Taking the clock modulo 100 seconds keeps the sine input small. At 1.6 and 5 pulses a
        // second, 100 seconds is a whole number of cycles, so the wrap shows no jump.
        float seconds = (now % 100_000L) / 1000f;
        boolean nearDeath = health <= NEAR_DEATH_SHARE;
        // Flash is 1 at the moment of a hit and falls linearly to 0 after 220 ms, for example 0.5
        // at 110 ms.
        float flash = Math.max(0f, 1f - (now - state.hurtAt) / (float) FLASH_MILLIS);

        RenderSystem.enableBlend();

        drawCorona(graphics, centreX, centreY, seconds, nearDeath, flash);

        graphics.blit(TEXTURE, left, frameTop, 0, 0, BAR_WIDTH, FRAME_HEIGHT,
                ATLAS_WIDTH, ATLAS_HEIGHT);

        // The trail goes down first and the current fill is drawn over it, so only the span
        // between health and trail shows the trail strip. The flash strip then tints the fill at
        // up to 60% opacity.
        drawHalves(graphics, left, frameTop, TRAIL_V, state.trail, 1f);
        drawHalves(graphics, left, frameTop, FILL_V, health, 1f);
        if (flash > 0f) {
            drawHalves(graphics, left, frameTop, FLASH_V, health, flash * 0.6f);
        }

        // The centre disc jolts a pixel sideways while the hurt flash is strong.
        int shake = flash > 0.5f ? 1 : 0;
        // Flash exceeds 0.5 only during the first 110 ms after a hit, so the disc sits one pixel
        // right for that span.
        graphics.blit(TEXTURE, centreX - DISC_SIZE / 2 + shake, centreY - DISC_SIZE / 2,
                DISC_U, DISC_V, DISC_SIZE, DISC_SIZE, ATLAS_WIDTH, ATLAS_HEIGHT);

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        drawName(graphics, bossEvent, centreX, vanillaY + NAME_DROP - 9);
    }

    /**
     * Frame time is capped at 0.25 s so a pause cannot collapse the trail in one step, and it is 0
     * on a boss's first frame. A drop of more than 0.0005 counts as a hit and restarts the wait,
     * while a rise pulls the trail up at once. After 600 ms without a hit the trail shrinks by
     * max(0.08, gap × 2.4) per second. For example, trail 1 over health 0.6 at 60 frames a second
     * moves about 0.016 on the first step, and it never goes below health.
     */
    private static void updateTrail(State state, float health, long now) {
        float secondsSinceFrame = state.lastFrameAt == 0 ? 0f : Math.min(0.25f, (now - state.lastFrameAt) / 1000f);
        state.lastFrameAt = now;

        if (health < state.lastHealth - 0.0005f) {
            state.hurtAt = now;
        }
        state.lastHealth = health;

        if (state.trail < health) {
            state.trail = health;
        } else if (state.trail > health && now - state.hurtAt > TRAIL_WAIT_MILLIS) {
            float gap = state.trail - health;
            float step = Math.max(TRAIL_SLOWEST_PER_SECOND, gap * TRAIL_SPEED_SHARE) * secondsSinceFrame;
            state.trail = Math.max(health, state.trail - step);
        }
    }

    /**
     * Keeps kept = round(85 × share) columns on each side, anchored at the inner edges so the bar
     * drains from the outer ends toward the disc. Share 0.5 gives kept 43, with the left run
     * covering columns 44 to 86 and the right run 113 to 155. Atlas u equals the screen offset, so
     * each strip lines up with the frame.
     */
    private static void drawHalves(GuiGraphics graphics, int left, int frameTop,
                                   int stripV, float share, float alpha) {
        if (share <= 0f || alpha <= 0f) {
            return;
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        int wellWidth = LEFT_WELL_INNER - LEFT_WELL_OUTER + 1;
        int kept = Math.round(wellWidth * share);
        if (kept > 0) {
            int leftStart = LEFT_WELL_INNER - kept + 1;
            graphics.blit(TEXTURE, left + leftStart, frameTop + WELL_TOP, leftStart, stripV,
                    kept, WELL_ROWS, ATLAS_WIDTH, ATLAS_HEIGHT);
            graphics.blit(TEXTURE, left + RIGHT_WELL_INNER, frameTop + WELL_TOP,
                    RIGHT_WELL_INNER, stripV, Math.min(kept, wellWidth),
                    WELL_ROWS, ATLAS_WIDTH, ATLAS_HEIGHT);
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Above a quarter health the corona pulses 1.6 times a second at alpha 0.55 to 0.9. At or
     * below it the flare pulses 5 times a second at 0.65 to 1. A hurt flash adds up to 0.4,
     * clamped to 1, and both 40-pixel sprites are centred on the disc.
     */
    private static void drawCorona(GuiGraphics graphics, int centreX, int centreY,
                                   float seconds, boolean nearDeath, float flash) {
        float pulseSpeed = nearDeath ? FLARE_PULSE_PER_SECOND : CORONA_PULSE_PER_SECOND;
        float pulse = 0.5f + 0.5f * Mth.sin(seconds * pulseSpeed * (float) (Math.PI * 2));
        float alpha = Mth.clamp((nearDeath ? 0.65f : 0.55f) + 0.35f * pulse + flash * 0.4f, 0f, 1f);

        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        int half = CORONA_SIZE / 2;
        if (nearDeath) {
            graphics.blit(TEXTURE, centreX - half, centreY - half, FLARE_U, FLARE_V,
                    FLARE_SIZE, FLARE_SIZE, ATLAS_WIDTH, ATLAS_HEIGHT);
        } else {
            graphics.blit(TEXTURE, centreX - half, centreY - half, CORONA_U, CORONA_V,
                    CORONA_SIZE, CORONA_SIZE, ATLAS_WIDTH, ATLAS_HEIGHT);
        }
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * When the name is a translatable whose first argument is a Component, that argument is shown
     * instead of the whole translated text. The text is upper-cased with the root locale and
     * centred on centreX with a drop shadow.
     */
    private static void drawName(GuiGraphics graphics, LerpingBossEvent bossEvent, int centreX, int top) {
        Component name = bossEvent.getName();
        if (name.getContents() instanceof TranslatableContents translatable
                && translatable.getArgs().length > 0
                && translatable.getArgs()[0] instanceof Component shownName) {
            name = shownName;
        }
        String text = name.getString().toUpperCase(Locale.ROOT);
        int textWidth = Minecraft.getInstance().font.width(text);

        graphics.drawString(Minecraft.getInstance().font, text, centreX - textWidth / 2, top, NAME_COLOUR, true);
    }

    /** Drops all per-boss memory so a new session does not inherit old trails and flashes. */
    public static void clearForNewSession() {
        STATES.clear();
    }
}
