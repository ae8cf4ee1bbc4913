/*
 * Draws the Black Asta form's first-person view each frame: glowing wisps and lightning near the
 * screen's left and right edges, the floating book, and the held sword. A per-clip table of hand
 * keyframes gives a target pose for the clip now playing. A static eased pose then chases that
 * target, so the sword's movement stays smooth between clips. The edges are drawn first, then the
 * book, then the sword. Each drawing step pushes and pops its own transforms on the shared pose
 * stack. The shown pose and the last frame time are static, so the easing state is shared by every
 * call.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.client.BlackAstaPoses;
import com.oblelin.client.BlackAstaTracks;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaLogic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

/**
 * First-person view of the Black Asta form: the held sword, the book during a cast or release, and
 * wisps and lightning along the screen's edges. The hand follows per-clip keyframes defined here.
 */
public final class BlackAstaFirstPerson {
    /**
     * Resting grip position in view space.
     */
    private static final float GRIP_SCREEN_X = 0.56F, GRIP_SCREEN_Y = -0.52F, GRIP_SCREEN_Z = -0.72F;
    /**
     * How far the grip drops per unit of equip progress.
     */
    private static final float GRIP_EQUIP_DROP = -0.6F;
    /**
     * Roll that leans the blade inward.
     */
    private static final float SWORD_LEAN_IN_DEGREES = 6.0F;
    /**
     * Pitch that tips the blade away from the view.
     */
    private static final float SWORD_TIP_AWAY_DEGREES = -32.0F;
    /**
     * Turn about the vertical axis that shows more of the blade's flat.
     */
    private static final float SWORD_FLAT_TURN_DEGREES = -35.0F;
    /**
     * Extra offset of the sword from the grip point: down, and toward the main-arm side (the
     * sideways part is mirrored with the arm).
     */
    private static final float SWORD_GRIP_DROP = -0.3F, SWORD_GRIP_RIGHT = 0.16F;
    /**
     * Scale of the held sword in the view.
     */
    private static final float SWORD_SCALE_IN_VIEW = 0.68F;
    /**
     * Share of the keyed sweep applied to the held sword.
     */
    private static final float SWING_SWEEP_SHARE = 0.35F;
    /**
     * Share of the keyed roll applied to the held sword.
     */
    private static final float SWING_ROLL_SHARE = 0.5F;
    /**
     * Share of the keyed sideways shift applied to the held sword.
     */
    private static final float SWING_SIDE_SHIFT_SHARE = 0.35F;
    /**
     * Width of the heat haze around the held sword.
     */
    private static final float SWORD_HAZE_WIDTH_IN_VIEW = 0.6F;
    /**
     * How fast the shown hand pose closes in on the keyed target, per second, so the easing is the
     * same at every framerate.
     */
    private static final float POSE_FOLLOW_RATE = 22.0F;
    /**
     * The longest frame time the easing accepts, so a stall does not make the hand jump.
     */
    private static final float LONGEST_FRAME_SECONDS = 0.1F;
    /**
     * Hand pose shown on the last frame; each main-hand render replaces it with a step toward the
     * keyed target, so it carries over between frames and clips.
     */
    private static HandPose shownPose = HandPose.READY;
    /**
     * Clock reading of the previous easing step; it starts at zero, so the first step's huge gap
     * is clamped to LONGEST_FRAME_SECONDS.
     */
    private static long lastFrameMillis;
    /**
     * Where the book sits in view space.
     */
    private static final float BOOK_SCREEN_X = 0.70F, BOOK_SCREEN_Y = -0.30F, BOOK_SCREEN_Z = -0.85F;
    /**
     * Scales the book to fit the view.
     */
    private static final float BOOK_SCREEN_SCALE = 0.42F;
    /**
     * Turn of the book toward the middle of the view.
     */
    private static final float BOOK_SCREEN_YAW_DEGREES = -20.0F;
    /**
     * Tilt of the book toward the view.
     */
    private static final float BOOK_SCREEN_TILT_DEGREES = 68.0F;
    /**
     * How far below its resting height the book sits while fully out of view.
     */
    private static final float BOOK_HIDDEN_DROP = 0.6F;
    /**
     * Seconds for the book to rise into view at the start of a cast.
     */
    private static final float BOOK_FLOATS_OUT_SECONDS = 0.9F;
    /**
     * Seconds into the release over which the book sinks back out of view.
     */
    private static final float BOOK_GOES_BACK_START = 2.6F, BOOK_GOES_BACK_END = 3.4F;
    /**
     * The book's bones, drawn in this order.
     */
    private static final String[] BOOK_BONES = {"book", "book_cover", "book_back", "sword_in_book"};
    /**
     * Distance in front of the view at which the edge wisps and bolts are laid out; the visible
     * half height at that depth is derived from it.
     */
    private static final float EDGE_DEPTH = 0.40F, HAND_VIEW_HALF_ANGLE_DEGREES = 35.0F;
    /**
     * Wisps rising along the left and right edges of the screen.
     */
    private static final int EDGE_WISP_COUNT = 14;
    /**
     * A wisp's life is 30 + 30r ticks for its random value r, e.g. r = 0.5 gives 45 ticks.
     */
    private static final float EDGE_WISP_SHORTEST_LIFE_TICKS = 30.0F;
    /**
     * Added to the shortest life in proportion to each wisp's random value.
     */
    private static final float EDGE_WISP_LIFE_SPREAD_TICKS = 30.0F;
    private static final float EDGE_WISP_SHORTEST_SHARE = 0.25F;
    /**
     * A wisp's length is halfHeight × (0.25 + 0.30r), so with r = 1 it spans 55% of the half
     * height.
     */
    private static final float EDGE_WISP_LENGTH_SPREAD_SHARE = 0.30F;
    /**
     * Half width at a wisp's root; it narrows along the wisp to 30% of this at the tip.
     */
    private static final float EDGE_WISP_HALF_WIDTH_SHARE = 0.035F;
    /**
     * Amplitude of the sideways wave that travels along each wisp over time.
     */
    private static final float EDGE_WISP_WAVE_SHARE = 0.030F;
    /**
     * How far a wisp bows in from its edge at its middle; the bow is zero at both ends.
     */
    private static final float EDGE_WISP_INWARD_SHARE = 0.060F;
    /**
     * How far a wisp's root rises over its life, as a share of the half height.
     */
    private static final float EDGE_WISP_RISE_SHARE = 0.35F;
    private static final float EDGE_WISP_DARKNESS = 0.70F, EDGE_WISP_GLOW = 0.60F;
    /**
     * Points along each wisp, so u steps by 1/7 from root to tip.
     */
    private static final int EDGE_WISP_POINT_COUNT = 8;
    /**
     * Short lightning flashes along the screen's edges.
     */
    private static final int EDGE_BOLT_COUNT = 2;
    /**
     * Each bolt flashes once in every period of this many ticks.
     */
    private static final float EDGE_BOLT_PERIOD_TICKS = 46.0F;
    /**
     * A bolt shows only for the first 5 of its 46 ticks and fades linearly over them.
     */
    private static final float EDGE_BOLT_SHOWN_TICKS = 5.0F;
    /**
     * Bolt length as a share of the half height; it runs downward from its start point.
     */
    private static final float EDGE_BOLT_LENGTH_SHARE = 0.45F;
    /**
     * Half width of a bolt strip, as a share of the half height.
     */
    private static final float EDGE_BOLT_HALF_WIDTH_SHARE = 0.012F;
    /**
     * Sideways jitter of the bolt's zigzag points, as a share of the half height.
     */
    private static final float EDGE_BOLT_JITTER_SHARE = 0.050F;
    /**
     * Points along each bolt's jagged path.
     */
    private static final int EDGE_BOLT_POINT_COUNT = 7;
    //  key(seconds, raise, sweep, roll, shiftX, shiftY, shiftZ)
    /**
     * Hand keyframes per animation clip name.
     */
    private static final Map<String, HandKey[]> HAND_KEYS = Map.ofEntries(
            Map.entry("black_asta_cast", new HandKey[]{
                    key(0.0F, -10.0F, -30.0F, 0.0F, 0.0F, -0.6F, 0.0F),
                    key(2.5F, -5.0F, -45.0F, -20.0F, 0.05F, -0.25F, 0.0F),
                    key(3.0F, -5.0F, -45.0F, -20.0F, 0.05F, -0.25F, 0.0F),
                    key(3.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
            }),
            // Light combo.
            Map.entry("black_asta_m1_first", new HandKey[]{
                    key(0.00F, 0, 0, 0, 0, 0, 0),
                    key(0.12F, 35, -25, -30, 0, 0.05F, 0),
                    key(0.32F, -25, 45, 30, 0, -0.05F, -0.10F),
                    key(0.42F, -25, 45, 30, 0, -0.05F, -0.10F)
            }),
            Map.entry("black_asta_m1_second", new HandKey[]{
                    key(0.00F, -25, 45, 30, 0, -0.05F, -0.10F),
                    key(0.13F, 35, 45, 30, 0, 0.05F, 0),
                    key(0.30F, -25, -20, -30, 0, -0.05F, -0.10F),
                    key(0.40F, -25, -20, -30, 0, -0.05F, -0.10F),
            }),
            Map.entry("black_asta_m1_smash", new HandKey[]{
                    key(0.00F, -25, -20, -30, 0, -0.05F, -0.10F),
                    key(0.13F, 8, 10, 0, 0, 0.08F, -0.05F),
                    key(0.43F, 22, 15, 0, 0, 0.18F, -0.1F),
                    key(0.56F, -45, 15, 0, 0, -0.05F, -0.15F),
                    key(0.88F, -40, 15, 0, 0, -0.05F, -0.12F),
            }),
            // Skills.
            Map.entry("black_asta_divider_hold", new HandKey[]{
                    key(0.0F, 0, 0, 0, 0, 0, 00),
                    key(0.3F, 25, 10, 0, 0, 0.2F, -0.1F),
                    key(3.0F, 26, 10, 0, 0, 0.2F, -0.1F),
            }),
            Map.entry("black_asta_divider_cut", new HandKey[]{
                    key(0.0F, 26, 10, 0, 0, 0.2F, -0.1F),
                    key(0.12F, -40, 10, 0, 0, -0.05F, -0.1F),
                    key(2.4F, -35, 10, 0, 0, -0.05F, -0.1F),
                    key(3.2F, 0, 0, 0, 0, 0, 00),
            }),
            Map.entry("black_asta_meteorite_rise", new HandKey[]{
                    key(0.0F, 0, 0, 0, 0, 0, 00),
                    key(0.3F, 22, 10, 0, 0, 0.15F, -0.1F),
                    key(0.6F, 24, 10, 0, 0, 0.15F, -0.1F),
            }),
            Map.entry("black_asta_meteorite_dive", new HandKey[]{
                    key(0.0F, 24, 10, 0, 0, 0.15F, -0.1F),
                    key(0.3F, -30, 10, 0, 0, 0, -0.1F),
            }),
            Map.entry("black_asta_meteorite_slam", new HandKey[]{
                    key(0, -45, 10, 0, 0, -0.05F, -0.12F),
                    key(1.2F, 0, 0, 0, 0, 0, 00),
            }),
            Map.entry("black_asta_thrust_charge", new HandKey[]{
                    key(0.0F, 0, 0, 0, 0, 0, 00),
                    key(0.3F, 5, -15, 0, 0.1F, 0, 0.25F),
                    key(1.5F, 5, -15, 0, 0.1F, 0, 0.28F),
            }),
            Map.entry("black_asta_thrust_dash", new HandKey[]{
                    key(0.0F, 5, -15, 0, 0.1F, 0, 0.28F),
                    key(0.2F, 0, 10, 0, -0.05F, 0, -0.35F),
                    key(1.0F, 0, 0, 0, 0, 0, 00),
            }),
            Map.entry("black_asta_slash_level", new HandKey[]{
                    key(0.0F, 10, -50, -10, 0, 0, 0),
                    key(0.15F, 0, 50, 10, 0, 0, -0.1F),
                    key(0.5F, 0, 0, 0, 0, 0, 00),
            }),
            Map.entry("black_asta_slash_tilted", new HandKey[]{
                    key(0.0F, 35, -45, -35, 0, 0.05F, 0),
                    key(0.15F, -25, 45, 35, 0, -0.05F, -0.1F),
                    key(0.5F, 0, 0, 0, 0, 0, 00),
            }),
            Map.entry("black_asta_slash_other_way", new HandKey[]{
                    key(0.0F, -25, -45, 35, 0, -0.05F, 0),
                    key(0.15F, 35, 45, -35, 0, 0.05F, -0.1F),
                    key(0.5F, 0, 0, 0, 0, 0, 00),
            }),
            Map.entry("black_asta_release", new HandKey[]{
                    key(0.0F, 0, 0, 0, 0, 0, 00),
                    key(0.7F, -20, -40, -10, 0.05F, -0.2F, 0),
                    key(1.1F, -25, -40, -10, 0.05F, -0.35F, 0),
                    key(1.9F, -30, -40, -10, 0.05F, -0.75F, 0),
                    key(3.4F, -30, -40, -10, 0.05F, -0.75F, 0),
            }));

    /**
     * Static helpers only; never instantiated.
     */
    private BlackAstaFirstPerson() {
    }

    /**
     * Draws the form's first-person view: screen edges, book and held sword.
     *
     * @return {@code true} when the form was drawn here.
     */
    public static boolean render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                 InteractionHand hand, float equipProgress, float partialTicks) {
        // The hand layer flag is set for the whole draw and cleared in finally, so an exception
        // part-way through never leaves it set for later rendering.
        GlowLayers.handLayer(true);
        try {
            return renderInHand(pose, buffers, light, player, hand, equipProgress, partialTicks);
        } finally {
            GlowLayers.handLayer(false);
        }
    }

