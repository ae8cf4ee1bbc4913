/*
 * Renders one blaster's effects for one frame as textured quads, driven by the entity's timeline.
 * draw copies the palette and strength settings into static fields and works out the aim, muzzle
 * and pivot positions. It then calls the six stage drawers in a fixed order, and each stage
 * returns early outside its own time window. Every stage writes vertices through Pen, which picks
 * a render layer from the texture and shader state and writes full-bright, double-sided quads.
 * Random details are reseeded from the entity id each frame, so the same particles reappear in the
 * same places from frame to frame.
 */
package com.oblelin.client.render;

import com.oblelin.ClientConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.ShaderCompat;
import com.oblelin.entity.GasterBlasterEntity;
import com.oblelin.entity.GasterBlasterShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the Gaster Blaster's effects: the summoning ring, the glowing cavity, the charge,
 * the beam, the impact blast and the eyes, all from textured quads in
 * {@code textures/entity/gaster_blaster}.
 */
public final class GasterBlasterEffects {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private GasterBlasterEffects() {
    }

    /**
     * Pen compares these constants by reference (==) to decide which textures belong to the beam's
     * body, so a new beam texture must reuse the same instance to be treated as body.
     */
    private static final ResourceLocation BEAM_BODY = textureLocation("beam_body");
    private static final ResourceLocation BEAM_EDGE = textureLocation("beam_edge");
    private static final ResourceLocation BEAM_CORE = textureLocation("beam_core");
    private static final ResourceLocation STREAKS = textureLocation("streaks");
    private static final ResourceLocation SHEATH = textureLocation("sheath");
    private static final ResourceLocation ENERGY = textureLocation("energy");
    private static final ResourceLocation ENERGY_SOLID = textureLocation("energy_solid");
    private static final ResourceLocation GLOW = textureLocation("glow");
    private static final ResourceLocation FLARE = textureLocation("flare");
    private static final ResourceLocation RING = textureLocation("ring");
    private static final ResourceLocation SIGIL = textureLocation("sigil");
    private static final ResourceLocation CORONA = textureLocation("corona");
    private static final ResourceLocation SPARK = textureLocation("spark");

    /**
     * Builds the mod-namespaced path for one file in the blaster's texture folder, adding the
     * folder prefix and the .png suffix to the bare name.
     */
    private static ResourceLocation textureLocation(final String name) {
        return ObleLinCommon.id("textures/entity/gaster_blaster/" + name + ".png");
    }

    // ---- the palette ------------------------------------------------------------------
    //
    // One palette for the whole effect: the core is near-white, the skin is the mid tone
    // and the edge is the deep outline colour. The live values are read from the config
    // on every draw.

    /** The default colours. */
    public static final float[] DEFAULT_CORE = {0.970f, 0.990f, 1.000f};
    /**
     * Mid tone; it is also the fallback that draw passes to the config for slot 1.
     */
    public static final float[] DEFAULT_SKIN = {0.420f, 0.820f, 1.000f};
    /**
     * Outline tone; it is also the fallback for config slot 2.
     */
    public static final float[] DEFAULT_EDGE = {0.080f, 0.420f, 0.980f};

    /**
     * Live colours, reassigned at the start of every draw call. Every stage reads these fields, so
     * they are only current after draw has run in that frame.
     */
    private static float[] core = DEFAULT_CORE;
    private static float[] skin = DEFAULT_SKIN;
    /**
     * Stages mix this into the sheath and the Photon beam body, and BEAM_EDGE draws with it.
     */
    private static float[] edge = DEFAULT_EDGE;

    /** Strength multiplier for the glows that are not part of the beam's body. */
    private static float extra = 1.0f;
    /**
     * Multiplier on particle counts: the charge sparks use round(40 × particles), so 0.5 gives 20
     * sparks and 0 gives none.
     */
    private static float particles = 1.0f;

    /** Extra gain applied to additive colour while a shader pack is active. */
    private static float packGain = 1.0f;

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    // ---- drawing state ----------------------------------------------------------------

    /** Whether a Photon shader pack is active; it is given beacon-beam layers instead. */
    private static boolean photon() {
        // Both checks must hold, so a Photon pack that is installed but switched off still takes
        // the normal layers.
        return ShaderCompat.shadersOn() && ShaderCompat.packNameHas("photon");
    }

    /** A vertex target for one texture, plus the pose and the current colour. */
    private static final class Pen {
        /**
         * Opened once per Pen from the chosen layer, so a Pen must not be reused across different
         * textures.
         */
        final VertexConsumer buffer;
        /**
         * The pose snapshot taken when the Pen is built. Later pushes and pops on the stack do not
         * affect a Pen that already exists.
         */
        final PoseStack.Pose last;
        /**
         * True for additive layers. In vertex, additive and not solid is the only case where
         * strength is folded into the colour.
         */
        final boolean added;
        /**
         * Set when Photon is active; it overrides the additive path so every vertex keeps its
         * plain colour and alpha.
         */
        final boolean solid;
        /**
         * Marks the beam's body textures, which ignore the effects-strength setting. Inside Pen
         * this field hides the static core colour.
         */
        final boolean core;
        /**
         * Current colour and strength, set by with() and used by the four-argument quad path.
         */
        float[] colour;
        float value;

        Pen(final MultiBufferSource buffers, final PoseStack pose,
                final ResourceLocation texture, final boolean added) {
            this.added = added;
            // Reference comparison against the constants above, not a path match.
            this.core = texture == BEAM_BODY || texture == BEAM_EDGE || texture == BEAM_CORE
                    || texture == STREAKS || texture == SHEATH || texture == ENERGY_SOLID;
            this.solid = photon();
            // Three layer choices: Photon gets the beacon-beam type over a straight texture,
            // additive pens get the glow layer, and the rest get the core layer.
            this.buffer = buffers.getBuffer(solid
                    ? RenderType.beaconBeam(GlowLayers.straight(texture), false)
                    : added ? GlowLayers.glow(texture) : GlowLayers.core(texture));
            this.last = pose.last();
        }

        /**
         * Returns this, so a call can be chained straight into a draw. Each call overwrites the
         * previous colour and strength.
         */
        Pen with(final float[] c, final float a) {
            this.colour = c;
            // Only the glows outside the beam's body scale with the effects setting.
            this.value = core ? a : a * extra;
            return this;
        }

        void vertex(final Vec3 p, final float u, final float v) {
            // Uses the colour and strength last set by with(); calling this before with() passes a
            // null colour.
            vertex(p, u, v, colour, value);
        }

