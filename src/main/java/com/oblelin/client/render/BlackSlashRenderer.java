/*
 * Draws a slash entity as a tapered blade mesh wrapped in camera-facing lightning strips.
 * Everything is rebuilt each frame from the entity's flight vector, roll, width, fractional age
 * and stopped time. render turns these into timing factors. It then runs a dark pass and, when
 * glow is on, a full-bright pass, each through drawBlade and drawLightning. After that it draws
 * the trail and base glow into their own buffers. Thorns, forks and the spine come from
 * BlackAstaStrokes.random keyed by the entity id and a per-feature salt, so their shapes stay
 * fixed from frame to frame.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.client.ShaderCompat;
import com.oblelin.client.render.BlackAstaStrokes.Path;
import com.oblelin.entity.BlackSlashEntity;
import com.oblelin.entity.BlackSlashShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A generated slash of black electricity: lightning thorns wreathing a blade shaped like the swing. Everything is
 * parametric, so the size tracks the slash width.
 */
public class BlackSlashRenderer extends EntityRenderer<BlackSlashEntity> {
    /** Mesh segments along the blade. */
    private static final int BLADE_SEGMENT_COUNT = 20;

    /** Texture U coordinates of the blade rims and the ridge. */
    private static final float BLADE_EDGE_U = 0.20f;
    private static final float BLADE_RIDGE_U = 0.50f;
    /** Ticks for the blade to draw out after launch. */
    private static final float GROW_IN_TICKS = 1.5f;

    /** How bright the blade is on the glow pass, under vanilla shading and under a shader pack. */
    private static final float BLADE_RIM_BRIGHTNESS = 0.35f;
    private static final float BLADE_RIM_BRIGHTNESS_UNDER_PACKS = 1.0f;

    /** Ticks for the blade to fade out once the slash stops. */
    private static final float BLADE_FADE_TICKS = 3f;

    /** How many thorns grow out of the blade, before the lightning setting scales it. */
    private static final int THORN_COUNT = 22;
    /**
     * buildFork reads point index 2 and the last point of each thorn, so this must stay at least
     * 3.
     */
    private static final int THORN_POINT_COUNT = 4;
    /** Ticks after launch before the first thorn appears. */
    private static final float THORN_FIRST_TICK = 1f;
    /** The thorns appear over this many ticks, so they never pop in all at once. */
    private static final float THORN_SPROUT_SPREAD_TICKS = 3f;
    /** Ticks for a thorn to shoot out once it appears. */
    private static final float THORN_GROW_TICKS = 1.5f;
    /** A thorn's shortest reach and the extra it may get, as shares of the blade length. Many short, a few long. */
    private static final float THORN_SHORTEST_SHARE = 0.05f;
    private static final float THORN_LENGTH_SPREAD_SHARE = 0.20f;
    /** How thick a thorn is where it leaves the blade. */
    private static final float THORN_HALF_WIDTH_SHARE = 0.026f;
    /** How far along the blade the thorns are planted, as a share of its half length. */
    private static final float THORN_ROOT_REACH = 0.92f;
    /** How far a thorn's zigzag swings off straight, as a share of its length. */
    private static final float THORN_JITTER_SHARE = 0.10f;
    /** How far along the blade a thorn may lean, so it grows out at an angle instead of at right angles. */
    private static final float THORN_SLANT = 0.50f;
    /** How much thinner a thorn is at its tip than at its root. */
    private static final float THORN_TIP_THINNING = 0.85f;
    /** Every this many thorns, one branches. */
    private static final int THORN_FORK_EVERY = 3;
    /** A fork is a shorter bolt off the middle of a thorn. */
    private static final int FORK_POINT_COUNT = 3;
    /**
     * A share of the thorn's straight root-to-tip distance, not of the blade length.
     */
    private static final float FORK_LENGTH_SHARE = 0.55f;
    /** How much of the thorn's own direction the fork keeps, so it branches off rather than kinking. */
    private static final float FORK_OUTWARD_SHARE = 0.40f;

    /** Ticks after the slash stops before the first thorn starts dying back. */
    private static final float THORN_FIRST_DEATH_TICK = 4f;
    /** The deaths come over this many ticks, so the storm runs out rather than winking off. */
    private static final float THORN_DEATH_SPREAD_TICKS = 4.5f;
    /** Ticks a thorn takes to shrink away, once it starts dying. */
    private static final float THORN_SHRINK_TICKS = 1.5f;