    private static boolean renderInHand(PoseStack pose, MultiBufferSource buffers, int light,
                                        AbstractClientPlayer player, InteractionHand hand, float equipProgress,
                                        float partialTicks) {
        // Only the main hand draws the form; the off hand returns before the easing step, so
        // shownPose advances at most once per main-hand render.
        if (hand != InteractionHand.MAIN_HAND || player.isInvisible() || player.isSpectator()) {
            return false;
        }
        // The part pose is looked up only when a form exists; any missing piece returns false so
        // the caller knows nothing was drawn here.
        BlackAstaFormEntity form = BlackAstaLogic.formOf(player);
        BlackAstaParts parts = BlackAstaParts.get();
        BlackAstaTracks.PartPose tracks =
                form == null ? null : BlackAstaPoses.partPose(player, form, partialTicks);
        if (form == null || parts == null || tracks == null) {
            return false;
        }

        // Mirror the sword and book for a left main arm.
        boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
        // No glow is drawn in the shader pack's shadow pass.
        boolean drawsGlow = !ShaderCompat.isShadowPass();
        // In the shadow pass glow is zero, and that also removes the glow pass from the
        // screen-edge loops.
        float glow = drawsGlow ? GlowLayers.boost((float) ClientConfig.blackAstaGlow()) : 0f;
        // Ticks plus the partial tick give a smooth time that drives wisps, bolts and aura
        // animation.
        float time = player.tickCount + partialTicks;

        // The keyed target is computed first, then the shown pose takes one eased step toward it
        // and is stored for the next frame.
        HandPose target = targetPose(player, form, partialTicks);
        shownPose = followPose(target);

        // Order of drawing: edges, then book, then sword, all into the same buffers.
        drawScreenEdges(pose, buffers, form, time, player.getId(), glow, partialTicks, light);
        drawBook(pose, buffers, parts, tracks, form, leftHanded, time, drawsGlow, glow, partialTicks, light);
        drawHeldSword(pose, buffers, player, parts, tracks, form, shownPose, leftHanded, equipProgress, time, drawsGlow,
                glow, partialTicks, light);
        return true;
    }

