/*
 * Draws the band that follows a swing's cut for one of three swing steps, timed by the swing's
 * elapsed seconds. Per-step tables give when the cut runs, how far the arc plane leans and which
 * angles it sweeps. drawSwingArc turns these into a tail and a tip along the arc, lays sixteen
 * points on a circle in the leaned plane, and passes them to BlackAstaStrokes.drawFlatStrip for a
 * dark pass, and again for a glow pass when glow is above zero. Step 2 is the smash, which isSmash
 * and smashLandsAtSeconds report.
 */
package com.oblelin.client.render;

import com.oblelin.client.BlackAstaPoses;
import com.oblelin.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

/**
 * The arc band that trails a swing: a dark pass, and a glow pass when there is
 * glow to show.
 */
public final class BlackAstaSwingArc {
    /**
     * Every table is indexed by the swing's step index, so only steps 0, 1 and 2 have entries; a
     * higher step throws from the array read.
     */
    private static final float[] CUT_START_SECONDS = {0.12F, 0.13F, 0.43F};
    private static final float[] CUT_END_SECONDS = {0.32F, 0.3F, 0.56F};
    /**
     * How far the arc plane tilts from the side axis toward the up axis; the smash's 90 puts the
     * side axis on up and stands its arc upright.
     */
    private static final float[] PLANE_LEAN_DEGREES = {35.0F, -35.0F, 90.0F};
    private static final float[] ARC_START_DEGREES = {-10.0F, 190.0F, -30.0F};
    /**
     * Step 1 runs from 190 back to -10, sweeping the opposite way to step 0.
     */
    private static final float[] ARC_END_DEGREES = {190.0F, -10.0F, 150.0F};
    private static final float ARC_FADE_SECONDS = 0.3F;
    private static final float TRAIL_SECONDS = 0.12F;
    private static final int ARC_POINT_COUNT = 16;
    private static final int SMASH_STEP_INDEX = 2;
    private static final float PACK_DARK_BAND_COLOUR = 0.3F;

    private BlackAstaSwingArc() {
    }

    /** Centre, axes and band radii that the arc is laid out in. */
    public record SwingSpace(float centreX, float centreY, float centreZ,
                             float sideX, float sideY, float sideZ,
                             float upX, float upY, float upZ,
                             float forwardX, float forwardY, float forwardZ,
                             float outerRadius, float innerRadius) {
    }

    /** When the smash's cut ends, in seconds. */
    public static float smashLandsAtSeconds() {
        return CUT_END_SECONDS[SMASH_STEP_INDEX];
    }

    public static boolean isSmash(BlackAstaPoses.PlayingSwing swing) {
        return swing.stepIndex() == SMASH_STEP_INDEX;
    }

