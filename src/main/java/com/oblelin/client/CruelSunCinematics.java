/*
 * The local player's view of a Cruel Sun. tick, once a client tick, reads the live suns in
 * CruelSunVisuals.ACTIVE: the player's own charging sun pulls a detached camera back (castZoom),
 * widens the view and makes it tremble; a blast near the player kicks the view, shakes it and
 * flashes. Pull, view and darkness ease toward their targets each tick, and the frame readers
 * blend the last two ticks by the partial tick. drawOverlay darkens and tints the screen during the
 * charge and paints the flash, unless screenEffects is off.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.CruelSunShape;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class CruelSunCinematics {
    /** Pull-back at full charge and castZoom 1, in blocks. */
    private static final float BACK = 6.0F;
    /** View widening at full charge and at the blast, in degrees. */
    private static final float CHARGE_FOV = 10.0F;
    private static final float BLAST_FOV = 15.0F;

    private static final int PULL = 0, FOV = 1, DARK = 2, SHAKE = 3, FLASH = 4;
    private static final float[] LAST = new float[5];
    private static final float[] NOW = new float[5];
    private static int clock;

    private CruelSunCinematics() {}

    public static void tick() {
        clock++;
        System.arraycopy(NOW, 0, LAST, 0, NOW.length);
        float[] goal = new float[5];
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null) {
            for (CruelSunEntity sun : new ArrayList<>(CruelSunVisuals.ACTIVE)) {
                if (sun.isRemoved() || sun.level() != me.level()) continue;
                int phase = sun.getPhase();
                if (phase == CruelSunShape.PHASE_CHARGE && sun.getOwner() == me) {
                    float p = sun.getPhaseProgress(0.0F);
                    float swell = p * p * (3.0F - 2.0F * p);
                    goal[PULL] = Math.max(goal[PULL], swell);
                    goal[FOV] = Math.max(goal[FOV], CHARGE_FOV * swell);
                    goal[DARK] = Math.max(goal[DARK], 0.6F * swell);
                    goal[SHAKE] = Math.max(goal[SHAKE], 0.35F * swell);
                } else if (phase == CruelSunShape.PHASE_BLAST) {
                    float range = Math.max(8.0F, sun.getBlastRadius() * 2.5F);
                    float close = Mth.clamp(1.0F - (float) me.position().distanceTo(sun.position()) / range, 0.0F, 1.0F);
                    float bt = sun.getPhaseTicks(0.0F);
                    float left = 1.0F - CruelSunShape.blastFade(bt);
                    goal[FOV] = Math.max(goal[FOV], BLAST_FOV * left * close);
                    goal[SHAKE] = Math.max(goal[SHAKE], 1.5F * left * close);
                    goal[FLASH] = Math.max(goal[FLASH], close * Mth.clamp(1.0F - bt / 8.0F, 0.0F, 1.0F));
                }
            }
        }
        for (int i = 0; i < NOW.length; i++) {
            // The flash and shake follow at once; pull, view and darkness ease over a few ticks.
            NOW[i] = i >= SHAKE ? goal[i] : NOW[i] + (goal[i] - NOW[i]) * 0.2F;
            if (Math.abs(NOW[i]) < 1.0E-4F) NOW[i] = 0.0F;
        }
    }

    private static float at(int i, float partial) {
        return Mth.lerp(partial, LAST[i], NOW[i]);
    }

    /** Degrees added to the field of view. */
    public static float fov(float partial) {
        return at(FOV, partial) * Comfort.fovEffects();
    }

    /** Blocks added to a detached camera's distance. */
    public static float pullBack(float partial) {
        return at(PULL, partial) * BACK * (float) ClientConfig.castZoom();
    }

    /** Yaw, pitch and roll to add, or null when still. */
    public static float[] angles(float partial) {
        float amp = at(SHAKE, partial) * (float) ClientConfig.screenShake() * Comfort.distortion();
        if (amp < 0.002F) return null;
        float t = clock + partial;
        return new float[]{amp * Mth.sin(t * 2.3F), amp * Mth.sin(t * 3.1F + 1.0F), amp * 0.6F * Mth.sin(t * 1.7F + 2.0F)};
    }

    /** The darkening and warm tint of the charge, then the blast flash. */
    public static void drawOverlay(GuiGraphics graphics, float partial) {
        if (!ClientConfig.screenEffects() || Minecraft.getInstance().options.hideGui) return;
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        float dark = at(DARK, partial) * Comfort.darkness();
        if (dark > 0.01F) {
            graphics.fill(0, 0, w, h, (int) (dark * 110) << 24 | 0x1A0600);
            int band = h / 3;
            graphics.fillGradient(0, 0, w, band, (int) (dark * 130) << 24 | 0xFF5A00, 0x00FF5A00);
            graphics.fillGradient(0, h - band, w, h, 0x00FF5A00, (int) (dark * 130) << 24 | 0xFF5A00);
        }
        float flash = at(FLASH, partial);
        if (flash > 0.01F && !Comfort.flashesHidden()) {
            graphics.fill(0, 0, w, h, (int) (Math.min(1.0F, flash) * 230) << 24 | 0xFFF2D0);
        }
    }
}