    /**
     * The keyed hand pose for the clip playing now, smoothly eased between its keys, or
     * {@link HandPose#READY} when no keys exist for that clip.
     */
    private static HandPose targetPose(AbstractClientPlayer player, BlackAstaFormEntity form, float partialTicks) {
        // Looks up keys by the playing clip's name; a clip missing from HAND_KEYS, or no clip,
        // yields READY.
        BlackAstaPoses.PlayingClip playing = BlackAstaPoses.currentClip(player, form, partialTicks);
        HandKey[] keys = playing == null ? null : HAND_KEYS.get(playing.clip().name());
        if (keys == null) {
            return HandPose.READY;
        }
        float seconds = playing.seconds();
        // Before the first key the first key's pose holds. Keys must be in ascending time for the
        // scan below.
        if (seconds <= keys[0].seconds) {
            return keys[0].pose;
        }
        // Finds the first later key at or past now and blends from the key before it. E.g.
        // m1_first at 0.22 s lies between 0.12 and 0.32, so t = 0.5 and eased = 0.5, giving raise
        // 35 + 0.5 × (−25 − 35) = 5.
        for (int i = 0; i < keys.length - 1; i++) {
            if (seconds <= keys[i + 1].seconds) {
                // The 1.0E-4 floor keeps two keys at the same time from dividing by zero.
                float t = (seconds - keys[i].seconds) / Math.max(1.0E-4F, keys[i + 1].seconds - keys[i].seconds);
                // Smoothstep easing: zero slope at both keys, e.g. t = 0.25 gives 0.15625.
                float eased = t * t * (3f - 2f * t);
                return keys[i].pose.blendTowards(keys[i + 1].pose, eased);
            }
        }
        // Past the last key the final pose holds until another clip starts.
        return keys[keys.length - 1].pose;
    }