        void vertex(final Vec3 p, final float u, final float v, final float[] c, final float a) {
            // Additive blending adds the colour times its alpha-driven factor. Scaling the RGB by
            // the boosted strength therefore makes faint parts darker, which reads as transparent.
            if (added && !solid) {
                // Additive: the strength goes into the colour itself.
                final float t = GlowLayers.boost(Mth.clamp(a, 0.0f, 1.0f));
                // Under Bliss the alpha is kept at full.
                final float alpha = ShaderCompat.shadersOn() && ShaderCompat.packNameHas("bliss") ? 1.0f : t;
                // packGain is 1 without a shader pack. With one, draw sets it from
                // ExcaliburPaint.gain(), so additive colour is lifted by that factor.
                final float lift = t * packGain;
                VertexHelper.vertex(buffer, last, (float) p.x, (float) p.y, (float) p.z, u, v,
                        c[0] * lift, c[1] * lift, c[2] * lift, alpha, FULL_BRIGHT, 0.0f, 1.0f, 0.0f);
            } else {
                // Non-additive and Photon pens keep the colour untouched and put the clamped
                // strength in alpha. For example, 1.3 becomes 1.0 and −0.2 becomes 0.
                VertexHelper.vertex(buffer, last, (float) p.x, (float) p.y, (float) p.z, u, v,
                        c[0], c[1], c[2], Mth.clamp(a, 0.0f, 1.0f), FULL_BRIGHT, 0.0f, 1.0f, 0.0f);
            }
        }

        /** One quad, emitted in both windings so neither side is culled. */
        void quad(final Vec3 p0, final float u0, final float v0,
                final Vec3 p1, final float u1, final float v1,
                final Vec3 p2, final float u2, final float v2,
                final Vec3 p3, final float u3, final float v3) {
            // First pass walks p0 to p3, then the same corners are repeated in reverse. A
            // back-facing camera sees the reversed copy, so nothing disappears under culling at
            // the cost of twice the vertices.
            vertex(p0, u0, v0);
            vertex(p1, u1, v1);
            vertex(p2, u2, v2);
            vertex(p3, u3, v3);
            vertex(p3, u3, v3);
            vertex(p2, u2, v2);
            vertex(p1, u1, v1);
            vertex(p0, u0, v0);
        }
    }

    // ---- entry point ------------------------------------------------------------------

    public static void draw(final GasterBlasterEntity blaster, final float partial,
                     final PoseStack pose, final MultiBufferSource buffers,
                     final Vec3 eye, final Quaternionf facing) {
        // The shape supplies every timing and size used below; it is read once and passed down to
        // each stage.
        final GasterBlasterShape shape = blaster.getShape();
        // Fractional tick time, so animation moves smoothly between ticks; all the stage time
        // windows compare against this value.
        final float now = blaster.tickCount + partial;
        // Nothing is drawn into shadow maps, and nothing is drawn after the lifetime ends. For
        // example, with a lifetime of 60, tick 59 plus a partial of 0.9 still draws, while 60.1
        // does not.
        if (ShaderCompat.isShadowPass() || now > shape.lifetime()) return;
        // Read the live colours and strengths from the config.
        core = ClientConfig.gasterColour(0, DEFAULT_CORE);
        skin = ClientConfig.gasterColour(1, DEFAULT_SKIN);
        edge = ClientConfig.gasterColour(2, DEFAULT_EDGE);
        // Both strengths are cast from the config's values to float; extra feeds Pen.with and
        // particles feeds the spark counts.
        extra = (float) ClientConfig.gasterEffects();
        particles = (float) ClientConfig.gasterParticles();
        packGain = ShaderCompat.shadersOn() ? ExcaliburPaint.gain() : 1.0f;

        final float yaw = blaster.getAimYaw();
        final float pitch = blaster.getAimPitch();
        final Vec3 aim = blaster.getAim();
        // Converts the shape's model units into the units the stages draw in; the cavity applies
        // the same factor through pose.scale.
        final float scale = shape.scale() / 16.0f;
        final float jaw = shape.jaw(now);
        // The muzzle and the aim pivot are found with the jaw argument at 0, so they do not move
        // as the jaw opens.
        final Vec3 muzzle = shape.world(GasterBlasterShape.MOUTH, yaw, pitch, false, 0.0f);
        final Vec3 centre = shape.world(GasterBlasterShape.AIM_PIVOT, yaw, pitch, false, 0.0f);

        // The order also decides submission order within a frame; each call picks its own time
        // window and may draw nothing.
        summonRing(shape, now, centre, aim, scale, pose, buffers);
        cavity(shape, now, yaw, pitch, jaw, pose, buffers);
        charge(blaster, shape, now, muzzle, aim, scale, jaw, eye, facing, pose, buffers);
        beam(blaster, shape, now, muzzle, aim, scale, eye, facing, pose, buffers);
        blast(blaster, shape, now, muzzle, aim, eye, facing, pose, buffers);
        eyes(shape, now, yaw, pitch, facing, pose, buffers);
    }

    // ---- the cavity -------------------------------------------------------------------

    /**
     * A point inside the mouth cavity in model units. {@code side} runs -1 to 1 across,
     * {@code wallFrac} from the front lip to the back wall at Z 3.5, and {@code depth}
     * from the top wall down to the bottom; the front lip moves forward to Z -11 with
     * {@code fill}, and the jaw turns each point about the hinge in proportion to its depth.
     */
    private static Vec3 cavityPoint(final float side, final float wallFrac,
            final float depth, final float jaw, final float fill) {
        // In model units, the back wall sits at Z 3.5. The rim slides from there (fill 0, an empty
        // cavity) out to Z −11 (fill 1).
        final float back = 3.5f;
        final float rimZ = Mth.lerp(fill, back, -11.0f);
        // wallFrac 0 is the rim and 1 is the back wall. With fill 1 and wallFrac 0.5, z =
        // lerp(0.5, −11, 3.5) = −3.75.
        final float z = Mth.lerp(wallFrac, rimZ, back);
        // Normalised position between Z −11 and 3.5. In the example, t = 7.25 / 14.5 = 0.5.
        final float t = (z + 11.0f) / 14.5f;
        // The roof rises slightly toward the back. At z −11 it is 7 + 1/17.5 − 0.25 ≈ 6.81.
        final float topWall = 7.0f + (z + 12.0f) / 17.5f - 0.25f;
        // depth 0 sits on the roof and depth 1 on the floor. The floor rises from 4.4 at the front
        // to 6.6 at the back, so at t 0.5 it is 5.5.
        final float wallY = Mth.lerp(depth, topWall, Mth.lerp(t, 4.4f, 6.6f));
        // The cavity widens toward the back: half-width 2.6 at the front and 4.6 at the back, so
        // 3.6 at t 0.5 and side 1.
        final float wallX = side * Mth.lerp(t, 2.6f, 4.6f);
        // The roof row (depth 0) never turns with the jaw and the floor row turns fully, so the
        // walls stretch smoothly as the mouth opens.
        return GasterBlasterShape.turn(new Vec3(wallX, wallY, z), GasterBlasterShape.HINGE, jaw * depth);
    }

