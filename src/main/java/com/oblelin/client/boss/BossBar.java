/*
 * Draws Mahoraga's boss panel from public static fields that other code sets. tick must run once
 * per game tick to advance fade, the damage trail and the hurt, heal and crack timers. render
 * blends those tick values with the partial tick every frame. The panel is laid out in units of a
 * 1080-high screen and scaled to the GUI height.
 */
package com.oblelin.client.boss;

import com.oblelin.boss.MahoragaView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Mahoraga's boss bar, drawn every frame from the static state the fight sets here: health, phase, notches
 * and seals.
 */
public final class BossBar {
    /** Where the blade starts, in panel units. */
    private static final float BLADE_X = 232F;

    /**
     * render feeds it notches and time each frame and reads the ring click, wheel pulse and wheel
     * turn back from it.
     */
    private static final MahoragaView wheel = new MahoragaView();

    private static final float BLADE_Y = 48F;

    private static final float BLADE_W = 640F;

    private static final float WIDTH = 880F;

    private static final float HURT_TICKS = 9F;

    public static boolean shown;
    /** How much HP is left, 0 to 1. */
    public static float health = 1F;
    /** Current fight phase; each new phase cracks the blade further. */
    public static int phase = 1;
    public static boolean enraged;
    /** Notches shown on the wheel. */
    public static int notches;
    /** How many of the three seals are drawn torn. */
    public static int seals = 1;
    /** Boss bars drawn above this one; read and cleared on each render. */
    public static int others;

    private static float fade;
    private static float fadeBefore;
    private static float trail = 1F;
    private static float trailBefore = 1F;
    private static float before = 1F;
    private static int ticks;
    /**
     * These tick stamps start far in the past so hurt, heal and crack effects are already spent on
     * the first frame.
     */
    private static int hurtAt = -1000;
    private static int healedAt = -1000;
    private static int crackedAt = -1000;
    private static int cracks = 1;

    private BossBar() {
    }

    /** Back to a blank, faded-out bar. */
    public static void reset() {
        shown = false;
        health = 1F;
        phase = 1;
        enraged = false;
        notches = 0;
        before = 1F;
        trailBefore = 1F;
        trail = 1F;
        cracks = 1;
        crackedAt = -1000;
        healedAt = -1000;
        hurtAt = -1000;
    }

    /**
     * Fade rises 0.1 a tick while shown and falls 0.08 while hidden, so the panel takes 10 ticks
     * to appear and 13 to vanish. A health change beyond 0.0005 stamps a hurt or a heal, and a
     * heal snaps the trail up. Twelve ticks after the last hurt the trail shrinks by max(0.004,
     * gap × 0.16) per tick. For example, trail 1 over health 0.5 drops 0.08, then 0.0672. The
     * crack stamp fires only on the tick phase first exceeds the last seen value.
     */
    public static void tick() {
        ticks++;
        fadeBefore = fade;
        fade = Mth.clamp(fade + (shown ? 0.1F : -0.08F), 0F, 1F);

        trailBefore = trail;
        if (health < before - 0.0005F) hurtAt = ticks;
        else if (health > before + 0.0005F) {
            healedAt = ticks;
            trail = health;
        }

        before = health;
        if (trail > health && ticks - hurtAt > 12) trail = Math.max(health, trail - Math.max(0.004F, (trail - health) * 0.16F));
        else if (trail < health) trail = health;

        if (phase > cracks) crackedAt = ticks;
        cracks = phase;
    }

    /**
     * Gives 0 when faded out or the GUI is hidden. At a scaled height of 270 it gives ceil(180 ×
     * 270 / 1080 × 0.92) = ceil(41.4) = 42.
     */
    public static int bottom() {
        Minecraft minecraft = Minecraft.getInstance();
        return fade <= 0.01F || minecraft.options.hideGui ? 0
            : Mth.ceil(180F * minecraft.getWindow().getGuiScaledHeight() / 1080F * 0.92F);
    }