    /**
     * Moves the shown pose a framerate-independent share toward the target: blend = 1 −
     * e^(−22·delta). At 60 fps (delta ≈ 0.0167 s) that is about 0.31 per frame. At the 0.1 s cap
     * it is about 0.89, so a long stall never snaps straight onto the target.
     */
    private static HandPose followPose(HandPose target) {
        long now = Util.getMillis();
        float delta = Mth.clamp((now - lastFrameMillis) / 1000.0F, 0.0F, LONGEST_FRAME_SECONDS);
        // The time is stored before blending, so the next call measures from this frame.
        lastFrameMillis = now;
        float blend = 1.0F - (float) Math.exp(-POSE_FOLLOW_RATE * delta);
        return shownPose.blendTowards(target, blend);
    }

    /**
     * Places the sword relative to the grip using the eased hand pose, then hands off to the form
     * layer to draw the blade with its aura. Nothing is drawn when the part pose hides the sword.
     */
    private static void drawHeldSword(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                                      BlackAstaParts parts, BlackAstaTracks.PartPose tracks, BlackAstaFormEntity form,
                                      HandPose hand, boolean leftHanded, float equipProgress,
                                      float time, boolean drawsGlow, float glow, float partialTicks, int light) {
        if (!tracks.showsSword()) {
            return;
        }
        // Mirror sign for the main arm: +1 puts the sword on the right, −1 on the left.
        float s = leftHanded ? -1 : 1;
        pose.pushPose();
        // Only part of the keyed sweep, roll and sideways shift carries over to the held sword.
        float sweep = hand.sweepDegrees * SWING_SWEEP_SHARE;
        float roll = hand.rollDegrees * SWING_ROLL_SHARE;
        float shift = hand.shiftX * SWING_SIDE_SHIFT_SHARE;
        // For a right-handed player at full equip progress, X = 0.56 + 0.16 + shift = 0.72 + shift
        // and Y = −0.52 − 0.3 − 0.6 + shiftY = −1.42 + shiftY; vertical and depth shifts apply in
        // full.
        pose.translate(s * (GRIP_SCREEN_X + SWORD_GRIP_RIGHT + shift),
                GRIP_SCREEN_Y + SWORD_GRIP_DROP + hand.shiftY + equipProgress * GRIP_EQUIP_DROP,
                GRIP_SCREEN_Z + hand.shiftZ);
        // Keyed rotations come first, then the fixed lean, tip and flat turn, so the resting blade
        // angle is set in the sword's own turned frame. Changing this order changes the result.
        pose.mulPose(Axis.YP.rotationDegrees(s * sweep));
        pose.mulPose(Axis.XP.rotationDegrees(hand.raiseDegrees));
        pose.mulPose(Axis.ZP.rotationDegrees(s * roll));
        pose.mulPose(Axis.ZP.rotationDegrees(s * SWORD_LEAN_IN_DEGREES));
        pose.mulPose(Axis.XP.rotationDegrees(SWORD_TIP_AWAY_DEGREES));
        pose.mulPose(Axis.YP.rotationDegrees(s * SWORD_FLAT_TURN_DEGREES));
        // The part pose's own sword scale is kept and shrunk to fit the view.
        float swordScale = tracks.swordScale() * SWORD_SCALE_IN_VIEW;
        pose.scale(swordScale, swordScale, swordScale);
        BlackAstaFormLayer.drawSwordWithAura(pose, buffers, parts, form, light, time, player.getId(), drawsGlow, glow,
                calculateHazeWidthInView(), partialTicks);
        pose.popPose();
    }