    /** A jagged line along the blade's centre that shows once the slash stops. */
    private static final int SPINE_POINT_COUNT = 13;
    /**
     * Both are shares of the slash width; the jitter moves each spine point by up to this much
     * along bulge and along face.
     */
    private static final float SPINE_HALF_WIDTH_SHARE = 0.040f;
    private static final float SPINE_JITTER_SHARE = 0.020f;
    /** Ticks for it to finish showing once the slash stops. */
    private static final float SPINE_SHOWS_OVER_TICKS = 2f;

    /** Ticks after the slash stops before the spine starts fading. */
    private static final float SPINE_FADE_START_TICK = THORN_FIRST_DEATH_TICK + 2f;

    /** A glow along the base of the blade that fades shortly after launch. */
    private static final int BASE_GLOW_POINT_COUNT = 5;
    /**
     * The glow covers this share of the blade's full span from the base end, is this many times
     * the blade's half width, and fades out over BASE_GLOW_TICKS of age.
     */
    private static final float BASE_GLOW_LENGTH_SHARE = 0.35f;
    private static final float BASE_GLOW_WIDTH_FACTOR = 2.4f;
    private static final float BASE_GLOW_TICKS = 6f;

    /** The afterimage: a dark smear behind the blade while in flight. */
    private static final int TRAIL_POINT_COUNT = 5;
    /**
     * Cap on how far back the smear reaches, in the units calculateFlownDistance returns.
     */
    private static final float TRAIL_LONGEST = 10f;
    /**
     * The smear's head half width is this share of the slash width; the tail narrows to
     * TRAIL_TAIL_WIDTH_SHARE of that head width.
     */
    private static final float TRAIL_HALF_WIDTH_SHARE = 0.20f;
    private static final float TRAIL_TAIL_WIDTH_SHARE = 0.30f;
    /**
     * Alpha at the smear's head, and the modulate for its faint glow copy.
     */
    private static final float TRAIL_STRENGTH = 0.30f;
    private static final float TRAIL_BRIGHTNESS = 0.10f;
    /** Ticks for the smear to disperse once the blade stops. */
    private static final float TRAIL_FADE_TICKS = 3f;

    /**
     * Guards divisions and lookups by a near-zero length: the flight speed in render and the thorn
     * span in buildFork.
     */
    private static final float SMALLEST_LENGTH = 1.0e-5f;

    public BlackSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(BlackSlashEntity entity, Frustum frustum, double x, double y, double z) {
        return true; // always drawn, whatever the frustum says
    }

    @Override
    public ResourceLocation getTextureLocation(BlackSlashEntity entity) {
        // Only reported to the engine; the actual drawing picks its textures per buffer in render
        // and drawTrail.
        return BlackAstaStrokes.BOLT;
    }