    public static void render(GuiGraphics graphics, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        // others is consumed here, so the stack count must be set again before every render.
        int above = others;
        others = 0;
        // The warning is drawn before the fade check, so it shows even while the panel is hidden.
        BossWarning.render(graphics, partial);
        float f = Mth.lerp(partial, fadeBefore, fade);
        if (f <= 0.01F || minecraft.options.hideGui) return;
        float t = ticks + partial;
        wheel.notches(notches, t);
        float scale = graphics.guiHeight() / 1080F * 0.92F;
        // hurt falls from 1 to 0 over 9 ticks after a hit, and crack over 16 ticks after a new
        // phase. Their squares drive a wobble of up to 19 panel units.
        float hurt = Math.max(0F, 1F - (t - hurtAt) / HURT_TICKS);
        float crack = Math.max(0F, 1F - (t - crackedAt) / 16F);
        float rock = hurt * hurt * 5F + crack * crack * 14F;
        float alpha = f;

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // The panel slides down from 40 units above as fade rises. It also shifts down 19 unscaled
        // GUI pixels for each bar drawn above it.
        pose.translate(graphics.guiWidth() / 2F + Mth.sin(t * 3.3F) * rock * scale,
            (10F - (1F - f) * 40F + Mth.cos(t * 4.1F) * rock * 0.6F) * scale + above * 19F,
            0F);
        pose.scale(scale, scale, 1F);
        pose.translate(-WIDTH / 2F, 0F, 0F);

        float pulse = wheel.click(t);
        if (pulse > 0) Paint.turned(graphics, "bar_ring", 84F, 84F, 0.9F + (1F - pulse) * 0.9F, 0F, Paint.GOLD, alpha * pulse);
        Paint.turned(graphics, "bar_wheel", 84F, 84F, 1F * wheel.wheelPulse(t), wheel.wheelTurn(t) + t * (enraged ? 0.9F : 0.25F), 0xFFFFFF, alpha);

        Paint.sprite(graphics, "bar_hilt", BLADE_X - 110F, BLADE_Y, 1F, 0xFFFFFF, alpha);
        Paint.sprite(graphics, "bar_frame", BLADE_X, BLADE_Y, 1F, 0xFFFFFF, alpha);

        // The trail strip covers health to trail in red, then the body covers 0 to health, so only
        // the lost part stays red. The body fades from pale green over 14 ticks after a heal, or
        // pulses warm while enraged.
        float remainder = Mth.lerp(partial, trailBefore, trail);
        float drawn = Mth.clamp(health, 0F, 1F);
        if (remainder > drawn) Paint.part(graphics, "bar_fill", BLADE_X, BLADE_Y, 1F, 1F, drawn, remainder, 0xFF4A2E, alpha * 0.9F);
        float heal = Math.max(0F, 1F - (t - healedAt) / 14F);
        int body = enraged ? mix(0xFFF4E6, 0xFFB68A, 0.5F + 0.5F * Mth.sin(t * 0.45F))
            : mix(0xFFFFFF, 0xC8FFD8, heal);
        Paint.part(graphics, "bar_fill", BLADE_X, BLADE_Y, 1F, 1F, 0F, drawn, body, alpha);
        if (hurt > 0) Paint.part(graphics, "bar_fill", BLADE_X, BLADE_Y, 1F, 1F, 0F, drawn, 0xFFFFFF, alpha * hurt * 0.5F);
        if (drawn > 0.004F && drawn < 0.996F) {
            Paint.sprite(graphics, "bar_glint", BLADE_X + BLADE_W * drawn - 12F, BLADE_Y, 1F, 0xFFFFFF, alpha * (0.6F + 0.4F * hurt));
        }

        if (phase >= 2) Paint.sprite(graphics, "bar_crack_1", BLADE_X, BLADE_Y, 1F, 0xFFFFFF, alpha);
        if (phase >= 3) Paint.sprite(graphics, "bar_crack_2", BLADE_X, BLADE_Y, 1F, 0xFFFFFF, alpha);

        if (crack > 0) Paint.turned(graphics, "burst", 488F, 84F, 0.7F + (1F - crack) * 0.9F, t * 2F, 0xFFFFFF, alpha * crack * 0.7F);
        if (heal > 0) Paint.turned(graphics, "burst", BLADE_X + BLADE_W * drawn, 84F, 0.5F + (1F - heal) * 0.6F, -t * 2F, 0xD8FFE4, alpha * heal * 0.6F);

        if (enraged) {
            // Draws one flame per twentieth of health, at least two, spread across the filled
            // length. Each flame picks frame 0 to 5 by time and index, and the last one is 0.3
            // larger.
            int strokes = Math.max(2, (int) (drawn * 20F));
            for (int i = 0; i < strokes; i++) {
                float x = BLADE_X + 4F + i * (BLADE_W * drawn - 30F) / Math.max(1, strokes - 1);
                int frame = Math.floorMod((int) (t * 0.8F) + i * 2, 6);
                float size = 0.46F + 0.1F * Mth.sin(i * 5.3F) + (i == strokes - 1 ? 0.3F : 0F);
                Paint.sprite(graphics, "flame_" + frame, x - 36F * size + 14F, 68F - 104F * size, size, 0xFFFFFF, alpha * 0.92F);
            }
        }

        Paint.turned(graphics, "bar_face", 84F, 84F, 1F + hurt * 0.05F, 0F, 0xFFFFFF, alpha);
        for (int i = 0; i < 3; i++) {
            Paint.sprite(graphics, i < seals ? "bar_seal_torn" : "bar_seal", 140F + i * 28F, 114F + Mth.sin(t * 0.09F + i) * 1.5F, 1F, 0xFFFFFF, alpha);
        }

        String mahoraga = Component.translatable("boss.hyper_n_hieis_shenanigans.mahoraga.bar_name").getString().toUpperCase();
        // Six offset copies in a dark colour form an outline before the light text is drawn on
        // top.
        for (float[] halo : new float[][]{{-1.6F, 0F}, {1.6F, 0F}, {0F, -1.6F}, {0F, 1.6F}, {1.2F, 1.2F}, {-1.2F, 1.2F}}) {
            Paint.brush(graphics, mahoraga, 256F + halo[0], 12F + halo[1], 26F, 0x0C0A0E, alpha * 0.9F, 1F);
        }
        Paint.brush(graphics, mahoraga, 256F, 12F, 26F, 0xF1E6D0, alpha, 1F);

        pose.popPose();
        graphics.flush();
    }

    /**
     * Lerps each RGB channel on its own and drops alpha, with p clamped to 0..1. For example,
     * mix(0xFFFFFF, 0xC8FFD8, 1) gives 0xC8FFD8.
     */
    private static int mix(int a, int b, float p) {
        p = Mth.clamp(p, 0F, 1F);
        int r = (int) Mth.lerp(p, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(p, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(p, a & 255, b & 255);
        return (r << 16) | (g << 8) | bl;
    }
}