    /**
     * Width of the heat haze around the held sword; none while the Solas shader pack is active.
     */
    private static float calculateHazeWidthInView() {
        // The haze is dropped only when shaders are on and the active pack's name contains the
        // checked text.
        boolean haze = !(ShaderCompat.shadersOn() && ShaderCompat.packNameHas("solas"));
        return haze ? SWORD_HAZE_WIDTH_IN_VIEW : 0.0f;
    }

    private static void drawBook(PoseStack pose, MultiBufferSource buffers, BlackAstaParts parts,
                                 BlackAstaTracks.PartPose tracks,
                                 BlackAstaFormEntity form, boolean leftHanded, float time, boolean drawsGlow, float glow,
                                 float partialTicks, int light) {
        // Skips all work when the book is fully hidden.
        float intro = calculateBookInView(form, partialTicks);
        if (intro <= 0.0f) {
            return;
        }

        // The opposite sign to the sword's: a right-handed player gets the book at −0.70 X, on the
        // side away from the sword.
        float s = leftHanded ? 1 : -1;
        float[] pivot = parts.pivotOf("book");
        float[] book = tracks.bookPosition();
        int animFrame = BlackAstaFormLayer.animationFrameAt(time);

        pose.pushPose();
        // The book drops by (1 − intro) × 0.6 below its rest height, e.g. intro 0.5 puts it 0.3
        // lower.
        pose.translate(s * BOOK_SCREEN_X, BOOK_SCREEN_Y - (1f - intro) * BOOK_HIDDEN_DROP, BOOK_SCREEN_Z);
        pose.mulPose(Axis.YP.rotationDegrees(s * BOOK_SCREEN_YAW_DEGREES));
        pose.mulPose(Axis.XP.rotationDegrees(BOOK_SCREEN_TILT_DEGREES));
        // Half turn about Z so the model is drawn the right way up in view space.
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // A left main arm mirrors the book's model as well as moving it to the other side.
        if (leftHanded) {
            pose.scale(-1, 1, 1);
        }
        pose.scale(BOOK_SCREEN_SCALE, BOOK_SCREEN_SCALE, BOOK_SCREEN_SCALE);
        // Move the book's pivot, plus its keyed offset, to the origin.
        pose.translate(-(pivot[0] + book[0]), -(pivot[1] + book[1]), -(pivot[2] + book[2]));

        // Each bone gets its own push/pop, so one bone's placement never affects the next; hidden
        // bones are skipped.
        for (String part : BOOK_BONES) {
            if (!BlackAstaFormLayer.isShown(part, tracks)) {
                continue;
            }
            pose.pushPose();
            BlackAstaFormLayer.placeBookBone(pose, part, parts, tracks);
            // Every bone uses the same animation frame, taken once from the shared time.
            BlackAstaFormLayer.drawBoneParts(pose, buffers, parts, part, light, drawsGlow, glow, animFrame);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * How far the book is in view, from 0 (hidden) to 1: it rises in at the start of a cast and sinks
     * out late in the release.
     */
    private static float calculateBookInView(BlackAstaFormEntity form, float partialTicks) {
        // Releasing is checked before casting, so while both hold, the release's sink-out wins.
        // Outside both the book is fully in view.
        if (form.isReleasing()) {
            float t = BlackAstaPoses.secondsIntoRelease(form, partialTicks);
            // The book stays at 1 until 2.6 s into the release and reaches 0 by 3.4 s.
            return 1f - BlackAstaStrokes.progressBetween(t, BOOK_GOES_BACK_START, BOOK_GOES_BACK_END);
        }
        if (form.isCasting()) {
            float t = BlackAstaPoses.secondsSinceBegan(form, partialTicks);
            // The book rises from 0 at the cast's start to 1 at 0.9 s.
            return BlackAstaStrokes.progressBetween(t, 0f, BOOK_FLOATS_OUT_SECONDS);
        }
        return 1f;
    }

    /**
     * Wisps and lightning along the screen's edges, scaled by the aura's strength; nothing when there
     * is no aura or in the shadow pass.
     */
    private static void drawScreenEdges(PoseStack pose, MultiBufferSource buffers, BlackAstaFormEntity form, float time,
                                        int seed, float glow, float partialTicks, int light) {
        // Config strength times the aura's current strength; either being zero or less skips all
        // edge drawing.
        float amount = (float) ClientConfig.blackAstaScreenEdges() * BlackAstaMoveEffects.auraStrength(form, partialTicks);
        if (amount <= 0.0f || ShaderCompat.isShadowPass()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The height floor of 1 avoids dividing by zero when the window has no height.
        float aspect = (float) client.getWindow().getWidth() / Math.max(1, client.getWindow().getHeight());
        // Half the view's height at EDGE_DEPTH, for a half angle of HAND_VIEW_HALF_ANGLE_DEGREES.
        float halfHeight = (float) Math.tan(HAND_VIEW_HALF_ANGLE_DEGREES * Mth.DEG_TO_RAD) * EDGE_DEPTH;
        // E.g. a 16:9 window gives a half width of about 0.50.
        float halfWidth = halfHeight * aspect;
        // The current matrix is read once; strips are drawn straight with it, so this method never
        // pushes or pops.
        PoseStack.Pose matrices = pose.last();

        // Each wisp runs its own life cycle with a random length and phase, and is placed anew each life.
        int passes = glow > 0.0f ? 2 : 1;
        for (int pass = 0; pass < passes; pass++) {
            boolean glowPass = pass == 1; // second pass = the glow
            VertexConsumer buffer = buffers.getBuffer(
                    glowPass ? GlowLayers.glow(BlackAstaStrokes.STRIP_GLOW) : GlowLayers.dark(BlackAstaStrokes.STRIP));
            for (int wisp = 0; wisp < EDGE_WISP_COUNT; wisp++) {
                // Both the life length and the phase offset use life number 0, so they never
                // change for a wisp; only its placement is rerolled.
                float life = EDGE_WISP_SHORTEST_LIFE_TICKS + EDGE_WISP_LIFE_SPREAD_TICKS * BlackAstaStrokes.random(seed, wisp, 0, 500);
                float cycle = (time + BlackAstaStrokes.random(seed, wisp, 0, 501) * life) / life;
                // Life number counts completed lives. It seeds the random placement below, so each
                // new life appears somewhere new while each frame within a life stays steady.
                int life_number = Mth.floor(cycle);
                float share = cycle - life_number;
                // Brightness swells from nothing, crests, and returns — the fade in/out.
                float swell = Mth.sin(share * (float) Math.PI);
                // Even wisps on the right edge, odd ones on the left.
                float side = wisp % 2 == 0 ? 1f : -1f;
                // Roots sit at the edge, pulled up to 5% of the half width inward.
                float anchorX = side * halfWidth * (1f - 0.05f * BlackAstaStrokes.random(seed, wisp, life_number, 503));
                // Root height is halfHeight × (2r − 1.2), then rises by 0.35 × halfHeight over the
                // life.
                float anchorY = halfHeight * (2f * BlackAstaStrokes.random(seed, wisp, life_number, 502) - 1.2f + EDGE_WISP_RISE_SHARE * share); // rises over its life
                float height = halfHeight * (EDGE_WISP_SHORTEST_SHARE + EDGE_WISP_LENGTH_SPREAD_SHARE * BlackAstaStrokes.random(seed, wisp, life_number, 504));
                float sway = BlackAstaStrokes.random(seed, wisp, life_number, 505) * (float) Math.PI * 2f;
                // Capped at 1; the glow pass uses 0.6 of the amount and the dark pass 0.7.
                float swellAmount = Math.min(1.0f, amount * (glowPass ? EDGE_WISP_GLOW : EDGE_WISP_DARKNESS) * swell);
                BlackAstaStrokes.Path path = new BlackAstaStrokes.Path(EDGE_WISP_POINT_COUNT);
                for (int i = 0; i < EDGE_WISP_POINT_COUNT; i++) {
                    // u runs from 0 at the root to 1 at the tip.
                    float u = i / (float) (EDGE_WISP_POINT_COUNT - 1);
                    // A gentle lateral wave plus a bow inward from the edge.
                    float drift = Mth.sin(u * (float) Math.PI * 2f + sway + time * 0.15f) * halfHeight * EDGE_WISP_WAVE_SHARE;
                    float curve = -side * halfHeight * EDGE_WISP_INWARD_SHARE * Mth.sin(u * (float) Math.PI);
                    float widthAtU = halfHeight * EDGE_WISP_HALF_WIDTH_SHARE * (1f - 0.70f * u);
                    // Strength follows sin(πu), so each wisp also fades to nothing at both ends.
                    path.set(i, anchorX + curve + drift, anchorY + height * u, -EDGE_DEPTH,
                            widthAtU, swellAmount * Mth.sin(u * (float) Math.PI));
                }
                // The glow pass draws with the glow strength and a fixed light value; the dark
                // pass uses full strength and the world light.
                BlackAstaStrokes.drawFlatStrip(buffer, matrices, path, 0, 0, 1, glowPass ? glow : 1f, glowPass, glowPass ? 0xF000F0 : light);
            }
        }

        // Lightning along the edges: each bolt flashes briefly once per period, at a random height and side.
        float lightning = (float) ClientConfig.blackAstaLightning();
        // Config scales the bolt count with rounding, e.g. 0.5 keeps 1 of the 2 bolts and 0.2
        // keeps none.
        int bolts = Math.round(EDGE_BOLT_COUNT * lightning);
        for (int pass = 0; pass < passes; pass++) {
            boolean glowPass = pass == 1;
            VertexConsumer buffer = buffers.getBuffer(
                    glowPass ? GlowLayers.glow(BlackAstaStrokes.BOLT_GLOW) : GlowLayers.dark(BlackAstaStrokes.BOLT));
            for (int i = 0; i < bolts; i++) {
                // Each bolt's phase offset depends only on its index, so it flashes at a steady
                // 46-tick rhythm.
                float cycle = (time + BlackAstaStrokes.random(seed, i, 0, 510) * EDGE_BOLT_PERIOD_TICKS) / EDGE_BOLT_PERIOD_TICKS;
                int period = Mth.floor(cycle);
                float age = (cycle - period) * EDGE_BOLT_PERIOD_TICKS;
                if (age > EDGE_BOLT_SHOWN_TICKS) {
                    continue;
                }
                // Brightness fades linearly from 1 at the flash to 0 after 5 ticks, e.g. age 2.5
                // gives 0.5.
                float flash = 1f - age / EDGE_BOLT_SHOWN_TICKS;
                // Side and height are rerolled every period, seeded by the period number.
                float edge = BlackAstaStrokes.random(seed, i, period, 511) < 0.5f ? -1f : 1f;
                // Start height lies within ±0.8 of the half height for random values in 0..1.
                float startY = halfHeight * (1.6f * BlackAstaStrokes.random(seed, i, period, 512) - 0.8f);
                float length = halfHeight * EDGE_BOLT_LENGTH_SHARE;
                float startX = edge * halfWidth * 0.95f;
                // Runs from near the edge down by the bolt length and inward by 8% of the half
                // width. The seed index period × 3 + i changes the zigzag every period.
                BlackAstaStrokes.Path bolt = BlackAstaStrokes.buildJaggedPath(
                        EDGE_BOLT_POINT_COUNT, startX, startY, -EDGE_DEPTH,
                        startX - edge * halfWidth * 0.08f, startY - length, -EDGE_DEPTH,
                        halfHeight * EDGE_BOLT_JITTER_SHARE, halfHeight * EDGE_BOLT_HALF_WIDTH_SHARE,
                        seed, period * 3 + i, 513);
                for (int p = 0; p < bolt.pointCount(); p++) {
                    // The path's own strengths are overwritten, so the whole bolt shares one
                    // fading brightness.
                    bolt.strengths[p] = flash * Math.min(1.0f, amount);
                    // Keep every point on the edge plane.
                    bolt.pointsZ[p] = -EDGE_DEPTH;
                }
                BlackAstaStrokes.drawFlatStrip(buffer, matrices, bolt, 0, 0, 1, glowPass ? glow : 1f, glowPass, glowPass ? 0xF000F0 : light);
            }
        }
    }

    /**
     * Shorthand used by HAND_KEYS; the argument order matches the column note above the table.
     */
    private static HandKey key(float seconds, float raiseDegrees, float sweepDegrees, float rollDegrees, float shiftX,
                               float shiftY, float shiftZ) {
        return new HandKey(seconds, new HandPose(raiseDegrees, sweepDegrees, rollDegrees, shiftX, shiftY, shiftZ));
    }

    /**
     * One keyframe: time in seconds into the clip and the hand pose at that time.
     */
    private record HandKey(float seconds, HandPose pose) {
    }

    /**
     * The hand's pose: rotations in degrees plus a shift in view space.
     */
    private record HandPose(float raiseDegrees, float sweepDegrees, float rollDegrees, float shiftX, float shiftY,
                            float shiftZ) {
        /**
         * The neutral pose with no extra rotation or shift, leaving only the fixed grip placement.
         */
        static final HandPose READY = new HandPose(0, 0, 0, 0, 0, 0);

        /**
         * Linear per-field blend returning a new pose: p = 0 gives this pose's values and p = 1
         * the target's.
         */
        HandPose blendTowards(HandPose to, float p) {
            return new HandPose(
                    Mth.lerp(p, raiseDegrees, to.raiseDegrees),
                    Mth.lerp(p, sweepDegrees, to.sweepDegrees),
                    Mth.lerp(p, rollDegrees, to.rollDegrees),
                    Mth.lerp(p, shiftX, to.shiftX),
                    Mth.lerp(p, shiftY, to.shiftY),
                    Mth.lerp(p, shiftZ, to.shiftZ));
        }
    }
}
