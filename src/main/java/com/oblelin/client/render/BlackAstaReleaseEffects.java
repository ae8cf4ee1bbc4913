/*
 * Renders a timed release sequence around a form entity: a swelling halo with bolts at the book, a
 * dark puff where the book bursts, and small cubes crumbling off the wings, horns and body. draw
 * works out the seconds into the release, a per-caster seed and the book centre once, then passes
 * them to four drawers. Each drawer returns early outside its own time window. No state is kept
 * between frames: every random choice is drawn again from the seed, an index and a fixed salt, so
 * the same inputs always give the same strokes. Flakes are drawn in a solid pass and an optional
 * full-bright glow pass at identical positions.
 */
package com.oblelin.client.render;

import com.oblelin.client.BlackAstaPoses;
import com.oblelin.entity.BlackAstaFormEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the release effects: a glowing halo with bolts around the book, a dark puff
 * when the book bursts, and flakes crumbling away from the wings, horns and body.
 *
 * The strokes are built fresh from the entity id and the release stamp, so every
 * client and every frame agree on where everything is.
 */
public final class BlackAstaReleaseEffects {

    // seconds into the release

    // The halo swells and fades around the book between these times.
    private static final float SINK_START = 0.7F;
    /**
     * The halo window lasts 1.2 seconds, from 0.7 to 1.9.
     */
    private static final float SINK_END = 1.9F;
    private static final float SINK_GLOW_RADIUS = 0.7F;

    // The stroked bolts crawling the halo. Their shape is rebuilt every few game ticks.
    private static final int SINK_BOLT_COUNT = 3;
    private static final float SINK_BOLT_LENGTH = 0.6F;
    private static final float SINK_BOLT_HALF_WIDTH = 0.05F;
    private static final float SINK_BOLT_JITTER = 0.1F;
    private static final int BOLT_POINT_COUNT = 6;
    /**
     * Bolts keep one shape for each 2.5-tick beat. At tick 7.4 the beat is 2, and at tick 7.5 it
     * becomes 3.
     */
    private static final float BOLT_RESHAPE_TICKS = 2.5F;

    // Each flake is born at a seeded moment between these times and lives for a fixed span.
    private static final float CRUMBLE_START = 1.1F;
    /**
     * Wing and horn flakes can be born as late as 2.4 seconds and live 1.0 second each, so they
     * can stay visible until 3.4 seconds.
     */
    private static final float CRUMBLE_LAST_BIRTH = 2.4F;
    private static final float FLAKE_LIFE_SECONDS = 1.0F;
    private static final float FLAKE_HALF_SIZE = 0.05F;
    private static final float FLAKE_HALF_SIZE_SPREAD = 0.03F;
    private static final float FLAKE_RISE_SPEED = 0.6F;
    private static final float FLAKE_RISE_SPEED_SPREAD = 0.7F;
    private static final float FLAKE_DRIFT_SPEED = 0.35F;
    private static final float FLAKE_JITTER = 0.22F;
    private static final float FLAKE_TUMBLE_SPEED = 6.0F;
    /**
     * Flake indexes are shared across groups: 0–89 are wing flakes, 90–107 horn flakes and 108–147
     * body flakes. Changing a count shifts the random values of every later group.
     */
    private static final int WING_FLAKE_COUNT = 90;
    /**
     * The wing is a straight line from root to tip, and each wing flake sits at one fraction along
     * it. Its side, height and back offsets are all interpolated with that same fraction.
     */
    private static final float WING_ROOT_SIDE = 0.25F;
    private static final float WING_ROOT_HEIGHT = 1.4F;
    private static final float WING_ROOT_BACK = 0.18F;
    private static final float WING_TIP_SIDE = 1.15F;
    private static final float WING_TIP_HEIGHT = 2.35F;
    private static final float WING_TIP_BACK = 0.55F;
    private static final int HORN_FLAKE_COUNT = 18;
    private static final float HORN_SIDE = 0.14F;
    private static final float HORN_HEIGHT = 1.98F;
    private static final float HORN_JITTER = 0.08F;

