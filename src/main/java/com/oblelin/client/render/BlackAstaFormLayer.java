/*
 * Draws the Black Asta form onto a player's model. For each named bone it finds the form, its
 * parts and the current animated part pose, moves the pose stack onto the matching player-model
 * part or book pivot, and draws that bone's textured parts, adding a full-bright glow copy when
 * allowed. The body bone also grows and draws the wings. The sword bone adds a procedural aura
 * and, during the form's first two moves, a divider blade. Aura, bolts and streams are all crossed
 * ribbons built by drawCrossedStrip, with shapes drawn from the entity id and a tick-based cycle,
 * so they hold for a few ticks and then reshape.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.BlackAstaPoses;
import com.oblelin.client.BlackAstaTracks;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.BlackAstaShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;

/**
 * Draws a player's Black Asta form parts on the player model's bones, together with the wings on the
 * body and the aura and divider blade on the held sword.
 */
public class BlackAstaFormLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Bones are drawn in this order, each inside its own push and pop, so the order only affects
     * draw order and never carries a transform from one bone to the next.
     */
    private static final String[] BONES = {"head", "horn", "body", "right_arm", "sword",
            "book", "book_cover", "book_back", "sword_in_book"};
    /**
     * Horns and wings whose animated scale is at or below this value are skipped entirely rather
     * than drawn tiny.
     */
    private static final float HIDDEN_BELOW_SCALE = 0.02F;

    private static final String DARKNESS_TEXTURE_NAME = "darkness";
    /**
     * Texture frames advance once every two ticks: age 7.9 gives frame 3.
     */
    private static final int DARKNESS_TICKS_PER_FRAME = 2;

    /**
     * Sword grip offsets within the arm's space: 0.0625 and 0.625 are one and ten sixteenths.
     */
    private static final float SWORD_HAND_X = -0.0625F;
    private static final float SWORD_HAND_Y = 0.625F;
    /**
     * Slim arms are scaled to three quarters of the normal width about the point at
     * ARM_INNER_SIDE_X.
     */
    private static final float SLIM_ARM_WIDTH_SHARE = 0.75F;
    private static final float ARM_INNER_SIDE_X = 0.0625F;

    private static final ResourceLocation SOFT_DARK =
            ObleLinCommon.id("textures/entity/black_asta/soft_dark.png");
    private static final ResourceLocation SOFT_GLOW =
            ObleLinCommon.id("textures/entity/black_asta/soft_glow.png");
    private static final ResourceLocation BOLT =
            ObleLinCommon.id("textures/entity/black_asta/bolt.png");
    private static final ResourceLocation BOLT_GLOW =
            ObleLinCommon.id("textures/entity/black_asta/bolt_glow.png");
    /**
     * The aura runs from 0.05 to 2.45, a length of 2.4, which is the 2.4F written directly into
     * the haze, bolt and divider code.
     */
    private static final float SWORD_AURA_START_Y = 0.05F;
    private static final float SWORD_AURA_END_Y = 2.45F;
    /**
     * Eight segments give nine haze points.
     */
    private static final int SWORD_AURA_SEGMENT_COUNT = 8;
    private static final float SWORD_DARK_HALF_WIDTH = 0.55F;
    private static final float SWORD_GLOW_HALF_WIDTH = 0.5F;
    /**
     * The haze plane spread along Z is 0.7 times as wide as the one spread along X.
     */
    private static final float SWORD_AURA_THIN_SIDE_SHARE = 0.7F;
    private static final float SWORD_GLOW_BRIGHTNESS = 0.85F;
    /**
     * Breathing scales the haze width between 0.92 and 1.08, with a period of about 18 ticks (2π /
     * 0.35).
     */
    private static final float SWORD_AURA_BREATH = 0.08F;
    private static final float SWORD_AURA_BREATH_SPEED = 0.35F;
    /**
     * Scaled by the lightning setting and rounded: an amount of 0.3 gives round(1.2) = 1 bolt, and
     * 0.1 gives none.
     */
    private static final int SWORD_BOLT_COUNT = 4;
    private static final float SWORD_BOLT_RESHAPE_TICKS = 3F;
    private static final int SWORD_BOLT_POINT_COUNT = 14;
    private static final float SWORD_BOLT_HALF_WIDTH = 0.045F;
    private static final float SWORD_BOLT_SIDE_OFFSET = 0.32F;
    private static final float SWORD_BOLT_JITTER = 0.08F;

    private static final ResourceLocation WHITE_STREAK =
            ObleLinCommon.id("textures/entity/black_asta/white_streak.png");
    /**
     * Charge rises linearly from 0.5 s to 3 s into move 0. In move 1 it falls from 0.3 s to 1 s.
     */
    private static final float DIVIDER_CHARGE_START = 0.5F;
    private static final float DIVIDER_CHARGE_FULL = 3F;
    private static final float DIVIDER_AFTER_CUT_FADE_START = 0.3F;
    private static final float DIVIDER_AFTER_CUT_FADE_END = 1F;
    /**
     * Stream count is 2 plus round(5 × charge): a charge of 0.5 gives 2 + round(2.5) = 5 streams.
     */
    private static final int DIVIDER_FEWEST_STREAMS = 2;
    private static final int DIVIDER_EXTRA_STREAMS = 5;
    private static final float DIVIDER_STREAM_LENGTH = 0.5F;
    private static final float DIVIDER_STREAM_SPEED = 0.06F;
    private static final float DIVIDER_STREAM_HALF_WIDTH = 0.035F;
    private static final float DIVIDER_STREAM_SPREAD = 0.09F;
    /**
     * Gather bolt count is round((2 + 5 × charge) × lightning amount), so a low lightning setting
     * can bring it to zero.
     */
    private static final int DIVIDER_FEWEST_GATHER_BOLTS = 2;
    private static final int DIVIDER_EXTRA_GATHER_BOLTS = 5;
    /**
     * Gather radius is 2.4 × (0.13 + 0.17 × random), between about 0.31 and 0.72.
     */
    private static final float DIVIDER_GATHER_NEAREST = 0.13F;
    private static final float DIVIDER_GATHER_SPREAD = 0.17F;
    private static final float DIVIDER_GATHER_RESHAPE_TICKS = 2.5F;
    private static final int DIVIDER_GATHER_POINT_COUNT = 6;

    /**
     * Fixed when the layer is built, so one layer instance serves only one arm width.
     */
    private final boolean slimArms;

    public BlackAstaFormLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                              boolean slimArms) {
        super(parent);
        this.slimArms = slimArms;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn for invisible or spectating players, or when HollowMaskLayer reports
        // the player's own first-person view.
        if (player.isInvisible() || player.isSpectator() || HollowMaskLayer.ownFirstPerson(player)) return;
        BlackAstaFormEntity form = BlackAstaLogic.formOf(player);
        BlackAstaParts parts = BlackAstaParts.get();
        // The pose is only asked for when a form exists, so partPose never receives a null form.
        BlackAstaTracks.PartPose pose = form == null ? null : BlackAstaPoses.partPose(player, form, partialTicks);
        if (form == null || parts == null || pose == null) return;

        boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
        // Glow is off in a shadow pass. That removes the glow overlays, zeroes the wings'
        // brightness and lightning, and skips the sword aura and divider blade completely.
        boolean glow = !ShaderCompat.isShadowPass();
        float brightness = GlowLayers.boost((float) ClientConfig.blackAstaGlow());
        // Same formula as animationFrameAt, computed once here for all bones.
        int frame = (int) (ageInTicks / DARKNESS_TICKS_PER_FRAME);

        for (String bone : BONES) {
            if (!isShown(bone, pose)) continue;
            poseStack.pushPose();
            placeOnBone(poseStack, player, bone, leftHanded, partialTicks, parts, pose);
            drawBoneParts(poseStack, bufferSource, parts, bone, packedLight, glow, brightness, frame);
            // Wings are drawn in body space after the body's own parts. The nested push keeps
            // growFromRoot's scale from reaching anything drawn later for this bone.
            if (bone.equals("body") && pose.wingScale() > HIDDEN_BELOW_SCALE) {
                poseStack.pushPose();
                BlackAstaWing.growFromRoot(poseStack, pose.wingScale());
                BlackAstaWing.draw(poseStack.last(), bufferSource, packedLight, ageInTicks, player.getId(),
                        glow ? brightness : 0F, glow ? (float) ClientConfig.blackAstaLightning() : 0F);
                poseStack.popPose();
            }
            // Drawn after placeOnBone has already applied the grip, turn and sword scale, so the
            // aura follows the sword's scale and swing. A width scale of 1 keeps the full aura
            // width.
            if (bone.equals("sword") && glow) {
                drawSwordAura(poseStack.last(), bufferSource, packedLight, ageInTicks, player.getId(),
                        brightness, (float) ClientConfig.blackAstaLightning(), 1F);
                float divider = calculateDividerCharge(form, partialTicks);
                if (divider > 0F) drawDividerBlade(poseStack.last(), bufferSource, packedLight,
                        ageInTicks, player.getId(), divider, brightness, (float) ClientConfig.blackAstaLightning());
            }
            poseStack.popPose();
        }
    }

    /**
     * Draws every part of a bone with its current texture animation frame, then its glow overlay at full
     * brightness when glow drawing is on.
     */
    static void drawBoneParts(PoseStack poseStack, MultiBufferSource bufferSource, BlackAstaParts parts,
            String bone, int packedLight, boolean glow, float brightness, int frame) {
        // Each part makes a solid pass and, when allowed, a glow pass over the same geometry.
        for (BlackAstaParts.Part part : parts.partsOf(bone)) {
            BlackAstaParts.PartTexture texture = part.texture();
            // Maps the shared frame counter onto this texture's own frame count: frame 10 with 4
            // frames gives 10 % 4 = 2, a progress of 0.5. Single-frame textures always get 0.
            float animationProgress = texture.frameCount() > 1
                    ? (float) (frame % texture.frameCount()) / (float) texture.frameCount() : 0F;
            // Matching is on the end of the texture path, so any texture whose file name ends in
            // darkness.png takes the first branch.
            boolean darkness = texture.texture().getPath().endsWith(DARKNESS_TEXTURE_NAME + ".png");
            RenderType solidWritingLayer = darkness
                    ? RenderType.entityCutoutNoCull(texture.texture(), true)
                    : RenderType.entityCutoutNoCull(texture.texture());
            VertexConsumer solid = bufferSource.getBuffer(solidWritingLayer);
            // The solid pass uses white colour, full alpha and the scene's light.
            BlackAstaParts.drawPart(part, poseStack.last(), solid, packedLight,
                    1F, 1F, 1F, 1F, animationProgress);

            // Skipped when glow is off, the texture has no glow, or the brightness setting is 0.
            // Otherwise the part is redrawn at full brightness, with its colour scaled by
            // brightness.
            if (glow && texture.glows() && brightness > 0F) {
                VertexConsumer glowing = bufferSource.getBuffer(GlowLayers.glow(texture.glowTexture()));
                BlackAstaParts.drawPart(part, poseStack.last(), glowing, LightTexture.FULL_BRIGHT,
                        brightness, brightness, brightness, 1F, animationProgress);
            }
        }
    }

    /** Returns the texture animation frame for the given age in ticks. */
    static int animationFrameAt(float ageInTicks) {
        // The cast truncates, so age 7.9 gives frame 3.
        return (int) (ageInTicks / DARKNESS_TICKS_PER_FRAME);
    }

    /**
     * Draws the held sword's parts and then, when glow drawing is on, the blade aura and the divider
     * blade in the current hand space.
     */
    static void drawSwordWithAura(PoseStack poseStack, MultiBufferSource bufferSource, BlackAstaParts parts,
            BlackAstaFormEntity form, int packedLight, float ageInTicks, int entityId, boolean glow,
            float brightness, float auraWidthScale, float partialTicks) {
        // The caller must already have placed the pose stack at the sword. No bone placement
        // happens here, unlike the sword path in render.
        drawBoneParts(poseStack, bufferSource, parts, "sword", packedLight, glow, brightness,
                animationFrameAt(ageInTicks));
        // The aura and divider are glow-only effects here too, matching render.
        if (!glow) return;
        float lightning = (float) ClientConfig.blackAstaLightning();
        drawSwordAura(poseStack.last(), bufferSource, packedLight, ageInTicks, entityId,
                brightness, lightning, auraWidthScale);
        float divider = calculateDividerCharge(form, partialTicks);
        if (divider > 0F) drawDividerBlade(poseStack.last(), bufferSource, packedLight, ageInTicks,
                entityId, divider, brightness, lightning);
    }

    /** Narrows the arm to the slim width while keeping its inner side in place. */
    static void narrowToSlimArm(PoseStack poseStack) {
        // The three steps scale about x = 0.0625, which stays fixed. A point at x = -0.1875 moves
        // to 0.0625 + 0.75 × (-0.25) = -0.125, so a 0.25-wide arm becomes 0.1875 wide.
        poseStack.translate(ARM_INNER_SIDE_X, 0.0F, 0.0F);
        poseStack.scale(SLIM_ARM_WIDTH_SHARE, 1.0F, 1.0F);
        poseStack.translate(-ARM_INNER_SIDE_X, 0.0F, 0.0F);
    }

    /** Moves to the hand grip, shifted inwards for slim arms. */
    static void moveToSwordGrip(PoseStack poseStack, boolean slimArms) {
        // The slim offset is half a sixteenth: the grip x is -0.0625 for normal arms and -0.03125
        // for slim ones.
        float slimGripOffset = slimArms ? 0.03125F : 0F;
        poseStack.translate(SWORD_HAND_X + slimGripOffset, SWORD_HAND_Y, 0.0F);
    }

    /**
     * The blade's aura: a dark crossed haze with jagged bolts along the blade, plus glowing copies of
     * both when the glow brightness is above zero.
     */
    private static void drawSwordAura(PoseStack.Pose pose, MultiBufferSource bufferSource, int packedLight,
                                      float ageInTicks, int entityId, float brightness, float boltAmount,
                                      float auraWidthScale) {
        // The dark haze puts its taper into alpha, so it fades out at both blade ends.
        VertexConsumer dark = bufferSource.getBuffer(GlowLayers.dark(SOFT_DARK));
        drawCrossedBladeHaze(dark, pose, SWORD_DARK_HALF_WIDTH * auraWidthScale, packedLight, 1F,
                true, ageInTicks);
        // With a lightning amount of 0 there are no bolts, though the haze is still drawn.
        int boltCount = Math.round(SWORD_BOLT_COUNT * boltAmount);
        if (boltCount > 0) {
            VertexConsumer boltDark = bufferSource.getBuffer(GlowLayers.dark(BOLT));
            for (int index = 0; index < boltCount; index++) {
                drawBladeBolt(boltDark, pose, ageInTicks, entityId, index, packedLight, 1F);
            }
        }
        // With brightness 0 only the dark layers are drawn.
        if (brightness <= 0F) return;
        VertexConsumer glow = bufferSource.getBuffer(GlowLayers.glow(SOFT_GLOW));
        // The glow haze is slightly narrower (0.5 against 0.55) and at 0.85 of the brightness. Its
        // taper goes into colour instead of alpha.
        drawCrossedBladeHaze(glow, pose, SWORD_GLOW_HALF_WIDTH * auraWidthScale, LightTexture.FULL_BRIGHT,
                brightness * SWORD_GLOW_BRIGHTNESS, false, ageInTicks);
        if (boltCount > 0) {
            VertexConsumer boltGlow = bufferSource.getBuffer(GlowLayers.glow(BOLT_GLOW));
            for (int index = 0; index < boltCount; index++) {
                // Uses the same age, entity id and index as the dark pass, so each glowing bolt is
                // computed from the same inputs as its dark twin.
                drawBladeBolt(boltGlow, pose, ageInTicks, entityId, index, LightTexture.FULL_BRIGHT, brightness);
            }
        }
    }

    /**
     * Computes the divider blade's visible charge: it builds up during move 0 and fades out after the cut
     * during move 1.
     *
     * @param form form whose current move supplies the progress
     * @param partialTicks partial tick used to read the move's progress
     * @return a visible charge from 0 to 1, or 0 outside those moves
     */
    private static float calculateDividerCharge(BlackAstaFormEntity form, float partialTicks) {
        // Time into the current move, in seconds, read at the partial tick.
        float secondsIntoMove = BlackAstaPoses.secondsIntoMove(form, partialTicks);
        if (form.getMove() == BlackAstaShape.MOVE_DIVIDER_HOLD) {
            // Example: 1.75 s into move 0 gives (1.75 - 0.5) / 2.5 = 0.5. Before 0.5 s the charge
            // is 0, and from 3 s on it is 1.
            return Mth.clamp((secondsIntoMove - DIVIDER_CHARGE_START)
                    / (DIVIDER_CHARGE_FULL - DIVIDER_CHARGE_START), 0F, 1F);
        }
        if (form.getMove() == BlackAstaShape.MOVE_DIVIDER_CUT) {
            // The charge stays full until 0.3 s after the cut. At 0.65 s decay is 0.5, so the
            // charge is 0.5, and from 1 s on it is 0.
            float decay = Mth.clamp((secondsIntoMove - DIVIDER_AFTER_CUT_FADE_START)
                    / (DIVIDER_AFTER_CUT_FADE_END - DIVIDER_AFTER_CUT_FADE_START), 0F, 1F);
            return 1F - decay;
        }
        // Any other move shows no divider blade.
        return 0F;
    }

    /**
     * Draws the divider blade: white streams running up the blade when glow is on, and bolts gathering
     * in towards the blade, both growing in number with the charge.
     */
    private static void drawDividerBlade(PoseStack.Pose pose, MultiBufferSource bufferSource, int packedLight,
                                         float ageInTicks, int entityId, float charge,
                                         float brightness, float boltAmount) {
        float bladeStart = SWORD_AURA_START_Y;
        float bladeEnd = SWORD_AURA_END_Y;
        // Equal to bladeEnd - bladeStart.
        float bladeLength = 2.4F;

        if (brightness > 0F) {
            int streamCount = DIVIDER_FEWEST_STREAMS + Math.round(DIVIDER_EXTRA_STREAMS * charge);
            VertexConsumer streaks = bufferSource.getBuffer(GlowLayers.glow(WHITE_STREAK));
            for (int index = 0; index < streamCount; index++) {
                // Each stream loops from 0 to 1 about every 16.7 ticks (1 / 0.06), with its own
                // random phase from its index. The code treats calculateRandom's result as a
                // fraction.
                float movement = (ageInTicks * DIVIDER_STREAM_SPEED
                        + BlackAstaFormRenderer.calculateRandom(entityId, index, 0, 70)) % 1F;
                // Starts only ever reach three quarters of the way up the blade. Each stream is
                // 2.4 × 0.5 × 0.4 = 0.48 long and is cut off at the blade tip. At a movement of
                // 0.5 it runs from 0.95 to 1.43.
                float streamStart = bladeStart + bladeLength * movement * 0.75F;
                float streamEnd = Math.min(bladeEnd, streamStart + bladeLength * DIVIDER_STREAM_LENGTH * 0.4F);
                float side = (BlackAstaFormRenderer.calculateRandom(entityId, index, 0, 71) * 2F - 1F)
                        * DIVIDER_STREAM_SPREAD;
                // Fade is 0 at both ends of each loop and peaks halfway, so streams never pop in
                // or out. It also scales with charge.
                float fade = Mth.sin(movement * Mth.PI) * charge;
                float[] sideOffsets = {side, side * 0.8F, side};
                float[] centers = {streamStart, (streamStart + streamEnd) * 0.5F, streamEnd};
                float[] forwardOffsets = {0F, 0F, 0F};
                // These values reach drawCrossedStrip as its taper, and the taper goes into colour
                // there. The streak keeps its width but goes dark at both ends and is full in the
                // middle.
                float[] widthScales = {0F, 1F, 0F};
                drawCrossedStrip(streaks, pose, sideOffsets, centers, forwardOffsets,
                        DIVIDER_STREAM_HALF_WIDTH, DIVIDER_STREAM_HALF_WIDTH, widthScales,
                        brightness * fade, false, LightTexture.FULL_BRIGHT);
            }
        }

        int boltCount = Math.round((DIVIDER_FEWEST_GATHER_BOLTS
                + DIVIDER_EXTRA_GATHER_BOLTS * charge) * boltAmount);
        if (boltCount <= 0) return;
        // Gather bolts keep their shape for 2.5 ticks and then all reshape at once when the cycle
        // number changes.
        int cycle = Mth.floor(ageInTicks / DIVIDER_GATHER_RESHAPE_TICKS);
        float[] fullWidth = new float[DIVIDER_GATHER_POINT_COUNT];
        Arrays.fill(fullWidth, 1F);
        // The dark layer is always drawn. The full-bright glow layer is added on top only when
        // brightness is above 0.
        int layerCount = brightness > 0F ? 2 : 1;
        for (int layer = 0; layer < layerCount; layer++) {
            boolean glow = layer == 1;
            VertexConsumer bolt = bufferSource.getBuffer(glow ? GlowLayers.glow(BOLT_GLOW) : GlowLayers.dark(BOLT));
            for (int index = 0; index < boltCount; index++) {
                // Bolt centres sit between 20% and 100% of the blade length, from y 0.53 up to the
                // tip.
                float along = 0.2F + 0.8F
                        * BlackAstaFormRenderer.calculateRandom(entityId, cycle, index, 72);
                float centerY = bladeStart + bladeLength * along;
                float angle = BlackAstaFormRenderer.calculateRandom(entityId, cycle, index, 73)
                        * Mth.TWO_PI;
                float radius = bladeLength * (DIVIDER_GATHER_NEAREST
                        + DIVIDER_GATHER_SPREAD * BlackAstaFormRenderer.calculateRandom(
                                entityId, cycle, index, 74));
                // The outer end lies on a circle in the X-Y plane around the bolt's centre point
                // on the blade axis.
                float outerX = Mth.cos(angle) * radius;
                float outerY = centerY + Mth.sin(angle) * radius;
                float[] x = new float[DIVIDER_GATHER_POINT_COUNT];
                float[] y = new float[DIVIDER_GATHER_POINT_COUNT];
                float[] offset = new float[DIVIDER_GATHER_POINT_COUNT];
                for (int point = 0; point < DIVIDER_GATHER_POINT_COUNT; point++) {
                    // Points run from the outer end (progress 0) to the blade axis at centerY
                    // (progress 1). Only inner points jitter, so both ends stay fixed. Example:
                    // radius 0.5 and angle 0 put point 2 at x = 0.5 × 0.6 = 0.3 plus jitter.
                    float progress = point / (float) (DIVIDER_GATHER_POINT_COUNT - 1);
                    boolean mid = point > 0 && point < DIVIDER_GATHER_POINT_COUNT - 1;
                    float jitter = mid
                            ? (BlackAstaFormRenderer.calculateRandom(entityId, cycle * 7 + index, point, 75)
                            * 2F - 1F) * radius * 0.25F : 0F;
                    x[point] = outerX * (1F - progress) + jitter;
                    y[point] = Mth.lerp(progress, outerY, centerY) + jitter * 0.5F;
                    offset[point] = jitter * 0.6F;
                }
                // The all-ones taper keeps the colour even along the whole bolt.
                drawCrossedStrip(bolt, pose, x, y, offset, SWORD_BOLT_HALF_WIDTH,
                        SWORD_BOLT_HALF_WIDTH, fullWidth, glow ? brightness : 1F,
                        false, glow ? LightTexture.FULL_BRIGHT : packedLight);
            }
        }
    }

    /**
     * Draws a slowly breathing haze along the blade as a crossed strip, strongest in the middle and
     * thinner across the blade's edge.
     */
    private static void drawCrossedBladeHaze(VertexConsumer vertexConsumer, PoseStack.Pose pose, float halfWidth,
                                             int packedLight, float brightness, boolean taperAlpha,
                                             float ageInTicks) {
        // Both planes breathe together.
        float breath = 1F + SWORD_AURA_BREATH * Mth.sin(ageInTicks * SWORD_AURA_BREATH_SPEED);
        float[] y = new float[SWORD_AURA_SEGMENT_COUNT + 1];
        // The single zeros array serves as both the X and Z centres, so the haze stays on the
        // blade axis.
        float[] zeros = new float[SWORD_AURA_SEGMENT_COUNT + 1];
        float[] taper = new float[SWORD_AURA_SEGMENT_COUNT + 1];
        for (int point = 0; point <= SWORD_AURA_SEGMENT_COUNT; point++) {
            float t = point / (float) SWORD_AURA_SEGMENT_COUNT;
            y[point] = SWORD_AURA_START_Y + 2.4F * t;
            // Taper is 0 at both ends and 1 at the middle. At t = 0.25 it is 0.707 × 0.6 + 0.4 ×
            // 0.5 ≈ 0.62.
            taper[point] = Mth.sin(t * Mth.PI) * 0.6F + 0.4F * (1F - Math.abs(t - 0.5F) * 2F);
        }
        // Example: a dark half-width of 0.55 at the breath peak of 1.08 gives 0.594 across X and
        // 0.416 across Z.
        drawCrossedStrip(vertexConsumer, pose, zeros, y, zeros, halfWidth * breath,
                halfWidth * breath * SWORD_AURA_THIN_SIDE_SHARE, taper, brightness, taperAlpha, packedLight);
    }

    /**
     * Draws a ribbon through the given points as two crossed planes, one widened along X and one along Z,
     * each emitted double-sided. The per-point taper fades either the alpha or the colour.
     *
     * @param centerX per-point X centre
     * @param centerY per-point Y centre
     * @param centerZ per-point Z centre
     * @param halfWidth half-width of the plane widened along X
     * @param halfThickness half-width of the plane widened along Z
     * @param taper per-point strength from 0 to 1
     * @param brightness colour brightness of the ribbon
     * @param taperAlpha whether the taper goes into the alpha instead of the colour
     * @param packedLight light the ribbon is lit with
     */
    private static void drawCrossedStrip(VertexConsumer vertexConsumer, PoseStack.Pose pose, float[] centerX, float[] centerY, float[] centerZ,
                                         float halfWidth, float halfThickness, float[] taper, float brightness, boolean taperAlpha,
                                         int packedLight) {
        // The point count, taken from centerY. The other arrays must be at least
        // that long, and fewer than two points draws nothing.
        int pointCount = centerY.length;
        for (int segment = 0; segment < pointCount - 1; segment++) {
            int nextSegment = segment + 1;
            // V runs from 0 at the first point to 1 at the last. U runs from 0 to 1 across the
            // width.
            float v0 = segment / (float) (pointCount - 1);
            float v1 = nextSegment / (float) (pointCount - 1);
            float taper0 = taper[segment];
            float taper1 = taper[nextSegment];
            // With taperAlpha the colour stays at full brightness and the taper becomes alpha.
            // Without it alpha is 1 and the taper darkens the colour.
            float midBrightness0 = taperAlpha ? brightness : brightness * taper0;
            float midBrightness1 = taperAlpha ? brightness : brightness * taper1;
            float alpha0 = taperAlpha ? taper0 : 1F;
            float alpha1 = taperAlpha ? taper1 : 1F;
            // Plane 0 spreads along X and plane 1 along Z. Together they give a cross-shaped
            // section that stays visible from any side.
            for (int plane = 0; plane < 2; plane++) {
                float halfWidthA = plane == 0 ? halfWidth : halfThickness;
                float widthX = plane == 0 ? halfWidthA : 0F;
                float widthZ = plane == 0 ? 0F : halfWidthA;
                // Corners go left then right at this point, then right then left at the next,
                // which keeps every quad's winding the same.
                drawStripQuad(vertexConsumer, pose,
                        centerX[segment] - widthX, centerY[segment], centerZ[segment] - widthZ, 0F, v0,
                                midBrightness0, alpha0,
                        centerX[segment] + widthX, centerY[segment], centerZ[segment] + widthZ, 1F, v0,
                                midBrightness0, alpha0,
                        centerX[nextSegment] + widthX, centerY[nextSegment], centerZ[nextSegment] + widthZ, 1F, v1,
                                midBrightness1, alpha1,
                        centerX[nextSegment] - widthX, centerY[nextSegment], centerZ[nextSegment] - widthZ, 0F, v1,
                                midBrightness1, alpha1,
                        packedLight);
            }
        }
    }

    /** Emits one strip quad's front side, then its back side so neither face relies on culling. */
    private static void drawStripQuad(VertexConsumer vertexConsumer, PoseStack.Pose pose,
                                      float x0, float y0, float z0, float u0, float v0, float brightness0, float alpha0,
                                      float x1, float y1, float z1, float u1, float v1, float brightness1, float alpha1,
                                      float x2, float y2, float z2, float u2, float v2, float brightness2, float alpha2,
                                      float x3, float y3, float z3, float u3, float v3, float brightness3, float alpha3,
                                      int packedLight) {
        // Each row holds one corner's position, UV, brightness and alpha.
        float[][] corners = {
                {x0, y0, z0, u0, v0, brightness0, alpha0},
                {x1, y1, z1, u1, v1, brightness1, alpha1},
                {x2, y2, z2, u2, v2, brightness2, alpha2},
                {x3, y3, z3, u3, v3, brightness3, alpha3},
        };
        int[] frontOrder = {0, 1, 2, 3};
        int[] backOrder = {3, 2, 1, 0};
        // The back pass walks the corners in reverse, which flips the winding, so the quad shows
        // from both sides even where back faces are culled.
        for (int[] order : new int[][]{frontOrder, backOrder}) {
            for (int index : order) {
                float[] corner = corners[index];
                // Each corner's brightness is passed three times next to its alpha. Every vertex,
                // back face included, gets the same normal (0, 0, 1).
                VertexHelper.vertex(vertexConsumer, pose,
                        corner[0], corner[1], corner[2], corner[3], corner[4],
                        corner[5], corner[5], corner[5], corner[6], packedLight, 0F, 0F, 1F);
            }
        }
    }

    /**
     * Draws one jagged bolt arcing along the blade. Even bolts bend to one side and odd bolts to the
     * other, and the jitter is reshaped every few ticks.
     *
     * @param index which bolt
     * @param packedLight light the bolt is lit with
     * @param brightness colour brightness of the bolt
     */
    private static void drawBladeBolt(VertexConsumer vertexConsumer, PoseStack.Pose pose, float ageInTicks, int entityId,
                                      int index, int packedLight, float brightness) {
        // Shape seeds change every 3 ticks. Age 7 gives 2 × 13 + index, and indices below 13
        // cannot collide with the next window's seeds.
        int shape = Mth.floor(ageInTicks / SWORD_BOLT_RESHAPE_TICKS) * 13 + index;
        float[] x = new float[SWORD_BOLT_POINT_COUNT];
        float[] y = new float[SWORD_BOLT_POINT_COUNT];
        float[] z = new float[SWORD_BOLT_POINT_COUNT];
        float[] width = new float[SWORD_BOLT_POINT_COUNT];
        // Alternating sides spreads the bolts around the blade: even indices bend to +X and odd
        // ones to -X.
        float side = index % 2 == 0 ? 1F : -1F;
        for (int point = 0; point < SWORD_BOLT_POINT_COUNT; point++) {
            float t = point / (float) (SWORD_BOLT_POINT_COUNT - 1);
            float alongJitter = (BlackAstaFormRenderer.calculateRandom(entityId, shape, point, 60) * 2F - 1F)
                    * SWORD_BOLT_JITTER;
            float planeJitter = (BlackAstaFormRenderer.calculateRandom(entityId, shape, point, 61) * 2F - 1F)
                    * SWORD_BOLT_JITTER * 0.5F;
            // The bend is sin(πt) × 0.32, so it is 0 at both ends and 0.32 at the middle. Jitter
            // adds up to ±0.08 in X and ±0.04 in Z.
            x[point] = side * SWORD_BOLT_SIDE_OFFSET * Mth.sin(t * Mth.PI) + alongJitter;
            y[point] = SWORD_AURA_START_Y + 2.4F * t;
            z[point] = planeJitter;
            width[point] = 1F;
        }
        drawCrossedStrip(vertexConsumer, pose, x, y, z, SWORD_BOLT_HALF_WIDTH, SWORD_BOLT_HALF_WIDTH,
                width, brightness, false, packedLight);
    }

    /** Whether a bone is currently shown. */
    static boolean isShown(String bone, BlackAstaTracks.PartPose pose) {
        // Wings are not one of these bones. render checks their scale separately.
        return switch (bone) {
            case "sword" -> pose.showsSword();
            case "sword_in_book" -> pose.showsSwordInBook();
            case "horn" -> pose.hornScale() > HIDDEN_BELOW_SCALE;
            // Head, body, arm and book bones are always shown.
            default -> true;
        };
    }

    /**
     * Moves to the bone's place on the player model, mirrors it for left-handed players, and then applies
     * the bone's own offsets, turns and scales.
     */
    private void placeOnBone(PoseStack poseStack, AbstractClientPlayer player, String bone, boolean leftHanded,
                             float partialTicks, BlackAstaParts parts, BlackAstaTracks.PartPose pose) {
        PlayerModel<AbstractClientPlayer> model = getParentModel();
        switch (bone) {
            // Book bones match no case, so they stay in the layer's own space and are placed only
            // by placeBookBone.
            case "head", "horn" -> model.head.translateAndRotate(poseStack);
            case "body" -> model.body.translateAndRotate(poseStack);
            // Left-handed players use the left arm, and the scale below mirrors the right-arm
            // parts onto it.
            case "right_arm", "sword" -> (leftHanded ? model.leftArm : model.rightArm).translateAndRotate(poseStack);
        }

        // The mirror comes before the slim narrowing, the grip move and the bone offsets, so all
        // of them are mirrored as well.
        if (leftHanded) {
            poseStack.scale(-1.0F, 1.0F, 1.0F);
        }

        if (bone.equals("right_arm") && slimArms) {
            narrowToSlimArm(poseStack);
        }

        if (bone.equals("sword")) {
            // Grip, then turn, then scale, so the sword turns and scales about the grip instead of
            // the arm's origin.
            moveToSwordGrip(poseStack, slimArms);
            turnSword(poseStack, player, partialTicks);
            float swordScale = pose.swordScale();
            poseStack.scale(swordScale, swordScale, swordScale);
        }

        if (bone.equals("horn")) {
            float[] hornPivot = parts.pivotOf("horn");
            float hornScale = pose.hornScale();
            // Scaling after moving to the pivot makes the horn grow from its pivot point.
            poseStack.translate(hornPivot[0], hornPivot[1], hornPivot[2]);
            poseStack.scale(hornScale, hornScale, hornScale);
        }

        placeBookBone(poseStack, bone, parts, pose);
    }

    /** Places the book bones and the sword in the book using model pivots and animated offsets. */
    static void placeBookBone(PoseStack poseStack, String bone, BlackAstaParts parts,
                              BlackAstaTracks.PartPose pose) {
        // The cover and back are first placed with the book, so they follow its movement and turn
        // before their own hinge turn.
        if (bone.equals("book") || bone.equals("book_cover") || bone.equals("book_back")) {
            placeBook(poseStack, parts, pose);
        }
        if (bone.equals("book_cover")) {
            float[] coverPivot = parts.pivotOf("book_cover");
            poseStack.translate(coverPivot[0], coverPivot[1], coverPivot[2]);
            turnByDegrees(poseStack, pose.coverRotationDegrees());
        }
        if (bone.equals("book_back")) {
            float[] backPivot = parts.pivotOf("book_back");
            poseStack.translate(backPivot[0], backPivot[1], backPivot[2]);
            turnByDegrees(poseStack, pose.backRotationDegrees());
        }
        // The sword in the book uses its own pivot and offset and does not follow the book's
        // animated placement.
        if (bone.equals("sword_in_book")) {
            float[] swordInBookPivot = parts.pivotOf("sword_in_book");
            float[] swordInBookOffset = pose.swordInBookPosition();
            float swordInBookScale = pose.swordInBookScale();
            poseStack.translate(swordInBookPivot[0] + swordInBookOffset[0],
                    swordInBookPivot[1] + swordInBookOffset[1],
                    swordInBookPivot[2] + swordInBookOffset[2]);
            poseStack.scale(swordInBookScale, swordInBookScale, swordInBookScale);
        }
    }

    /** Moves to the book's pivot plus its animated offset, then applies its animated rotation. */
    static void placeBook(PoseStack poseStack, BlackAstaParts parts, BlackAstaTracks.PartPose pose) {
        float[] bookPivot = parts.pivotOf("book");
        float[] bookOffset = pose.bookPosition();
        poseStack.translate(bookPivot[0] + bookOffset[0],
                bookPivot[1] + bookOffset[1],
                bookPivot[2] + bookOffset[2]);
        turnByDegrees(poseStack, pose.bookRotationDegrees());
    }

    /** Turns by Euler angles given in degrees as (x, y, z). */
    static void turnByDegrees(PoseStack poseStack, float[] degrees) {
        // JOML's rotationZYX takes angles in Z, Y, X order, so the (x, y, z) array is read back to
        // front. For example, (90, 0, 0) turns 90° about X only.
        poseStack.mulPose(new Quaternionf().rotationZYX(
                degrees[2] * Mth.DEG_TO_RAD,
                degrees[1] * Mth.DEG_TO_RAD,
                degrees[0] * Mth.DEG_TO_RAD));
    }

    /** Turns the sword by its animated roll, yaw and pitch. */
    private static void turnSword(PoseStack poseStack, AbstractClientPlayer player, float partialTicks) {
        BlackAstaPoses.SwordAngles angles = BlackAstaPoses.swordAngles(player, partialTicks);
        // Uses the same Z, Y, X order as turnByDegrees: roll about Z, yaw about Y, pitch about X.
        poseStack.mulPose(new Quaternionf().rotationZYX(
                angles.rollRadians(),
                angles.yawRadians(),
                angles.pitchRadians()));
    }
}