    public static void drawSwingArc(PoseStack.Pose pose, MultiBufferSource buffers,
                                    BlackAstaPoses.PlayingSwing swing, SwingSpace space,
                                    float glowBrightness, int light) {
        int stepIndex = swing.stepIndex();
        float cutStart = CUT_START_SECONDS[stepIndex];
        float cutEnd = CUT_END_SECONDS[stepIndex];
        float fadeSeconds = swing.seconds() - cutEnd;
        // Nothing is drawn before the cut starts or once the fade is over; fadeSeconds stays
        // negative while the cut is still running.
        if (swing.seconds() < cutStart || fadeSeconds > ARC_FADE_SECONDS) {
            return;
        }
        float tipProgress = BlackAstaStrokes.progressBetween(swing.seconds(), cutStart, cutEnd);
        // The tail lags the tip by TRAIL_SECONDS as a share of the cut, and after the cut it
        // slides further back by the fade time while opacity falls. Example for step 0 (cut 0.12
        // to 0.32): at 0.27 s the tip is 0.75 and the tail 0.15; at 0.36 s the tip is 1, the tail
        // 0.2 and opacity about 0.87.
        float tailProgress = Math.max(0.0F, tipProgress - TRAIL_SECONDS / (cutEnd - cutStart)
                - Math.max(0.0F, fadeSeconds) / (cutEnd - cutStart));
        float opacity = 1.0F - BlackAstaStrokes.progressBetween(fadeSeconds, 0.0F, ARC_FADE_SECONDS);
        // A band shorter than 0.01 of the arc is skipped, as at the very start of the cut, where
        // tip and tail are both 0.
        if (tipProgress - tailProgress < 0.01F || opacity <= 0.0F) {
            return;
        }

        float leanRadians = PLANE_LEAN_DEGREES[stepIndex] * Mth.DEG_TO_RAD;
        // The side axis is turned toward up by the lean, and crossing it with forward gives the
        // plane normal, so drawFlatStrip lays the band's width inside the arc plane.
        float planeSideX = space.sideX() * Mth.cos(leanRadians) + space.upX() * Mth.sin(leanRadians);
        float planeSideY = space.sideY() * Mth.cos(leanRadians) + space.upY() * Mth.sin(leanRadians);
        float planeSideZ = space.sideZ() * Mth.cos(leanRadians) + space.upZ() * Mth.sin(leanRadians);
        float planeNormalX = planeSideY * space.forwardZ() - planeSideZ * space.forwardY();
        float planeNormalY = planeSideZ * space.forwardX() - planeSideX * space.forwardZ();
        float planeNormalZ = planeSideX * space.forwardY() - planeSideY * space.forwardX();

        // The strip runs along the middle of the ring between the two radii, and at the tip its
        // width is the ring's full thickness.
        float bandCentre = (space.outerRadius() + space.innerRadius()) * 0.5F;
        float bandHalfWidth = (space.outerRadius() - space.innerRadius()) * 0.5F;
        float startDegrees = ARC_START_DEGREES[stepIndex];
        float sweepDegrees = ARC_END_DEGREES[stepIndex] - startDegrees;
        BlackAstaStrokes.Path band = new BlackAstaStrokes.Path(ARC_POINT_COUNT);
        for (int pointIndex = 0; pointIndex < ARC_POINT_COUNT; pointIndex++) {
            float along = pointIndex / (float) (ARC_POINT_COUNT - 1);
            float pointProgress = Mth.lerp(along, tailProgress, tipProgress);
            // 0 degrees lies along the leaned side axis and 90 along forward.
            float radians = (startDegrees + sweepDegrees * pointProgress) * Mth.DEG_TO_RAD;
            float side = Mth.cos(radians) * bandCentre;
            float forward = Mth.sin(radians) * bandCentre;
            float pointX = space.centreX() + planeSideX * side + space.forwardX() * forward;
            float pointY = space.centreY() + planeSideY * side + space.forwardY() * forward;
            float pointZ = space.centreZ() + planeSideZ * side + space.forwardZ() * forward;
            // Width grows from 35% at the tail to full at the tip, and strength opacity times
            // along fades the tail to nothing.
            float halfWidth = bandHalfWidth * (0.35F + 0.65F * along);
            band.set(pointIndex, pointX, pointY, pointZ, halfWidth, opacity * along);
        }

        // The glow pass uses full-bright light and glowBrightness as its colour; the dark pass
        // uses the given light.
        int passes = glowBrightness > 0.0F ? 2 : 1;
        for (int pass = 0; pass < passes; pass++) {
            boolean glowPass = pass == 1;
            VertexConsumer bandBuffer = buffers.getBuffer(glowPass
                    ? GlowLayers.glow(BlackAstaStrokes.STRIP_GLOW)
                    : GlowLayers.dark(BlackAstaStrokes.STRIP));
            float bandColour = glowPass ? glowBrightness : darkBandColour();
            BlackAstaStrokes.drawFlatStrip(bandBuffer, pose, band, planeNormalX, planeNormalY,
                    planeNormalZ, bandColour, glowPass, glowPass ? LightTexture.FULL_BRIGHT : light);
        }
    }

    /** Colour of the dark band: dimmed while a shader pack is on. */
    private static float darkBandColour() {
        return ShaderCompat.shadersOn() ? PACK_DARK_BAND_COLOUR : 1.0F;
    }
}