    // The book bursting into a dark puff, followed by the body crumbling.
    private static final float BOOK_PUFF_START = 2.3F;
    private static final float BOOK_PUFF_END = 3.0F;
    private static final float BOOK_PUFF_RADIUS = 0.55F;
    /**
     * Body crumbling starts at 2.9 seconds, before the puff ends at 3.0, so the two overlap
     * briefly.
     */
    private static final float BODY_CRUMBLE_START = 2.9F;
    private static final float BODY_CRUMBLE_LAST_BIRTH = 3.35F;
    private static final int BODY_FLAKE_COUNT = 40;
    private static final float BODY_FLAKE_NEAREST_SIDE = 0.1F;
    private static final float BODY_FLAKE_SIDE_SPREAD = 0.4F;
    private static final float BODY_FLAKE_LOWEST = 0.75F;
    private static final float BODY_FLAKE_HEIGHT_SPREAD = 1.0F;

    /**
     * Only static drawing methods exist, so the class is never instantiated.
     */
    private BlackAstaReleaseEffects() {
    }

    public static void draw(BlackAstaFormEntity form, LivingEntity caster, PoseStack poseStack,
                            MultiBufferSource buffer, BlackAstaMoveEffects.Frame frame, float partialTicks,
                            float glowBrightness, float storm, int packedLight) {
        float age = BlackAstaPoses.secondsIntoRelease(form, partialTicks);
        // The seed uses only the caster id and the release stamp, so every client agrees on it.
        // For id 5 and stamp 1200 it is 85 + 1200 = 1285.
        int seed = caster.getId() * 17 + (int) form.getReleaseAt();
        // Partial ticks are added so the bolt beat advances with the interpolated frame time.
        float tick = form.tickCount + partialTicks;
        PoseStack.Pose pose = poseStack.last();
        // The book centre is computed once and shared by the halo, the bolts and the puff.
        Vec3 book = BlackAstaMoveEffects.bookCentre(caster, form, frame, partialTicks);

        // The halo and puff draw with the current pose entry. The flake drawers take the whole
        // stack because drawCube receives it per flake.
        drawSinkGlow(pose, buffer, frame, book, age, tick, seed, glowBrightness, storm, packedLight);
        drawBookPuff(pose, buffer, frame, book, age, packedLight);
        drawWingAndHornFlakes(poseStack, buffer, frame, age, seed, glowBrightness, packedLight);
        drawBodyFlakes(poseStack, buffer, frame, age, seed, glowBrightness, packedLight);
    }

    /* ---------------------------------------------------------------------------------
     * The halo and its bolts around the book.
     * --------------------------------------------------------------------------------- */