    private static void cavity(final GasterBlasterShape shape, final float now, final float yaw,
            final float pitch, final float jaw, final PoseStack parentPose, final MultiBufferSource buffers) {
        // Until the cavity has filled past 1%, nothing is built at all, which skips the 231-point
        // lattice while the mouth is empty.
        final float fill = shape.fill(now);
        if (fill <= 0.01f) return;
        final PoseStack pose = parentPose;
        // Every transform below is undone by the matching popPose at the end, so the caller's pose
        // is left unchanged.
        pose.pushPose();
        // Applied before the scale and the aim turn, so the cavity lattice is built in model space
        // and flipped 180 degrees about Y to match the model.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        final float scale = shape.scale() / 16.0f;
        pose.scale(scale, scale, scale);
        final Vec3 h = GasterBlasterShape.AIM_PIVOT;
        // Turn with the aim about the aim pivot.
        pose.translate(h.x, h.y, h.z);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        pose.translate(-h.x, -h.y, -h.z);

        // A 6% shimmer that only the additive pass uses.
        final float flash = 1.0f + 0.06f * Mth.sin(now * 3.1f);
        // Strength reaches full once fill passes 1/1.4 ≈ 0.71, so the shell is fully lit well
        // before the mouth is fully filled.
        final float held = Math.min(1.0f, fill * 1.4f);
        final int along = 10;
        final int depthSteps = 6;
        // One lattice across the cavity: left wall, middle and right wall.
        final Vec3[][][] grid = new Vec3[3][along + 1][depthSteps + 1];
        // s − 1 maps the three columns to sides −1, 0 and 1; the middle column is only used for
        // the roof, floor and rim.
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i <= along; i++) {
                for (int d = 0; d <= depthSteps; d++) {
                    // The lattice is built once and shared by both passes, so both shells sit on
                    // exactly the same points.
                    grid[s][i][d] = cavityPoint(s - 1, (float) i / along, (float) d / depthSteps, jaw, fill);
                }
            }
        }

        // A solid pass and an additive pass over the same shells.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 uses the non-additive core layer at 0.9 × held strength. Pass 1 adds a
            // counter-scrolling glow over it.
            final Pen pen = new Pen(buffers, pose, pass == 0 ? ENERGY_SOLID : ENERGY, pass == 1);
            final float shellSpin = now * (pass == 0 ? 0.05f : -0.08f);
            // At fill 1 and flash at its peak of 1.06, the additive shell's strength is 0.55 × 1 ×
            // 1.06 ≈ 0.58.
            final float shellAlpha = pass == 0 ? 0.9f * held : 0.55f * held * flash;
            for (int i = 0; i < along; i++) {
                // Each band is coloured at both of its edges, so the colour ramps smoothly from
                // station i to station i + 1 instead of stepping.
                final float[] cellA = mix(skin, core, heat(i, along, fill));
                final float[] cellB = mix(skin, core, heat(i + 1, along, fill));
                // V runs 0 to 2 across the ten bands, so the texture repeats twice from rim to
                // back. shellSpin scrolls it over time.
                final float vA = (float) i / along * 2.0f + shellSpin;
                final float vB = (float) (i + 1) / along * 2.0f + shellSpin;
                // The side walls.
                for (int d = 0; d < depthSteps; d++) {
                    final float uA = (float) d / depthSteps;
                    final float uB = (float) (d + 1) / depthSteps;
                    // Only the outer columns form walls; the middle column is skipped here.
                    for (final int s : new int[] {0, 2}) {
                        cell(pen, grid[s][i][d], grid[s][i + 1][d], grid[s][i + 1][d + 1],
                                grid[s][i][d + 1], uA, uB, vA, vB, cellA, cellB, shellAlpha);
                    }
                }
                // The top and the bottom.
                for (final int d : new int[] {0, depthSteps}) {
                    // The roof (d 0) and floor (d depthSteps) each span two cells, left-to-middle
                    // and middle-to-right, with U halves 0 to 0.5 and 0.5 to 1.
                    for (int s = 0; s < 2; s++) {
                        cell(pen, grid[s][i][d], grid[s][i + 1][d], grid[s + 1][i + 1][d],
                                grid[s + 1][i][d], s * 0.5f, s * 0.5f + 0.5f, vA, vB, cellA, cellB, shellAlpha);
                    }
                }
            }
            // The rim: the front of the cavity.
            final float[] rim = mix(skin, core, heat(0, along, fill));
            // The rim closes the front opening at station 0. Here V runs down the depth instead of
            // along the length.
            for (int d = 0; d < depthSteps; d++) {
                for (int s = 0; s < 2; s++) {
                    cell(pen, grid[s][0][d], grid[s + 1][0][d], grid[s + 1][0][d + 1],
                            grid[s][0][d + 1], s * 0.5f, s * 0.5f + 0.5f,
                            (float) d / depthSteps + shellSpin, (float) (d + 1) / depthSteps + shellSpin,
                            rim, rim, shellAlpha);
                }
            }
        }

        // Matches the pushPose above; leaving it out would shift everything drawn later in the
        // frame.
        pose.popPose();
    }

    /** How far toward the core colour a station is: hottest at the front, scaled by fill. */
    private static float heat(final int i, final int along, final float fill) {
        // A quadratic fall from front to back. With fill 1, station 0 gives 0.85, station 5 of 10
        // gives 0.25 × 0.85 ≈ 0.21, and station 10 gives 0.
        final float t = 1.0f - (float) i / along;
        return Mth.clamp(t * t * 0.85f * fill, 0.0f, 1.0f);
    }

    /** One quad in both windings, its colour ramping from the near edge to the far edge. */
    private static void cell(final Pen pen, final Vec3 p00, final Vec3 p01, final Vec3 p11, final Vec3 p10,
            final float u0, final float u1, final float vA, final float vB,
            final float[] cellA, final float[] cellB, final float alpha) {
        // The near edge (p00, p10) takes colour A at vA and the far edge (p01, p11) takes colour B
        // at vB; the second four vertices repeat them in reverse winding.
        pen.vertex(p00, u0, vA, cellA, alpha);
        pen.vertex(p01, u0, vB, cellB, alpha);
        pen.vertex(p11, u1, vB, cellB, alpha);
        pen.vertex(p10, u1, vA, cellA, alpha);
        pen.vertex(p10, u1, vA, cellA, alpha);
        pen.vertex(p11, u1, vB, cellB, alpha);
        pen.vertex(p01, u0, vB, cellB, alpha);
        pen.vertex(p00, u0, vA, cellA, alpha);
    }

    // ---- the summoning ring -----------------------------------------------------------
    //
    // A sigil ring that sweeps along the aim across the skull while it is summoned, and
    // again once it has closed.

    private static void summonRing(final GasterBlasterShape shape, final float now, final Vec3 middle,
            final Vec3 aim, final float scale, final PoseStack pose, final MultiBufferSource buffers) {
        final float t;
        // Summoning: t eases from 0 up to 1 over the first summon() + 2 ticks.
        if (now < shape.summon() + 2) {
            t = GasterBlasterShape.easeOut(Mth.clamp(now / (shape.summon() + 2), 0.0f, 1.0f));
        } else if (now > shape.closing() + 2) {
            // Closing: t runs back down as the closing window moves toward the lifetime, so the
            // ring sweeps back the way it came.
            t = 1.0f - GasterBlasterShape.smooth(now, shape.closing() + 2, shape.lifetime());
        } else {
            // Between the two windows no ring is drawn.
            return;
        }
        // Strength peaks mid-sweep and fades at both ends. At t 0.5 the span is 1; at t 0.1 it is
        // about 0.31.
        final float span = Mth.sin(t * (float) Math.PI);
        // The ends are cut off because the strength there is too faint to matter.
        if (t <= 0.0f || t >= 1.0f || span < 0.02f) return;
        // The centre travels along the aim from 14 model units ahead of the pivot to 16 behind it;
        // at t 0.5 it sits 1 unit behind.
        final Vec3 centre = middle.add(aim.scale(Mth.lerp(t, 14.0f, -16.0f) * scale));
        final Pen pen = new Pen(buffers, pose, SIGIL, true).with(skin, span);
        // The ring keeps a fixed radius of 16 model units and turns slowly in its own plane.
        ring(pen, centre, aim, 16.0f * scale, now * 0.12f);
    }

    // ---- the charge -------------------------------------------------------------------

    private static void charge(final GasterBlasterEntity blaster, final GasterBlasterShape shape,
            final float now, final Vec3 muzzle, final Vec3 aim, final float scale, final float jaw,
            final Vec3 eye, final Quaternionf facing, final PoseStack pose, final MultiBufferSource buffers) {
        final float charge = shape.charge(now);
        final int fireAt = shape.fire();
        // The mouth radius in model units, converted to draw units; the shockwave rings and the
        // mouth light are sized from it.
        final float emitter = GasterBlasterShape.MOUTH_RADIUS * scale;

        // Particles gathering from a sphere around the mouth and spiralling into it.
        if (now > shape.summon() && now < fireAt + 2) {
            final Pen spark = new Pen(buffers, pose, SPARK, true);
            // Seeded from the id alone, so every frame replays the same 40 particle recipes and
            // only age moves them.
            final RandomSource random = RandomSource.create(blaster.getId() * 31L);
            for (int i = 0; i < Math.round(40 * particles); i++) {
                // All random draws for a particle happen before the visibility skip below. This
                // keeps each particle's sequence identical from frame to frame; moving the skip
                // earlier would reshuffle every later particle.
                final float born = Mth.lerp(random.nextFloat(), shape.summon(), fireAt - 4);
                final float life = Mth.lerp(random.nextFloat(), 5.0f, 9.0f);
                final Vec3 way = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
                final float radius = Mth.lerp(random.nextFloat(), 10.0f, 24.0f) * scale;
                final float twist = Mth.lerp(random.nextFloat(), 2.0f, 4.0f) * (random.nextBoolean() ? 1 : -1);
                // Age as a fraction of life. A particle born at tick 12 with a life of 6 is at age
                // 0.5 at tick 15 and hidden again from tick 18.
                final float age = (now - born) / life;
                if (age <= 0.0f || age >= 1.0f) continue;
                final Vec3 end = spiral(muzzle, aim, way, radius, twist, age);
                // The tail trails 0.12 of a life behind the head, which draws the streak along the
                // curve of the spiral.
                final Vec3 start = spiral(muzzle, aim, way, radius, twist, Math.max(0.0f, age - 0.12f));
                // Every third particle uses the core colour. Strength ramps up over the first 40%
                // of the life.
                streak(spark.with(i % 3 == 0 ? core : skin, Math.min(1.0f, age * 2.5f)), start, end,
                        0.06f * scale * 16.0f, eye);
            }
        }

        // Thin inward rings tightening onto the mouth.
        final float ringFrom = shape.summon() + 3;
        // These rings run from three ticks after summoning until firing.
        if (now > ringFrom && now < fireAt) {
            final float age = (now - ringFrom) / (fireAt - ringFrom);
            // The radius eases inward from 15 to about 6.58 model units, tightening onto the
            // mouth.
            final float radius = Mth.lerp(GasterBlasterShape.easeOut(age), 15.0f, GasterBlasterShape.MOUTH_RADIUS * 1.25f) * scale;
            ring(new Pen(buffers, pose, SIGIL, true).with(skin, Math.min(1.0f, age * 3.0f) * 0.9f),
                    muzzle.add(aim.scale(3.5f * scale)), aim, radius, now * 0.18f);
        }

        // The shockwave left at the mouth when it fires.
        if (now >= fireAt && now < fireAt + 7) {
            // The shockwave lasts seven ticks. At age 0.5 its strength is 0.5^1.5 ≈ 0.35.
            final float age = (now - fireAt) / 7.0f;
            final Pen ring = new Pen(buffers, pose, RING, true);
            // Two rings of different sizes, 2 and 6 model units in front of the mouth, the nearer
            // one in the core colour and growing faster.
            ring(ring.with(core, (float) Math.pow(1.0f - age, 1.5)), muzzle.add(aim.scale(2.0f * scale)),
                    aim, emitter * (1.2f + 3.0f * GasterBlasterShape.easeOut(age)), 0.0f);
            ring(ring.with(skin, (float) Math.pow(1.0f - age, 1.5)), muzzle.add(aim.scale(6.0f * scale)),
                    aim, emitter * (1.2f + 2.1f * GasterBlasterShape.easeOut(age)), 0.0f);
        }

        // Occasional tiny arcs from the open fangs.
        final float fill = shape.fill(now);
        if (fill > 0.6f) {
            final Pen spark = new Pen(buffers, pose, SPARK, true);
            // The tick term changes the seed every two ticks, so the arcs hold still for two ticks
            // and then jump.
            final RandomSource random = RandomSource.create(blaster.getId() * 17L + (long) (now * 0.5f));
            final float yaw = blaster.getAimYaw();
            final float pitch = blaster.getAimPitch();
            for (int i = 0; i < 3; i++) {
                // Each arc picks an upper or lower fang. Lower fangs are placed with the current
                // jaw angle so they follow the open jaw.
                final boolean lower = random.nextBoolean();
                final Vec3[] fangs = lower ? GasterBlasterShape.LOWER_FANGS : GasterBlasterShape.UPPER_FANGS;
                final Vec3 from = shape.world(fangs[random.nextInt(fangs.length)], yaw, pitch, lower, jaw);
                final Vec3 to = muzzle.add(aim.scale(0.5f * scale)).add(jitter(random, 1.2f * scale));
                // Arcs are only drawn once fill exceeds 0.6, and they brighten with fill.
                arc(spark.with(core, 0.85f * fill), from, to, random, eye, 0.035f * scale * 16.0f);
            }
        }

        // The gathering sphere, fading out just after it fires.
        final float reach = 1.0f - GasterBlasterShape.smooth(now, fireAt, fireAt + 1.6f);
        // Grows with the eased charge and falls to nothing just after firing.
        final float diameter = GasterBlasterShape.MOUTH_RADIUS * 0.72f * GasterBlasterShape.easeOut(charge) * reach * scale;
        // The extra +2 cutoff also stops it when reach has reached 0.
        if (diameter > 0.01f && now < fireAt + 2) {
            final Vec3 at = muzzle.add(aim.scale(0.8f * scale));
            // Layered from outside in: a wide halo, a scrolling energy shell, a smaller white-hot
            // inner sphere and a spinning corona billboard.
            halo(buffers, pose, GLOW, at, diameter * 6.0f, 0.0f, skin, 0.55f * charge, facing);
            sphere(new Pen(buffers, pose, ENERGY, true).with(skin, 0.85f), at, diameter, now * 0.03f);
            sphere(new Pen(buffers, pose, GLOW, true).with(core, 0.90f), at, diameter * 0.55f, 0.0f);
            billboard(new Pen(buffers, pose, CORONA, true).with(skin, 0.80f * charge), at,
                    diameter * 3.4f, diameter * 3.4f, now * 6.0f, facing);
        }

        // Mouth light.
        final float glow = Math.max(fill, charge * 0.6f) * (shape.firing(now) ? 1.0f : 0.75f);
        // Kept at 75% while not firing. The larger of the fill and 0.6 × charge drives it, so
        // either can light the mouth.
        halo(buffers, pose, GLOW, muzzle, emitter * 5.5f, 0.0f, skin, 0.35f * glow, facing);
    }

    private static Vec3 spiral(final Vec3 muzzle, final Vec3 aim, final Vec3 way,
            final float radius, final float twist, final float age) {
        // The start direction turns about the aim by twist × age radians, so a twist of 3 turns it
        // about 172 degrees over the whole life.
        final Vec3 orbit = rotateAbout(way, aim, twist * age);
        // The offset from the point 0.1 × radius in front of the muzzle shrinks as (1 − age)^1.6:
        // about 0.33 at age 0.5 and 0 at age 1, where the particle lands.
        return muzzle.add(aim.scale(radius * 0.1f)).add(orbit.scale(radius * Math.pow(1.0f - age, 1.6)));
    }

    // ---- the beam ---------------------------------------------------------------------

    private static void beam(final GasterBlasterEntity blaster, final GasterBlasterShape shape,
            final float now, final Vec3 muzzle, final Vec3 aim, final float scale,
            final Vec3 eye, final Quaternionf facing, final PoseStack pose, final MultiBufferSource buffers) {
        final float width = shape.width(now);
        // A width of 0 or less means the beam is not active, so it draws nothing.
        if (width <= 0.0f) return;
        final float reach = blaster.getReach();
        // The beam starts a little behind the mouth.
        final float u0 = -2.0f * scale;
        // head() moves the front from just past the start out to the full reach.
        final float front = Mth.lerp(shape.head(now), u0 + 0.3f, reach);
        // Once the beam has hit, the head taper is dropped and the tube stays full width to the
        // end.
        final boolean locked = now >= shape.hit();
        final float beamRadius = shape.radius();
        final float mouth = 5.523f * scale;
        final float fireAt = shape.fire();

        // Pulses sent down the beam every three ticks since it fired.
        final java.util.List<Float> bands = new java.util.ArrayList<>();
        // One pulse per three ticks since firing, each travelling 3.5 per tick. At fireAt + 7 the
        // pulses are at 24.5, 14 and 3.5; before firing the list stays empty. The cap of 40 bounds
        // the per-sample loop.
        for (float born = fireAt; born <= now && bands.size() < 40; born += 3.0f) {
            bands.add((now - born) * 3.5f);
        }
        // The radius along the beam: flared at the mouth, bulging at each pulse, rippling,
        // and tapered at the head until it hits.
        final Radius radius = s -> {
            // Mouth flare: at s 0 the radius is the full mouth radius, and at s = 12 × scale only
            // e^−1 ≈ 37% of the extra over beamRadius remains.
            float r = beamRadius + (mouth - beamRadius) * (float) Math.exp(-Math.pow(Math.max(s, 0.0f) / (12.0f * scale), 2.0));
            for (final float band : bands) {
                // Each pulse adds a Gaussian bulge of up to 14%. The bulge shrinks linearly as the
                // pulse nears reach, and pulses past reach are ignored.
                if (band < reach) r *= 1.0f + 0.14f * (float) Math.exp(-Math.pow((s - band) / (beamRadius * 1.2f), 2.0)) * (1.0f - band / reach);
            }
            // A ±4% travelling ripple along the beam.
            r *= 1.0f + 0.04f * Mth.sin(s * 2.3f - now * 2.1f);
            // Before the hit, the radius falls to zero over the last 2.5 × beamRadius before the
            // front; the 0.55 power keeps it full until close to the tip.
            if (!locked) r *= (float) Math.pow(Mth.clamp((front - s) / (beamRadius * 2.5f), 0.0f, 1.0f), 0.55);
            return r * width;
        };

        // Segment length along the beam, with a floor of 0.12 so a thin beam does not explode the
        // quad count; the strands reuse it.
        final float step = Math.max(0.12f, beamRadius * 0.4f);
        final float flow = -now * 0.35f;
        if (photon()) {
            // Body and core only, the core nudged toward the camera so it draws over the body.
            final Vec3 nearer = eye.subtract(muzzle).normalize().scale(0.04);
            strip(new Pen(buffers, pose, BEAM_BODY, false).with(mix(skin, edge, 0.5f), 1.0f),
                    muzzle, aim, u0, front, radius, 1.0f, eye, 0.08f, flow, step);
            strip(new Pen(buffers, pose, BEAM_CORE, true).with(core, 1.0f),
                    muzzle.add(nearer), aim, u0, front, radius, 1.0f, eye, 0.1f, flow * 1.4f, step);
        } else {
            // SHEATH: a wider, dimmer glow around the beam.
            final Pen sheath = new Pen(buffers, pose, SHEATH, true)
                    .with(mix(edge, skin, 0.4f), 0.4f);
            // 1.55 times the body radius with a slow flow, so it extends past the body as a halo.
            strip(sheath, muzzle, aim, u0, front, radius, 1.55f, eye, 0.12f, flow * 0.6f, step);
            // BODY: the solid tube.
            strip(new Pen(buffers, pose, BEAM_BODY, false).with(skin, 1.0f),
                    muzzle, aim, u0, front, radius, 1.0f, eye, 0.08f, flow, step);
            // EDGE: the outline, not scrolling.
            strip(new Pen(buffers, pose, BEAM_EDGE, false).with(edge, 0.9f),
                    muzzle, aim, u0, front, radius, 1.0f, eye, 0.08f, 0.0f, step);
            // CORE: the hot centre.
            strip(new Pen(buffers, pose, BEAM_CORE, true).with(core, 1.0f),
                    muzzle, aim, u0, front, radius, 1.0f, eye, 0.1f, flow * 1.4f, step);

            // Streaks flowing toward the head.
            strip(new Pen(buffers, pose, STREAKS, true).with(skin, 0.6f),
                    muzzle, aim, u0, front, radius, 0.95f, eye, 0.06f, flow * 3.0f, step);
        }

        // A ring around each pulse as it travels down the beam.
        final Pen rings = new Pen(buffers, pose, RING, true);
        // The pulse rings are skipped when ExcaliburPaint.flattensFaintGlow() is true or Photon is
        // active, by iterating an empty list.
        for (final float band : !ExcaliburPaint.flattensFaintGlow() && !photon() ? bands : java.util.List.<Float>of()) {
            // Only pulses past the mouth and behind both the head and a margin before reach draw a
            // ring.
            if (band > 0.3f && band < Math.min(front, reach - 0.5f)) {
                ring(rings.with(core, 0.7f * (1.0f - band / reach) * width), muzzle.add(aim.scale(band)), aim,
                        radius.at(band) * 1.3f, 0.0f);
            }
        }

        final Pen spark = new Pen(buffers, pose, SPARK, true);
        // The cross with world up gives a perpendicular basis for the strands. If the aim is
        // nearly vertical, the cross is near zero and X is used instead.
        Vec3 azimuth = aim.cross(new Vec3(0, 1, 0));
        if (azimuth.lengthSqr() < 1.0e-4) azimuth = new Vec3(1, 0, 0);
        azimuth = azimuth.normalize();
        // With azimuth, this completes a frame around the aim, so cos and sin place points on a
        // circle around the beam.
        final Vec3 altitude = azimuth.cross(aim).normalize();
        // Two counter-phased strands spiralling around the beam.
        for (int strand = 0; strand < 2; strand++) {
            Vec3 prev = null;
            for (float s = 0.2f; s < front; s += step) {
                // One full turn per 4 × beamRadius of length, drifting back over time. The second
                // strand is half a turn out of phase.
                final float a = Mth.TWO_PI * (s / (beamRadius * 4.0f) - now * 0.1f)
                        + strand * (float) Math.PI;
                final Vec3 point = muzzle.add(aim.scale(s))
                        .add(azimuth.scale(Mth.cos(a) * radius.at(s) * 1.12f))
                        .add(altitude.scale(Mth.sin(a) * radius.at(s) * 1.12f));
                // The first sample only records a point; segments start from the second sample.
                if (prev != null) {
                    streak(spark.with(skin, 0.4f * width), prev, point, 0.04f * scale * 16.0f, eye);
                }
                prev = point;
            }
        }
        // Sparks running along the outside of the beam.
        final RandomSource random = RandomSource.create(blaster.getId() * 7L);
        for (int i = 0; i < Math.round(30 * particles); i++) {
            // Start offset plus travel at 2 to 4 units per tick since firing. All four draws come
            // before the skip, keeping each spark's sequence stable from frame to frame.
            final float born = random.nextFloat() * reach + (now - fireAt) * Mth.lerp(random.nextFloat(), 2.0f, 4.0f);
            // Wraps the position so sparks loop along the beam. The floor of 1 avoids a modulo by
            // zero when reach is 0.
            final float s = born % Math.max(reach, 1.0f);
            final float a = random.nextFloat() * Mth.TWO_PI;
            // Radius multiplier from 1 to 1.7, putting sparks on or just outside the surface.
            final float ring = Mth.lerp(random.nextFloat(), 1.0f, 1.7f);
            if (s > front) continue;
            final Vec3 point = muzzle.add(aim.scale(s))
                    .add(azimuth.scale(Mth.cos(a) * radius.at(s) * ring))
                    .add(altitude.scale(Mth.sin(a) * radius.at(s) * ring));
            // Each spark is a short streak, 0.25 long, pointing along the aim.
            streak(spark.with(core, 0.9f * width), point.subtract(aim.scale(0.25)), point,
                    0.05f * scale * 16.0f, eye);
        }

        // Muzzle flash, fading over the first five ticks.
        final float sinceFire = now - fireAt;
        // The flash lasts five ticks from firing. At 2.5 ticks both its size and strength are
        // half.
        if (sinceFire < 5.0f) {
            final float a = 1.0f - sinceFire / 5.0f;
            halo(buffers, pose, GLOW, muzzle, mouth * 9.0f * (1.0f - sinceFire / 5.0f), 0.0f, core, a, facing);
        }
    }

    // ---- impact and return ------------------------------------------------------------

    private static void blast(final GasterBlasterEntity blaster, final GasterBlasterShape shape,
            final float now, final Vec3 muzzle, final Vec3 aim, final Vec3 eye,
            final Quaternionf facing, final PoseStack pose, final MultiBufferSource buffers) {
        final float growth = shape.blastSize(now);
        // The same end point the beam reaches, so the blast sits at the beam's tip.
        final Vec3 point = muzzle.add(aim.scale(blaster.getReach()));
        final float detonation = now - shape.hit();

        if (growth > 0.01f) {
            // blastSize() scales the shape's blast size.
            final float size = shape.blast() * growth;

            // A large flash over the first three ticks after the hit, fading linearly from a
            // strength of 1.2.
            if (detonation < 3.0f) {
                final float k = detonation / 3.0f;
                halo(buffers, pose, GLOW, point, shape.blast() * 9.0f, 0.0f, skin, 1.2f * (1.0f - k), facing);
            }
            halo(buffers, pose, GLOW, point, size * 5.5f, 0.0f, skin, 0.6f, facing);

            final Pen fill = new Pen(buffers, pose, ENERGY, true);
            sphere(fill.with(skin, 0.9f), point, size, now * 0.04f);
            sphere(new Pen(buffers, pose, GLOW, true).with(core, 0.95f), point, size * 0.6f, 0.0f);
            billboard(new Pen(buffers, pose, CORONA, true).with(skin, 0.9f), point, size * 3.3f, size * 3.3f, now * 9.0f, facing);

            // Two shock rings expanding from the impact every eight ticks.
            final Pen signet = new Pen(buffers, pose, RING, true);
            final Vec3 flat = new Vec3(0.0, 1.0, 0.25).normalize();
            // A new ring pair every eight ticks after the hit. Each pair fades out within eight
            // ticks, so normally only the newest pair is still visible.
            for (float b = shape.hit(); b <= now; b += 8.0f) {
                final float k = (now - b) / 8.0f;
                if (k < 1.0f) {
                    ring(signet.with(skin, (float) Math.pow(1.0f - k, 1.4)),
                            point, aim, size * (1.1f + 1.5f * GasterBlasterShape.easeOut(k)), 0.0f);
                    // The second ring's normal is mostly vertical with a slight tilt, so it lies
                    // almost flat while the first faces along the aim.
                    ring(signet.with(skin, (float) Math.pow(1.0f - k, 1.4)),
                            point, flat, size * (1.1f + 1.5f * GasterBlasterShape.easeOut(k)), 0.0f);
                }
            }

            // Electrical arcs leap and snap.
            final Pen arc = new Pen(buffers, pose, SPARK, true);
            // Reseeded every two ticks, so the four arcs hold their shape briefly and then jump.
            final RandomSource random = RandomSource.create(blaster.getId() * 13L + (long) (now * 0.5f));
            for (int i = 0; i < 4; i++) {
                final Vec3 way = jitter(random, 1.0f).normalize();
                // Each arc runs outward from inside the sphere's surface to 1.6 to 2.4 times its
                // size.
                final Vec3 from = point.add(way.scale(size * 0.7f));
                final Vec3 to = point.add(way.scale(size * Mth.lerp(random.nextFloat(), 1.6f, 2.4f)));
                arc(arc.with(core, 0.9f), from, to, random, eye, 0.03f);
            }

            // Debris bursts: a big one on impact, then small ones every two ticks while the beam lasts.
            for (float time = shape.hit(); time <= Math.min(now, shape.beamEnd()); time += 2.0f) {
                // Exact equality holds only on the first iteration, because time starts at exactly
                // hit().
                final boolean crater = time == shape.hit();
                // Seeding from the burst time keeps each burst's sparks identical on every frame.
                final RandomSource burst = RandomSource.create(blaster.getId() * 101L + (long) time);
                final int count = Math.round((crater ? 40 : 5) * particles);
                for (int i = 0; i < count; i++) {
                    // Age in units of 20 ticks. Lives of 0.3 to 0.6 therefore last 6 to 12 ticks.
                    final float age = (now - time) / 20.0f;
                    final float life = Mth.lerp(burst.nextFloat(), 0.3f, 0.6f);
                    final float speed = (crater ? Mth.lerp(burst.nextFloat(), 6.0f, 14.0f) : Mth.lerp(burst.nextFloat(), 4.0f, 8.0f)) * shape.blast();
                    // Subtracting part of the aim tilts the spray back toward the blaster.
                    final Vec3 way = jitter(burst, 1.0f).subtract(aim.scale(0.6)).normalize();
                    // The draws come before the skip, so each spark index keeps its values from
                    // frame to frame.
                    if (age <= 0.0f || age >= life) continue;
                    final Vec3 head = sparkAt(point, way, size, speed, age);
                    final Vec3 tail = sparkAt(point, way, size, speed, Math.max(0.0f, age - 0.035f));
                    // Strength fades as (1 − age/life)^1.3, and even-numbered sparks use the core
                    // colour.
                    streak(arc.with(i % 2 == 0 ? core : skin, (float) Math.pow(1.0f - age / life, 1.3)),
                            tail, head, 0.05f, eye);
                }
            }
        }

        // Closing rings at the mouth and at the impact point.
        final float backAt = shape.closing();
        // A four-tick window that starts when closing begins.
        if (now >= backAt && now < backAt + 4.0f) {
            final float k = (now - backAt) / 4.0f;
            final Pen ring = new Pen(buffers, pose, RING, true);
            // Recomputes the emitter radius from the shape here, because blast does not receive
            // scale.
            final float emitter = GasterBlasterShape.MOUTH_RADIUS * shape.scale() / 16.0f;
            ring(ring.with(skin, (float) Math.pow(1.0f - k, 1.5)),
                    muzzle.add(aim.scale(0.1f)), aim, emitter * (0.6f + 2.2f * GasterBlasterShape.easeOut(k)), 0.0f);
            // The impact ring uses a fixed world Z normal, not the aim.
            ring(ring.with(core, (float) Math.pow(1.0f - k, 1.5)), point, new Vec3(0, 0, 1),
                    shape.blast() * (0.4f + 2.5f * GasterBlasterShape.easeOut(k)), 0.0f);
        }
    }

    /** Where a spark sits mid-flight: slowing as it flies out, dropping under gravity. */
    private static Vec3 sparkAt(final Vec3 point, final Vec3 way, final float size, final float speed, final float age) {
        // Outward travel eases toward size × 0.8 + speed/4. At age 0.25 it has covered 1 − e^−1 ≈
        // 63% of the speed term.
        final double out = size * 0.8f + speed * (1.0 - Math.exp(-age * 4.0f)) / 4.0;
        // Gravity-like fall that is quadratic in age: 1.1 × 0.25² ≈ 0.07 at age 0.25.
        final double drop = 1.1f * age * age;
        return point.add(way.scale(out)).add(0.0, -drop, 0.0);
    }

    // ---- eyes -------------------------------------------------------------------------

    private static void eyes(final GasterBlasterShape shape, final float now, final float yaw, final float pitch,
            final Quaternionf facing, final PoseStack pose, final MultiBufferSource buffers) {
        final float charge = shape.charge(now);
        // Dimmed to 70% until firing, with an 8% flicker. Below 0.02 nothing is drawn.
        final float flare = charge * (shape.firing(now) ? 1.0f : 0.7f) * (1.0f + 0.08f * Mth.sin(now * 2.5f));
        if (flare <= 0.02f) return;
        // Sized from the raw shape scale, without the /16 the other stages use.
        final float size = shape.scale() * 1.4f * flare;
        final Pen glow = new Pen(buffers, pose, FLARE, true).with(skin, flare);
        for (final Vec3 pupil : GasterBlasterShape.PUPILS) {
            final Vec3 at = shape.world(pupil, yaw, pitch, false, 0.0f);
            // Each pupil is a flat 4:1 glint, 2.4 × size wide and 0.6 × size tall.
            billboard(glow, at, size * 2.4f, size * 0.6f, 0.0f, facing);
        }
    }

    // ---- geometry ---------------------------------------------------------------------

    private interface Radius {
        /**
         * Radius at distance s along the beam from the muzzle; strip and the strands sample it at
         * each segment end.
         */
        float at(float s);
    }

    private static void strip(final Pen pen, final Vec3 muzzle, final Vec3 aim, final float s0, final float s1,
            final Radius radius, final float widthScale, final Vec3 eye, final float vScale,
            final float flow, final float step) {
        // Skips invisible pens and empty or reversed spans.
        if (pen.value <= 0.01f || s1 <= s0) return;
        for (float s = s0; s < s1; s += step) {
            // The last segment is clipped to s1, so the strip ends exactly at the head.
            final float sn = Math.min(s1, s + step);
            final Vec3 pa = muzzle.add(aim.scale(s));
            final Vec3 pb = muzzle.add(aim.scale(sn));
            // The side is recomputed at each end so the strip keeps facing the camera along a long
            // beam.
            final Vec3 up0 = facingSide(aim, eye.subtract(pa)).scale(radius.at(s) * widthScale);
            final Vec3 up1 = facingSide(aim, eye.subtract(pb)).scale(radius.at(sn) * widthScale);
            // The texture runs along the beam, shifted by the flow.
            final float va0 = s * vScale * 16.0f + flow, va1 = sn * vScale * 16.0f + flow;
            pen.quad(pa.subtract(up0), 0.0f, va0, pa.add(up0), 1.0f, va0,
                    pb.add(up1), 1.0f, va1, pb.subtract(up1), 0.0f, va1);
        }
    }

    private static Vec3 facingSide(final Vec3 aim, final Vec3 toEye) {
        // A unit vector across the axis, so a strip along it faces the eye.
        final Vec3 side = aim.cross(toEye);
        // When the eye lies on the axis the cross is nearly zero and cannot be normalised, so X is
        // used instead.
        return side.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : side.normalize();
    }

    private static void streak(final Pen pen, final Vec3 a, final Vec3 b, final float width, final Vec3 eye) {
        // Skips invisible pens and zero-length streaks, whose side vector would be degenerate.
        if (pen.value <= 0.01f || a.distanceToSqr(b) < 1.0e-8) return;
        final Vec3 side = facingSide(b.subtract(a), eye.subtract(a)).scale(width / 2.0f);
        // U runs along the streak and V across it, which is the reverse of strip.
        pen.quad(a.subtract(side), 0.0f, 0.0f, a.add(side), 0.0f, 1.0f,
                b.add(side), 1.0f, 1.0f, b.subtract(side), 1.0f, 0.0f);
    }

    /** A jagged bolt made by splitting the line four times and jittering each midpoint. */
    private static void arc(final Pen pen, final Vec3 a, final Vec3 b, final RandomSource random,
            final Vec3 eye, final float width) {
        // Each pass doubles the segment count: 1, 2, 4, 8 and finally 16, from 17 points.
        java.util.List<Vec3> points = new java.util.ArrayList<>(java.util.List.of(a, b));
        for (int pass = 0; pass < 4; pass++) {
            final java.util.List<Vec3> next = new java.util.ArrayList<>();
            next.add(points.get(0));
            for (int i = 0; i + 1 < points.size(); i++) {
                final Vec3 p = points.get(i);
                final Vec3 q = points.get(i + 1);
                // The jitter scales with the segment's own length, so each pass adds finer detail.
                next.add(p.add(q).scale(0.5).add(jitter(random, (float) p.distanceTo(q) * 0.35f)));
                next.add(q);
            }
            points = next;
        }
        // The 16 segments are drawn with the same pen and width.
        for (int i = 0; i + 1 < points.size(); i++) {
            streak(pen, points.get(i), points.get(i + 1), width, eye);
        }
    }

    private static void ring(final Pen pen, final Vec3 centre, final Vec3 normal, final float radius, final float twist) {
        // Skips rings too faint or too small to see.
        if (pen.value <= 0.01f || radius <= 0.01f) return;
        final Vec3 n = normal.normalize();
        // Picks a helper axis that is never close to the normal, so the cross product below cannot
        // collapse.
        final Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // axisA and axisB are perpendicular unit vectors in the ring's plane.
        final Vec3 axisA = n.cross(helper).normalize();
        final Vec3 axisB = n.cross(axisA);
        // Rotates the in-plane axes by twist radians and scales them to the radius. The ring is a
        // 2r-wide square whose texture carries the ring shape.
        final Vec3 ax = axisA.scale(Mth.cos(twist)).add(axisB.scale(Mth.sin(twist))).scale(radius);
        final Vec3 shift = axisB.scale(Mth.cos(twist)).subtract(axisA.scale(Mth.sin(twist))).scale(radius);
        pen.quad(centre.subtract(ax).subtract(shift), 0.0f, 0.0f, centre.add(ax).subtract(shift), 1.0f, 0.0f,
                centre.add(ax).add(shift), 1.0f, 1.0f, centre.subtract(ax).add(shift), 0.0f, 1.0f);
    }

    private static void sphere(final Pen pen, final Vec3 centre, final float radius, final float spin) {
        if (pen.value <= 0.01f || radius <= 0.01f) return;
        // 8 latitude bands × 14 slices makes 112 quads, each written twice for both windings.
        final int rings = 8;
        final int slices = 14;
        for (int i = 0; i < rings; i++) {
            // Latitude runs from the south pole (−π/2) to the north pole (π/2).
            final float v0 = Mth.lerp((float) i / rings, -Mth.HALF_PI, Mth.HALF_PI);
            final float v1 = Mth.lerp((float) (i + 1) / rings, -Mth.HALF_PI, Mth.HALF_PI);
            for (int j = 0; j < slices; j++) {
                final float a0 = Mth.TWO_PI * j / slices;
                final float a1 = Mth.TWO_PI * (j + 1) / slices;
                // The spin shifts V, scrolling the texture over time.
                final float t0 = (float) i / rings + spin;
                final float t1 = (float) (i + 1) / rings + spin;
                pen.quad(onBall(centre, radius, v0, a0), (float) j / slices, t0,
                        onBall(centre, radius, v1, a0), (float) j / slices, t1,
                        onBall(centre, radius, v1, a1), (float) (j + 1) / slices, t1,
                        onBall(centre, radius, v0, a1), (float) (j + 1) / slices, t0);
            }
        }
    }

    private static Vec3 onBall(final Vec3 centre, final float radius, final float lat, final float lon) {
        // A standard sphere with Y as the pole axis; lon 0 points along +X.
        return centre.add(Mth.cos(lon) * Mth.cos(lat) * radius,
                Mth.sin(lat) * radius,
                Mth.sin(lon) * Mth.cos(lat) * radius);
    }

    private static void billboard(final Pen pen, final Vec3 centre, final float width, final float height,
            final float spin, final Quaternionf facing) {
        if (pen.value <= 0.01f || width <= 0.01f) return;
        // Copies facing before multiplying, so the caller's quaternion is left unchanged. The
        // 180-degree Y turn faces the quad back toward the camera, and spin turns it in degrees
        // about its own normal.
        final Quaternionf q = new Quaternionf(facing).mul(Axis.YP.rotationDegrees(180.0f)).mul(Axis.ZP.rotationDegrees(spin));
        final Vector3f across = q.transform(new Vector3f(width / 2.0f, 0.0f, 0.0f));
        final Vector3f upv = q.transform(new Vector3f(0.0f, height / 2.0f, 0.0f));
        final Vec3 a = new Vec3(across.x, across.y, across.z);
        final Vec3 b = new Vec3(upv.x, upv.y, upv.z);
        // V runs from 1 at the bottom to 0 at the top.
        pen.quad(centre.subtract(a).subtract(b), 0.0f, 1.0f, centre.add(a).subtract(b), 1.0f, 1.0f,
                centre.add(a).add(b), 1.0f, 0.0f, centre.subtract(a).add(b), 0.0f, 0.0f);
    }

    // ---- helpers ----------------------------------------------------------------------

    private static void halo(final MultiBufferSource buffers, final PoseStack pose,
            final ResourceLocation texture, final Vec3 centre, final float diameter, final float turn,
            final float[] c, final float a, final Quaternionf facing) {
        // Halos are skipped while a shader pack is active.
        if (ShaderCompat.shadersOn() || a <= 0.01f) return;
        // turn is passed as the billboard's spin in degrees.
        billboard(new Pen(buffers, pose, texture, true).with(c, a), centre, diameter, diameter, turn, facing);
    }

    /** Rodrigues. */
    private static Vec3 rotateAbout(final Vec3 v, final Vec3 axis, final float angle) {
        // Computes v cos θ + (k × v) sin θ + k (k · v)(1 − cos θ) with a normalised axis, rotating
        // v by angle radians about k.
        final Vec3 k = axis.normalize();
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1.0 - c)));
    }

    private static Vec3 jitter(final RandomSource random, final float power) {
        // Each component is an independent Gaussian with standard deviation equal to power, so the
        // length varies and callers normalise when they need a pure direction.
        return new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(power);
    }

    private static float[] mix(final float[] a, final float[] b, final float t) {
        // Returns a new array: t 0 gives a, t 1 gives b, and t 0.5 gives the midpoint of each
        // channel.
        return new float[] {Mth.lerp(t, a[0], b[0]), Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2])};
    }

}