    @Override
    public void render(BlackSlashEntity entity, float yaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // If Later.take accepts the entity, drawing is handed off and this call ends. The callback
        // calls render again with the pose and buffers it is given. Otherwise drawing happens now.
        if (Later.take(entity, pose, (p, b) -> render(entity, yaw, partialTicks, p, b, packedLight))) return;

        // Nothing to draw on a shader pack's shadow pass.
        if (ShaderCompat.isShadowPass()) return;

        Vec3 flight = entity.getFlight();
        double speed = flight.length();
        // Below this speed nothing is drawn at all, trail included.
        if (speed < SMALLEST_LENGTH) return;

        // Fractional ticks since spawn; every appear, grow and fade timer below is measured
        // against this or against rest.
        float age = entity.tickCount + partialTicks;
        float rest = entity.getStoppedTicks(partialTicks); // zero while flying
        float len = entity.getSlashWidth();
        float glow = GlowLayers.boost((float) ClientConfig.blackAstaGlow());
        float intensity = (float) ClientConfig.blackAstaLightning();
        BlackSlashShape.Frame frame = BlackSlashShape.calculateFrame(flight, entity.getRoll());
        float baseEnd = BlackSlashShape.calculateBaseEnd(entity.getRoll());

        // It draws out visibly, but never starts below 15% of its length.
        float grow = Mth.clamp(age / GROW_IN_TICKS, 0.15f, 1f);

        // And it fades out once the slash stops.
        float bladeLife = 1f - Mth.clamp(rest / BLADE_FADE_TICKS, 0f, 1f);

        // The camera is taken relative to the entity's interpolated position because all points
        // are built around the entity origin. The facing strips need the camera in that same space
        // to turn towards it.
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(entity.getPosition(partialTicks));
        int id = entity.getId();
        // The lightning setting scales the thorn count, e.g. 0.5 gives round(11) = 11. At 0 there
        // are no thorns, and the check before the spine removes it too.
        int thornCount = Math.round(THORN_COUNT * intensity);

        PoseStack.Pose last = pose.last();

        // A dark pass, and a full-bright glow pass on top when the glow setting is on.
        boolean shaders = ShaderCompat.shadersOn();
        // A glow of zero or less leaves only the dark pass.
        int passes = glow > 0 ? 2 : 1;

        for (int i = 0; i < passes; i++) {
            // The second pass is the glow pass; it also sets the glowPass flag for the lightning
            // strips.
            boolean glowPass = i == 1;
            VertexConsumer vc = buffers.getBuffer(glowPass
                    ? GlowLayers.glow(BlackAstaStrokes.BOLT_GLOW)
                    : GlowLayers.dark(BlackAstaStrokes.BOLT));

            // The glow pass is scaled by the glow setting and lit full-bright; the dark pass uses
            // the world light at the entity.
            float modulate = glowPass ? glow : 1f;
            int light = glowPass ? LightTexture.FULL_BRIGHT : packedLight;

            if (bladeLife > 0) {
                // On the glow pass the blade is dimmed, except under a shader pack.
                float bladeGlow = !glowPass ? modulate
                        : (shaders ? BLADE_RIM_BRIGHTNESS_UNDER_PACKS : BLADE_RIM_BRIGHTNESS) * modulate;
                // The blade is skipped once fully faded, but lightning below still draws, because
                // thorns and spine outlive it.
                drawBlade(vc, last, frame, len, baseEnd, grow, bladeLife, bladeGlow, light);
            }
            // Lightning has no bladeLife check of its own; it uses bladeLife only to pull thorn
            // roots in towards the centre line.
            drawLightning(vc, last, frame, len, cameraPos, id, thornCount, age, rest, bladeLife, modulate, glowPass, light);
        }

        // The smear is left out under a shader pack.
        if (!shaders) {
            // The trail fetches its own buffers, so it sits outside the pass loop and is drawn
            // once.
            drawTrail(buffers, last, frame, len, cameraPos, (float) speed, age, entity.getHoldTicks(), rest, glow, packedLight);
        }

        if (glow > 0 && bladeLife > 0) {
            // The base glow also fetches its own glow buffer, so it runs once after the passes and
            // only while the blade shows.
            drawBaseGlow(buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW)),
                    last, frame, len, baseEnd, cameraPos, age, bladeLife, glow);
        }
    }

    /**
     * Builds the blade from BLADE_SEGMENT_COUNT + 1 cross-sections, each a lozenge of two rims and
     * two ridges. Its width and thickness shrink with bladeLife and taper with the blade's
     * position.
     */
    private static void drawBlade(VertexConsumer vc, PoseStack.Pose last, BlackSlashShape.Frame frame, float length,
                                  float baseEnd, float grow, float bladeLife, float modulate, int light) {
        // buildThorn and drawBaseGlow use the same width and thickness shares, so thorns and the
        // base glow sit on this blade.
        float halfWidth = length * BlackSlashShape.BLADE_WIDTH_SHARE * 0.5f * bladeLife;
        float halfThickness = length * BlackSlashShape.BLADE_THICKNESS_SHARE * 0.5f * bladeLife;

        Vec3 prevEdgeA = null, prevEdgeB = null, prevSpineA = null, prevSpineB = null;
        float prevV = 0f;

        // Each segment joins both edges to the upper and the lower ridge: four faces.
        for (int i = 0; i <= BLADE_SEGMENT_COUNT; i++) {
            // grow limits how far along the blade the sections go. With grow 1, along runs from
            // baseEnd to -baseEnd, the full span. With grow 0.5 it stops at 0, so the blade draws
            // out from its base end.
            float v = (i / (float) BLADE_SEGMENT_COUNT) * grow;
            float along = baseEnd * (1f - 2f * v);
            float taper = BlackSlashShape.calculateTaper(along);

            Vec3 centre = BlackSlashShape.calculateCentrelinePoint(frame, length, along);
            Vec3 edgeA = centre.add(frame.bulge().scale(halfWidth * taper));
            Vec3 edgeB = centre.subtract(frame.bulge().scale(halfWidth * taper));
            Vec3 spineA = centre.add(frame.face().scale(halfThickness * taper));
            Vec3 spineB = centre.subtract(frame.face().scale(halfThickness * taper));

            // The first section only seeds the previous values; each later one closes a segment
            // with four faces.
            if (prevEdgeA != null) {
                // Each face spans a rim and a ridge across one segment. Every face uses frame.face
                // as its normal, and drawing both sides makes winding irrelevant.
                drawBladeFace(vc, last, prevEdgeA, edgeA, spineA, prevSpineA, prevV, v, modulate, light, frame.face());
                drawBladeFace(vc, last, prevEdgeB, edgeB, spineA, prevSpineA, prevV, v, modulate, light, frame.face());
                drawBladeFace(vc, last, prevEdgeA, edgeA, spineB, prevSpineB, prevV, v, modulate, light, frame.face());
                drawBladeFace(vc, last, prevEdgeB, edgeB, spineB, prevSpineB, prevV, v, modulate, light, frame.face());
            }

            prevEdgeA = edgeA;
            prevEdgeB = edgeB;
            prevSpineA = spineA;
            prevSpineB = spineB;
            prevV = v;
        }
    }

    /**
     * Previous-section corners get v0 and current ones v1. Rims sit at BLADE_EDGE_U and ridges at
     * BLADE_RIDGE_U, so the texture runs across from rim to ridge. Alpha is always 1, and
     * brightness comes only through modulate.
     */
    private static void drawBladeFace(VertexConsumer vc, PoseStack.Pose last, Vec3 aA, Vec3 aB, Vec3 bA, Vec3 bB,
                                      float v0, float v1, float modulate, int light, Vec3 normal) {
        BlackAstaFormRenderer.drawQuadBothSides(vc, last,
                (float) aA.x, (float) aA.y, (float) aA.z, BLADE_EDGE_U, v0,
                (float) aB.x, (float) aB.y, (float) aB.z, BLADE_EDGE_U, v1,
                (float) bA.x, (float) bA.y, (float) bA.z, BLADE_RIDGE_U, v1,
                (float) bB.x, (float) bB.y, (float) bB.z, BLADE_RIDGE_U, v0,
                modulate, 1f, light, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Grows, draws and kills each thorn on its own timer, adds a fork to every THORN_FORK_EVERY-th
     * one, then draws the spine. All strips face the camera through drawFacingStrip.
     */
    private static void drawLightning(VertexConsumer vc, PoseStack.Pose last, BlackSlashShape.Frame frame, float length,
                                      Vec3 cameraPos, int id, int thornCount, float age, float rest, float bladeLife,
                                      float modulate, boolean glowPass, int light) {
        float cx = (float) cameraPos.x, cy = (float) cameraPos.y, cz = (float) cameraPos.z;

        for (int i = 0; i < thornCount; i++) {
            // When a thorn is born and when it dies are drawn once from the slash's id, so they hold frame to frame.
            float appear = THORN_FIRST_TICK + BlackAstaStrokes.random(id, i, 0, 700) * THORN_SPROUT_SPREAD_TICKS;
            float grow = Mth.clamp((age - appear) / THORN_GROW_TICKS, 0f, 1f);

            // Example: a random value of 0.5 gives dies = 4 + 2.25 = 6.25. shrink stays 1 until
            // rest 4.75 and reaches 0 at rest 6.25. While flying, rest is 0 and dies is at least
            // 4, so shrink is always 1.
            float dies = THORN_FIRST_DEATH_TICK + BlackAstaStrokes.random(id, i, 0, 701) * THORN_DEATH_SPREAD_TICKS;
            float shrink = Mth.clamp((dies - rest) / THORN_SHRINK_TICKS, 0f, 1f);

            // Thorns not yet sprouted or already gone are skipped entirely, including their forks.
            if (grow <= 0 || shrink <= 0) continue;

            Path thorn = buildThorn(frame, length, id, i, thornCount, grow, shrink, bladeLife);
            BlackAstaStrokes.drawFacingStrip(vc, last, thorn, cx, cy, cz, modulate, glowPass, light);

            // Forks go on indices 0, 3, 6 and so on. A fork is built from the finished thorn's
            // points, so it must come after buildThorn.
            if (i % THORN_FORK_EVERY == 0) {
                Path fork = buildFork(frame, thorn, length, id, i, grow);
                BlackAstaStrokes.drawFacingStrip(vc, last, fork, cx, cy, cz, modulate, glowPass, light);
            }
        }

        // The spine shows once the slash stops, then fades.
        float held = Mth.clamp(rest / SPINE_SHOWS_OVER_TICKS, 0f, 1f);

        // The spine starts fading at rest 6 and is gone at rest 10. For example, rest 8 gives 0.5.
        // The 4 here is the fade length in ticks.
        float leaving = 1f - Mth.clamp((rest - SPINE_FADE_START_TICK) / 4f, 0f, 1f);

        // Requiring thornCount > 0 ties the spine to the lightning setting as well as to the stop.
        if (thornCount > 0 && held > 0 && leaving > 0) {
            Path spine = buildSpine(frame, length, id, held * leaving);
            BlackAstaStrokes.drawFacingStrip(vc, last, spine, cx, cy, cz, modulate, glowPass, light);
        }
    }

    /**
     * Lays SPINE_POINT_COUNT points along the blade's centre line, each pushed off by seeded
     * jitter on both cross axes. The third random argument is 1 here, against 0 for thorns. Width
     * follows the square root of the taper and scales by held.
     */
    private static Path buildSpine(BlackSlashShape.Frame frame, float length, int id, float held) {
        Path spine = new Path(SPINE_POINT_COUNT);

        // Fixed jitter from the slash's id, so the line does not twitch from frame to frame.
        float jitter = length * SPINE_JITTER_SHARE;

        for (int i = 0; i < SPINE_POINT_COUNT; i++) {
            // Maps the points evenly onto -1 to 1: the first at -1, the middle (6) at 0, the last
            // at 1.
            float t = (i / (float) (SPINE_POINT_COUNT - 1)) * 2f - 1f;

            float onPlane = BlackAstaStrokes.random(id, i, 1, 730) * 2f - 1f;
            float offPlane = BlackAstaStrokes.random(id, i, 1, 731) * 2f - 1f;

            Vec3 point = BlackSlashShape.calculateCentrelinePoint(frame, length, t)
                    .add(frame.bulge().scale(onPlane * jitter))
                    .add(frame.face().scale(offPlane * jitter));

            // Finest at its ends.
            float thin = Mth.sqrt(BlackSlashShape.calculateTaper(t));
            // Alpha is 1 on every point; the fade comes only through the shrinking width.
            spine.set(i, (float) point.x, (float) point.y, (float) point.z,
                    length * SPINE_HALF_WIDTH_SHARE * thin * held, 1f);
        }

        return spine;
    }

    /**
     * Places one thorn on the blade's surface and builds it as a jagged path from root to grown
     * tip. It uses salts 702 to 705 for placement and 710 for the zigzag.
     */
    private static Path buildThorn(BlackSlashShape.Frame frame, float length, int id, int index, int count,
                                   float grow, float shrink, float bladeLife) {
        // One slot per thorn along the blade, with a random place inside the slot and a random angle around it.
        float slot = (index + BlackAstaStrokes.random(id, index, 0, 702)) / (float) count;
        // Maps the slot to the range -0.92 to 0.92 along the blade; slot 0.5 gives 0, the middle.
        float along = THORN_ROOT_REACH * (slot * 2f - 1f);
        float angle = BlackAstaStrokes.random(id, index, 0, 703) * Mth.TWO_PI;

        // Roots sit on the same elliptical cross-section as the blade mesh, scaled by taper and
        // bladeLife. As the blade fades, roots draw in towards the centre line.
        float taper = BlackSlashShape.calculateTaper(along) * bladeLife;
        float alongEdge = length * BlackSlashShape.BLADE_WIDTH_SHARE * 0.5f * taper * Mth.cos(angle);
        float alongFace = length * BlackSlashShape.BLADE_THICKNESS_SHARE * 0.5f * taper * Mth.sin(angle);

        Vec3 root = BlackSlashShape.calculateCentrelinePoint(frame, length, along)
                .add(frame.bulge().scale(alongEdge)).add(frame.face().scale(alongFace));

        // Out from the blade's centre line, leaning along the blade.
        float slant = (BlackAstaStrokes.random(id, index, 0, 704) * 2f - 1f) * THORN_SLANT;
        // Points radially out of the cross-section at the root's angle, plus a lean along the
        // chord of up to ±0.5, then normalised.
        Vec3 direction = frame.bulge().scale(Mth.cos(angle))
                .add(frame.face().scale(Mth.sin(angle)))
                .add(frame.chord().scale(slant)).normalize();

        // Squared, so most of them are short and a few reach far.
        float random = BlackAstaStrokes.random(id, index, 0, 705);
        // Example: a random value of 0.5 gives length × 0.1, and a value of 1 gives length × 0.25.
        float reach = length * (THORN_SHORTEST_SHARE + THORN_LENGTH_SPREAD_SHARE * random * random);
        float drawn = reach * grow;

        Vec3 tip = root.add(direction.scale(drawn));

        // Dying thorns get thinner, not shorter: shrink only scales the width, while grow scales
        // the length.
        float width = length * THORN_HALF_WIDTH_SHARE * shrink;
        Path thorn = BlackAstaStrokes.buildJaggedPath(THORN_POINT_COUNT,
                (float) root.x, (float) root.y, (float) root.z,
                (float) tip.x, (float) tip.y, (float) tip.z,
                drawn * THORN_JITTER_SHARE, width, id, index, 710);
        // Overwrites whatever widths buildJaggedPath set, tapering from width at the root.
        thinTowardTip(thorn, width);
        return thorn;
    }

    /**
     * Branches a shorter bolt from the thorn's third point, mostly sideways along the chord. It
     * keeps some of the thorn's own direction and the thorn's width at that point.
     */
    private static Path buildFork(BlackSlashShape.Frame frame, Path thorn, float length, int id, int index, float grow) {
        int from = 2;

        float dx = thorn.pointsX[THORN_POINT_COUNT - 1] - thorn.pointsX[0];
        float dy = thorn.pointsY[THORN_POINT_COUNT - 1] - thorn.pointsY[0];
        float dz = thorn.pointsZ[THORN_POINT_COUNT - 1] - thorn.pointsZ[0];
        float mainLength = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        float forkLength = mainLength * FORK_LENGTH_SHARE;

        float side = BlackAstaStrokes.random(id, index, 0, 706) < 0.5f ? -1f : 1f;
        // A thorn that has only just sprouted can have near-zero span; bulge then stands in for
        // its direction, so there is no division by zero.
        Vec3 parallel = mainLength < SMALLEST_LENGTH ? frame.bulge()
                : new Vec3(dx / mainLength, dy / mainLength, dz / mainLength);

        Vec3 direction = frame.chord().scale(side)
                .add(parallel.scale(FORK_OUTWARD_SHARE)).normalize();

        float x0 = thorn.pointsX[from], y0 = thorn.pointsY[from], z0 = thorn.pointsZ[from];
        // After thinTowardTip on a 4-point thorn, this is width × (1 − 0.85 × 2/3), about 0.43 of
        // the thorn's root width.
        float root = thorn.halfWidths[from];

        Path fork = BlackAstaStrokes.buildJaggedPath(FORK_POINT_COUNT,
                x0, y0, z0,
                x0 + (float) direction.x * forkLength, y0 + (float) direction.y * forkLength, z0 + (float) direction.z * forkLength,
                forkLength * THORN_JITTER_SHARE * grow, root, id, index, 720);
        thinTowardTip(fork, root);
        return fork;
    }

    /** A bolt that stayed one width the whole way would be a rod. */
    private static void thinTowardTip(Path path, float rootWidth) {
        int count = path.pointCount();
        for (int k = 0; k < count; k++) {
            // Needs at least two points; callers pass 3 or 4. Example: with 4 points, the last
            // gets 1 − 0.85 = 0.15 of the root width.
            float along = k / (float) (count - 1);
            path.halfWidths[k] = rootWidth * (1f - THORN_TIP_THINNING * along);
        }
    }

    /**
     * Draws a wide additive strip over the base end of the blade that fades with age and with
     * bladeLife. It ignores grow, so it shows in full from launch.
     */
    private static void drawBaseGlow(VertexConsumer vc, PoseStack.Pose last, BlackSlashShape.Frame frame,
                                     float length, float baseEnd, Vec3 cameraPos, float age, float bladeLife,
                                     float glow) {
        // Fades over the first ticks after launch.
        float fade = 1f - Mth.clamp(age / BASE_GLOW_TICKS, 0f, 1f);
        // Past BASE_GLOW_TICKS of age this returns before building anything.
        if (fade <= 0) return;

        Path path = new Path(BASE_GLOW_POINT_COUNT);

        // The blade's half width, as in drawBlade.
        float root = length * BlackSlashShape.BLADE_WIDTH_SHARE * 0.5f;

        // From the base end, part of the way along the blade.
        for (int k = 0; k < BASE_GLOW_POINT_COUNT; k++) {
            float along = k / (float) (BASE_GLOW_POINT_COUNT - 1);
            float v = along * BASE_GLOW_LENGTH_SHARE;
            // Runs from baseEnd to baseEnd × 0.3, the same mapping drawBlade uses for v from 0 to
            // 0.35.
            float cross = baseEnd * (1f - 2f * v);

            Vec3 point = BlackSlashShape.calculateCentrelinePoint(frame, length, cross);

            // Follows the blade's taper, but never narrower than 30% of full.
            float halfWidth = root * BASE_GLOW_WIDTH_FACTOR * Math.max(0.3f, BlackSlashShape.calculateTaper(cross));

            // Alpha falls from 1 at the base to 0 at the far end.
            path.set(k, (float) point.x, (float) point.y, (float) point.z, halfWidth, 1f - along);
        }

        BlackAstaStrokes.drawFacingStrip(vc, last, path, (float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z,
                glow * fade * bladeLife, true, LightTexture.FULL_BRIGHT);
    }

    /**
     * Lays a dark strip straight back from the entity along -forward, then a faint additive copy
     * of it. Its reach comes from the distance actually flown, capped at TRAIL_LONGEST.
     */
    private static void drawTrail(MultiBufferSource buffers, PoseStack.Pose last, BlackSlashShape.Frame frame,
                                  float length, Vec3 cameraPos, float speed, float age, int holdTicks, float rest,
                                  float glow, int packedLight) {
        float flownAge = age - rest; // only the ticks spent flying
        // calculateFlownDistance gets the flying time only, so the reach stops growing once the
        // slash stops.
        float distance = (float) BlackSlashShape.calculateFlownDistance(speed, flownAge, holdTicks);
        float reach = Math.min(TRAIL_LONGEST, distance);

        // The smear clears once the blade stops.
        float intensity = 1f - Mth.clamp(rest / TRAIL_FADE_TICKS, 0f, 1f);
        // A barely-moved slash, or one stopped for TRAIL_FADE_TICKS, draws no smear.
        if (reach < 0.1f || intensity <= 0) return;

        Path trail = new Path(TRAIL_POINT_COUNT);
        float halfStart = length * TRAIL_HALF_WIDTH_SHARE;

        for (int k = 0; k < TRAIL_POINT_COUNT; k++) {
            float backAlong = k / (float) (TRAIL_POINT_COUNT - 1);

            // Out behind the blade, narrowing and fading towards the tail.
            Vec3 point = frame.forward().scale(-reach * backAlong);
            // Example: with reach 4 and k 2, the point is 2 back, half width is 0.2 × 0.65 = 0.13
            // of the slash width, and alpha is 0.15 × intensity.
            float halfWidth = halfStart * Mth.lerp(backAlong, 1f, TRAIL_TAIL_WIDTH_SHARE);

            float tailAlpha = TRAIL_STRENGTH * intensity * (1f - backAlong);
            trail.set(k, (float) point.x, (float) point.y, (float) point.z, halfWidth, tailAlpha);
        }

        float cx = (float) cameraPos.x, cy = (float) cameraPos.y, cz = (float) cameraPos.z;

        // Dark, not additive.
        VertexConsumer vc = buffers.getBuffer(GlowLayers.dark(BlackAstaStrokes.SOFT_DARK));
        // Modulate is 1 because the fade already sits in each point's alpha.
        BlackAstaStrokes.drawFacingStrip(vc, last, trail, cx, cy, cz, 1f, false, packedLight);

        // And a faint glow along it, so the darkness has an edge.
        if (glow > 0) {
            VertexConsumer glowing = buffers.getBuffer(GlowLayers.glow(BlackAstaStrokes.SOFT_GLOW));
            // Reuses the same path, so the glow matches the smear's shape and per-point fade,
            // dimmed to a tenth of the glow setting.
            BlackAstaStrokes.drawFacingStrip(glowing, last, trail, cx, cy, cz,
                    glow * TRAIL_BRIGHTNESS, true, LightTexture.FULL_BRIGHT);
        }
    }

}