    private static void drawSinkGlow(PoseStack.Pose pose, MultiBufferSource buffer, BlackAstaMoveEffects.Frame frame,
                                     Vec3 book, float age, float tick, int seed,
                                     float glowBrightness, float storm, int packedLight) {
        float sinking = BlackAstaStrokes.progressBetween(age, SINK_START, SINK_END);
        // Both ends of the window are excluded, so nothing is drawn at exactly 0 or 1.
        if (sinking <= 0.0F || sinking >= 1.0F) {
            return;
        }
        // swell rises from 0 to 1 at mid-sink and falls back to 0. When sinking is 0.25, swell is
        // about 0.707 and the halo radius is 0.7 × (0.6 + 0.283) ≈ 0.62.
        float swell = Mth.sin(sinking * (float) Math.PI);

        // Only the halo checks glowBrightness. The bolts below are gated by storm instead.
        if (glowBrightness > 0.0F) {
            // Full-bright halo that swells and fades with the sink.
            BlackAstaStrokes.drawBillboard(buffer.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW)), pose,
                    (float) book.x, (float) book.y, (float) book.z, SINK_GLOW_RADIUS * (0.6F + 0.4F * swell),
                    frame.cameraX(), frame.cameraY(), frame.cameraZ(), glowBrightness * swell, 1.0F, LightTexture.FULL_BRIGHT);
        }

        // Storm 0.5 gives round(1.5) = 2 bolts. Storm below about 0.17 rounds to 0, and nothing
        // more is drawn.
        int active = Math.round(SINK_BOLT_COUNT * storm);
        if (active <= 0) {
            return;
        }
        int beat = Mth.floor(tick / BOLT_RESHAPE_TICKS);
        List<BlackAstaStrokes.Path> bolts = new ArrayList<>();
        for (int bolt = 0; bolt < active; bolt++) {
            // Within a beat, the same seed, beat and bolt give the same yaw every frame, so a bolt
            // holds still until the beat changes.
            float yaw = BlackAstaStrokes.random(seed, beat, bolt, 400) * (float) (Math.PI * 2);
            // Reach is scaled by swell, so bolts grow and shrink with the halo. The random factor
            // keeps each bolt between 0.6 and 1.0 of the full length.
            float reach = SINK_BOLT_LENGTH * swell * (0.6F + 0.4F * BlackAstaStrokes.random(seed, beat, bolt, 401));
            float endX = (float) book.x + Mth.cos(yaw) * reach;
            // Every bolt end rises by 0.6 of its reach, whatever its yaw.
            float endY = (float) book.y + reach * 0.6F;
            float endZ = (float) book.z + Mth.sin(yaw) * reach;
            // At most three bolts are active and three is less than 5, so beat * 5 + bolt gives a
            // different path index for every beat and bolt pair.
            bolts.add(BlackAstaStrokes.buildJaggedPath(BOLT_POINT_COUNT, (float) book.x, (float) book.y,
                    (float) book.z, endX, endY, endZ, SINK_BOLT_JITTER, SINK_BOLT_HALF_WIDTH, seed, beat * 5 + bolt, 402));
        }
        // All bolts go out in one call and share the alpha glowBrightness * swell.
        BlackAstaMoveEffects.drawStrokes(buffer, pose, frame, bolts, BlackAstaStrokes.BOLT,
                BlackAstaStrokes.BOLT_GLOW, glowBrightness * swell, packedLight);
    }

    /* ---------------------------------------------------------------------------------
     * The burst: one dark puff that grows and fades out.
     * --------------------------------------------------------------------------------- */

    private static void drawBookPuff(PoseStack.Pose pose, MultiBufferSource buffer, BlackAstaMoveEffects.Frame frame,
                                     Vec3 book, float age, int packedLight) {
        float detonation = BlackAstaStrokes.progressBetween(age, BOOK_PUFF_START, BOOK_PUFF_END);
        if (detonation <= 0.0F || detonation >= 1.0F) {
            return;
        }
        // This eases out: detonation 0.5 gives puff 0.75, for a radius of 0.55 × 0.85 ≈ 0.47. The
        // 1 − detonation argument falls linearly over the same span.
        float puff = 1.0F - (1.0F - detonation) * (1.0F - detonation);
        BlackAstaStrokes.drawBillboard(buffer.getBuffer(GlowLayers.dark(BlackAstaStrokes.SOFT_DARK)), pose,
                (float) book.x, (float) book.y, (float) book.z, BOOK_PUFF_RADIUS * (0.4F + 0.6F * puff),
                frame.cameraX(), frame.cameraY(), frame.cameraZ(), 1.0F, 1.0F - detonation, packedLight);
    }

    /* ---------------------------------------------------------------------------------
     * The wings and horns breaking away into flakes.
     * --------------------------------------------------------------------------------- */

    private static void drawWingAndHornFlakes(PoseStack poseStack, MultiBufferSource buffer,
                                              BlackAstaMoveEffects.Frame frame, float age, int seed,
                                              float glowBrightness, int packedLight) {
        // This outer window is only a quick exit. drawFlake still checks each flake's own
        // lifetime.
        if (age < CRUMBLE_START || age > CRUMBLE_LAST_BIRTH + FLAKE_LIFE_SECONDS) {
            return;
        }
        // Wing offsets point opposite the facing direction, so the wings sit behind the figure.
        float backX = -frame.forwardX();
        float backZ = -frame.forwardZ();
        // Pass 0 is solid, and pass 1, when glowBrightness allows it, is the glow.
        for (int pass = 0; pass < passCount(glowBrightness); pass++) {
            boolean glowPass = pass == 1;
            // The consumer is fetched per pass because the solid and glow passes use different
            // render types.
            VertexConsumer consumer = flakeBuffer(buffer, glowPass);

            for (int i = 0; i < WING_FLAKE_COUNT; i++) {
                // Salt 410 sets the birth time. Horn and body flakes reuse this salt, but their
                // indexes differ, so their values do not repeat these.
                float delay = Mth.lerp(BlackAstaStrokes.random(seed, i, 0, 410), CRUMBLE_START, CRUMBLE_LAST_BIRTH);
                float along = BlackAstaStrokes.random(seed, i, 0, 411);
                // For along = 0.5, the flake sits 0.7 to the side, 0.365 back and 1.875 high.
                float side = Mth.lerp(along, WING_ROOT_SIDE, WING_TIP_SIDE);
                float back = Mth.lerp(along, WING_ROOT_BACK, WING_TIP_BACK);
                float x = frame.sideX() * side + backX * back;
                float y = Mth.lerp(along, WING_ROOT_HEIGHT, WING_TIP_HEIGHT);
                float z = frame.sideZ() * side + backZ * back;
                // The side direction also serves as the outward drift direction for these flakes.
                drawFlake(consumer, poseStack, age - delay, x, y, z, FLAKE_JITTER, frame.sideX(), frame.sideZ(),
                        seed, i, glowPass, glowBrightness, packedLight);
            }

            for (int i = 0; i < HORN_FLAKE_COUNT; i++) {
                // Offsetting by the wing count stops horn flakes from reusing wing flakes' random
                // values.
                int flake = WING_FLAKE_COUNT + i;
                float delay = Mth.lerp(BlackAstaStrokes.random(seed, flake, 0, 410), CRUMBLE_START, CRUMBLE_LAST_BIRTH);
                // All horn flakes start from one point, and only the jitter spreads them.
                float hornX = frame.sideX() * HORN_SIDE;
                float hornZ = frame.sideZ() * HORN_SIDE;
                drawFlake(consumer, poseStack, age - delay, hornX, HORN_HEIGHT, hornZ, HORN_JITTER,
                        frame.sideX(), frame.sideZ(), seed, flake, glowPass, glowBrightness, packedLight);
            }
        }
    }

    /* ---------------------------------------------------------------------------------
     * The body crumbling after the burst: fewer flakes, later, lower.
     * --------------------------------------------------------------------------------- */

    private static void drawBodyFlakes(PoseStack poseStack, MultiBufferSource buffer,
                                       BlackAstaMoveEffects.Frame frame, float age, int seed,
                                       float glowBrightness, int packedLight) {
        // The body window runs from 2.9 to 4.35 seconds.
        if (age < BODY_CRUMBLE_START || age > BODY_CRUMBLE_LAST_BIRTH + FLAKE_LIFE_SECONDS) {
            return;
        }
        for (int pass = 0; pass < passCount(glowBrightness); pass++) {
            boolean glowPass = pass == 1;
            VertexConsumer consumer = flakeBuffer(buffer, glowPass);

            for (int i = 0; i < BODY_FLAKE_COUNT; i++) {
                // Body indexes start at 108, after the wing and horn flakes.
                int flake = WING_FLAKE_COUNT + HORN_FLAKE_COUNT + i;
                float delay = Mth.lerp(BlackAstaStrokes.random(seed, flake, 0, 410), BODY_CRUMBLE_START, BODY_CRUMBLE_LAST_BIRTH);
                // Body flakes sit 0.1 to 0.5 to the side and 0.75 to 1.75 high.
                float side = BODY_FLAKE_NEAREST_SIDE
                        + BODY_FLAKE_SIDE_SPREAD * BlackAstaStrokes.random(seed, flake, 0, 412);
                float y = BODY_FLAKE_LOWEST
                        + BODY_FLAKE_HEIGHT_SPREAD * BlackAstaStrokes.random(seed, flake, 0, 413);
                float x = frame.sideX() * side;
                float z = frame.sideZ() * side;
                // Halving the jitter to 0.11 keeps body flakes close to their column.
                drawFlake(consumer, poseStack, age - delay, x, y, z, FLAKE_JITTER * 0.5F, frame.sideX(),
                        frame.sideZ(), seed, flake, glowPass, glowBrightness, packedLight);
            }
        }
    }

    /* ---------------------------------------------------------------------------------
     * The flake: a small tumbling cube that rises, drifts outward and shrinks over its
     * life. Deterministic from its seed and index.
     * --------------------------------------------------------------------------------- */

    private static void drawFlake(VertexConsumer consumer, PoseStack poseStack, float flakeAge, float originX,
                                  float originY, float originZ, float jitter, float outwardX, float outwardZ,
                                  int seed, int id, boolean glowPass, float glowBrightness, int packedLight) {
        // A flake draws nothing before its birth or after one second of life.
        if (flakeAge < 0.0F || flakeAge > FLAKE_LIFE_SECONDS) {
            return;
        }
        // life falls from 1 at birth to 0 at death.
        float life = 1.0F - flakeAge / FLAKE_LIFE_SECONDS;
        // Each axis is offset by up to ±jitter, using its own salt.
        float x = originX + (BlackAstaStrokes.random(seed, id, 0, 420) * 2.0F - 1.0F) * jitter;
        float y = originY + (BlackAstaStrokes.random(seed, id, 0, 421) * 2.0F - 1.0F) * jitter;
        float z = originZ + (BlackAstaStrokes.random(seed, id, 0, 422) * 2.0F - 1.0F) * jitter;
        float rise = FLAKE_RISE_SPEED + FLAKE_RISE_SPEED_SPREAD * BlackAstaStrokes.random(seed, id, 0, 423);
        float drift = FLAKE_DRIFT_SPEED * BlackAstaStrokes.random(seed, id, 0, 424);
        // Size shrinks to half by the end of life. With a random value of 0.5, the half size is
        // 0.065, and at flakeAge 0.5 it becomes 0.065 × 0.75 ≈ 0.049.
        float halfSize = (FLAKE_HALF_SIZE + FLAKE_HALF_SIZE_SPREAD * BlackAstaStrokes.random(seed, id, 0, 425))
                * (0.5F + 0.5F * life);
        // Motion is linear in flakeAge. A flake rises 0.6 to 1.3 per second and drifts outward at
        // up to 0.35 per second.
        x += outwardX * drift * flakeAge;
        y += rise * flakeAge;
        z += outwardZ * drift * flakeAge;
        // Adding the id offsets each flake's spin, so flakes born together do not tumble in step.
        float yaw = flakeAge * FLAKE_TUMBLE_SPEED + id;

        // The glow pass is slightly oversized so its light sits over the solid cube
        // rather than hiding inside it.
        BlackAstaStrokes.drawCube(consumer, poseStack, x, y, z, glowPass ? halfSize * 1.02F : halfSize, yaw,
                glowPass ? glowBrightness * life : 1.0F, glowPass ? 1.0F : life,
                glowPass ? LightTexture.FULL_BRIGHT : packedLight);
    }

    /**
     * The glow pass uses the chunk glow texture through GlowLayers. The solid pass uses an
     * entity-translucent layer, so the life-based alpha can fade it.
     */
    private static VertexConsumer flakeBuffer(MultiBufferSource buffer, boolean glowPass) {
        return buffer.getBuffer(glowPass ? GlowLayers.glow(BlackAstaStrokes.CHUNK_GLOW)
                : RenderType.entityTranslucent(BlackAstaStrokes.CHUNK));
    }

    /**
     * Both flake drawers loop over this count, so with zero glowBrightness they skip the glow buffer
     * entirely.
     */
    private static int passCount(float glowBrightness) {
        // A solid pass, plus a glow pass only when there is any glow.
        return glowBrightness > 0.0F ? 2 : 1;
    }
}
